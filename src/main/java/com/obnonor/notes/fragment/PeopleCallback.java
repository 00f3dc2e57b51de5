/*
 * Reports that a people operation finished, or gives its error message.
 */
package com.obnonor.notes.fragment;

public interface PeopleCallback {
	public void onComplete();
	public void onError(String errorMessage);
}
