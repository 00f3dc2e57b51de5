/*
 * When the dialog appears, places the given drawable resource above the dialog's message text,
 * with padding taken from a dimension resource.
 */
package com.obnonor.notes.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.obnonor.notes.R;

class DialogIconOnShowListener implements DialogInterface.OnShowListener {
        
    final CatchDialogFragment fragment;
    		
    final AlertDialog dialog;
    		
    final int iconResId;
    		
    DialogIconOnShowListener(CatchDialogFragment fragment, AlertDialog dialog, int iconResId) {
        this.fragment = fragment;
        this.dialog = dialog;
        this.iconResId = iconResId;
    }

	@Override
	public void onShow(DialogInterface paramDialogInterface) {
		// A detached fragment cannot supply resources, so the icon is left off in that case.
		if (fragment.getActivity() == null) {
			return;
		}
		TextView textView = 
				(TextView) dialog.findViewById(
						android.R.id.message);
		if (textView != null) {
			textView.setCompoundDrawablePadding(
					fragment.getResources()
					.getDimensionPixelSize(
							R.dimen.generic_info_dialog_drawable_padding));
			// Arguments are left, top, right and bottom, so the icon sits above the text; a zero
			// means no drawable on that side.
			textView.setCompoundDrawablesWithIntrinsicBounds(
					0, iconResId, 0, 0);
		}
	}
}
