/*
 * Looks up one media record by id on a background thread and fills the attachment view with its
 * icon, name and size once back on the main thread. The id given to execute goes through
 * doInBackground into queryAttachment, and the resulting cursor reaches showAttachment through
 * onPostExecute. The file path and mime type read from the row are stored on the view, where the
 * icon lookup uses them.
 */
package com.lorrebex.widget;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.format.Formatter;
import android.view.View;

import com.obnonor.notes.provider.MediaContract;

/**
 * background task used to populate information about an attachment into the
 * attachment view.
 */
class AttachmentInfoTask extends AsyncTask<Long, Void, Cursor> {

    /**
     * the attachment view that will display information about the file.
     */
    final AttachmentItemView attachmentView;

    /**
     * Creates an AsyncTask for showing attachment information.
     *
     * @param view the view that will display attachment information.
     */
    AttachmentInfoTask(AttachmentItemView view) {
        this.attachmentView = view;
    }

    @Override
    protected Cursor doInBackground(Long... params) {
        return queryAttachment(params);
    }

    @Override
    protected void onPostExecute(Cursor cursor) {
        showAttachment(cursor);
    }

    protected Cursor queryAttachment(Long... params) {
        Cursor cursor = null;
        // Only the first id is read, so execute must be given at least one.
        long mediaId = params[0];

        // A negative id or a view without a context yields a null cursor, which showAttachment
        // handles by clearing and hiding the view.
        if (mediaId >= 0 && attachmentView.getContext() != null) {
            ContentResolver resolver = attachmentView.getContext().getContentResolver();
            Uri toQuery = ContentUris.withAppendedId(MediaContract.MEDIA_URI, mediaId);
            cursor = resolver.query(toQuery, AttachmentItemView.ATTACHMENT_PROJECTION, null, null, null);
        }

        return cursor;
    }

    protected void showAttachment(Cursor cursor) {
        super.onPostExecute(cursor);
        if (cursor != null && attachmentView.getContext() != null) {
            if (cursor.moveToFirst()) {
                // Columns are looked up by name, so each one read here must be among those the
                // query returns.
                final String description = cursor.getString(cursor.getColumnIndex("filename"));
                attachmentView.filePath = cursor.getString(cursor.getColumnIndex("media_original"));
                attachmentView.mimeType = cursor.getString(cursor.getColumnIndex("media_mime_type"));
                final long size = cursor.getLong(cursor.getColumnIndex("media_size"));
                cursor.close();

                attachmentView.icon.setImageResource(attachmentView.getIconResource(attachmentView.filePath, attachmentView.mimeType));
                attachmentView.description.setText(description);

                // Formatter turns the byte count into a short, readable size, which is shown in
                // parentheses after the name.
                attachmentView.info.setText(
                    "(" + Formatter.formatShortFileSize(attachmentView.getContext(), size) + ")");

                // The view is made visible only after a row has been found and its fields applied.
                attachmentView.itemView.setVisibility(View.VISIBLE);
            }
            cursor.close();
        } else {
            attachmentView.icon.setImageDrawable(null);
            attachmentView.description.setText(null);
            attachmentView.info.setText(null);
            attachmentView.itemView.setVisibility(View.GONE);
        }
    }
}
