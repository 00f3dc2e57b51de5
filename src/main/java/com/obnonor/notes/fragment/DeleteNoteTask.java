package com.obnonor.notes.fragment;

import android.content.Context;
import android.os.AsyncTask;

import com.lorrebex.sync.SyncService;

import java.io.File;

/**
 * Ends an "attach voice note" session: the note given to execute() (attachNoteId) gets the
 * finished recording, taking the place of the session's pending attachment, then a sync starts.
 */
class DeleteNoteTask extends AsyncTask<Long, Void, Void> {

	final VoiceCapture capture;
	private final Context context;
	private final File recording;
	private final String mimeType;

	DeleteNoteTask(VoiceCapture capture, Context context) {
		this.capture = capture;
		this.context = context;
		// read now: the service forgets its file as soon as the save has started
		recording = capture.service == null ? null : capture.service.getOutputFile();
		mimeType = capture.service == null ? null : capture.service.getMimeType();
	}

	@Override
	protected Void doInBackground(Long... noteIds) {
		if (CreateNoteTask.attachRecording(context, noteIds[0], recording, mimeType)) {
			SyncService.startSyncIfEnabled(context);
		}
		return null;
	}
}
