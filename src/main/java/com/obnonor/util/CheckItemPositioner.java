package com.obnonor.util;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.obnonor.notes.provider.CheckItemsContract;

/**
 * Moves a check item next to a neighbor by writing positions directly to the
 * database, renumbering all items of the note when no free position is left.
 * Changed items are marked as pending update.
 */
public class CheckItemPositioner {

	private static String[] POSITION_PROJECTION = { "_id", "position" };

	private final Context context;
	private final SQLiteDatabase database;
	private final long itemId;
	private final long afterId;
	private final long beforeId;

	private long noteId;

	/**
	 * Rows of the note are held in target order. After loadItems, slot index holds the moved item
	 * with its old position.
	 */
	long[] itemIds;
	long[] itemPositions;
	/**
	 * Target slot of the moved item. It stays -1 until loadItems finds it.
	 */
	private int index = -1;

	/**
	 * Creates a repositioner, ready to move the indicated item.
	 * @param noteId Note ID for the item repositioned, or -1 if not known.
	 * @param itemId Item to move.
	 * @param afterId Item the moved item is placed after, or -1.
	 * @param beforeId Item the moved item is placed before, or -1.
	 */
	public CheckItemPositioner(Context context, SQLiteDatabase database, long noteId, long itemId, long afterId, long beforeId) {
		this.context = context;
		this.database = database;
		this.noteId = noteId;
		this.itemId = itemId;
		this.afterId = afterId;
		this.beforeId = beforeId;
	}

	/**
	 * Moves the item and stores its new position.
	 */
	public void move() {
		// Only manage a transaction if the caller hasn't started one.
		boolean shouldManageTransaction = !database.inTransaction();

		try {
			// The lookup runs before any transaction begins, so a failure returns with nothing to
			// end.
			if (noteId < 0) {
				// If no note ID is provided, read it from the item.
				String testQuery = "_id = ? AND api_pending_op != 2";
				Cursor testCursor = database.query("checkitems", new String[] { "parent_id" }, testQuery, new String[] { Long.toString(itemId) }, null, null, null, "1");
				if (testCursor != null &&
					testCursor.moveToFirst()) {
					testCursor.moveToFirst();
					noteId = testCursor.getLong(0);
					testCursor.close();
				}
				else {
					if (testCursor != null) {
						testCursor.close();
					}
					Log.e("Catch", "Failed to find note id for checkitem: " + itemId);
					return;
				}
			}

			if (shouldManageTransaction) {
				database.beginTransaction();
			}

			// A false result still commits, because loadItems may already have renumbered the
			// note.
			if (!loadItems()) {
				if (shouldManageTransaction) {
					database.setTransactionSuccessful();
				}
				return;
			}


			// Preparations for calculating position value.
			long before = index == 0 ? 0 : itemPositions[index - 1];
			// The neighbors bound the free range. Below the first slot the bound is 0, and above
			// the last slot it is 0x0020000000000000 (2^53), so positions stay in [0, 2^53).
			long after = index >= itemPositions.length - 1 ? 0x0020000000000000l : itemPositions[index + 1];
			long position = -1l;


			// Don't do anything in the case that either position is negative, this means an inconsistent
			// state has been detected.
			if (itemPositions[index] >= 0 && before >= 0 && after >= 0) {
				// Handler for the normal case:
				if (after - before > 1) {
					// A gap over 1 leaves at least one unused value strictly between the
					// neighbors.
					position = CheckItemsContract.midpoint(before, after);
				}

				// If positions are ordered, but even spaces are not available, try to renormalize.
				else if (after > before) {
					// Here the neighbors are adjacent. Nearby items are shifted by one to
					// free a value, or -1 comes back.
					position = calculatePosition();
				}

				// Otherwise, there's a problem.
				else {
					Log.e("Catch", "Invalid neighbor positions: " + before + ", " + after);
				}
			}

			// Commit the item into the repositioned slot, renumbering if necessary.
			if (position >= 0) {

				long itemId = itemIds[index];
				ContentValues values = new ContentValues(2);
				values.put("api_pending_op", Integer.valueOf(1));
				values.put("position", Long.valueOf(position));
				String updateSelection = "_id = ? AND api_pending_op != 2";
				database.update("checkitems", values, updateSelection, new String[]{ Long.toString(itemId) });

                Uri itemUri = ContentUris.withAppendedId(CheckItemsContract.CHECKITEMS_URI, itemId);
                context.getContentResolver().notifyChange(itemUri, null);
			}
			else {
				// Any failure, including negative positions, spaces all items evenly in the loaded
				// order, with the moved item already in its target slot.
				renumberPositions(context, database, itemIds);
			}


			if (shouldManageTransaction) {
				database.setTransactionSuccessful();
			}
		}
		finally {
			// The transaction is not started yet when the note lookup fails.
			if (shouldManageTransaction && database.inTransaction()) {
				database.endTransaction();
			}
		}
	}

