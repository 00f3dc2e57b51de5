package com.obnonor.notes.fragment;

import android.os.Handler;
import android.os.Message;

class PlacesListHandler extends Handler {
	
	final PlacesList list;

	PlacesListHandler(PlacesList list) {
		this.list = list;
	}
	
	@Override
	public void handleMessage(Message msg) {
		// Message 0 is sent by the venue search when it starts and again after a successful
		// result.
		switch (msg.what) {
		case 0:
			// refresh the options menu when venue loading starts or stops
			if (list.getSherlockActivity() != null) {
				list.getSherlockActivity().invalidateOptionsMenu();
			}
			break;
		default:
			super.handleMessage(msg);
		}
	}
}
