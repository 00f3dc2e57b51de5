package swipe.dismiss.undo;

/**
 * Part of the swipe-to-dismiss list replacement (de.timroes.swipetodismiss.SwipeDismissList): the base of a row removal under the name
 * its users know; it can be undone (restoreCursor) until it is committed (commitDelete).
 */
public abstract class UndoableAction extends de.timroes.swipetodismiss.SwipeDismissList.Undoable {
}
