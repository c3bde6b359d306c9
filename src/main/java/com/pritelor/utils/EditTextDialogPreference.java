/*
 * Dialog preference for editing a password: the dialog's text field is filled from the app-wide
 * preferences under pref_key_password, and on confirm the trimmed text is written back under the
 * same key. The framework calls onCreateDialogView before onBindDialogView, which is what makes
 * the field ready to fill.
 */
package com.pritelor.utils;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.pritelor.TpQuick.MainActivity;
import com.pritelor.TpQuick.R;

class EditTextDialogPreference extends DialogPreference {

    private EditText passwordField;

    public EditTextDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPersistent(true);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // Moving the caret to the end of the loaded text lets typing append to it.
        passwordField.setText(MainActivity.preferences.getString("pref_key_password", ""));
        passwordField.setSelection(passwordField.getText().length());
    }

    @Override
    protected View onCreateDialogView() {
        View view = View.inflate(getContext(), R.layout.layout_pref_dialog, null);

        passwordField = (EditText) view.findViewById(R.id.et_pass);

        return view;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            if (shouldPersist()) {
                // The text is trimmed before saving, so leading or trailing spaces are never
                // stored.
                MainActivity.preferences.edit().putString("pref_key_password", passwordField.getText().toString().trim()).apply();
            }
        }
        // Also runs on cancel, so listeners refresh either way.
        notifyChanged();
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        super.onSetInitialValue(restorePersistedValue, defaultValue);
        // The summary is fixed to asterisks, so the stored value never shows in the preference
        // list.
        setSummary("*****");
    }

    @Override
    public void setSummary(CharSequence summary) {
        super.setSummary(summary);
    }
}
