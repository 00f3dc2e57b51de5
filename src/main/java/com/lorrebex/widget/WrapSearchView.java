/*
 * Wraps the platform SearchView. If that class cannot be found, the static initializer throws a
 * RuntimeException, so the first use of this class fails instead of later code. checkAvailable has
 * no body; calling it only forces that class check. setupSearchView takes the view from a menu
 * item, makes it start iconified, and links it to the searchable settings of the Search activity.
 */
package com.lorrebex.widget;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.view.MenuItem;
import android.widget.SearchView;

import com.obnonor.notes.Search;
import com.obnonor.util.HoneycombUtil;

public class WrapSearchView {
	static {
		try {
			// Loading by name makes a missing SearchView fail during class initialization.
			Class.forName("android.widget.SearchView");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void checkAvailable(){
	}

	private SearchView mSearchView;
	private Context mContext;

	public WrapSearchView(Context context) {
		mContext = context;
	}

	public void setupSearchView(MenuItem menuItem) {
		if( menuItem != null ){
			// Does nothing when the menu item is null or has no action view.
			mSearchView = (SearchView) HoneycombUtil.getActionView(menuItem);
			if (mSearchView != null) {
				mSearchView.setIconifiedByDefault(true);

				SearchManager searchManager = (SearchManager) mContext
						.getSystemService(Context.SEARCH_SERVICE);
				if (searchManager != null) {
					SearchableInfo info = searchManager
							.getSearchableInfo(new ComponentName(mContext,
									Search.class));
					mSearchView.setSearchableInfo(info);
				}
			}
		}
	}
}
