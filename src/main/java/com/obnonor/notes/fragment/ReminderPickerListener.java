/*
 * One instance serves both buttons. onClick opens a date or time dialog seeded from the capture's
 * reminderTime, and the dialog calls back into onDateSet or onTimeSet, which write the new time
 * into reminderTime and refresh the buttons.
 */
package com.obnonor.notes.fragment;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * The date and time buttons of ReminderCapture: opens the matching picker and puts the picked
 * date or time into the reminder.
 */
class ReminderPickerListener implements View.OnClickListener, DatePickerDialog.OnDateSetListener,
		TimePickerDialog.OnTimeSetListener {
	final ReminderCapture capture;

	ReminderPickerListener(ReminderCapture capture) {
		this.capture = capture;
	}

	/**
	 * Builds a fresh Calendar from the latest reminderTime on each call, so every edit starts from
	 * the current value.
	 */
	private Calendar current() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(capture.reminderTime);
		return calendar;
	}

	@Override
	public void onClick(View v) {
		if (capture.getActivity() == null) {
			return;
		}
		Calendar c = current();
		// Any view other than the date button opens the time picker.
		if (v == capture.dateButton) {
			new DatePickerDialog(capture.getActivity(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
					c.get(Calendar.DAY_OF_MONTH)).show();
		} else {
			new TimePickerDialog(capture.getActivity(), this, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
					DateFormat.is24HourFormat(capture.getActivity())).show();
		}
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		Calendar c = current();
		// Keeps the hour, minute and second of the current reminder; for example, 14:00 on March 3
		// with April 10 picked becomes 14:00 on April 10.
		c.set(year, month, day);
		capture.reminderTime = c.getTimeInMillis();
		capture.updateTimeViews();
	}

	@Override
	public void onTimeSet(TimePicker view, int hour, int minute) {
		Calendar c = current();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		// Seconds and milliseconds are cleared, so the reminder falls exactly on the picked
		// minute.
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		capture.reminderTime = c.getTimeInMillis();
		capture.updateTimeViews();
	}
}
