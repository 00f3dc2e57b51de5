/*
 * Dismisses the dialog and, if the fragment is still attached, opens the store details page for
 * the package named in the market URI.
 */
package com.obnonor.notes.fragment;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.obnonor.notes.R;

class OpenSketchMarketListener implements DialogInterface.OnClickListener {
	
	final CatchDialogFragment fragment;
	
	OpenSketchMarketListener(CatchDialogFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The dialog closes first, so it is gone even when the fragment turns out to be detached.
		dialog.dismiss();
		if (fragment.getActivity() == null) {
			return;
		}
		Uri localUri = null;
		if ("google".equals("google")) {
			localUri = Uri.parse(
					"market://details?id=com.lorrebex.sketch.samsung");
		}
		if (localUri == null) {
			return;
		}
		try {
			fragment.getActivity().startActivity(
					new Intent("android.intent.action.VIEW", localUri));
		} catch (ActivityNotFoundException e) {
			Log.e(fragment.getString(R.string.app_name),
					"unable to view Catch Sketch details", 
					e);
		}
	}
}