	/**
	 * Loads items into arrays for repositioning.
	 * @return True if the item can be positioned.
	 */
	boolean loadItems() {
		boolean success = true;

		String selection = "parent_id = ? AND api_pending_op != 2";
		// Ordered by position, then by created, so items with equal positions keep creation order.
		Cursor cursor = database.query("checkitems", POSITION_PROJECTION, selection, new String[] { Long.toString(noteId) }, null, null, "checkitems.position, checkitems.created");
		if (cursor != null &&
		    cursor.moveToFirst()) {
			itemIds = new long[cursor.getCount()];
			itemPositions = new long[cursor.getCount()];
			int idColumnIndex = cursor.getColumnIndex("_id");
			int positionColumnIndex = cursor.getColumnIndex("position");
			long selectedItemPosition = -1;

			// This loop builds the target order. For example, with A(10), B(20), C(30) and C moved
			// after A: A goes to 0, slot 1 is reserved, B goes to 2 and C is skipped. That gives
			// A, C, B with positions 10, 30, 20 and index 1.
			for (int cursorPos = 0, arrayPos = 0; cursorPos < cursor.getCount(); ++cursorPos) {
				cursor.moveToPosition(cursorPos);
				long currentItemId = cursor.getLong(idColumnIndex);
				long currentItemPosition = cursor.getLong(positionColumnIndex);

				// A match on beforeId reserves the slot ahead of that item.
				if (currentItemId == beforeId) {
					index = arrayPos;
					++arrayPos;
				}
				// When a neighbor is given, the moved item is left out here and
				// put into the target slot below with its old position.
				if (currentItemId == itemId && 
					(afterId >= 0 || beforeId >= 0)) {
					selectedItemPosition = currentItemPosition;
				}
				else if (arrayPos < itemIds.length) {
					itemIds[arrayPos] = currentItemId;
					itemPositions[arrayPos] = currentItemPosition;

					if (currentItemId == afterId) {
						++arrayPos;
						index = arrayPos;
					}
					++arrayPos;
				}
			}

			// Without after/before the item must already be last, otherwise renumber.
			if (beforeId < 0 && afterId < 0) {
				// Without neighbors the item is not skipped, so the arrays hold the current order.
				// If the item is not last, all items are renumbered in that order and false is
				// returned.
				if (itemIds[itemIds.length - 1] != itemId) {
					renumberPositions(context, database, itemIds);
					success = false;
				}
				else {
					index = itemIds.length - 1;
				}
			}

			// Put the moved item into the target slot.
			else if (index >= 0 && selectedItemPosition >= 0) {
				itemIds[index] = itemId;
				itemPositions[index] = selectedItemPosition;
			}
			else {
				// Reached when a neighbor or the moved item is missing, or the moved item's
				// position is negative.
				Log.e("Catch", "Failed to correctly swap positions when reading positions for note: " + noteId);
				success = false;
			}
			
		}
		else {
			Log.e("Catch", "Failed to read check items for note: " + noteId);
			success = false;
		}
		if (cursor != null) {
			cursor.close();
		}

		return success;
	}


	// --- Actual work of repositioning items ---

	/**
	 * Invalid means that some item will sort position lower than another, leading
	 * to a situation where the item order will not be preserved after sort.
	 * @return True if the positions will be ordered after sort, assuming the item was moved.
	 */
	private boolean isOrdered() {
		// Positions must rise strictly. Comparisons touching the slot at index are skipped, since
		// that slot still holds the old position.
		boolean ordered = true;
		long previousItem = itemPositions[0];

		for (int itemIndex = 1 ; itemIndex < itemPositions.length; ++itemIndex) {
			long currentItem = itemPositions[itemIndex];
			if (currentItem > previousItem || 
				itemIndex - 1 == index ||
				itemIndex == index) {
				previousItem = currentItem;
			}
			else {
				ordered = false;
				break;
			}
		}

		return ordered;
	}

