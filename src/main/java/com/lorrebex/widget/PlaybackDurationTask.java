/*
 * Resolves the voice file for a media id in the background, copying it out of the app's files
 * directory when it lives there, and prepares it once as a throwaway. Then, on the main thread, it
 * attaches the play/pause and seek bar listeners and shows or hides the controls. Results travel
 * through the VoiceItemView's mediaPath and hasMedia fields rather than through the task's return
 * value. The listeners keep a reference to this task to reach that view.
 */
package com.lorrebex.widget;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.view.View;

import com.obnonor.notes.provider.MediaContract;
import com.obnonor.util.FileUtils;

import java.io.File;

/**
 * task that resolves the path of a voice file, prepares it once and then binds the playback controls.
 */
class PlaybackDurationTask extends AsyncTask<Long, Void, Void> {

    /**
     * a reference to the view that contains the controls used to play voice attachments.
     */
    final VoiceItemView voiceView;

    /**
     * creates a new task that executes when the VoiceItemView connects to a
     * service.
     *
     * @param voiceView the view that launched the task.
     */
    PlaybackDurationTask(VoiceItemView voiceView) {
        this.voiceView = voiceView;
    }

    @Override
    protected Void doInBackground(Long... params) {
        return prepareMedia(params);
    }

    @Override
    protected void onPostExecute(Void v) {
        bindControls(v);
    }

    protected Void prepareMedia(Long... params) {
        // Only the first id is read; PlaybackConnection passes the view's noteId.
        long mediaId = params[0];

        // A negative id or a missing context leaves hasMedia false, so bindControls hides the
        // controls.
        if (mediaId >= 0 && voiceView.getContext() != null) {
            ContentResolver resolver = voiceView.getContext().getContentResolver();
            Uri toQuery = ContentUris.withAppendedId(MediaContract.MEDIA_URI, mediaId);
            Cursor cursor = resolver.query(toQuery, VoiceItemView.columns, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                voiceView.mediaPath = cursor.getString(cursor.getColumnIndex("media_original"));
                if (voiceView.mediaPath != null && voiceView.mediaPath.length() > 0) {

                    // files inside the app's files directory are copied to a new file before playback
                    Context context = voiceView.getContext();
                    File source = new File(voiceView.mediaPath);
                    // A path outside getFilesDir is played where it is; a path inside it is
                    // replaced by the path of a new copy.
                    if (source != null && source.getPath().startsWith(context.getFilesDir().getPath())) {
                        String mimeType = cursor.getString(cursor.getColumnIndex("media_mime_type"));
                        File target = FileUtils.createMediaFile(context,
                            mimeType, true);
                        // If the copy fails, the method returns early with hasMedia still false,
                        // while mediaPath keeps the original path.
                        if (!FileUtils.copyFile(context, source, target)) {
                            cursor.close();
                            return null;
                        }
                        voiceView.mediaPath = target.getPath();
                    }

                    MediaPlayer quickPlayer = null;
                    try {
                        // The player is prepared once and released right away; any failure is
                        // swallowed and does not stop hasMedia from being set.
                        quickPlayer = new MediaPlayer();
                        quickPlayer.reset();
                        quickPlayer.setDataSource(voiceView.mediaPath);
                        quickPlayer.prepare();
                    } catch (Exception e) {
                        //ignored
                    } finally {
                        if (quickPlayer != null) {
                            quickPlayer.release();
                        }
                    }

                    voiceView.hasMedia = true;
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    protected void bindControls(Void v) {
        voiceView.playPauseButton.setOnClickListener(new PlayPauseClickListener(this));
        voiceView.elapsedText.setText(DateUtils.formatElapsedTime(voiceView.timeBuilder, 0));
        voiceView.elapsedText.setVisibility(View.VISIBLE);
        voiceView.seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
        // The controls stay visible only when a non-empty path was found and the copy, if needed,
        // succeeded.
        voiceView.rootView.setVisibility(!voiceView.hasMedia ? View.GONE : View.VISIBLE);
    }
}
