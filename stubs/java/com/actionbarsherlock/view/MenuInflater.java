package com.actionbarsherlock.view;

import android.content.Context;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;

/**
 * Stands for ActionBarSherlock's menu inflater (a replacement written from its callers): inflates a
 * menu resource into a Sherlock {@link Menu} through the platform inflater.
 */
public class MenuInflater {

	private final android.view.MenuInflater mInflater;

	public MenuInflater(Context context) {
		this(new android.view.MenuInflater(context));
	}

	public MenuInflater(android.view.MenuInflater inflater) {
		mInflater = inflater;
	}

	public void inflate(int menuRes, Menu menu) {
		mInflater.inflate(menuRes, ((MenuWrapper) menu).unwrap());
	}
}
