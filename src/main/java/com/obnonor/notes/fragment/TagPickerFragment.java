/*
 * Shows a row of tag chips for a note editor and inserts the chosen tag into its EditText. show
 * must be called first, since it sets the target EditText and the stream whose tags loader 0
 * queries. setFilter narrows the query to tags starting with the text typed so far, and it
 * restarts the loader only when the filter actually changes. onCreateLoader builds that query, and
 * onLoadFinished passes the cursor to populateTags, which rebuilds one chip per tag. Chip clicks
 * lead to insertTag, which writes the tag at the cursor and clears the filter.
 */
package com.obnonor.notes.fragment;

import android.content.ContentUris;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrebex.metrics.MPWrapper;
import com.obnonor.notes.R;
import com.obnonor.notes.provider.NotePadProvider;
import com.obnonor.notes.provider.TagsContract;

public class TagPickerFragment extends Fragment implements LoaderCallbacks {


	/**
	 * Holds the stream ID given to show. Only values above 0 select the per-stream tag URI, so
	 * stream 0 passes the check in show but lists all tags.
	 */
	private long tagId = 0;
	public EditText editText;
	private LinearLayout tagContainer;
	private String tagFilter = null;
	MPWrapper metrics;

	public void show(boolean show, long stream, EditText et) {
		getView().setVisibility(show ? View.VISIBLE : View.GONE);

		if(stream >= 0) {
			this.tagId = stream;
			getLoaderManager().restartLoader(0, null, this);
		} else {
			// A negative stream drops the loader but keeps the previous tagId.
			if(getLoaderManager().getLoader(0) != null){
				getLoaderManager().destroyLoader(0);
			}
		}
		editText = et;
	}

	@Override
	public void onLoadFinished(Loader loader, Object c) {
		Cursor cursor = (Cursor) c;
		populateTags(loader, cursor);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		com.google.analytics.tracking.android.EasyTracker.getInstance().setContext(getActivity());
		metrics = MPWrapper.getInstance(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tag_picker, container, false);
		Button tagButton = (Button) view.findViewById(R.id.tag_button);
		tagContainer = (LinearLayout) view.findViewById(R.id.tag_container);

		tagButton.setOnClickListener(new TagButtonClickListener(this));

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (metrics != null) {
			metrics.flush();
		}
	}

	public void setFilter(String s) {
		// Compares case-insensitively in both directions, so null on either side counts as a
		// change. For example, "ab" to "AB" does not reload, while null to "a" or "a" to null
		// does.
		if ((s != null && !s.equalsIgnoreCase(tagFilter)) || (tagFilter != null && !tagFilter.equalsIgnoreCase(s))) {
			tagFilter = s;
			getLoaderManager().restartLoader(0, null, this);
		}
	}


