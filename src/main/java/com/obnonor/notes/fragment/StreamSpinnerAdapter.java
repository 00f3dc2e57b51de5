/*
 * Feeds the stream spinner from a stream cursor. The constructor copies each cursor row into a
 * SpinnerStreamItem placed after a header item, and the two view methods draw the closed spinner
 * and its drop-down from those items. Position 0 is special in both views: plain header text when
 * closed, and a create-new row with a plus icon when open. Drawing the drop-down also changes the
 * header's id.
 */
package com.obnonor.notes.fragment;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obnonor.notes.R;

import java.util.ArrayList;

class StreamSpinnerAdapter extends ArrayAdapter<SpinnerStreamItem> {
	final PeopleManager manager;
	private int textPadding;
	private int selectedTextColor;
	private int textColor;
	
	/**
	 * Created with id -2 and the pick-header text; it becomes item 0 only when the cursor has
	 * rows.
	 */
	private final SpinnerStreamItem headerItem;
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public StreamSpinnerAdapter(PeopleManager manager, Context context, Cursor streamCursor) {
		super(context, R.layout.nova_people_spinner_item);
		this.manager = manager;
		textPadding = context.getResources().getDimensionPixelOffset(R.dimen.nova_people_spinner_item_drawable_padding);
		selectedTextColor = context.getResources().getColor(R.color.nova_people_spinner_pick_item_text);
		textColor = context.getResources().getColor(R.color.nova_people_spinner_item_text);
		//header item is shown first in the list
		headerItem = new SpinnerStreamItem(manager, -2, context.getString(R.string.nova_people_spinner_header_pick), false, false);
		// A null or empty cursor leaves the adapter with no items at all, not even the header.
		if (streamCursor != null && streamCursor.moveToFirst()) {
			ArrayList<SpinnerStreamItem> streams = new ArrayList<SpinnerStreamItem>();
			streams.add(headerItem);
			int cacheIdIndex = streamCursor.getColumnIndex("_id");
			int cacheNameIndex = streamCursor.getColumnIndex("stream_name");
			int cacheCreatedByMeIndex = streamCursor.getColumnIndex("stream_created_by");
			int cacheContributorStatusIndex = streamCursor.getColumnIndex("stream_contributor_count");

			do {
				// A row counts as created by me when stream_created_by is 1, and as shared
				// whenever stream_contributor_count is not 1; for example, a count of 3 gives
				// shared and a count of 1 gives private.
				streams.add(new SpinnerStreamItem(manager,
						streamCursor.getLong(cacheIdIndex),
						streamCursor.getString(cacheNameIndex),
						streamCursor.getLong(cacheCreatedByMeIndex) == 1,
						streamCursor.getLong(cacheContributorStatusIndex) != 1));
			} while (streamCursor.moveToNext());

			// ArrayAdapter.addAll exists only from Honeycomb, so older platforms add the items one
			// at a time.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				addAll(streams);
			}
			else {
				for (SpinnerStreamItem item : streams) {
					add(item);
				}
			}
		}
	}
	
	@Override
	public long getItemId(int position) {
		// An out-of-range position returns -1; position 0 returns -2 until the drop-down has drawn
		// it, and -1 after that.
		return (position >= 0 && position < getCount() ? getItem(position).id : -1);
	}
	
	/**
	 * used to create the view for the closed spinner
	 * the header is shown plain, other items with a drawable on the left
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.nova_people_spinner_item, parent, false);
		}
		TextView text = ((TextView) convertView.findViewById(android.R.id.text1));
		text.setText(getItem(position).name);
		if (position == 0) {
			//header
			text.setTextColor(selectedTextColor);
			text.setTypeface(null, Typeface.NORMAL);
			text.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_spinner_chevron, 0);
		}
		else {
			text.setTextColor(textColor);
			text.setTypeface(null, Typeface.BOLD);
			text.setCompoundDrawablesWithIntrinsicBounds(getItem(position).shared ? R.drawable.phonestreamslist_shared : R.drawable.phonestreamslist_private, 0, R.drawable.ic_spinner_chevron, 0);
		}
		return convertView;
	}
	
	/**
	 * used to populate the drop down view (quick pick list)
	 * first item is always the create new option with plus icon
	 * other items show a shared or private icon
	 */
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.sherlock_spinner_dropdown_item, parent, false);
		}
		TextView text = ((TextView) convertView.findViewById(android.R.id.text1));
		text.setCompoundDrawablePadding(textPadding);
		if (position == 0) {
			//always list create new as the first item
			text.setText(R.string.space_create_new);
			text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.phonestreamslist_addstream, 0, 0, 0);
			// This write lasts, so getItemId(0) changes from -2 to -1 after the first drop-down
			// draw.
			getItem(position).id = -1; //mark the first item as the create new option
		}
		else {
			text.setText(getItem(position).name);
			text.setCompoundDrawablesWithIntrinsicBounds(getItem(position).shared ? R.drawable.phonestreamslist_shared : R.drawable.phonestreamslist_private, 0, 0, 0);
		}
		return convertView;
	}
}
