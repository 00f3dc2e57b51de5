/*
 * Shows a searchable list of note tags loaded from the notes content provider, and hands a chosen
 * tag to a note list as a "#tag" filter. Text typed in the search field becomes mConstraint;
 * afterTextChanged restarts the loader, onCreateLoader builds the WHERE clause from that text and
 * the fragment arguments, and onLoadFinished swaps the cursor in and refreshes the header and
 * empty-list shadowbox. In dual-pane layouts two fixed header rows, all notes and starred notes,
 * sit above the tags while no search text is set, which shifts tag positions by two. Other code
 * can post RESET_ADAPTER or CLEAR_SEARCH_FOCUS to mHandler.
 */
package com.obnonor.notes.fragment;

import android.app.Activity;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.obnonor.notes.Notes;
import com.obnonor.notes.NotesApplication;
import com.obnonor.notes.R;
import com.obnonor.notes.WrapActionBar;
import com.obnonor.notes.provider.NotePad;
import com.obnonor.notes.provider.NotePadProvider;

public class TagListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, TextWatcher {
	/**
	 * List position last shown, counting header rows; -1 means none. Saved and restored across
	 * rotation.
	 */
	private int mCurrentPosition = -1;
	public static final String TAG = "TagListFragment";
	private static final int TAG_LOADER = 0;
    public static final String[] PROJECTION = new String[] {
        "_id", // 0
        "text", // 1
    };
    public static final String ARG_IDS = "ids";
    public static final String ARG_FILTERED_TAGS = "filtered_tags";
	private SimpleCursorAdapter mAdapter;
	private boolean mDualPane;
	private static boolean mHoneycombActionBarAvailable;
	public EditText mEditText;
	/**
	 * Current search text. Null or empty means unconstrained, which also decides whether dual-pane
	 * header rows are present and how positions map to tags.
	 */
	public String mConstraint = null;
	/**
	 * Read only in onActivityCreated when there is no saved state and mConstraint is preset; -1
	 * leaves the selection where setText put it.
	 */
	public int mCursorPosition = -1;
	public static final int RESET_ADAPTER = 0;
	public static final int CLEAR_SEARCH_FOCUS = 1;
	private GoogleAnalyticsTracker mTracker;
	private static final String VIEW_TAG_ALL_NOTES = "AllNotes";
	private static final String VIEW_TAG_STARRED_NOTES = "StarredNotes";

	
	 static {
	    	try {
	    		// Any Throwable, including class-loading errors, marks the action bar wrapper as
	    		// unavailable for the life of the process.
	    		WrapActionBar.checkAvailable();
	    		mHoneycombActionBarAvailable = true;
	    	} catch (Throwable t) {
	    		mHoneycombActionBarAvailable = false;
	    	}
	}
	 
	 public static TagListFragment newInstance(CharSequence filter) {
		 TagListFragment tagList = new TagListFragment();
		 // A bundle is always set, so onCreateLoader and setHeaderAndShadowbox can call
		 // getArguments() without a null check.
		 tagList.setArguments(new Bundle());
		 if (filter != null && filter.length() > 0)
			 tagList.getArguments().putString(ARG_FILTERED_TAGS, filter.toString());
		 return tagList;
	 }


	  
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		View rightPane = getActivity().findViewById(R.id.notes_pane_2);
		// Dual pane is detected only by the second pane existing in the activity layout.
		mDualPane = rightPane != null;
		if (mDualPane) {
			try {
				// getListView throws IllegalStateException before the content view exists; that
				// case is ignored here.
				getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			} catch (IllegalStateException ise) {
			}
		}
		
		if (mHoneycombActionBarAvailable) {
			WrapActionBar ab = new WrapActionBar(getActivity());
			ab.setDisplayHomeAsUpEnabled(true);
		}
		
        // The adapter starts without a cursor and maps the "tag" column to text1; the loader
        // supplies rows later.
        mAdapter = new SimpleCursorAdapter(getActivity(), 
                android.R.layout.simple_list_item_1, null, 
                new String[] { "tag" }, 
                new int[] { android.R.id.text1 }, 0);
		setListAdapter(mAdapter);
        
