/*
 * Records microphone audio into a temporary file for clients bound through VoiceCaptureBinder,
 * holding a dim-screen wake lock while capture runs. A client calls startRecording, may poll
 * getAmplitude and getElapsedSeconds, then calls stopRecording and reads getOutputFile and
 * getMimeType. discardRecording both stops the recording and deletes the file. suspend marks a
 * running recording so that unbinding leaves it going until resume clears the mark. reset clears
 * the recorder, file and start time, and refuses to run while recording.
 */
package com.obnonor.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.crittercism.app.Crittercism;
import com.obnonor.notes.R;
import com.obnonor.util.FileUtils;

import java.io.File;

public class VoiceCaptureService extends Service {

    private MediaRecorder recorder;
    private File tempFile;
    private PowerManager.WakeLock wakeLock;
    private VoiceCaptureBinder binder = new VoiceCaptureBinder(this);

    /**
     * Starts as 3GPP and is switched to MPEG-4 only when startRecording picks the AAC path; it
     * also chooses the temp file's type.
     */
    private String mimeType = "video/3gpp";

    private boolean recording;
    private boolean suspended = false;
    /**
     * Stays -1 until a recording has started, so getElapsedSeconds is meaningful only after a
     * successful start.
     */
    private long recordingStartTime = -1;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding discards any recording unless suspend marked it; a suspended recording keeps
        // running without a bound client.
        if (!suspended) {
            discardRecording();
        }
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // A recording still running here, suspended or not, is stopped and its file deleted.
        super.onDestroy();
        if (isRecording()) {
            discardRecording();
        }
    }

    public float getAmplitude() {
        // MediaRecorder reports the peak amplitude since the previous call, and 0 is returned when
        // no recorder exists.
        return recorder != null ? recorder.getMaxAmplitude() : 0;
    }

    public boolean isRecording() {
        return recording;
    }

    public long getElapsedSeconds() {
        // Integer division truncates, so 90,500 ms after the start gives 90.
        return (System.currentTimeMillis() - recordingStartTime) / 1000;
    }

    public File getOutputFile() {
        return tempFile;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void reset() {
        // Callers must stop first: the exception is reported to Crittercism and then thrown.
        if (isRecording()) {
            final IllegalStateException ex = new IllegalStateException("VoiceCaptureService attempted to reset service while recording");
            Crittercism.a(ex);
            throw ex;
        }
        recorder = null;
        tempFile = null;
        recordingStartTime = -1;
    }

    public void suspend() {
        if (isRecording()) {
            suspended = true;
        }
    }

    public boolean resume() {
        boolean success = false;
        if (isRecording()) {
            if (!suspended) {
                Log.e(getString(R.string.app_name), "VoiceCaptureService tried to resume recording when not suspended");
            }
            suspended = false;
            success = true;
        }
        return success;
    }

    public boolean startRecording() {
        boolean success = false;
        // Acquire the device wake lock to prevent the phone from going to sleep during capture.
        final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The lock is taken before setup and released below if starting fails; otherwise
        // stopRecording releases it.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, getString(R.string.app_name));
        wakeLock.acquire();
        // Older platforms and the listed Samsung devices fall back to 3GPP with AMR.
        int outputFormat;
        int audioEncoder;
        // True for a samsung device whose product matches one of the listed names or starts with
        // the listed prefix; such devices take the 3GPP path.
        final boolean samsungHoloRecordingIssue = "samsung".equalsIgnoreCase(Build.MANUFACTURER)
                && ("GT-P7510".equalsIgnoreCase(Build.PRODUCT)
                || "SCH-I905".equalsIgnoreCase(Build.PRODUCT)
                || "GT-P7500".equalsIgnoreCase(Build.PRODUCT)
                || "GT-P7510".equalsIgnoreCase(Build.PRODUCT)
                || "SGH-T859".equalsIgnoreCase(Build.PRODUCT)
                || "GT-P7511".equalsIgnoreCase(Build.PRODUCT)
                || "GT-P7501".equalsIgnoreCase(Build.PRODUCT)
                || "GT-P7310".equalsIgnoreCase(Build.PRODUCT)
                || "GT-S5690".equalsIgnoreCase(Build.PRODUCT)
                || Build.PRODUCT.startsWith("GT-I9000"));
        // MPEG-4 with AAC needs API level 10 or later and a device outside that list; otherwise
        // 3GPP with AMR narrowband is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1 && !samsungHoloRecordingIssue) {
            mimeType = "video/mp4";
            outputFormat = MediaRecorder.OutputFormat.MPEG_4;
            audioEncoder = MediaRecorder.AudioEncoder.AAC;
        } else {
            outputFormat = MediaRecorder.OutputFormat.THREE_GPP;
            audioEncoder = MediaRecorder.AudioEncoder.AMR_NB;
        }
        // Create a temporary file to write capture to.
        tempFile = FileUtils.createTempFile(this, mimeType, true);
        if (tempFile == null) {
            Log.e(getString(R.string.app_name), "VoiceCaptureService could not create temp file");
            Toast.makeText(getApplicationContext(), R.string.toast_unable_to_create_recording, Toast.LENGTH_LONG).show();
        } else {
            try {
                // Prepare the capture service.
                recorder = new MediaRecorder();
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(outputFormat);
                recorder.setAudioEncoder(audioEncoder);
                // MediaRecorder requires this order: source, output format, encoder and file, then
                // prepare, then start.
                recorder.setOutputFile(tempFile.getPath());
                recorder.prepare();
                // Start the recording service.
                recorder.start();
                // The start time and flag are set only after start returns, so any failure leaves
                // recording false.
                recordingStartTime = System.currentTimeMillis();
                recording = true;
                success = true;
            } catch (Exception ex) {
                Log.e(getString(R.string.app_name), "VoiceCaptureService caught an exception trying to start recording", ex);
                Crittercism.a(ex);
                if (recorder != null) {
                    recorder.release();
                    recorder = null;
                }
            }
        }
        if (!success && wakeLock.isHeld()) {
            // Don't keep the device awake when recording could not start.
            wakeLock.release();
        }
        return success;
    }

    public void stopRecording() {
        if (recording) {
            try {
                // stop can throw, for instance when little or no audio was captured; the error is
                // ignored so the recorder and wake lock are still released.
                recorder.stop();
            } catch (Exception ex) {
                // Stopped prematurely as the microphone was in use or we had some other kind of error.
            }
            recorder.release();
            recorder = null;
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            recording = false;
        }
    }

    public void discardRecording() {
        if (recording) {
            stopRecording();
            if (tempFile != null) {
                tempFile.delete();
            }
            // reset runs after stopRecording has cleared the flag, so it doesn't throw, and it
            // then clears the recorder, file and start time.
            reset();
        }
    }

}
