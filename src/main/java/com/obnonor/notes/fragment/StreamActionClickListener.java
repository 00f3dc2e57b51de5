package com.obnonor.notes.fragment;

import android.view.View;

class StreamActionClickListener implements View.OnClickListener {
	final PeopleManager manager;
	final long streamId;
	final String userId;
	
	StreamActionClickListener (PeopleManager manager, long streamId, String userId) {
		this.manager = manager;
		this.streamId = streamId;
		this.userId = userId;
	}
	
	@Override
	public void onClick(final View v) {
		// Hidden first, so it cannot be tapped again while the leave task runs.
		v.setVisibility(View.INVISIBLE);
		
		// The result is handled once the task is done, so the tap doesn't wait for it.
		UserLeaveStreamTask leaveTask = new UserLeaveStreamTask(manager.getActivity(), manager.resolveSpaceId(), streamId) {
			@Override
			protected void onPostExecute(Integer syncStatus) {
				// Only a status of 1 counts as success. The activity closes only when streamId and
				// spaceMode are both 1, and when it hasn't gone in the meantime.
				if (syncStatus.intValue() == 1) {
					if (streamId == 1 && manager.spaceMode == 1 && manager.getActivity() != null) {
						manager.getActivity().finish();
					}
				}
				else {
					//button should only be hidden while task is running - on error it should reappear and allow another try
					v.setVisibility(View.VISIBLE);
				}
			}
		};
		leaveTask.execute(userId);
	}
}
