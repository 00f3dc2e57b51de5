/*
 * Shows the notes of one space, or of all notes, as a list with an optional search header,
 * swipe-to-delete and an iris animation that opens a note in a separate note fragment. Choosing a
 * space goes through loadSpace and restartLoaders. These restart loader 200, which fetches note
 * ids filtered by the SQL from buildSearchWhere, and loader 201, which fetches the space's stream
 * row. handleLoadFinished then swaps the cursor into the adapter, updates the empty message and
 * the note fragment, and posts handler messages to jump to a pending note or a saved scroll
 * position. The loaded space, the filter fields and the pending ids spaceIdOnLoad and noteIdOnLoad
 * are shared by these paths and saved and restored with instance state.
 */
package com.obnonor.notes.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrebex.account.AccountPrefs;
import com.lorrebex.metrics.MPWrapper;
import com.obnonor.notes.Notes;
import com.obnonor.notes.R;
import com.obnonor.notes.Search;
import com.obnonor.notes.adapter.NoteCursorAdapter;
import com.obnonor.notes.preferences.NotePreferencesController;
import com.obnonor.notes.provider.NotePadProvider;
import com.obnonor.notes.provider.NotesContract;
import com.obnonor.notes.provider.StreamsContract;
import com.obnonor.notes.provider.TagsContract;
import com.obnonor.service.ActivityService;

import de.timroes.swipetodismiss.SwipeDismissList;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * List fragment whose loaded space, filter fields and pending note selection drive two loaders
 * (ids 200 and 201) and a set of deferred handler messages (codes 3 to 8).
 */
