package de.timroes.swipetodismiss;

import android.view.View;

/**
 * Part of the swipe-to-dismiss list replacement: the undo button undoes the pending removals.
 */
class UndoClickListener implements View.OnClickListener {

	private final SwipeDismissList mList;

	UndoClickListener(SwipeDismissList list) {
		mList = list;
	}

	@Override
	public void onClick(View v) {
		mList.undo();
	}
}
