/*
 * List adapter over checklist items in which each item owns its own view, so the adapter returns
 * that view instead of building or recycling one. Each position is its own view type, which keeps
 * the list from passing one item's view to another position.
 */
package com.lorrebex.widget;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.mobeta.android.dslv.DragSortItemView;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds items in a checklist and provides adapter access for the listview
 */
class ItemAdapter extends BaseAdapter {
	/**
	 * Holds CheckListItem objects; the list starts empty so getCount is zero before setItems.
	 */
	private List items = new ArrayList(0);

	public ItemAdapter() {
	}

	public List getItems() {
		return items;
	}

	/**
	 * Keeps the given list itself rather than a copy and tells the list view to refresh.
	 */
	void setItems(List items) {
		this.items = items;
		notifyDataSetChanged();
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return ((CheckListItem) items.get(position)).getId();
	}

	@Override
	public int getViewTypeCount() {
		// At least one type is reported, because an adapter must declare one or more; for example
		// 3 items give 3 types and 0 items give 1.
		return Math.max(getCount(), 1);
	}

	@Override
	public int getItemViewType(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		CheckListItem item = (CheckListItem) items.get(position);

		View content = null;

		// A null item yields a null view.
		if (item != null) {
			DragSortItemView container = (DragSortItemView) item
					.getView();
			// The recycled view should be the first child of the item's drag container; a mismatch
			// is only logged, and the item's own view is still returned.
			if (convertView != null && convertView != container.getChildAt(0)) {
				Log.e("Catch",
						"We should always get the same child back in our recycleView.  Fix this?");
			}
			content = item.getView();
		}

		return content;
	}
}
