/*
 * Applies the service's replies to one VoiceItemView, acting on the message only when the path in
 * msg.obj equals the view's mediaPath. A what 5 message sets the play/pause icon from arg1, what 6
 * moves the seek bar and the elapsed label, and what 7 resets the seek bar. For another path, what
 * 5 and what 6 put this view back to its idle play icon and zero time.
 */
package com.lorrebex.widget;

import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;

import com.obnonor.notes.R;

/**
 * handles messages from the service and does its best to ensure they're for this particular attachment.
 */
class PlaybackHandler extends Handler {

    final VoiceItemView voiceView;

    PlaybackHandler(VoiceItemView voiceView) {
        this.voiceView = voiceView;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 5:
                String path = (String) msg.obj;
                int state = msg.arg1;
                if (path != null && path.equals(voiceView.mediaPath)) {
                    // playIcon caches the drawable on screen, so the image is set only when it
                    // changes; arg1 of 1 selects the pause icon, and any other value selects the
                    // play icon.
                    if (state == 1 && voiceView.playIcon != R.drawable.ic_note_pause) {
                        voiceView.playPauseButton.setImageResource(R.drawable.ic_note_pause);
                        voiceView.playIcon = R.drawable.ic_note_pause;
                    } else if (state != 1 && voiceView.playIcon != R.drawable.ic_note_play) {
                        voiceView.playPauseButton.setImageResource(R.drawable.ic_note_play);
                        voiceView.playIcon = R.drawable.ic_note_play;
                    }
                } else if (voiceView.playIcon != R.drawable.ic_note_play) {
                    voiceView.playPauseButton.setImageResource(R.drawable.ic_note_play);
                    voiceView.playIcon = R.drawable.ic_note_play;
                }
                break;

            case 6:
                String updatePath = (String) msg.obj;
                if (updatePath != null && updatePath.equals(voiceView.mediaPath)) {
                    // arg1 is the position and arg2 the maximum, in milliseconds given the
                    // division below; for example, arg1 of 65400 gives second 65, shown as 01:05.
                    if (voiceView.seekBar.getMax() != msg.arg2) {
                        voiceView.seekBar.setMax(msg.arg2);
                    }
                    voiceView.seekBar.setProgress(msg.arg1);
                    int second = msg.arg1 / 1000;
                    // The label is redrawn only when the whole second changes, not on every
                    // update.
                    if (voiceView.lastSecond != second) {
                        voiceView.lastSecond = second;
                        voiceView.elapsedText.setText(DateUtils.formatElapsedTime(voiceView.timeBuilder, second));
                        voiceView.elapsedText.setVisibility(View.VISIBLE);
                    }
                } else {
                    // A lastSecond of -1 marks the label as already reset to zero, so repeated
                    // updates for other paths do nothing.
                    if (voiceView.lastSecond > -1) {
                        voiceView.lastSecond = -1;
                        voiceView.elapsedText.setText(DateUtils.formatElapsedTime(voiceView.timeBuilder, 0));
                        voiceView.elapsedText.setVisibility(View.VISIBLE);
                    }
                }
                break;

            case 7:
                String resetPath = (String) msg.obj;
                if (resetPath != null && resetPath.equals(voiceView.mediaPath)) {
                    voiceView.seekBar.setMax(100);
                    voiceView.seekBar.setProgress(0);
                }
                break;

            default:
                super.handleMessage(msg);
        }
    }
}
