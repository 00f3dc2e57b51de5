package com.c.a.a;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Part of the drag-sort list replacement ({@link d}): the container a row's content sits in; the list
 * hides it while the row floats.
 */
public class c extends FrameLayout {

	public c(Context context) {
		super(context);
	}
}
