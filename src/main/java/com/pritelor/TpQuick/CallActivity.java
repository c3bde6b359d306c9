/*
 * Runs the full-screen screen for one SIP call made through the pjsua2 bindings. It shows the
 * call's progress and the remote party's contact name and photo, and offers speaker, mute, hold,
 * recording, DTMF dialpad and Bluetooth headset controls. Call state arrives as message 2,
 * carrying a CallInfo, on the handler published through the static uiHandler, and updateCallState
 * renders it. That method rings for incoming calls, starts the duration timer on CONFIRMED and, on
 * DISCONNECTED, runs hangupCall half a second later. The timer posts message 5 to the same handler
 * to redraw the duration. hangupCall stores the call-log row assembled during onCreate, finishes
 * the screen and may send a balance request, while onDestroy restores the audio settings captured
 * in onCreate.
 */
package com.pritelor.TpQuick;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.log.AsyncLogger;
import app.provision.BalanceProxyClient;
import app.provision.TunnelConfig;

import com.pritelor.utils.WakeNotificationService;
import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.SettingsTunnel;
import org.pjsip.pjsua2.TimeVal;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_role_e;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsua_call_flag;

/**
 * Acts as its own contact loader callback for the phone lookup, as the callback of its private
 * handler, and as the click listener shared by all twelve dialpad keys.
 */
public class CallActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>, Handler.Callback, View.OnClickListener {

    /**
     * Default shared preferences, assigned near the end of onCreate; updateCallState reads the
     * echo-mode flag from it once a call reaches CONFIRMED.
     */
    public SharedPreferences preferences;
    /**
     * Static, so the last CallInfo delivered through message 2 outlives this instance; onCreate
     * falls back to it when MainActivity.currentCall is null.
     */
    private static CallInfo currentCallInfo = null;
    /**
     * Built with this activity as its callback, so every message it receives goes to handleMessage
     * on the thread that built the activity.
     */
    private final Handler handler = new Handler(this);
    /**
     * Static entry point for posting call-state messages and timer ticks to the visible screen.
     * onCreate sets it, hangupCall sets it back to null, and the timer task posts nothing while it
     * is null.
     */
    public static Handler uiHandler = null;
    AudioManager ringerManager;
    private SharedPreferences ratePrefs;
    AudioFocusListener focusListener;
    BluetoothAdapter bluetoothAdapter;
    Context context;
    String thumbnailUri = null;
    String contactName = null;
    String photoUri = null;
    String remoteNumber;
    AudioManager bluetoothAudioManager;
    ImageView micButton;
    ImageButton holdButton;
    /**
     * Ringer mode from before the call. It is restored on DISCONNECTED and in hangupCall, and
     * onCreate may replace it with the mode kept in ringerPrefs.
     */
    int originalRingerMode;
    LinearLayout detailHeader;
    LinearLayout dialpadView;
    ImageButton addContactButton;
    ImageButton deleteButton;
    /**
     * Preference file named "ringertoneChanged", holding the "initialRingerMode" value and the
     * flag of the same name that tells a recreated screen whether this call already silenced the
     * ringer.
     */
    SharedPreferences ringerPrefs;
    private ImageView recordButton;
    AudioManager callAudioManager;
    MediaPlayer ringtonePlayer;
    /**
     * savedAudioMode, savedSpeakerOn and savedMicMuted are captured in onCreate before this screen
     * changes any audio setting, and onDestroy writes them back.
     */
    private int savedAudioMode = AudioManager.MODE_NORMAL;
    private boolean savedSpeakerOn = false;
    private boolean savedMicMuted = false;
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    /**
     * Proximity screen-off lock. It is acquired for outgoing calls at any state and for incoming
     * calls once confirmed, and released in saveCallLog and onDestroy; it stays null when the
     * device has no proximity sensor or the lock level can't be read.
     */
    PowerManager.WakeLock proximityWakeLock;
    private BluetoothProfile.ServiceListener profileListener;
    private BluetoothHeadset headset;
    TextView statusText;
    TextView nameText;
    TextView numberText;
    TextView durationText;
    CircleImageView photoView;
    ImageButton hangupButton;
    ImageButton acceptButton;
    ImageButton declineButton;
    ImageView speakerButton;
    ImageView dialpadButton;
    ImageView bluetoothButton;
    LinearLayout incallButtons;
    EditText digitsField;
    /**
     * Number of connected headset devices from the latest profile-proxy query; every Bluetooth
     * path routes audio only when it is exactly 1.
     */
    private int headsetCount;
    private Timer timer;
    /**
     * Number of timer ticks since the call was confirmed. The Timer thread increments it and the
     * handler reads it to draw the duration; startTimer doesn't reset it.
     */
    private int elapsedSeconds = 0;
    /**
     * dialpadKeyIds, dialpadNumberLabels and dialpadLetterLabels are parallel by index, so index i
     * pairs a key view with its digit and letter strings in the order 0 to 9, star, pound.
     */
    private final int[] dialpadKeyIds = {
            R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five,
            R.id.six, R.id.seven, R.id.eight, R.id.nine, R.id.star, R.id.pound
    };
    final int[] dialpadNumberLabels = {
            R.string.dialpad_0_number, R.string.dialpad_1_number, R.string.dialpad_2_number,
            R.string.dialpad_3_number, R.string.dialpad_4_number, R.string.dialpad_5_number,
            R.string.dialpad_6_number, R.string.dialpad_7_number, R.string.dialpad_8_number,
            R.string.dialpad_9_number, R.string.dialpad_star_number, R.string.dialpad_pound_number
    };
    final int[] dialpadLetterLabels = {
            R.string.dialpad_0_letters, R.string.dialpad_1_letters, R.string.dialpad_2_letters,
            R.string.dialpad_3_letters, R.string.dialpad_4_letters, R.string.dialpad_5_letters,
            R.string.dialpad_6_letters, R.string.dialpad_7_letters, R.string.dialpad_8_letters,
            R.string.dialpad_9_letters, R.string.dialpad_star_letters, R.string.dialpad_pound_letters
    };
    /**
     * Column order matters because rows are read by position: index 2 is the display name, 4 the
     * thumbnail URI and 5 the full photo URI.
     */
    @SuppressLint("InlinedApi")
    private static final String[] contactProjection = new String[]{
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.LOOKUP_KEY,
            ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
            ContactsContract.PhoneLookup.NUMBER,
            ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
            ContactsContract.Contacts.PHOTO_URI
    };
    /**
     * dialpadVisible, speakerOn, muted, onHold, bluetoothOn and recording hold each control's
     * state; every toggle flips its flag first and then applies the new value.
     */
    boolean dialpadVisible;
    boolean speakerOn;
    boolean muted;
    boolean onHold;
    boolean bluetoothOn;
    boolean recording;
    private WakeNotificationService wakeService;
    private boolean serviceBound;
    private ServiceConnection wakeConnection;
    private boolean recordingEnabled;
    private CallRecorder recorder;
    /**
     * Static; it starts true and is set to true again when the DISCONNECTED state is rendered.
     */
    static boolean callEnded = true;
    /**
     * Row for the call_logs table. onCreate sets number, date_time and call_type; the loader adds
     * name and thumbnail_uri; the accept and decline buttons overwrite call_type; saveCallLog adds
     * duration and inserts it.
     */
    ContentValues callLogValues;
    CallLogDatabaseHelper dbHelper;
    /**
     * True when the launching intent carried a "number" extra and false when the number came from
     * the remote URI; it picks the initial call_type (0 against 2) and decides whether CONFIRMED
     * acquires the proximity lock.
     */
    boolean numberFromIntent = false;
    /**
     * Set when the Bluetooth settings screen was opened or the connected-headset count wasn't 1;
     * onResume then checks the headset again and clears it.
     */
    private boolean bluetoothSettingsPending;

