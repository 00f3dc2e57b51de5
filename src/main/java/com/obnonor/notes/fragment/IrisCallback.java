/*
 * Notified when an iris animation has finished and its backdrop has been reset.
 */
package com.obnonor.notes.fragment;

public interface IrisCallback {

	void onFinished();

}