	/**
	 * @return Position value of this item.
	 */
	long calculatePosition() {

		if (!isOrdered()) {
			return -1;
		}


		// Count the items that must shift to open a gap after the item.
		int insertInFutureCount = Integer.MAX_VALUE;
		if (index < itemPositions.length - 1) {
			long lastPosition = itemPositions[index + 1];
			for (int afterIndex = index + 1; afterIndex < itemPositions.length; ++afterIndex) {
				long currentItemPosition;
				if (afterIndex + 1 < itemPositions.length) {
					currentItemPosition = itemPositions[afterIndex + 1];
				}
				else if (lastPosition < 0x0020000000000000l) {
					insertInFutureCount = afterIndex - index;
					break;
				}
				else {
					return -1;
				}
				if (currentItemPosition - lastPosition > 1) {
					insertInFutureCount = afterIndex - index;
					break;
				}
				lastPosition = currentItemPosition;
			}
		}

		// Count the items that must shift to open a gap before the item.
		int insertInPastCount = Integer.MAX_VALUE;
		if (index > 0) {
			long lastPosition = itemPositions[index - 1];
			for (int afterIndex = index - 1; afterIndex >= 0; --afterIndex) {
				long currentItemPosition;
				if (afterIndex - 1 >= 0) {
					currentItemPosition = itemPositions[afterIndex - 1];
				}
				else if (lastPosition > 0) {
					insertInPastCount = index - afterIndex;
					break;
				}
				else {
					return -1;
				}
				if (lastPosition - currentItemPosition > 1) {
					insertInPastCount = index - afterIndex;
					break;
				}
				lastPosition = currentItemPosition;
			}
		}

		// Gives up when even the cheaper side would move more than half the items, e.g. a count of
		// 3 with 5 items.
		if (Math.min(insertInPastCount, insertInFutureCount) > itemPositions.length / 2) {
			return -1;
		}
		// Ties shift downward. For example, with positions 10, [old], 11, 12, 15 and index 1,
		// upward needs 2 moves and downward needs 1, so 10 becomes 9 and the item takes 10.
		if (insertInFutureCount < insertInPastCount) {
			shiftPositions(index + 1, index + insertInFutureCount, 1);
			// itemPositions still holds the values from before the shift, so the neighbor's old
			// position is now free.
			return itemPositions[index + 1];
		}
		else {
			shiftPositions(index - insertInPastCount, index - 1, -1);
			return itemPositions[index - 1];
		}
	}

	/**
	 * Writes position plus shift for slots firstIndex to lastIndex inclusive and marks them
	 * pending. The arrays themselves are not updated.
	 */
	void shiftPositions(int firstIndex, int lastIndex, long shift) {

		ContentValues values = new ContentValues(2);
		values.put("api_pending_op", Integer.valueOf(1));

		for (int index = firstIndex; index <= lastIndex; ++index) {
			long currentItemId = itemIds[index];

			values.put("position", Long.valueOf(itemPositions[index] + shift));
			String selection = "_id = ? AND api_pending_op != 2";
			database.update("checkitems", values, selection, new String[]{ Long.toString(currentItemId) });
		}

		for (int index = firstIndex; index <= lastIndex; ++index) {
			long currentItemId = itemIds[index];
			Uri itemUri = ContentUris.withAppendedId(CheckItemsContract.CHECKITEMS_URI, currentItemId);
			context.getContentResolver().notifyChange(itemUri, null);			
		}

	}

	public static void renumberPositions(Context context, SQLiteDatabase database, long[] itemIds) {
		// Wrap in transaction if not already in one.
		boolean shouldCommitTransaction = !database.inTransaction();
		try {
			if (shouldCommitTransaction) {
				database.beginTransaction();
			}

			String[] selectionArgs = new String[1];
			ContentValues values = new ContentValues(2);
			values.put("api_pending_op", Integer.valueOf(1));

			// Spaces n items evenly below 2^53. With 3 items the space is 2^51, giving 2^51, 2^52
			// and 3·2^51.
			long space = 0x0020000000000000l / (itemIds.length +  1L);
			for (int itemIndex = 0; itemIndex < itemIds.length; ++itemIndex) {
				long currentItemId = itemIds[itemIndex];
				values.put("position", Long.valueOf((itemIndex + 1L) * space));
				selectionArgs[0] = String.valueOf(currentItemId);
				String selection = "_id = ? AND api_pending_op != 2";
				database.update("checkitems", values, selection, selectionArgs);
			}

			if (shouldCommitTransaction) {
				database.setTransactionSuccessful();
			}
		}
		finally {
			if (shouldCommitTransaction) {
				database.endTransaction();
			}
		}


		// Notifications go out only after this method's own transaction, if any, has ended.
		for (int itemIndex = 0; itemIndex < itemIds.length; ++itemIndex) {
			long currentItemId = itemIds[itemIndex];
			Uri itemUri = ContentUris.withAppendedId(CheckItemsContract.CHECKITEMS_URI, currentItemId);
			context.getContentResolver().notifyChange(itemUri, null);
		}


    	EasyTracker.getInstance().setContext(context);
    	EasyTracker.getTracker().sendEvent("Notes", "Checklists", "RenumberPositions", Long.valueOf(0L));
	}
}
