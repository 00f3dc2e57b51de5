/*
 * Thin wrapper that passes calls on to the platform ActionBar while exposing its own Tab,
 * TabListener and OnNavigationListener types. The static initializer loads the ActionBar class and
 * throws if it cannot. Touching this class, for example through checkAvailable, therefore fails
 * during class initialization on devices without it. Tab wraps a platform tab, and its listener
 * adapter maps platform callbacks back to wrapper tabs. A callback for its own tab gets the same
 * wrapper; any other tab gets a fresh one.
 */
package com.obnonor.notes;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.graphics.drawable.Drawable;
import android.widget.SpinnerAdapter;

/**
 * Wrapper around selected methods of the ActionBar class.
 * Loading this class fails on devices without ActionBar.
 */
public class WrapActionBar {
	private ActionBar mActionBar;
	private OnNavigationListener mNavigationListener;

	static {
		try {
			// A ClassNotFoundException is rethrown here; thrown from a static initializer, it
			// reaches the first user of the class as an ExceptionInInitializerError.
			Class.forName("android.app.ActionBar");
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * This method has no effect other than initializing the class.
	 * This is used to throw class initialization warnings if used
	 * on legacy devices.
	 */
	public static void checkAvailable() {
		// Calling any static method forces the static initializer above to run.
		return;
	}

    public WrapActionBar(Activity a) {
    	// Every later method calls through this reference, so it must be the activity's live
    	// action bar.
    	mActionBar = a.getActionBar();
    }

	public void setDisplayUseLogoEnabled(boolean showIcon) {
		mActionBar.setDisplayUseLogoEnabled(showIcon);
	}
	
	public void setDisplayHomeAsUpEnabled(boolean homeAsUp) {
		mActionBar.setDisplayHomeAsUpEnabled(homeAsUp);
	}
	
	public void setTitle(int resId) {
		mActionBar.setTitle(resId);
	}
	
	public void setSubtitle(int resId) {
		mActionBar.setSubtitle(resId);
	}
	
	public void setTitle(CharSequence title) {
		mActionBar.setTitle(title);
	}
	
	public void setSubtitle(CharSequence subtitle) {
		mActionBar.setSubtitle(subtitle);
	}
	
	public void setBackgroundDrawable(Drawable background) {
		mActionBar.setBackgroundDrawable(background);
	}
	
	public void setNavigationMode(int mode) {
		mActionBar.setNavigationMode(mode);
	}

	public void setSelectedNavigationItem(int position) {
		mActionBar.setSelectedNavigationItem(position);
	}
	
	public int getSelectedNavigationIndex() {
		return mActionBar.getSelectedNavigationIndex();
	}
	
	public void setListNavigationCallbacks(SpinnerAdapter adapter,
			final OnNavigationListener callback) {
		// The adapter reads this field on each callback, so a later call replaces the target for
		// earlier adapters too.
		mNavigationListener = callback;
		mActionBar.setListNavigationCallbacks(adapter,
				new ActionBar.OnNavigationListener() {
					public boolean onNavigationItemSelected(int itemPosition, long itemId) {
						return mNavigationListener.onNavigationItemSelected(itemPosition, itemId);
					}
		});
	}

	/**
	 * Creates a Tab object with a null tab listener.
	 */
	public Tab newTab() {
    	return new Tab(mActionBar);
    }
    
    public void addTab(Tab tab) {
    	mActionBar.addTab(tab.mTab);
    }
    
    public void addTab(Tab tab, int position) {
    	mActionBar.addTab(tab.mTab, position);
    }

	public interface TabListener {
        public void onTabReselected(Tab tab);
		public void onTabSelected(Tab tab);
		public void onTabUnselected(Tab tab);
    }
    
    public interface OnNavigationListener {
		boolean onNavigationItemSelected(int itemPosition, long itemId);
    }

    /**
     * A non-static inner class, so each instance belongs to an enclosing WrapActionBar; newTab()
     * creates it from the wrapped bar.
     */
    public class Tab {
    	protected ActionBar.Tab mTab;
    	protected TabListener mListener;

    	public Tab(ActionBar actionBar) {
    		mTab = actionBar.newTab();
    		mListener = null;
    	}

    	public Tab(ActionBar.Tab tab) {
    		mTab = tab;
    		mListener = null;
    	}

    	public Tab setText(int resId) {
    		mTab.setText(resId);
    		return this;
    	}

    	public Tab setText(CharSequence text) {
    		mTab.setText(text);
    		return this;
    	}

    	public Tab setTabListener(final TabListener listener) {
    		mListener = listener;
			mTab.setTabListener(new ActionBar.TabListener() {
				public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
					// An identity match returns this wrapper, so listeners can compare tabs by
					// reference; other platform tabs get a new wrapper with no listener.
					mListener.onTabUnselected(tab == mTab ? Tab.this : new Tab(tab));
				}
				
				public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
					mListener.onTabSelected(tab == mTab ? Tab.this : new Tab(tab));
				}
				
				public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
					mListener.onTabReselected(tab == mTab ? Tab.this : new Tab(tab));
				}
			});
			return this;
    	}
    }

}
