/*
 * Callback that receives the NoteContentView whose note changed.
 */
package com.obnonor.util;

public interface NoteChangeListener
{
    public void onChanged(NoteContentView noteView);
}
