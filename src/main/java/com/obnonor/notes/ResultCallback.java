package com.obnonor.notes;

/** Interface to handle async results processing **/
public interface ResultCallback {

	/** Callback to handle a completed background operation **/
	public void onResult(boolean[] results);

}
