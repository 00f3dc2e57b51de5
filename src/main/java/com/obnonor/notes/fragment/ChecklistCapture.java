/*
 * Captures a note as a checklist whose CheckListItem objects live in checkItems, the same list the
 * CheckList view shows, so every add or remove is followed by rebuildAdapter. A fresh fragment
 * starts with one CAPTURE item and then one CAPTURE_NEW item. A recreated fragment rebuilds its
 * items from the bundles that onSaveInstanceState stored under "check_items". When the trailing
 * CAPTURE_NEW item moves down, it becomes a regular item and a fresh CAPTURE_NEW is appended. The
 * done item starts the save task and hides the keyboard.
 */
package com.obnonor.notes.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.actionbarsherlock.view.MenuItem;
import com.lorrebex.widget.CheckList;
import com.lorrebex.widget.CheckListItem;
import com.lorrebex.widget.NoteMode;
import com.lorrebex.widget.OnItemMovedListener;
import com.obnonor.notes.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment containing the CheckList.
 * 
 */
public class ChecklistCapture extends CaptureFragment implements OnItemMovedListener {
	private ChecklistCaptureTask saveTask;
	private CheckList checklist;
	
	List checkItems = new ArrayList();
	
	public static ChecklistCapture newInstance() {
		ChecklistCapture c = new ChecklistCapture();
		c.setArguments(new Bundle());
		return c;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.nova_checklist_capture_fragment, container, false);
		
		checklist = (CheckList)view.findViewById(R.id.checklist);
		// The view reads this same list object, so later changes need only a rebuildAdapter call
		// to appear.
		checklist.setCheckItems(checkItems);
		checklist.setSortingEnabled(false);
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	
		// Set header view.
		View header = checklist.createHeaderView(true, null);
		checklist.setHeaderView(header);		
	
		super.onActivityCreated(savedInstanceState);	
		setLocationVisible(locationAvailable);
		
		setSpacesVisible(true);
		setTagsVisible(false);
		
		// Restored items are appended in their saved order, so each item, including the
		// CAPTURE_NEW one, returns to its earlier place.
		if (savedInstanceState != null) {
			List<Bundle> checkItemBundles = savedInstanceState.getParcelableArrayList("check_items");
			for (Bundle b : checkItemBundles) {
				CheckListItem checkItem = CheckListItem.fromBundle(this, checklist, b);
				this.addItem(checkItem);
				if (checkItem.getMode() != NoteMode.CAPTURE_NEW) {
				}				
			}
		} else {
			// The CAPTURE item must come first and the CAPTURE_NEW item second, because this
			// two-item layout is what hasText treats as untouched.
			this.createItem(NoteMode.CAPTURE);
			this.createItem(NoteMode.CAPTURE_NEW);
		}
	}
	
	@Override
	public	void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		ArrayList<Bundle> checkItemBundles = new ArrayList<Bundle>(checkItems.size());
		for (CheckListItem c : (List<CheckListItem>) checkItems) {
			checkItemBundles.add(c.saveState());
		}
		outState.putParcelableArrayList("check_items", checkItemBundles);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.menu_item_done:
				submit();
				if (this.getActivity() != null) {
					((InputMethodManager)this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
			        					.hideSoftInputFromWindow(getView().getWindowToken(), 0);
				}
				
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onItemMoved(CheckListItem item, int position) {
		
		// Once the new item has moved down, turn it into a regular item
		// and add a fresh new one.
		if (item.getMode() == NoteMode.CAPTURE_NEW && position > 0) {
			item.setMode(NoteMode.CAPTURE);
			this.createItem(NoteMode.CAPTURE_NEW);
		}
	}

	
	/** Whether any typing has occurred on this fragment.
	 */
	@Override
	public boolean hasText() {
		// Example: an untouched checklist holds [CAPTURE with no text, CAPTURE_NEW] and the editor
		// is empty, so every clause is false and the result is false. Typing into the first item,
		// converting the second item or typing in the editor makes it true. Any count other than
		// two returns true without looking at the text.
		if (checkItems.size() == 2) {
			// If the checklist is for a New note and there is no text, then this
			// will only have two items, and the first one should be a CAPTURE type
			// with no text.
			return checkItems.get(0) != null && ((CheckListItem)checkItems.get(0)).getText() != null
					   && ((CheckListItem)checkItems.get(0)).getText().length() > 0
					|| checkItems.get(1) != null && ((CheckListItem)checkItems.get(1)).getMode() != NoteMode.CAPTURE_NEW
					|| noteEditor != null && noteEditor.getText() != null && noteEditor.getText().length() > 0;
		} else {
			// There will be a CAPTURE_NEW checkbox at the end always.
			return true;
		}
	}

	public void removeItem(CheckListItem item) {
		checkItems.remove(item);
		checklist.rebuildAdapter();
	}

	private CheckListItem createItem(NoteMode mode) {
		// addItem always appends, so the CAPTURE_NEW item created by onItemMoved ends up last in
		// the list.
		CheckListItem item = new CheckListItem(this, checklist, mode, 0, 0, false, null, true, true, false, -1);
		this.addItem(item);
		return item;
	}

	private void addItem(CheckListItem item) {
		checkItems.add(item);
		checklist.rebuildAdapter();
	}
	
	private void submit() {
		if (this.getActivity() == null) return;
		
		saveTask = new ChecklistCaptureTask(this, this.getActivity().getApplicationContext());
		// The editor text is trimmed before the task gets it, and the handler message is sent as
		// soon as execute returns.
		saveTask.execute(noteEditor.getText().toString().trim());
	
		handler.sendEmptyMessage(0);
	}
	
}
