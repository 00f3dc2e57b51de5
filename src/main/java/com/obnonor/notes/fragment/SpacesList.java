/*
 * Shows the user's spaces as a reorderable list with two extra footer rows, "all notes" and
 * "create space", and tells the NoteList fragment which space to load when a row is chosen. One
 * CursorLoader supplies the space rows to SpacesAdapter, which SpaceListAdapter wraps to map list
 * positions to cursor rows; a second loader counts all notes for the all-notes row. Deferred work
 * is posted to the inherited handler and run in handleIrisMessage; for example, a space requested
 * before the list has loaded waits in pendingSpaceId and pendingNoteId until the list loader
 * delivers. Preference listeners are registered in onAttach and removed in onDetach, and they
 * trigger text rescaling or a rebuild of the create-space cell.
 */
package com.obnonor.notes.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lorrebex.account.AccountPrefs;
import com.lorrebex.metrics.MPWrapper;
import com.lorrebex.sync.SyncService;
import com.lorrebex.widget.SpaceListCell;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.obnonor.notes.CreateSpace;
import com.obnonor.notes.Notes;
import com.obnonor.notes.R;
import com.obnonor.notes.adapter.GhostSpaceItem;
import com.obnonor.notes.adapter.SpaceItem;
import com.obnonor.notes.adapter.SpaceItemBase;
import com.obnonor.notes.adapter.SpaceListAdapter;
import com.obnonor.notes.adapter.SpacesAdapter;
import com.obnonor.notes.preferences.NotePreferencesController;
import com.obnonor.notes.provider.NotesContract;
import com.obnonor.notes.provider.StreamsContract;
import com.obnonor.util.ListDragShadowBuilder;
import com.obnonor.util.SpacesListDSLV;

import org.json.JSONException;
import org.json.JSONObject;

public class SpacesList extends IrisListFragment implements SharedPreferences.OnSharedPreferenceChangeListener, LoaderManager.LoaderCallbacks<Cursor>, DragSortListView.DropListener, DragSortListView.DragListener {

    /**
     * Columns asked for by the space list loader; drop() and positionForSpaceId look up the "_id"
     * column by name in the resulting cursor.
     */
    public static final String[] spaceProjection = new String[] {
            "_id",
            "stream_name",
            "stream_contributor_count",
            "stream_object_count", 
            "stream_created_by",
            "stream_color_code",
    };
    
    /**
     * The all-notes loader needs only row ids, because handleLoadFinished uses nothing but the
     * cursor's row count.
     */
    public static final String[] idProjection = new String[] {
        "_id", 
    };

    /**
     * Loader ids; onCreateLoader, handleLoadFinished and onLoaderReset each branch on them to tell
     * the two cursors apart.
     */
    private static final int LOADER_SPACE_LIST      = 300;
    private static final int LOADER_SPACE_COUNT     = 301;

    /**
     * Message.what codes handled in handleIrisMessage; any other code is passed on to the
     * superclass's handler.
     */
    private static final int HANDLE_RESTART_LOADERS = 6;
    private static final int HANDLE_LOAD_SPACE      = 4;
    private static final int HANDLE_RESTORE_POS     = 3;
    private static final int HANDLE_SET_TEXT_SCALE  = 5;
    private static final int HANDLE_START_SYNC      = 7;
    private static final int HANDLE_BIND_CREATE     = 8;

    /**
     * Read only in onActivityCreated, so changing it affects only fragments whose activity is
     * created afterwards.
     */
    public static boolean dragEnabled = true;

    private SpacesListDSLV spacesListView;

    private SpacesAdapter cursorAdapter;
    private SpaceListAdapter spaceAdapter;

    private View allNotesCell;
    private View createSpaceCell;

    /**
     * A value of -1 means nothing is pending. These are set by openSpaceAndNote when the list is
     * still empty, or restored from saved state, and HANDLE_LOAD_SPACE consumes them once the
     * space list has loaded.
     */
    private long pendingSpaceId = -1;
    private long pendingNoteId = -1;
    
    private MPWrapper metrics;
    
    /**
     * Multiplier for the dimension-based text sizes in applyTextScale; a scale of 1.2 turns a 16px
     * name size into 19.2px.
     */
    private float textScale = 1f;

    public SpacesList() {
        super();
        setHasOptionsMenu(true);
    }
    
    /**
     * All load results go through handleLoadFinished.
     */
    @Override public void onLoadFinished( Loader<Cursor> loader, final Cursor cursor) {
        handleLoadFinished(loader, cursor);
    }

