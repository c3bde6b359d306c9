package com.pritelor.TpQuick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.Peer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import app.provision.TunnelConfig;
import standin.ProvisionServer;

@RunWith(RobolectricTestRunner.class)
public class DialpadTest {

    private static final int[] KEYS = {R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five,
            R.id.six, R.id.seven, R.id.eight, R.id.nine, R.id.star, R.id.pound};

    private SharedPreferences prefs;
    private MainActivity activity;
    private DialpadFragment dialpad;
    private EditText digits;

    @Before
    public void setUp() {
        TestSupport.reset();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        MainTabsFragment tabs = (MainTabsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
        dialpad = (DialpadFragment) tabs.pagerAdapter.getFragment(1);
        digits = (EditText) activity.findViewById(R.id.digits);
        while (shadowOf(activity).getNextStartedActivity() != null) { } // permission request, ACCOUNT settings
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Types number, taps the call button and returns the started ACTION_CALL URI, or null. */
    private String call(String number) {
        digits.setText(number);
        click(R.id.dialpad_floating_action_button);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        assertEquals(intent.toString(), Intent.ACTION_CALL, intent.getAction());
        return intent.getData().toString();
    }

    /** True when the last call went the VoIP way (CallUtils.dialNumber asked for the microphone). */
    private boolean dialedVoip() {
        boolean voip = activity.permissionDialog != null;
        activity.permissionDialog = null;
        return voip;
    }

    @Test
    public void keysTonesDeleteAddContactIvrAndFooterRotation() {
        MainActivity.welcomeLines = new String[]{"Line A", "Line B"};
        prefs.edit().putString("pref_key_ivr", "*123").apply();
        start();
        TextView footer = (TextView) activity.findViewById(R.id.dialpad_footer);
        assertEquals("Line B", footer.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("Line A", footer.getText().toString());

        for (int key : KEYS) {
            click(key);
        }
        assertEquals("0123456789*#", digits.getText().toString());
        assertEquals(12, ShadowToneGenerator.getPlayedTones().size());
        for (int i = 0; i < 12; i++) {
            assertEquals(i, ShadowToneGenerator.getPlayedTones().get(i).type());
        }
        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        click(R.id.one);
        assertEquals(12, ShadowToneGenerator.getPlayedTones().size());

        click(R.id.deleteButton);
        assertEquals("0123456789*#", digits.getText().toString());
        activity.findViewById(R.id.deleteButton).performLongClick();
        assertEquals("", digits.getText().toString());

        digits.setText("4420");
        click(R.id.dialpad_add_contact);
        Intent insert = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, insert.getAction());
        assertEquals("4420", insert.getCharSequenceExtra(ContactsContract.Intents.Insert.PHONE).toString());

        activity.findViewById(R.id.zero).performLongClick();
        assertTrue(dialedVoip());
    }

    @Test
    public void onePressOfEnterPlacesOneVoipCall() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        TunnelConfig.provisioned = true;
        MainActivity.bssAddress = "127.0.0.1";
        MainActivity.bssPort = 5060;
        prefs.edit().putString("pref_key_username", "alice").putString("pref_key_password", "secret")
                .putString("pref_key_network", "1").commit();
        start();
        assertTrue(TestSupport.idleUntil(() -> !MainActivity.allowRegister, 5000));
        digits.setText("5550258");
        assertTrue(digits.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        assertTrue(digits.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER)));
        assertTrue(TestSupport.idleUntil(() -> MainActivity.currentCall != null, 5000));
        Thread.sleep(300); // CallUtils places each call 500 ms after its dialog: a second one would be due by now
        idle();

        assertEquals("sip:5550258@127.0.0.1:5060", Peer.currentCall().getRemoteUri());
        assertEquals(CallActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());
        Peer.hangup();
        assertNull(Peer.currentCall());
    }

