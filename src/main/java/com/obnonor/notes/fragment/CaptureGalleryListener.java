/*
 * Handles a click that picks the gallery in the camera-or-gallery capture dialog. It can first
 * store the gallery as the remembered photo capture choice. For a new note it starts the capture
 * through the host activity, and for an existing note it sends an intent that attaches the result
 * to that note. In both cases it then dismisses the dialog.
 */
package com.obnonor.notes.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;

import com.obnonor.notes.Notes;
import com.obnonor.notes.R;
import com.obnonor.notes.Search;
import com.obnonor.util.PreferenceUtils;

class CaptureGalleryListener implements View.OnClickListener {
    final CatchDialogFragment fragment;
    /**
     * Id of the note the picked image is attached to; any value of -1 or less means there is no
     * existing note.
     */
    final long noteId;

    CaptureGalleryListener(CatchDialogFragment fragment, long noteId) {
        this.fragment = fragment;
        this.noteId = noteId;
    }

    @Override
    public void onClick(View view) {
        // Nothing happens when the fragment is detached or when no dialog fragment is registered
        // under this tag.
        if (this.fragment.getActivity() != null && this.fragment.getFragmentManager() != null) {
            DialogFragment dialogFragment = (DialogFragment) this.fragment.getFragmentManager()
                    .findFragmentByTag("CAPTURE_CAMERA_GALLERY_DIALOG");
            if (dialogFragment != null) {
                Dialog dialog = dialogFragment.getDialog();
                if (dialog != null) {
                    CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.checkbox_remember);
                    // The preference is written only when the remember box exists and is ticked;
                    // if the dialog itself is gone this step is skipped, but the capture still
                    // starts.
                    if ((checkBox != null) && (checkBox.isChecked())) {
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.fragment.getActivity());
                        PreferenceUtils.putStringPreference(preferences,
                                this.fragment.getString(R.string.pref_key_photo_capture),
                                this.fragment.getString(
                                        R.string.noteprefs_camera_gallery_capture_gallery));
                    }
                }
                if (this.noteId <= -1L) {
                    // Only Notes and Search hosts are handled; under any other host no capture
                    // starts, but the dialog is still dismissed.
                    if ((this.fragment.getActivity() instanceof Notes)) {
                        ((Notes) this.fragment.getActivity()).startGalleryCapture();
                    } else if ((this.fragment.getActivity() instanceof Search)) {
                        ((Search) this.fragment.getActivity()).startGalleryCapture();
                    }
                } else {
                    Intent intent = new Intent("com.lorrebex.nova.Capture.action.GALLERY");
                    intent.putExtra("com.lorrebex.nova.Capture.extra.ATTACH_NOTE_ID",
                            this.noteId);
                    FragmentActivity activity = this.fragment.getActivity();
                    // The result comes back to the activity's onActivityResult with request code
                    // 2.
                    activity.startActivityForResult(intent, 2);
                }
                dialogFragment.dismiss();
            }
        }
    }
}
