package b.a.a;

/**
 * Part of the swipe-to-dismiss list replacement ({@link f}): how pending removals are offered for
 * undo. COLLAPSED_UNDO offers one undo for all of them.
 */
public enum r {
	SINGLE_UNDO, MULTI_UNDO, COLLAPSED_UNDO
}
