/*
 * Lists the saved tags, sorted without regard to case, for the launcher's create-shortcut flow;
 * TagItemClickListener handles taps on the list. The result stays RESULT_CANCELED unless a later
 * setResult replaces it. The activity finishes at once when launched for any other action, when no
 * tags exist, or when the loader resets. Tag rows come from TagsContract.TAGS_URI through a
 * CursorLoader, whose cursor is swapped into the list adapter.
 */
package com.obnonor.notes;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.Window;
import android.widget.ListView;
import android.widget.Toast;

import com.lorrebex.security.PasscodeProtectedActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.obnonor.notes.provider.NotePadProvider;
import com.obnonor.notes.provider.TagsContract;

public class TagShortcut extends PasscodeProtectedActivity implements LoaderManager.LoaderCallbacks {

	private SimpleCursorAdapter mTagAdapter;
	private ListView mTagList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.select_tag_shortcut_dialog_title);

		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.tag_shortcut);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_shortcut_tag);
		// Set before anything can finish the activity, so the back key, an empty tag list or a
		// wrong action all return cancelled to the launcher.
		setResult(RESULT_CANCELED);

		// Starts with no cursor; each loaded row's "tag" column fills the single text line.
		mTagAdapter = new SimpleCursorAdapter(this,
				android.R.layout.simple_list_item_1,
				null,
				new String[]{"tag"},
				new int[]{android.R.id.text1},
				0);

		mTagList = (ListView) findViewById(android.R.id.list);
		mTagList.setAdapter(mTagAdapter);
		mTagList.setOnItemClickListener(new TagItemClickListener(this));

		//If this was NOT called from "Create Shortcut" then close
		if (!Intent.ACTION_CREATE_SHORTCUT.equals(getIntent().getAction())) {
			finish();
		} else {
			// Loader 0 is started only for the shortcut action, so any other launch closes without
			// querying tags.
			getSupportLoaderManager().initLoader(0, null, this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public void onBackPressed() {
		EasyTracker.getTracker().sendEvent("TagShortcut", "Shortcut", "Canceled", 0L);
		super.onBackPressed();
	}

	/**
	 * Loader Callbacks
	 */
	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		return new CursorLoader(this, TagsContract.TAGS_URI,
				NotePadProvider.tagProjection, null, null,
				"tag COLLATE NOCASE ASC");
	}

	/**
	 * Holds the last loaded cursor and is cleared when the loader resets.
	 */
	Cursor cursor;

	@Override
	public void onLoadFinished(Loader loader, Object result) {
		onCursorLoaded(loader, (Cursor) result);
	}

	public void onCursorLoaded(Loader loader, Cursor result) {
		this.cursor = result;
		mTagAdapter.swapCursor(this.cursor);

		// A null or empty result tells the user that no tags exist and closes the activity with
		// its cancelled result.
		if (this.cursor == null || this.cursor.getCount() == 0) {
			// there were no tags saved.
			Toast.makeText(this,
					getString(R.string.tag_picker_dialog_message_no_tags_all_notes, getString(R.string.tag_onboarding)),
					Toast.LENGTH_LONG).show();
			EasyTracker.getTracker().sendEvent("TagShortcut", "Shortcut", "NoTags", 0L);
			finish();
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {
		cursor = null;
		mTagAdapter.swapCursor(null);
		finish();
	}
}
