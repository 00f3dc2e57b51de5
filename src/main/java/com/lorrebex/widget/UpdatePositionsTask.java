/*
 * Background task that sends an item id, its parent id and the positionAfter and positionBefore
 * values to the check items provider's swap-position uri. Afterward, on the main thread, it
 * reschedules pending note action 5 and saves the note.
 */
package com.lorrebex.widget;

import android.content.ContentValues;
import android.os.AsyncTask;

import com.obnonor.notes.provider.CheckItemsContract;

public class UpdatePositionsTask extends AsyncTask<Void, Void, Void> {

	/**
	 * One static lock shared by every instance makes these provider updates run one at a time.
	 */
	private static Object LOCK = new Object();
	
	private final CheckList checkList;
	private final long parentId;
	private final long itemId;
	private final long positionBefore;
	private final long positionAfter;
	
	/**
	 * The constructor takes positionAfter before positionBefore, so callers must follow that
	 * order.
	 */
	public UpdatePositionsTask(CheckList checkList, long parentId, long itemId, long positionAfter, long positionBefore) {
		this.checkList = checkList;
		this.parentId = parentId;
		this.itemId = itemId;
		this.positionBefore = positionBefore;
		this.positionAfter = positionAfter;
	}

	@Override
	protected Void doInBackground(Void... params) {
		synchronized (LOCK) {
			ContentValues values = new ContentValues(4);
			values.put("_id", itemId);
			values.put("parent_id", parentId);
			values.put("position_after", positionAfter);
			values.put("position_before", positionBefore);
			checkList.getContext().getContentResolver().update(
					CheckItemsContract.CHECKITEMS_SWAP_POSITION_URI,
					values, null, null);
			return null;
		}
	}
	
	@Override
	protected void onPostExecute(Void result) {
		onUpdateDone(result);
	}
	
	protected void onUpdateDone(Void result) {
		if(checkList.note != null) {
			// Cancelling first means repeated moves restart a single 5000 ms delay instead of
			// queueing several actions.
			checkList.note.cancelPendingAction(5);
			checkList.note.schedulePendingAction(5, 5000L);
		}
		checkList.saveNote();
	}

}