public class NoteList extends IrisListFragment
        implements OnSharedPreferenceChangeListener, LoaderCallbacks {

    /**
     * Public list of note column names; the loaders in this class project only idColumns and
     * streamColumns.
     */
    public static final String[] noteColumns = { "_id",
            "owner",
            "owner_id",
            "created",
            "timestamp",
            "reminder",
            "preview_text",
            "annotation_starred",
            "photo_count",
            "voice_count",
            "file_count",
            "checkitem_count",
            "completed_checkitem_count",
            "comment_count",
            "photo_created",
            "voice_created",
            "file_created",
            "file_mime",
            "is_new"
            };

    /**
     * Projection for loader 200, which fetches only note ids; the adapter receives this id-only
     * cursor through changeCursorAndBase.
     */
    public static final String[] idColumns = { "_id" };

    /**
     * Projection for the per-note owner lookup in canDelete.
     */
    public static final String[] ownerColumns = {"owner", "owner_id"};

    /**
     * Projection for loader 201; handleLoadFinished reads stream_name and stream_created_by from
     * it.
     */
    public static final String[] streamColumns = { "_id",
            "stream_name",
            "stream_created_by",
			} ;

	/**
	 * Created once in onActivityCreated and kept if that method runs again; its cursor always
	 * comes from loader 200.
	 */
	NoteCursorAdapter noteAdapter;
	/**
	 * Last cursor delivered by loader 200; it is closed when a different cursor replaces it, or
	 * when the loader resets.
	 */
	Cursor noteCursor;
    
    /*
     * UI elements
     */
    private TextView emptyView;
    /**
     * Read from the layout attribute in onInflate. When true, list position 0 is the search
     * header, and buildSearchWhere builds filters; when false, buildSearchWhere returns null and
     * no filter is applied.
     */
    private boolean hasSearchHeader;
    private View searchHeader;
    EditText searchText;
    ImageButton searchClear;
    ImageButton starFilterButton;
    ImageButton tagFilterButton;
    ImageButton meFilterButton;
    
    /*
     * UI helpers
     */
    private int lastThrottle = -1;
    /**
     * Reset to 0 whenever the search header is inflated, and carried through saved instance state.
     */
    int textChangedEvent = 0;
    MPWrapper metrics;
    SwipeDismissList swipeUndo;
    
    /*
     * Space properties
     */
    long loadedSpaceId = -1;
    /**
     * Pending target, acted on after loader 200 finishes; -1 means nothing is pending. Message 4
     * consumes the pair and sets both back to -1.
     */
    private long spaceIdOnLoad = -1;
    private long noteIdOnLoad = -1;
    private String loadedSpaceName;
    /**
     * Forced true for the all-notes view in onCreateLoader; for a positive space it is replaced
     * from the stream row when loader 201 finishes.
     */
    boolean loadedSpaceIsMine = true;
    
    /*
     * Preferences
     */
    private SharedPreferences defaultPrefs;
    /**
     * Listened to alongside the default preferences, so a username change in this file also
     * reloads the list.
     */
    private SharedPreferences accountPreferences;
    private AccountPrefs accountPrefs;
    /**
     * Copied from isIrisOpen() in onPause and restored in onActivityCreated, where true hides the
     * list behind the note again.
     */
    private boolean irisedOpen = false;
    
    /*
     * Store filter state
     */
    CharSequence filterText;
    /**
     * These filter fields feed buildSearchWhere and the empty-state message; all of them are
     * written to instance state.
     */
    boolean filterStarred;
    /**
     * Tag names rather than ids; buildSearchWhere resolves them to ids through the tags provider
     * each time it runs.
     */
    ArrayList filterTags;
    boolean filterMe;
    /** True while no row may be swiped away. */
    boolean dismissDisabled;
    /** Told when the list is back from an open note and its loaders run again. */
    final SyncIndicator syncIndicator = new SyncIndicator(this);
    
    
    /**
     * Gives every instance built here a non-null arguments bundle, so getArguments() can be
     * written to without a null check.
     */
    public NoteList() {
        this.setArguments(new Bundle());
    }

    /**
     * Runs deferred work posted to the shared handler, so it executes after the current callback
     * returns; any code not handled here goes to the superclass.
     */
    @Override
    protected boolean handleIrisMessage(Message message) {
        switch (message.what) {

        case 3:
            // Drops any further queued copies of this message, so the scroll restore runs once per
            // burst of loads.
            handler.removeMessages(3);
            // getListView() throws IllegalStateException when the fragment has no content view; in
            // that case the restore is skipped.
            try {
                getListView().setSelection(firstVisiblePosition);
                // Clearing the saved position keeps later loads from scrolling back to it again.
                firstVisiblePosition = ListView.INVALID_POSITION;
            } catch (IllegalStateException e) {
                // ignore
            }
            return true;

        case 4:
            handler.removeMessages(4);
            // A pending space of -1 means the note should be opened in whatever space is currently
            // loaded.
            openNoteInSpace(noteIdOnLoad, spaceIdOnLoad > -1 ? spaceIdOnLoad : loadedSpaceId);
            // The pending ids are cleared after the call, so each request is acted on only once.
            spaceIdOnLoad = -1;
            noteIdOnLoad = -1;
            return true;

        case 5:
            handler.removeMessages(5);
            // Only loaders that already exist are restarted, so a list with no space chosen
            // (loadedSpaceId of -1) stays empty after a preference change.
            if (getActivity() != null && loadedSpaceId > -1) {
                if (getLoaderManager().getLoader(200) != null) {
                    getLoaderManager().restartLoader(200, null, this);
                }
                if (getLoaderManager().getLoader(201) != null) {
                    getLoaderManager().restartLoader(201, null, this);
                }
            }
            return true;
            
        case 6:
            updateFilterButtons();
            return true;
            
        case 7:
            if (getActivity() != null && getFragmentManager() != null) {
                // Posted when loader 201 finds no stream row; the spaces list is told to finish
                // its own iris animation.
                SpacesList sl = (SpacesList) getFragmentManager().findFragmentById(R.id.space_list_fragment);
                if (sl != null) {
                    sl.onIrisFinished();
                }
            }
            return true;

        case 8:
            if (getActivity() == null || getLoaderManager() == null) {
                return true;
            } else {
                // Loader 200 is the NoteListCursorLoader built in onCreateLoader; the cast relies
                // on that loader being an AsyncTaskLoader.
                AsyncTaskLoader loader = (AsyncTaskLoader) getLoaderManager().getLoader(200);
                if (loader != null) {
                    applyUpdateThrottle(loader);
                }
                return true;
            }

        default:
            return super.handleIrisMessage(message);
        }
    }

    @Override
    public void onInflate(Activity activity, AttributeSet attrs,
                          Bundle savedInstanceState) {
        // Index 0 of this styleable is read as the search-header flag. It must be read here,
        // before onActivityCreated decides whether to add the header.
        TypedArray attributes = activity.obtainStyledAttributes(attrs, R.styleable.com_obnonor_notes_fragment_NoteList, 0, 0);
        hasSearchHeader = attributes.getBoolean(0, false);
        attributes.recycle();
        super.onInflate(activity, attrs, savedInstanceState);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.nova_note_list, container, false);

        // The shadowbox view shows the no-results message built in updateEmptyState.
        emptyView = (TextView) view.findViewById(R.id.shadowbox);
        
		return view;
	}

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (noteAdapter != null) {
            // Thumbnails are the only thing released here; the cursor and the list stay as they
            // are.
            noteAdapter.releaseThumbnails();
        }
    }
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
        // Metrics, the preferences and the adapter all get the application context rather than the
        // activity.
        Context context = getActivity().getApplicationContext();
        metrics = MPWrapper.getInstance(context);
        
        /*
         * Preferences
         */
        if (defaultPrefs == null) {
            // The null checks keep a repeated onActivityCreated from registering the listener
            // twice; onDestroy unregisters both preference files.
            defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            defaultPrefs.registerOnSharedPreferenceChangeListener(this);
        }
        if (accountPreferences == null) {
            accountPreferences = context.getSharedPreferences("SnapticAccountPreferences", Context.MODE_PRIVATE);
            accountPreferences.registerOnSharedPreferenceChangeListener(this);
        }
        if (accountPrefs == null) {
            accountPrefs = AccountPrefs.from(context);
        }
        
        if (noteAdapter == null) {
            // The adapter starts with no cursor; loader 200 supplies one in handleLoadFinished.
            noteAdapter = new NoteCursorAdapter(context, null);
        }
        
        try {
            ListView lv = getListView();
            // The header is added before setAdapter, because on older platform versions a ListView
            // only accepts header views added before its adapter is set.
            if (hasSearchHeader) {
                inflateSearchHeader();
                lv.addHeaderView(searchHeader);
            }
            lv.setAdapter(noteAdapter);
            // Long presses open the menu built in onCreateContextMenu.
            registerForContextMenu(lv);
            
            // Initialize swipe-to-dismiss
            NoteListActionCallback callback = new NoteListActionCallback(this);
            // Swiped rows are handed to NoteListActionCallback. Pending swipes are committed when
            // loader 200 delivers or resets, and dismissPendingUndo calls discardUndo on them.
            swipeUndo = new SwipeDismissList(lv, callback, SwipeDismissList.UndoMode.COLLAPSED_UNDO);
            swipeUndo.setUndoMultipleString(getString(R.string.swipe_note_caption_deleted_multiple));
            swipeUndo.setAutoHideDelay(getResources().getInteger(R.integer.swipe_to_delete_autodismiss_delay));
            
            // Calculate vertical offset for undo popup
            TypedValue tv = new TypedValue();
            int actionBarHeight = 0;
            // The undo popup offset is this margin plus the action bar height. For example, a
            // margin of 8 px and an action bar of 48 px give an offset of 56.
            int baseMargin = getResources().getDimensionPixelSize(R.dimen.swipe_undo_margin);
            
            // Check for ActionBar
            if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
                // From Honeycomb on, the platform actionBarSize attribute is used; earlier
                // versions resolve the app's own attribute of the same name.
                if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                    actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data
                            , getResources().getDisplayMetrics());
                }
            } else if (getActivity().getTheme().resolveAttribute(R.attr.actionBarSize
                            , tv, true)) {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data
                        , getResources().getDisplayMetrics());
            }
            swipeUndo.setUndoPopupOffset(baseMargin + actionBarHeight);
        } catch (IllegalStateException ignore) {
            // List view not available
        }
        
        if (savedInstanceState != null) {
            // Defaults to -1 when absent, because onSaveInstanceState writes the space fields only
            // for a loaded space.
            loadedSpaceId = savedInstanceState.getLong("NotesLoadedSpaceId", -1);
            loadedSpaceName = savedInstanceState.getString("NotesLoadedSpaceName");
            loadedSpaceIsMine = savedInstanceState.getBoolean("NotesLoadedSpaceIsMine");
            spaceIdOnLoad = savedInstanceState.getLong("NotesLoadSpaceIdOnLoad", -1);
            noteIdOnLoad = savedInstanceState.getLong("NotesLoadNoteIdOnLoad", -1);
            irisedOpen = savedInstanceState.getBoolean("NotesIrisedOpen");
            filterText = savedInstanceState.getCharSequence("NotesFilterText");
            filterStarred = savedInstanceState.getBoolean("NotesFilterStar");
            filterTags = savedInstanceState.getStringArrayList("NotesFilterTags");
            filterMe = savedInstanceState.getBoolean("NotesFilterMe");
            textChangedEvent = savedInstanceState.getInt("NotesSentTextChangedEvent");
            
            // searchText exists only when the header was inflated above, so restored text is shown
            // only in lists that have a search header.
            if (filterText != null && searchText != null) {
                searchText.setText(filterText);
            }
            if (loadedSpaceId >= 0) {
                // Restarts loaders without retitling; the title is set again when loader 201
                // delivers the stream row.
                restartLoaders(false);
            }
        }
            
        if (irisedOpen) {
            // Restores the note-over-list state that onPause recorded.
            hideWithPlayback();
        }
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        // isIrisOpen() is saved rather than irisedOpen, which is only refreshed in onPause.
        outState.putBoolean("NotesIrisedOpen", isIrisOpen());
        // The pending ids are saved too, so a note requested before a configuration change still
        // opens after the next load.
        outState.putLong("NotesLoadSpaceIdOnLoad", spaceIdOnLoad);
        outState.putLong("NotesLoadNoteIdOnLoad", noteIdOnLoad);
        outState.putCharSequence("NotesFilterText", filterText);
        outState.putBoolean("NotesFilterStar", filterStarred);
        outState.putStringArrayList("NotesFilterTags", filterTags);
        outState.putBoolean("NotesFilterMe", filterMe);
        outState.putInt("NotesSentTextChangedEvent", textChangedEvent);

        // The space fields are written only for a loaded space, so a restore without them falls
        // back to -1 and no loaders start.
        if (loadedSpaceId >= 0) {
            outState.putLong("NotesLoadedSpaceId", loadedSpaceId);
            outState.putString("NotesLoadedSpaceName", loadedSpaceName);
            outState.putBoolean("NotesLoadedSpaceIsMine", loadedSpaceIsMine);
        }
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onPause() {
        super.onPause();

        irisedOpen = isIrisOpen();
        
        // The two tests together mean a positive id, a real stream; the all-notes view (0) and no
        // selection (-1) are never marked read.
        if (loadedSpaceId >= 0 && loadedSpaceId != 0) {
            ActivityService.markStreamRead(getActivity(), loadedSpaceId);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        
        // Leaving the screen discards any pending swipe undo.
        dismissPendingUndo();
    }

    @Override
    public void onDestroy() {
        // Undoes the listener registrations made in onActivityCreated and flushes queued metrics
        // events before the fragment goes away.
        if (noteAdapter != null) {
            noteAdapter.unregisterListeners();
        }
        if (defaultPrefs != null) {
            defaultPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }
        if (accountPreferences != null) {
            accountPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
        if (metrics != null) {
            metrics.flush();
        }
        super.onDestroy();
    }

    /**
     * Looks up the note's owner through the provider and compares it with the current account.
     * Returns false when the activity is gone, the query returns null or the note has no row.
     */
    boolean canDelete(int position, long noteId) {
        boolean canDelete = false;
        
        if (getActivity() != null) {
            Cursor c = getActivity().getContentResolver().query(
                    ContentUris.withAppendedId(NotesContract.NOTES_URI, noteId), ownerColumns,
                    null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    int ownerIndex = c.getColumnIndex("owner");
                    long ownerId = c.getLong(c.getColumnIndex("owner_id"));
                    String name = c.getString(ownerIndex);
                    // The owner id and owner name are both passed to isSameUser.
                    canDelete = accountPrefs.isSameUser(ownerId, name);
                }
                
                c.close();
            }
        }
        return canDelete;
    }
    
    /**
     * Builds the search header: a text field whose size is scaled by the text-scale preference, a
     * clear button, and star, tag and author toggles. Each listener gets this fragment.
     */
    private void inflateSearchHeader() {
        textChangedEvent = 0;
        
        searchHeader = LayoutInflater.from(getActivity()).inflate(
                R.layout.nova_search_header, getListView(), false);
        searchText = (EditText) searchHeader.findViewById(R.id.search_text);
        // The text size is scaled in pixels; for example, a 20 px field with a scale of 1.5
        // becomes 30 px.
        searchText.setTextSize(TypedValue.COMPLEX_UNIT_PX, searchText.getTextSize() * 
                NotePreferencesController.getTextScale((Context) getActivity()));
        searchText.addTextChangedListener(new SearchTextWatcher(this));
        searchClear = (ImageButton) searchHeader.findViewById(R.id.search_text_clear);
        searchClear.setOnClickListener(new ClearSearchClickListener(this));
        
        starFilterButton = (ImageButton) searchHeader.findViewById(R.id.search_toggle_star);
        tagFilterButton = (ImageButton) searchHeader.findViewById(R.id.search_toggle_tag);
        meFilterButton = (ImageButton) searchHeader.findViewById(R.id.search_toggle_me);
        starFilterButton.setOnClickListener(new StarFilterClickListener(this));
        tagFilterButton.setOnClickListener(new TagFilterClickListener(this));
        meFilterButton.setOnClickListener(new AuthorFilterClickListener(this));
    }
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
        // Opening a context menu first discards any pending swipe undo.
        dismissPendingUndo();
        
        AdapterContextMenuInfo info = null;
        try {
            // A menu info of another type makes the method return without building a menu or
            // calling super.
            info = (AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException ccx) {
            return;
        }
		// With a search header, position 0 is the header row, so it gets no note menu.
		if (getActivity() != null && !(hasSearchHeader && info.position == 0)) {
			MenuInflater inflater = getActivity().getMenuInflater();

			inflater.inflate(R.menu.nova_note_context_menu, menu);
			
			menu.setHeaderTitle(getString(R.string.longpress_dialog_title));
			
			if (menu.findItem(R.id.menu_item_delete) != null) {
			    // The delete entry is shown only when canDelete confirms the current user owns the
			    // note.
			    menu.findItem(R.id.menu_item_delete).setVisible(canDelete(info.position, info.id));
			}
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

	    // Stays -1 when the menu info is missing or of another type; the delete dialog then
	    // receives -1 as note_id.
	    long noteId = -1;
	    AdapterContextMenuInfo info;
		try {
			info = (AdapterContextMenuInfo) item.getMenuInfo();
			noteId = info.id;
		} catch (ClassCastException | NullPointerException e) {
		    // Menu info is missing or of another type
		    info = null;
		}

		
		switch (item.getItemId()) {
            case R.id.menu_item_delete:
                // Propagate item ID
                CatchDialogFragment frag = CatchDialogFragment.newInstance(2);
                // The dialog fragment reads the note to delete from this argument.
                frag.getArguments().putLong("note_id", noteId);
                try {
                    // show() throws IllegalStateException once instance state has been saved; the
                    // exception is swallowed and the item still counts as handled.
                    frag.show(getFragmentManager(), "dialog");
                } catch (IllegalStateException ise) {
                    // State already saved
                }
                return true;
                
            case R.id.menu_item_copy:
                // Copying the text and creating a shortcut run as tasks on the note id, each given
                // the application context.
                CopyNoteTextTask mCopyNoteTextTask = new CopyNoteTextTask(getActivity().getApplicationContext());
                mCopyNoteTextTask.execute(info.id);
                return true;
                
            case R.id.menu_item_pin:
                new CreateShortcutTask(getActivity().getApplicationContext()).execute(info.id);
            	return true;
                
            default:
                return super.onContextItemSelected(item);
		}
	}
	
	/**
	 * Returns the list to the no-space state: both loaders are destroyed and the adapter is given
	 * no cursor. A later loadSpace with any id, including the previous one, reloads.
	 */
	public void resetList() {
	    loadedSpaceId = -1;
	    loadedSpaceName = null;
        getLoaderManager().destroyLoader(200);
        getLoaderManager().destroyLoader(201);
	    noteAdapter.swapCursor(null);
	}
	
	/**
	 * Stores the filters, then loads the space given by type. filterMe is not changed here.
	 */
	public void setFilters(long type, String query, boolean starredOnly, ArrayList tagFilter) {
		filterText = query;
		filterStarred = starredOnly;
		filterTags = tagFilter;
		// Message 6 runs updateFilterButtons later on the handler, after the fields above are set.
		handler.sendEmptyMessage(6);
		// loadSpace restarts the loaders only when type differs from the loaded space; otherwise
		// the new filters take effect at the next restart.
		loadSpace(type, null, false);
	}
	
	/**
	 * Reloads only when a different space is chosen; choosing the current space again does
	 * nothing.
	 */
	public void selectSpace(long spaceId) {
		if (spaceId != loadedSpaceId) {
			loadSpace(spaceId, null, false);
		}
	}
	
    /**
     * Switches to another space. loadedSpaceId is -1 for none, 0 for all notes and positive for a
     * single stream. Calls with the current id are ignored.
     */
    public void loadSpace(long spaceId, String spaceName, boolean isMostlyMine) {
        if (spaceId != loadedSpaceId) {
            // The stream being left is marked read before the fields change.
            if (loadedSpaceId >= 0 && loadedSpaceId != 0) {
                ActivityService.markStreamRead(getActivity(), loadedSpaceId);
            }
            loadedSpaceId = spaceId;
            loadedSpaceName = spaceName;
            loadedSpaceIsMine = isMostlyMine;
            restartLoaders(true);
        }
    }

    /**
     * Restarts both loaders for the current space. With updateTitle set and a known name, the
     * Notes activity's title changes first.
     */
    private void restartLoaders(boolean updateTitle) {
        if (updateTitle && loadedSpaceName != null && getActivity() instanceof Notes) {
            ((Notes) getActivity()).setCustomTitle(loadedSpaceName);
        }
        // Perform load
        getLoaderManager().restartLoader(200, null, this);
        getLoaderManager().restartLoader(201, null, this);
        
        // Reset throttle after load
        lastThrottle = -1;
        // With lastThrottle cleared, message 8 re-applies the throttle to the new loader 200 even
        // if the value is unchanged.
        handler.sendEmptyMessage(8);
        
        if (metrics != null) {
            // A sampled metrics event is recorded for each restart.
            metrics.trackSampledEvent("Note List Displayed", null);
        }
    }
	
    /**
     * Safe to call before onActivityCreated, because swipeUndo is null until then.
     */
    public void dismissPendingUndo() {
        if (swipeUndo != null) {
            swipeUndo.discardUndo();
        }
    }

	public long getLoadedSpaceId() {
		return loadedSpaceId;
	}

	public String getLoadedSpaceName() {
	    return loadedSpaceName;
	}
	
	public boolean isSpaceMine() {
	    return loadedSpaceIsMine;
	}

	/** Whether the list is narrowed to one space. */
	public boolean isFiltered() {
	    // Only a positive id counts, so the all-notes view (0) and no selection (-1) are both
	    // reported as unfiltered.
	    return loadedSpaceId > 0;
	}

	/** Shows the list again when a note covers it. */
	public void showListMode() {
	    // Finishing the iris here runs the same path as the animation ending: loaders stop, the
	    // list scrolls to the open note, and the title and bottom bar reset.
	    if (isIrisOpen()) {
	        onIrisFinished();
	    }
	}

	/** Hides the list behind the open note. */
	public void showNoteMode() {
	    hideWithPlayback();
	}
	
	/**
	 * Opens a note, loading its space first if needed.
	 * @param noteId the note to open
	 * @param spaceId the space holding the note
	 */
	public void openNoteInSpace(long noteId, long spaceId) {
	    // The note is opened at once only when the requested space is already loaded and the list
	    // has rows; otherwise the ids are parked and message 4 opens the note after loader 200
	    // delivers.
	    if (noteAdapter == null || noteAdapter.getCount() == 0 || spaceId != loadedSpaceId) {
    	    spaceIdOnLoad = spaceId;
            noteIdOnLoad = noteId;
            // Ensure that the iris is closed
            if (isIrisOpen()) {
                // The iris is closed first, so the list is visible while the new space loads.
                onIrisFinished();
            }
            // Does nothing when spaceId is already loaded but the list is empty; the parked ids
            // then wait for the next load of this space.
            loadSpace(spaceId, null, false);
	    } else {
	        selectNoteById(noteId);
	    }
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
        selectPosition(position, id);
    }
	
	/**
	 * Opens the note at its current list position. If the id is not in the list yet, it is parked
	 * in noteIdOnLoad, so the next finished load opens it.
	 */
	public void selectNoteById(long noteId) {
        int position = noteAdapter.findPosition(noteId);
        if (position < 0) {
            // Select once the list has loaded
            this.noteIdOnLoad = noteId;
        } else {
            selectPosition(position, noteId);
        }
	}
	
	/**
	 * Opens a note from a list position. The position may be negative, in which case it is looked
	 * up by id.
	 */
	public void selectPosition(int position, long id) {
        // Swiping is enabled again and any pending undo is discarded before a note opens.
        swipeUndo.setSwipeDisabled(false);
        
        dismissPendingUndo();
        
        // Don't open for an invalid ID
        if (id < -1) {
            return;
        }
        
        // Use ID to determine which note to show
        if (position < 0) {
            // Ensure that a real position is found
            position = noteAdapter.findPosition(id);
        }
        // A position that is still negative means the id is not in the list, so nothing opens. An
        // id of exactly -1 passes the check above, and showNoteInDetail then clears the note.
        if (position >= 0) {
            showNoteInDetail(id);
            
            // Halt loaders while the iris animates
            if (getLoaderManager().getLoader(200) != null) {
                getLoaderManager().getLoader(200).stopLoading();
            }
            if (getLoaderManager().getLoader(201) != null) {
                getLoaderManager().getLoader(201).stopLoading();
            }

            // Start iris
            irisOut(position, new LoaderReloadCallback(this));
            // The Notes activity switches its bottom bar to mode 1 here and back to mode 0 in
            // onIrisFinished.
            if (getActivity() instanceof Notes) {
                ((Notes) getActivity()).setBottombarMode(1, true);
            }
        }
	}
	
    /**
     * Closes the note view: the list scrolls to the row of the note the note fragment holds, or to
     * row 0 when that note is not in the list.
     */
    @Override
    public void onIrisFinished() {
        if (getFragmentManager() != null) {
            Note frag = (Note) getFragmentManager().findFragmentById(R.id.note_fragment);
            int position = -1;
            if (noteAdapter != null && frag != null) {
                // frag.getNoteId() is looked up in the current adapter, so a note deleted
                // meanwhile yields -1 and the list scrolls to the top.
                position = noteAdapter.findPosition(frag.getNoteId());
            }
            
            // Halt loaders while the iris animates
            if (getLoaderManager().getLoader(200) != null) {
                getLoaderManager().getLoader(200).stopLoading();
            }
            if (getLoaderManager().getLoader(201) != null) {
                getLoaderManager().getLoader(201).stopLoading();
            }
            
            // Always scroll to 0 if no position is found
            irisIn(position > -1 ? position : 0, new SyncDoneCallback(this));
            // The Notes activity gets the space name back as its title, and Search gets its search
            // title.
            if (getActivity() instanceof Notes) {
                ((Notes) getActivity()).setCustomTitle(loadedSpaceName);
                ((Notes) getActivity()).setBottombarMode(0, true);
            } else if (getActivity() instanceof Search) {
                ((Search) getActivity()).setCustomTitle(getString(R.string.search_title));
            }
        }
    }
	
    /**
     * Callers get true whenever the iris is open. If no animation is running at that moment, the
     * iris is finished here first.
     */
    @Override
    public boolean isIrising() {
        if (isIrisOpen()) {
            if (animatorSet == null || !animatorSet.isRunning()) {
                onIrisFinished();
            }
            return true;
        }
        return false;
    }
    
	/**
	 * Shows the note in the note fragment, or clears the fragment for a negative id; does nothing
	 * when that fragment is absent.
	 */
	private void showNoteInDetail(long noteId) {
		if (getFragmentManager() != null) {
            Note frag = (Note) getFragmentManager().findFragmentById(R.id.note_fragment);
			if (frag != null) {
				if (noteId > -1) {
					frag.showNote(noteId);
				} else {
					frag.clearNote();
				}
			}
		}
	}

    /**
     * Returns the id one row above; with three notes, the note at position 0 or a note not in the
     * list gives -1.
     */
    public long previousNoteId(long currentId) {
        if (noteAdapter != null) {
            int position = noteAdapter.findPosition(currentId);
            if (position > 0) {
                return noteAdapter.getItemId(position - 1);
            }
        }
        return -1;
    }

    /**
     * Returns the id one row below; with three notes, the note at position 2 gives -1, and so does
     * an id not in the list.
     */
    public long nextNoteId(long currentId) {
        if (noteAdapter != null) {
            int position = noteAdapter.findPosition(currentId);
            // currentId is invalid and position cannot be found, or we are already at the end
            if (position > -1 && position < noteAdapter.getCount() - 1) {
                return noteAdapter.getItemId(position + 1);
            }
        }
        return -1;
    }
    
	
    /**
     * Does nothing in lists without a search header.
     */
    public void requestSearchFocus() {
        if (hasSearchHeader && searchText != null) {
            searchText.requestFocus();
        }
    }
    
    /**
     * Returns false only when both values are null, or when both are non-null with equal text. For
     * example, "cat" against a null filter counts as changed.
     */
    private boolean hasTextChanged(CharSequence s) {
        boolean changed = true;
        if (s == null && filterText == null){
            changed = false;
        } else if (s != null || filterText == null){
            if (s == null || filterText != null) {
                if (s.toString().equals(filterText.toString())){
                    changed = false;
                }
            }
        }
        return changed;
    }
    
    /**
     * Tag filtering applies only to lists with a search header. Only loader 200 restarts, because
     * the stream row does not depend on tags.
     */
    public void setTagFilter(ArrayList tags) {
        if (hasSearchHeader) {
            filterTags = tags;
            if (tags != null && tags.size() > 0 && tagFilterButton != null) {
                tagFilterButton.setImageResource(R.drawable.ic_filter_tags_enabled);
                tagFilterButton.setBackgroundResource(R.drawable.filter_button_enabled_selector);
            } else if (tagFilterButton != null) {
                tagFilterButton.setImageResource(R.drawable.ic_filter_tags);
                tagFilterButton.setBackgroundResource(R.drawable.filter_button_selector);
            }
            if (loadedSpaceId >= 0) {
                getLoaderManager().restartLoader(200, null, this);
            }
        }
    }
    
    /**
     * Brings the header controls in line with the filter fields after setFilters changes them.
     */
    private void updateFilterButtons() {
        // Text is reset only when it differs, because setText fires the search text watcher again.
        if (searchText != null && hasTextChanged(searchText.getText())) {
            searchText.setText(filterText);
        }
        if (starFilterButton != null) {
            starFilterButton.setImageResource(filterStarred 
                    ? R.drawable.ic_filter_star_enabled : R.drawable.ic_filter_star);
            starFilterButton.setBackgroundResource(filterStarred 
                    ? R.drawable.filter_button_enabled_selector : R.drawable.filter_button_selector);
        }
        if (tagFilterButton != null) {
            // An empty tag list shows the same icon as a null one.
            boolean enabled = (filterTags != null && filterTags.size() > 0) ? true : false;
            tagFilterButton.setImageResource(enabled ? R.drawable.ic_filter_tags_enabled : R.drawable.ic_filter_tags);
            tagFilterButton.setBackgroundResource(enabled 
                    ? R.drawable.filter_button_enabled_selector : R.drawable.filter_button_selector);
        }
    }

    /**
     * Builds the SQL selection for loader 200, or returns null when the list has no search header.
     * Text, tag, star and author conditions are joined with AND, in that order.
     */
    String buildSearchWhere(boolean includeTags) {
    	String searchWhere = null;
    	boolean authorFilter = true;
    	
        if (hasSearchHeader) {
        	// Build filter strings
            String queryString = null;
            if (filterText != null) {
                // Build LIKE query using AND for each word
                String[] clauses = filterText.toString().split(" ");
                // Each space-separated word must appear. "red car" becomes two LIKE clauses joined
                // by AND, and the last five characters drop the trailing " AND ".
                if (clauses.length > 0) {
                    StringBuffer sb = new StringBuffer();
                    for (String clause : clauses) {
                        sb.append("text LIKE " + DatabaseUtils.sqlEscapeString("%" + clause + "%") + " AND ");
                    }
                    queryString = sb.substring(0, sb.length() - 5);
                } else {
                    // Reached when the text has only spaces, since split then returns no words;
                    // the text itself is used as one pattern.
                    queryString = "text LIKE " + DatabaseUtils.sqlEscapeString("%" + filterText + "%");
                }
            }
            
            // includeTags is true for loader 200 in this file.
            if (includeTags && filterTags != null && filterTags.size() > 0) {
            	/*
            	 * Build a list of tag names to filter
            	 */
            	StringBuilder tagClause = new StringBuilder("(");
            	// Tags named a and b give ('a','b'); each name is escaped and followed by a comma.
            	Iterator<String> it = filterTags.iterator();
                while (it.hasNext()) {
                	tagClause.append(DatabaseUtils.sqlEscapeString(it.next()) + ",");
                }
                // Always true because of the opening parenthesis; this drops the trailing comma.
                if (tagClause.length() > 0) {
                    tagClause.deleteCharAt(tagClause.length() - 1);
                }
                tagClause.append(")");
                
                /*
                 * Resolve the tag IDs
                 */
                Cursor matchingTags = getActivity().getContentResolver().query(TagsContract.TAGS_URI, NotePadProvider.tagProjection, 
                		"tag IN " + tagClause.toString(), null, null);
                // Tag names with no matching row add no id, and if none match, the tag condition
                // is left out entirely.
                ArrayList<Long> tagIds = new ArrayList<Long>(filterTags.size());
                if (matchingTags != null) {
                    if (matchingTags.moveToFirst()) {
                        int idIndex = matchingTags.getColumnIndexOrThrow("_id");
                        do {
                            tagIds.add(matchingTags.getLong(idIndex));
                        } while (matchingTags.moveToNext());
                    }
                    matchingTags.close();
                }
                
                /*
                 * Build a table join for the query
                 */
                if (tagIds.size() > 0) {
	                // One self-join per tag id. For ids 4 and 9, t2 must carry tag 4 and t3 tag 9
	                // on the same note, so only notes with every tag remain.
	                StringBuilder query = new StringBuilder();
	                query.append("SELECT DISTINCT t1.note_id FROM notes_tags t1");
	                
	                int tableNumber = 1;
	                Iterator<Long> idIter = tagIds.iterator();
	                while (idIter.hasNext()) {
	                    tableNumber++;
	                    query.append(" INNER JOIN notes_tags t" + tableNumber
	                            + " ON t1.note_id == t" + tableNumber 
                                + ".note_id AND t" + tableNumber + ".tag_id == " + idIter.next());
	                }
	                
	                StringBuilder subQuery = new StringBuilder();
	                // Selects the parents of matching rows, so a note also matches when one of its
	                // comments carries all the tags.
	                subQuery.append("SELECT comments.parent_id FROM notes comments");
	                subQuery.append(" WHERE comments._id IN (" + query.toString() + ")");
	                
	                StringBuilder fullQuery = new StringBuilder();
	                // The note matches on its own tags or through a comment; the OR is wrapped in
	                // parentheses so it joins safely with AND.
	                fullQuery.append("(notes._id IN (" + query.toString() + ")");
	                fullQuery.append(" OR notes._id IN (" + subQuery.toString() + ")" + ")");
	                
	                if (queryString != null) {
	                    queryString = queryString + " AND " + fullQuery.toString();
	                } else {
	                    queryString = fullQuery.toString();
	                }
                }
            }
            
            // Star filter
            if (filterStarred) {
                // Starring keeps authorFilter true, so starred results are also limited to the
                // user's notes.
                if (queryString != null) {
                    queryString = queryString + " AND annotation_starred == 1";
                } else {
                    queryString = "annotation_starred == 1";
                }
            } else {
            	// Without the star filter, the author filter follows the filterMe toggle.
            	authorFilter = filterMe;
            }
            
            // Author filter
            if (authorFilter) {
            	// A registered account matches its user id. Otherwise the last known user id plus
            	// rows owned by -1 match, or only rows owned by -1 when no user was ever recorded.
            	AccountPrefs prefs = AccountPrefs.from(getActivity());
                long lastUserId = defaultPrefs.getLong("preferences_last_user_id", -1);
            	if (prefs.isRegistered()) {
        			searchWhere = "owner_id == " + prefs.userId;
            	} else if (lastUserId != -1) {
            		searchWhere = "(owner_id == " 
            		        + lastUserId + " OR owner_id == -1)";
            	} else {
            		searchWhere = "owner_id == -1";
            	}
            	
            	if (queryString != null) {
                	searchWhere = queryString + " AND " + searchWhere;
            	}
            } else {
            	// With no author filter, the result is just the text, tag and star conditions,
            	// which may be null.
            	searchWhere = queryString;
            }
        }
        return searchWhere;
    }
    
    /**
     * Shows a no-results message built from the active filters, but only when a cursor is present
     * and empty; a null cursor hides the view.
     */
    private void updateEmptyState() {
        boolean reportEmpty = false;
        if (getView() == null || noteAdapter == null) {
            return;
        } else if (noteAdapter.getCursor() != null && noteAdapter.getCount() <= 0) {
            reportEmpty = true;
        }
        
        if (reportEmpty) {
            // Root message for template
            String rootMessage = filterStarred 
                    ? getString(R.string.notelist_no_results_notes_starred)
                    : getString(R.string.notelist_no_results_notes);
            
            // "From $username"
            String whoMessage = filterMe 
                    ? getString(R.string.notelist_no_results_by_user)
                    : "";
            String tagNotice = filterTags != null && filterTags.size() > 0
                    ? getString(R.string.notelist_no_results_with_tags) : "";
            String queryMessage = filterText != null && filterText.length() > 0
                    ? getString(R.string.notelist_no_results_with_query, filterText) : "";
            // The all-notes view (0) leaves out the in-stream phrase.
            String whereMessage = loadedSpaceId != 0
                    ? getString(R.string.notelist_no_results_in_stream) : "";
            // The template takes five parts; parts that do not apply are empty strings.
            String message = getString(R.string.notelist_no_results_template
                    , rootMessage, whoMessage, tagNotice, queryMessage
                    , whereMessage);
            
            emptyView.setText(message);
            // The pop-in animation plays only when the view becomes visible, not on each text
            // update.
            if (emptyView.getVisibility() != View.VISIBLE) {
                emptyView.setVisibility(View.VISIBLE);
                emptyView.startAnimation(AnimationUtils.loadAnimation(
                        getActivity().getApplicationContext(), R.anim.pop_in_fast));
            }
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Sets how often loader 200 may reload, using the syncing value while sync_service_syncing is
     * true and the idle value otherwise.
     */
    public void applyUpdateThrottle(AsyncTaskLoader loader) {
        if (loader != null && defaultPrefs != null) {
            boolean syncing = defaultPrefs.getBoolean("sync_service_syncing", false);
            int newProtect = getResources().getInteger(syncing ? 
                    R.integer.nova_note_list_update_throttle_syncing : 
                    R.integer.nova_note_list_update_throttle_idle);
            // The throttle is applied only when it changes, or when lastThrottle is -1 after a
            // restart or a new loader.
            if (lastThrottle < 0 || newProtect != lastThrottle) {
                loader.setUpdateThrottle(newProtect);
                lastThrottle = newProtect;
            }
        }
    }

    /**
     * Lets the open note pick up changes after each load of the list.
     */
    private void refreshNoteFragment() {
        if (getFragmentManager() != null) {
            Note noteFrag = (Note) getFragmentManager().findFragmentById(R.id.note_fragment);
            if (noteFrag != null) {
                noteFrag.refresh();
            }
        }
    }

    /**
     * Returns an in-memory copy of every row except the one at position; a position outside the
     * cursor copies all rows. Null input gives null.
     */
    public static Cursor copyCursorExcluding(Cursor originalCursor, int position) {
        if (originalCursor == null) {
            return null;
        }
        final MatrixCursor c = new MatrixCursor(originalCursor.getColumnNames(), originalCursor.getCount());
        
        // moveToPosition leaves the original cursor on its last copied row.
        for (int room = 0; room < originalCursor.getCount(); room++) {
            if (room == position) {
                continue;
            }
            originalCursor.moveToPosition(room);
            final MatrixCursor.RowBuilder bld = c.newRow();
            for (int column = 0; column < originalCursor.getColumnCount(); column++) {
                // Each value is copied with the getter matching the column's reported type.
                switch (getColumnType(originalCursor, column)) {
                    case Cursor.FIELD_TYPE_NULL:
                        bld.add(null);
                        break;
                    case Cursor.FIELD_TYPE_INTEGER:
                        bld.add(originalCursor.getInt(column));
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        bld.add(originalCursor.getFloat(column));
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        bld.add(originalCursor.getString(column));
                        break;
                    case Cursor.FIELD_TYPE_BLOB:
                        bld.add(originalCursor.getBlob(column));
                        break;
                    default:
                        break;
                }
            }
        }
        return c;
    }
    
    /**
     * Wrapper method for pre-Honeycomb compatibility.
     * 
     * @param cursor The cursor
     * @param val The column index
     * @return Column type
     */
    @TargetApi(11)
    public static int getColumnType(Cursor cursor, int val) {
        if (cursor == null) {
            return Cursor.FIELD_TYPE_NULL;
        } else if (VERSION.SDK_INT < VERSION_CODES.HONEYCOMB) {
            // Cursor.getType exists only from Honeycomb on; before that, every column is reported
            // as an integer, so copyCursorExcluding reads each value with getInt.
            return Cursor.FIELD_TYPE_INTEGER;
        } else {
            return cursor.getType(val);
        }
    }
    
    /* Loader Callbacks */
    
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Loader 200 loads note ids for the current space; loader 201 loads that space's stream
        // row.
        switch (id) {
            case 200:
                // Prevent loads when nothing is selected
                if (loadedSpaceId >= 0) {
                    // With no space loaded (-1), the switch falls through and null is returned, so
                    // no note load starts.
                    NoteListCursorLoader loader;
                    // Space 0 uses the all-notes URI; a positive id is appended to the per-stream
                    // URI.
                    Uri targetUri = loadedSpaceId == 0 
                            ? NotesContract.ALL_NOTES_URI
                            : ContentUris.withAppendedId(NotesContract.NOTES_FOR_STREAM_URI, loadedSpaceId);
                    // The where clause is built now, so filter changes need a loader restart to
                    // take effect.
                    loader = new NoteListCursorLoader(this, getActivity(), targetUri, idColumns,
                            buildSearchWhere(true), null, null);
                    // Clearing lastThrottle makes applyUpdateThrottle set the throttle on this new
                    // loader.
                    lastThrottle = -1;
                    applyUpdateThrottle(loader);
                    return loader;
                }
                break;

            case 201:
                // A stream row is requested even for the all-notes view, using stream id 1.
                long id2lookup = loadedSpaceId;
                if (loadedSpaceId == 0) {
                    // All notes are looked up as stream 1
                    id2lookup = 1;
                    // For all notes, the name and ownership are set here; handleLoadFinished skips
                    // updating them when loadedSpaceId is 0.
                    loadedSpaceName = getString(R.string.dashboard_all_notes_caption);
                    loadedSpaceIsMine = true;
                }
                return new CursorLoader(getActivity(), ContentUris.withAppendedId(
                        StreamsContract.STREAMS_URI, id2lookup), streamColumns, null, null, null);
        }
        
        return null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The loader data is a Cursor for both loaders in this file.
        handleLoadFinished(loader, (Cursor) data);
    }

    /**
     * For loader 200, swaps the new cursor into the adapter and then handles pending selection;
     * for loader 201, updates the space name, ownership and title.
     */
    public void handleLoadFinished(Loader loader, Cursor data) {
        switch (loader.getId()) {
            case 200:
                int loadedPosition = -1;
                // For a positive space, its position in the spaces list is passed to the adapter
                // as the base; otherwise the base is -1.
                if (loadedSpaceId > 0 && getFragmentManager() != null) {
                    // Update space detail view selection
                    SpacesList sl = (SpacesList) getFragmentManager()
                            .findFragmentById(R.id.space_list_fragment);
                    if (sl != null) {
                        // Get the position
                        loadedPosition = sl.positionForSpaceId(loadedSpaceId);
                    }
                }
                
                // Pending swipe deletions are committed before the list changes under them.
                if (swipeUndo.getPendingCount() > 0) {
                    swipeUndo.commitPending();
                }
                
                // The previous cursor is closed only if it is a different object, so a redelivered
                // cursor stays open.
                if (noteCursor != null && noteCursor != data) {
                    noteCursor.close();
                }
                noteCursor = data;
                // The adapter is given the new cursor and the space's list position.
                noteAdapter.changeCursorAndBase(noteCursor, loadedPosition);
                
                updateEmptyState();
                refreshNoteFragment();
                
                // Jump to the relevant note
                if (spaceIdOnLoad > -1 || noteIdOnLoad > -1) {
                    // A note ID was passed in
                    handler.sendEmptyMessage(4);
                } else if (firstVisiblePosition > -1) {
                    // Jump back to saved position
                    handler.sendEmptyMessage(3);
                }
                break;

            case 201:
                // An empty stream row means the space was not found, and message 7 notifies the
                // spaces list; a null cursor is simply ignored.
                if (data != null && data.getCount() == 0) {
                    handler.sendEmptyMessage(7);
                    break;
                }
                if (data != null && data.moveToFirst()) {
                    // Only positive spaces take their name and ownership from the row.
                    if (loadedSpaceId > 0) {
                        int nameIndex = data.getColumnIndexOrThrow("stream_name");
                        int ownerIndex = data.getColumnIndexOrThrow("stream_created_by");
                        // The space counts as mine when its creator column equals 1.
                        loadedSpaceIsMine = data.getLong(ownerIndex) == 1;
                        loadedSpaceName = data.getString(nameIndex);
                        
                        // The title is not changed while a note covers the list.
                        if (!isIrisOpen() && loadedSpaceName != null && getActivity() instanceof Notes) {
                            ((Notes) getActivity()).setCustomTitle(loadedSpaceName);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Mirrors handleLoadFinished: loader 200 commits pending swipes, closes and drops its
        // cursor, and shows no empty message; loader 201 forgets the name of a positive space.
        switch (loader.getId()) {
            case 200:
                if (swipeUndo.getPendingCount() > 0) {
                    swipeUndo.commitPending();
                }
                if (noteCursor != null) {
                    noteCursor.close();
                    noteCursor = null;
                }
                noteAdapter.changeCursor(null);
                updateEmptyState();
                break;
            case 201:
                // The all-notes caption is kept, because onCreateLoader sets it again for space 0.
                if (loadedSpaceId > 0) {
                    loadedSpaceName = null;
                }
                break;
        }
    }

    /* Shared Preferences Listener */
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        // Sync interval, sort order and username changes restart the existing loaders through
        // message 5, which runs later on the handler; a change of the syncing flag only retunes
        // the loader throttle through message 8.
        if (NotePreferencesController.KEY_SYNC_INTERVAL.equals(key)
                || NotePreferencesController.KEY_SORT_ORDER.equals(key)
                || "com.snaptic.account.AccountPreferences.USERNAME".equals(key)) {
            // Reload the lists asynchronously
            handler.sendEmptyMessage(5);
        } else if ("sync_service_syncing".equals(key)) {
            // Adjust note list update notifications based on sync state
            handler.sendEmptyMessage(8);
        }
    }
    
}
