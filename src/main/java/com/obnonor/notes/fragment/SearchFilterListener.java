/*
 * On confirm, collects the tags whose flags are set. If any are set and the host activity is a
 * Search screen, it asks that screen to filter by those tags.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;

import com.obnonor.notes.Search;

import java.util.ArrayList;

class SearchFilterListener implements DialogInterface.OnClickListener {
    final CatchDialogFragment fragment;
    final boolean[] checked;
    final String[] tags;

    SearchFilterListener(CatchDialogFragment frag, boolean[] checked, String[] tags) {
        this.fragment = frag;
        this.checked = checked;
        this.tags = tags;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        
        ArrayList<String> checkedTags = new ArrayList<String>();
        // The checked and tags arrays are read by the same index, so tags needs at least as many
        // entries as checked.
        for (int ii = 0; ii < checked.length; ii++) {
            if (checked[ii]) {
                checkedTags.add(tags[ii]);
            }
        }
        // With no tag checked, or with a host that is not Search, nothing is passed on.
        if (checkedTags.size() > 0 && fragment.getActivity() instanceof Search) {
            ((Search) fragment.getActivity()).filterByTags(checkedTags);
        }
    }
}
