package de.timroes.swipetodismiss;

/**
 * Part of the swipe-to-dismiss list replacement: hides the undo popup after its delay, committing the
 * pending removals.
 */
class HideUndoRunnable implements Runnable {

	private final SwipeDismissList mList;

	HideUndoRunnable(SwipeDismissList list) {
		mList = list;
	}

	@Override
	public void run() {
		mList.commitPending();
	}
}
