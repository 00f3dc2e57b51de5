package com.mobeta.android.dslv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * Replacement of the drag-sort list (written from its callers, called members only): a ListView
 * whose rows can be dragged to a new place or flung sideways to be removed. A drag is started by its
 * touch controller ({@link DragSortController}); the row then floats under the finger (drawn by the list) and on
 * release the drop, remove and drag listeners are told. Positions are adapter positions (headers
 * not counted).
 */
public class DragSortListView extends ListView {

	/** Drag flags: a sideways drag (flinging away) and an up/down drag (sorting). */
	static final int DRAG_POS_X = 0x1;
	static final int DRAG_NEG_X = 0x2;
	static final int DRAG_POS_Y = 0x4;
	static final int DRAG_NEG_Y = 0x8;

	private static final int IDLE = 0;
	private static final int DRAGGING = 4;

	/** The floating view while a row is dragged, else null. */
	protected View mFloatView;
	/** Where the floating view's top left corner is, in list coordinates. */
	protected Point mFloatLoc = new Point();
	/** The drag state: 0 when no row is dragged. */
	protected int mDragState = IDLE;

	private DropListener mDropListener;
	private DragListener mDragListener;
	private RemoveListener mRemoveListener;
	private SimpleFloatViewManager mFloatViewManager;

