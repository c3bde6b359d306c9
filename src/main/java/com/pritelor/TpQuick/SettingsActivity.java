package com.pritelor.TpQuick;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.log.AsyncLogger;
import com.pritelor.utils.RecordCleanupThread;
import app.provision.ProxyManager;
import app.provision.TunnelConfig;

import org.pjsip.pjsua2.SettingsTunnel;

/**
 * One screen hosts one of four preference sets, chosen by the "NAME" intent extra: ACCOUNT, AUDIO,
 * APP or CALL_THROUGH.
 */
public class SettingsActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener
{

	/**
	 * Static, so it outlives a single screen. It is set when the username or password changes and
	 * is consumed and cleared in onDestroy.
	 */
	static boolean needsRestart;
	public static String VOLUME_CHANGED_KEY = "isVolumeChanged";
	/**
	 * When set, onDestroy only signals the main handler and skips applying audio and restart
	 * settings.
	 */
	public boolean opcodeChanged;



	/**
	 * Maps a stored level of 1 to 9 onto a gain factor at index level - 1. The default level 4
	 * gives 1.0 and level 7 gives 2.0. Any stored level outside 1 to 9 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static double getVolumeGain(final Context context, final String key)
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final int val = prefs.getInt(key, 4) - 1;
		double[] array = {0.5,.7,0.9,1.0,1.12,1.41,2.0,3.16,5.623};
		return array[val];

	}

	/**
	 * Walks the preference tree recursively. Each text field gets a click hook that puts the
	 * cursor after any existing text; a null text is left alone.
	 */
	private void setupEditTextClicks(final Preference pref)
	{
		if (pref instanceof PreferenceGroup)
		{
			final PreferenceGroup pGrp = (PreferenceGroup) pref;
			for (int i = 0; i < pGrp.getPreferenceCount(); i++)
			{
				setupEditTextClicks(pGrp.getPreference(i));
			}
		}
		else if (pref instanceof EditTextPreference)
		{
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				public boolean onPreferenceClick(final Preference preference)
				{
					EditTextPreference etPref = (EditTextPreference) preference;
					if (etPref.getText() != null)
						etPref.getEditText().setSelection(etPref.getText().length());
					return true;
				}
			});
		}
	}

	private void updateSummaries(final Preference pref)
	{
		if (pref instanceof PreferenceGroup)
		{
			final PreferenceGroup pGrp = (PreferenceGroup) pref;
			for (int i = 0; i < pGrp.getPreferenceCount(); i++)
			{
				updateSummaries(pGrp.getPreference(i));
			}
		}
		else
		{
			// Set the summary text for current editable values
			updateSummary(pref);
		}
	}

	/**
	 * Only list and text preferences get a summary. A null preference matches neither instanceof
	 * check, so it is a no-op.
	 */
	private void updateSummary(final Preference pref)
	{
		// Update the summary
		if (pref instanceof ListPreference)
		{
			ListPreference list = (ListPreference) pref;
			pref.setSummary(list.getEntry());
		}

		if (pref instanceof EditTextPreference)
		{
			EditTextPreference editPref = (EditTextPreference) pref;

			String setSummaryValue;
			// Title matching is case-sensitive. Titles with "password" are masked, and titles with
			// "IVR" keep whatever summary they already have.
			if (pref.getTitle().toString().contains("password"))
				setSummaryValue = "******";
			else if (pref.getTitle().toString().contains("IVR"))
				return;
			else
				setSummaryValue = editPref.getText();

			pref.setSummary(setSummaryValue);
		}
	}

	/**
	 * Values are trimmed first, so only inner spaces are rejected. Checks run in order, and only
	 * the first failure shows a toast.
	 */
	public boolean validateInputs()
	{
		String username = getPreferenceScreen().getSharedPreferences().getString("pref_key_username", "").trim();

		String password = getPreferenceScreen().getSharedPreferences().getString("pref_key_password", "").trim();

		String opcode = getPreferenceScreen().getSharedPreferences().getString("pref_key_opcode", "").trim();

		if (TextUtils.isEmpty(username))
		{
			Toast.makeText(this.getApplicationContext(), "Username can't be empty", Toast.LENGTH_SHORT).show();
			return false;
		}
		else if (username.contains(" "))
		{
			Toast.makeText(this.getApplicationContext(), "Space not allowed in Username", Toast.LENGTH_SHORT).show();
			return false;
		}

		else if (TextUtils.isEmpty(password))
		{
			Toast.makeText(this.getApplicationContext(), "Password can't be empty", Toast.LENGTH_SHORT).show();
			return false;
		}
		else if (password.contains(" "))
		{
			Toast.makeText(this.getApplicationContext(), "Space not allowed in Password", Toast.LENGTH_SHORT).show();
			return false;
		}
		else if (TextUtils.isEmpty(opcode))
		{
			Toast.makeText(this.getApplicationContext(), "Opcode can't be empty", Toast.LENGTH_SHORT).show();
			return false;
		}
		else if (opcode.contains(" "))
		{
			Toast.makeText(this.getApplicationContext(), "Space not allowed in Opcode", Toast.LENGTH_SHORT).show();
			return false;
		}

		return true;

	}

	@Override
	public void onBackPressed()
	{
		try
		{
			String listType = getIntent().getStringExtra("NAME");
			// Only the ACCOUNT screen demands valid input. If validation fails, the screen stays
			// open. A missing extra throws here and is caught, which also leaves the screen open.
			if (listType.equals("ACCOUNT"))
			{
				if (validateInputs())
				{
					// Runs once: the first valid account save copies the username into the PIN and
					// the password into the call password.
					if (MainActivity.preferences.getBoolean("first_setting_run", true))
					{
						AsyncLogger.instance.info("TESTING First Run\n"
								+ MainActivity.preferences.getString("pref_key_username", "") + "\n"
								+ MainActivity.preferences.getString("pref_key_password", ""));

						MainActivity.preferences.edit()
								.putString("pref_key_pin",
										MainActivity.preferences.getString("pref_key_username", ""))
								.apply();
						MainActivity.preferences
								.edit().putString("pref_key_call_pass",
										MainActivity.preferences.getString("pref_key_password", ""))
								.apply();
						MainActivity.preferences.edit()
								.putBoolean("first_setting_run", false)
								.apply();
					}
					super.onBackPressed();
				}
			}
			else
			{
				finish();
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		try
		{
			String listType = getIntent().getStringExtra("NAME");
			// A missing extra makes the switch throw; the exception is caught, and no preferences
			// are loaded.
			switch (listType)
			{
				case "ACCOUNT":
					addPreferencesFromResource(R.xml.account_pref);
					break;
				case "AUDIO":
					addPreferencesFromResource(R.xml.audio_pref);
					break;
				case "APP":
					addPreferencesFromResource(R.xml.application_pref);
					break;
				case "CALL_THROUGH":
					addPreferencesFromResource(R.xml.call_through_pref);
					break;
			}
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}

		// The list view sits three levels below the framework layout's root LinearLayout. Adding
		// the toolbar at index 0 places it above the list.
		LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
		if (root != null)
		{
			Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.preferences_toolbar, root, false);
			root.addView(bar, 0);
			bar.setNavigationOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					String listType = getIntent().getStringExtra("NAME");
					if (listType.equals("ACCOUNT"))
					{
						// onBackPressed validates again and performs the first-run copy before
						// closing.
						if (validateInputs())
							onBackPressed();
					}
					else
					{
						finish();
					}
				}
			});
			bar.setTitle(getTitle());
			bar.setTitleTextColor(Color.WHITE);

		}
		updateSummaries(getPreferenceScreen());
		setupEditTextClicks(getPreferenceScreen());

		try
		{
			String listType = getIntent().getStringExtra("NAME");

			if (listType.equals("AUDIO"))
			{
				final Preference call_history = findPreference("call_history");
				final PreferenceCategory category = (PreferenceCategory) findPreference("pref_key_app_settings");
				final EditTextPreference limitPreference = (EditTextPreference) findPreference(
						"pref_call_record_limit");
				final CheckBoxPreference pref = (CheckBoxPreference) findPreference(
						"pref_key_call_recording");
				call_history.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
				{

					@Override
					public boolean onPreferenceClick(Preference preference)
					{
						startActivity(new Intent(SettingsActivity.this, CallRecordingHistory.class));

						return true;
					}
				});

				// The record limit field is shown only while call recording is enabled, both at
				// start and when the checkbox changes.
				if (!MainActivity.preferences.getBoolean("pref_key_call_recording", false))
				{
					category.removePreference(limitPreference);
				}
				else
				{
					category.addPreference(limitPreference);
				}

				pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
				{
					public boolean onPreferenceChange(Preference preference, Object newValue)
					{
						boolean boolNewValue = (Boolean) newValue;
						if (boolNewValue == true)
						{
							category.addPreference(limitPreference);
							// Enabling recording starts a cleanup pass over stored recordings.
							new RecordCleanupThread(SettingsActivity.this).start();

						}
						else
						{
							category.removePreference(limitPreference);

						}

						return true;
					}
				});

				limitPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
				{
					public boolean onPreferenceChange(Preference preference, Object newValue)
					{

						// An empty entry counts as 0 and is rejected, like any value below 1.
						// Returning false keeps the previous value.
						String recLimit = String.valueOf(newValue).equals("") ? "0" : String.valueOf(newValue);

						int limitInVal = Integer.parseInt(recLimit);

						if (limitInVal < 1)
						{
							AlertDialog.Builder alertDialog = new AlertDialog.Builder(SettingsActivity.this);
							alertDialog.setTitle("Info");
							alertDialog.setMessage("Call Record Limit should not be less than 1.");
							alertDialog.setPositiveButton(android.R.string.ok, null);
							alertDialog.show();
							return false;
						}

						return true;
					}
				});

			}

			if (getIntent().getStringExtra("NAME").equals("CALL_THROUGH"))
			{
				final EditTextPreference pref = (EditTextPreference) getPreferenceScreen()
						.findPreference("pref_key_dtmf_delay");
				final CheckBoxPreference is_pin_changed_pref = (CheckBoxPreference) getPreferenceScreen()
						.findPreference("pref_key_enter_pin");
				final CheckBoxPreference is_pass_changed_pref = (CheckBoxPreference) getPreferenceScreen()
						.findPreference("pref_key_enter_password");

				// These click hooks only record that the user touched the option, whatever state
				// the checkbox ends in.
				is_pin_changed_pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
				{

					@Override
					public boolean onPreferenceClick(Preference preference)
					{
						MainActivity.preferences.edit().putBoolean("is_pin_changed", true).apply();
						return true;
					}
				});
				is_pass_changed_pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
				{

					@Override
					public boolean onPreferenceClick(Preference preference)
					{
						MainActivity.preferences.edit().putBoolean("is_pass_changed", true).apply();
						return true;
					}
				});

				pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
				{
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue)
					{
						boolean isvalid = true;
						// The changed flag is written before validation, so it is set even when
						// the new delay is rejected.
						MainActivity.preferences.edit().putBoolean("is_dtmf_delay_changed", true).apply();
						try
						{
							// An empty entry counts as 0. Values below 2 are rejected and the old
							// delay is kept.
							String delay = String.valueOf(newValue).equals("") ? "0" : String.valueOf(newValue);
							final int dtmf_delay = Integer.parseInt(delay);

							if (dtmf_delay < 2)
							{
								AlertDialog.Builder alertDialog = new AlertDialog.Builder(SettingsActivity.this);
								alertDialog.setTitle("Info");
								alertDialog.setMessage("DTMF Delay should not be less than 2.");
								alertDialog.setPositiveButton(android.R.string.ok, null);
								alertDialog.show();

								isvalid = false;
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						return isvalid;
					}
				});
			}

			if (listType.equals("APP"))
			{
				CheckBoxPreference prioritySwitch = (CheckBoxPreference) findPreference(
						"pref_key_priority");
				final PreferenceCategory category = (PreferenceCategory) findPreference("pref_key_operational_settings");
				final ListPreference wifiList = (ListPreference) findPreference(
						"pref_key_wifi_on");
				final ListPreference operationlPref = (ListPreference) findPreference(
						"pref_key_network");
				// While priority is on, the Wi-Fi and network choices are hidden; turning it off
				// shows them again.
				if (MainActivity.preferences.getBoolean("pref_key_priority", false))
				{
					category.removePreference(wifiList);
					category.removePreference(operationlPref);
				}
				else
				{
					category.addPreference(wifiList);
					category.addPreference(operationlPref);
				}

				prioritySwitch.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
				{
					public boolean onPreferenceChange(Preference preference, Object newValue)
					{
						boolean boolNewValue = (Boolean) newValue;
						if (boolNewValue == false)
						{
							category.addPreference(wifiList);
							category.addPreference(operationlPref);
						}
						else
						{
							category.removePreference(wifiList);
							category.removePreference(operationlPref);
						}

						return true;
					}
				});
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	@Override
	protected void onDestroy()
	{

		// An opcode change only signals the main handler with message 0. needsRestart is then left
		// as it was.
		if (opcodeChanged)
		{
			Message.obtain(MainActivity.mainHandler, 0).sendToTarget();
		}
		else
		{

			SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
			double loudMicValue = getVolumeGain(SettingsActivity.this, "pref_key_mic_level");
			double loudSpeakerValue = getVolumeGain(SettingsActivity.this, "pref_key_speaker_level");
			AsyncLogger.instance.info("LoudMic=  " + loudMicValue);
			AsyncLogger.instance.info("LoudSpeak=  " + loudSpeakerValue);

			// Gains reach the tunnel only with an active connection after a provision switch.
			// Jitter analysis is always pushed, as 1 or 0.
			if (ProxyManager.activeConnection != null && TunnelConfig.provisionSwitched)
			{
				SettingsTunnel.setLoudnessValue(loudMicValue, loudSpeakerValue);
			}
			SettingsTunnel.setJitterAnalysis(defaultPrefs
					.getBoolean("pref_key_debug", false) ? 1 : 0);
			// Update the restart parameters
			if (needsRestart)
			{
				MainActivity.registrationStatus = " ";
				MainActivity.updateRegisterStatus();
				MainActivity.registerSip();
			}
			// Cleared after every non-opcode exit, so a restart happens at most once per change.
			needsRestart = false;
		}

		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Stop listening for key changes
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Registration is paired with the removal in onPause, so changes are only handled while this
	 * screen is in front.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		// Set up a listener whenever a key changes
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key)
	{
		try
		{

			if ("pref_call_record_limit".equals(key))
			{
				// Any change to the record limit starts a cleanup pass.
				new RecordCleanupThread(this).start();
				AsyncLogger.instance.info("TESTING prefChangeLimit");
			}

			if ("pref_key_opcode".equals(key))
			{
				// Clearing the opcode does nothing. A non-empty value shows a dialog that cannot
				// be dismissed except through YES.
				if (!TextUtils.isEmpty(sharedPreferences
						.getString("pref_key_opcode", "")))
				{
					opcodeChanged = true;
					final AlertDialog dialog = new AlertDialog.Builder(this).create();
					dialog.setMessage("Opcode has changed. Please click YES to exit the app ");
					dialog.setButton("YES", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							Message.obtain(MainActivity.mainHandler, 0).sendToTarget();
						}
					});
					dialog.show();
					dialog.setCanceledOnTouchOutside(false);
					dialog.setCancelable(false);
				}
			}
			if ("pref_key_username".equals(key)
					|| "pref_key_password".equals(key))
				needsRestart = true;
			// When volume related changes are made then 1 is set so that at the
			// next call volume is set at the call start
			if ("pref_key_mic_level".equals(key) || "pref_key_speaker_level".equals(key))
			{
				// Writing this key fires this listener again with VOLUME_CHANGED_KEY. No branch
				// matches that key, so it does not loop.
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putInt(VOLUME_CHANGED_KEY, 1);
				editor.apply();
			}

			if ("pref_key_callerid".equals(key))
			{
				final SharedPreferences.Editor editor = sharedPreferences.edit();
				String callerId = sharedPreferences
						.getString("pref_key_callerid", "");
				// Set to username if no caller ID
				if (callerId == null || callerId.equals(""))
					callerId = sharedPreferences
							.getString("pref_key_username", "");
				// The caller ID is pushed to the tunnel at once rather than on exit.
				SettingsTunnel.setCallerId(callerId);
			}

			// Update summary in the preferences screen
			updateSummary(findPreference(key));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	public boolean onTouchEvent(MotionEvent event)
	{
		AsyncLogger.instance.info("Inside Settttttttttdjfgvjb");
		// A touch outside the window closes the settings screen.
		if (MotionEvent.ACTION_OUTSIDE == event.getAction())
		{
			AsyncLogger.instance.info("Inside Settttttttttdjfgvjbfvjbjbttttt");
			finish();
			return true;
		}

		return super.onTouchEvent(event);
	}

}
