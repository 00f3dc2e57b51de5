package com.mobeta.android.dslv;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Part of the drag-sort list replacement ({@link DragSortListView}): the touch controller, set as the list's touch
 * listener. A row is picked up by its handle (the view with the id given to {@link #setDragHandleId(int)}, else
 * the whole row): after a long press (drag start mode 2) or, in any other mode, as soon as the
 * finger moves; an up/down move sorts it (when sorting is on), a sideways move flings it (when
 * removing is on).
 */
public class DragSortController implements View.OnTouchListener {

	/** Drag start mode: a row is picked up by a long press. */
	static final int ON_LONG_PRESS = 2;

	private final DragSortListView mList;
	private final GestureDetector mDetector;
	private final int mTouchSlop;
	private int mHandleId;
	private boolean mSortEnabled = true;
	private boolean mRemoveEnabled;
	private int mDragInitMode;
	private int mHitPos = -1;
	private int mDownX;
	private int mDownY;
	private int mItemX;
	private int mItemY;

	public DragSortController(DragSortListView list) {
		mList = list;
		mDetector = new GestureDetector(list.getContext(), new LongPressStarter(this));
		mTouchSlop = ViewConfiguration.get(list.getContext()).getScaledTouchSlop();
	}

	/** Sets the id of the view in each row that picks the row up. */
	public void setDragHandleId(int handleId) {
		mHandleId = handleId;
	}

	/** Turns sorting by dragging on or off. */
	public void setSortEnabled(boolean enabled) {
		mSortEnabled = enabled;
	}

	/** Turns removing by flinging on or off. */
	public void setRemoveEnabled(boolean enabled) {
		mRemoveEnabled = enabled;
	}

	/** Sets how a drag starts: 2 on a long press, else on moving. */
	public void setDragInitMode(int mode) {
		mDragInitMode = mode;
	}

	/** Sets the remove mode; in every mode a row flung sideways is removed. */
	public void setRemoveMode(int mode) {
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		if (!mList.isDragEnabled() || mList.mDragState != 0) {
			return false;
		}
		if (mDragInitMode == ON_LONG_PRESS) {
			mDetector.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = (int) ev.getX();
			mDownY = (int) ev.getY();
			mHitPos = hitPosition(mDownX, mDownY);
			break;
		case MotionEvent.ACTION_MOVE:
			if (mHitPos >= 0 && mDragInitMode != ON_LONG_PRESS) {
				int dx = (int) ev.getX() - mDownX;
				int dy = (int) ev.getY() - mDownY;
				if (Math.abs(dy) > mTouchSlop && Math.abs(dy) >= Math.abs(dx) && mSortEnabled) {
					startDrag(DragSortListView.DRAG_POS_Y | DragSortListView.DRAG_NEG_Y);
				} else if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy) && mRemoveEnabled) {
					startDrag(DragSortListView.DRAG_POS_X | DragSortListView.DRAG_NEG_X);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mHitPos = -1;
			break;
		default:
			break;
		}
		return false;
	}

	/** Picks up the pressed row to sort it, when sorting is on. */
	void onLongPress() {
		if (mHitPos >= 0 && mSortEnabled && mList.mDragState == 0) {
			mList.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
			startDrag(DragSortListView.DRAG_POS_Y | DragSortListView.DRAG_NEG_Y);
		}
	}

	private void startDrag(int flags) {
		if (mList.startDrag(mHitPos, flags, mDownX - mItemX, mDownY - mItemY)) {
			mHitPos = -1;
		}
	}

	/** The adapter position of the row whose handle is at x, y, or -1. */
	private int hitPosition(int x, int y) {
		int listPos = mList.pointToPosition(x, y);
		int pos = listPos - mList.getHeaderViewsCount();
		if (listPos == DragSortListView.INVALID_POSITION || pos < 0 || pos >= mList.getCount() - mList.getHeaderViewsCount()
				- mList.getFooterViewsCount()) {
			return -1;
		}
		View row = mList.getChildAt(listPos - mList.getFirstVisiblePosition());
		if (row == null) {
			return -1;
		}
		View handle = mHandleId == 0 ? null : row.findViewById(mHandleId);
		if (handle != null && handle != row) {
			Rect hit = new Rect();
			handle.getHitRect(hit);
			for (View p = (View) handle.getParent(); p != row && p != null; p = (View) p.getParent()) {
				hit.offset(p.getLeft(), p.getTop());
			}
			hit.offset(row.getLeft(), row.getTop());
			if (!hit.contains(x, y)) {
				return -1;
			}
		}
		mItemX = row.getLeft();
		mItemY = row.getTop();
		return pos;
	}
}
