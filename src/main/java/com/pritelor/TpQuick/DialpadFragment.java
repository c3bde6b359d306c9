package com.pritelor.TpQuick;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Intents;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.AsyncLogger;
import app.provision.TunnelConfig;

/**
 * Dialpad screen: digit entry, key tones, call routing and a rate lookup that starts once at least
 * five characters are typed. The keyIds, keyNumberLabels and keyLetterLabels arrays are indexed
 * together, so they must keep the same order and length.
 */
public class DialpadFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener, TextWatcher,
        View.OnKeyListener, RateCheckTask.OnRateCheckListener {

    /**
     * Id's for the key number and letters.
     */
    private final int[] keyIds = {
            R.id.zero, R.id.one, R.id.two, R.id.three,
            R.id.four, R.id.five, R.id.six, R.id.seven, R.id.eight,
            R.id.nine, R.id.star, R.id.pound
    };
    /**
     * Keys for keypad layout.
     */
    final int[] keyNumberLabels = {
            R.string.dialpad_0_number, R.string.dialpad_1_number, R.string.dialpad_2_number, R.string.dialpad_3_number,
            R.string.dialpad_4_number, R.string.dialpad_5_number, R.string.dialpad_6_number, R.string.dialpad_7_number,
            R.string.dialpad_8_number, R.string.dialpad_9_number, R.string.dialpad_star_number, R.string.dialpad_pound_number
    };
    /**
     * Values for keypad layout
     */
    final int[] keyLetterLabels = {
            R.string.dialpad_0_letters, R.string.dialpad_1_letters, R.string.dialpad_2_letters, R.string.dialpad_3_letters,
            R.string.dialpad_4_letters, R.string.dialpad_5_letters, R.string.dialpad_6_letters, R.string.dialpad_7_letters,
            R.string.dialpad_8_letters, R.string.dialpad_9_letters, R.string.dialpad_star_letters, R.string.dialpad_pound_letters
    };
    /**
     * EditText for dialpad entry
     */
    private EditText digitsInput;
    /**
     * Lock for playing tones.
     */
    private final Object toneLock = new Object();
    /**
     * Tone generator which plays tones on keypad click.
     */
    private ToneGenerator toneGenerator;
    private SharedPreferences prefs = null;
    private SharedPreferences.Editor prefsEditor = null;
    /**
     * Delete button for the dialpad
     */
    private ImageButton deleteButton;
    TextView footerView;
    private String numberToDial;

    /**
     * Plays the matching DTMF tone, then forwards the key to the input so the character is
     * inserted. Star plays TONE_DTMF_S and pound TONE_DTMF_P. KEYCODE_DEL plays no tone and only
     * deletes.
     */
    private void sendKeyPress(int keyCode) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
                playDtmfTone(ToneGenerator.TONE_DTMF_0, 150);
                break;
            case KeyEvent.KEYCODE_1:
                playDtmfTone(ToneGenerator.TONE_DTMF_1, 150);
                break;
            case KeyEvent.KEYCODE_2:
                playDtmfTone(ToneGenerator.TONE_DTMF_2, 150);
                break;
            case KeyEvent.KEYCODE_3:
                playDtmfTone(ToneGenerator.TONE_DTMF_3, 150);
                break;
            case KeyEvent.KEYCODE_4:
                playDtmfTone(ToneGenerator.TONE_DTMF_4, 150);
                break;
            case KeyEvent.KEYCODE_5:
                playDtmfTone(ToneGenerator.TONE_DTMF_5, 150);
                break;
            case KeyEvent.KEYCODE_6:
                playDtmfTone(ToneGenerator.TONE_DTMF_6, 150);
                break;
            case KeyEvent.KEYCODE_7:
                playDtmfTone(ToneGenerator.TONE_DTMF_7, 150);
                break;
            case KeyEvent.KEYCODE_8:
                playDtmfTone(ToneGenerator.TONE_DTMF_8, 150);
                break;
            case KeyEvent.KEYCODE_9:
                playDtmfTone(ToneGenerator.TONE_DTMF_9, 150);
                break;
            case KeyEvent.KEYCODE_STAR:
                playDtmfTone(ToneGenerator.TONE_DTMF_S, 150);
                break;
            case KeyEvent.KEYCODE_POUND:
                playDtmfTone(ToneGenerator.TONE_DTMF_P, 150);
                break;
        }
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        digitsInput.onKeyDown(keyCode, event);
    }

    private Handler handler = new Handler();
    /**
     * Advances the shared index MainActivity.welcomeLineIndex and wraps it to 0 at the end of
     * welcomeLines. Because the index is static, a new fragment continues from the last line
     * shown. The loop repeats every 3000 ms until onDestroyView removes it.
     */
    private Runnable footerRotator = new Runnable() {
        @Override
        public void run() {
            MainActivity.welcomeLineIndex++;
            if (MainActivity.welcomeLineIndex >= MainActivity.welcomeLines.length){
                MainActivity.welcomeLineIndex = 0;
            }
            try {
                footerView.setText(MainActivity.welcomeLines[MainActivity.welcomeLineIndex]);
            } catch (Exception e){

            } finally {
                // The repost sits in finally, so a failed setText does not end the rotation. Only
                // removeCallbacks stops it.
                handler.postDelayed(this, 3000);
            }
        }
    };

    /**
     * No tone in silent or vibrate ringer mode, or when the generator could not be created. The
     * lock pairs with the creation in onCreateView.
     */
    private void playDtmfTone(int tone, int durationMs) {
        final AudioManager audioManager =
                (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        if (ringerMode != AudioManager.RINGER_MODE_SILENT &&
                ringerMode != AudioManager.RINGER_MODE_VIBRATE) {
            synchronized (toneLock) {
                if (toneGenerator == null) {
                    return;
                }
                toneGenerator.startTone(tone, durationMs);
            }
        }
    }

    private void bindKeyListeners(View view) {
        for (int idx = 0; idx < keyIds.length; idx++) {
            ((FrameLayout) view.findViewById(keyIds[idx])).setOnClickListener(this);
        }
        FrameLayout frameLayout = (FrameLayout) view.findViewById(R.id.zero);
        frameLayout.setOnLongClickListener(this);
    }

    /**
     * Returns 1 for Wi-Fi, 2 for mobile, or 0 when neither is connected or the lookup throws.
     * Wi-Fi is checked first, so it wins when both are up.
     */
    private int activeNetworkType() {
        int networkType = 0;
        try {
            ConnectivityManager cm = (ConnectivityManager) getActivity()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifi = null;
            NetworkInfo mobile = null;
            if (cm != null) {
                wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            }

            if (wifi != null && wifi.isConnectedOrConnecting()) {
                networkType = 1;
            } else if (mobile != null && mobile.isConnectedOrConnecting()) {
                networkType = 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return networkType;
    }

    // Dial last call.
    CallLogDatabaseHelper callLogDb;

    /**
     * Puts the most recent number whose call_type matches "0" into the input; it does not dial.
     * When no row matches, the input is left unchanged.
     */
    private void dialLastCall() {
        callLogDb = new CallLogDatabaseHelper(getActivity());
        SQLiteDatabase dbCallLogs = callLogDb.getReadableDatabase();
        String[] projection = {"number"};
        String selection = "call_type LIKE ?";
        String[] selectionArgs = {String.valueOf(0)};
        String sortOrder = "date_time" + " DESC";

        // Returns a cursor positioned one row before the first row, so move to the first row.
        Cursor cursor = dbCallLogs.query("call_logs", projection, selection, selectionArgs, null, null, sortOrder);
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            setDialText(cursor.getString(cursor.getColumnIndex("number")));
        }
    }

    /**
     * Builds "tel:+<access><pauses><number>#" with '#' encoded as %23. Each ',' is a dial pause,
     * and the pause count is delay / 2. For example, "6" gives ",,," and "1" gives none. A
     * non-numeric delay throws NumberFormatException, which the outer catch takes, so no call is
     * made.
     */
    private void dialViaAccessNumber(String number) {
        Intent dialIntent = null;
        try {
            String accessnumber = MainActivity.preferences.getString("pref_key_access_number", "");
            String pinnumber = MainActivity.preferences.getString("pref_key_pin", "");
            String dtmfDelay = MainActivity.preferences.getString("pref_key_dtmf_delay", "");
            AsyncLogger.instance.info("TESTING", "Delay1 " + dtmfDelay);
            // Pause characters inserted between the dialed parts; empty when no delay is set.
            StringBuilder stringBuilder = new StringBuilder();
            if (!dtmfDelay.isEmpty() && !dtmfDelay.equals("")) {
                AsyncLogger.instance.info("TESTING", "Delay ");
                int delay = Integer.parseInt(dtmfDelay);
                for (int i = 0; i < (delay / 2); i++) {
                    stringBuilder.append(",");
                }
            }
            // An empty access number or "0" shows a toast instead of calling.
            if (!accessnumber.isEmpty() && !accessnumber.equalsIgnoreCase("0")) {
                AsyncLogger.instance.info("TESTING", "stringBuilder:1 " + stringBuilder);
                String telephoneUri;
                telephoneUri = "tel:+".concat(accessnumber)
                        .concat(stringBuilder + "")
                        .concat(number)
                        .concat("%23");
                dialIntent = new Intent(Intent.ACTION_CALL, Uri.parse(telephoneUri));
            } else {
                Toast.makeText(getActivity(), "Please Enter Access Number!", Toast.LENGTH_SHORT).show();
            }
            if (dialIntent != null) {
                try {
                    // ACTION_CALL places the call directly. A failure to start the activity is
                    // only logged.
                    getActivity().startActivity(dialIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty input recalls the last number instead of dialing. When the priority preference is
     * on, a dialog offers VoIP or call-through. Otherwise the active network decides: the Wi-Fi or
     * mobile preference equal to "1" means VoIP, and anything else means call-through. With no
     * network (type 0), nothing happens.
     */
    private void placeCall() {
        try {
            AsyncLogger.instance.info("TESTING", "\n priority " + MainActivity.preferences.getBoolean("pref_key_priority", false) +
                    "\n wifion " + MainActivity.preferences.getString("pref_key_wifi_on", "No").equals("1")
                    + "\n nework " + MainActivity.preferences.getString("pref_key_network", "No").equals("1"));
            // Trims the input and collapses runs of two or more whitespace characters into one
            // space. For example, "12   34" becomes "12 34".
            String number = digitsInput.getText().toString().trim().replaceAll("\\s{2,}", " ");
            if (digitsInput != null && digitsInput.length() == 0) {
                dialLastCall();
            } else {
                if (MainActivity.preferences.getBoolean("pref_key_priority", false)) showCallOptions(number);
                else {

                    if (activeNetworkType() == 1) {
                        if (MainActivity.preferences.getString("pref_key_wifi_on", "").equals("1")) {
                            CallUtils.dialNumber(number, getActivity());
                        } else {
                            // Credentials are used when either the PIN flag or the password flag
                            // is set. Otherwise the plain access-number format is used.
                            if (MainActivity.preferences.getBoolean("pref_key_enter_pin", false) || MainActivity.preferences.getBoolean("pref_key_enter_password", false)) {
                                dialWithCredentials(number);
                            } else dialViaAccessNumber(number);
                        }
                    } else if (activeNetworkType() == 2) {
                        if (MainActivity.preferences.getString("pref_key_network", "").equals("1")) {
                            CallUtils.dialNumber(number, getActivity());
                        } else {
                            if (MainActivity.preferences.getBoolean("pref_key_enter_pin", false) || MainActivity.preferences.getBoolean("pref_key_enter_password", false)) {
                                dialWithCredentials(number);
                            } else dialViaAccessNumber(number);
                        }
                    }
                }
            }
        } catch (
                Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Call-through with stored credentials. Each part is followed by pauses and each value ends
     * with %23. For example, with both flags on and delay "4", the URI is "tel:+" + access + ",,"
     * + pinnumber + "%23,," + password + "%23,," + number + "%23". Here pinnumber comes from
     * pref_key_username.
     */
    private void dialWithCredentials(String number) {
        Intent dialIntent;
        try {
            String accessnumber = MainActivity.preferences.getString("pref_key_access_number", "");
            String pinnumber = MainActivity.preferences.getString("pref_key_username", "");
            String dtmfDelay = MainActivity.preferences.getString("pref_key_dtmf_delay", "");
            String password = MainActivity.preferences.getString("pref_key_password", "");
            // Pause characters inserted between the dialed parts; empty when no delay is set.
            StringBuilder stringBuilder = new StringBuilder();
            if (!dtmfDelay.isEmpty() && !dtmfDelay.equals("")) {
                int delay = Integer.parseInt(dtmfDelay);
                for (int i = 0; i < (delay / 2); i++) {
                    stringBuilder.append(",");
                }
            }
            dialIntent = null;
            String telephoneUri = "";
            // Same access-number rule as dialViaAccessNumber: empty or "0" shows a toast and
            // places no call.
            if (!accessnumber.isEmpty() && !accessnumber.equalsIgnoreCase("0")) {
                if (MainActivity.preferences.getBoolean("pref_key_enter_pin", false) &&
                        MainActivity.preferences.getBoolean("pref_key_enter_password", false)) {
                    AsyncLogger.instance.info("TESTING", "Both Fields are Fill ");
                    telephoneUri = "tel:+".concat(accessnumber)
                            .concat(stringBuilder + "")
                            .concat(pinnumber)
                            .concat("%23")
                            .concat(stringBuilder + "")
                            .concat(password)
                            .concat("%23")
                            .concat(stringBuilder + "")
                            .concat(number)
                            .concat("%23");
                } else if (MainActivity.preferences.getBoolean("pref_key_enter_pin", false)) {
                    telephoneUri = "tel:+".concat(accessnumber)
                            .concat(stringBuilder + "")
                            .concat(pinnumber)
                            .concat("%23")
                            .concat(stringBuilder + "")
                            .concat(number)
                            .concat("%23");
                } else if (MainActivity.preferences.getBoolean("pref_key_enter_password", false)) {
                    telephoneUri = "tel:+".concat(accessnumber)
                            .concat(stringBuilder + "")
                            .concat(password)
                            .concat("%23")
                            .concat(stringBuilder + "")
                            .concat(number)
                            .concat("%23");
                } else {
                    AsyncLogger.instance.info("TESTING", "Both Fields are not Fill " + stringBuilder);
                    telephoneUri = "tel:+".concat(accessnumber)
                            .concat(stringBuilder + "")
                            .concat(number)
                            .concat("%23");
                }
                dialIntent = new Intent(Intent.ACTION_CALL, Uri.parse(telephoneUri));
            } else {
                Toast.makeText(getActivity(), "Please Enter Access Number!", Toast.LENGTH_SHORT).show();
            }
            if (dialIntent != null) {
                try {
                    getActivity().startActivity(dialIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The number is kept in the arguments so it survives recreation, and it is prefilled in
     * onCreateView.
     */
    public static DialpadFragment newInstance(String value) {
        DialpadFragment fragment = new DialpadFragment();
        Bundle bundle = new Bundle();
        bundle.putString("numberToDial", value);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            numberToDial = getArguments().getString("numberToDial");
        }
        // Without this, onCreateOptionsMenu is never called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MainActivity.showRegisterMenuItem();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialpad, container, false);
        footerView = (TextView) view.findViewById(R.id.dialpad_footer);
        // footerView must be assigned first because the rotator writes into it.
        startFooterRotation();
        ImageButton addContactButton = (ImageButton) view.findViewById(R.id.dialpad_add_contact);
        Resources resources = getActivity().getResources();
        for (int idx = 0; idx < keyIds.length; idx++) {
            FrameLayout frameLayout = (FrameLayout) view.findViewById(keyIds[idx]);
            TextView numberView = (TextView) frameLayout.findViewById(R.id.dialpad_key_number);
            TextView lettersView = (TextView) frameLayout.findViewById(R.id.dialpad_key_letters);
            final String numberString = resources.getString(keyNumberLabels[idx]);
            numberView.setText(numberString);
            frameLayout.setContentDescription(numberString);
            // The letters view is optional per key layout, and only the number label is required.
            if (lettersView != null) lettersView.setText(resources.getString(keyLetterLabels[idx]));

        }
        // 80 is the volume on ToneGenerator's 0..100 scale. Construction can throw
        // RuntimeException, and a null generator just disables key tones. The generator is created
        // only once and is reused when the view is recreated.
        synchronized (toneLock) {
            if (toneGenerator == null) {
                try {
                    toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
                } catch (RuntimeException e) {
                    toneGenerator = null;
                }
            }
        }
        digitsInput = (EditText) view.findViewById(R.id.digits);
        digitsInput.setClickable(true);
        digitsInput.setLongClickable(true);
        // The cursor stays hidden until the input has text and the user taps it, or until the user
        // long-presses it.
        digitsInput.setCursorVisible(false);
        if (numberToDial != null && numberToDial.length() != 0) {
            setDialText(numberToDial);
        }
        digitsInput.setOnClickListener(this);
        digitsInput.setOnKeyListener(this);
        digitsInput.setOnLongClickListener(this);
        digitsInput.addTextChangedListener(this);
        // Keypad listeners are bound only when the inflated layout contains the keys.
        if (view.findViewById(R.id.one) != null) bindKeyListeners(view);
        deleteButton = (ImageButton) view.findViewById(R.id.deleteButton);
        if (deleteButton != null) {
            deleteButton.setOnClickListener(this);
            deleteButton.setOnLongClickListener(this);
        }
        if (addContactButton != null) {
            addContactButton.setOnClickListener(this); //Add Contact
        }
        view.findViewById(R.id.dialpad_floating_action_button_container);
        ImageButton floatingCallButton = (ImageButton) view.findViewById(R.id.dialpad_floating_action_button);
        floatingCallButton.setOnClickListener(this);
        // Sets the delete button's enabled state for the prefilled text.
        updateDeleteButton();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Stops the rotation so it does not keep posting to a view that no longer exists.
        handler.removeCallbacks(footerRotator);
        super.onDestroyView();
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        switch (view.getId()) {
            case R.id.digits:
                // Enter in the input places the call once, on the key's release, and consumes both
                // its down and up events. All other keys fall through to the EditText.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (keyEvent.getAction() == KeyEvent.ACTION_UP) placeCall();
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onLongClick(View v) {
        final Editable digits = digitsInput.getText();
        int id = v.getId();
        switch (id) {
            case R.id.deleteButton: {
                digits.clear();
                return true;
            }
            case R.id.zero: {
                CallUtils.dialNumber(MainActivity.preferences.getString("pref_key_ivr", ""), getActivity());
                return true;
            }
            case R.id.digits: {
                digitsInput.setCursorVisible(true);
                return false;
            }
        }
        return false;
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // This runs on every text change, so each keystroke from the fifth trimmed character on
        // can start another lookup. A lookup starts only when TunnelConfig has an overheadUrl and
        // overheadType is 2. The result arrives in onResult.
        if (s.toString().trim().length() >= 5 && NetworkUtils.isOnline(getActivity())) {
            AsyncLogger.instance.info("TESTINGG Dialpad " + TunnelConfig.overheadUrl + "," + TunnelConfig.extraTunnelInfo + ",2", "");
            if (TunnelConfig.overheadUrl != null && TunnelConfig.overheadType == 2)
                RateCheckTask.start(getActivity(), this, s.toString());
        }
    }

    /**
     * The result is either a plain integer time or a JSON object whose surchargeTime is used only
     * when statusCode is 1000 and status is "success". The error flag only logs and stores
     * nothing.
     */
    @Override
    public void onResult(boolean error, String result) {
        try {
            if (error) {
                NetworkUtils.log("Dialpad ", "Error Happens in overhead " + error);
            } else if (result != null) {
                int rateTime = 0, finalRate;
                int perMin = 60;
                if (!result.contains("status") && !result.contains("statusCode")) {
                    // A plain result that is not an integer throws here, and the catch stores the
                    // default of 1000.
                    rateTime = Integer.parseInt(result);
                    NetworkUtils.log("TESTINGG otherLinkTime ", "" + rateTime);
                } else {
                    try {
                        JSONObject response = new JSONObject(result);
                        if (response.getInt("statusCode") == 1000 && response.getString("status").equalsIgnoreCase("success")) {
                            rateTime = response.getInt("surchargeTime");
                            NetworkUtils.log("TESTINGG surcharge time ", "" + rateTime);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // A time below 1 covers a missing, zero or unaccepted value and becomes 60.
                rateTime = rateTime < 1 ? perMin : rateTime;
                // Scales the time per 60 to per 1000. For example, 60 gives 1000, 90 gives 1500
                // and 30 gives 500.
                finalRate = (int) (((float) rateTime / 60) * 1000);
                NetworkUtils.log("Dialpad", "value= " + finalRate);
                prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                prefsEditor = prefs.edit();
                prefsEditor.putLong("pref_key_ratepermin", finalRate);
                prefsEditor.apply();
            }
        } catch (Exception e) {
            NetworkUtils.log("Dialpad", e.toString());
            NetworkUtils.log("TESTINGG inCatchSection ", e.toString());
            prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            prefsEditor = prefs.edit();
            // Any failure while parsing or storing falls back to 1000, the same value a time of 60
            // would give.
            prefsEditor.putLong("pref_key_ratepermin", 1000);
            prefsEditor.apply();
        }
    }

    /**
     * Lets the user pick VoIP or call-through for the number captured when the dialog opened. The
     * VoIP button checks the live input, and if it is empty it recalls the last number instead of
     * dialing.
     */
    private void showCallOptions(final String number) {
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.custom_call_selection_layout, null);
            builder.setView(view);
            final Button bt_voip_call = (Button) view.findViewById(R.id.bt_voip_call);
            final Button bt_call_through = (Button) view.findViewById(R.id.bt_call_through);
            final AlertDialog dialog = builder.create();
            bt_voip_call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    if (digitsInput!= null && digitsInput.length() == 0)
                    dialLastCall();
                    else
                    CallUtils.dialNumber(number,getActivity());
                }
            });
            bt_call_through.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    if (MainActivity.preferences.getBoolean("pref_key_enter_pin", false) ||
                            MainActivity.preferences.getBoolean("pref_key_enter_password", false)) {
                        dialWithCredentials(number);
                    } else dialViaAccessNumber(number);
                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Start rotation of footer if there is more than one element., else just display the only
     * entry.
     */
    public void startFooterRotation() {
        // More than one line rotates, and a single line is shown once. welcomeLines must hold at
        // least one entry because index 0 is read directly. Removing first keeps only one rotation
        // chain running.
        if (MainActivity.welcomeLines.length > 1) {
            handler.removeCallbacks(footerRotator);
            handler.postDelayed(footerRotator, 0);
        } else if (!TextUtils.isEmpty(MainActivity.welcomeLines[0])) {
            if (footerView != null) footerView.setText(MainActivity.welcomeLines[0]);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Hides the cursor again once the input is cleared.
        if (digitsInput.length() == 0) {
            digitsInput.setCursorVisible(false);
        }
        updateDeleteButton();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    private void updateDeleteButton() {
        // Text callbacks can arrive while the fragment is detached, so updating is skipped then.
        if (getActivity() == null) {
            return;
        }
        deleteButton.setEnabled(digitsInput.length() != 0);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        switch (viewId) {
            case R.id.dialpad_add_contact: {
                final Intent intent = new Intent(Intents.Insert.ACTION);
                intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                if (digitsInput != null) {
                    // Prefills the new contact's phone field with the current input.
                    intent.putExtra(Intents.Insert.PHONE, digitsInput.getText());
                }
                startActivity(intent);
                return;
            }
            case R.id.dialpad_floating_action_button: {
                placeCall();
                return;
            }
            case R.id.five: {
                sendKeyPress(KeyEvent.KEYCODE_5);
                return;
            }
            case R.id.four: {
                sendKeyPress(KeyEvent.KEYCODE_4);
                return;
            }
            case R.id.nine: {
                sendKeyPress(KeyEvent.KEYCODE_9);
                return;
            }
            case R.id.one: {
                sendKeyPress(KeyEvent.KEYCODE_1);
                return;
            }
            case R.id.pound: {
                sendKeyPress(KeyEvent.KEYCODE_POUND);
                return;
            }
            case R.id.seven: {
                sendKeyPress(KeyEvent.KEYCODE_7);
                return;
            }
            case R.id.star: {
                sendKeyPress(KeyEvent.KEYCODE_STAR);
                return;
            }
            case R.id.zero: {
                sendKeyPress(KeyEvent.KEYCODE_0);
                return;
            }
            case R.id.three: {
                sendKeyPress(KeyEvent.KEYCODE_3);
                return;
            }
            case R.id.two: {
                sendKeyPress(KeyEvent.KEYCODE_2);
                return;
            }
            case R.id.six: {
                sendKeyPress(KeyEvent.KEYCODE_6);
                return;
            }
            case R.id.eight: {
                sendKeyPress(KeyEvent.KEYCODE_8);
                return;
            }
            case R.id.deleteButton: {
                sendKeyPress(KeyEvent.KEYCODE_DEL);
                return;
            }
            case R.id.digits: {
                if (digitsInput.length() != 0) {
                    digitsInput.setCursorVisible(true);
                }
                return;
            }
            default: {
                return;
            }
        }
    }

    public void setDialText(String translated) {
        // Null or empty text leaves the input unchanged. The caret is moved to the end so the next
        // key press appends.
        if (digitsInput == null || translated == null || translated.length() == 0) return;
        digitsInput.setText(translated);
        digitsInput.setSelection(digitsInput.getText().length());
    }
}
