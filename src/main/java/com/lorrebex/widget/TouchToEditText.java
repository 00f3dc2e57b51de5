/*
 * Holds two inflated children, an editor and a read-only text view. The text view is shown until a
 * touch switches to the editor with the caret where the user tapped. Touch handling records a text
 * offset with updateLastTouchOffset, and enterEditModeIfAllowed uses it to call showEditText.
 * showTextView copies the editor's text back into the text view. Both switches notify the
 * per-instance listeners and the static, weakly held global listeners.
 */
package com.lorrebex.widget;

import android.content.Context;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obnonor.notes.R;
import com.obnonor.util.Hashtags;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A get/setText Java wrapper for an EditText/TextView combination where the
 * latter is shown unless you touch it (at which point the former is shown and
 * focused).
 */
public class TouchToEditText extends FrameLayout {

	/* Constants */
	
	/** Listeners that are always active and for all instances of TouchToEditText. */
	private static final ArrayList globalListeners = new ArrayList();

	/* Variables */
	
	/** A non-editing view showing the non-editable MovementMethod-enhanced text. */
	private TextView textView;

	/** A view where the text itself can be modified in edit mode. */
	WatcherEditor editText;

	/** Listeners for edit mode changes of this instance. */
	private final ArrayList listeners = new ArrayList();

	/**
	 * True from showEditText until showTextView.
	 */
	boolean editing = false;
	boolean allowTouchToEdit = true;

	/** The text position that a click event began. */
	int lastTouchOffset = -1;
	/**
	 * Set while linkify runs so a nested call does nothing.
	 */
	boolean linkifying = false;
	/**
	 * When true the text view is made non-clickable; onFinishInflate applies a value set before
	 * inflation.
	 */
	boolean fakeClick = false;

	/* Constructors */

	public TouchToEditText(Context context) {
		super(context);
	}

	public TouchToEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TouchToEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/* Accessors */
	
	public TextView getTextView() {
		return textView;
	}

	public WatcherEditor getEditText() {
		return editText;
	}

	/* Methods */
	
	public String getText() {
		// The editor holds the current text in both modes; the text view only receives copies.
		return editText.getText().toString();
	}

	/**
	 * If setting the text throws IndexOutOfBoundsException, the failure is logged and the two
	 * views may be left holding different text.
	 */
	public void setText(String text) {
		try {
			editText.setText(text);
			textView.setText(text);
		} catch (IndexOutOfBoundsException e) {
			Log.w(getContext().getString(R.string.app_name), "TouchToEditText unable to set text", e);
		}
	}

	public Editable getEditableText() {
		return editText.getEditableText();
	}

