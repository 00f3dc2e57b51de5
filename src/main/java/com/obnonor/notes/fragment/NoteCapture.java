/*
 * Captures a plain text note. On first creation it can prefill the editor from "NoteCapture.text"
 * with an optional cursor position, and under autosave it saves at once. The done item and
 * autosave both go through submit, which runs TextCaptureTask on the editor text and then signals
 * the handler.
 */
package com.obnonor.notes.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.actionbarsherlock.view.MenuItem;
import com.obnonor.notes.R;

/**
 * The fragment for capturing a text note.
 * 
 */
public class NoteCapture extends CaptureFragment {

	
	public static NoteCapture newInstance() {
		NoteCapture c = new NoteCapture();
		c.setArguments(new Bundle());
		return c;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.nova_note_capture_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setLocationVisible(locationAvailable);
		
		setSpacesVisible(true);
		setTagsVisible(true);
		
		if (savedInstanceState == null) {
			// getArguments is non-null here when the fragment came from newInstance, which always
			// sets an empty Bundle.
			if (getArguments().containsKey("NoteCapture.text")) {
				noteEditor.setText(getArguments().getString("NoteCapture.text"));
				int pos = getArguments().getInt("Capture.cursor_position", -1);
				if (pos > -1) {
					try {
						noteEditor.setSelection(pos);
					} catch (IndexOutOfBoundsException e) {}
				}
			}
			if (isAutosave()) {
				submit();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.menu_item_done:	
				submit();
				// The keyboard is hidden only while an activity is attached; submit has already
				// run either way.
				if (this.getSherlockActivity() != null) {
					((InputMethodManager)this.getSherlockActivity().
							getSystemService(Context.INPUT_METHOD_SERVICE))
						.hideSoftInputFromWindow(this.getView().getWindowToken(), 0);
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the note text in the background.
	 */
	protected void submit() {
		// Returns without saving when detached, because the task needs the activity's application
		// context.
		if (this.getActivity() == null) return;

		task = new TextCaptureTask(this, this.getActivity().getApplicationContext());
		
		((TextCaptureTask)task).execute(noteEditor.getText().toString());
		handler.sendEmptyMessage(0);
	}
}
