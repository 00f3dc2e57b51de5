package com.actionbarsherlock.app;

import android.view.View;

/**
 * Stands for ActionBarSherlock's action bar (a replacement written from its callers): hands every
 * call on to the platform action bar of the activity.
 */
public class ActionBar {

	public static final int DISPLAY_USE_LOGO = android.app.ActionBar.DISPLAY_USE_LOGO;
	public static final int DISPLAY_SHOW_HOME = android.app.ActionBar.DISPLAY_SHOW_HOME;
	public static final int DISPLAY_HOME_AS_UP = android.app.ActionBar.DISPLAY_HOME_AS_UP;
	public static final int DISPLAY_SHOW_TITLE = android.app.ActionBar.DISPLAY_SHOW_TITLE;
	public static final int DISPLAY_SHOW_CUSTOM = android.app.ActionBar.DISPLAY_SHOW_CUSTOM;

	private final android.app.ActionBar mBar;

	ActionBar(android.app.ActionBar bar) {
		mBar = bar;
	}

	/** The Sherlock bar over the platform bar, or null when the activity has none. */
	static ActionBar wrap(android.app.ActionBar bar) {
		return bar == null ? null : new ActionBar(bar);
	}

	public void setDisplayOptions(int options) {
		mBar.setDisplayOptions(options);
	}

	public void setDisplayOptions(int options, int mask) {
		mBar.setDisplayOptions(options, mask);
	}

	public int getDisplayOptions() {
		return mBar.getDisplayOptions();
	}

	public void setCustomView(int resId) {
		mBar.setCustomView(resId);
	}

	public void setCustomView(View view) {
		mBar.setCustomView(view);
	}

	public View getCustomView() {
		return mBar.getCustomView();
	}

	public void setHomeButtonEnabled(boolean enabled) {
		mBar.setHomeButtonEnabled(enabled);
	}

	public void setTitle(int resId) {
		mBar.setTitle(resId);
	}

	public void setTitle(CharSequence title) {
		mBar.setTitle(title);
	}
}