	private int mSrcPos;
	private int mFloatPos;
	private int mDragFlags;
	private int mDeltaX;
	private int mDeltaY;
	private int mFloatViewHeight;
	private View mHiddenRow;
	private VelocityTracker mVelocityTracker;
	private final int mMinFlingVelocity;

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMinFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity() * 8;
	}

	public void setDropListener(DropListener listener) {
		mDropListener = listener;
	}

	public void setDragListener(DragListener listener) {
		mDragListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
		mRemoveListener = listener;
	}

	public void setFloatViewManager(SimpleFloatViewManager manager) {
		mFloatViewManager = manager;
	}

	/** The floating view while a row is dragged, else null. */
	public View getFloatView() {
		return mFloatView;
	}

	/** Sets the height the floating view stands for when drop places are worked out. */
	public void setFloatViewHeight(int height) {
		mFloatViewHeight = height;
	}

	/** Whether rows can be dragged at all. */
	public boolean isDragEnabled() {
		return true;
	}

	/** Whether the current drag flings the row away (sideways) rather than sorting it. */
	public boolean isRemoveDrag() {
		return (mDragFlags & (DRAG_POS_Y | DRAG_NEG_Y)) == 0;
	}

	/** The highest adapter position a row may be dropped at. */
	protected int getMaxDragPos() {
		return getCount() - getHeaderViewsCount() - getFooterViewsCount() - 1;
	}

	/** Whether the row at adapter position which may be removed. */
	protected boolean canRemove(int which) {
		return true;
	}

	/** Makes the floating view of the row at adapter position position. */
	protected View createFloatView(int position, int dragFlags) {
		return mFloatViewManager == null ? null : mFloatViewManager.onCreateFloatView(position, dragFlags);
	}

	/** Starts dragging a row with a floating view made by the float view manager. */
	boolean startDrag(int position, int dragFlags, int deltaX, int deltaY) {
		if (mDragState != IDLE || getAdapter() == null || position < 0 || position > getMaxDragPos()) {
			return false;
		}
		View v = createFloatView(position, dragFlags);
		return v != null && startDrag(position, v, dragFlags, deltaX, deltaY);
	}

	/**
	 * Starts dragging the row at adapter position position with the given floating view. deltaX and
	 * deltaY are where the finger is, relative to the floating view's top left corner.
	 */
	public boolean startDrag(int position, View floatView, int dragFlags, int deltaX, int deltaY) {
		if (mDragState != IDLE || floatView == null) {
			return false;
		}
		mFloatView = floatView;
		mSrcPos = position;
		mFloatPos = position;
		mDragFlags = dragFlags;
		mDeltaX = deltaX;
		mDeltaY = deltaY;
		measureFloatView();
		mHiddenRow = getChildAt(position + getHeaderViewsCount() - getFirstVisiblePosition());
		mFloatLoc.x = 0;
		mFloatLoc.y = mHiddenRow != null ? mHiddenRow.getTop() : 0;
		if (mHiddenRow != null) {
			mHiddenRow.setVisibility(View.INVISIBLE);
		}
		mDragState = DRAGGING;
		mVelocityTracker = VelocityTracker.obtain();
		MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
		super.onTouchEvent(cancel);
		cancel.recycle();
		invalidate();
		return true;
	}

	/** Measures and lays out the floating view; its height stands for the row in drop places. */
	protected void measureFloatView() {
		ViewGroup.LayoutParams lp = mFloatView.getLayoutParams();
		int widthSpec = MeasureSpec.makeMeasureSpec(lp != null && lp.width > 0 ? lp.width : getWidth(),
				MeasureSpec.EXACTLY);
		int heightSpec = lp != null && lp.height > 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		mFloatView.measure(widthSpec, heightSpec);
		mFloatView.layout(0, 0, mFloatView.getMeasuredWidth(), mFloatView.getMeasuredHeight());
		mFloatViewHeight = mFloatView.getMeasuredHeight();
	}

	/** Ends any drag at once: the row goes back where it was and no listener is told. */
	public void cancelDrag() {
		if (mDragState != IDLE) {
			endDrag();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mDragState != IDLE || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragState == IDLE) {
			return super.onTouchEvent(ev);
		}
		mVelocityTracker.addMovement(ev);
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			moveFloatView(x, y);
			break;
		case MotionEvent.ACTION_UP:
			moveFloatView(x, y);
			drop();
			break;
		case MotionEvent.ACTION_CANCEL:
			endDrag();
			break;
		default:
			break;
		}
		return true;
	}

	private void moveFloatView(int x, int y) {
		if (isRemoveDrag()) {
			int dx = x - mDeltaX;
			if ((dx > 0 && (mDragFlags & DRAG_POS_X) == 0) || (dx < 0 && (mDragFlags & DRAG_NEG_X) == 0)) {
				dx = 0;
			}
			mFloatLoc.x = dx;
		} else {
			mFloatLoc.y = y - mDeltaY;
			int target = targetPosition(mFloatLoc.y + mFloatViewHeight / 2);
			if (target != mFloatPos) {
				mFloatPos = target;
				if (mDragListener != null) {
					mDragListener.drag(mSrcPos, mFloatPos);
				}
			}
		}
		invalidate();
	}

	/** The adapter position a row whose middle is at y would land at. */
	private int targetPosition(int y) {
		int first = getFirstVisiblePosition();
		int pos = INVALID_POSITION;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (y < child.getBottom()) {
				pos = first + i;
				break;
			}
		}
		if (pos == INVALID_POSITION) {
			pos = first + getChildCount() - 1;
		}
		pos -= getHeaderViewsCount();
		return Math.max(0, Math.min(pos, getMaxDragPos()));
	}

	private void drop() {
		int from = mSrcPos;
		if (isRemoveDrag()) {
			mVelocityTracker.computeCurrentVelocity(1000);
			float vx = mVelocityTracker.getXVelocity();
			boolean flung = Math.abs(mFloatLoc.x) > getWidth() / 2
					|| (Math.abs(vx) > mMinFlingVelocity && Math.signum(vx) == Math.signum(mFloatLoc.x) && mFloatLoc.x != 0);
			endDrag();
			if (flung && canRemove(from) && mRemoveListener != null) {
				mRemoveListener.remove(from);
			}
		} else {
			int to = mFloatPos;
			endDrag();
			if (mDropListener != null) {
				mDropListener.drop(from, to);
			}
		}
	}

	private void endDrag() {
		if (mHiddenRow != null) {
			mHiddenRow.setVisibility(View.VISIBLE);
			mHiddenRow = null;
		}
		if (mFloatViewManager != null && mFloatView != null) {
			mFloatViewManager.onDestroyFloatView(mFloatView);
		}
		mFloatView = null;
		mDragState = IDLE;
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mFloatView != null) {
			canvas.save();
			canvas.translate(mFloatLoc.x, mFloatLoc.y);
			canvas.clipRect(0, 0, mFloatView.getWidth(), mFloatView.getHeight());
			mFloatView.draw(canvas);
			canvas.restore();
		}
	}

	/** Told when a dragged row is dropped. */
	public interface DropListener {

		/** The row at adapter position from was dropped at adapter position to (equal when dropped in place). */
		void drop(int from, int to);
	}

	/** Told when the drop target of a dragged row changes. */
	public interface DragListener {

		/** The row dragged from adapter position from would now land at adapter position to. */
		void drag(int from, int to);
	}

	/** Told when a row was flung away. */
	public interface RemoveListener {

		/** The row at adapter position which is to be removed. */
		void remove(int which);
	}
}
