package b.a.a;

import android.widget.ListView;

/**
 * Part of the swipe-to-dismiss list replacement ({@link f}): decides which rows can be swiped away
 * and removes them.
 */
public interface o {

	/** Whether the row at the list position must stay (it cannot be swiped away). */
	boolean a(ListView listView, int position);

	/** Removes the swiped row at the list position and gives the removal to undo or commit. */
	s b(ListView listView, int position);
}
