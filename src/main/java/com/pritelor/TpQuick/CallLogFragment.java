/*
 * Lists rows of the call_logs table newest first, lets the user dial a row's number with a tap,
 * and lets the user delete checked rows through a contextual action mode. LoadCallLogTask queries
 * the table off the main thread. Back on the main thread it builds the adapter, marks date-group
 * headers and attaches the list listeners, so taps do nothing until loadCallLogs has finished
 * once. The fragment itself binds columns through setViewValue. listView, database, actionMode and
 * dateHeaders are shared by the task, the click handlers and the action mode callback, which must
 * keep list checks and actionMode in step.
 */
package com.pritelor.TpQuick;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.log.AsyncLogger;

public class CallLogFragment extends Fragment implements AdapterView.OnItemClickListener, SimpleCursorAdapter.ViewBinder,
        AdapterView.OnItemLongClickListener {

    // Define an interface for classes that are hosting this fragment
    // to implement so that they can receive click notifications
    // from this fragment.
    public interface CallRequestListener {
        public void placeCall(String number);
    }


    /**
     * Set from the parent fragment in onCreateView; it receives the number of a tapped row.
     */
    CallRequestListener listener;

    /**
     * Columns the adapter binds to the views in TO_VIEW_IDS, paired by index; _id is left out
     * because it serves only as the row id.
     */
    private static final String[] FROM_COLUMNS = new String[]{
            "number",
            "date_time",
            "duration",
            "name",
            "thumbnail_uri",
            "call_type"

    };
    private static final int[] TO_VIEW_IDS = new int[]{
            R.id.call_log_number,
            R.id.call_log_datetime,
            R.id.call_log_duration,
            R.id.call_log_name,
            R.id.call_log_thumbnail,
            R.id.call_log_call_type

    };
    /**
     * Query columns; their order fixes the cursor indexes that setViewValue and onItemClick use: 1
     * number, 2 date_time, 3 duration, 4 name, 5 thumbnail_uri, 6 call_type. CursorAdapter
     * requires _id, and it also supplies the ids read on delete.
     */
    private static final String[] PROJECTION = new String[]{
            "_id",
            "number",
            "date_time",
            "duration",
            "name",
            "thumbnail_uri",
            "call_type"
    };

    ListView listView;
    CallLogDatabaseHelper dbHelper;
    SQLiteDatabase database;
    /**
     * Non-null while the contextual bar is shown; onDestroyActionMode clears it, and the click
     * handlers check it to decide whether a tap selects or dials.
     */
    public ActionMode actionMode;
    /**
     * One entry per cursor row; an entry is non-empty only on the first row of each date group,
     * where getView shows a header.
     */
    String[] dateHeaders;

    /**
     * The Adapter which will be used to populate the ListView with
     * Views.
     */
    private SimpleCursorAdapter adapter;

    /**
     * Cursor from the last load; each reload replaces it, and the previous adapter cursor is
     * closed once the new adapter is in place.
     */
    private Cursor cursor;
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public CallLogFragment() {}

    /**
     * The try/catch only logs, and a failure returns null to the caller.
     */
    public static CallLogFragment newInstance() {
        try
        {

            CallLogFragment fragment = new CallLogFragment();

            return fragment;
        }
        catch (Exception e){
            AsyncLogger.instance.error("ng : TP:: EXCEPTION : "+Log.getStackTraceString(e));
        }
        return null;

    }
    /**
     * Runs a fresh query and rebuilds the adapter; the delete dialog calls it to refresh the list.
     */
    public void loadCallLogs(){
        (new LoadCallLogTask(this)).execute();
    }

    /**
     * Used here to capture the parent, not a child: onCreateView passes getParentFragment(). A
     * parent that lacks CallRequestListener makes view creation fail with a ClassCastException.
     */
    @Override
    public void onAttachFragment(Fragment childFragment) {
        // Verify that the given fragment implements the callback interface.
        try {
            listener = (CallRequestListener) childFragment;
        } catch (ClassCastException e){
            throw new ClassCastException(childFragment.toString() + " must implement OnCallRequestListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Report that this fragment would like to participate in populating
        // the options menu by receiving a call to
        // onCreateOptionsMenu(Menu, MenuInflater) and related methods.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MainActivity.showRegisterMenuItem();

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The parent fragment receives the call requests.
        onAttachFragment(getParentFragment());

        View view = inflater.inflate(R.layout.fragment_call_logs,container,false);
        return view;
    }

    /* For actionbar*/

    private final class ActionModeCallback implements ActionMode.Callback {

        /**
         * Fills the contextual bar from contextual_menu; returning true lets the mode start.
         */
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.contextual_menu, menu);
            return true;
        }

        /**
         * Unchecks every row whenever the mode ends, whether through finish() after a delete,
         * select-all off, onPause or the user closing the bar. The identity check keeps an older
         * mode that is finishing from clearing the reference to a newer one.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            for (int n = 0; n < listView.getAdapter().getCount(); n++)
                listView.setItemChecked(n, false);
            if (mode == actionMode)
                actionMode = null;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done.
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            int id = item.getItemId();
            if (id == R.id.cab_action_delete) {
                // These are the adapter's stable ids, which are the _id values. They are captured
                // now, so the dialog deletes what was checked when Delete was tapped.
                final long[] checkedIds = listView.getCheckedItemIds();
                final int count = checkedIds.length;

                //Listener
                DialogInterface.OnClickListener deleteDialogListener =
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Only Yes acts; No falls to default and leaves the selection and
                                // the action mode unchanged.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        if (checkedIds.length > 0) {
                                            for (long id : checkedIds) {
                                                String where = "_id LIKE ?";
                                                String[] whereArgs = {String.valueOf(id)};
                                                // One delete per id; the list is then reloaded from
                                                // a new query rather than patched.
                                                database.delete("call_logs", where, whereArgs);
                                            }
                                        }

                                        loadCallLogs();

                                        // Singular for a count below 2: a count of 1 gives "1
                                        // record deleted", a count of 3 gives "3 records deleted".
                                        String msg = count < 2 ? count + " record deleted" : count + " records deleted";
                                        // Ending the mode also unchecks all rows, through
                                        // onDestroyActionMode.
                                        mode.finish();
                                        Toast.makeText(getActivity().getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                                        break;

                                    default:
                                        break;

                                }

                            }
                        };

                String dialogMsg = count < 2 ? "Delete " + count + " record?" : "Delete " + count + " records?";

                AlertDialog.Builder deleteAlertDialogBuilder = new AlertDialog.Builder(getActivity());
                deleteAlertDialogBuilder.setMessage(dialogMsg)
                        .setPositiveButton("Yes", deleteDialogListener)
                        .setNegativeButton("No", deleteDialogListener)
                        .setTitle("Delete?")
                        .setIcon(R.drawable.ic_menu_delete)
                        .show();

                return true;

            }

            else if (id==R.id.cab_action_select_all) {
                // The menu item's own checked flag holds the select-all state; flipping it decides
                // whether every row is checked or unchecked below.
                item.setChecked(!item.isChecked());
                boolean check = false;
                if(item.isChecked()){
                    item.setIcon(getResources().getDrawable(R.drawable.checked_checkbox));
                    for(int i =0;i<listView.getAdapter().getCount(); i++){

                        listView.setItemChecked(i, true);
                    }
                    check=true;
                }
                else{
                    item.setIcon(getResources().getDrawable(R.drawable.unchecked_checkbox));
                    for(int i =0;i<listView.getAdapter().getCount(); i++){

                        listView.setItemChecked(i, false);
                    }
                    check=false;
                }

                // Unchecking all ends the mode, which runs onDestroyActionMode and nulls
                // actionMode. Checking all keeps the current mode and starts one only if none
                // exists.
                if (check) {
                    // there are some selected items, start the actionMode
                    if (actionMode == null) {
                        actionMode =((AppCompatActivity)getActivity()).startSupportActionMode(new ActionModeCallback());
                        // start action mode
                    }
                }
                else if (actionMode != null) {
                    // there no selected items, finish the actionMode
                    actionMode.finish();
                }
                return true;
            }
            return false;

        }

    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // Moves the cursor to the tapped row so that column 1 below reads that row's number.
        SimpleCursorAdapter adapter = (SimpleCursorAdapter) adapterView.getAdapter();
        Cursor cur = adapter.getCursor();
        cur.moveToPosition(position);

        // In CHOICE_MODE_MULTIPLE the ListView has already toggled this row's check before this
        // handler runs.
        if(actionMode!=null) {

            SparseBooleanArray items = listView.getCheckedItemPositions();
            boolean check = false;

            // The sparse array can keep entries for rows that were unchecked, so each value is
            // tested; the loop stops at the first true one.
            for (int i = 0; i < items.size() && !check; i++) {
                if (items.valueAt(i)) {
                    check = true;
                    // there is one selected item, exit the loop
                }
            }
            if (!check && actionMode != null) {
                // there no selected items, finish the actionMode
                actionMode.finish();
            }

            // Redraws the rows so getView applies the selected or the normal background.
            adapter.notifyDataSetChanged();
        }

        else{
		    // Outside action mode the tap only dials, so the check it toggled is undone.
		    listView.setItemChecked(position, false);
		    listener.placeCall(cur.getString(1));
		}

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {


        // A long press does not toggle the check by itself, so it is flipped here; the first long
        // press on an unchecked row therefore starts the action mode.
        listView.setItemChecked(position, !listView.isItemChecked(position));

        SparseBooleanArray items = listView.getCheckedItemPositions();
        boolean check = false;

        for (int i = 0; i < items.size() && !check; i++) {
            if (items.valueAt(i)) {
                check = true;
                // there is one selected item, exit the loop
            }
        }

        if (check) {
            // there are some selected items, start the actionMode
            if (actionMode == null) {
                actionMode =((AppCompatActivity)getActivity()).startSupportActionMode(new ActionModeCallback());
                // start action mode
            }
        }
        else if (actionMode != null) {
            // there no selected items, finish the actionMode
            actionMode.finish();
        }

        adapter.notifyDataSetChanged();

        // Consumes the long press so the row's click handling does not also run.
        return true;
    }

    /**
     * Ending the mode on pause clears all checks, so the list shows no selection when the user
     * returns.
     */
    @Override
    public void onPause() {

        if(actionMode!=null){
            actionMode.finish();
            AsyncLogger.instance.info("TESTING MODE");
        }
        super.onPause();
    }

    /**
     * When the fragment is no longer visible, any open action mode is closed so its checks do not
     * carry over.
     */
    @Override
    public void setUserVisibleHint(boolean visible)
    {
        if(!visible && actionMode!=null){
            actionMode.finish();
        }
        super.setUserVisibleHint(visible);
    }


	/**
	 * Returning true means the view was filled here; false lets SimpleCursorAdapter bind the
	 * column its default way. columnIndex is the cursor column, numbered as in PROJECTION.
	 */
	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {


        // A missing thumbnail gets the placeholder image; a present URI falls through to the
        // default binding.
        if(columnIndex == 5){
            if (cursor.getString(5)==null) {

                ImageView imgV = (ImageView) view;
                imgV.setImageDrawable(getResources().getDrawable(R.drawable.empty_contacts));
                return true;
            }
        }

        // Unnamed calls show the number in the name view.
        if(columnIndex == 4 && cursor.getString(4)==null){
            TextView textView = (TextView) view;
            textView.setText(cursor.getString(1));//number
            return true;
        }

     // With no name, the number view is hidden because the name view already shows the number;
     // a recycled row shows it again for a named call.
     if(columnIndex == 1 ){
             if (cursor.getString(4)==null){

                 view.setVisibility(View.GONE);//number
                 return true;

             }
             view.setVisibility(View.VISIBLE);
         }

        // call_type 0 to 3 selects the outgoing, incoming, missed or disconnected icon. Any other
        // value leaves the image as it was, and this column is never default-bound.
        if(columnIndex == 6 ){
            if (cursor.getInt(6)==0) {

                ImageView imgV = (ImageView) view;
                imgV.setImageDrawable(getResources().getDrawable(R.drawable.ic_call_outgoing_holo_dark));

            }
            if (cursor.getInt(6)==1) {

                ImageView imgV = (ImageView) view;
                imgV.setImageDrawable(getResources().getDrawable(R.drawable.ic_call_incoming_holo_dark));

            }
            if (cursor.getInt(6)==2) {

                ImageView imgV = (ImageView) view;
                imgV.setImageDrawable(getResources().getDrawable(R.drawable.ic_call_missed_holo_dark));

            }
            if (cursor.getInt(6)==3) {

                ImageView imgV = (ImageView) view;
                imgV.setImageDrawable(getResources().getDrawable(R.drawable.ic_call_holo_disconnected_dark));

            }


            return true;
        }



        // Missed calls (type 2) show a blank duration; other calls use the default binding.
        if(columnIndex == 3 ){
            if (cursor.getInt(6)==2){

                TextView textView = (TextView) view;
                textView.setText(" ");
                return true;

            }
        }

        // The stored time is reformatted for display; a stored 14:05:09 shows as 02:05:09 PM after
        // the month name, day and year. A parse failure is logged and still returns true, so the
        // default binding is skipped.
        if(columnIndex == 2){
            try{
                SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

                String input = cursor.getString(2);

                Date date = dateParser.parse(input);

                SimpleDateFormat dateFormatter = new SimpleDateFormat("MMM dd yyyy, hh:mm:ss a", Locale.getDefault());

                TextView textView = (TextView) view;
                textView.setText(dateFormatter.format(date));

                return true;
            }catch (Exception e){
                AsyncLogger.instance.info(e.toString());
                return true;
            }
        }

        return false;
	}



    /**
     * Keeps the fragment for use as the view binder and list listeners. The query runs in
     * doInBackground, and all view work runs in onPostExecute on the main thread.
     */
    class LoadCallLogTask extends AsyncTask<Void,Void,Void>{


        CallLogFragment fragment;
        LoadCallLogTask(CallLogFragment fragment){
            this.fragment=fragment;
        }
        @Override
        protected Void doInBackground(Void... params) {

            // The helper is created once and reused across reloads; the database handle goes into
            // the field that the delete dialog also uses.
            if (dbHelper == null) dbHelper = new CallLogDatabaseHelper(getActivity());
            database = dbHelper.getReadableDatabase();
            // Newest first; the date-header pass below depends on this order.
            cursor =database.query("call_logs", PROJECTION, null, null, null, null, "date_time DESC");

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The old cursor is saved before the adapter is replaced and closed only after the
            // list holds the new adapter, so the list never reads a closed cursor.
            Cursor previous = adapter == null ? null : adapter.getCursor();

            listView = (ListView) getActivity().findViewById(R.id.call_log_list);

            adapter = new SimpleCursorAdapter(
                    getActivity(), R.layout.call_log_list_item, cursor, FROM_COLUMNS,
                    TO_VIEW_IDS, 0) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);


                    // Rows are recycled, so both branches set a background; otherwise a reused row
                    // would keep the previous row's selection look.
                    if(listView.isItemChecked(position)){

                        v.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.contact_item_selected));

                    }
                    else{
                        v.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.contact_item_background));

                    }

                    try{

                        TextView dateHeader = (TextView) v.findViewById(R.id.call_log_header);

                        // Visibility is likewise set in both branches, so a reused row does not
                        // keep the previous row's header.
                        if(!TextUtils.isEmpty(dateHeaders[position])){

                            dateHeader.setVisibility(View.VISIBLE);
                            dateHeader.setText(dateHeaders[position]);
                        }
                        else {
                            dateHeader.setVisibility(View.GONE);
                        }
                    }catch(Exception e){
                        AsyncLogger.instance.error(e.getStackTrace().toString());
                    }


                    return v;

                }
            };

            try{
                SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                Date date = new Date();

                // Rewinds the cursor so that moveToNext starts at row 0, whatever position the
                // cursor was left at.
                cursor.moveToPosition(-1);
                dateHeaders = new String[cursor.getCount()];
                // Each flag lets only the first row of its group get a header; with newest-first
                // order, that row is the group's newest call.
                boolean todayHeader = false, yesterdayHeader=false, lastWeekHeader=false, lastMonthHeader=false;

                while(cursor.moveToNext()){

                    // Only the date part is parsed, so start is midnight of the call's day. With
                    // the current time at 10:00, a call yesterday at 23:00 gives 34 hours and so
                    // diff 1.
                    Date start = dateParser.parse(cursor.getString(2));

                    //Comparing dates
                    long difference = date.getTime() - start.getTime();

                    // Whole days, truncated: 47 hours gives 1.
                    long diff = TimeUnit.DAYS.convert(difference,TimeUnit.MILLISECONDS);

                    // Groups: 0 is Today, 1 is Yesterday, 2 to 7 is Last Week, 8 to 29 is Last
                    // Month; rows 30 or more days old get no header.
                    if(!todayHeader && diff == 0){
                        dateHeaders[cursor.getPosition()] = "Today";
                        todayHeader = true;
                    }
                    else if(!yesterdayHeader && diff == 1){
                        dateHeaders[cursor.getPosition()] = "Yesterday";
                        yesterdayHeader = true;
                    }
                    else if(!lastWeekHeader && diff > 1 && diff <= 7){
                        dateHeaders[cursor.getPosition()] = "Last Week";
                        lastWeekHeader = true;
                    }
                    else if(!lastMonthHeader && diff > 7 && diff < 30 ){
                        dateHeaders[cursor.getPosition()] = "Last Month";
                        lastMonthHeader = true;
                    }

                }

                // Returns the cursor to the first row after the scan left it past the end.
                cursor.moveToFirst();

                adapter.setViewBinder(fragment);

                // Multiple choice mode is what lets rows hold checks and makes a tap toggle them.
                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                listView.setAdapter(adapter);
                if (previous != null) previous.close();
                // The listeners are attached only here, after the adapter exists.
                listView.setOnItemClickListener(fragment);
                listView.setOnItemLongClickListener(fragment);

            }catch(Exception e){
                AsyncLogger.instance.error(e.getStackTrace().toString());
            }
        }
    }



}
