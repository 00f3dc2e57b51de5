package b.a.a;

/**
 * Part of the swipe-to-dismiss list replacement: hides the undo popup after its delay, committing the
 * pending removals.
 */
class HideUndoRunnable implements Runnable {

	private final f mList;

	HideUndoRunnable(f list) {
		mList = list;
	}

	@Override
	public void run() {
		mList.b();
	}
}
