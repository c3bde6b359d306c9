/*
 * Shows a searchable list of phone contacts from the system contacts provider, filtered by a name
 * substring. The filter can come from a fragment argument, a search intent or the action-bar
 * search view, and is kept in searchQuery. Each change restarts loader 0, and onCreateLoader
 * builds a LIKE pattern from the current query. onLoadFinished drops rows whose number repeats the
 * previous row's before giving the result to the adapter. Tapping a row passes its number to a
 * listener taken from the parent fragment. Nothing loads until READ_CONTACTS is granted.
 */
package com.pritelor.TpQuick;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import app.log.AsyncLogger;

public class ContactSearchFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, SimpleCursorAdapter.ViewBinder, View.OnClickListener {
	/**
	 * This is the current name filter. onCreate may set it to null, but onCreateView turns null
	 * into "".
	 */
	private String	searchQuery	= "";

	/**
	 * Define an interface for callback for OnCallRequestListener.
	 */
	public interface OnContactSelectedListener {
		void placeCall(String number);
	}

	/**
	 * Set in onCreateView from the parent fragment. onItemClick calls it.
	 */
	OnContactSelectedListener listener;

	/**
	 * The column order matters: onLoadFinished, onItemClick and setViewValue read these by index
	 * (0 id, 1 lookup key, 2 name, 3 number, 4 thumbnail URI).
	 */
	@SuppressLint("InlinedApi")
	private static final String[]	projection		= { ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY,
			ContactsContract.CommonDataKinds.Phone.NUMBER,
			ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI, };
	long							selectedContactId;
	String							selectedLookupKey;

	/**
	 * Matched by position to toViewIds, so name goes to contact_name, number to contact_number and
	 * thumbnail to contact_thumbnail. fromColumns[0] also serves as the filter and sort column in
	 * onCreateLoader.
	 */
	@SuppressLint("InlinedApi")
	private static final String[]	fromColumns		= { ContactsContract.Contacts.DISPLAY_NAME_PRIMARY, ContactsContract.CommonDataKinds.Phone.NUMBER,
			ContactsContract.Contacts.PHOTO_THUMBNAIL_URI, };

	ListView						contactList;

	private static final int[]		toViewIds		= { R.id.contact_name, R.id.contact_number, R.id.contact_thumbnail };

	private	SimpleCursorAdapter		adapter;

	/**
	 * This single-element array is reused for every query. onCreateLoader overwrites its only slot
	 * before each load.
	 */
	private String[] selectionArgs = { searchQuery };

	private Map<String, Integer> contactPositions;

	/**
	 * Set in onCreateView so that the first visibility callback after the view is built keeps the
	 * query instead of clearing it.
	 */
	private boolean skipNextVisibleReload;

	SearchView searchView;

