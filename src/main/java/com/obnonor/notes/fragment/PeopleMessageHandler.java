package com.obnonor.notes.fragment;

import android.os.Handler;
import android.os.Message;

/**
 * The no-argument Handler constructor binds it to the looper of the creating thread.
 */
class PeopleMessageHandler extends Handler {
	final PeopleManager manager;
	
	PeopleMessageHandler(PeopleManager manager) {
		super();
		this.manager = manager;
	}
	
	@Override
	public void handleMessage(Message msg) {
		//messages the manager doesn't handle go to the default handler
		if (!manager.handleSpaceSelection(msg)) {
			super.handleMessage(msg);
		}
	}
}