	/**
	 * A position outside 0..length is ignored rather than clamped.
	 */
	public void setCursorPosition(int position) {
		try {
			if (position >= 0 && position <= editText.getEditableText().length()) {
				Selection.setSelection(editText.getEditableText(), position,
						position);
			}
		} catch (IndexOutOfBoundsException e) {
			// ignore
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Either child order works, but there must be two children, one a WatcherEditor and the
		// other a TextView, or the casts fail.
		if (getChildAt(0) instanceof EditText) {
			editText = (WatcherEditor) getChildAt(0);
			textView = (TextView) getChildAt(1);
		} else {
			editText = (WatcherEditor) getChildAt(1);
			textView = (TextView) getChildAt(0);
		}
		textView.setTag(this);
		editText.setTag(this);
		// Starts in display mode without notifying listeners.
		showTextView(false);
		textView.setOnClickListener(new EditClickListener(this));
		if (fakeClick) textView.setClickable(false);
		textView.setOnTouchListener(new EditTouchListener(this));
		editText.setOnFocusChangeListener(new EditFocusListener(this));

		editText.setOnKeyListener(new EditKeyListener(this));

		textView.addTextChangedListener(new TextViewWatcher(this));
	}
	
	public void resumeEditing() {
		enterEditModeIfAllowed();
	}

	final void enterEditModeIfAllowed() {
		// only enter edit mode if not currently editing and allowTouchToEdit is
		// true
		if (!editing && lastTouchOffset >= 0 && allowTouchToEdit) {
			showEditText(lastTouchOffset);
		}
	}
	
	public void setUseFakeClick(boolean useFakeClick) {
		fakeClick = useFakeClick;
		textView.setClickable(!fakeClick);
	}

	/**
	 * Only down and up events update the offset. The editor's padding is subtracted, this frame's
	 * scroll is added, and the text view's layout maps the result to a line and then a character
	 * offset.
	 */
	void updateLastTouchOffset(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP
				|| action == MotionEvent.ACTION_DOWN) {
			int x = (int) event.getX();
			int y = (int) event.getY();

			int offset;

			try {
				x -= editText.getTotalPaddingLeft();
				y -= editText.getTotalPaddingTop();
			} catch (NullPointerException npe) {
				// ignore this crash; narrowly prevent a NPE from inappropriate
				// usage
				Log.i(getContext().getString(R.string.app_name), "Ignoring NullPointerException in updateLastTouchOffset",
						npe);
				return;
			}

			x += getScrollX();
			y += getScrollY();

			Layout layout = textView.getLayout();

			int line = layout.getLineForVertical(y);
			offset = layout.getOffsetForHorizontal(line, x);

			lastTouchOffset = offset;

			if (textView.getText() instanceof Spannable) {
				Spannable buffer = (Spannable) textView.getText();

				ClickableSpan[] link = buffer.getSpans(offset, offset,
						ClickableSpan.class);
				// A touch on a clickable span clears the offset so enterEditModeIfAllowed stays in
				// display mode.
				if (link.length > 0) {
					lastTouchOffset = -1;
				}
			}
		}
	}

	public void exitEditMode() {
		showTextView(true);
	}

	/**
	 * onFinishInflate passes notify false. lastTouchOffset is reset, so entering edit mode needs a
	 * fresh touch.
	 */
	public void showTextView(boolean notify) {
		editing = false;

		textView.setText(editText.getText().toString());
		editText.setVisibility(View.GONE);
		textView.setVisibility(View.VISIBLE);
		lastTouchOffset = -1;

		if (notify) {
			for (Iterator i = listeners.iterator(); i.hasNext();) {
				EditModeListener listener = (EditModeListener) i.next();
				listener.onEditModeChanged(this, false);
			}
			for (Iterator i = globalListeners.iterator(); i.hasNext();) {
				// Listeners that have already been collected are skipped.
				EditModeListener listener = ((WeakReference<EditModeListener>) i
						.next()).get();
				if (listener != null)
					listener.onEditModeChanged(this, false);
			}
		}
	}

	/**
	 * The caret is clamped to the text length: offset 50 on a 20-character text lands at 20.
	 * Listeners are notified on every call, even when already editing.
	 */
	public void showEditText(int offset) {
		editing = true;

		editText.setVisibility(View.VISIBLE);
		textView.setVisibility(View.GONE);

		editText.requestFocus();

		int selectionOffset = Math.min(offset, editText
				.getEditableText().length());
		try {
			Selection.setSelection(editText.getEditableText(),
					selectionOffset, selectionOffset);
		} catch (IndexOutOfBoundsException e) {
			// ignore
		}
		InputMethodManager immgr = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		immgr.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);

