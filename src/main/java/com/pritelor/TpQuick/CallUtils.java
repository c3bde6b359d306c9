/*
 * Static helpers for network checks, the date_time timestamp format and placing outgoing SIP
 * calls. dialNumber first asks MainActivity's PermissionDialog. Once it reports ready,
 * CallDialogListener shows a transparent dialog, waits half a second on a worker thread, then
 * places the call on the UI thread and dismisses the dialog. placeCall reads the server address,
 * port, account and register flag from MainActivity's static fields. On success it stores the call
 * in MainActivity.currentCall and opens CallActivity.
 */
package com.pritelor.TpQuick;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSetting;

import app.log.AsyncLogger;

public class CallUtils {

	


	/**
	 * Set true each time the no-network dialog is shown; nothing in this class resets it.
	 */
	public static boolean networkDialogShown = false;

	/**
	 * Same pattern that CallLogFragment parses from date_time.
	 */
	public static String currentTimestamp() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
	}
	
	
	/**
	 * Does nothing when a network is connected; otherwise it shows a dialog that offers Settings
	 * or Work Offline.
	 */
	public static void showNetworkDialog(final Context context) {
		
		// check if network connectivity exists
		if (!isNetworkAvailable(context)) {
			
			networkDialogShown = true;
			
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			        
					switch (which){
	
					case DialogInterface.BUTTON_POSITIVE:
						//open wireless settings
						
						Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
				        context.startActivity(intent);
				        
						break;
	
					case DialogInterface.BUTTON_NEGATIVE:
						break;
					case DialogInterface.BUTTON_NEUTRAL:
						dialog.dismiss();
					}
			    }
			};
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage("You need a network connection to use this application. Please turn on mobile network or Wi-Fi in Settings.")
					.setPositiveButton("Settings", dialogClickListener)
					.setNeutralButton("Work Offline", dialogClickListener)
					.setTitle(context.getResources().getString(R.string.app_name))
					.setIcon(R.drawable.ic_launcher)
				    .show();
			
		}
	}

	public static boolean isNetworkAvailable(final Context context) {
		final ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
		final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// When there is no active network, getActiveNetworkInfo returns null, which counts as
		// unavailable.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	// CALLING UTILITIES
	
	public static void dialNumber(String number, Context context) {
		try {
			// Only a MainActivity can host the permission request; any other context, or any
			// exception, means nothing happens.
			if (context instanceof MainActivity) {

				MainActivity act = (MainActivity) context;
				act.permissionDialog = new PermissionDialog(act , 7 , new CallDialogListener(context,number));
				act.permissionDialog.request();

			}
		} catch (Exception e) {

		}
	}



	private static class CallDialogListener implements PermissionDialog.Listener{

		private Context context;
		private String number;

		public CallDialogListener(Context context,String number){
			this.context = context;
			this.number = number;
		}
		@Override
		public void onReady() {

			// The transparent dialog stays up during the half-second wait and is dismissed after
			// the call attempt.
			final Dialog dialog = new Dialog(context);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

			AsyncLogger.instance.info("showing dialog");

			dialog.show();

			// place the call on the UI thread after a short delay
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(500);
					} catch (Exception e) {
					}

					((Activity) context).runOnUiThread(new Runnable() {
						public void run() {
							placeCall(context,number);

							AsyncLogger.instance.info("dismissing dialog");
							dialog.dismiss();
						}
					});

				}
			}).start();

		}

		@Override
		public void onFailed() {

		}
	}

	private static void placeCall(Context context, String number) {

		AsyncLogger.instance.info("Cdfbgdsffffffffffffffffff");
		// While allowRegister is true, no call is placed.
		if(MainActivity.allowRegister){
			return;
		}
		// For number 100 this gives sip:100@ followed by the server address, a colon and the port.
		String sipAddr="sip:"+number+"@"+ MainActivity.bssAddress+":"+ MainActivity.bssPort;

		SipAccount account = MainActivity.currentAccount;
		if(account==null){
			return;
		}

		SipCall call=new SipCall(account,-1);

		CallOpParam param = new CallOpParam();

		CallSetting opt = param.getOpt();
		// Audio only: one audio stream and no video.
		opt.setAudioCount(1);
		opt.setVideoCount(0);





		try {

			call.makeCall(sipAddr, param);

		} catch (Exception e) {

			// On failure the native call object is released; currentCall is left unchanged,
			// CallActivity is not opened and a toast tells the user.
			call.delete();
			Toast.makeText(context, "Call failed", Toast.LENGTH_SHORT).show();
			return;

		}
		// Set only after makeCall succeeds and before CallActivity is started.
		MainActivity.currentCall=call;

		Intent intent=new Intent(context,CallActivity.class);
		intent.putExtra("number",number);




		context.startActivity(intent);


	}

}
