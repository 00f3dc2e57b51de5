package b.a.a;

/**
 * Part of the swipe-to-dismiss list replacement ({@link f}): a row removal that can still be undone
 * while the undo popup shows, and is committed when the popup hides.
 */
public abstract class s {

	/** The text the undo popup shows for this removal. */
	public abstract String getCaption();

	/** Undoes the removal. */
	public abstract void restoreCursor();

	/** Makes the removal final. */
	public abstract void commitDelete();
}
