package b.a.a;

import android.view.View;

/**
 * Part of the swipe-to-dismiss list replacement: the undo button undoes the pending removals.
 */
class UndoClickListener implements View.OnClickListener {

	private final f mList;

	UndoClickListener(f list) {
		mList = list;
	}

	@Override
	public void onClick(View v) {
		mList.undo();
	}
}
