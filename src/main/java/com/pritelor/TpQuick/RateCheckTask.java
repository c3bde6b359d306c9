/*
 * Fetches the rate for one dialled number over HTTP in the background and reports the raw response
 * body, or a failure, to a listener on the UI thread. onPreExecute builds urlTemplate from
 * TunnelConfig.overheadUrl, filling in the stored username and, when a password placeholder is
 * present, the password. doInBackground then inserts the encoded number and reads the whole
 * response, and onPostExecute passes the result and the failure flag on. urlTemplate is set only
 * in onPreExecute, so the task has to start through execute or executeOnExecutor.
 */
package com.pritelor.TpQuick;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import app.provision.TunnelConfig;

/**
 * Looks up the call rate for a dialled number and hands the server's response to the listener.
 **/
public class RateCheckTask extends AsyncTask<String, Void, String> {
	private Context context;
	private String urlTemplate = null;
	/**
	 * Reset in onPreExecute and set on any exception in doInBackground, then read in
	 * onPostExecute. AsyncTask orders these steps across threads.
	 */
	boolean failed = false;
	OnRateCheckListener listener;

	public interface OnRateCheckListener {
		void onResult(boolean failed, String response);
	}

	public RateCheckTask(Context context, OnRateCheckListener listener) {
		this.context = context;
		this.listener = listener;
	}

	/**
	 * Entry point, start the task when a network is available.
	 */
	public static void start(Context context, OnRateCheckListener listener, String destinationNumber) {
		// With no network, no task starts and the listener is never called.
		if (NetworkUtils.isNetworkAvailable(context)) {
			NetworkUtils.log("CheckRatesHTTPTask", "numberPrefix:" + destinationNumber);
			// THREAD_POOL_EXECUTOR lets this run alongside other AsyncTasks instead of waiting in
			// the serial queue.
			new RateCheckTask(context, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, destinationNumber);
		}
	}

	/**
	 * Gets the current rate data.
	 */
	@Override
	protected String doInBackground(String... number) {
		NetworkUtils.log("CheckRatesHTTPTask", "doInBackground");
		try {
			// URLEncoder form-encodes the number, so "+44 20" becomes "%2B44+20" before it
			// replaces USEDIALEDNUMBER.
			String DialledNo = URLEncoder.encode(number[0], "utf-8");
			URL site = new URL(urlTemplate.replace("USEDIALEDNUMBER", DialledNo));
			NetworkUtils.log("TESTINGG doInBackground ", "  DialedNo:- " + DialledNo);
			HttpURLConnection urlConnection = (HttpURLConnection) site.openConnection();
			BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			StringBuffer sb = new StringBuffer(1024);
			String tmp;
			// readLine removes line breaks, so a multi-line body is joined with no separators.
			while ((tmp = reader.readLine()) != null)
				sb.append(tmp);
			reader.close();
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			failed = true;
			return null;
		}
	}

	/**
	 * Called when the task is finished.
	 */
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		listener.onResult(failed, result);
	}

	/**
	 * Called before the task runs; fills the stored credentials, URL-encoded, into the rate URL.
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		NetworkUtils.log("CheckRatesHTTPTask", "onPreExecute");
		failed = false;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String username = pref.getString("pref_key_username", "").trim();
		String password = pref.getString("pref_key_password", "").trim();
		// The password is filled in only when the template has its placeholder. Uri.encode writes
		// a space as %20, while the number above uses + for a space.
		if(TunnelConfig.overheadUrl.contains("USERPASWD"))
		{
			NetworkUtils.log("TESTINGG USERPASS ", TunnelConfig.overheadUrl);
			urlTemplate = TunnelConfig.overheadUrl.replace("USEUSERNAME", Uri.encode(username)).replace("USERPASWD", Uri.encode(password));
		}
		else
		{
			NetworkUtils.log("TESTINGG withoutPass ", TunnelConfig.overheadUrl);
			urlTemplate = TunnelConfig.overheadUrl.replace("USEUSERNAME", Uri.encode(username));
		}
	}
}
