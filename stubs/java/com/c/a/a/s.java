package com.c.a.a;

/**
 * Part of the drag-sort list replacement ({@link d}): told when a row was flung away.
 */
public interface s {

	/** The row at adapter position which is to be removed. */
	void c(int which);
}