		LoaderManager lm = getLoaderManager();
        lm.initLoader(TAG_LOADER, null, this);
		
        // Preserve selection across rotation
		if (savedInstanceState != null) {
			// Restore last state for checked position.
			mCurrentPosition = savedInstanceState.getInt("mCurrentPosition", -1);
			mConstraint = savedInstanceState.getString("mConstraint");
			int cursorPosition = savedInstanceState.getInt("mCursorPosition");
			// mEditText was found in onCreateView, which runs earlier. The text watcher is not
			// attached yet, so restoring the text here does not trigger afterTextChanged.
			mEditText.setText(mConstraint);
			mEditText.setSelection(cursorPosition);
			
		} else if (mConstraint != null) {
			mEditText.setText(mConstraint);
			if (mCursorPosition > -1)
				mEditText.setSelection(mCursorPosition);
		}
		
		// Runs after the constraint is restored, so header rows are removed when search text is
		// already present.
		setHeaderViews(getView());
		
		mEditText.addTextChangedListener(this);
		
		//Start analytics tracker
		mTracker = GoogleAnalyticsTracker.getInstance();
		mTracker.start(getString(R.string.google_analytics_code), NotesApplication.TRACKER_DISPATCH_INTERVAL, getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	    // On first creation mDualPane is still false, so addHeaderViews returns early; the header
	    // rows are then added by setHeaderViews in onActivityCreated.
	    View view = inflater.inflate(R.layout.tag_list, container, false);
	    mEditText = (EditText)view.findViewById(R.id.taglist_edittext);
	    ListView listview = (ListView)view.findViewById(android.R.id.list);
	    addHeaderViews(listview); 
	    return view;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (getActivity() != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
					Activity.INPUT_METHOD_SERVICE);
			// Hides the soft keyboard so it does not stay open after the fragment leaves the
			// screen.
			imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mTracker != null)
			mTracker.stop();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("mCurrentPosition", mCurrentPosition);
		outState.putString("mConstraint", mConstraint);
		// The caret position is stored and set back as the selection in onActivityCreated.
		outState.putInt("mCursorPosition", mEditText.getSelectionStart());
		super.onSaveInstanceState(outState);
	}
