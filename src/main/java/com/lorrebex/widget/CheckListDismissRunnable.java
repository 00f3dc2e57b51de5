/*
 * Runnable that commits the list's pending deletions, but only while its undo popup is still
 * showing.
 */
package com.lorrebex.widget;

class CheckListDismissRunnable implements Runnable {

	final CheckList checkList;
	
	CheckListDismissRunnable(CheckList checkList){
		this.checkList = checkList;
	}

	@Override
	public void run() {
		if(checkList.undoPopup.isShowing()) {
			checkList.commitPendingDeletes();
		}
	}
}
