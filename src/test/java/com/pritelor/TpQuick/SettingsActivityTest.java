package com.pritelor.TpQuick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.SettingsTunnel;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.log.AsyncLogger;
import app.log.LogcatLogger;
import app.provision.ProxyManager;
import app.provision.TunnelConfig;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        TestSupport.reset();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** MainActivity, already provisioned, so an account set registers at once with the stand-in switch. */
    private MainActivity startMain() {
        TunnelConfig.provisioned = true;
        MainActivity.bssAddress = "127.0.0.1";
        MainActivity.bssPort = 5060;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** A settings screen alone, with the statics MainActivity would have set. */
    static ActivityController<SettingsActivity> screen(String name) {
        MainActivity.preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        if (AsyncLogger.instance == null) {
            AsyncLogger.setInstance(new LogcatLogger());
            AsyncLogger.instance.start();
        }
        return Robolectric.buildActivity(SettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class).putExtra("NAME", name)).setup();
    }

    static void type(SettingsActivity screen, String key, String text) {
        ((EditTextPreference) screen.findPreference(key)).setText(text);
    }

    static void clickItem(SettingsActivity screen, String title) {
        shadowOf(screen.getListView()).populateItems();
        shadowOf(screen.getListView()).clickFirstItemContainingText(title);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the field, types text in its dialog and presses OK. */
    static void enter(SettingsActivity screen, String title, String key, String text) {
        clickItem(screen, title);
        DialogPreference field = (DialogPreference) screen.findPreference(key);
        (field instanceof EditTextPreference ? ((EditTextPreference) field).getEditText()
                : (EditText) field.getDialog().findViewById(R.id.et_pass)).setText(text);
        ((AlertDialog) field.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickUp(SettingsActivity screen) {
        ViewGroup root = (ViewGroup) screen.getListView().getParent().getParent().getParent();
        Toolbar bar = (Toolbar) root.getChildAt(0);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) {
                bar.getChildAt(i).performClick();
            }
        }
    }

    private static String latestDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void firstRunAccountScreenRefusesBadInputCopiesCredentialsAndNewOpcodeExits() {
        MainActivity main = startMain();
        Intent opened = shadowOf(main).getNextStartedActivity();
        SettingsActivity account = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();

        String[][] refused = {
                {"", "secret", "1234", "Username can't be empty"},
                {"al ice", "secret", "1234", "Space not allowed in Username"},
                {"alice", "", "1234", "Password can't be empty"},
                {"alice", "se cret", "1234", "Space not allowed in Password"},
                {"alice", "secret", "", "Opcode can't be empty"},
                {"alice", "secret", "12 34", "Space not allowed in Opcode"}};
        for (int i = 0; i < refused.length; i++) {
            type(account, "pref_key_username", refused[i][0]);
            enter(account, "Password", "pref_key_password", refused[i][1]);
            type(account, "pref_key_opcode", refused[i][2]);
            ShadowToast.reset();
            if (i % 2 == 0) {
                account.onBackPressed();
            } else {
                clickUp(account);
            }
            assertEquals(refused[i][3], ShadowToast.getTextOfLatestToast());
            assertFalse(account.isFinishing());
        }

        type(account, "pref_key_opcode", "1234");
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(exit.isShowing());
        assertEquals("Opcode has changed. Please click YES to exit the app ", latestDialogMessage());
        clickUp(account);
        assertTrue(account.isFinishing());
        assertEquals("alice", prefs.getString("pref_key_pin", null));
        assertEquals("secret", prefs.getString("pref_key_call_pass", null));

        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void changedUsernameReRegistersOnExitAndCallerIdGoesToTheTunnel() throws Exception {
        prefs.edit().putString("pref_key_username", "alice").putString("pref_key_password", "secret")
                .putString("pref_key_opcode", "1234").putBoolean("first_setting_run", false).commit();
        MainActivity main = startMain();
        assertTrue(TestSupport.idleUntil(() -> !MainActivity.allowRegister, 5000));
        SipAccount registered = MainActivity.currentAccount;

        Toolbar actionBar = (Toolbar) main.findViewById(android.support.v7.appcompat.R.id.action_bar);
        assertTrue(actionBar.getMenu().performIdentifierAction(R.id.action_account_settings, 0));
        ActivityController<SettingsActivity> controller =
                Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        SettingsActivity account = controller.get();
        assertEquals("alice", account.findPreference("pref_key_username").getSummary());
        assertEquals("*****", account.findPreference("pref_key_password").getSummary());

        type(account, "pref_key_callerid", "");
        assertEquals("alice", SettingsTunnel.getCallerId());
        type(account, "pref_key_callerid", "5550100");
        assertEquals("5550100", SettingsTunnel.getCallerId());

        type(account, "pref_key_username", "bob");
        assertEquals("bob", account.findPreference("pref_key_username").getSummary());
        account.onBackPressed();
        controller.pause().stop().destroy();
        assertTrue(TestSupport.idleUntil(() -> MainActivity.currentAccount != registered && !MainActivity.allowRegister, 5000));
        assertEquals("sip:bob@127.0.0.1:5060", MainActivity.currentAccount.config.getIdUri());
        assertNull(prefs.getString("pref_key_pin", null));
    }

    @Test
    public void audioScreenShowsRecordLimitOnlyWhileRecordingAndRefusesLimitBelowOne() {
        SettingsActivity audio = screen("AUDIO").get();
        assertNull(audio.findPreference("pref_call_record_limit"));

        clickItem(audio, "Record calls");
        enter(audio, "Call record limit", "pref_call_record_limit", "0");
        assertEquals("Call Record Limit should not be less than 1.", latestDialogMessage());
        assertEquals("5", prefs.getString("pref_call_record_limit", null));
        enter(audio, "Call record limit", "pref_call_record_limit", "1");
        assertEquals("1", prefs.getString("pref_call_record_limit", null));

        clickItem(audio, "Record calls");
        assertNull(audio.findPreference("pref_call_record_limit"));
    }

    @Test
    public void micAndSpeakerLevelsReachTheTunnelAsGainsOnExitOnlyWhenProvisioned() {
        SettingsTunnel.setLoudnessValue(0, 0);
        prefs.edit().putBoolean("pref_key_debug", true).commit();
        ActivityController<SettingsActivity> controller = screen("AUDIO");
        clickItem(controller.get(), "Microphone level");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setProgress(6);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();
        assertEquals(7, prefs.getInt("pref_key_mic_level", 0));
        assertEquals(0.0, SettingsTunnel.getMicLoudness(), 0);
        assertEquals(1, SettingsTunnel.getJitterAnalysis());

        ProxyManager.activeConnection = new ProxyManager.Connection("127.0.0.1", 3894, 2);
        TunnelConfig.provisionSwitched = true;
        screen("AUDIO").pause().stop().destroy();
        assertEquals(2.0, SettingsTunnel.getMicLoudness(), 0);
        assertEquals(1.0, SettingsTunnel.getSpeakerLoudness(), 0);
    }

    @Test
    public void callThroughScreenMasksCallPasswordAndRefusesDtmfDelayBelowTwo() {
        prefs.edit().putString("pref_key_call_pass", "secret").commit();
        SettingsActivity callThrough = screen("CALL_THROUGH").get();
        assertEquals("******", callThrough.findPreference("pref_key_call_pass").getSummary());
        enter(callThrough, "DTMF delay", "pref_key_dtmf_delay", "1");
        assertEquals("DTMF Delay should not be less than 2.", latestDialogMessage());
        assertNull(prefs.getString("pref_key_dtmf_delay", null));
        enter(callThrough, "DTMF delay", "pref_key_dtmf_delay", "2");
        assertEquals("2", prefs.getString("pref_key_dtmf_delay", null));
    }

    @Test
    public void appScreenHidesNetworkListsWhilePriorityIsOn() {
        prefs.edit().putBoolean("pref_key_priority", true).putString("pref_key_network", "2").commit();
        SettingsActivity app = screen("APP").get();
        assertNull(app.findPreference("pref_key_wifi_on"));
        assertNull(app.findPreference("pref_key_network"));

        clickItem(app, "Ask VoIP or call-through");
        assertFalse(prefs.getBoolean("pref_key_priority", true));
        assertNotNull(app.findPreference("pref_key_wifi_on"));
        assertEquals("Call-through", app.findPreference("pref_key_network").getSummary());
    }
}
