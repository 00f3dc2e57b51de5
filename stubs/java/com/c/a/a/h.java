package com.c.a.a;

/**
 * Part of the drag-sort list replacement ({@link d}): told when a dragged row is dropped.
 */
public interface h {

	/** The row at adapter position from was dropped at adapter position to (equal when dropped in place). */
	void c(int from, int to);
}