    public CallActivity() {
        bluetoothAdapter = null;
        bluetoothSettingsPending = false;
        headsetCount = 0;
    }

    /**
     * Builds MM:SS, or HH:MM:SS once minutes reach 60, padding each part below 10 with a zero. For
     * example 65 gives "01:05" and 3725 gives 62 minutes and 5 seconds, then 1 hour and 2 minutes,
     * so "01:02:05". Hours above 99 print unpadded with more digits.
     */
    public static String formatDuration(int totalSeconds) {
        String durationString = "";
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;

        if (minutes >= 60) {
            int hours = minutes / 60;
            minutes = minutes % 60;
            if (hours < 10) {
                durationString += "0";
            }
            durationString += hours;
            durationString += ":";
        }

        if (minutes < 10) {
            durationString += "0";
        }
        durationString += minutes;
        durationString += ":";
        if (seconds < 10) {
            durationString += "0";
        }
        durationString += seconds;
        return durationString;
    }

    /**
     * Static, so it works without an open call screen: it opens the call-log database through
     * MainActivity.appContext and inserts one row with call_type 2 and an empty duration. Name and
     * thumbnail are added only when the contact lookup finds a match, and any exception is logged
     * instead of thrown.
     */
    public static void logMissedCall(String number) {
        try {
            AsyncLogger.instance.info("MISSED CALL");
            CallLogDatabaseHelper dbHelper = new CallLogDatabaseHelper(MainActivity.appContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("number", number);
            values.put("date_time", CallUtils.currentTimestamp());
            values.put("call_type", 2);
            values.put("duration", "");
            Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(number));
            // Without the contacts permission the lookup finds no one instead of throwing.
            Cursor c = ContextCompat.checkSelfPermission(MainActivity.appContext, Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED ? new MatrixCursor(contactProjection)
                    : MainActivity.appContext.getContentResolver().query(lookupUri, contactProjection, null, null, null);
            // Only the first matching contact is used; with no match the row is still inserted,
            // just without name and thumbnail.
            if (c.getCount() > 0) {
                c.moveToFirst();
                String displayName = c.getString(2);
                String thumbnailUri = c.getString(4);
                values.put("name", displayName);
                values.put("thumbnail_uri", thumbnailUri);
            } else {
                AsyncLogger.instance.info("Started uploadcontactphoto: Contact Not Found @ " + number);
            }
            c.close();
            db.insert("call_logs", null, values);
            dbHelper.close();
        } catch (Exception e) {
            AsyncLogger.instance.error("ng : TP:: EXCEPTION : " + Log.getStackTraceString(e));
        }
    }

    /**
     * Turns a CallInfo into screen changes. Below CONFIRMED, an incoming call rings and shows the
     * accept and decline buttons, while an outgoing call shows the in-call controls and relabels
     * its state text. From CONFIRMED on, it switches the audio mode, stops ringing, and then
     * either starts the timer and silences the ringer (CONFIRMED) or ends the call (DISCONNECTED).
     * A null CallInfo only clears the status text.
     */
    private void updateCallState(CallInfo callInfo) {
        try {
            TextView callStatusView = (TextView) findViewById(R.id.call_status);
            LinearLayout incomingButtons = (LinearLayout) findViewById(R.id.call_incoming_layout);
            String statusLabel = "";

            if (callInfo != null) {

                // Outgoing calls take the proximity lock as soon as any state arrives, so the
                // screen can turn off at the ear during ringback.
                if (callInfo.getRole() == pjsip_role_e.PJSIP_ROLE_UAC) {
                    if (proximityWakeLock != null && !proximityWakeLock.isHeld()) {
                        proximityWakeLock.acquire();
                    }
                }

                // Relies on the pjsip invite-state enum order (NULL, CALLING, INCOMING, EARLY,
                // CONNECTING, CONFIRMED, DISCONNECTED), so "below CONFIRMED" covers every state
                // before the call is answered.
                if (callInfo.getState().swigValue() < pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue()) {

                    if (callInfo.getRole() == pjsip_role_e.PJSIP_ROLE_UAS) {
                        statusLabel = "Incoming call..";
                        AsyncLogger.instance.info("TESTING UAS");
                        // This text is written again from statusLabel at the end of the method
                        // with the same value.
                        callStatusView.setText("Incoming call..");
                        startRingtone();
                        incomingButtons.setVisibility(View.VISIBLE);
                    } else {
                        try {
                            // Outgoing calls request transient focus on the notification stream
                            // while they are set up; the focus is given up on DISCONNECTED and in
                            // saveCallLog.
                            ringerManager.requestAudioFocus(focusListener, AudioManager.STREAM_NOTIFICATION, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                            hangupButton.setVisibility(View.VISIBLE);
                            incallButtons.setVisibility(View.VISIBLE);

                            statusLabel = callInfo.getStateText();

                            // pjsip state text is renamed for display: EARLY shows as
                            // "PROGRESS..." and CONNECTING as "CONNECTED"; any other text is shown
                            // as it is.
                            if (statusLabel.equalsIgnoreCase("EARLY")) {
                                statusLabel = "PROGRESS...";
                                // The null check keeps repeated EARLY updates from starting a
                                // second recorder, and recording starts only when the
                                // call-recording preference is on.
                                if (recorder == null && recordingEnabled) {
                                    recorder = new CallRecorder(this, MainActivity.currentCall, remoteNumber);
                                    AsyncLogger.instance.info("TESTING record on first");
                                    recorder.start();
                                }

                            } else if (statusLabel.equalsIgnoreCase("CONNECTING")) {
                                statusLabel = "CONNECTED";
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // An answered incoming call passes through CONNECTING, so the ringtone stops
                    // here, before CONFIRMED arrives.
                    if (callInfo.getState().swigValue() == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING.swigValue()) {
                        stopRingtone();
                    }

                } else if (callInfo.getState().swigValue() >= pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue()) {
                    // The echo-mode preference defaults to true, which selects
                    // MODE_IN_COMMUNICATION; false selects MODE_IN_CALL.
                    boolean echoModeAvailable = preferences.getBoolean("pref_key_echo_mode", true);
                    if (echoModeAvailable) {
                        callAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    } else {
                        callAudioManager.setMode(AudioManager.MODE_IN_CALL);
                    }

                    incomingButtons.setVisibility(View.GONE);
                    stopRingtone();

                    // Incoming calls (number not from the intent) take the proximity lock only
                    // now, after the call is answered; outgoing calls already took it above.
                    if (!numberFromIntent && proximityWakeLock != null && !proximityWakeLock.isHeld())
                        proximityWakeLock.acquire();

                    statusLabel = callInfo.getStateText();

                    if (statusLabel.equalsIgnoreCase("CONFIRMED")) {
                        statusLabel = "CONNECTED";
                    }

                    callStatusView.setText(statusLabel);
                    if (callInfo.getState() == ((pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED))) {
                        durationText.setVisibility(View.VISIBLE);
                        startTimer();
                        hangupButton.setVisibility(View.VISIBLE);
                        incallButtons.setVisibility(View.VISIBLE);
                        // The ringer is silenced for the length of the call. The flag records
                        // whether this changed the mode, so a recreated screen knows the saved
                        // "initialRingerMode" is the true pre-call mode.
                        ringerManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                        if (originalRingerMode != AudioManager.RINGER_MODE_SILENT) {
                            ringerPrefs.edit().putBoolean("ringertoneChanged", true).apply();
                        } else {
                            ringerPrefs.edit().putBoolean("ringertoneChanged", false).apply();
                        }
                    } else if (callInfo.getState() == ((pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED))) {
                        // callEnded and the disabled hangup button mark the call as finished while
                        // the closing tone plays.
                        callEnded = true;
                        stopTimer();
                        hangupButton.setVisibility(View.VISIBLE);
                        hangupButton.setEnabled(false);

                        if (recorder != null && recorder.isRecording()) {
                            recorder.stop();
                            AsyncLogger.instance.info("TESTING record off Disconnected");
                        }
                        ringerManager.setRingerMode(originalRingerMode);
                        ringerPrefs.edit().putBoolean("ringertoneChanged", false).apply();
                        statusLabel = "Call disconnected";
                        // Plays a 100 ms beep at full volume on the music stream; the generator is
                        // released in the delayed runnable below, not right away.
                        ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                        toneGenerator.startTone(ToneGenerator.TONE_CDMA_ONE_MIN_BEEP, 100);

                        ringerManager.abandonAudioFocus(focusListener);

                        final Runnable gracePeriod = new Runnable() {
                            public void run() {
                                toneGenerator.release();
                                hangupCall(hangupButton);
                            }
                        };
                        // Waits 500 ms so the beep and "Call disconnected" can show before
                        // hangupCall saves the log and finishes the screen.
                        handler.postDelayed(gracePeriod, 500);
                    }
                }
            }

            // Final write of the status text; on DISCONNECTED this is where "Call disconnected"
            // appears.
            callStatusView.setText(statusLabel);
        } catch (Exception e) {
            AsyncLogger.instance.error("ng : TP:: EXCEPTION : " + Log.getStackTraceString(e));
        }
    }

    /**
     * With checked true and the adapter off, asks the user to turn Bluetooth on under request code
     * 100, and onActivityResult calls back here. With the adapter on, it opens a headset profile
     * proxy: one connected device gets call audio over SCO, any other count opens the system
     * Bluetooth settings. checked false turns SCO off. With no adapter at all, the exception is
     * caught and only printed.
     */
    private void toggleBluetooth(final boolean checked) {
        try {
            if (checked) {

                if (!bluetoothAdapter.isEnabled()) {
                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(intent, 100);
                } else {

                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        profileListener = new BluetoothProfile.ServiceListener() {
                            @Override
                            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                                if (profile == BluetoothProfile.HEADSET) {
                                    headset = (BluetoothHeadset) proxy;
                                    AsyncLogger.instance.info("Enters in is checked");
                                    List<BluetoothDevice> deviceList = headset.getConnectedDevices();
                                    // The proxy is needed only for the device list, so it is
                                    // closed as soon as the list is read.
                                    bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
                                    AsyncLogger.instance.info("Connected headset count : " + deviceList.size());
                                    headsetCount = deviceList.size();
                                    AsyncLogger.instance.info("Connected headset count var: " + headsetCount);
                                    // Exactly one headset routes audio; zero or several send the
                                    // user to the settings screen instead.
                                    if (headsetCount == 1) {
                                        Toast.makeText(CallActivity.this, "bluetooth on", Toast.LENGTH_SHORT).show();
                                        bluetoothButton.setImageDrawable(getResources().getDrawable(R.drawable.bluetooth));
                                        bluetoothButton.setBackgroundColor(getResources().getColor(R.color.dialer_theme_color_dark));
                                        bluetoothOn = true;
                                        bluetoothAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                                        // The mode is set to normal before SCO is requested and to
                                        // MODE_IN_CALL after SCO starts.
                                        bluetoothAudioManager.setMode(AudioManager.MODE_NORMAL);
                                        bluetoothAudioManager.setBluetoothScoOn(true);
                                        bluetoothAudioManager.startBluetoothSco();
                                        bluetoothAudioManager.setMode(AudioManager.MODE_IN_CALL);
                                    } else {
                                        // Makes onResume query the headset again when the user
                                        // returns from the settings screen.
                                        bluetoothSettingsPending = true;
                                        Intent bintent = new Intent();
                                        bintent.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                                        startActivity(bintent);
                                    }
                                }
                            }

                            @Override
                            public void onServiceDisconnected(int profile) {
                                if (profile == BluetoothProfile.HEADSET) {

                                    bluetoothAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                                    bluetoothAudioManager.setBluetoothScoOn(false);
                                    bluetoothAudioManager.stopBluetoothSco();
                                    bluetoothAudioManager.setMode(AudioManager.MODE_NORMAL);
                                    headset = null;
                                }
                            }
                        };
                        // Establish connection to the proxy.
                        bluetoothAdapter.getProfileProxy(this, profileListener, BluetoothProfile.HEADSET);
                    } else {
                        // Before Honeycomb no headset proxy is available, so only the button is
                        // switched on and audio routing is left alone.
                        Toast.makeText(CallActivity.this, "bluetooth_on", Toast.LENGTH_SHORT).show();
                        bluetoothButton.setImageDrawable(getResources().getDrawable(R.drawable.bluetooth));
                        bluetoothButton.setBackgroundColor(getResources().getColor(R.color.dialer_theme_color_dark));
                    }
                }
            } else {

                // Turning off always ends SCO and returns the audio mode to normal, whether or not
                // SCO was running.
                Toast.makeText(CallActivity.this, "bluetooth_off", Toast.LENGTH_SHORT).show();
                bluetoothButton.setImageDrawable(getResources().getDrawable(R.drawable.bluetooth_off));
                bluetoothButton.setBackgroundColor(Color.TRANSPARENT);
                bluetoothAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                bluetoothAudioManager.setBluetoothScoOn(false);
                bluetoothAudioManager.stopBluetoothSco();
                bluetoothAudioManager.setMode(AudioManager.MODE_NORMAL);
                headset = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The logged duration is whatever the duration view shows, so it matches the screen; it is
     * "00:00" without the view and "" after an exception. A call that never reached CONFIRMED logs
     * the view's text from the layout.
     */
    private String getDurationText() {
        try {
            if (durationText != null) {
                return durationText.getText().toString();
            } else {
                return "00:00";
            }
        } catch(Exception e) {
            AsyncLogger.instance.error("ng : TP:: EXCEPTION : " + Log.getStackTraceString(e));
            return "";
        }
    }

    /**
     * Runs from onCreate to match the Bluetooth button to the real headset state. It follows the
     * same single-device rule as toggleBluetooth, but with any other count it only sets
     * bluetoothSettingsPending rather than opening settings. The proxy callback arrives
     * asynchronously, so that flag is acted on at a later onResume.
     */
    private void resetBluetoothState() {

        try {
            // Check if bluetooth is enabled
            if (!bluetoothAdapter.isEnabled()) {
                bluetoothOn = false;
                bluetoothButton.setImageDrawable(getResources().getDrawable(R.drawable.bluetooth_off));
                bluetoothButton.setBackgroundColor(Color.TRANSPARENT);
            } else {

                // if bluetooth is enabled, check if headset is connected.

                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    profileListener = new BluetoothProfile.ServiceListener() {
                        @Override
                        public void onServiceConnected(int profile, BluetoothProfile proxy) {
                            if (profile == BluetoothProfile.HEADSET) {
                                headset = (BluetoothHeadset) proxy;
                                AsyncLogger.instance.info("Enters in is checked");
                                List<BluetoothDevice> deviceList = headset.getConnectedDevices();
                                bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET,
                                        headset);
                                AsyncLogger.instance.info("Connected headset count : " + deviceList.size());
                                headsetCount = deviceList.size();
                                AsyncLogger.instance.info("Connected headset count var: " + headsetCount);

                                if (headsetCount == 1) {
                                    AsyncLogger.instance.info("662: ");
                                    bluetoothOn = true;
                                    bluetoothButton.setImageDrawable(getResources().getDrawable(R.drawable.bluetooth));
                                    bluetoothButton.setBackgroundColor(getResources().getColor(R.color.dialer_theme_color_dark));
                                    bluetoothAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                                    bluetoothAudioManager.setMode(AudioManager.MODE_NORMAL);
                                    bluetoothAudioManager.setBluetoothScoOn(true);
                                    bluetoothAudioManager.startBluetoothSco();
                                    bluetoothAudioManager.setMode(AudioManager.MODE_IN_CALL);

                                } else {

                                    bluetoothButton.setImageDrawable(getResources().getDrawable(R.drawable.bluetooth_off));
                                    bluetoothButton.setBackgroundColor(Color.TRANSPARENT);
                                    bluetoothOn = false;
                                    bluetoothSettingsPending = true;
                                }
                            }
                        }

                        // Any disconnecting profile resets the button to off, without checking
                        // which profile it was.
                        @Override
                        public void onServiceDisconnected(int profile) {

                            bluetoothOn = false;
                            bluetoothButton.setImageDrawable(getResources().getDrawable(R.drawable.bluetooth_off));
                            bluetoothButton.setBackgroundColor(Color.TRANSPARENT);
                        }
                    };
                    // Establish connection to the proxy.
                    bluetoothAdapter.getProfileProxy(this, profileListener, BluetoothProfile.HEADSET);

                } else {
                    AsyncLogger.instance.info("691: ");

                    bluetoothOn = false;
                    bluetoothButton.setImageDrawable(getResources().getDrawable(R.drawable.bluetooth_off));
                    bluetoothButton.setBackgroundColor(Color.TRANSPARENT);

                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Runs first in hangupCall, so each hangup path writes the row while the duration view still
     * holds the final value. It also gives up audio focus, stops the ringtone and releases the
     * proximity lock.
     */
    private void saveCallLog() {
        try {
            ringerManager.abandonAudioFocus(focusListener);
            dbHelper = new CallLogDatabaseHelper(this);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            callLogValues.put("duration", getDurationText());
            db.insert("call_logs", null, callLogValues);
            dbHelper.close();
            stopRingtone();

            if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
                proximityWakeLock.release();
            }
        } catch (Exception e) {
            AsyncLogger.instance.error("ng : TP:: EXCEPTION : " + Log.getStackTraceString(e));
        }
    }

    /**
     * Each call builds a new looping player for the default ringtone. It plays until stopRingtone;
     * the next call releases it before replacing it.
     */
    private void startRingtone() {
        try {
            ringerManager.requestAudioFocus(focusListener, AudioManager.STREAM_NOTIFICATION, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

            if (ringtonePlayer != null) {
                ringtonePlayer.release();
            }
            // MediaPlayer.create returns null when the ringtone can't be opened; the call to
            // setLooping then throws, and the exception is caught and printed.
            ringtonePlayer = MediaPlayer.create(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            ringtonePlayer.setLooping(true);
            ringtonePlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Only stops the player; the stopped player is released by the next startRingtone or by
     * onDestroy.
     */
    private void stopRingtone() {
        try {
            if (ringtonePlayer != null) {
                if (ringtonePlayer.isPlaying()) {
                    ringtonePlayer.stop();
                }
            }
        } catch (Exception e) {
            AsyncLogger.instance.error("ng : TP:: EXCEPTION : " + Log.getStackTraceString(e));
        }
    }

    /**
     * Each time recording is switched on, a new CallRecorder is created for the current call and
     * remote number. When recording is on in preferences, onCreate starts an outgoing call with
     * the flag already true, so the first press stops the recorder started at EARLY.
     */
    private void toggleRecording() {
        try {
            recording = !recording;
            if (recording) {
                recorder = new CallRecorder(this, MainActivity.currentCall, remoteNumber);
                AsyncLogger.instance.info("TESTING going to record on");
                recorder.start();
                AsyncLogger.instance.info("TESTING record on");
                recordButton.setImageDrawable(getResources().getDrawable(R.drawable.call_record_off));
                recordButton.setBackgroundColor(Color.TRANSPARENT);
            } else {
                // The recorder may be null or already stopped when turning off, for example if the
                // start failed.
                if (recorder != null && recorder.isRecording()) {
                    recorder.stop();
                }
                AsyncLogger.instance.info("TESTING record off");
                recordButton.setImageDrawable(getResources().getDrawable(R.drawable.call_record_on));
                recordButton.setBackgroundColor(Color.TRANSPARENT);
            }
        } catch (Exception e) {
            AsyncLogger.instance.error("ng : TP:: EXCEPTION : " + Log.getStackTraceString(e));
        }
    }


    /**
     * Every time the dialpad opens, each key's digit and letter labels are filled from the
     * parallel arrays and its click listener is set to this activity, whose onClick sends the DTMF
     * tone. The contact header and photo are hidden while the pad shows and restored when it
     * closes.
     */
    private void toggleDialpad() {
        try {
            dialpadVisible = !dialpadVisible;
            if (dialpadVisible) {
                Resources r = getResources();
                for (int i = 0; i < dialpadKeyIds.length; i++) {
                    int id = dialpadKeyIds[i];
                    FrameLayout dialpadKey = (FrameLayout) findViewById(id);
                    TextView numberView = (TextView) dialpadKey.findViewById(R.id.dialpad_key_number);
                    TextView lettersView = (TextView) dialpadKey.findViewById(R.id.dialpad_key_letters);

                    final CharSequence numberString = r.getString(dialpadNumberLabels[i]);
                    numberView.setText(numberString);
                    numberView.setTextColor(Color.WHITE);
                    dialpadKey.setContentDescription(numberString);
                    // Some key layouts have no letters view, so only the digit is set for those
                    // keys.
                    if (lettersView != null) {
                        lettersView.setText(r.getString(dialpadLetterLabels[i]));
                        lettersView.setTextColor(Color.WHITE);
                    }

                    dialpadKey.setOnClickListener(this);
                }
                digitsField = (EditText) findViewById(R.id.digits);
                digitsField.setCursorVisible(false);

                detailHeader.setVisibility(View.GONE);
                photoView.setVisibility(View.GONE);
                dialpadView.setVisibility(View.VISIBLE);

                LinearLayout.LayoutParams layoutParams;
                layoutParams = (LinearLayout.LayoutParams) dialpadView.getLayoutParams();
                // Zero height with weight 6 lets the LinearLayout give the dialpad its weighted
                // share of the free space instead of a fixed height.
                layoutParams.height = 0;
                layoutParams.weight = 6f;
                dialpadView.setLayoutParams(layoutParams);

                addContactButton.setVisibility(View.INVISIBLE);
                deleteButton.setVisibility(View.INVISIBLE);
                dialpadButton.setBackgroundColor(Color.TRANSPARENT);
            } else {
                detailHeader.setVisibility(View.VISIBLE);
                photoView.setVisibility(View.VISIBLE);
                dialpadView.setVisibility(View.GONE);
                dialpadButton.setBackgroundColor(Color.TRANSPARENT);
            }
        } catch(Exception e) {
            AsyncLogger.instance.error("ng : TP:: EXCEPTION : " + Log.getStackTraceString(e));
        }
    }


    /**
     * Putting the call on hold uses setHold, and resuming sends a re-INVITE with the UNHOLD flag.
     * When either call throws, the flag is set back and the icon is left alone, so the button
     * still shows the call's previous state.
     */
    private void toggleHold() {
        try {
            onHold = !onHold;
            if (onHold) {
                CallOpParam prm = new CallOpParam();

                try {
                    MainActivity.currentCall.setHold(prm);

                } catch (Exception e) {
                    e.printStackTrace();
                    onHold = false;
                    return;
                }


                holdButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_play));
                holdButton.setBackgroundColor(getResources().getColor(R.color.dialer_theme_color_dark));
            } else {
                // Passing true to the constructor makes the parameter start from default call
                // settings, to which the unhold flag is added.
                CallOpParam prm = new CallOpParam(true);
                prm.getOpt().setFlag(pjsua_call_flag.PJSUA_CALL_UNHOLD.swigValue());
                try {
                    MainActivity.currentCall.reinvite(prm);
                } catch (Exception e) {
                    e.printStackTrace();
                    onHold = true;
                    return;
                }

                holdButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_hold));
                holdButton.setBackgroundColor(Color.TRANSPARENT);
            }
        } catch(Exception e) {
            AsyncLogger.instance.error("ng : TP:: EXCEPTION : " + Log.getStackTraceString(e));
        }
    }

    /**
     * Mutes the device microphone through AudioManager rather than the SIP stream; onDestroy sets
     * the mute state back to what it was before the call.
     */
    private void toggleMute() {
        try {
            muted = !muted;
            if (muted) {
                callAudioManager.setMicrophoneMute(true);
                micButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_mic_off));
                micButton.setBackgroundColor(Color.TRANSPARENT);
            } else {
                callAudioManager.setMicrophoneMute(false);
                micButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_mic_on));
                micButton.setBackgroundColor(Color.TRANSPARENT);
            }
        } catch(Exception e) {
            AsyncLogger.instance.error("ng : TP:: EXCEPTION : " + Log.getStackTraceString(e));
        }
    }


    /**
     * Switches the speakerphone through AudioManager; onCreate forces it off at the start of the
     * call and onDestroy restores the pre-call value.
     */
    private void toggleSpeaker() {
        try {
            speakerOn = !speakerOn;
            if (speakerOn) {

                callAudioManager.setSpeakerphoneOn(true);
                speakerButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_speaker_off));
                speakerButton.setBackgroundColor(Color.TRANSPARENT);
            } else {

                callAudioManager.setSpeakerphoneOn(false);
                speakerButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_speaker_on));
                speakerButton.setBackgroundColor(Color.TRANSPARENT);
            }
        } catch(Exception e) {
            AsyncLogger.instance.error("ng : TP:: EXCEPTION : " + Log.getStackTraceString(e));
        }
    }

    /**
     * bindService returns false when the service can't be bound, so serviceBound is set only after
     * a successful bind and unbindWakeService unbinds only in that case.
     */
    void bindWakeService() {
        boolean retval = bindService(new Intent(this,
                WakeNotificationService.class), wakeConnection, BIND_AUTO_CREATE);

        if (retval) {
            serviceBound = true;
        } else {
            AsyncLogger.instance.info("TESTING Requested Service doesn't Exist.");
        }
    }

    /**
     * Looks up the remote number through the phone-lookup URI with the shared projection. onCreate
     * starts this loader only when the contacts permission is granted.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        try {
            Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(remoteNumber));
            return new CursorLoader(this, lookupUri,
                    contactProjection, null, null, null);
        } catch (Exception e) {
            AsyncLogger.instance.error("ng : TP:: EXCEPTION : " + Log.getStackTraceString(e));
        }
        return null;
    }

    /**
     * Fills the name, thumbnail and photo from the first matching contact and copies name and
     * thumbnail into the call-log row. With no match the number takes the name slot and the
     * placeholder photo shows.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        try {
            if (c.getCount() > 0) {
                c.moveToFirst();
                contactName = c.getString(2);
                thumbnailUri = c.getString(4);
                photoUri = c.getString(5);
                callLogValues.put("name", contactName);
                callLogValues.put("thumbnail_uri", thumbnailUri);
            }

            if (contactName != null) {
                nameText.setText(contactName);
                numberText.setText(remoteNumber);
                numberText.setVisibility(View.VISIBLE);
            } else {
                nameText.setText(remoteNumber);
            }
            if (photoUri != null) {
                photoView.setImageURI(Uri.parse(photoUri));
            } else {
                photoView.setImageDrawable(this.getResources().getDrawable(R.drawable.empty_contacts));
            }
        } catch (Exception e) {
            AsyncLogger.instance.error("ng : TP:: EXCEPTION : " + Log.getStackTraceString(e));
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Stops ringing first, then answers with 200 OK; the screen changes only when the resulting
     * state arrives through message 2. A failing answer is logged.
     */
    public void acceptCall(View view) {
        try {
            stopRingtone();
            CallOpParam prm = new CallOpParam();
            prm.setStatusCode(pjsip_status_code.PJSIP_SC_OK);
            try {
                MainActivity.currentCall.answer(prm);
            }catch(Exception e) {
                AsyncLogger.instance.info(Log.getStackTraceString(e));
            }
        } catch (Exception e) {
            AsyncLogger.instance.error("ng : TP:: EXCEPTION : " + Log.getStackTraceString(e));
        }
    }

    void unbindWakeService() {
        if (serviceBound) {
            // Detach our existing connection.
            unbindService(wakeConnection);
            serviceBound = false;
        }
    }

    /**
     * The tick interval depends on TunnelConfig.overheadType. Type 2 reads "pref_key_ratepermin"
     * (default 1000 ms); type 1, or a disabled tunnel, uses getOverHead()*1000/60, so an overhead
     * of 120 gives 2000 ms. Other cases keep 1000 ms. Every tick adds exactly one to
     * elapsedSeconds, whatever the interval.
     */
    public void startTimer() {
        long updateInterval = 1000;
        if(TunnelConfig.overheadType == 2){
            ratePrefs = PreferenceManager.getDefaultSharedPreferences(context);
            updateInterval = ratePrefs.getLong("pref_key_ratepermin", 1000);
            AsyncLogger.instance.info("TESTINGG ", "OverHeadTypeLink " + updateInterval);
        }else if((TunnelConfig.overheadType == 1)||(!TunnelConfig.tunnelEnabled)){
            updateInterval = (SettingsTunnel.getOverHead() * 1000L)/60L ;
            AsyncLogger.instance.info("TESTINGG ", "OverHeadTypeBSS " + updateInterval);
        }
        // scheduleAtFixedRate rejects a period of zero or less, so, for example, an overhead of 0
        // falls back to one tick per second.
        if(updateInterval<=0){
            updateInterval = 1000;
        }

        // Runs on the Timer's own thread, so it only counts and posts message 5; handleMessage
        // then redraws the view on the handler's thread.
        class UpdateTimerTask extends TimerTask {

            @Override
            public void run() {
                elapsedSeconds++;
                if (uiHandler != null) {
                    Message msg = Message
                            .obtain(uiHandler, 5);
                    msg.sendToTarget();
                }
            }
        }

        // Cancels any running timer first, so repeated CONFIRMED updates never leave two timers
        // counting the same call.
        stopTimer();
        timer = new Timer();
        timer.scheduleAtFixedRate(new UpdateTimerTask(), 0,
                updateInterval);
    }

    public void stopTimer() {
        // The timer only exists once the call was confirmed
        if (timer != null) {
            timer.cancel();
        }
    }


    /**
     * Message 2 stores and renders a new CallInfo, and message 5 redraws the duration; other codes
     * return false so they are not consumed. An exception is logged, and the message still counts
     * as handled.
     */
    @Override
    public boolean handleMessage(Message msg) {
        try {
            switch (msg.what) {
                case 2:
                    currentCallInfo = (CallInfo) msg.obj;
                    updateCallState(currentCallInfo);
                    break;
                case 5:
                    durationText.setText(formatDuration(elapsedSeconds));
                    break;
                default:
                    return false;
            }
            return true;
        }catch(Exception e) {
            AsyncLogger.instance.error("ng : TP:: EXCEPTION : " + Log.getStackTraceString(e));
            return true;
        }
    }

    /**
     * Saves the log row, clears uiHandler so later timer ticks are dropped, and finishes the
     * screen. It then hangs up any current call with status 603 Decline. Next it reads the
     * connected duration from the call, or from MainActivity.lastCallDuration when there is no
     * call, and sends a balance request when that duration is not zero. Runs from the hangup and
     * decline buttons and 500 ms after DISCONNECTED.
     */
    public void hangupCall(View view) {
        try {

            saveCallLog();

            CallActivity.uiHandler = null;
            CallActivity.this.finish();
            MainActivity.earlyStateHandled = false;
            TimeVal lastCallDuration = null;
            TunnelConfig.pinUpdated = false;

            if( MainActivity.currentCall != null){
                CallOpParam prm = new CallOpParam();
                prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
                SipCall call = MainActivity.currentCall; // hangup's DISCONNECTED callback clears currentCall
                try {
                    MainActivity.currentCall.hangup(prm);
                } catch (Exception e) {
                    AsyncLogger.instance.info(Log.getStackTraceString(e));
                }
                // Info is read from the kept reference, because MainActivity.currentCall can
                // already be null once hangup has returned.
                CallInfo ci = call.getInfo();
                if (ci != null){
                    lastCallDuration = call.getInfo().getConnectDuration();
                }else {
                    // Without call info the duration is unknown, so the balance request is sent
                    // anyway and the method returns at once.
                    AsyncLogger.instance.info("Duration not found");
                    BalanceProxyClient balApp = new BalanceProxyClient();
                    balApp.sendBalanceProxy();
                    MainActivity.currentCall = null;
                    return;
                }
            }else{
                lastCallDuration = MainActivity.lastCallDuration;
            }
            // Seconds plus milliseconds as a fraction: 12 s and 500 ms give 12.5. Only a duration
            // other than zero triggers the balance request.
            double durationCall = lastCallDuration.getSec() + (lastCallDuration.getMsec() / 1000.0);
            AsyncLogger.instance.info("Duration =" + durationCall);

            if(durationCall != 0){
                BalanceProxyClient balProxyApp = new BalanceProxyClient();
                balProxyApp.sendBalanceProxy();
            }
            stopTimer();
        } catch(Exception e) {
            AsyncLogger.instance.error("ng : TP:: EXCEPTION : " + Log.getStackTraceString(e));
        }
        // Outside the try block, so the pre-call ringer mode is restored and the flag cleared even
        // when the steps above threw.
        ringerManager.setRingerMode(originalRingerMode);
        ringerPrefs.edit().putBoolean("ringertoneChanged", false).apply();

    }

    /**
     * Request code 100 comes from toggleBluetooth's enable request; once the user turns Bluetooth
     * on, the toggle runs again to check for a headset.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100) {

            if (resultCode == RESULT_OK) {
                toggleBluetooth(true);
            }
        }
    }

    /**
     * Back does nothing, so the screen closes only through hangupCall.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Each of the twelve dialpad keys sends its DTMF digit when a call exists and always appends
     * the digit to the field; digitsField is set when the dialpad first opens, before these
     * listeners are attached.
     */
    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.one: {

                    if (MainActivity.currentCall != null) {
                        AsyncLogger.instance.info("ng : Dial Dtmf 1");
                        MainActivity.currentCall.dialDtmf("1");
                    }
                    digitsField.append("1");
                    break;
                }
                case R.id.two: {

                    if (MainActivity.currentCall != null) {
                        AsyncLogger.instance.info("ng : Dial Dtmf 2");
                        MainActivity.currentCall.dialDtmf("2");
                    }

                    digitsField.append("2");
                    break;
                }
                case R.id.three: {

                    if (MainActivity.currentCall != null) {
                        AsyncLogger.instance.info("ng : Dial Dtmf 3");
                        MainActivity.currentCall.dialDtmf("3");
                    }

                    digitsField.append("3");
                    break;
                }
                case R.id.four: {

                    if (MainActivity.currentCall != null) {
                        AsyncLogger.instance.info("ng : Dial Dtmf 4");
                        MainActivity.currentCall.dialDtmf("4");
                    }

                    digitsField.append("4");
                    break;
                }
                case R.id.five: {

                    if (MainActivity.currentCall != null) {
                        AsyncLogger.instance.info("ng : Dial Dtmf 5");
                        MainActivity.currentCall.dialDtmf("5");
                    }

                    digitsField.append("5");
                    break;
                }
                case R.id.six: {

                    if (MainActivity.currentCall != null) {
                        AsyncLogger.instance.info("ng : Dial Dtmf 6");
                        MainActivity.currentCall.dialDtmf("6");
                    }

                    digitsField.append("6");
                    break;
                }
                case R.id.seven: {

                    if (MainActivity.currentCall != null) {
                        AsyncLogger.instance.info("ng : Dial Dtmf 7");
                        MainActivity.currentCall.dialDtmf("7");
                    }

                    digitsField.append("7");
                    break;
                }
                case R.id.eight: {

                    if (MainActivity.currentCall != null) {
                        AsyncLogger.instance.info("ng : Dial Dtmf 8");
                        MainActivity.currentCall.dialDtmf("8");
                    }

                    digitsField.append("8");
                    break;
                }
                case R.id.nine: {

                    if (MainActivity.currentCall != null) {
                        AsyncLogger.instance.info("ng : Dial Dtmf 9");
                        MainActivity.currentCall.dialDtmf("9");
                    }

                    digitsField.append("9");
                    break;
                }
                case R.id.star: {

                    if (MainActivity.currentCall != null) {
                        AsyncLogger.instance.info("ng : Dial Dtmf *");
                        MainActivity.currentCall.dialDtmf("*");
                    }

                    digitsField.append("*");
                    break;
                }
                case R.id.zero: {

                    if (MainActivity.currentCall != null) {
                        AsyncLogger.instance.info("ng : Dial Dtmf 0");
                        MainActivity.currentCall.dialDtmf("0");
                    }

                    digitsField.append("0");
                    break;
                }
                case R.id.pound: {

                    if (MainActivity.currentCall != null) {
                        AsyncLogger.instance.info("ng : Dial Dtmf #");
                        MainActivity.currentCall.dialDtmf("#");
                    }

                    digitsField.append("#");
                    break;
                }
            }
        } catch(Exception e) {
            AsyncLogger.instance.error("ng : TP:: EXCEPTION : " + Log.getStackTraceString(e));
        }
    }

    /**
     * Passed to requestAudioFocus and abandonAudioFocus; it ignores every focus change.
     */
    class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
        public AudioFocusListener(CallActivity callActivity) {

        }

        @Override
        public void onAudioFocusChange(int i) {
        }
    }

    /**
     * Sets up the call screen. It captures the ringer and audio state, publishes the handler,
     * reads the remote number, builds the call-log row, starts the contact lookup, prepares the
     * proximity lock and window flags, and finally renders the current call state. Bluetooth state
     * is synced after the try block, so it runs even if setup failed.
     */
    @Override
    @SuppressLint("InvalidWakeLockTag")
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_call);

            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }

            // The recording preference comes from MainActivity's static preferences, not from this
            // screen's own preference field.
            recordingEnabled = MainActivity.preferences.getBoolean("pref_key_call_recording", false);
            context = this;
            ringerManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            // Only keeps a reference to the bound service while it is connected; nothing here
            // calls into it.
            wakeConnection = new ServiceConnection() {
                public void onServiceConnected(ComponentName name,
                                               IBinder service) {
                    // Cast and assign background service.
                    wakeService = ((WakeNotificationService.LocalBinder) service)
                            .getService();
                    AsyncLogger.instance.info("TESTING WakeNotification Service is Running.");
                }

                public void onServiceDisconnected(ComponentName name) {
                    wakeService = null;
                    AsyncLogger.instance.info("TESTING WakeNotification Service is Disconnected.");
                }
            };

            bindWakeService();
            // Read before anything changes the ringer, and possibly replaced just below by the
            // value a previous instance stored.
            originalRingerMode = ringerManager.getRingerMode();

            focusListener = new AudioFocusListener(this);
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            getWindow().getDecorView().setBackgroundColor(Color.BLACK);
            // "initialRingerMode" keeps the ringer mode from before the call, alongside the
            // "ringertoneChanged" flag in the same file. While the flag is set, this call already
            // silenced the ringer, so a recreated screen takes the original mode from there.
            ringerPrefs = getSharedPreferences("ringertoneChanged", Context.MODE_PRIVATE);
            int origRingerMode = ringerPrefs.getInt("initialRingerMode", -1);
            // If a previous instance silenced a ringer that was on NORMAL, the flag is true and
            // "initialRingerMode" holds NORMAL. The current SILENT reading is then discarded and
            // NORMAL is restored later.
            if (ringerPrefs.getBoolean("ringertoneChanged", false) && origRingerMode != -1) {
                originalRingerMode = origRingerMode;
            }
            // The value written here is what a recreated screen falls back to while the flag stays
            // set.
            ringerPrefs.edit().putInt("initialRingerMode", originalRingerMode).apply();

            // Published before the call info is read, so state updates posted from now on reach
            // this instance.
            uiHandler = handler;
            if(MainActivity.currentCall != null) {
                try {
                    currentCallInfo = MainActivity.currentCall.getInfo();
                }catch (Exception e) {
                    AsyncLogger.instance.info(Log.getStackTraceString(e));
                }
            }
            // With no current call, the static info left by the previous instance is shown. It is
            // shown at the end of onCreate, once the views and values it uses are set.


            dialpadVisible = false;
            // A new screen always starts with every control off, whatever state the previous
            // instance left.
            speakerOn = false;
            onHold = false;
            muted = false;
            bluetoothOn = false;
            recording = false;

            incallButtons = (LinearLayout) findViewById(R.id.incall_buttons);
            statusText = (TextView) findViewById(R.id.call_status);
            nameText = (TextView) findViewById(R.id.call_name);
            numberText = (TextView) findViewById(R.id.call_number);
            durationText = (TextView) findViewById(R.id.call_duration);
            bluetoothButton = (ImageView) findViewById(R.id.bluetooth);
            photoView = (CircleImageView) findViewById(R.id.call_photo);
            hangupButton = (ImageButton) findViewById(R.id.call_hangup);
            recordButton = (ImageView) findViewById(R.id.call_record);
            hangupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hangupCall(view);
                }
            });
            acceptButton = (ImageButton) findViewById(R.id.call_incoming_receive);
            acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Accepting marks the row as call_type 1 before answering.
                    callLogValues.put("call_type", 1);
                    acceptCall(view);
                }
            });
            declineButton = (ImageButton) findViewById(R.id.call_incoming_hangup);
            declineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Declining marks the row as call_type 3 and then runs the normal hangup path.
                    callLogValues.put("call_type", 3);
                    hangupCall(view);
                }
            });
            speakerButton = (ImageView) findViewById(R.id.speaker_call);
            dialpadButton = (ImageView) findViewById(R.id.dtmf_dialpad_button);
            micButton = (ImageView) findViewById(R.id.mic);
            holdButton = (ImageButton) findViewById(R.id.hold);
            dialpadView = (LinearLayout) findViewById(R.id.dialpad_view);
            detailHeader = (LinearLayout) findViewById(R.id.call_detail_header);
            addContactButton = (ImageButton) findViewById(R.id.dialpad_add_contact);
            deleteButton = (ImageButton) findViewById(R.id.deleteButton);

            // Placeholder text until updateCallState writes the real status at the end of
            // onCreate.
            statusText.setText("CALLING");

            dialpadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleDialpad();
                }
            });

            speakerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleSpeaker();
                }
            });
            micButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleMute();
                }
            });
            holdButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleHold();
                }
            });

            recordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleRecording();
                }
            });

            // An outgoing call passes the number as the "number" extra; an incoming one has none,
            // and the number is taken from the remote URI.
            remoteNumber = getIntent().getStringExtra("number");
            if (remoteNumber == null) {
                // Take the user part between "sip:" and "@" of the remote URI
                String remoteUri = currentCallInfo.getRemoteUri();
                remoteNumber = CallActivity.currentCallInfo.getRemoteUri().substring(remoteUri.indexOf(':') + 1, remoteUri.indexOf('@'));
                numberFromIntent = false;
            } else {
                numberFromIntent = true;
            }

            // Incoming calls keep the in-call controls hidden; updateCallState shows the accept
            // and decline row for them instead.
            if (currentCallInfo.getRole() == pjsip_role_e.PJSIP_ROLE_UAS) {
            } else {
                hangupButton.setVisibility(View.VISIBLE);
                incallButtons.setVisibility(View.VISIBLE);
            }

            // The contact lookup needs the contacts permission; without it the number takes the
            // name slot, as for a number that matches no contact.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                getSupportLoaderManager().initLoader(0, null, this);
            } else {
                nameText.setText(remoteNumber);
            }

            // With recording on in preferences, an outgoing call's flag and icon start in the
            // recording state to match the recorder started at the EARLY state.
            if (recordingEnabled && currentCallInfo.getRole() == pjsip_role_e.PJSIP_ROLE_UAC) {
                AsyncLogger.instance.info("TESTING settingRecorderOn");
                recording = true;
                recordButton.setImageResource(R.drawable.call_record_off);
            }

            // Initial call_type is 0 when the number came from the intent and 2 otherwise; the
            // accept and decline buttons may overwrite it later.
            callLogValues = new ContentValues();
            callLogValues.put("number", remoteNumber);
            callLogValues.put("date_time", CallUtils.currentTimestamp());
            callLogValues.put("call_type", numberFromIntent ? 0 : 2);

            callAudioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            // Captured before setSpeakerphoneOn(false) below, so onDestroy restores the speaker
            // state from before the call.
            savedAudioMode = callAudioManager.getMode();
            savedSpeakerOn = callAudioManager.isSpeakerphoneOn();
            savedMicMuted = callAudioManager.isMicrophoneMute();

            preferences = PreferenceManager.getDefaultSharedPreferences(this);
            AsyncLogger.instance.info("TESTING CALLACTIVITY");
            callAudioManager.setSpeakerphoneOn(false);

            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null) {
                proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            }
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            try {
                // The proximity wake lock level is read by reflection
                Field proximityLockField = PowerManager.class.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
                int proximityLockValue = proximityLockField.getInt(null);
                // The wake lock is created only when a proximity sensor exists and PowerManager is
                // available; a missing field or failed read leaves it null.
                if (proximitySensor != null) {
                    if (powerManager != null) {
                        proximityWakeLock = powerManager.newWakeLock(proximityLockValue, "sensor");
                    } else {
                        proximityWakeLock = null;
                    }
                }
            } catch (Exception e) {
                AsyncLogger.instance.info("sensor error " + e);
                proximityWakeLock = null;
            }

            try {
                // These flags let the call screen appear over the lock screen, turn the display on
                // and keep it on while the call lasts.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD); //dismiss lock
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED); //show when locked
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON); //turn the screen on
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception e) {
                AsyncLogger.instance.error("ng : TP:: EXCEPTION : " + Log.getStackTraceString(e));
            }
            // Rendered last because it needs the views, audio manager, preferences and wake lock
            // set above.
            updateCallState(currentCallInfo);

        } catch (Exception e) {
            AsyncLogger.instance.error("ng : TP:: EXCEPTION : " + Log.getStackTraceString(e));
        }

        // A click flips bluetoothOn and applies it through toggleBluetooth, so the flag changes
        // before the headset check finishes.
        resetBluetoothState();
        bluetoothButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                bluetoothOn = !bluetoothOn;
                toggleBluetooth(bluetoothOn);
            }
        });
    }

    /**
     * Stops the duration timer, recording and ringing, re-enables the keyguard, releases the
     * proximity lock, restores the audio mode, speaker and mute saved in onCreate, and ends
     * Bluetooth SCO.
     */
    @Override
    protected void onDestroy() {
        try {

            stopTimer();
            unbindWakeService();
            AsyncLogger.instance.info("TESTING onDestroy");
            if (recorder != null && recorder.isRecording()) {
                recorder.stop();
                AsyncLogger.instance.info("TESTING record off onDestroy");
            }
            if (ringtonePlayer != null) {
                ringtonePlayer.release();
            }

            // A new KeyguardLock is created here only so that reenableKeyguard can be called on
            // it.
            KeyguardManager.KeyguardLock keyguardLock;
            KeyguardManager km = (KeyguardManager) this.getSystemService(KEYGUARD_SERVICE);
            keyguardLock = km.newKeyguardLock("keyguard");
            keyguardLock.reenableKeyguard();

            if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
                proximityWakeLock.release();
            }

            if (callAudioManager != null) {
                callAudioManager.setMode(savedAudioMode);
                callAudioManager.setSpeakerphoneOn(savedSpeakerOn);
                callAudioManager.setMicrophoneMute(savedMicMuted);
            }
            // SCO is stopped and the mode set to normal on every destroy, even when Bluetooth
            // audio was never started, so this runs after the restore of the saved audio mode.
            bluetoothAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            bluetoothAudioManager.setBluetoothScoOn(false);
            bluetoothAudioManager.stopBluetoothSco();
            bluetoothAudioManager.setMode(AudioManager.MODE_NORMAL);
            headset = null;
        } catch (Exception e) {
            AsyncLogger.instance.error("ng : TP:: EXCEPTION : " + Log.getStackTraceString(e));
        }
        // Outside the try block, so the framework's own teardown runs even if the cleanup above
        // threw.
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
        EmptyHelper.doNothing();

        // Runs only after toggleBluetooth opened the settings screen or resetBluetoothState found
        // a headset count other than 1. With the adapter on, the headset is queried again, and
        // exactly one connected device starts SCO audio.
        if (bluetoothSettingsPending) {

            // Check if bluetooth is enabled
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && bluetoothAdapter.isEnabled()) {
                profileListener = new BluetoothProfile.ServiceListener() {
                    @Override
                    @SuppressLint("NewApi")
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        if (profile == BluetoothProfile.HEADSET) {
                            headset = (BluetoothHeadset) proxy;
                            AsyncLogger.instance.info("Enters");
                            List<BluetoothDevice> deviceList = headset.getConnectedDevices();
                            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET,
                                    headset);
                            AsyncLogger.instance.info("Connected headset count : " + deviceList.size());
                            headsetCount = deviceList.size();

                            if (headsetCount == 1) {
                                Toast.makeText(CallActivity.this, "bluetooth on", Toast.LENGTH_LONG).show();
                                bluetoothButton.setImageDrawable(getResources().getDrawable(R.drawable.bluetooth));
                                bluetoothButton.setBackgroundColor(getResources().getColor(R.color.dialer_theme_color_dark));
                                bluetoothOn = true;
                                bluetoothAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                                bluetoothAudioManager.setMode(AudioManager.MODE_NORMAL);
                                bluetoothAudioManager.setBluetoothScoOn(true);
                                bluetoothAudioManager.startBluetoothSco();
                                bluetoothAudioManager.setMode(AudioManager.MODE_IN_CALL);
                            } else {
                                Toast.makeText(CallActivity.this, "No connected device", Toast.LENGTH_LONG).show();
                                bluetoothButton.setImageDrawable(getResources().getDrawable(R.drawable.bluetooth_off));
                                bluetoothButton.setBackgroundColor(Color.TRANSPARENT);
                            }
                        }
                    }

                    @Override
                    public void onServiceDisconnected(int profile) {
                        if (profile == BluetoothProfile.HEADSET) {
                            headset = null;

                        }
                    }
                };
                // Establish connection to the proxy.
                bluetoothAdapter.getProfileProxy(this, profileListener, BluetoothProfile.HEADSET);
            } else if (bluetoothSettingsPending) {
                bluetoothAdapter.isEnabled();
            }

        }

        // Cleared on every resume, so each pending request gets a single recheck.
        bluetoothSettingsPending = false;
    }

}
