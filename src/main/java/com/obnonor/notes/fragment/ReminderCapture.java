package com.obnonor.notes.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.actionbarsherlock.view.MenuItem;
import com.obnonor.notes.R;

import java.util.Calendar;

/**
 * The fragment for capturing a reminder: a date and a time picked with the two buttons, and the
 * note text (which a caller may hand in). With an ATTACH_NOTE_ID extra it sets the reminder of that
 * note instead of making a new one. With autosave it saves at once.
 */
public class ReminderCapture extends CaptureFragment {

	/** The reminder's time in milliseconds. */
	long reminderTime;
	private long attachNoteId = -1;
	Button dateButton;
	Button timeButton;

	public static ReminderCapture newInstance() {
		ReminderCapture c = new ReminderCapture();
		c.setArguments(new Bundle());
		return c;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.nova_reminder_capture_fragment, container, false);
		dateButton = (Button) view.findViewById(R.id.reminder_date);
		timeButton = (Button) view.findViewById(R.id.reminder_time);
		ReminderPickerListener picker = new ReminderPickerListener(this);
		dateButton.setOnClickListener(picker);
		timeButton.setOnClickListener(picker);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		attachNoteId = getActivity().getIntent().getLongExtra("com.lorrebex.nova.Capture.extra.ATTACH_NOTE_ID", -1);

		if (attachNoteId > -1) {
			// Only the time is set on an existing note
			noteEditor.setVisibility(View.GONE);
			setLocationVisible(false);
			setSpacesVisible(false);
			setTagsVisible(false);
		} else {
			setLocationVisible(locationAvailable);
			setSpacesVisible(true);
			setTagsVisible(true);
		}

		if (savedInstanceState != null) {
			reminderTime = savedInstanceState.getLong("ReminderCapture.time");
		} else if (getReminderTime() > 0) {
			reminderTime = getReminderTime();
		} else {
			// the next full hour
			Calendar next = Calendar.getInstance();
			next.add(Calendar.HOUR_OF_DAY, 1);
			next.set(Calendar.MINUTE, 0);
			next.set(Calendar.SECOND, 0);
			next.set(Calendar.MILLISECOND, 0);
			reminderTime = next.getTimeInMillis();
		}
		updateTimeViews();
		if (savedInstanceState == null) {
			if (getArguments().containsKey("ReminderCapture.text")) {
				noteEditor.setText(getArguments().getString("ReminderCapture.text"));
			}
			if (isAutosave()) {
				submit();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putLong("ReminderCapture.time", reminderTime);
		super.onSaveInstanceState(outState);
	}

	/** Shows reminderTime on the date and time buttons. */
	void updateTimeViews() {
		Context context = getActivity();
		if (context != null && dateButton != null) {
			dateButton.setText(DateUtils.formatDateTime(context, reminderTime,
					DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR));
			timeButton.setText(DateUtils.formatDateTime(context, reminderTime, DateUtils.FORMAT_SHOW_TIME));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_item_done:
				submit();
				if (getSherlockActivity() != null && getView() != null) {
					((InputMethodManager) getSherlockActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
							.hideSoftInputFromWindow(getView().getWindowToken(), 0);
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the reminder in the background: on the attached note, or as a new note with the text.
	 */
	protected void submit() {
		Activity activity = getActivity();
		if (activity == null) return;

		if (attachNoteId > -1) {
			new ReminderUpdateTask(this, activity.getApplicationContext()).execute(attachNoteId);
			activity.setResult(Activity.RESULT_OK);
			activity.finish();
		} else {
			task = new ReminderInsertTask(this, activity.getApplicationContext());
			((ReminderInsertTask) task).execute(noteEditor.getText().toString());
			handler.sendEmptyMessage(0);
		}
	}
}
