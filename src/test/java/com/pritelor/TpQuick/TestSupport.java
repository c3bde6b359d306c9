package com.pritelor.TpQuick;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.pjsip.pjsua2.TimeVal;

import app.provision.ProxyManager;
import app.provision.TunnelConfig;

/**
 * Test helpers: the app keeps its state in statics, which outlive a test in Robolectric's sandbox,
 * so each test starts from reset().
 */
final class TestSupport {

    /** The phone's contacts: Hanna, Anna Smith twice with one number, Bob; a phone lookup matches the number. */
    public static class Contacts extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE phones (" + Phone._ID + ", " + Phone.LOOKUP_KEY + ", " + Phone.DISPLAY_NAME_PRIMARY
                    + ", " + Phone.NUMBER + ", " + Phone.PHOTO_THUMBNAIL_URI + ")");
            db.execSQL("INSERT INTO phones VALUES (1, 'k1', 'Hanna', '0202', NULL), (2, 'k2', 'Anna Smith', '555  0101', NULL),"
                    + " (3, 'k2', 'Anna Smith', '555  0101', NULL), (4, 'k4', 'Bob', '0303', NULL)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if (!uri.getPathSegments().get(0).equals("phone_lookup")) {
                return db.query("phones", projection, selection, args, null, null, sortOrder);
            }
            MatrixCursor found = new MatrixCursor(projection);
            Cursor c = db.query("phones", null, Phone.NUMBER + " = ?", new String[]{uri.getLastPathSegment()}, null, null, null);
            if (c.moveToFirst()) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    row[i] = c.getColumnIndex(projection[i]) < 0 ? null : c.getString(c.getColumnIndex(projection[i]));
                }
                found.addRow(row);
            }
            c.close();
            return found;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    static void reset() {
        SipService.deinit();
        SipService.accountSettings = new AccountSettings();
        MainActivity.earlyStateHandled = false;
        MainActivity.allowRegister = true;
        MainActivity.bssAddress = null;
        MainActivity.bssPort = 0;
        MainActivity.currentAccount = null;
        MainActivity.currentCall = null;
        MainActivity.lastCallDuration = new TimeVal();
        MainActivity.registrationStatus = " ";
        MainActivity.welcomeLineIndex = 0;
        MainActivity.welcomeLines = new String[]{"Welcome to TpQuick"};
        CallActivity.uiHandler = null;
        SettingsActivity.needsRestart = false;
        CallUtils.networkDialogShown = false;
        TunnelConfig.provisioned = false;
        TunnelConfig.provisionSwitched = false;
        TunnelConfig.tunnelEnabled = false;
        TunnelConfig.overheadType = 0;
        TunnelConfig.overheadUrl = null;
        TunnelConfig.extraTunnelInfo = null;
        TunnelConfig.pinUpdated = false;
        ProxyManager.activeConnection = null;
        FallbackSender.sendCount = 0;
        FallbackSender.helloSent = false;
        FallbackSender.transportIndex = 1;
        FallbackSender.infoPacket = null;
    }

    /** Runs the main looper, with real time passing for the app's and stand-ins' threads, until done holds. */
    static boolean idleUntil(java.util.concurrent.Callable<Boolean> done, long timeoutMs) throws Exception {
        long end = System.nanoTime() + timeoutMs * 1000000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return true;
            }
            if (System.nanoTime() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    private TestSupport() {
    }
}
