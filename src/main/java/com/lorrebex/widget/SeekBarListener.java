package com.lorrebex.widget;

import android.os.Message;
import android.os.RemoteException;
import android.widget.SeekBar;

/**
 * listens for interactions with the play/pause seek bar associated with voice attachments.
 */
class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

    /**
     * the task that loaded and prepared the playback.
     */
    final PlaybackDurationTask task;

    SeekBarListener(PlaybackDurationTask task) {
        this.task = task;
    }

    /**
     * Message 4 carries the progress where the touch ended in arg1, with arg2 set to 0 and the
     * file path as obj.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        //send the service the position where the user let go of the seek bar
        Message updateMessage = Message.obtain(null, 4,
            seekBar.getProgress(), 0, task.voiceView.mediaPath);
        updateMessage.replyTo = task.voiceView.replyMessenger;
        try {
            task.voiceView.serviceMessenger.send(updateMessage);
        } catch (RemoteException remote) {
            //disconnected
        }
    }

    /**
     * Message 3 is sent when a drag begins and carries only the file path.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        Message updateMessage = Message.obtain(null, 3,
            task.voiceView.mediaPath);
        updateMessage.replyTo = task.voiceView.replyMessenger;
        try {
            task.voiceView.serviceMessenger.send(updateMessage);
        } catch (RemoteException remote) {
            //disconnected
        }
    }

    /**
     * Progress during a drag is not sent. The service hears only the start and the end of the
     * touch.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // no op; we don't care when progress changed
    }
}
