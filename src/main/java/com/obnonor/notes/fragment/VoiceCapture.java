package com.obnonor.notes.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.ClipDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.obnonor.notes.Capture;
import com.obnonor.notes.R;
import com.obnonor.service.VoiceCaptureService;
import com.obnonor.util.NoteTextUtils;

/**
 * This fragment displays the voice capture UI.  It attaches to the VoiceCaptureService to do
 * recording in the background.
 */
public class VoiceCapture extends CaptureFragment {

	/**
	 * Max voice note duration in seconds
	 */
	private static final int DURATION_LIMIT = 7200;

	/**
	 * Default level if no audio amplitude data
	 */
	private static final int baseLevel = Math.round(3750.0f);



	/**
	 * Stop button presses go to onClick below.
	 */
	private ImageView micView;
	private ClipDrawable micDrawable;
	private TextView statusView;

	private TextView durationView;
	private StringBuilder timeBuilder;

	private Button stopButton;

	/**
	 * Service used for doing actual recording.
	 */
	VoiceCaptureService service;

	/**
	 * If not -1, this IS an "Attach Voice Note" session, and this ID is going to be REPLACED.
	 */
	private long attachNoteId = -1;

	/**
	 * Elapsed recording time in seconds
	 */
	private long elapsedTime = 0;

	private ServiceConnection serviceConnection = new VoiceServiceConnection(this);

	/**
	 * Message handler method for this fragment.
	 */
	@Override
	public boolean handleMessage(Message message) {
		// What 2 is the level tick, repeated every 100 ms while recording; 3 stops recording.
		// Anything else goes to CaptureFragment.
		switch (message.what){
		case 2:
			// Remove any remaining level timeouts
			handler.removeMessages(2);
			// The removal above keeps at most one tick pending, so a tick also scheduled by
			// restoreState cannot double the rate.
			updateLevel();
			// elapsedTime is in seconds, so ticks stop after 7200 s (two hours) and message 3 is
			// posted to stop recording.
			if (elapsedTime < DURATION_LIMIT) {
				// Reschedule level update
				handler.sendEmptyMessageDelayed(2, 100);
			} else {
				// The toast needs an attached activity; the stop is posted either way.
				if (getActivity() != null) {
					Toast.makeText(getActivity().getApplicationContext(),
							R.string.voice_capture_limit_reached, Toast.LENGTH_SHORT)
							.show();
				}
				handler.sendEmptyMessage(3);
			}
			break;
		case 3:
			// Stop recording
			stopRecording();
			break;
		default:
			return super.handleMessage(message);
		}

		return true;
	}


	/**
	 * Create an instance of this Fragment
	 */
	public static VoiceCapture newInstance() {
		VoiceCapture fragment = new VoiceCapture();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.nova_voice_capture_fragment, container, false);

		micView = (ImageView)root.findViewById(R.id.mic_view);
		micDrawable = (ClipDrawable)micView.getDrawable();
		statusView = (TextView) root.findViewById(R.id.capture_status);
		durationView = (TextView) root.findViewById(R.id.duration_label);
		stopButton = (Button) root.findViewById(R.id.stop_button);
		stopButton.setEnabled(false);
		stopButton.setOnClickListener(this);
		
		// formatElapsedTime(7200) gives "2:00:00", so the builder starts with room for the longest
		// label, 7 characters.
		String durationString = DateUtils.formatElapsedTime(DURATION_LIMIT);
		timeBuilder = new StringBuilder(durationString.length());

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Start and bind to the recording service
		Context appContext = getActivity().getApplicationContext();
		Intent intent = new Intent(appContext, VoiceCaptureService.class);
		// Starting the service before binding keeps it running when this fragment unbinds across a
		// configuration change. onDestroy stops it only when leaving for good.
		getActivity().startService(intent);
		getActivity().bindService(intent, serviceConnection, Activity.BIND_AUTO_CREATE);


		Intent startActivity = getActivity().getIntent();
		// -1 when the extra is absent, which means a normal new-note capture.
		attachNoteId = startActivity.getLongExtra("com.lorrebex.nova.Capture.extra.ATTACH_NOTE_ID", -1);

		if (attachNoteId > -1) {
			// Don't allow any edits for an attach voice note
			getView().findViewById(R.id.edit_container).setVisibility(View.GONE);
			noteEditor.setVisibility(View.GONE);
			setLocationVisible(false);
			setSpacesVisible(false);
			setTagsVisible(false);
		} else {
			noteEditor.setVisibility(View.VISIBLE);
			setLocationVisible(locationAvailable);
			setSpacesVisible(true);
			setTagsVisible(true);
		}