	void insertTag(CharSequence tag) {
		if(editText != null) {
			Editable editable = editText.getEditableText();

			int pos = editText.getSelectionStart();
			char prevChar = 0;
			// prevChar stays 0 when the cursor is at the start, because charAt(-1) throws.
			try { prevChar = editable.charAt(pos - 1); } catch (IndexOutOfBoundsException e) {}

			tag = tag + " ";

			// Without a filter, the prefix depends on the character before the cursor. After "#"
			// only "work " is inserted; after a space, after a newline or at position 0 it is
			// "#work "; otherwise it is " #work ".
			if(tagFilter == null) {
				try {
					if(prevChar == '#') {
						editable.insert(pos, tag);
					} else if(prevChar == ' ' || prevChar == '\n' || pos == 0){
						editable.insert(pos, "#" + tag);
					} else {
						//Not the start of a line, and not preceded by whitespace
						editable.insert(pos, " #" + tag);
					}
				} catch(IndexOutOfBoundsException e) {}
			} else {
				// the filter is the part of the tag already typed; only the rest gets inserted
				try {

					// tOver is the first space or newline at or after the cursor, or -1 when there
					// is none, and the text up to it is compared with the tag's remainder. For
					// example, with text "#wo|rk x", filter "wo" and tag "work", current and
					// proposed are both "rk", so the cursor moves past the space instead of
					// inserting again. When they differ, "rk " is inserted at the cursor.
					if (pos < editable.length()) {
						int firstSpace, firstLine, tOver;
						firstSpace = editable.toString().indexOf(' ', pos);
						firstLine = editable.toString().indexOf('\n', pos);
						tOver = -1;
						if(firstSpace > -1 && firstLine == -1) {
							tOver = firstSpace;
						} else if (firstSpace == -1 && firstLine > -1) {
							tOver = firstLine;
						}
						if(firstSpace > -1 && firstLine > -1) {
							if(firstSpace < firstLine) {
								tOver = firstSpace;
							} else {
								tOver = firstLine;
							}
						}

						CharSequence current = editable.subSequence(pos, tOver > -1 ? tOver : editable.length());
						CharSequence proposed = tag.subSequence(tagFilter.length(), tag.length() - 1);

						if(tOver > -1) {
							if(current.toString().equals(proposed.toString())) {
								editText.setSelection(tOver + 1);
							} else {
								editable.insert(pos, tag.subSequence(tagFilter.length(), tag.length()));
							}
						} else {
							// With no terminator after a matching word, a space is appended and
							// the cursor moves to the end.
							if(current.toString().equals(proposed.toString())) {
								editable.append(' ');
								editText.setSelection(editText.length());
							} else {
								editable.insert(pos, tag.subSequence(tagFilter.length(), tag.length()));
							}
						}

					} else {
						editable.insert(pos, tag.subSequence(tagFilter.length(), tag.length()));
					}
				} catch(IndexOutOfBoundsException e) {
				}
			}

			// Clearing the filter restarts the loader, so all tags are shown again.
			setFilter(null);
		}
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		String where = null;
		String[] whereArgs = null;
		if(tagFilter != null) {
			// double quotes inside the quoted literal are escaped by doubling them
			where = "tag LIKE \"" + tagFilter.replace("\"", "\"\"") + "%\"";
		}
		return new CursorLoader(getActivity(),
				tagId > 0 ?
						ContentUris.withAppendedId(TagsContract.TAGS_FOR_STREAM_URI, tagId)
						: TagsContract.TAGS_URI,
				NotePadProvider.tagProjection,
				where,
				whereArgs,
				"tag COLLATE NOCASE ASC");
	}


	public void populateTags(Loader loader, Cursor c) {
		if(tagContainer == null) {
			//tagContainer can be null if the view actually goes away before the cursor loader returns.
			return;
		} else if (c == null || c.isClosed()) {
			return;
		}

		//Don't show this in the middle of a draw.
		tagContainer.setVisibility(View.INVISIBLE);
		tagContainer.removeAllViews();
		DisplayMetrics metrics = getResources().getDisplayMetrics();


		LinearLayout.LayoutParams linLayoutParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// The 6dp gap is converted to pixels, for example 12 px at density 2.
		linLayoutParam.rightMargin =
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, metrics);

		// firstRun ends up true when some tag equals the filter ignoring case, and that also stops
		// the scan early. Otherwise an extra chip with the filter text is put first, with a
		// different click listener from the regular chips.
		boolean firstRun = false;

		if(tagFilter != null) {

			if (c.moveToFirst()) {
				int tagName = c.getColumnIndex("tag");

				do {
					if(tagFilter.equalsIgnoreCase(c.getString(tagName))) {
						firstRun=true;
					}
				} while (c.moveToNext() && !firstRun);
			}

			if (!firstRun) {
				TextView tagText = (TextView) getActivity().getLayoutInflater().inflate(R.layout.tag_picker_item, null);
				tagText.setText(tagFilter);
				tagText.setOnClickListener(new ExistingTagClickListener(this));
				tagContainer.addView(tagText, linLayoutParam);
			}
		}


		if (c.moveToFirst()) {
			int tagName = c.getColumnIndex("tag");
			do {
				TextView tagText = (TextView) getActivity().getLayoutInflater().inflate(R.layout.tag_picker_item, null);
				tagText.setText(c.getString(tagName));
				tagText.setOnClickListener(new TagClickListener(this));
				tagContainer.addView(tagText, linLayoutParam);
			} while (c.moveToNext());
		}

		//But only show it when we're done!
		tagContainer.setVisibility(View.VISIBLE);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// Chips are removed when the cursor is reset, so none are left showing stale data.
		if(tagContainer != null) {		tagContainer.removeAllViews();	}
	}

}
