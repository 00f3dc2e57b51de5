package com.obnonor.notes.fragment;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.obnonor.service.VoiceCaptureBinder;

/**
 * Hands the bound VoiceCaptureService to the VoiceCapture fragment, and takes it away again when
 * the connection is lost.
 */
class VoiceServiceConnection implements ServiceConnection {
	final VoiceCapture capture;

	VoiceServiceConnection(VoiceCapture capture) {
		this.capture = capture;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		capture.service = ((VoiceCaptureBinder) binder).getService();
		// continue or start the recording; without one the capture ends
		capture.cancelCapture();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		capture.service = null;
	}
}
