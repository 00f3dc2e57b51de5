package com.c.a.a;

/**
 * Part of the drag-sort list replacement ({@link d}): told when the drop target of a dragged row
 * changes.
 */
public interface n {

	/** The row dragged from adapter position from would now land at adapter position to. */
	void e(int from, int to);
}
