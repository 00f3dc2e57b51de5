package com.obnonor.notes.fragment;

import android.widget.SeekBar;

/**
 * Keeps the seek bar at the progress it had when the user started touching it.
 */
class SeekBarProgressListener implements SeekBar.OnSeekBarChangeListener {
    final Spacemaker fragment;

    int startProgress;

    SeekBarProgressListener(Spacemaker parent) {
        this.fragment = parent;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags are reverted; setProgress here reports fromUser as false, so it does not
        // re-enter this branch.
        if (fromUser) {
            seekBar.setProgress(startProgress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        startProgress = seekBar.getProgress();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
