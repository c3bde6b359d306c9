package com.pritelor.TpQuick;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CallLogAndContactsTest {
    private MainActivity activity;
    private MainTabsFragment tabs;

    @Before
    public void setUp() {
        TestSupport.reset();
        Robolectric.setupContentProvider(TestSupport.Contacts.class, ContactsContract.AUTHORITY);
    }

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        tabs = (MainTabsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private static String secondsAgo(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                .format(new Date(System.currentTimeMillis() - seconds * 1000));
    }

    private static void addCall(String number, String name, int type, String duration, String dateTime) {
        ContentValues row = new ContentValues();
        row.put("number", number);
        row.put("name", name);
        row.put("call_type", type);
        row.put("duration", duration);
        row.put("date_time", dateTime);
        new CallLogDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("call_logs", null, row);
    }

    /** Shows the call log tab, which reloads it, and waits for rows rows. */
    private CallLogFragment showCallLog(final int rows) throws Exception {
        MainTabsFragment.tabLayout.getTabAt(0).select();
        final CallLogFragment log = (CallLogFragment) tabs.pagerAdapter.getFragment(0);
        assertTrue(TestSupport.idleUntil(() -> log.listView != null && log.listView.getAdapter() != null
                && log.listView.getAdapter().getCount() == rows, 5000));
        return log;
    }

    private String dialText() {
        return ((TextView) activity.findViewById(R.id.digits)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int image(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void callLogRowsHeadersAndTapToDial() throws Exception {
        String today = secondsAgo(0);
        addCall("5005", null, 1, "00:00:01", secondsAgo(40 * 86400));
        addCall("4004", null, 0, "00:00:01", secondsAgo(10 * 86400));
        addCall("3003", null, 3, "00:00:01", secondsAgo(3 * 86400));
        addCall("+44 20 7946", "Ivr", 1, "00:00:01", secondsAgo(1 * 86400));
        addCall("+1 (555) 010-0000", null, 2, "00:00:09", secondsAgo(1));
        addCall("2001", "Ann", 0, "00:01:05", today);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_key_ivr", "+44 20 7946").apply();
        start();
        ListView list = showCallLog(6).listView;

        String[] headers = new String[6];
        for (int i = 0; i < 6; i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(R.id.call_log_header).getVisibility() == View.VISIBLE) {
                headers[i] = text(row, R.id.call_log_header);
            }
        }
        assertArrayEquals(new String[]{"Today", null, "Yesterday", "Last Week", "Last Month", null}, headers);

        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Ann", text(row, R.id.call_log_name));
        assertEquals("2001", text(row, R.id.call_log_number));
        assertEquals("00:01:05", text(row, R.id.call_log_duration));
        assertEquals(new SimpleDateFormat("MMM dd yyyy, hh:mm:ss a", Locale.getDefault())
                .format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(today)), text(row, R.id.call_log_datetime));
        assertEquals(R.drawable.ic_call_outgoing_holo_dark, image(row, R.id.call_log_call_type));
        row = list.getAdapter().getView(1, null, list);
        assertEquals("+1 (555) 010-0000", text(row, R.id.call_log_name));
        assertEquals(View.GONE, row.findViewById(R.id.call_log_number).getVisibility());
        assertEquals(" ", text(row, R.id.call_log_duration));
        assertEquals(R.drawable.ic_call_missed_holo_dark, image(row, R.id.call_log_call_type));
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, row, list).findViewById(R.id.call_log_number).getVisibility());

        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, MainTabsFragment.viewPager.getCurrentItem());
        assertEquals("15550100000", dialText());
        list.performItemClick(null, 2, list.getItemIdAtPosition(2));
        assertEquals("+44 20 7946", dialText());
    }

    @Test
    public void callLogMultiSelectDeletesTheCheckedRows() throws Exception {
        addCall("111", null, 0, "1", secondsAgo(3 * 86400));
        addCall("222", null, 0, "1", secondsAgo(2 * 86400));
        addCall("333", null, 0, "1", secondsAgo(1 * 86400));
        start();
        CallLogFragment log = showCallLog(3);
        ListView list = log.listView;

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getItemIdAtPosition(0));
        log.actionMode.getMenu().performIdentifierAction(R.id.cab_action_select_all, 0);
        assertEquals(3, list.getCheckedItemCount());
        log.actionMode.getMenu().performIdentifierAction(R.id.cab_action_select_all, 0);
        assertEquals(0, list.getCheckedItemCount());
        assertNull(log.actionMode);

        list.performItemClick(null, 1, list.getItemIdAtPosition(1)); // dials, selects nothing
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getItemIdAtPosition(0));
        list.performItemClick(null, 2, list.getItemIdAtPosition(2));
        log.actionMode.getMenu().performIdentifierAction(R.id.cab_action_delete, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete 2 records?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestSupport.idleUntil(() -> list.getAdapter().getCount() == 1, 5000));
        assertEquals("222", ((Cursor) list.getAdapter().getItem(0)).getString(1));
        assertEquals("2 records deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contactSearchDropsDuplicateNumbersAndTapDials() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        start();
        MainTabsFragment.tabLayout.getTabAt(2).select();
        ContactSearchFragment contacts = (ContactSearchFragment) tabs.pagerAdapter.getFragment(2);
        ListView list = contacts.contactList;
        assertTrue(TestSupport.idleUntil(() -> list.getAdapter().getCount() == 3, 5000));

        contacts.searchView.setQuery("nna", false);
        assertTrue(TestSupport.idleUntil(() -> list.getAdapter().getCount() == 2, 5000));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Anna Smith", text(row, R.id.contact_name));
        assertEquals(R.drawable.empty_contacts, image(row, R.id.contact_thumbnail));
        assertEquals("Hanna", text(list.getAdapter().getView(1, null, list), R.id.contact_name));

        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5550101", dialText());
    }

    @Test
    public void contactsPermissionAnswerIsHandedToTheList() throws Exception {
        start();
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
        ContactSearchFragment contacts = (ContactSearchFragment) tabs.pagerAdapter.getFragment(2);
        String[] permissions = {Manifest.permission.READ_CONTACTS};
        activity.onRequestPermissionsResult(0, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(TestSupport.idleUntil(() -> contacts.contactList.getAdapter().getCount() == 3, 5000));
        activity.onRequestPermissionsResult(0, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.GONE, contacts.contactList.getVisibility());
        // Denied: searching queries nothing (on a phone the query would throw on the loader's thread).
        MainTabsFragment.tabLayout.getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        contacts.searchView.setQuery("nna", false);
        TestSupport.idleUntil(() -> false, 500);
        assertEquals(3, contacts.contactList.getAdapter().getCount());
    }
}
