package com.lorrebex.widget;

/**
 * an object can implement this to be alerted when a TouchToEditText enters and exits edit mode.
 */
public interface EditModeListener {

    /**
     * called when the TouchToEditText changes to or from edit mode
     *
     * @param source the view whose edit mode changed.
     * @param editMode whether the view has entered edit mode.
     */
    void onEditModeChanged(TouchToEditText source, boolean editMode);
}
