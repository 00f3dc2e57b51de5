/*
 * Binder that gives bound clients, through getService, the VoiceCaptureService passed at
 * construction.
 */
package com.obnonor.service;

import android.os.Binder;

public class VoiceCaptureBinder extends Binder {
    final VoiceCaptureService service;

    public VoiceCaptureBinder(VoiceCaptureService service_) {
        service = service_;
    }

    public VoiceCaptureService getService() {
    	return service;
    }

}
