package com.pritelor.TpQuick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritelor.utils.WakeNotificationService;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.BuddyConfig;
import org.pjsip.pjsua2.Peer;
import org.pjsip.pjsua2.pjsua_call_media_status;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToneGenerator;

import app.provision.TunnelConfig;

/** Jobs 3, 5, 11, 12, 17, 19 and 20: SIP registration and calls, with the stand-in Peer as the far end. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.reset();
        Robolectric.setupContentProvider(TestSupport.Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO);
        // Robolectric hands a bound service's binder on only when it is given here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WakeNotificationService.class),
                Robolectric.buildService(WakeNotificationService.class).create().get().onBind(null));
    }

    /**
     * Provisioned, with the account set: MainActivity registers at once; waits for the answer.
     * Robolectric's active network is mobile, where pref_key_network "1" makes calls VoIP.
     */
    private MainActivity start(String password) throws Exception {
        TunnelConfig.provisioned = true;
        MainActivity.bssAddress = "127.0.0.1";
        MainActivity.bssPort = 5060;
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_key_username", "alice")
                .putString("pref_key_password", password).putString("pref_key_opcode", "1234")
                .putString("pref_key_network", "1").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String status = password.isEmpty() ? "Registration failed: 401 Unauthorized" : "Registered";
        TestSupport.idleUntil(() -> status.equals(main.getSupportActionBar().getSubtitle()), 5000);
        return main;
    }

    private void dial(MainActivity main, String number) {
        ((EditText) main.findViewById(R.id.digits)).setText(number);
        main.findViewById(R.id.dialpad_floating_action_button).performClick();
    }

    private ActivityController<CallActivity> callScreen() throws Exception {
        TestSupport.idleUntil(() -> MainActivity.currentCall != null, 5000);
        return Robolectric.buildActivity(CallActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    private static String text(CallActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean shows(CallActivity screen, String status) throws Exception {
        return TestSupport.idleUntil(() -> text(screen, R.id.call_status).equals(status), 5000);
    }

    /** Runs the 500 ms grace period after DISCONNECTED, at whose end the call is logged. */
    private static void endGrace() throws Exception {
        TestSupport.idleUntil(() -> MainActivity.currentCall == null, 3000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private List<String> callLog() {
        List<String> rows = new ArrayList<>();
        Cursor c = new CallLogDatabaseHelper(app).getReadableDatabase()
                .rawQuery("SELECT number, call_type, duration FROM call_logs ORDER BY _id", null);
        while (c.moveToNext()) {
            rows.add(c.getString(0) + " " + c.getInt(1) + " " + c.getString(2));
        }
        c.close();
        return rows;
    }

    @Test
    public void failedRegistrationShowsRegisterItemWhichRetries() throws Exception {
        MainActivity main = start("");
        assertTrue(MainActivity.allowRegister);
        assertEquals("Registration failed: 401 Unauthorized", main.getSupportActionBar().getSubtitle());
        Menu menu = ((Toolbar) main.findViewById(R.id.action_bar)).getMenu();
        assertTrue(menu.findItem(R.id.action_register).isVisible());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_key_password", "secret").commit();
        menu.performIdentifierAction(R.id.action_register, 0);
        assertTrue(TestSupport.idleUntil(() -> "Registered".equals(main.getSupportActionBar().getSubtitle()), 5000));
        assertEquals("Registered", main.getSupportActionBar().getSubtitle());
        assertFalse(menu.findItem(R.id.action_register).isVisible());
    }

    @Test
    public void outgoingCallRingsConnectsAndIsLoggedWithItsDuration() throws Exception {
        MainActivity main = start("secret");
        dial(main, "1001");
        CallActivity screen = callScreen().get();
        assertEquals("sip:1001@127.0.0.1:5060", Peer.currentCall().getRemoteUri());
        assertTrue(shows(screen, "PROGRESS..."));
        assertTrue(TestSupport.idleUntil(() -> !ShadowToneGenerator.getPlayedTones().isEmpty(), 3000));

        Peer.answer();
        assertTrue(shows(screen, "CONNECTED"));
        assertTrue(TestSupport.idleUntil(() -> text(screen, R.id.call_duration).compareTo("00:02") >= 0, 5000));
        Peer.hangup();
        endGrace();
        assertTrue(screen.isFinishing());
        assertEquals("[1001 0 " + text(screen, R.id.call_duration) + "]", callLog().toString());
        assertNull(MainActivity.currentCall);
        assertTrue(MainActivity.lastCallDuration.getSec() >= 1);
    }

    @Test
    public void noCallWithoutMicrophoneWhileUnregisteredOrToAMalformedNumber() throws Exception {
        MainActivity main = start("secret");
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        dial(main, "1001");
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonNo).performClick();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity.allowRegister = true;
        dial(main, "1002");
        TestSupport.idleUntil(() -> false, 800);
        MainActivity.allowRegister = false;
        dial(main, "10 02");
        TestSupport.idleUntil(() -> false, 800);
        assertNull(MainActivity.currentCall);
        assertNull(Peer.currentCall());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void incomingCallIsAcceptedAndASecondCallerGetsBusy() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_key_call_recording", true).commit();
        MainActivity main = start("secret");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> ringtones = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> ringtones.add(shadow));
        Peer.ringIncoming("2002");
        ActivityController<CallActivity> controller = callScreen();
        main.notifyCallState(MainActivity.currentCall); // the ringing state drawn once more,
        shadowOf(Looper.getMainLooper()).idle();
        CallActivity screen = controller.recreate().get(); // and by a new screen, as after a rotation
        assertEquals("Incoming call..", text(screen, R.id.call_status));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.call_incoming_layout).getVisibility());
        // Incoming calls start no recorder, so the button offers to record.
        assertEquals(R.drawable.call_record_on,
                shadowOf(((ImageView) screen.findViewById(R.id.call_record)).getDrawable()).getCreatedFromResId());

        screen.findViewById(R.id.call_incoming_receive).performClick();
        assertTrue(shows(screen, "CONNECTED"));
        assertTrue(ringtones.size() >= 3);
        for (ShadowMediaPlayer ringtone : ringtones) {
            assertFalse(ringtone.getState() == ShadowMediaPlayer.State.STARTED);
        }
        Peer.ringIncoming("3003");
        Peer.sync();
        screen.findViewById(R.id.call_hangup).performClick();
        assertEquals("[3003 2 , 2002 1 " + text(screen, R.id.call_duration) + "]", callLog().toString());
    }

    @Test
    public void declinedAndMissedIncomingCallsAreLogged() throws Exception {
        start("secret");
        Peer.ringIncoming("2002");
        callScreen().get().findViewById(R.id.call_incoming_hangup).performClick();
        TestSupport.idleUntil(() -> MainActivity.currentCall == null, 3000);
        Peer.ringIncoming("3003");
        callScreen();
        Peer.hangup();
        endGrace();
        assertEquals("[2002 3 , 3003 2 ]", callLog().toString());
    }

    @Test
    public void inCallControlsReachTheCallWhileTheNotificationServiceIsBound() throws Exception {
        start("secret");
        Peer.ringIncoming("2002");
        ActivityController<CallActivity> controller = callScreen();
        CallActivity screen = controller.get();
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        screen.findViewById(R.id.call_incoming_receive).performClick();
        assertTrue(shows(screen, "CONNECTED"));
        AudioManager audio = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);

        screen.findViewById(R.id.mic).performClick();
        screen.findViewById(R.id.speaker_call).performClick();
        assertTrue(audio.isMicrophoneMute() && audio.isSpeakerphoneOn());
        screen.findViewById(R.id.dtmf_dialpad_button).performClick();
        screen.findViewById(R.id.seven).performClick();
        screen.findViewById(R.id.pound).performClick();
        assertEquals("7#", Peer.dtmfReceived());
        screen.findViewById(R.id.hold).performClick();
        assertTrue(TestSupport.idleUntil(() -> Peer.currentCall().getMedia().get(0).getStatus()
                == pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD, 3000));
        screen.findViewById(R.id.hold).performClick();
        assertTrue(TestSupport.idleUntil(() -> Peer.currentCall().getMedia().get(0).getStatus()
                == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE, 3000));
        screen.findViewById(R.id.bluetooth).performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(screen).getNextStartedActivity().getAction());
        screen.findViewById(R.id.call_record).performClick();
        screen.findViewById(R.id.call_record).performClick();
        File[] wavs = app.getExternalFilesDir(null).listFiles((d, name) -> name.matches("2002_\\d+\\.wav"));
        assertTrue(wavs.length == 1 && wavs[0].length() >= 44);

        screen.findViewById(R.id.call_hangup).performClick();
        controller.pause().stop().destroy();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void ringerSilencedForACallIsRestoredAfterItsScreenWasRecreated() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        start("secret");
        Peer.ringIncoming("2002");
        ActivityController<CallActivity> controller = callScreen();
        controller.get().findViewById(R.id.call_incoming_receive).performClick();
        assertTrue(shows(controller.get(), "CONNECTED"));
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());

        CallActivity screen = controller.recreate().get();
        assertTrue(shows(screen, "CONNECTED"));
        screen.findViewById(R.id.call_hangup).performClick();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void withoutTheContactsPermissionCallersAreShownAndLoggedByNumber() throws Exception {
        start("secret");
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        Peer.ringIncoming("0202");
        CallActivity screen = callScreen().get();
        Peer.ringIncoming("0303");
        Peer.sync();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0202", text(screen, R.id.call_name));
        screen.findViewById(R.id.call_incoming_hangup).performClick();
        assertEquals("[0303 2 , 0202 3 ]", callLog().toString());
        assertEquals(2, DatabaseUtils.longForQuery(new CallLogDatabaseHelper(app).getReadableDatabase(),
                "SELECT count(*) FROM call_logs WHERE name IS NULL", null));
    }

    @Test
    public void accountSettingsAreSavedAndLoadedAndAnInstantMessageIsLogged() throws Exception {
        BuddyConfig bob = new BuddyConfig();
        bob.setUri("sip:bob@127.0.0.1");
        SipService.accountSettings.buddies.add(bob);
        MainActivity main = start("secret");
        Peer.sendMessage("2002", "hello alice");
        assertTrue(TestSupport.idleUntil(() -> ShadowLog.getLogsForTag("TpQuick").stream()
                .anyMatch(l -> l.msg.endsWith("Body\t\t: hello alice")), 3000));

        assertTrue(new File(main.getFilesDir(), "account.json").exists());
        SipService.deinit();
        SipService.accountSettings = new AccountSettings();
        SipService.init(main, main.getFilesDir());
        assertEquals("sip:alice@127.0.0.1:5060", SipService.accountSettings.accountConfig.getIdUri());
        assertEquals("sip:bob@127.0.0.1", SipService.accountSettings.buddies.get(0).getUri());
    }

    @Test
    public void formatDuration() {
        assertEquals("00:59", CallActivity.formatDuration(59));
        assertEquals("01:02:05", CallActivity.formatDuration(3725));
    }
}
