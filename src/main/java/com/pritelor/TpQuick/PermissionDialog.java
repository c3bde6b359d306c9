package com.pritelor.TpQuick;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

/**
 * Makes sure the microphone may be used before a call. When it may not, a YesNoDialog explains
 * why; Yes asks the system, No fails. The system's answer comes back through
 * onRequestPermissionsResult, which the activity hands on with the same request code.
 */
public class PermissionDialog {

	public interface Listener {
		void onReady();

		void onFailed();
	}

	private final Activity activity;
	private final int requestCode;
	private final Listener listener;

	public PermissionDialog(Activity activity, int requestCode, Listener listener) {
		this.activity = activity;
		this.requestCode = requestCode;
		this.listener = listener;
	}

	public void request() {
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
			listener.onReady();
			return;
		}
		final YesNoDialog dialog = new YesNoDialog(activity, activity.getString(R.string.app_name),
				"Calls need the microphone. Allow access to it?", "Yes", "No");
		dialog.setYesClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, requestCode);
			}
		});
		dialog.setNoClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				listener.onFailed();
			}
		});
		dialog.show();
	}

	public void onRequestPermissionsResult(int[] grantResults) {
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			listener.onReady();
		} else {
			listener.onFailed();
		}
	}
}
