/*
 * Builds a modal two-button confirmation dialog from dialog_yes_no, filling in the title, message
 * and button labels passed to the constructor. Callers attach the yes and no actions through the
 * two setters.
 */
package com.pritelor.TpQuick;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class YesNoDialog extends Dialog {
	
	Button yesButton;
	Button noButton;

	public YesNoDialog(Context context, String title, String message, String yesText, String noText) {
		super(context);
		
		setContentView(R.layout.dialog_yes_no);

		// Full width, centred, with a transparent window background so the layout's own background
		// shows.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getWindow().setGravity(Gravity.CENTER);
		
		TextView textTitle = (TextView) findViewById(R.id.textTitleContent);
		TextView textMessage = (TextView) findViewById(R.id.textMessageContent);
		
		yesButton = (Button) findViewById(R.id.buttonYes);
		noButton = (Button) findViewById(R.id.buttonNo);
		
		textTitle.setText(title);
		textMessage.setText(message);
		yesButton.setText(yesText);
		noButton.setText(noText);
		
		// Back and outside touches do not close it, so the click listeners are the only way the
		// user can dismiss it.
		setCancelable(false);
	}
	
	public void setNoClickListener(View.OnClickListener listener) {
		// This replaces any earlier listener. Clicking does not dismiss the dialog unless the
		// listener does.
		noButton.setOnClickListener(listener);
	}
	
	public void setYesClickListener(View.OnClickListener listener) {
		yesButton.setOnClickListener(listener);
	}
}
