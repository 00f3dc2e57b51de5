/*
 * Runnable that records, in the default shared preferences, that checklist item reordering has
 * been performed by setting a boolean flag to true.
 */
package com.lorrebex.widget;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obnonor.util.PreferenceUtils;

class CheckListReorderRunnable implements Runnable {

	final CheckList checkList;
	
	CheckListReorderRunnable(CheckList checkList){
		this.checkList = checkList;
	}

	@Override
	public void run() {
		// Skipped when the list has no context, since the preferences cannot be reached without
		// one.
		if (checkList.getContext() != null) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(
					checkList.getContext());
			PreferenceUtils.putBooleanPreference(sp, 
					"preferences_checkitem_reordering_performed", true);
		}
	}
}
