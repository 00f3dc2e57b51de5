/*
 * Shows each resolved activity as one text row with the app label and, on the left, its icon, for
 * the CatchDialogFragment chooser. Rows are recycled through convertView and filled from the
 * separate items list. Icons are scaled by an IconScaler that is created on first use and kept on
 * the fragment.
 */
package com.obnonor.notes.fragment;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obnonor.notes.R;
import com.obnonor.util.IconScaler;

import java.util.List;

class ChooserRowAdapter extends ArrayAdapter {
    final CatchDialogFragment fragment;
    final List items;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).
                    inflate(R.layout.intent_chooser_row, parent, false);
        }
        // Positions index items, while the row count comes from the list given to the superclass,
        // so items must be at least as long as that list.
        ResolveInfo item = (ResolveInfo) items.get(position);
        bindRow(convertView, item);

        return convertView;
    }

    private void bindRow(View v, ResolveInfo item) {
        // The non-short-circuit | runs all three checks; if any is null, a recycled row keeps its
        // previous text and icon.
        if (v == null | item == null | fragment.getActivity() == null) {
            return;
        }

        // The cast requires the root of intent_chooser_row to be a TextView.
        TextView row = (TextView) v;
        row.setText(item.loadLabel(fragment.getActivity().getPackageManager()));
        // Created once and stored on the fragment, so later rows and later adapters reuse the same
        // scaler.
        if (fragment.helper == null) {
            fragment.helper = new IconScaler(fragment.getActivity());
        }
        row.setCompoundDrawablesWithIntrinsicBounds(fragment.helper.scaleToIcon(
                item.loadIcon(fragment.getActivity().getPackageManager())), null, null, null);
    }

    ChooserRowAdapter(CatchDialogFragment fragment, Context context, int resource, List objects, List items) {
        super(context, resource, objects);
        this.fragment = fragment;
        this.items = items;
    }
}
