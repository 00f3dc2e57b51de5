package swipe.dismiss.undo;

/**
 * Part of the swipe-to-dismiss list replacement (b.a.a.f): the base of a row removal under the name
 * its users know; it can be undone (restoreCursor) until it is committed (commitDelete).
 */
public abstract class UndoableAction extends b.a.a.s {
}
