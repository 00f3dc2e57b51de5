/*
 * Starts a photo attachment for the current note, choosing camera, gallery or a dialog from the
 * saved photo-capture preference, and logs an Attach Photo event.
 */
package com.obnonor.notes.fragment;

import android.content.Intent;
import android.view.View;

import com.obnonor.notes.R;
import com.obnonor.notes.Search;
import com.obnonor.notes.preferences.NotePreferencesController;

class AttachPhotoClickListener implements View.OnClickListener {
        final Note note;

        AttachPhotoClickListener(Note note) {
            this.note = note;
        }

        @Override
        public void onClick(View v) {
            note.beginAttach(true);
            // Past beginAttach, nothing happens when the fragment is detached or noteId is
            // negative, so no event is logged either.
            if (note.getActivity() != null && note.noteId > -1) {
                String cameraGalleryPref = NotePreferencesController.getPhotoCapturePref(note.getActivity());
                // Both capture intents carry the note id and use request code 2, whatever the host
                // activity is.
                if (cameraGalleryPref.equals(note.getString(R.string.noteprefs_camera_gallery_capture_camera))) {
                    final Intent i = new Intent("com.lorrebex.nova.Capture.action.CAMERA");
                    i.putExtra("com.lorrebex.nova.Capture.extra.ATTACH_NOTE_ID", note.noteId);
                    note.getActivity().startActivityForResult(i, note.getActivity() instanceof Search ? 2 : 2);
                } else if (cameraGalleryPref.equals(note.getString(R.string.noteprefs_camera_gallery_capture_gallery))) {
                    final Intent i = new Intent("com.lorrebex.nova.Capture.action.GALLERY");
                    i.putExtra("com.lorrebex.nova.Capture.extra.ATTACH_NOTE_ID", note.noteId);
                    note.getActivity().startActivityForResult(i, note.getActivity() instanceof Search ? 2 : 2);
                } else {
                    // Any other preference value shows CatchDialogFragment 19, with the note id
                    // under note_id in its arguments.
                    CatchDialogFragment catchDialogFragment = CatchDialogFragment.newInstance(19);
                    catchDialogFragment.getArguments().putLong("note_id", note.noteId);
                    // show can throw IllegalStateException once the fragment manager has saved its
                    // state, and then no dialog appears.
                    try{
                        catchDialogFragment.show(note.getFragmentManager(),"CAPTURE_CAMERA_GALLERY_DIALOG");
                    } catch (IllegalStateException ise) {
                    }
                }
                if (note.metrics != null) {
                    note.metrics.trackEvent(

                                      "Attach Photo", null);
                }
            }
        }
    }
