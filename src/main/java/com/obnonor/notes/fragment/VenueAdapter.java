/*
 * Binds Foursquare venues to list rows, showing each venue's name and address in two text views of
 * the given row layout. Both text sizes are scaled by the user's text-scale preference.
 */
package com.obnonor.notes.fragment;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorrebex.api.FoursquareVenue;
import com.obnonor.notes.preferences.NotePreferencesController;

import java.util.List;

class VenueAdapter extends ArrayAdapter<FoursquareVenue> {

	private LayoutInflater inflater;
	private int layoutResId;
	private float textScale = 1.0f;
	final PlacesList list;
	
	public VenueAdapter(PlacesList list, Context context, int resource, int textViewResourceId, List<FoursquareVenue> objects) {
		super(context, resource, textViewResourceId, objects);
		this.list = list;
		layoutResId = resource;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The scale is read once, at construction, so later preference changes don't reach this
        // adapter.
        textScale = NotePreferencesController.getTextScale(context);
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : inflater.inflate(layoutResId, parent, false);
		TextView nameView = (TextView) view.findViewById(android.R.id.text1);
		TextView locationView = (TextView) view.findViewById(android.R.id.text2);
		// Sizes are scaled only on freshly inflated rows, because recycled rows already carry the
		// scaled size and would compound. For example, 16px at scale 1.25 becomes 20px once, not
		// 25px on reuse.
		if (convertView == null) {
			nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameView.getTextSize() * textScale);
			locationView.setTextSize(TypedValue.COMPLEX_UNIT_PX, locationView.getTextSize() * textScale);
		}
		FoursquareVenue item = getItem(position);
		// A null item clears both texts rather than leaving a recycled row's old values.
		nameView.setText(item == null ? null : item.name);
		locationView.setText(item == null ? null : item.address);
		return view;
	}
}
