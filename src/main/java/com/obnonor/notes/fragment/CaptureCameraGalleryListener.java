/*
 * Handles the camera choice in the capture dialog that carries the tag
 * CAPTURE_CAMERA_GALLERY_DIALOG. It first stores camera as the remembered photo-capture choice if
 * the user asked for that, then starts a camera capture, and finally dismisses that dialog. With a
 * note id of 0 or more, the capture is launched as an intent that attaches the photo to that note.
 * With -1 or lower, the hosting Notes or Search activity starts its own capture.
 */
package com.obnonor.notes.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;

import com.obnonor.notes.Notes;
import com.obnonor.notes.R;
import com.obnonor.notes.Search;
import com.obnonor.util.PreferenceUtils;

class CaptureCameraGalleryListener implements View.OnClickListener {
    final CatchDialogFragment fragment;
    final long noteId;
    CaptureCameraGalleryListener(CatchDialogFragment fragment, long noteId) {
        this.fragment = fragment;
        this.noteId = noteId;
    }

    @Override
    public void onClick(View v) {
        if (this.fragment.getActivity() != null && this.fragment.getFragmentManager() != null) {
            // The dialog is found by its tag, not through a held reference. If no fragment has
            // that tag, nothing is saved, started or dismissed.
            DialogFragment dialog = (DialogFragment) this.fragment.getFragmentManager().findFragmentByTag("CAPTURE_CAMERA_GALLERY_DIALOG");
            if (dialog != null) {
                Dialog d = dialog.getDialog();
                if (d != null) {
                    CheckBox checkBox = (CheckBox) d.findViewById(R.id.checkbox_remember);
                    if (checkBox != null) {
                        // Only a checked box writes the preference, so an unchecked box keeps
                        // whatever capture choice was stored before.
                        if (checkBox.isChecked() && this.fragment.getActivity() != null) {
                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.fragment.getActivity());
                            PreferenceUtils.putStringPreference(pref, this.fragment.getString(R.string.pref_key_photo_capture), this.fragment.getString(R.string.noteprefs_camera_gallery_capture_camera));
                        }
                    }
                }
                // Example: noteId 0 takes this branch and sends the attach extra with the value 0.
                // noteId -1 falls through to the activity's own startCameraCapture.
                if (noteId > -1) {
                    Intent capture = new Intent("com.lorrebex.nova.Capture.action.CAMERA");
                    capture.putExtra("com.lorrebex.nova.Capture.extra.ATTACH_NOTE_ID", noteId);
                    // This is the request code the activity's onActivityResult receives for this
                    // capture.
                    int result = 2;
                    if (this.fragment.getActivity() instanceof Search) {
                        result = 2;
                    }
                    this.fragment.getActivity().startActivityForResult(capture, result);
                } else if (this.fragment.getActivity() instanceof Notes) {
                    Notes n = (Notes) this.fragment.getActivity();
                    n.startCameraCapture();
                } else if (this.fragment.getActivity() instanceof Search) {
                    ((Search) this.fragment.getActivity()).startCameraCapture();
                }
                // This runs after every branch, so the dialog closes even when the activity is
                // neither Notes nor Search and no capture starts.
                dialog.dismiss();
            }
        }
    }
}
