package de.timroes.swipetodismiss;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Part of the swipe-to-dismiss list replacement: when a swiped row has slid out, hands it to the list
 * to be removed.
 */
class SwipeEndListener extends AnimatorListenerAdapter {

	private final SwipeDismissList mList;
	private final View mRow;
	private final int mPosition;

	SwipeEndListener(SwipeDismissList list, View row, int position) {
		mList = list;
		mRow = row;
		mPosition = position;
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		mRow.animate().setListener(null);
		mList.dismissed(mRow, mPosition);
	}
}
