package com.obnonor.notes.fragment;

/**
 * Single no-argument notification, fired when the iris-out animation has ended.
 */
public interface IrisOutListener {
	void onDismiss();
}
