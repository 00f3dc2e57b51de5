package com.obnonor.notes.fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The note card of the Note pane. Its insets keep the card clear of the pane's edges; its offsets
 * move the note content inside the card.
 */
public class NoteRootLayout extends FrameLayout {

	public NoteRootLayout(Context context) {
		super(context);
	}

	public NoteRootLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NoteRootLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Space between the pane's left, top and right edges and the card. */
	void applyInsets(int left, int top, int right) {
		setPadding(left, top, right, getPaddingBottom());
	}

	/** Offsets of the note content from the card's left, top and right sides. */
	void applyOffsets(int left, int top, int right) {
		if (getChildCount() > 0) {
			final View content = getChildAt(0);
			final ViewGroup.LayoutParams params = content.getLayoutParams();
			if (params instanceof MarginLayoutParams) {
				final MarginLayoutParams margins = (MarginLayoutParams) params;
				margins.leftMargin = left;
				margins.topMargin = top;
				margins.rightMargin = right;
				content.setLayoutParams(margins);
			}
		}
	}

	/** Lays the card out again after its insets or offsets changed. */
	void updateLayout() {
		requestLayout();
		invalidate();
	}
}
