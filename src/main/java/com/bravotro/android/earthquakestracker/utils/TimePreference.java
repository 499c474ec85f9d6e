/*
 * A dialog preference holding a time of day as epoch milliseconds. The Calendar field carries the
 * current value. It is loaded in onSetInitialValue, copied into the picker when the dialog binds,
 * and rebuilt from the picker on OK. Every change goes through setTimeInMillis, which stores the
 * value and updates the summary.
 */
package com.bravotro.android.earthquakestracker.utils;

import android.content.Context;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * A time of day picked in a dialog and stored as a long (milliseconds); the summary shows it.
 */
public class TimePreference extends DialogPreference {
	/**
	 * Holds the current value. Its date part comes from the stored millis, or from the moment of
	 * construction when nothing is stored yet.
	 */
	private final Calendar calendar = Calendar.getInstance();
	private TimePicker picker;

	public TimePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
	}

	@Override
	protected View onCreateDialogView() {
		// A fresh picker each time the dialog opens. onBindDialogView and onDialogClosed both rely
		// on this field pointing at the dialog currently shown.
		picker = new TimePicker(getContext());
		return picker;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		picker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		picker.setCurrentMinute(calendar.get(Calendar.MINUTE));
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (!positiveResult)
			return;
		// Works on a clone so that a listener veto leaves the current value untouched. Only hour
		// and minute change; the stored date, seconds and milliseconds carry over.
		Calendar picked = (Calendar) calendar.clone();
		picked.set(Calendar.HOUR_OF_DAY, picker.getCurrentHour());
		picked.set(Calendar.MINUTE, picker.getCurrentMinute());
		if (callChangeListener(picked.getTimeInMillis()))
			setTimeInMillis(picked.getTimeInMillis());
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// With nothing persisted, the fallback is the calendar's own time, which is the moment of
		// construction.
		setTimeInMillis(getPersistedLong(calendar.getTimeInMillis()));
	}

	/** Sets and stores the time, and shows it as the summary. */
	public void setTimeInMillis(long timeInMillis) {
		calendar.setTimeInMillis(timeInMillis);
		persistLong(timeInMillis);
		// DateFormat.getTimeFormat follows the device's 12- or 24-hour setting.
		setSummary(DateFormat.getTimeFormat(getContext()).format(calendar.getTime()));
	}
}
