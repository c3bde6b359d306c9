package com.pritelor.TpQuick;

import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.log.AsyncLogger;
import com.pritelor.utils.DividerItemDecoration;
import com.pritelor.utils.RecordInfo;

/**
 * Lists the call recordings (<number>_<millis>.wav in the external files dir), newest first, with
 * the contact name or the number and the date; a tap plays one.
 */
public class CallRecordingHistory extends AppCompatActivity {

	private MediaPlayer player;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call_recording_history);
		RecyclerView list = (RecyclerView) findViewById(R.id.recording_list);
		list.setLayoutManager(new LinearLayoutManager(this));
		list.addItemDecoration(new DividerItemDecoration(this));
		list.setAdapter(new RecordAdapter(loadRecords()));
	}

	@Override
	protected void onDestroy() {
		if (player != null) {
			player.release();
		}
		super.onDestroy();
	}

	private List<RecordInfo> loadRecords() {
		List<RecordInfo> records = new ArrayList<>();
		File[] files = getExternalFilesDir(null).listFiles();
		for (File file : files == null ? new File[0] : files) {
			String name = file.getName();
			int split = name.lastIndexOf('_');
			if (!name.endsWith(".wav") || split < 1) {
				continue;
			}
			RecordInfo record = new RecordInfo();
			record.setFile(file);
			record.setPath(file.getPath());
			record.setPhoneNumber(name.substring(0, split));
			try {
				record.setDate(new Date(Long.parseLong(name.substring(split + 1, name.length() - 4))));
			} catch (NumberFormatException e) {
				record.setDate(new Date(file.lastModified()));
			}
			record.setContactName(contactName(record.getPhoneNumber()));
			records.add(record);
		}
		Collections.sort(records, new Comparator<RecordInfo>() {
			@Override
			public int compare(RecordInfo a, RecordInfo b) {
				return b.getDate().compareTo(a.getDate());
			}
		});
		return records;
	}

	private String contactName(String number) {
		Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		try (Cursor c = getContentResolver().query(lookupUri,
				new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
			if (c != null && c.moveToFirst()) {
				return c.getString(0);
			}
		} catch (Exception e) {
			AsyncLogger.instance.info("No contact for recording: ", e);
		}
		return null;
	}

	private void play(RecordInfo record) {
		try {
			if (player != null) {
				player.release();
			}
			player = new MediaPlayer();
			player.setDataSource(record.getPath());
			player.prepare();
			player.start();
		} catch (Exception e) {
			AsyncLogger.instance.error("Playback: ", e);
		}
	}

	class RecordAdapter extends RecyclerView.Adapter<RecordAdapter.Holder> {

		private final List<RecordInfo> records;
		private final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy, hh:mm:ss a", Locale.getDefault());

		RecordAdapter(List<RecordInfo> records) {
			this.records = records;
		}

		class Holder extends RecyclerView.ViewHolder {
			TextView name;
			TextView date;

			Holder(View view) {
				super(view);
				name = (TextView) view.findViewById(R.id.recording_name);
				date = (TextView) view.findViewById(R.id.recording_date);
			}
		}

		@Override
		public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recording_list_item, parent, false));
		}

		@Override
		public void onBindViewHolder(Holder holder, int position) {
			final RecordInfo record = records.get(position);
			holder.name.setText(record.getContactName() != null ? record.getContactName() : record.getPhoneNumber());
			holder.date.setText(dateFormat.format(record.getDate()));
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					play(record);
				}
			});
		}

		@Override
		public int getItemCount() {
			return records.size();
		}
	}
}
