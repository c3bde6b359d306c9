package com.pritelor.TpQuick;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Random;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.TimeVal;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_role_e;
import org.pjsip.pjsua2.pjsip_status_code;

import app.log.AsyncLogger;
import app.log.LogcatLogger;
import app.provision.TunnelConfig;

/**
 * The start: the three tabs, the registration status in the action bar and the menu. It provisions
 * through FallbackSender, registers the SIP account and receives its events as SipService's
 * observer. mainHandler takes 0 (exit), 1 (provisioned, register) and 2 (refresh status and footer).
 */
public class MainActivity extends AppCompatActivity implements Handler.Callback, SipService.SipObserver {

	public static SharedPreferences preferences;
	public static Context appContext;
	public static Handler mainHandler;
	public static boolean earlyStateHandled = false;
	/**
	 * True until a registration is answered with 200; no VoIP call is placed while it is.
	 */
	public static boolean allowRegister = true;
	public static String bssAddress;
	public static int bssPort;
	public static SipAccount currentAccount;
	public static SipCall currentCall;
	public static TimeVal lastCallDuration = new TimeVal();
	public static String registrationStatus = " ";
	public static int welcomeLineIndex = 0;
	public static String[] welcomeLines = {"Welcome to TpQuick"};

	// Preference keys of the server list saved by provisioning.
	public static final String interProtoName = "inter_proto_name";
	public static final String interProtoPort = "inter_proto_port";
	public static final String interProtoType = "inter_proto_type";
	public static final String interProtoMode = "inter_proto_mode";
	public static final String interProtoExtra = "inter_proto_extra";
	public static final String signalEncodeType = "signal_encode_type";
	public static final String proxyHost = "proxy_host";
	public static final String proxyPort = "proxy_port";
	public static final String proxyType = "proxy_type";
	public static final String proxyMode = "proxy_mode";
	public static final String proxyFlag = "proxy_flag";
	public static final String savedDnsAddress = "saved_dns_address";

	public PermissionDialog permissionDialog;
	private static MainActivity activity;
	private Menu menu;
	private MainTabsFragment tabsFragment;