		for (Iterator i = listeners.iterator(); i.hasNext();) {
			EditModeListener listener = (EditModeListener) i.next();
			listener.onEditModeChanged(this, true);
		}
		for (Iterator i = globalListeners.iterator(); i.hasNext();) {
			EditModeListener listener = ((WeakReference<EditModeListener>) i
					.next()).get();
			if (listener != null)
				listener.onEditModeChanged(this, true);
		}
	}

	public float getTextSize() {
		return textView.getTextSize();
	}

	public void setTextSize(int unit, float textSize) {
		textView.setTextSize(unit, textSize);
		editText.setTextSize(unit, textSize);
	}

	public void setHint(int rid) {
		textView.setHint(rid);
		editText.setHint(rid);
	}

	public void setHint(String hint) {
		textView.setHint(hint);
		editText.setHint(hint);
	}

	/**
	 * Adds the standard link types, then hashtag links whose URL is the tags scheme prefix plus
	 * the tag. The finally block clears the guard even if linking throws.
	 */
	void linkify() {
		if (!linkifying) {
			linkifying = true;
			try {
				Linkify.addLinks(textView, Linkify.ALL);

				Linkify.addLinks(textView, Hashtags.HASHTAG_PATTERN,
						"catch://notes/tags?name=", null,
						Hashtags.HASHTAG_FILTER);
				
				fixTrailingLinkSpan();
			} finally {
				linkifying = false;
			}
		}
	}

	/**
	 * Finds the URLSpan that ends furthest. If it reaches the end of the text, it is shortened by
	 * one character and a LinkUnderlineSpan is put on that last character. Example: a span
	 * covering 4..15 in a 15-character text becomes 4..14, plus an underline span at 14..15.
	 */
	void fixTrailingLinkSpan() {
		Spannable text = (Spannable) textView.getText();
		URLSpan[] spans = text.getSpans(0, text.length(),
				URLSpan.class);
		if (spans != null && spans.length > 0) {
			URLSpan lastSpan = null;
			int lastSpanEnd = -1;
			for (URLSpan span : spans) {
				int spanEnd = text.getSpanEnd(span);
				if (spanEnd > lastSpanEnd) {
					lastSpanEnd = spanEnd;
					lastSpan = span;
				}
			}
			if (lastSpan != null && lastSpanEnd == text.length()) {
				int spanStart = text.getSpanStart(lastSpan);
				text.setSpan(lastSpan, spanStart, lastSpanEnd - 1, 0);
				text.setSpan(new LinkUnderlineSpan(), lastSpanEnd - 1,
						lastSpanEnd, 0);
			}
		}
	}

	public boolean isEditing() {
		return editing;
	}

	/**
	 * True while editing and the editor's text differs from the text shown before editing began.
	 */
	public boolean hasPendingChanges() {
		return editing && !editText.getText().toString().equals(textView.getText().toString());
	}

	/**
	 * Enters edit mode with the caret at the start.
	 */
	public void setEditMode(boolean editing) {
		setEditModeAt(editing, 0);
	}

	/**
	 * Does nothing when already in the requested mode, so listeners are not notified twice.
	 */
	public void setEditModeAt(boolean editing, int offset) {
		if (editing && !this.editing) {
			showEditText(offset);
		} else if (!editing && this.editing) {
			exitEditMode();
		}
	}

	/**
	 * Turning touch-to-edit off while editing leaves edit mode and notifies listeners.
	 */
	public void setAllowTouchToEdit(boolean allowTouchToEdit) {
		this.allowTouchToEdit = allowTouchToEdit;
		if (!allowTouchToEdit && editing) {
			setEditMode(false);
		}
	}

	public void addEditModeListener(EditModeListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	/**
	 * Matching is by identity. Dead references met during the scan are removed, and i-- rechecks
	 * the element that shifted into their place. A match returns early, which ends the pruning
	 * there.
	 */
	public static void addGlobalEditModeListener(EditModeListener listener) {
		for (int i = 0; i < globalListeners.size(); i++) {
			WeakReference<EditModeListener> ref = (WeakReference<EditModeListener>) globalListeners
					.get(i);
			if (ref.get() == null) {
				// remove obsolete/dead listener
				globalListeners.remove(i);
				i--;
				Log.e("Catch", "Removing dead onEditModeChanged listener.");
			} else if (ref.get() == listener) {
				return;
			}
		}
		// not found
		globalListeners.add(new WeakReference<EditModeListener>(listener));
	}

	/**
	 * Removes only the first matching entry and does not prune dead references.
	 */
	public static void removeGlobalEditModeListener(EditModeListener listener) {
		// find the listener in the list, and remove it
		for (int i = 0; i < globalListeners.size(); i++) {
			WeakReference<EditModeListener> ref = (WeakReference<EditModeListener>) globalListeners
					.get(i);
			if (ref.get() == listener) {
				globalListeners.remove(i);
				break;
			}
		}
	}

	/**
	 * The baseline always comes from the text view, in both modes.
	 */
	@Override
	public int getBaseline() {
		return textView.getBaseline();
	}

}
