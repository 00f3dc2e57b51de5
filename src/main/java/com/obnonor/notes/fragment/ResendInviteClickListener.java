package com.obnonor.notes.fragment;

import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.obnonor.notes.R;

/**
 * Resends a pending invite. The address comes from the clicked view's tag, which must be a String.
 */
class ResendInviteClickListener implements View.OnClickListener {
	final PeopleManager manager;
	
	ResendInviteClickListener(PeopleManager manager) {
		this.manager = manager;
	}
	
	@Override
	public void onClick(final View v) {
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
				// The hosting activity must implement PeopleCallback, or this cast throws. The
				// button follows the task's result once it is done, so the tap doesn't wait for it.
				InviteSendTask inviteTask = new InviteSendTask(manager.getActivity(),
						(PeopleCallback) manager.getActivity(), manager.resolveSpaceId(),
								"email", manager.metrics) {
					@Override
					protected void onPostExecute(Integer resendStatus) {
						super.onPostExecute(resendStatus);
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
				};
				inviteTask.reinvite = true;
				inviteTask.execute((String) v.getTag());
			}
			else {
				Toast.makeText(manager.getActivity(), R.string.toast_no_network, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
