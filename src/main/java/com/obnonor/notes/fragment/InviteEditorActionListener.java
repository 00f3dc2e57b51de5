/*
 * Makes the keyboard's Send action on the invite field act like a tap on the send-invite button,
 * after first hiding the soft keyboard.
 */
package com.obnonor.notes.fragment;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

class InviteEditorActionListener implements TextView.OnEditorActionListener {
	final PeopleManager manager;
	
	InviteEditorActionListener(PeopleManager manager) {
		this.manager = manager;
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_SEND) {
			//close soft keyboard
			InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			//send invite
			manager.onClick(manager.sendInviteButton);
			// Returning true marks the action as consumed; any other action returns false so the
			// editor's default handling still runs.
			return true;
		}
		return false;
	}
}
