package com.mobeta.android.dslv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

/**
 * Part of the drag-sort list replacement ({@link DragSortListView}): makes the floating view of a dragged row, a
 * picture of the row (or of its part named by {@link #getFrameId()}).
 */
public class SimpleFloatViewManager {

	private final ListView mListView;
	private ImageView mImageView;

	public SimpleFloatViewManager(ListView listView) {
		mListView = listView;
	}

	/** The id of the part of the row to picture; -1 pictures the whole row. */
	protected int getFrameId() {
		return -1;
	}

	/** The floating view for the row at adapter position position, or null when it is not shown. */
	public View onCreateFloatView(int position, int dragFlags) {
		View row = mListView.getChildAt(position + mListView.getHeaderViewsCount()
				- mListView.getFirstVisiblePosition());
		if (row == null) {
			return null;
		}
		View frame = getFrameId() == -1 ? null : row.findViewById(getFrameId());
		if (frame == null) {
			frame = row;
		}
		if (frame.getWidth() <= 0 || frame.getHeight() <= 0) {
			return null;
		}
		frame.setPressed(false);
		Bitmap bitmap = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
		frame.draw(new Canvas(bitmap));
		if (mImageView == null) {
			mImageView = new ImageView(mListView.getContext());
		}
		mImageView.setPadding(0, 0, 0, 0);
		mImageView.setImageBitmap(bitmap);
		mImageView.setLayoutParams(new ViewGroup.LayoutParams(frame.getWidth(), frame.getHeight()));
		return mImageView;
	}

	/** Lets go of a floating view made by {@link #onCreateFloatView(int, int)}. */
	public void onDestroyFloatView(View floatView) {
		if (floatView instanceof ImageView) {
			((ImageView) floatView).setImageDrawable(null);
		}
	}
}
