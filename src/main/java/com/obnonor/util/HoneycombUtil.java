package com.obnonor.util;

import android.view.MenuItem;
import android.view.View;

/**
 * Calls of API level 11 (Honeycomb), kept in their own class so older platforms never load them.
 */
public class HoneycombUtil {

	public static View getActionView(MenuItem menuItem) {
		return menuItem.getActionView();
	}
}
