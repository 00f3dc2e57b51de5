package com.obnonor.notes.fragment;

import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.obnonor.notes.R;

import java.util.concurrent.TimeUnit;

/**
 * Resends a pending invite. The address comes from the clicked view's tag, which must be a String.
 */
class ResendInviteClickListener implements View.OnClickListener {
	final PeopleManager manager;
	
	ResendInviteClickListener(PeopleManager manager) {
		this.manager = manager;
	}
	
	@Override
	public void onClick(View v) {
		if (manager.getActivity() != null) {
			//check for active network
			final ConnectivityManager connectivityManager = (ConnectivityManager) 
					manager.getActivity().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
			// Without a connected active network, only a toast is shown and no task starts.
			if (connectivityManager != null && 
					(connectivityManager.getActiveNetworkInfo() != null 
					&& connectivityManager.getActiveNetworkInfo().isConnected())) {
				//disable button
				v.setEnabled(false);
				// The hosting activity must implement PeopleCallback, or this cast throws.
				InviteSendTask inviteTask = new InviteSendTask(manager.getActivity(),
						(PeopleCallback) manager.getActivity(), manager.resolveSpaceId(),
								"email", manager.metrics);
				inviteTask.reinvite = true;
				inviteTask.execute((String) v.getTag());
				Integer resendStatus = 0;
				try {
					// Waits at most 30 seconds. A failure or timeout leaves the status at 0, which
					// re-enables the button.
					resendStatus = inviteTask.get(30, TimeUnit.SECONDS);
				}
				catch (Exception e) {
					//in case the task fails or hangs, resendStatus will still be zero and button will be enabled again
				}
				
				// On success the button stays disabled and shows the resent text, so the same
				// invite can't be resent from it.
				if (resendStatus.intValue() == 1) {
					//let user know invite was resent
					((Button) v).setText(R.string.stream_settings_contributor_button_resend_invite_success);
				}
				else {
					//button should only be disabled while task is running - on error it should reappear and allow another try
					v.setEnabled(true);
				}
			}
			else {
				Toast.makeText(manager.getActivity(), R.string.toast_no_network, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