/**
 * Process click from ListView of tags.
 */
	@Override
    public void onListItemClick(ListView l, View v, int position, long id) {
		// Positions 0 and 1 are header rows only in dual pane with no search text. In that case
		// position 0 selects navigation item 0, or screen 1 when no action bar exists, and
		// position 1 opens the starred list.
		if (mDualPane && (mConstraint == null || "".equals(mConstraint))) {
			// Handle "All notes" and "Starred notes" clicks too
			if (position == 0) {
				if (mDualPane && mHoneycombActionBarAvailable) {
					WrapActionBar ab = new WrapActionBar(getActivity());
					ab.setSelectedNavigationItem(0);
					return;
				}
				if (getActivity() instanceof Notes)
					((Notes)getActivity()).setWorkspaceScreen(1);
				return;
			} else if (position == 1) {
				if (mDualPane) {
					try {
						getListView().setItemChecked(position, true);
					} catch (IllegalStateException ise) {
						return;
					}
					// Switch to position
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					// Replaces the first pane with a note list built with no filter and true, for
					// the starred row, and pushes it on the back stack.
					ft.replace(R.id.notes_pane_1, NoteListFragment.newInstance(null, true), "NoteListFragment");
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			        ft.addToBackStack("BACKSTACK_TAG_SEARCH");
			        // Allows committing after state has been saved; such a transaction may be lost
			        // if the activity is later restored.
			        ft.commitAllowingStateLoss();
					return;
				}
				if (getActivity() instanceof Notes)
					((Notes)getActivity()).setWorkspaceScreen(0);
				return;
			}		
		}
		showDetails(position, true);
    }
	
	private void clearSearchFocus() {
		try {
			if (getListView() != null)
				getListView().requestFocus();
		} catch (IllegalStateException ise) {
			
		}
	}
	
	/**
	 * Turns a list position into a "#tag" filter. Example: in dual pane with no search text,
	 * clicking position 2 reads adapter row 0, say "work", giving "#work". Dual pane replaces the
	 * first pane. A single-pane click clears the search and pushes the filter into the existing
	 * note list fragments.
	 */
	private void showDetails(int index, boolean clicked) {
		// Keeps the unshifted position so setItemChecked marks the row that was actually clicked.
		mCurrentPosition = index;
		if (mAdapter != null) {
			// Skip the "All notes" and "Starred notes" header rows
			if (mDualPane && (mConstraint == null || "".equals(mConstraint)))
				index -= 2;
			// getItem returns the adapter's cursor moved to that row.
			int idxName = ((CursorWrapper)mAdapter.getItem(index)).getColumnIndex("tag");
			CharSequence tag = "#" + ((CursorWrapper)mAdapter.getItem(index)).getString(idxName);
			
			
			if (mDualPane) {
				try {
					getListView().setItemChecked(mCurrentPosition, true);
				} catch (IllegalStateException ise) {
					return;
				}
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.replace(R.id.notes_pane_1, NoteListFragment.newInstance(tag, false), "NoteListFragment");
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		        ft.addToBackStack(null);
		        ft.commitAllowingStateLoss();
			} else if (clicked) {
				if (getActivity() != null && mEditText != null) {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
							Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
					// Clearing the text fires afterTextChanged, which restarts the loader with an
					// empty constraint; mConstraint is then set to null explicitly.
					mEditText.setText(null);
					clearSearchFocus();
					mConstraint = null;
					mCurrentPosition = -1;
				}
				Fragment noteListFragment = getFragmentManager().findFragmentByTag("NoteListFragment");
				Fragment starredNoteListFragment = getFragmentManager().findFragmentByTag("StarredNoteListFragment");
				if (noteListFragment instanceof NoteListFragment) {
					NoteListFragment nlf = (NoteListFragment)noteListFragment;
			        // The filter is written into the fragment's arguments before message 1 is
			        // posted. The handler runs later on the main thread, so it sees the new value.
			        nlf.getArguments().putString("NoteListFragment.ARG_FILTER", tag.toString());
					nlf.mHandler.sendEmptyMessage(1);
					// The workspace screen switches only when the main note list fragment exists.
					if (getActivity() instanceof Notes)
						((Notes)getActivity()).setWorkspaceScreen(1);
				}
				if (starredNoteListFragment instanceof NoteListFragment) {
					NoteListFragment nlf = (NoteListFragment)starredNoteListFragment;
					nlf.getArguments().putString("NoteListFragment.ARG_FILTER", tag.toString());
					nlf.mHandler.sendEmptyMessage(1);
				}
			}
		}
	}
	
	/**
	 * Mirrors the note list's header text, with a clear button shown only in single pane for a
	 * non-starred list, and shows an empty-list message chosen by why the list is empty.
	 */
	protected void setHeaderAndShadowbox() {
		// Loader callbacks can arrive while there is no view, so the method returns early.
		if (getView() == null || mAdapter == null)
			return;
		final TextView shadowbox = (TextView)getView().findViewById(R.id.taglist_shadowbox);
		View header = getView().findViewById(R.id.taglist_header);
		TextView headerText = (TextView)getView().findViewById(R.id.taglist_header_text);
		Button headerButton = (Button)getView().findViewById(R.id.taglist_header_button);
		CharSequence filter = null;
		boolean starred = false;
		Fragment fragment = getFragmentManager().findFragmentByTag("NoteListFragment");
		if (fragment instanceof NoteListFragment) {
			NoteListFragment nlf = (NoteListFragment)fragment;
			filter = nlf.mTagHeaderText;
			starred = nlf.getArguments().getBoolean("NoteListFragment.ARG_FILTER_STARRED", false);
		}
		if (filter != null) {
			headerText.setText(filter);
			headerButton.setVisibility((!mDualPane && !starred) ? View.VISIBLE : View.GONE);
			header.setVisibility(View.VISIBLE);
			headerButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Notes.clearFilters(getFragmentManager());
					// Posting defers the focus change until click handling has returned.
					mHandler.sendEmptyMessage(CLEAR_SEARCH_FOCUS);
				}
				
			});
		} else {
			headerText.setText(null);
			headerButton.setVisibility(View.GONE);
			header.setVisibility(View.GONE);
			headerButton.setOnClickListener(null);
		}

		// mAdapter counts only tag rows, so dual-pane header rows do not suppress the empty
		// message.
		if (mAdapter.getCount() > 0) {
			shadowbox.setVisibility(View.GONE);
		} else {
			// Search text takes precedence over an ARG_IDS restriction; with neither, the plain
			// no-tags text is used.
			boolean constrained = !(mConstraint == null || "".equals(mConstraint));
			boolean filtered = getArguments().containsKey(ARG_IDS);
			int id = R.string.search_tag_notags;
			if (constrained) {
				id = R.string.search_tag_nomatch;
			} else if (filtered) {
				id = R.string.taglist_search_no_results_filtered;
			}
			shadowbox.setText(id);

			// If the help drawer is visible, don't show the shadowbox
			View helpView = getActivity().findViewById(R.id.notes_help);
			// Treated as closed unless in dual pane, where the drawer state is actually read.
			boolean slidingDrawerClosed = true;
			if (mDualPane && helpView != null) {
					SlidingDrawer sd = (SlidingDrawer)helpView.findViewById(R.id.help_drawer);
					slidingDrawerClosed = sd.isOpened() ? false : true;
			}
			
			// The message fades out when the help view is showing and either the layout is single
			// pane or the drawer is open. Otherwise it fades in.
			if ((!mDualPane || !slidingDrawerClosed) && helpView != null && helpView.getVisibility() != View.GONE) {
				if (shadowbox.getVisibility() != View.GONE) {
					Animation fadeOut;

					fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
					fadeOut.setAnimationListener(new Animation.AnimationListener() {
	
						@Override
						public void onAnimationEnd(Animation animation) {
							// GONE is set only at the end so the fade-out stays visible while it
							// plays.
							shadowbox.setVisibility(View.GONE);
						}
	
						@Override
						public void onAnimationRepeat(Animation animation) {}
	
						@Override
						public void onAnimationStart(Animation animation) {}
						
					});
					shadowbox.startAnimation(fadeOut);
				}
			} else {
				// Fades in only when the message was hidden, so repeated loads do not replay the
				// animation.
				if (shadowbox.getVisibility() != View.VISIBLE) {
					shadowbox.setVisibility(View.VISIBLE);
					
					Animation fadeIn;
					
					fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
					shadowbox.startAnimation(fadeIn);
				}
			}
		}
	}
	
	/**
	 * Dual pane only: with search text the two header rows are removed; without it they are
	 * re-added if both are missing.
	 */
	private void setHeaderViews(View view) {
		if (getActivity() == null || view == null)
			return;
		ListView listview = (ListView)view.findViewById(android.R.id.list);
		if (listview == null)
			return;
		
		if (mDualPane) {
			View allNotes = listview.findViewWithTag(VIEW_TAG_ALL_NOTES);
			View starredNotes = listview.findViewWithTag(VIEW_TAG_STARRED_NOTES);
			boolean constrained = !(mConstraint == null || "".equals(mConstraint));
			// Removal is attempted only once the list has an adapter.
			if (constrained && listview.getAdapter() != null) {
				// Remove header views for "All notes" and "Starred notes"
				if (allNotes != null)
					listview.removeHeaderView(allNotes);
				if (starredNotes != null)
					listview.removeHeaderView(starredNotes);
			} else if (allNotes == null && starredNotes == null) {
				// Add header views for "All notes" and "Starred notes"
				listview.setAdapter(null);
				addHeaderViews(listview);
				mAdapter = new SimpleCursorAdapter(getActivity(), 
		                android.R.layout.simple_list_item_1, null, 
		                new String[] { "tag" }, 
		                new int[] { android.R.id.text1 }, 0);
				setListAdapter(mAdapter);
			}
		}
	}
	
	/**
	 * Tags each row so setHeaderViews can find it with findViewWithTag. All notes is added first
	 * and becomes position 0, and starred becomes position 1, matching onListItemClick.
	 */
	private void addHeaderViews(ListView listview) {
		if (getActivity() == null || listview == null || !mDualPane)
			return;
		LayoutInflater inflater =  getActivity().getLayoutInflater();

		View headerAllNotes = inflater.inflate(android.R.layout.simple_list_item_1, null, false);
		((TextView)headerAllNotes.findViewById(android.R.id.text1)).setText(R.string.tag_list_all_notes);
		headerAllNotes.setTag(VIEW_TAG_ALL_NOTES);
		listview.addHeaderView(headerAllNotes);

		View headerStarred = inflater.inflate(R.layout.simple_list_item_1_star, null, false);
		((TextView)headerStarred.findViewById(android.R.id.text1)).setText(R.string.tag_list_starred);
		headerStarred.setTag(VIEW_TAG_STARRED_NOTES);
		listview.addHeaderView(headerStarred);
	}
	
	/**
	 * Installs a new empty adapter and restarts, rather than reuses, the loader, forcing a fresh
	 * query. Reached through RESET_ADAPTER.
	 */
	private void resetAdapter() {
		if (getActivity() == null)
			return;
		mAdapter = new SimpleCursorAdapter(getActivity(), 
                android.R.layout.simple_list_item_1, null, 
                new String[] { "tag" }, 
                new int[] { android.R.id.text1 }, 0);
		setListAdapter(mAdapter);
		LoaderManager lm = getLoaderManager();
		lm.restartLoader(TAG_LOADER, null, this);
	}
	
    /**
     * ANDs up to three conditions. Example: search ab"c with ids {3,7} gives tags.tag LIKE
     * "ab""c%" AND notes_tags.note_id IN (3,7). Doubling the quotes keeps the text inside the
     * literal, and the trailing % makes it a prefix match.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		StringBuilder where = new StringBuilder();
		if (mConstraint != null && !"".equals(mConstraint))
	    	where.append("tags.tag" + 
				" LIKE \"" + mConstraint.replace("\"", "\"\"") + "%\"");
		// Filtered
		if (getArguments().containsKey(ARG_IDS)) {
			long[] id_array = getArguments().getLongArray(ARG_IDS);
			
			// A null or empty array adds no condition, so no empty IN () is produced.
			if (id_array != null && id_array.length > 0) {
				if (where.length() > 0)
					where.append(" AND ");
				where.append("notes_tags.note_id" + " IN (");
				// Each id is followed by a comma, and the last comma is deleted before the closing
				// parenthesis.
				for (long id : id_array) {
					where.append(id + ",");
				}
				where.deleteCharAt(where.length() - 1);
				where.append(')');
			}
		}
    	if (getArguments().containsKey(ARG_FILTERED_TAGS)) {
	    	if (where.length() > 0)
	    		where.append(" AND ");
	    	where.append("tags.tag" + 
	    			" NOT IN (" + getArguments().getString(ARG_FILTERED_TAGS) + ")");
	    }
    	
        // Tags are sorted ascending, ignoring case.
        return new CursorLoader(getActivity(),
        		NotePad.Tags.CONTENT_URI,
        		NotePadProvider.tagProjection,
                where.toString(), null,
                "tag" + " COLLATE NOCASE ASC");
    }

	@Override
	public void afterTextChanged(Editable s) {
		// Runs on every edit, and each edit restarts the loader with the new constraint.
		mConstraint = s == null ? null : s.toString();
		if (getActivity() != null) {
			setHeaderViews(getView());
			LoaderManager lm = getLoaderManager();
			lm.restartLoader(TAG_LOADER, null, this);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		// swapCursor does not close the previous cursor; the loader still manages it.
		mAdapter.swapCursor(cursor);
		setHeaderAndShadowbox();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		mAdapter.swapCursor(null);
		setHeaderAndShadowbox();
	}
	
	/**
	 * Handler bound to the main thread that creates the fragment. Other components post
	 * RESET_ADAPTER or CLEAR_SEARCH_FOCUS so that the work runs there later.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RESET_ADAPTER:
				resetAdapter();
				break;
			case CLEAR_SEARCH_FOCUS:
				clearSearchFocus();
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};
}
