package com.obnonor.notes.fragment;

import android.view.View;

import java.util.concurrent.TimeUnit;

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
	public void onClick(View v) {
		// Hidden first, so it cannot be tapped again while the leave task runs.
		v.setVisibility(View.INVISIBLE);
		
		UserLeaveStreamTask leaveTask = new UserLeaveStreamTask(manager.getActivity(), manager.resolveSpaceId(), streamId);
		leaveTask.execute(userId);
		Integer syncStatus = 0;
		try {
			// Waits at most 30 seconds. An exception or timeout leaves the status at 0.
			syncStatus = leaveTask.get(30, TimeUnit.SECONDS);
		}
		catch (Exception e) {
			//in case the task fails or hangs, syncStatus will still be zero and button will reappear as expected
		}
		
		// Only a status of 1 counts as success. The activity closes only when streamId and
		// spaceMode are both 1.
		if (syncStatus.intValue() == 1) {
			if (streamId == 1 && manager.spaceMode == 1) {
				manager.getActivity().finish();
			}
		}
		else {
			//button should only be hidden while task is running - on error it should reappear and allow another try
			v.setVisibility(View.VISIBLE);
		}
	}
}