		// A saved elapsed time exists only if the state was saved while not recording.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("VoiceCapture.elapsed_time")){
				elapsedTime = savedInstanceState.getLong("VoiceCapture.elapsed_time");
				updateElapsedLabel();
			}
		}
	}

	@Override
	public boolean hasText() {
		return true;
	}

	/**
	 * If restoreState finds a recording to show or continue, nothing else happens. Otherwise any
	 * recording is discarded and the activity finishes with RESULT_CANCELED.
	 */
	final void cancelCapture() {
		if (!restoreState()) {

			// Discard the recording
			releaseService();
			
			if (getActivity() != null) {
				// Quit without saving
				getActivity().setResult(Activity.RESULT_CANCELED);
				getActivity().finish();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		// Save the recording time while not recording
		if (service != null && !service.isRecording()) {
			// Saved only when stopped. While recording, the next tick reads the count from the
			// service again.
			outState.putLong("VoiceCapture.elapsed_time", elapsedTime);
		}
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		// If service was connected, disconnect before we go away.
		if (getActivity() instanceof Capture) {
			Capture capture = (Capture) getActivity();

			// No more timeouts while paused
			handler.removeMessages(2);
			
			// On a configuration change the service is suspended and unbound but not stopped, so
			// the new instance can rebind and resume it.
			if (capture.isChangingConfigurations()) {
				// Configuration change...  Suspend, but don't kill the service
				if (service != null) {
					service.suspend();
				}
				capture.unbindService(serviceConnection);
				
			} else {
				// Leaving for good: the recording is discarded before the service is stopped.
				releaseService();
				capture.unbindService(serviceConnection);
				
				// If not changing config, then we're leaving Capture for good
				capture.stopService(new Intent(capture, VoiceCaptureService.class));
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_item_done:
			// saveNote also calls stopRecording. That second call does nothing, because
			// isRecording is false by then.
			stopRecording();
			saveNote();
			// Hide keyboard if shown
			if (getActivity() != null) {
				final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == stopButton) {
			stopRecording();
			// In attach mode the stop button saves at once. Otherwise saving waits for the done
			// item.
			if (attachNoteId > -1) {
				// No user action required on attach...  Go ahead and save it.
				saveNote();
			}
		} else {
			super.onClick(v);
		}
	}

	/**
	 * Re-attach to an already running service on configuration changes
	 * Restart the update timer if recording continues
	 * @return false if there is no recording to restore
	 */
	private boolean restoreState() {
		
		// Returns true for a finished recording with an output file (shown as stopped), or for a
		// recording resumed or newly started, which restarts the 100 ms tick.
		if (service != null) {
			if (!service.isRecording() && service.getOutputFile() != null) {
				stopButton.setEnabled(false);
				statusView.setText(R.string.voice_capture_stopped);
				micDrawable.setLevel(baseLevel);
				return true;
			} else if (service.resume() || service.startRecording()) {
				statusView.setText(R.string.voice_capture_recording);
				stopButton.setEnabled(true);
				updateLevel();
				handler.sendEmptyMessageDelayed(2, 100);
				return true;
			}
		}
		return false;
	}

	/**
	 * Stop recording
	 */
	private void stopRecording() {
		// Does nothing unless the service is recording, so repeat calls change nothing.
		if (service != null && service.isRecording()) {
			service.stopRecording();
			handler.removeMessages(2);
			statusView.setText(R.string.voice_capture_stopped);
			stopButton.setEnabled(false);
			micDrawable.setLevel(baseLevel);
		}
	}

	/**
	 * Discard the recording
	 */
	private void releaseService() {
		// Pending ticks are cleared even when there is no service.
		if (service != null) {
			service.discardRecording();
		}
		handler.removeMessages(2);
	}

	/**
	 * Sample and update the input level and elapsed time
	 */
	private void updateLevel() {
		long elapsedSeconds = service == null ? 0 : service.getElapsedSeconds();
		// elapsedTime only moves forward, so a restored value is not overwritten by a smaller
		// service count.
		if (elapsedSeconds > elapsedTime) {
			//TODO: experiment with doing time updates every second instead every refresh
			elapsedTime = elapsedSeconds;
			updateElapsedLabel();
		}
		float amp = service == null ? 0.0f : service.getAmplitude();
		// With zero amplitude the level stays at baseLevel, 3750; any amplitude raises it above
		// that.
		micDrawable.setLevel(baseLevel + Math.round(amp * 0.19073486f));
	}

	private void updateElapsedLabel() {
		String formatted = NoteTextUtils.formatDuration(timeBuilder, elapsedTime);
		durationView.setText(formatted);
	}

	/**
	 * Create a database record for the new note...
	 */
	private void saveNote() {
		stopRecording();
		if (getActivity() != null) {
			// An attach session deletes the note with attachNoteId and finishes with RESULT_OK. A
			// normal session creates a note from the editor text.
			if (attachNoteId > -1) {
				DeleteNoteTask delTask = new DeleteNoteTask(this, getActivity().getApplicationContext());
				delTask.execute(new Long[] {attachNoteId});
				getActivity().setResult(Activity.RESULT_OK);
				getActivity().finish();
			} else {
				task = new CreateNoteTask(this, getActivity().getApplicationContext());
				((CreateNoteTask)task).execute(noteEditor.getText().toString());
				
			}

			handler.sendEmptyMessage(0);
			
			if (service != null) {
				service.reset();
			}
		}
	}

}
