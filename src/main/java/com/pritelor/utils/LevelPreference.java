package com.pritelor.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * A level from 1 to 9, default 4, stored as an int under the preference's key and picked with a
 * seek bar.
 */
public class LevelPreference extends DialogPreference {

    private SeekBar seekBar;
    private int level = 4;

    public LevelPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateDialogView() {
        seekBar = new SeekBar(getContext());
        seekBar.setMax(8);
        seekBar.setProgress(level - 1);
        return seekBar;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        int value = seekBar.getProgress() + 1;
        if (positiveResult && callChangeListener(value)) {
            setLevel(value);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 4);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        setLevel(restorePersistedValue ? getPersistedInt(4) : (Integer) defaultValue);
    }

    private void setLevel(int value) {
        level = value;
        persistInt(value);
        setSummary(String.valueOf(value));
    }
}