	/**
	 * restartLoader drops the previous load and calls onCreateLoader again, so the new searchQuery
	 * takes effect. Without the permission, nothing happens.
	 */
	private void reloadContacts() {
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
			getLoaderManager().restartLoader(0, null, this);
		}
	}

	/**
	 * The value is read back in onCreate under the same "searchString" key.
	 */
	public static ContactSearchFragment newInstance(String searchString) {
		ContactSearchFragment f = new ContactSearchFragment();
		Bundle args = new Bundle();
		args.putString("searchString", searchString);
		f.setArguments(args);
		return f;
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
		try {
			// Builds a copy with the same columns, so the adapter and the index-based reads keep
			// working on the filtered rows.
			MatrixCursor dedupedCursor = new MatrixCursor(projection);
			String listPhoneNumber = "";
			if (cursor.moveToFirst()) {
				do {
					String number = cursor.getString(3);
					// Only consecutive repeats are removed, compared as exact strings. For numbers
					// "123", "123", "456", the rows kept are the first "123" and "456". A row with
					// a null number gives 0 and is dropped. An empty number in the first row is
					// also dropped, because listPhoneNumber starts as "".
					int compareStatus = number == null ? 0 : number.compareTo(listPhoneNumber);
					if (compareStatus != 0) {
						Object[] values = { cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4) };
						dedupedCursor.addRow(values);		
						listPhoneNumber = number;
					}
				} while (cursor.moveToNext());
			}
			// The adapter shows the filtered copy, not the loader's cursor. If anything above
			// throws, the trace is printed and the list keeps its earlier rows.
			this.adapter.swapCursor(dedupedCursor);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onAttachFragment(Fragment fragment) {
		try {
			// A null parent casts without error and leaves listener null. Any other type that
			// lacks the interface is rethrown with a message.
			listener = (OnContactSelectedListener)fragment;
		} catch (ClassCastException e) {
			throw new ClassCastException(fragment.toString() + " must implement OnCallRequestListener"); 
		}
	}

	@Override
	public void onClick(View view) {
		TextView tv = (TextView)view;
		// Only logs the clicked text together with its entry in contactPositions.
		AsyncLogger.instance.info("TESTING" +String.valueOf(this.contactPositions.get(tv.getText())) + "  "+tv.getText());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments()  != null) {
			// When the key is absent, this can be null. onCreateView replaces null with "".
			searchQuery = getArguments().getString("searchString");
		}
		// Needed so onCreateOptionsMenu is called and the search view gets wired up.
		setHasOptionsMenu(true);
	}

	
	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		// The % signs make LIKE match anywhere in the name: "ann" becomes "%ann%" and matches
		// "Joanne". SQLite's LIKE ignores ASCII case, and the sort is case-insensitive too.
		this.selectionArgs[0] = "%" + searchQuery + "%";
		AsyncLogger.instance.info("TESTING" +searchQuery);
		return new CursorLoader(getActivity(), ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, fromColumns[0] + " LIKE ?", selectionArgs, fromColumns[0] + " COLLATE NOCASE");	
	}

	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
		final MenuItem searchItem = menu.findItem(R.id.action_search);		
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);   
        // Searchable info is attached only when the search service is available. The query
        // listener below works either way.
        if (searchManager != null) { 
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        }
		searchView.setIconifiedByDefault(false);
        searchItem.setVisible(true);
        searchView.setQueryHint(getActivity().getResources().getString(R.string.contact_search_hint));
        TextView searchTextView = (TextView) searchView.findViewById(R.id.search_src_text);
		searchTextView.setHintTextColor(Color.WHITE);
		searchView.setMaxWidth(android.R.attr.width);
		// Both typing and submitting store the text and reload, so the list filters as each
		// character is typed. Returning true marks the event as handled.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String newText) {
				searchQuery = newText;
				reloadContacts();
				return true;
			}
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				searchQuery = query;
				reloadContacts();
				return true;
			}
		});
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_contacts, container, false);

		setHasOptionsMenu(true); 
		skipNextVisibleReload = true;
		
		// A search intent on the host activity overrides any query given as an argument.
		Intent intent = getActivity().getIntent();
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			searchQuery = intent.getStringExtra(SearchManager.QUERY);
		}
		
		if (searchQuery == null) {
			searchQuery = "";
		}
		
		AsyncLogger.instance.info("TESTING First" +searchQuery);
		final LinearLayout sideIndex = (LinearLayout)view.findViewById(R.id.side_index);

		// When permission is missing, it is requested with code 0, and loading waits for
		// onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_CONTACTS}, 0);
		} else {
			getLoaderManager().initLoader(0, null, this); 
		} 

		this.contactList = (ListView) view.findViewById(R.id.contact_list);
		
		// The adapter starts without a cursor and is filled by onLoadFinished. Flag 0 means it
		// does no requerying of its own.
		this.adapter = new SimpleCursorAdapter(getActivity(), R.layout.contact_list_item, null, fromColumns, toViewIds, 0);
		adapter.setViewBinder(this);
		this.contactList.setAdapter(this.adapter);
		onAttachFragment(getParentFragment());
		this.contactList.setOnItemClickListener(this);

		return view;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
	    // Adapter positions map one-to-one to rows of the filtered cursor, so moving to position
	    // gives the tapped row.
	    Cursor cursor = ((SimpleCursorAdapter) parent.getAdapter()).getCursor();
	    cursor.moveToPosition(position);
	    this.selectedContactId = cursor.getLong(0);
	    this.selectedLookupKey = cursor.getString(1);
	    ContactsContract.Contacts.getLookupUri(selectedContactId, selectedLookupKey);
		// Runs of two or more whitespace characters collapse to one space: "+1  555   0100"
		// becomes "+1 555 0100". Single spaces stay.
		listener.placeCall(cursor.getString(3).replaceAll("\\s{2,}"," "));
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		// Clears the adapter's cursor when the loader is reset, so the adapter stops reading from
		// it.
		this.adapter.swapCursor(null);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Code 0 matches the request made in onCreateView. A denial hides the list.
		if (requestCode == 0) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				getLoaderManager().initLoader(0, null, this);
			} else {
				contactList.setVisibility(View.GONE);
			}			
		}
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// On every visible transition except the first after view creation, the filter is cleared
		// and the full list reloads. The first one only clears the flag. Exceptions are printed
		// and swallowed.
		if (isVisibleToUser) {
			try {
				AsyncLogger.instance.info("TESTING Visible");
				if (this.skipNextVisibleReload) {
					this.skipNextVisibleReload = false;
				} else {
					this.searchQuery = "";
					reloadContacts();
					AsyncLogger.instance.info("TESTING Sec" +searchQuery);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		// Column 4 is the thumbnail URI. When it is null, a placeholder image is shown. Returning
		// false leaves every other column to the adapter's default binding.
		if (columnIndex == 4 && cursor.getString(4) == null) {
			ImageView imageview = (ImageView)view;
			imageview.setImageDrawable(getResources().getDrawable(R.drawable.empty_contacts));
			return true;
		}
		return false;
	}	
}