	public static int randomInRange(int min, int max) {
		return min + new Random().nextInt(max - min + 1);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		appContext = getApplicationContext();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		mainHandler = new Handler(this);
		if (AsyncLogger.instance == null) {
			AsyncLogger.setInstance(new LogcatLogger());
			AsyncLogger.instance.start();
		}
		try {
			SipService.init(this, getFilesDir());
		} catch (Exception e) {
			AsyncLogger.instance.error("SIP start: ", e);
		}
		setContentView(R.layout.activity_main);
		if (savedInstanceState == null) {
			tabsFragment = new MainTabsFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.main_container, tabsFragment).commitNow();
		} else {
			tabsFragment = (MainTabsFragment) getSupportFragmentManager().findFragmentById(R.id.main_container);
		}
		updateRegisterStatus();
		CallUtils.showNetworkDialog(this);
		if (preferences.getString("pref_key_username", "").trim().isEmpty()) {
			openSettings("ACCOUNT");
		} else {
			registerSip();
		}
	}

	@Override
	protected void onDestroy() {
		if (activity == this) {
			activity = null;
		}
		super.onDestroy();
	}

	/**
	 * Not provisioned yet: runs FallbackSender, which moves on to the next server entry each time.
	 * Provisioned: (re)creates the account for sip:user@bss:port with the stored credentials.
	 */
	public static void registerSip() {
		if (!TunnelConfig.provisioned) {
			new Thread(new FallbackSender(appContext, appContext.getString(R.string.provision_host), new StringBuffer(),
					appContext.getString(R.string.app_name), "")).start();
			return;
		}
		try {
			String user = preferences.getString("pref_key_username", "").trim();
			String password = preferences.getString("pref_key_password", "").trim();
			AccountConfig config = SipService.accountSettings.accountConfig;
			config.setIdUri("sip:" + user + "@" + bssAddress + ":" + bssPort);
			config.getRegConfig().setRegistrarUri("sip:" + bssAddress + ":" + bssPort);
			config.getSipConfig().getAuthCreds().clear();
			config.getSipConfig().getAuthCreds().add(new AuthCredInfo("digest", "*", user, 0, password));
			currentAccount = SipService.createAccount(config);
		} catch (Exception e) {
			AsyncLogger.instance.error("Registration: ", e);
		}
	}

	public static void showRegisterMenuItem() {
		if (activity != null && activity.menu != null) {
			activity.menu.findItem(R.id.action_register).setVisible(allowRegister);
		}
	}

	public static void updateRegisterStatus() {
		if (activity != null && activity.getSupportActionBar() != null) {
			activity.getSupportActionBar().setSubtitle(registrationStatus);
		}
	}

	private void openSettings(String name) {
		startActivity(new Intent(this, SettingsActivity.class).putExtra("NAME", name));
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case 0:
				finish();
				SipService.deinit();
				return true;
			case 1:
				registerSip();
				return true;
			case 2:
				updateRegisterStatus();
				showRegisterMenuItem();
				DialpadFragment dialpad = (DialpadFragment) tabsFragment.pagerAdapter.getFragment(1);
				if (dialpad != null) {
					dialpad.startFooterRotation();
				}
				return true;
			default:
				return false;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		this.menu = menu;
		showRegisterMenuItem();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_register:
				registerSip();
				return true;
			case R.id.action_account_settings:
				openSettings("ACCOUNT");
				return true;
			case R.id.action_audio_settings:
				openSettings("AUDIO");
				return true;
			case R.id.action_app_settings:
				openSettings("APP");
				return true;
			case R.id.action_call_through_settings:
				openSettings("CALL_THROUGH");
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 7 && permissionDialog != null) {
			permissionDialog.onRequestPermissionsResult(grantResults);
		} else if (requestCode == 0) {
			Fragment contacts = tabsFragment.pagerAdapter.getFragment(2);
			if (contacts != null) {
				contacts.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	// SipService observer; these run on the SIP library's thread.

	@Override
	public void notifyRegState(pjsip_status_code code, String reason, long expiration) {
		allowRegister = !(code == pjsip_status_code.PJSIP_SC_OK && expiration > 0);
		if (!allowRegister) {
			registrationStatus = "Registered";
		} else if (code == pjsip_status_code.PJSIP_SC_OK) {
			registrationStatus = "Unregistered";
		} else {
			registrationStatus = "Registration failed: " + code.swigValue() + " " + reason;
		}
		Message.obtain(mainHandler, 2).sendToTarget();
	}

	/**
	 * Rings in CallActivity, or, while a call is up, refuses the new one as busy and logs it as
	 * missed.
	 */
	@Override
	public void notifyIncomingCall(final SipCall call) {
		CallOpParam prm = new CallOpParam();
		try {
			if (currentCall != null) {
				String uri = call.getInfo().getRemoteUri();
				prm.setStatusCode(pjsip_status_code.PJSIP_SC_BUSY_HERE);
				call.hangup(prm);
				CallActivity.logMissedCall(uri.substring(uri.indexOf(':') + 1, uri.indexOf('@')));
				return;
			}
			currentCall = call;
			prm.setStatusCode(pjsip_status_code.PJSIP_SC_RINGING);
			call.answer(prm);
		} catch (Exception e) {
			AsyncLogger.instance.error("Incoming call: ", e);
			return;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(appContext, CallActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				appContext.startActivity(intent);
			}
		});
	}

	@Override
	public void notifyCallState(SipCall call) {
		if (call != currentCall) {
			return;
		}
		CallInfo info;
		try {
			info = call.getInfo();
		} catch (Exception e) {
			AsyncLogger.instance.error("Call state: ", e);
			return;
		}
		Handler callScreen = CallActivity.uiHandler;
		if (callScreen != null) {
			Message.obtain(callScreen, 2, info).sendToTarget();
		}
		if (info.getState() == pjsip_inv_state.PJSIP_INV_STATE_EARLY && info.getRole() == pjsip_role_e.PJSIP_ROLE_UAC
				&& !earlyStateHandled) {
			earlyStateHandled = true;
			new Thread(new RingbackToneTask()).start();
		} else if (info.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
			lastCallDuration = info.getConnectDuration();
			currentCall = null;
		}
	}
}
