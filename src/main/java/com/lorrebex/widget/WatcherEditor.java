/*
 * An EditText that passes every selection change to two optional listeners, tracks whether it is
 * temporarily detached, and tells registered ViewStateListeners when it is attached (onShow) or
 * detached (onHide). A TouchToEditText sets itself as this view's tag, which getTouchToEditText
 * reads back.
 */
package com.lorrebex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.ArrayList;

public class WatcherEditor extends EditText {

    /**
     * Told the new selection whenever it changes.
     */
    public interface OnEditorSelectionChangedListener {
        void onEditorSelectionChanged(int selStart, int selEnd);
    }
    
    /**
     * Set through the WatcherEditorListener overload of setOnEditorSelectionChangedListener.
     */
    private WatcherEditorListener listener;
    private OnEditorSelectionChangedListener selectionListener;
    /**
     * True between onStartTemporaryDetach and onFinishTemporaryDetach.
     */
    private boolean temporarilyDetached = false;
    /**
     * Created on the first addAttachListener call; null until then.
     */
    private ArrayList attachListeners;

    public WatcherEditor(Context context) {
        super(context);
    }

    public WatcherEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WatcherEditor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public TouchToEditText getTouchToEditText() {
        Object tag = getTag();
        if (tag instanceof TouchToEditText) {
            return (TouchToEditText) tag;
        }
        return null;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // The base class runs first, then the WatcherEditorListener, then the selection listener.
        if (listener != null) listener.onWatchedChange(this, selStart, selEnd);
        if (selectionListener != null) selectionListener.onEditorSelectionChanged(selStart, selEnd);
    }
    
    /**
     * The overloads differ only in argument type, so a bare null argument is ambiguous and needs a
     * cast.
     */
    public void setOnEditorSelectionChangedListener(WatcherEditorListener listener) {
        this.listener = listener;
    }

    /**
     * Only one selection listener is kept; a new one replaces it, and null stops reporting.
     */
    public void setOnEditorSelectionChangedListener(OnEditorSelectionChangedListener listener) {
        this.selectionListener = listener;
    }

    @Override
    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();
        temporarilyDetached = true;
    }

    @Override
    public void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();
        temporarilyDetached = false;
    }

    public boolean isInTemporaryDetach() {
        return temporarilyDetached;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (attachListeners != null) {
            // Indexing lets a listener remove itself during the callback; i-- then revisits the
            // slot. Example: with [A, B], A removes itself and leaves [B], so i goes back to 0 and
            // B is still called.
            for (int i = 0; i < attachListeners.size(); i++) {
                ViewStateListener l = (ViewStateListener) attachListeners.get(i);
                l.onShow(this);
                // step back if the listener removed itself
                if (attachListeners.size() <= i || attachListeners.get(i) != l) {
                    i--;
                }
            }
        }
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (attachListeners != null) {
            for (int i = 0; i < attachListeners.size(); i++) {
                ViewStateListener l = (ViewStateListener) attachListeners.get(i);
                // Same self-removal handling as onAttachedToWindow.
                l.onHide(this);
                // step back if the listener removed itself
                if (attachListeners.size() <= i || attachListeners.get(i) != l) {
                    i--;
                }
            }
        }
    }
    
    public void addAttachListener(ViewStateListener l) {
        if (attachListeners == null) attachListeners = new ArrayList(1);
        // Duplicates are kept, so a listener added twice is called twice, and each remove takes
        // out one entry.
        attachListeners.add(l);
    }

    public void removeAttachListener(ViewStateListener l) {
        if (attachListeners != null) {
            attachListeners.remove(l);
        }
    }
}
