package com.lorrebex.widget;

import android.os.Message;
import android.os.RemoteException;
import android.view.View;

/**
 * listens for the user to intend to play/pause the current voice file.
 */
class PlayPauseClickListener implements View.OnClickListener {

    /**
     * the task that loaded and prepared the playback.
     */
    final PlaybackDurationTask task;

    PlayPauseClickListener(PlaybackDurationTask task) {
        this.task = task;
    }

    /**
     * Message 2 carries the current progress in arg1, the seek bar's max in arg2 and the file path
     * as obj. It is sent on every click while the service is connected.
     */
    @Override
    public void onClick(View v) {

        //send the service a message every time play button clicked, if connected.
        Message playMessage = Message.obtain(null, 2,
            task.voiceView.seekBar.getProgress(), task.voiceView.seekBar.getMax(), task.voiceView.mediaPath);
        playMessage.replyTo = task.voiceView.replyMessenger;
        if (task.voiceView.serviceMessenger != null) {
            try {
                task.voiceView.serviceMessenger.send(playMessage);
            } catch (RemoteException remote) {
                //disconnected; don't play
            }
        }

        // Tracked on every click, whether or not the send succeeded.
        task.voiceView.metrics.trackEvent("Voice Playback", null);
    }
}
