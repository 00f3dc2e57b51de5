/*
 * Click handler that restores the list's pending deletions by calling undoPendingDeletes on the
 * shared CheckList.
 */
package com.lorrebex.widget;

import android.view.View;

class CheckListClickListener implements View.OnClickListener {

	final CheckList checkList;
	
	CheckListClickListener(CheckList checkList){
		this.checkList = checkList;
	}

	@Override
	public void onClick(View v) {
		checkList.undoPendingDeletes();
	}

}
