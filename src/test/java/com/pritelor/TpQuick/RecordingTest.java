package com.pritelor.TpQuick;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.Peer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.provision.TunnelConfig;
import com.pritelor.utils.WakeNotificationService;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    private SharedPreferences prefs;
    private File dir;

    @Before
    public void setUp() {
        TestSupport.reset();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        for (File f : dir.listFiles()) {
            f.delete();
        }
    }

    private File recording(String name, long modified) throws Exception {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[44]);
        }
        f.setLastModified(modified);
        return f;
    }

    @Test
    public void outgoingCallIsRecordedFromItsEarlyStateToNumberMillisWav() throws Exception {
        prefs.edit().putString("pref_key_username", "alice").putString("pref_key_password", "secret")
                .putString("pref_key_opcode", "1234").putBoolean("pref_key_call_recording", true).commit();
        TunnelConfig.provisioned = true;
        MainActivity.bssAddress = "127.0.0.1";
        MainActivity.bssPort = 5060;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WakeNotificationService.class),
                Robolectric.buildService(WakeNotificationService.class).create().get().onBind(null));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(TestSupport.idleUntil(() -> !MainActivity.allowRegister, 5000));
        // as CallUtils.placeCall does
        SipCall call = new SipCall(MainActivity.currentAccount, -1);
        call.makeCall("sip:5550123@127.0.0.1:5060", new CallOpParam());
        MainActivity.currentCall = call;
        Robolectric.buildActivity(CallActivity.class, new Intent(app, CallActivity.class).putExtra("number", "5550123")).setup();
        assertTrue(TestSupport.idleUntil(() -> MainActivity.earlyStateHandled, 5000));
        Thread.sleep(200);
        Peer.hangup();
        assertTrue(TestSupport.idleUntil(() -> dir.list().length == 1 && dir.listFiles()[0].length() > 44, 5000));

        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName(), files[0].getName().matches("5550123_\\d+\\.wav"));
        assertTrue(files[0].length() > 44);
        byte[] head = new byte[12];
        try (RandomAccessFile in = new RandomAccessFile(files[0], "r")) {
            in.readFully(head);
        }
        assertEquals("RIFF", new String(head, 0, 4, "US-ASCII"));
        assertEquals("WAVE", new String(head, 8, 4, "US-ASCII"));
    }

    @Test
    public void newLimitOnAudioScreenDeletesOldestRecordingsDownToIt() throws Exception {
        prefs.edit().putBoolean("pref_key_call_recording", true).commit();
        String[] names = {"5550003_3.wav", "5550001_1.wav", "5550005_5.wav", "5550002_2.wav", "5550004_4.wav"};
        for (String name : names) {
            recording(name, 1000000L * name.charAt(6));
        }
        SettingsActivity audio = SettingsActivityTest.screen("AUDIO").get();
        SettingsActivityTest.enter(audio, "Call record limit", "pref_call_record_limit", "2");

        assertTrue(TestSupport.idleUntil(() -> dir.list().length == 2, 5000));
        String[] kept = dir.list();
        Arrays.sort(kept);
        assertArrayEquals(new String[]{"5550004_4.wav", "5550005_5.wav"}, kept);
    }

    @Test
    public void historyFromAudioScreenListsRecordingsNewestFirstAndPlaysOneOnTap() throws Exception {
        recording("5550001_1600000000000.wav", 1);
        File newest = recording("0303_1700000000000.wav", 2);
        Robolectric.setupContentProvider(TestSupport.Contacts.class, ContactsContract.AUTHORITY);
        SettingsActivity audio = SettingsActivityTest.screen("AUDIO").get();
        SettingsActivityTest.clickItem(audio, "Call recording history");
        Intent opened = shadowOf(audio).getNextStartedActivity();
        assertEquals(CallRecordingHistory.class.getName(), opened.getComponent().getClassName());

        CallRecordingHistory history = Robolectric.buildActivity(CallRecordingHistory.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) history.findViewById(R.id.recording_list);
        assertEquals(2, list.getChildCount());
        String[][] rows = {{"Bob", "2023"}, {"5550001", "2020"}};
        for (int i = 0; i < 2; i++) {
            assertEquals(rows[i][0], ((TextView) list.getChildAt(i).findViewById(R.id.recording_name)).getText().toString());
            assertTrue(((TextView) list.getChildAt(i).findViewById(R.id.recording_date)).getText().toString().contains(rows[i][1]));
        }

        DataSource source = DataSource.toDataSource(newest.getPath());
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(1000, 0));
        final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);
        list.getChildAt(0).performClick();
        assertEquals(source, player[0].getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
    }
}
