package com.obnonor.notes.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * Shows the rows of another adapter in an order of its own: rows can be moved (drag and drop),
 * hidden (swipe away) and put back (undo) without touching the adapter beneath. When that adapter
 * changes its number of rows the order goes back to its own.
 */
public class SpaceListAdapter extends BaseAdapter {

	private final ListAdapter adapter;
	/** The row of the adapter beneath shown at each position. */
	private final ArrayList<Integer> positions = new ArrayList<Integer>();
	private int knownCount;

	public SpaceListAdapter(ListAdapter adapter) {
		this.adapter = adapter;
		adapter.registerDataSetObserver(new SpaceListObserver(this));
		resetPositions();
	}

	/** Shows the rows in the order of the adapter beneath again, none hidden. */
	public void resetPositions() {
		positions.clear();
		knownCount = adapter.getCount();
		for (int i = 0; i < knownCount; i++) {
			positions.add(i);
		}
	}

	/** Goes back to the order beneath and redraws. */
	public void refresh() {
		resetPositions();
		notifyDataSetChanged();
	}

	void onInnerChanged() {
		if (adapter.getCount() != knownCount) {
			resetPositions();
		}
		notifyDataSetChanged();
	}

	void onInnerInvalidated() {
		resetPositions();
		notifyDataSetInvalidated();
	}

	public void moveItem(int from, int to) {
		if (from != to && from >= 0 && from < positions.size() && to >= 0 && to < positions.size()) {
			positions.add(to, positions.remove(from));
			notifyDataSetChanged();
		}
	}

	/** Hides the row at position until it is restored. */
	public void removeItem(int position) {
		positions.remove(position);
		notifyDataSetChanged();
	}

	/** Shows the row index of the adapter beneath at position again. */
	public void restoreItem(int position, int index) {
		positions.add(position, index);
		notifyDataSetChanged();
	}

	/** The row of the adapter beneath shown at position. */
	public int getItemIndex(int position) {
		return positions.get(position);
	}

	/** The position of row index of the adapter beneath, or -1 when it is hidden. */
	public int getListPosition(int index) {
		return positions.indexOf(index);
	}

	public int getPositionForIndex(int index) {
		return getListPosition(index);
	}

	/** For each position, the row of the adapter beneath shown there. */
	public int[] getPositionMap() {
		int[] map = new int[positions.size()];
		for (int i = 0; i < map.length; i++) {
			map[i] = positions.get(i);
		}
		return map;
	}

	@Override
	public int getCount() {
		return positions.size();
	}

	@Override
	public Object getItem(int position) {
		return adapter.getItem(positions.get(position));
	}

	@Override
	public long getItemId(int position) {
		return adapter.getItemId(positions.get(position));
	}

	@Override
	public boolean hasStableIds() {
		return adapter.hasStableIds();
	}

	@Override
	public int getItemViewType(int position) {
		return adapter.getItemViewType(positions.get(position));
	}

	@Override
	public int getViewTypeCount() {
		return adapter.getViewTypeCount();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return adapter.areAllItemsEnabled();
	}

	@Override
	public boolean isEnabled(int position) {
		return adapter.isEnabled(positions.get(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return adapter.getView(positions.get(position), convertView, parent);
	}
}
