package com.obnonor.notes.fragment;

/**
 * Single no-argument notification, fired on dismissal.
 */
public interface DismissListener2 {
	void onDismiss();
}