    @Test
    public void callThroughUriFormsAndMissingAccessNumber() {
        start();
        prefs.edit().putString("pref_key_access_number", "18005550100").putString("pref_key_dtmf_delay", "5")
                .putString("pref_key_username", "7001").putString("pref_key_password", "9999").apply();
        assertEquals("tel:+18005550100,,4420%23", call("4420"));
        prefs.edit().putBoolean("pref_key_enter_pin", true).apply();
        assertEquals("tel:+18005550100,,7001%23,,4420%23", call("4420"));
        prefs.edit().putBoolean("pref_key_enter_password", true).apply();
        assertEquals("tel:+18005550100,,7001%23,,9999%23,,4420%23", call("4420"));
        prefs.edit().putBoolean("pref_key_enter_pin", false).apply();
        assertEquals("tel:+18005550100,,9999%23,,4420%23", call("4420"));

        prefs.edit().putString("pref_key_access_number", "0").apply();
        assertNull(call("4420"));
        assertEquals("Please Enter Access Number!", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        prefs.edit().putString("pref_key_access_number", "").putBoolean("pref_key_enter_password", false).apply();
        assertNull(call("4420"));
        assertEquals("Please Enter Access Number!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void routingByPriorityDialogNetworkAndLastNumberRecall() {
        ContentValues row = new ContentValues();
        for (String[] r : new String[][]{{"111", "0", "2024-01-01 10:00:00"}, {"222", "0", "2024-01-03 10:00:00"},
                {"333", "1", "2024-01-05 10:00:00"}}) {
            row.put("number", r[0]);
            row.put("call_type", r[1]);
            row.put("date_time", r[2]);
            new CallLogDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("call_logs", null, row);
        }
        start();
        prefs.edit().putString("pref_key_access_number", "1800").putString("pref_key_network", "1").apply();
        // Robolectric's default network is mobile: pref_key_network "1" means VoIP.
        assertNull(call("4420"));
        assertTrue(dialedVoip());
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("tel:+18004420%23", call("4420"));
        assertFalse(dialedVoip());

        prefs.edit().putBoolean("pref_key_priority", true).putString("pref_key_wifi_on", "1").apply();
        assertNull(call("4420"));
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_call_through).performClick();
        idle();
        assertEquals("tel:+18004420%23", shadowOf(activity).getNextStartedActivity().getData().toString());
        assertNull(call("4420"));
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_voip_call).performClick();
        idle();
        assertTrue(dialedVoip());

        assertNull(call(""));
        assertEquals("222", digits.getText().toString());
    }

    @Test
    public void rateAnswersAreStoredAsTickPeriod() {
        start();
        String[][] answers = {{"90", "1500"}, {"abc", "1000"}, {"{\"statusCode\":1000,\"status\":\"success\",\"surchargeTime\":30}", "500"},
                {"{\"statusCode\":1004,\"status\":\"failed\",\"surchargeTime\":30}", "1000"}};
        for (String[] answer : answers) {
            dialpad.onResult(false, answer[0]);
            assertEquals(Long.parseLong(answer[1]), prefs.getLong("pref_key_ratepermin", -1));
        }
        dialpad.onResult(true, "90");
        assertEquals(1000, prefs.getLong("pref_key_ratepermin", -1));
    }

    @Test
    public void fifthTypedCharacterLooksUpTheRate() throws Exception {
        ProvisionServer server = new ProvisionServer("udp=-1", "tcp=-1", "tls=-1", "http=0", "rates=44:90,1:60");
        server.start();
        try {
            start();
            prefs.edit().putString("pref_key_username", "al ice").putString("pref_key_password", "se#cret&").commit();
            TunnelConfig.overheadType = 2;
            TunnelConfig.overheadUrl = "http://127.0.0.1:" + server.httpPort()
                    + "/rate?user=USEUSERNAME&pass=USERPASWD&number=USEDIALEDNUMBER";
            for (int key : new int[]{R.id.four, R.id.four, R.id.two, R.id.zero}) {
                click(key);
            }
            Thread.sleep(300);
            idle();
            assertEquals(-1, prefs.getLong("pref_key_ratepermin", -1));
            click(R.id.seven);
            assertTrue(TestSupport.idleUntil(() -> prefs.getLong("pref_key_ratepermin", -1) == 1500, 5000));
        } finally {
            server.stop();
        }
    }
}