    @Override
    protected boolean handleIrisMessage(Message m) {
        // Stays true for every code handled here; only the default branch takes its answer from
        // the superclass.
        boolean handled = true;

        switch(m.what) {
        case HANDLE_SET_TEXT_SCALE:
            textScale = NotePreferencesController.getTextScale(getActivity());
            if (cursorAdapter != null)
                cursorAdapter.loadTextScale(getActivity());
            
            applyTextScale(allNotesCell);
            applyTextScale(createSpaceCell);
            
            // Setting the adapter again makes the list rebuild its visible rows, so they pick up
            // the new text scale. If no list view exists yet, getListView throws
            // IllegalStateException and this step is skipped.
            try {
                getListView().setAdapter(spaceAdapter);
            } catch (IllegalStateException e) {
            }
            break;
        case HANDLE_RESTORE_POS:
            // Dropping any duplicate restore messages queued in the meantime makes the restore run
            // once per burst.
            handler.removeMessages(HANDLE_RESTORE_POS);
            try {
                getListView().setSelection(firstVisiblePosition);
                // Clearing firstVisiblePosition stops later list loads from jumping back to the
                // same position.
                firstVisiblePosition = -1;
            } catch (IllegalStateException e) {
            }
            break;
        case HANDLE_LOAD_SPACE:
            handler.removeMessages(HANDLE_LOAD_SPACE);
            // A pending note is opened only together with its space; a note id without a space id
            // is discarded. Both ids are cleared on every path.
            if (pendingSpaceId > -1) {
                if (pendingNoteId > -1) {
                    openSpaceAndNote(pendingNoteId, pendingSpaceId);
                } else {
                    selectSpace(pendingSpaceId);
                }
            }
            pendingSpaceId = -1;
            pendingNoteId = -1;
            break;
        case HANDLE_RESTART_LOADERS:
            handler.removeMessages(HANDLE_RESTART_LOADERS);
            try {
                // Only loaders that already exist are restarted, so this never creates a loader
                // before onActivityCreated has done so.
                if (getLoaderManager().getLoader(LOADER_SPACE_LIST) != null) {
                    getLoaderManager().restartLoader(LOADER_SPACE_LIST, null, this);
                }
                if (getLoaderManager().getLoader(LOADER_SPACE_COUNT) != null) {
                    getLoaderManager().restartLoader(LOADER_SPACE_COUNT, null, this);
                }
            } catch (IllegalStateException e) {
            }
            break;
        case HANDLE_START_SYNC:
            SyncService.startSyncIfEnabled(getActivity());
            break;
        case HANDLE_BIND_CREATE:
            // Passing the existing cell rebinds it in place, so the footer view already added to
            // the list stays the same object.
            createSpaceCell = bindCreateSpaceCell(getActivity(), createSpaceCell);
            break;
        default:
            handled = super.handleIrisMessage(m);
        }

        return handled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Built from the same layout as the space rows. onListItemClick recognises this row by
        // object identity, which is why it is kept in a field.
        allNotesCell = inflater.inflate(R.layout.nova_space_list_cell, null);
        allNotesCell.setBackgroundResource(R.drawable.nova_space_list_cell_selector_all_notes);
        ((ImageView) allNotesCell.findViewById(R.id.space_icon)).setImageResource(R.drawable.ic_list_space_allnotes);
        ((TextView) allNotesCell.findViewById(R.id.space_name)).setText(R.string.dashboard_all_notes_caption);
        allNotesCell.findViewById(R.id.space_mode).setVisibility(View.GONE);

        // A null cell makes bindCreateSpaceCell inflate a new one.
        createSpaceCell = bindCreateSpaceCell(inflater.getContext(), null);

        final View v = inflater.inflate(R.layout.nova_space_list, container, false);
        // Kept so that handleLoadFinished and onLoaderReset can update its dragLimit.
        spacesListView = (SpacesListDSLV) v.findViewById(android.R.id.list);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapters are created only when missing, so on a repeat call the same pair is
        // reattached. SpaceListAdapter wraps cursorAdapter and is registered as its listener.
        if (cursorAdapter == null) {
            cursorAdapter = new SpacesAdapter(getActivity().getApplicationContext(), null);
        }
        if (spaceAdapter == null) {
            spaceAdapter = new SpaceListAdapter(cursorAdapter);
            cursorAdapter.setListener(spaceAdapter);
        }
        
        metrics = MPWrapper.getInstance(getActivity());
        
        textScale = NotePreferencesController.getTextScale(getActivity());
        applyTextScale(allNotesCell);
        applyTextScale(createSpaceCell);
        
        // The casts below expect the root of nova_space_list_cell to be a SpaceListCell.
        final int allTopBevel  = getActivity().getResources().getColor(R.color.nova_space_all_notes_top_bevel);
        final int allBotBevel  = getActivity().getResources().getColor(R.color.nova_space_all_notes_bottom_bevel);
        ((SpaceListCell) allNotesCell).setColors(allTopBevel, allBotBevel);
        
        final int createTopBevel  = getActivity().getResources().getColor(R.color.nova_space_create_space_top_bevel);
        final int createBotBevel  = getActivity().getResources().getColor(R.color.nova_space_create_space_bottom_bevel);
        ((SpaceListCell) createSpaceCell).setColors(createTopBevel, createBotBevel);

        try {
            final DragSortListView slv = (DragSortListView) getListView();
            if (slv != null) {
                // Footers are added only once and stay hidden until the list loader delivers data.
                // They are added before setAdapter because older platform ListViews reject
                // addFooterView once an adapter is set.
                if (slv.getFooterViewsCount() == 0) {
                    allNotesCell.setVisibility(View.GONE);
                    createSpaceCell.setVisibility(View.GONE);
                    slv.addFooterView(allNotesCell);
                    slv.addFooterView(createSpaceCell);
                }
                slv.setAdapter(spaceAdapter);
                // Set up drag-and-drop reordering of the spaces
                if (SpacesList.dragEnabled) {
                    final DragSortListView list = (DragSortListView) getListView();
                    final DragSortController controller = new DragSortController(list);
                    // Drags start from the cell view; sorting is on and removal is off, so a drag
                    // can only reorder spaces. Each drop is reported to drop().
                    controller.setDragHandleId(R.id.spaces_list_cell);
                    controller.setRemoveEnabled(false);
                    controller.setSortEnabled(true);
                    controller.setDragInitMode(2);
                    list.setOnTouchListener(controller);
                    list.setDropListener(this);
                    list.setFloatViewManager(new ListDragShadowBuilder(slv));
                }
            }

            getListView().setAdapter(spaceAdapter);
            // Scroll events go to the activity when it accepts them; onDetach clears this listener
            // again.
            if (getActivity() instanceof AbsListView.OnScrollListener)
                getListView().setOnScrollListener((AbsListView.OnScrollListener) getActivity());
        } catch (IllegalStateException e) {
        }

        // restartLoader, unlike initLoader, discards any previous loader and runs a fresh query
        // each time the activity is created.
        getLoaderManager().restartLoader(LOADER_SPACE_LIST, null, this);
        getLoaderManager().restartLoader(LOADER_SPACE_COUNT, null, this);

        // Keys match those written in onSaveInstanceState. Restored pending ids are used once the
        // list loader finishes.
        if (savedInstanceState != null) {
            final boolean irisOpen = savedInstanceState.getBoolean("SpacesIrisedOpen");
            pendingSpaceId = savedInstanceState.getLong("SpacesLoadSpaceIdOnLoad", -1);
            pendingNoteId = savedInstanceState.getLong("SpacesLoadNoteIdOnLoad", -1);
            if (irisOpen) {
                hideWithPlayback();
            }
        }
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Two preference files are watched: the default one, for text scale and ghost-space flags,
        // and the account file, for the account level key. onSharedPreferenceChanged sorts the
        // keys.
        PreferenceManager.getDefaultSharedPreferences(getActivity())
            .registerOnSharedPreferenceChangeListener(this);
        activity.getSharedPreferences("SnapticAccountPreferences", Context.MODE_PRIVATE)
            .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These are read back in onActivityCreated, so the pending ids survive a recreated
        // activity.
        outState.putBoolean("SpacesIrisedOpen", isIrisOpen());
        outState.putLong("SpacesLoadSpaceIdOnLoad", pendingSpaceId);
        outState.putLong("SpacesLoadNoteIdOnLoad", pendingNoteId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDetach() {
        // getListView may throw when the view is already gone; in that case the scroll listener is
        // simply left alone.
        try {
            getListView().setOnScrollListener(null);
        } catch (IllegalStateException e) {
        }
        // Unregistering happens before super.onDetach, while getActivity() still returns the
        // activity used in onAttach.
        if (getActivity() != null) {
            PreferenceManager.getDefaultSharedPreferences(getActivity())
                .unregisterOnSharedPreferenceChangeListener(this);
            getActivity().getSharedPreferences("SnapticAccountPreferences", Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(this);
        }
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Sends any queued metrics events before the fragment goes away.
        if (metrics != null)
            metrics.flush();
    }
    
    @Override
    public void onCreateOptionsMenu(final com.actionbarsherlock.view.Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.nova_space_menu, menu);
    }
    
    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        // All flags stay false when no NoteList is found. Example: with space 1 loaded and owned,
        // it is renameable and colorable but not deleteable, because deletion needs an id above 1.
        // With all notes (id 0) loaded, only shared can be true, set from isSpaceMine.
        boolean shared = false;
        boolean renameable = false;
        boolean deleteable = false;
        boolean colorable = false;

        if (getFragmentManager() != null) {
            final NoteList noteList = (NoteList) getFragmentManager().findFragmentById(R.id.note_list_fragment);
            if (noteList != null) {
                shared = !noteList.isSpaceMine();
                renameable = (noteList.isSpaceMine() && noteList.getLoadedSpaceId() >= 1);
                deleteable = (noteList.isSpaceMine() && noteList.getLoadedSpaceId() > 1);
                colorable = (noteList.getLoadedSpaceId() >= 1);
            }
        }

        if (menu.findItem(R.id.menu_item_invite) != null) {
            menu.findItem(R.id.menu_item_invite).setVisible(!shared);
            menu.findItem(R.id.menu_item_invite).setIcon(isIrisOpen() ? R.drawable.ic_people : R.drawable.ic_people_dark);
        }
        if (menu.findItem(R.id.menu_item_space_settings) != null) {
            // Space settings appear only while the iris is open and the loaded space offers at
            // least one of rename, delete or color.
            menu.findItem(R.id.menu_item_space_settings).setVisible(isIrisOpen() && !shared && (renameable || deleteable || colorable));
        }
        if (menu.findItem(R.id.menu_item_rename_space) != null) {
            menu.findItem(R.id.menu_item_rename_space).setVisible(renameable);
        }
        if (menu.findItem(R.id.menu_item_change_space_color) != null) {
            menu.findItem(R.id.menu_item_change_space_color).setVisible(colorable);
        }
        if (menu.findItem(R.id.menu_item_delete_space) != null) {
            menu.findItem(R.id.menu_item_delete_space).setVisible(deleteable);
        }
        if (menu.findItem(R.id.menu_item_settings) != null) {
            menu.findItem(R.id.menu_item_settings).setVisible(!isIrisOpen());
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch(item.getItemId()) {
        // Each dialog receives the loaded space id under "stream_id". If show throws
        // IllegalStateException, for example after state has been saved, no dialog appears and the
        // item still counts as handled.
        case R.id.menu_item_rename_space:
            if (getFragmentManager() != null) {
                final NoteList noteList = (NoteList) getFragmentManager().findFragmentById(R.id.note_list_fragment);
                if (noteList != null && noteList.getLoadedSpaceId() > 0) {
                    final CatchDialogFragment dialog = CatchDialogFragment.newInstance(9);
                    dialog.getArguments().putLong("stream_id", noteList.getLoadedSpaceId());
                    try {
                        dialog.show(getFragmentManager(), "dialog");
                    } catch (IllegalStateException e) {}
                }
            }
            return true;
        case R.id.menu_item_change_space_color:
            // Only a Notes activity can show the color picker, and only for a real space (id above
            // 0).
            if (getActivity() instanceof Notes && getFragmentManager() != null) {
                final NoteList noteList = (NoteList) getFragmentManager().findFragmentById(R.id.note_list_fragment);
                if (noteList != null) {
                    final long spaceId = noteList.getLoadedSpaceId();
                    if (spaceId > 0) {
                        ((Notes) getActivity()).showColorPicker(spaceId, true);
                    }
                }
            }
            return true;
        case R.id.menu_item_delete_space:
            if (getFragmentManager() != null) {
                final NoteList noteList = (NoteList) getFragmentManager().findFragmentById(R.id.note_list_fragment);
                if (noteList != null && noteList.getLoadedSpaceId() > 0) {
                    final CatchDialogFragment dialog = CatchDialogFragment.newInstance(10);
                    dialog.getArguments().putLong("stream_id", noteList.getLoadedSpaceId());
                    try {
                        dialog.show(getFragmentManager(), "dialog");
                    } catch (IllegalStateException e) {}
                }
            }
            return true;
        case R.id.menu_item_invite:
            // With the iris open, space 1 gets a dialog carrying its name, and any other space
            // opens the people screen with its id, name and ownership. With the iris closed, the
            // people screen opens without a space.
            if (isIrisOpen()) {
                if (getFragmentManager() != null) {
                    final NoteList noteList = (NoteList) getFragmentManager().findFragmentById(R.id.note_list_fragment);
                    if (noteList != null) {
                        if (noteList.getLoadedSpaceId() == 1) {
                            final CatchDialogFragment dialog = CatchDialogFragment.newInstance(23);
                            dialog.getArguments().putStringArray("stream_names", new String[] {noteList.getLoadedSpaceName()});
                            try {
                                dialog.show(getFragmentManager(), "dialog");
                            } catch (IllegalStateException e) {}
                        } else {
                            final Intent intent = new Intent("com.lorrebex.nova.People.action.MANAGE");
                            intent.putExtra("com.lorrebex.nova.People.extra.SPACE_ID", noteList.getLoadedSpaceId());
                            intent.putExtra("com.lorrebex.nova.People.extra.SPACE_NAME", noteList.getLoadedSpaceName());
                            intent.putExtra("com.lorrebex.nova.People.extra.SPACE_IS_MINE", noteList.isSpaceMine());
                            startActivity(intent);
                            if (metrics != null)
                                metrics.trackEvent("Share - Space", null);
                        }
                    }
                }
            } else {
                startActivity(new Intent("com.lorrebex.nova.People.action.MANAGE"));
                if (metrics != null)
                    metrics.trackEvent("Share - Start", null);
            }
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The all-notes footer maps to id 0 and the position just past the last space, which
        // selectSpaceAt treats as all notes.
        if (v == allNotesCell) {
            position = spaceAdapter.getCount();
            id = 0;
            selectSpaceAt(position, id);
        } else if (v == createSpaceCell) {
            showCreateSpace();
        } else if (id > 0) {
            selectSpaceAt(position, id);
        } else if (id == -2) {
            final GhostSpaceItem space = (GhostSpaceItem) spaceAdapter.getItem(position);
            
            final Intent intent = new Intent(getActivity(), CreateSpace.class);
            intent.putExtra("com.obnonor.notes.CreateSpace.extra.SPACE_NAME", space.name);
            intent.putExtra("com.obnonor.notes.CreateSpace.extra.GHOST_SPACE_KEY", space.ghostKey);
            // Request code 4 is the same one showCreateSpace uses, so the activity receives both
            // results through the same path.
            getActivity().startActivityForResult(intent, 4);
            
            if (metrics != null) {
                final JSONObject props = new JSONObject();
                try {
                    props.put("Ghost Name", space.ghostName);
                } catch (JSONException e) {}
                metrics.trackEvent("Create New Space - Ghost", props);
            }
        }
    }
    
    public void openSpaceAndNote(long noteId, long spaceId) {
        // An empty adapter means the list has not loaded yet; the ids are stored, and
        // handleLoadFinished posts HANDLE_LOAD_SPACE to retry.
        if (spaceAdapter != null && spaceAdapter.getCount() > 0) {
            selectSpace(spaceId);
            if (getFragmentManager() != null) {
                final NoteList noteList = (NoteList) getFragmentManager().findFragmentById(R.id.note_list_fragment);
                if (noteList != null) {
                    noteList.openNoteInSpace(noteId, spaceId);
                }
            }
        } else {
            // Wait until the spaces list has loaded before selecting the space.
            pendingSpaceId = spaceId;
            pendingNoteId = noteId;
        }
    }
    
    /** Hides the spaces behind the space the note list now shows. */
    public void onSpaceSelected() {
        if (getFragmentManager() != null) {
            final NoteList noteList = (NoteList) getFragmentManager().findFragmentById(R.id.note_list_fragment);
            if (noteList != null) {
                final long id = noteList.getLoadedSpaceId();
                // All notes (id 0 or below) maps to the position after the last space. An id that
                // is not in the cursor gives -1, which falls back to 0.
                final int position = id > 0 ? positionForSpaceId(id) : spaceAdapter.getCount();
                irisOut(position > -1 ? position : 0, new SpacesReloadListener(this));
            }
        }
    }

    public void selectSpace(long id) {
        selectSpaceAt(positionForSpaceId(id), id);
    }
    
    /**
     * Negative ids are ignored. Id 0 selects all notes, with the default caption and ownership
     * true. For a real space, its name and ownership come from the adapter item; non-SpaceItem
     * rows keep the defaults.
     */
    public void selectSpaceAt(int position, long id) {
        if (id >= 0) {
            String name = getString(R.string.dashboard_all_notes_caption);
            boolean myStream = true;
            
            if (id > 0) {
                final SpaceItemBase space = (SpaceItemBase) spaceAdapter.getItem(position);
                if (space instanceof SpaceItem) {
                    name = space.name;
                    myStream = ((SpaceItem) space).isOwner;
                }
            } else {
                // All notes sits just past the spaces; for example, 5 spaces give position 5.
                position = spaceAdapter.getCount();
            }

            if (getFragmentManager() != null) {
                final NoteList noteList = (NoteList) getFragmentManager().findFragmentById(R.id.note_list_fragment);
                if (noteList != null) {
                    noteList.loadSpace(id,name,myStream);
                }
            }

            if (getActivity() instanceof Notes) {
                int spaceTheme = R.drawable.nova_space_gradient_all_notes;
                if (id > 0)
                    spaceTheme = cursorAdapter.getBackgroundForPosition(position);

                ((Notes) getActivity()).setCustomTitle(name);
                ((Notes) getActivity()).applySpaceTheme(spaceTheme, true);
            }

            // Loaders are stopped so no new cursor reshuffles the list while irisOut runs;
            // SpacesReloadListener receives the end of the animation.
            if (getLoaderManager().getLoader(LOADER_SPACE_LIST) != null)
                getLoaderManager().getLoader(LOADER_SPACE_LIST).stopLoading();
            if (getLoaderManager().getLoader(LOADER_SPACE_COUNT) != null)
                getLoaderManager().getLoader(LOADER_SPACE_COUNT).stopLoading();
            
            irisOut(position, new SpacesReloadListener(this));
        }
    }
    
    @Override
    public void onIrisFinished() {
        // Runs when the iris closes: the default background comes back and the list animates in at
        // the row of the space that NoteList has loaded.
        if (getActivity() instanceof Notes) {
            ((Notes) getActivity()).restoreDefaultBackground(true);
        }
        
        if (getFragmentManager() != null) {
            final NoteList noteList = (NoteList) getFragmentManager().findFragmentById(R.id.note_list_fragment);
            if (noteList != null) {
                final long id = noteList.getLoadedSpaceId();
                
                int position;
                if (id > 0) {
                    position = positionForSpaceId(id);
                } else {
                    position = spaceAdapter.getCount();
                }

                // Loaders are paused again for the irisIn animation, and an unknown space (-1) is
                // treated as position 0.
                if (getLoaderManager() != null) {
                    if (getLoaderManager().getLoader(LOADER_SPACE_LIST) != null)
                        getLoaderManager().getLoader(LOADER_SPACE_LIST).stopLoading();
                    if (getLoaderManager().getLoader(LOADER_SPACE_COUNT) != null)
                        getLoaderManager().getLoader(LOADER_SPACE_COUNT).stopLoading();
                }

                if (position <= -1)
                    position = 0;
                irisIn(position, new SpacesNoteReloadListener(this));
            }
        }
    }
    
    @Override
    public boolean isIrising() {
        // Returns true whenever the iris is open. If no animation is running, it also starts
        // closing right away through onIrisFinished.
        if (isIrisOpen()) {
            if (animatorSet == null || !animatorSet.isRunning())
                onIrisFinished();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void drag(int from, int to) {}

    /**
     * drop() does not reload on its own: it either hands the new id order to DeleteSpacesTask or
     * resumes the loaders.
     */
    @Override
    public void drop(int from, int to) {
        long[] positionIds = null;

        if (from != to) {
            // The target is clamped to the last space so that a drop onto the footers lands there;
            // for example, with 5 spaces a drop at 6 becomes 4.
            to = Math.min(to, spaceAdapter.getCount()-1);
            spaceAdapter.moveItem(from, to);

            // Collect the space ids in their new order
            final Cursor cursor = cursorAdapter.getCursor();
            // After moveItem, map[i] is the cursor row shown at list position i, so walking i in
            // order lists the ids in their new display order.
            final int[] map = spaceAdapter.getPositionMap();
            if (cursor != null && map != null) {
                final int count = cursor.getCount();
                positionIds = new long[count];                
                int idColumnIndex = cursor.getColumnIndex("_id");
                for (int i=0; i<count; i++) {
                    // One missing cursor row stops the collection; positionIds then stays null,
                    // and the loaders resume so the list reloads.
                    if (cursor.moveToPosition(map[i])) {
                        positionIds[i] = cursor.getLong(idColumnIndex);
                    } else {
                        Log.e("Catch","Couldn't find cursor row for position: " + i + ", " + map[i]);
                        positionIds = null;
                        break;
                    }
                }
            }

            if (positionIds != null && getActivity() != null) {
                final DeleteSpacesTask task = new DeleteSpacesTask(this, getActivity(), positionIds);
                task.execute();
            } else {
                startSpaceLoaders();
            }
        }
    }

    /**
     * Does a linear scan of the cursor and converts the matching cursor row into a list position
     * through the adapter's position map. Returns -1 for ids of 0 or below, a missing cursor, or
     * an id not found. The scan moves the shared cursor's position.
     */
    int positionForSpaceId(long id) {
        int position = -1;

        if (id > 0 && cursorAdapter != null && cursorAdapter.getCursor() != null) {
            final Cursor cursor = cursorAdapter.getCursor();
            if (cursor.moveToFirst()) {
                final int idColumn = cursor.getColumnIndex("_id");
                do {
                    if (id == cursor.getLong(idColumn)) {
                        position = spaceAdapter.getListPosition(cursor.getPosition());
                        break;
                    }
                } while (cursor.moveToNext());
            }
        }

        return position;
    }

    /**
     * Returns 0 when no adapter exists; otherwise the position, which may be -1, is passed
     * straight to getBackgroundForPosition.
     */
    public int colorForSpaceId(long id) {
        if (cursorAdapter != null) {
            return cursorAdapter.getBackgroundForPosition(positionForSpaceId(id));
        }
        return 0;
    }

    @Override public Loader onCreateLoader(int id, Bundle args) {
        Loader loader = null;
        switch(id) {
        case LOADER_SPACE_LIST:
            // Sorted by stored position, then by stream_is_user, then by creation time, so
            // reordered positions decide the order first.
            loader =  new CursorLoader(getActivity(), StreamsContract.STREAMS_URI, spaceProjection, null, null, "streams.stream_position ASC, streams.stream_is_user ASC, streams.stream_created_at ASC");
            break;
        case LOADER_SPACE_COUNT:
            // Queries all notes with no filter; only the row count is used.
            loader = new CursorLoader(getActivity(), NotesContract.ALL_NOTES_URI, idProjection, null, null, null);
            break;
        default:
            break;
        }
        return loader;
    }
    
    public void handleLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The cursor for this loader arrives here from onLoadFinished.
        switch(loader.getId()) {
        case LOADER_SPACE_LIST:
            // The footers become visible only once the list data exists.
            allNotesCell.setVisibility(View.VISIBLE);
            createSpaceCell.setVisibility(View.VISIBLE);
            // Positions are reset before the new cursor goes in, so the position map starts over
            // for the new rows.
            spaceAdapter.resetPositions();
            cursorAdapter.changeCursor(data);

            // The drag limit follows the adapter's last item position, which changes with every
            // new cursor.
            spacesListView.dragLimit = cursorAdapter.getLastItemPosition();

            // A pending selection takes priority over restoring the scroll position; only one of
            // the two is posted.
            if (pendingSpaceId > -1 || pendingNoteId > -1) {
                handler.sendEmptyMessage(HANDLE_LOAD_SPACE);
            } else if (firstVisiblePosition > -1) {
                handler.sendEmptyMessage(HANDLE_RESTORE_POS);
            }
            break;
        case LOADER_SPACE_COUNT:
            ((TextView) allNotesCell.findViewById(R.id.space_object_count)).setText(data == null ? null : Integer.toString(data.getCount()));
            break;
        }
    }

    @Override public void onLoaderReset(Loader<Cursor> loader) {
        switch(loader.getId()) {
        case LOADER_SPACE_LIST:
            // Releases the space cursor and resets the positions and drag limit to match an empty
            // list.
            spaceAdapter.resetPositions();
            cursorAdapter.changeCursor(null);
            spacesListView.dragLimit = cursorAdapter.getLastItemPosition();
            break;
        case LOADER_SPACE_COUNT:
            ((TextView) allNotesCell.findViewById(R.id.space_object_count)).setText((String) null);
            break;
        }
    }
    
    /**
     * Counts the streams other than id 1 whose stream_created_by is 1, minus one if stream 2
     * carries a true "catch:get_started" annotation. Example: 4 matching rows, with stream 2
     * flagged, give 3. A null resolver or cursor gives 0, and malformed annotation JSON is
     * ignored.
     */
    public static int countUserSpaces(ContentResolver contentResolver) {
        int userSpacesCount = 0;
        
        if (contentResolver != null) {
            Cursor cursor = contentResolver.query(StreamsContract.STREAMS_URI,
                    new String[] { "_id", "stream_name", "stream_annotations" },
                    "streams._id != 1 AND streams.stream_created_by == 1", null, null);
            
            if (cursor != null) {
                userSpacesCount = cursor.getCount();
                
                if (cursor.moveToFirst()) {
                    final int idColumn = cursor.getColumnIndexOrThrow("_id");
                    final int annotationsColumn = cursor.getColumnIndexOrThrow("stream_annotations");
                    
                    do {
                        final long id = cursor.getLong(idColumn);
                        final String annotations = cursor.getString(annotationsColumn);

                        // The "get started" space is not counted as a user space
                        if (id == 2 && annotations != null) {
                            try {
                                final JSONObject json = new JSONObject(annotations);
                                               
                                if (json.has("catch:get_started") && json.getBoolean("catch:get_started")) {
                                    userSpacesCount--;
                                    // At most one row can be subtracted, so the scan stops after
                                    // the first match.
                                    break;
                                }
                            } catch (JSONException e) {}
                        }
                    } while (cursor.moveToNext());
                }
                
                cursor.close();
            }
        }
        return userSpacesCount;
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        if (NotePreferencesController.KEY_TEXT_SCALE.equals(key)) {
            handler.sendEmptyMessage(HANDLE_SET_TEXT_SCALE);
        } else if ("GhostSpacesEnabled".equals(key)
                || "GhostSpace01".equals(key)
                || "GhostSpace02".equals(key)
                || "GhostSpace03".equals(key)
                || "com.snaptic.account.AccountPreferences.KEY_ACCOUNT_LEVEL".equals(key)) {
            handler.sendEmptyMessage(HANDLE_BIND_CREATE);
        }
    }

    /**
     * Resource dimensions are already in pixels, so the sizes are set in COMPLEX_UNIT_PX after
     * scaling by textScale. A null cell is skipped.
     */
    private void applyTextScale(View cell) {
        if (cell != null) {
            final TextView nameText = (TextView) cell.findViewById(R.id.space_name);
            final TextView modeText = (TextView) cell.findViewById(R.id.space_mode);
            final TextView countText = (TextView) cell.findViewById(R.id.space_object_count);
            final float nameSize = cell.getContext().getResources().getDimension(R.dimen.nova_space_list_cell_name_size);
            final float modeSize = cell.getContext().getResources().getDimension(R.dimen.nova_space_list_cell_mode_size);
            final float countSize = cell.getContext().getResources().getDimension(R.dimen.nova_space_list_cell_count_size);
            nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameSize * textScale);
            modeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, modeSize * textScale);
            countText.setTextSize(TypedValue.COMPLEX_UNIT_PX, countSize * textScale);
        }
    }

    /**
     * Ghost mode applies when the account is neither registered nor free level, ghost spaces are
     * enabled, and all three ghost flags are set. It shows the ghost icon, text and subtitle;
     * otherwise the normal create text is shown and the subtitle hidden. The count is always
     * hidden. Returns the passed cell, which is null if context is null.
     */
    private View bindCreateSpaceCell(final Context context, View cell) {
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            AccountPrefs accountPrefs = AccountPrefs.from(context);
            boolean registered = (accountPrefs.isRegistered() || accountPrefs.isFreeLevel());
            boolean ghostSpaces = prefs.getBoolean("GhostSpacesEnabled", false);
            
            boolean allGhosts = ghostSpaces
                && prefs.getBoolean("GhostSpace01", false)
                && prefs.getBoolean("GhostSpace02", false)
                && prefs.getBoolean("GhostSpace03", false);

            if (cell == null)
                cell = LayoutInflater.from(context).inflate(R.layout.nova_space_list_cell, null);

            if (cell != null) {
                cell.setBackgroundResource(R.drawable.nova_space_list_cell_selector_create_space);
                final ImageView icon = (ImageView) cell.findViewById(R.id.space_icon);
                final TextView text = (TextView) cell.findViewById(R.id.space_name);
                final TextView detailsText = (TextView) cell.findViewById(R.id.space_mode);
                final TextView countText = (TextView) cell.findViewById(R.id.space_object_count);

                if (icon != null)
                    icon.setImageResource(!registered && allGhosts ? R.drawable.ic_list_create_space_ghosty : R.drawable.ic_list_create_space);
                
                if (text != null) {
                    text.setText(!registered && allGhosts ? R.string.ghost_space_create_space : R.string.space_create_new);
                    text.setTextColor(context.getResources().getColor(R.color.nova_space_inverse_text));
                    text.setShadowLayer(1.0f, 0.0f, 1.0f, context.getResources().getColor(R.color.nova_space_text_shadow_inverse));
                }
                
                if (detailsText != null) {
                    detailsText.setText(!registered && allGhosts ? context.getString(R.string.ghost_space_create_space_subtitle) : null);
                    detailsText.setTextColor(context.getResources().getColor(R.color.nova_space_inverse_text));
                    detailsText.setShadowLayer(1.0f, 0.0f, 1.0f, context.getResources().getColor(R.color.nova_space_text_shadow_inverse));
                    detailsText.setVisibility(registered || !allGhosts ? View.GONE : View.VISIBLE);
                }

                if (countText != null) {
                    countText.setVisibility(View.GONE);
                }
            }
        }
        return cell;
    }

    
    /**
     * Uses the same ghost-mode test as bindCreateSpaceCell, so a click matches what the cell
     * shows. Ghost mode opens the sign-in slideshow, free-level accounts go through
     * SpaceCountTask, and everyone else opens CreateSpace with request code 4.
     */
    private void showCreateSpace() {
        if (getActivity() != null) {
            final Context context = getActivity().getApplicationContext();

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            AccountPrefs accountPrefs = AccountPrefs.from(context);
            final boolean registered = (accountPrefs.isRegistered() || accountPrefs.isFreeLevel());
            final boolean ghostSpaces = prefs.getBoolean("GhostSpacesEnabled", false);

            final boolean allGhosts = ghostSpaces
                && prefs.getBoolean("GhostSpace01", false)
                && prefs.getBoolean("GhostSpace02", false)
                && prefs.getBoolean("GhostSpace03", false);

            if (!registered && allGhosts) {
                getActivity().startActivity(new Intent("com.lorrebex.signin.SignInActivity.action.SLIDESHOW"));
            } else {
                if (accountPrefs.isFreeLevel()) {
                    final SpaceCountTask task = new SpaceCountTask(this, getActivity());
                    task.execute();
                } else {
                    getActivity().startActivityForResult(new Intent(getActivity(), CreateSpace.class), 4);
                    
                    if (metrics != null)
                        metrics.trackEvent("Create New Space - Start", null);
                }
            }
        }
    }
    
    /**
     * Stops space list and all notes loaders
     */
    public void stopSpaceLoaders() {
    	// Also drops any queued sync start; startSpaceLoaders does not post it again.
    	handler.removeMessages(HANDLE_START_SYNC);
        if (getActivity() != null && getLoaderManager() != null) {
        	if (getLoaderManager().getLoader(LOADER_SPACE_LIST) != null)
        		getLoaderManager().getLoader(LOADER_SPACE_LIST).stopLoading();
        	if (getLoaderManager().getLoader(LOADER_SPACE_COUNT) != null)
        		getLoaderManager().getLoader(LOADER_SPACE_COUNT).stopLoading();
        }
    }
    
    /**
     * Starts space list and all notes loaders again
     */
    public void startSpaceLoaders() {
        // Resumes existing loaders with startLoading rather than restarting them; loaders that do
        // not exist yet are left alone.
        if (getActivity() != null && getLoaderManager() != null) {
        	if (getLoaderManager().getLoader(LOADER_SPACE_LIST) != null)
        		getLoaderManager().getLoader(LOADER_SPACE_LIST).startLoading();
        	if (getLoaderManager().getLoader(LOADER_SPACE_COUNT) != null)
        		getLoaderManager().getLoader(LOADER_SPACE_COUNT).startLoading();
        }
    }
}
