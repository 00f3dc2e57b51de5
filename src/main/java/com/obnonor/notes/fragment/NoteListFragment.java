/*
 * Shows the list of notes, optionally narrowed by a text or '#' tag filter and a starred flag
 * taken from its arguments, and drives a detail pane, a help panel and a notification banner. A
 * CursorLoader built from getFilterWhere feeds the adapter. onLoadFinished picks a current
 * position and posts LOADER_FINISHED to mHandler, which shows details, toggles help and refreshes
 * the header and empty-list shadowbox. In a dual-pane layout details go into a NoteViewFragment in
 * notes_pane_2; otherwise a click starts the NoteView activity. Preference changes, a note-added
 * broadcast and a content observer feed back into the handler, an adapter reset or a notification
 * refresh; onActivityCreated must run before onResume registers them.
 */
package com.obnonor.notes.fragment;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.lorrebex.account.CatchAccountPrefs;
import com.lorrebex.api.CatchNotification;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.mixpanel.android.mpmetrics.MPMetrics;
import com.obnonor.notes.NoteView;
import com.obnonor.notes.Notes;
import com.obnonor.notes.NotesApplication;
import com.obnonor.notes.R;
import com.obnonor.notes.adapter.NoteListAdapter;
import com.obnonor.notes.provider.NotePad;
import com.obnonor.notes.provider.Notifications;
import com.obnonor.util.FileUtils;
import com.obnonor.util.TagUtil;

import java.io.File;

/**
 * Acts as its own loader callbacks and preference listener, so one instance both answers the
 * cursor query and reacts to the settings that change it.
 */
public class NoteListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Adapter position of the selected note; -1 means nothing is selected. It is restored in
     * onCreate, saved in onSaveInstanceState, and overwritten by onLoadFinished and showDetails.
     */
    private int mCurrentPosition = -1;
    /**
     * Argument holding the search text. Its mere presence is what setHeaderAndShadowbox and
     * onLoadFinished treat as "filtered", which is why newInstance stores it only when a filter is
     * given.
     */
    public static final String ARG_FILTER = "NoteListFragment.ARG_FILTER";
    public static final String ARG_FILTER_STARRED = "NoteListFragment.ARG_FILTER_STARRED";
    /**
     * Optional argument with a note id to select when the cursor arrives; onLoadFinished uses it
     * only when it maps to a position above -1.
     */
    public static final String ARG_SELECTION = "NoteListFragment.ARG_SELECTION";

    /**
     * Only the row id column is queried.
     */
    public static final String[] PROJECTION = new String[] { "_id" };
    /**
     * Single loader id shared by initLoader, restartLoader and the throttle lookup in
     * onSharedPreferenceChanged.
     */
    public static final int LOADER_MANAGER_ID = 0;
    private NoteListAdapter mAdapter;
    /**
     * True when the activity layout has a notes_pane_2 container. It is decided once in
     * onActivityCreated and chooses between the in-place detail pane and a separate activity.
     */
    private boolean mDualPane;
    /**
     * Help panel: the activity's notes_help view in dual pane, an inflated list footer otherwise.
     */
    private View mHelpView = null;
    /**
     * True while the banner is on screen. It makes the slide-in animation play only on first show
     * and, in dual pane, keeps the help panel hidden while a banner shows.
     */
    private boolean mNotificationShowing = false;
    /**
     * Set once the drawer state has come from saved state or been opened automatically, so
     * showHideHelpView opens the drawer at most once per instance.
     */
    private boolean mHelpDrawerStateRestored = false;
    private SharedPreferences mPrefs;
    /**
     * Notification fetched by UpdateNotificationTask; null means there is no banner to show.
     */
    private CatchNotification mActiveNotification = null;
    private GoogleAnalyticsTracker mTracker;
    private MPMetrics mMPMetrics;
    /**
     * Set by getFilterWhere to two newlines plus the filter for tag searches, and reset to null on
     * every call otherwise.
     */
    public String mSearchTags = null;
    /**
     * Header text derived by getFilterWhere. Null means no header, and it also selects the plain
     * no-notes message in the shadowbox.
     */
    private CharSequence mHeaderText = null;
    protected CharSequence mTagHeaderText = null;
    private Menu mParentOptionsMenu = null;

    public static final String ACTION_NEW_NOTE_ADDED = "NoteListFragment.action.NEW_NOTE_ADDED";
    /**
     * A single receiver instance is kept so onPause unregisters the same object that onResume
     * registered.
     */
    private NoteAddedReceiver mNoteAddedReceiver = new NoteAddedReceiver();
    private IntentFilter mReceiverFilter;
    private NotifierObserver mNotifierObserver = null;
    /**
     * Id of a note announced by NoteAddedReceiver. The next LOADER_FINISHED in dual pane selects
     * it and then clears it back to -1.
     */
    private long mLastNewNoteId = -1;

    /**
     * Keeps the menu for NoteViewFragments created later and hands it to the one already shown, if
     * any.
     */
    public void setParentOptionsMenu(Menu menu) {
        mParentOptionsMenu = menu;
        NoteViewFragment nvf = (NoteViewFragment) getFragmentManager().findFragmentByTag("NoteViewFragment");
        if (nvf != null) {
            nvf.setParentOptionsMenu(menu);
        }
    }

    /**
     * Receives ACTION_NEW_NOTE_ADDED broadcasts only while the fragment is resumed.
     */
    private class NoteAddedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // We've received a broadcast that a new note was added.  Remember
            // its id so it can be selected after the update is complete.
            mLastNewNoteId = -1;
            // Any exception from parsing the data URI leaves the id at -1, because it was cleared
            // first, so a malformed broadcast cannot select a stale note.
            if (intent != null) {
                try {
                    long newNoteId = ContentUris.parseId(intent.getData());
                    mLastNewNoteId = newNoteId; // Don't fail if we can't get the ID
                } catch (Exception e) { }
            }
        }
    }

    /**
     * Returns the row id of the checked list item in dual pane only. Single pane, no checked item,
     * or a list view not yet created all give -1.
     */
    public long getCheckedItemId() {
        long id = -1;
        if (mDualPane) {
            int position = -1;
            try {
                // getListView throws IllegalStateException before the content view exists; the
                // catch keeps position at -1.
                position = getListView().getCheckedItemPosition();
            } catch (IllegalStateException e) { }

            if (position > -1) {
                id = mAdapter.getItemId(position);
            }
        }
        return id;
    }

    /**
     * The starred flag is always stored and the filter only when non-null. As a result
     * getArguments() is never null, and containsKey(ARG_FILTER) means a filter was given.
     */
    public static NoteListFragment newInstance(CharSequence filter, boolean starred) {
        NoteListFragment noteList = new NoteListFragment();
        noteList.setArguments(new Bundle());
        if (filter != null) {
            noteList.getArguments().putString(ARG_FILTER, filter.toString());
        }
        noteList.getArguments().putBoolean(ARG_FILTER_STARRED, starred);
        return noteList;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the selection, banner state and the note targeted by the last attach action;
        // the help drawer state is read later, in setupHelpView.
        if (savedInstanceState != null) {
            mCurrentPosition = savedInstanceState.getInt("mCurrentPosition", -1);
            mNotificationShowing = savedInstanceState.getBoolean("mNotificationShowing", false);
            mAttachmentContextItemId = savedInstanceState.getLong("mAttachmentContextItemId", -1);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Get shared preferences
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Two preference files are watched so that help, notification, display and account keys
        // all reach onSharedPreferenceChanged; onDestroy unregisters both.
        mPrefs.registerOnSharedPreferenceChangeListener(this);
        // This registration on the account preference file must match the unregister call in
        // onDestroy, or the listener stays attached after destruction.
        getActivity().getSharedPreferences("SnapticAccountPreferences", Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(this);

        // Prepare broadcast receivers.
        try {
            // Restricts the broadcast to the note item MIME type. If the type is rejected, the
            // filter falls back to the action alone so onResume can still register the receiver.
            mReceiverFilter = new IntentFilter(ACTION_NEW_NOTE_ADDED, "vnd.android.cursor.item/vnd.obnonor.note");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            mReceiverFilter = new IntentFilter(ACTION_NEW_NOTE_ADDED);
        }

        // Start tracking Google statistics
        mTracker = GoogleAnalyticsTracker.getInstance();
        // The tracker is started before the help view and adapter are built, because their click
        // handlers and the adapter use mTracker.
        mTracker.start(getString(R.string.google_analytics_code),
                NotesApplication.TRACKER_DISPATCH_INTERVAL, getActivity());

        // Start tracking Mixpanel statistics
        mMPMetrics = new MPMetrics(getActivity().getApplicationContext(),
                getString(R.string.mixpanel_code));

        // See if dual pane
        mDualPane = getActivity().findViewById(R.id.notes_pane_2) != null;

        // Set up help view
        setupHelpView(savedInstanceState);

        // Set list adapter
        resetAdapter(true /* init */);

        // Prepare list view
        if (mDualPane) {
            // Single-choice mode lets showDetails mark the shown note as checked, which
            // getCheckedItemId reads back.
            try {
                getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            } catch (IllegalStateException e) { }
        }
        try {
            // The context menu supplies the note actions handled in onContextItemSelected.
            registerForContextMenu(getListView());
        } catch (IllegalStateException e) { }

        // Created with mHandler so onChange is delivered through that handler. It is registered
        // only in onResume, which always follows this call.
        mNotifierObserver = new NotifierObserver(mHandler);
        setupNotificationView();
    }

    // General extras
    public static final String TAG = "NoteListFragment";
    public static final String TAG_STARRED = "StarredNoteListFragment";
    /**
     * Help stays visible while the list has at most this many notes: 3 or 4 notes show it, 5 hide
     * it.
     */
    private static final int HELP_TRANSITION_COUNT = 4;
    /**
     * Message codes for mHandler: LOADER_FINISHED after each load or reset, RESET_ADAPTER after
     * preference changes that affect the rows.
     */
    private static final int LOADER_FINISHED = 0;
    public static final int RESET_ADAPTER = 1;
    /**
     * Loader update throttles in milliseconds: none normally, and 2000 while the sync service
     * reports syncing, so bursts of sync writes reload the list at most about every two seconds.
     */
    private static final int NOT_SYNCING_UPDATE_THROTTLE = 0;
    private static final int SYNCING_UPDATE_THROTTLE = 2000;

    /**
     * Queues UI work triggered by loader callbacks and preference changes, so it runs after the
     * current callback has returned.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOADER_FINISHED: {
                    // Automatic detail selection happens only in dual pane; single pane waits for
                    // a click.
                    if (mDualPane) {
                        if (mLastNewNoteId > -1 && mAdapter != null) {
                            // A new note has been added.  Set its position so
                            // it will be highlighted.
                            mCurrentPosition = mAdapter.getPositionForId(mLastNewNoteId);
                            // Clearing the id means only the first load after the broadcast jumps
                            // to the new note.
                            mLastNewNoteId = -1;
                        }
                        // Show details for current position
                        showDetails(mCurrentPosition, false /* not clicked */);
                    }
                    // Show or hide the help
                    showHideHelpView();
                    // Set visibility of header and shadowbox
                    setHeaderAndShadowbox();
                    break;
                }
                // Rebuilds the adapter and restarts the loader so the new query, sort and row
                // layout settings apply.
                case RESET_ADAPTER: {
                    resetAdapter(false /* don't init */);
                    break;
                }
                default: {
                    super.handleMessage(msg);
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.note_list, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // End tracker
        if (mTracker != null) {
            // Stops the tracker started in onActivityCreated.
            mTracker.stop();
        }
        // Unregister preferences listener
        if (mPrefs != null) {
            mPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }
        // Mirrors the registration in onActivityCreated for the second preference file.
        getActivity().getSharedPreferences("SnapticAccountPreferences", Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        // Unregisters exactly what onResume registered, so the observer and receiver are live only
        // while the fragment is resumed.
        super.onPause();
        // Unregister change listeners
        getActivity().getContentResolver().unregisterContentObserver(mNotifierObserver);
        // Unregister receivers
        getActivity().unregisterReceiver(mNoteAddedReceiver);
    }

    @Override
    public void onResume() {
        // The notification refresh on every resume picks up changes made while the observer was
        // unregistered.
        super.onResume();
        // Register change listeners
        getActivity().getContentResolver().registerContentObserver(Notifications.CONTENT_URI, true, mNotifierObserver);
        // Register receivers
        getActivity().registerReceiver(mNoteAddedReceiver, mReceiverFilter);
        // Refresh notifications
        new UpdateNotificationTask().execute();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys match those read back in onCreate.
        outState.putInt("mCurrentPosition", mCurrentPosition);
        outState.putBoolean("mNotificationShowing", mNotificationShowing);
        outState.putLong("mAttachmentContextItemId", mAttachmentContextItemId);
        // The drawer state is saved only when the dual-pane help is visible. setupHelpView
        // restores it and marks it as restored, which skips the automatic opening in
        // showHideHelpView.
        if (mDualPane && mHelpView != null && mHelpView.getVisibility() == View.VISIBLE) {
            outState.putBoolean("help_drawer_state",
                    ((SlidingDrawer) mHelpView.findViewById(R.id.help_drawer)).isOpened());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Passing true for clicked allows the single-pane path to open NoteView.
        showDetails(position, true /* clicked */);
    }

    /**
     * Public entry by note id. It maps the id to a position and, because it passes false for
     * clicked, never starts an activity.
     */
    public void showDetails(long note_id) {
        if (mAdapter != null) {
            showDetails(mAdapter.getPositionForId(note_id), false /* not clicked */);
        }
    }
    private void showDetails(int index, boolean clicked) {
        showDetails(index, clicked, -1);
    }

    /**
     * Central selection routine. It records index as the current position, then either swaps the
     * detail pane or, for a click in single pane, starts the NoteView activity. An index of -1
     * yields id -1, which is passed on to NoteViewFragment.newInstance in dual pane.
     */
    private void showDetails(int index, boolean clicked, long image_id) {
        mCurrentPosition = index;
        if (mAdapter != null){
            long id = mCurrentPosition > -1
                    ? mAdapter.getItemId(index) : -1;

            if (mDualPane) {
                // Make sure we can check items
                try {
                    // If the list view is not available yet, nothing further happens, but
                    // mCurrentPosition is already updated for the next LOADER_FINISHED.
                    getListView().setItemChecked(index, true);
                } catch (IllegalStateException e) {
                    return;
                }

                // Check what fragment is currently shown, replace if needed
                NoteViewFragment noteView =
                        (NoteViewFragment) getFragmentManager().findFragmentByTag("NoteViewFragment");
                // The pane is replaced only when it shows a different note, so repeated
                // LOADER_FINISHED messages for the same position do not rebuild it; image_id takes
                // effect only on a replacement.
                if (noteView == null || noteView.getShownNoteId() != id) {
                    // Make new fragment to show this selection.
                    noteView = NoteViewFragment.newInstance(id, image_id);
                    if (mParentOptionsMenu != null) {
                        noteView.setParentOptionsMenu(mParentOptionsMenu);
                    }

                    // Execute a transaction, replacing any existing
                    // fragment with this one inside the frame.
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.notes_pane_2, noteView, "NoteViewFragment");
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    // Uses commitAllowingStateLoss because this also runs from mHandler after
                    // loads, which can arrive after the state has been saved; such a change may
                    // not survive a restore.
                    ft.commitAllowingStateLoss();
                }
            } else if (clicked) {
                // Otherwise we need to launch a new activity to display
                // the selected note.
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                        ContentUris.withAppendedId(NotePad.Notes.CONTENT_URI, id), getActivity(), NoteView.class));
            }
        }
    }

    /**
     * Selects by id and passes an image id to the detail pane; ids that map to no position are
     * ignored.
     */
    public void showDetailsForId(long id, long image_id) {
        int position = mAdapter.getPositionForId(id);
        if (position > -1) {
            showDetails(position, false /* not clicked */, image_id);
        }
    }

    /**
     * Temporary JPEG file created for the attach action and passed to its dialog as the camera
     * capture path.
     */
    public File mCaptureFile;

    /**
     * Note targeted by the last attach action, kept across recreation through the saved instance
     * state; -1 when there is none.
     */
    public long mAttachmentContextItemId = -1;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only adapter-based menu info is handled; any other kind returns without adding items.
        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            return;
        }

        // A negative id means the pressed row is not a note, such as the help footer, so the
        // help-cell menu is shown instead.
        if (info.id < 0) {
            getActivity().getMenuInflater().inflate(R.menu.help_cell_context_menu, menu);
            menu.setHeaderTitle(getString(R.string.longpress_dialog_title));
        } else {
            // Lookup the note based on the id
            Cursor note = Notes.queryNote(getActivity(), info.id);

            // Set up the menu for the note
            if (note != null){
                // The note cursor's owner, parent_id and reminder columns decide which items
                // apply.
                getActivity().getMenuInflater().inflate(R.menu.note_list_context_menu, menu);
                menu.setHeaderTitle(getString(R.string.longpress_dialog_title));
                // Edit, reminder and attach are visible only for the user's own notes. Reminder
                // and attach are also hidden for comments, meaning rows whose parent_id is not -1.
                boolean isMine = CatchAccountPrefs.getInstance(getActivity()).isMine(
                        note.getString(note.getColumnIndex("owner"))
                );
                boolean isComment = note.getLong(note.getColumnIndex("parent_id")) != -1;
                // A reminder counts as active when its timestamp lies in the future, which
                // relabels the reminder item as an edit.
                boolean activeReminder = note.getLong(note.getColumnIndex("reminder")) >
                        System.currentTimeMillis();

                // Each item is looked up before use, so a menu resource without it does not cause
                // a null dereference.
                if (menu.findItem(R.id.menu_item_edit) != null) {
                    menu.findItem(R.id.menu_item_edit).setVisible(isMine);
                }
                if (menu.findItem(R.id.menu_item_reminder) != null) {
                    menu.findItem(R.id.menu_item_reminder).setVisible(!isComment && isMine);
                    menu.findItem(R.id.menu_item_reminder).setTitle(activeReminder
                            ? R.string.menu_item_edit_reminder_label
                            : R.string.menu_item_reminder_label
                    );
                }
                if (menu.findItem(R.id.menu_item_attach) != null) {
                    menu.findItem(R.id.menu_item_attach).setVisible(!isComment && isMine);
                }
                if (menu.findItem(R.id.menu_item_delete) != null) {
                    menu.findItem(R.id.menu_item_delete).setTitle(isMine
                            ? R.string.menu_item_delete_note_label
                            : R.string.menu_item_remove_note_label
                    );
                }
                // The cursor is closed once its columns have been read.
                note.close();

                // Records this fragment's tag so onContextItemSelected, which the fragment manager
                // may also deliver to other fragments, can route the choice back here.
                if (getActivity() instanceof Notes) {
                    ((Notes) getActivity()).mLastFragmentCreatingContextMenu = getTag();
                }
            } else {
                // With no note row, the menu is left empty.
                menu.clear();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Forward the event to the fragment that created the menu, if it isn't this one
        String tag = null;
        // Other fragments in the activity can receive the same selection, so the tag stored in
        // onCreateContextMenu decides which one acts.
        if (getActivity() instanceof Notes) {
            tag = ((Notes) getActivity()).mLastFragmentCreatingContextMenu;
        }
        // If another fragment built the menu and still exists, it handles the item. If that
        // fragment is gone, this one falls through and handles it itself.
        if (!getTag().equals(tag)) {
            Fragment source = getFragmentManager().findFragmentByTag(tag);
            if (source != null) {
                return source.onContextItemSelected(item);
            }
        }

        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            return false;
        }

        // Stays false only when the default branch does not handle the item, letting other
        // handlers try it.
        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.menu_item_edit: {
                Notes.editNote(getActivity(), info.id);
                // Track the event
                mTracker.trackEvent("NoteList", "ContextMenu", "Edit", 0);
                handled = true;
                break;
            }

            case R.id.menu_item_reminder: {
                Notes.setReminder(getActivity(), info.id);
                // Track the event
                mTracker.trackEvent("NoteList", "ContextMenu", "Reminder", 0);
                handled = true;
                break;
            }

            case R.id.menu_item_copy: {
                Notes.copyText(getActivity(), info.id);
                // Track the event
                mTracker.trackEvent("NoteList", "ContextMenu", "CopyText", 0);
                handled = true;
                break;
            }

            case R.id.menu_item_pin: {
                Notes.pinOrUnpinNote(getActivity(), info.id, true);
                // Track the event
                mTracker.trackEvent("NoteList", "ContextMenu", "Pin", 0);
                handled = true;
                break;
            }

            case R.id.menu_item_delete: {
                // The target note id travels to the dialog through its arguments.
                CatchDialogFragment delete = CatchDialogFragment.newInstance(12);
                delete.getArguments().putLong("note_id", info.id);
                delete.show(getFragmentManager(), "dialog");
                // Track the event
                mTracker.trackEvent("NoteList", "ContextMenu", "Delete", 0);
                handled = true;
                break;
            }

            case R.id.menu_item_dismiss_help: {
                CatchDialogFragment.newInstance(11)
                        .show(getFragmentManager(), "dialog");
                // Track the event
                mTracker.trackEvent("NoteList", "ContextMenu", "DismissHelp", 0);
                handled = true;
                break;
            }

            case R.id.menu_item_attach: {
                CatchDialogFragment attach =
                        CatchDialogFragment.newInstance(13);
                // The capture file is created before the dialog is shown so its path can be passed
                // along. If creation returns null, the dialog is shown without a path.
                mCaptureFile = FileUtils.createTempFile(getActivity(), "image/jpeg", true);
                if (mCaptureFile != null) {
                    attach.getArguments().putString("camera_capture_file", mCaptureFile.getPath());
                }
                attach.getArguments().putLong("note_id", info.id);
                attach.show(getFragmentManager(), "dialog");
                // Remembers which note is being attached to; the value is saved across recreation.
                mAttachmentContextItemId = info.id;
                // Track the event
                mTracker.trackEvent("NoteList", "ContextMenu", "Attach", 0);
                handled = true;
                break;
            }

            default: {
                handled = super.onOptionsItemSelected(item);
                break;
            }
        }

        return handled;
    }

    /**
     * Reset the list adapter and reload the list.
     */
    private void resetAdapter(boolean init) {
        // Does nothing while detached. Otherwise each call replaces the adapter, so any view state
        // held by the old adapter is dropped.
        if (getActivity() != null) {
            // The adapter starts with no cursor; onLoadFinished swaps one in.
            mAdapter = new NoteListAdapter(
                    getActivity(), this, mTracker, R.layout.note_list_item, null, new String[] { "_id" },
                    new int[] { 0 }, 0
            );
            setListAdapter(mAdapter);
            // Prepare the loader.  Either re-connect with an existing one, or start a new one.
            if (init){
                // initLoader reuses an existing loader and its data after recreation.
                // restartLoader discards it and runs onCreateLoader again, picking up the current
                // filter and preferences.
                getLoaderManager().initLoader(LOADER_MANAGER_ID, null, this);
            } else {
                getLoaderManager().restartLoader(LOADER_MANAGER_ID, null, this);
            }
        }
    }

    /**
     * Updates the header row, the workspace header in single pane and the empty-list shadowbox. It
     * is called after each load, when the drawer slides, and when help is hidden.
     */
    private void setHeaderAndShadowbox() {
        if (getView() != null && mAdapter != null) {
            View header = getView().findViewById(R.id.notelist_header);
            TextView headerText = (TextView) getView().findViewById(R.id.notelist_header_text);
            Button headerButton = (Button) getView().findViewById(R.id.notelist_header_button);
            boolean filtered = getArguments().containsKey(ARG_FILTER);
            boolean starred = getArguments().getBoolean(ARG_FILTER_STARRED, false);

            // mHeaderText was set by the last getFilterWhere call, made from onCreateLoader or
            // from the help and notification updates.
            if (mHeaderText != null) {
                // The header row is hidden only in single pane with no filter. Single pane with a
                // filter shows it with the clear-filters button; dual pane always shows it,
                // without the button. A starred-only list in single pane therefore has header text
                // but no visible header.
                headerText.setText(mHeaderText);
                // Show/hide the header tag button
                headerButton.setVisibility(!mDualPane && filtered ? View.VISIBLE : View.GONE);
                // If not dual pane, make sure header is hidden if tag button is also hidden
                header.setVisibility(!mDualPane && (mDualPane || !filtered) ? View.GONE : View.VISIBLE);
                // Set click listeners for tag button
                headerButton.setOnClickListener(new View.OnClickListener() {
                    // Clicking the button delegates to Notes.clearFilters with this fragment
                    // manager.
                    public void onClick(View v) {
                        Notes.clearFilters(getFragmentManager());
                    }
                });
            } else {
                // With no header text, the header, the button and its listener are all cleared.
                headerText.setText(null);
                headerButton.setVisibility(View.GONE);
                header.setVisibility(View.GONE);
                headerButton.setOnClickListener(null);
            }
            // In single pane, unstarred lists ask the activity to refresh the header of the
            // current workspace screen; -1 means no screen is set yet.
            if (!mDualPane && !starred && getActivity() instanceof Notes) {
                int currentScreen = ((Notes) getActivity()).getWorkspaceScreen();
                if (currentScreen > -1) {
                    ((Notes) getActivity()).updateWorkspaceHeader(currentScreen);
                }
            }

            // Set visibility of shadowbox
            final TextView shadowbox = (TextView) getView().findViewById(R.id.notelist_shadowbox);
            // The shadowbox is the empty-list message and is hidden whenever rows exist.
            if (mAdapter.getCount() > 0) {
                shadowbox.setVisibility(View.GONE);
            } else {
                // Without header text the list is simply empty, so the no-notes text is shown
                // unless help already covers the space.
                if (mHeaderText == null) {
                    shadowbox.setText(R.string.notelist_no_notes);
                    boolean slidingDrawerClosed = true;
                    if (mDualPane && mHelpView != null) {
                        // In dual pane, an open help drawer means help already fills the space.
                        slidingDrawerClosed = !((SlidingDrawer) mHelpView.findViewById(R.id.help_drawer)).isOpened()
                                ? true : false;
                    }
                    // The shadowbox is shown when the drawer is closed in dual pane, or when there
                    // is no visible help view. For example, in single pane with 0 notes and help
                    // not dismissed, the help footer is visible and the shadowbox fades out.
                    if ((mDualPane && slidingDrawerClosed) || mHelpView == null
                            || mHelpView.getVisibility() == View.GONE) {
                        // The fade-in plays only when changing from hidden, so repeated loads do
                        // not replay it.
                        if (shadowbox.getVisibility() != View.VISIBLE) {
                            shadowbox.setVisibility(View.VISIBLE);
                            shadowbox.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
                        }
                    } else if (shadowbox.getVisibility() != View.GONE) {
                        // Visibility becomes GONE only when the fade ends, so the text stays on
                        // screen while it fades.
                        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            public void onAnimationStart(Animation animation) { }
                            public void onAnimationRepeat(Animation animation) { }
                            public void onAnimationEnd(Animation animation) { shadowbox.setVisibility(View.GONE); }
                        });
                        shadowbox.startAnimation(animation);
                    }
                } else {
                    // For an empty filtered result: starred without a filter uses the starred
                    // message, starred with a filter uses the combined one, and anything else the
                    // generic no-results text.
                    String filter = getArguments().getString(ARG_FILTER);
                    int id = R.string.notelist_search_no_results;
                    if (starred) {
                        if (filter == null) {
                            id = R.string.notelist_search_no_results_starred;
                        } else {
                            id = R.string.notelist_search_no_results_starred_filtered;
                        }
                    }
                    shadowbox.setText(id);

                    shadowbox.setVisibility(View.VISIBLE);
                    shadowbox.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
                }
            }
        }
    }

    /**
     * Builds the help panel. In dual pane it is the activity's existing notes_help view, with a
     * sliding drawer whose state is restored; otherwise it is a freshly inflated layout added as a
     * list footer. It always starts hidden, and showHideHelpView decides when to show it.
     */
    private void setupHelpView(Bundle savedInstanceState) {
        if (mDualPane) {
            mHelpView = getActivity().findViewById(R.id.notes_help);
            SlidingDrawer drawer = (SlidingDrawer) mHelpView.findViewById(R.id.help_drawer);
            // Update header and shadowbox when the drawer slides in and out
            drawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
                public void onDrawerClosed() {
                    setHeaderAndShadowbox();
                    TagListFragment tlf = (TagListFragment) getFragmentManager().findFragmentByTag("TagListFragment");
                    if (tlf != null) {
                        tlf.setHeaderAndShadowbox();
                    }
                }
            });
            drawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
                public void onDrawerOpened() {
                    setHeaderAndShadowbox();
                    if (getFragmentManager() != null) {
                        TagListFragment tlf = (TagListFragment) getFragmentManager().findFragmentByTag("TagListFragment");
                        if (tlf != null) {
                            tlf.setHeaderAndShadowbox();
                        }
                    }
                }
            });

            // Restore drawer state
            if (savedInstanceState != null && savedInstanceState.containsKey("help_drawer_state")) {
                mHelpDrawerStateRestored = true;
                if (savedInstanceState.getBoolean("help_drawer_state", false) && !drawer.isOpened()) {
                    drawer.open();
                } else if (!savedInstanceState.getBoolean("help_drawer_state", false) && drawer.isOpened()) {
                    drawer.close();
                }
            }
        } else {
            // Inflate help view
            mHelpView = LayoutInflater.from(getActivity()).inflate(R.layout.help, null);
        }
        // Hidden until showHideHelpView has a cursor to judge by.
        mHelpView.setVisibility(View.GONE);

        // Add help view click listeners
        final View helpButtonAddNote = mHelpView.findViewById(R.id.help_add_note_button);
        final View helpButtonAddGeonote = mHelpView.findViewById(R.id.help_geotag_button);
        final View helpButtonCreateAccount = mHelpView.findViewById(R.id.help_create_account_button);
        final View helpButtonPasscode = mHelpView.findViewById(R.id.help_passcode_button);
        final View helpButtonDismiss = mHelpView.findViewById(R.id.help_dismiss);
        // Each help button opens a CatchDialogFragment by numeric id and records a tracker event.
        helpButtonAddNote.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Show an add note dialog
                CatchDialogFragment.newInstance(6)
                        .show(getFragmentManager(), "dialog");

                // Track the event
                mTracker.trackEvent("NoteList", "HelpClickedAddNote", "", 0);
            }
        });
        helpButtonAddGeonote.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Show a geonote dialog
                CatchDialogFragment.newInstance(7)
                        .show(getFragmentManager(), "dialog");

                // Track the event
                mTracker.trackEvent("NoteList", "HelpClickedGeotagging", "", 0);
            }
        });
        helpButtonCreateAccount.setOnClickListener(new View.OnClickListener() {
            // The dialog id depends on the sign-in state at the moment of the click.
            public void onClick(View v) {
                // Show an account dialog, depending on whether the user is signed in
                CatchDialogFragment.newInstance(
                        CatchAccountPrefs.getInstance(getActivity()).isSignedIn()
                                ? 9
                                : 8
                ).show(getFragmentManager(), "dialog");

                // Track the event
                mTracker.trackEvent("NoteList", "HelpClickedCreateAccount", "", 0);
            }
        });
        helpButtonPasscode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Show a passcode dialog
                CatchDialogFragment.newInstance(10)
                        .show(getFragmentManager(), "dialog");

                // Track the event
                mTracker.trackEvent("NoteList", "HelpClickedPasscode", "", 0);
            }
        });
        // The dismiss button is optional in the help layout, hence the null check.
        if (helpButtonDismiss != null) {
            helpButtonDismiss.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    CatchDialogFragment.newInstance(11)
                            .show(getFragmentManager(), "dialog");

                    // Track the event
                    mTracker.trackEvent("NoteList", "HelpClickedDismiss", "", 0);
                }
            });
        }

        // Size the help view once it has been laid out
        mHelpView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Runs once: the listener removes itself before resizing, because changing the layout
            // params triggers another layout pass.
            public void onGlobalLayout() {
                mHelpView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                if (mDualPane) {
                    if (getActivity() != null) {
                        // In dual pane, help is three quarters of the notes container width and
                        // centred at the bottom; an 800 px wide container gives a 600 px panel.
                        View parent = getActivity().findViewById(R.id.notes);
                        RelativeLayout.LayoutParams params =
                            new RelativeLayout.LayoutParams(parent.getWidth() * 3 / 4, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        mHelpView.setLayoutParams(params);
                    }
                } else {
                    try {
                        // In single pane, the footer is at least as tall as the list so help fills
                        // the screen when there are few notes.
                        mHelpView.setMinimumHeight(getListView().getHeight());
                    } catch (IllegalStateException e) { }
                }
                mHelpView.requestLayout();
            }
        });

        // Always have a footer, in case we need to show help later
        try {
            // Added once here, before resetAdapter sets the first adapter, so help can be shown
            // later without an extra adapter reset.
            if (!mDualPane && getListView().getFooterViewsCount() == 0) {
                getListView().addFooterView(mHelpView);
            }
        } catch (IllegalStateException e) { }
    }

    /**
     * Help is shown when all of these hold: it was not dismissed in preferences, there are at most
     * HELP_TRANSITION_COUNT notes, no filter is set, and in dual pane no banner is showing. The
     * else-if is the exact negation, so every call with a live cursor takes one branch.
     * getFilterWhere also refreshes the header text as a side effect.
     */
    public void showHideHelpView() {
        // Does nothing before the first cursor arrives or after it has been closed.
        if (mAdapter != null && mAdapter.getCursor() != null && !mAdapter.getCursor().isClosed() && mHelpView != null) {
            boolean dismissed = mPrefs.getBoolean("preferences_help_dismissed", false);
            int count = mAdapter.getCursor().getCount();
            String filter = getFilterWhere();

            try {
                if (!dismissed && count <= HELP_TRANSITION_COUNT && filter == null && (!mDualPane || !mNotificationShowing)) {
                    mHelpView.setVisibility(View.VISIBLE);
                    // After the footer has been removed, re-adding it needs the adapter set again.
                    // That restarts the loader and returns here through LOADER_FINISHED, where the
                    // footer count check stops a second reset.
                    if (!mDualPane && getListView().getFooterViewsCount() == 0) {
                        getListView().addFooterView(mHelpView);
                        // Recreate data set
                        resetAdapter(false /* don't init */);
                    }
                    // Open the drawer once when there are no notes and its state wasn't restored
                    if (count == 0 && mDualPane && !mHelpDrawerStateRestored) {
                        ((SlidingDrawer) mHelpView.findViewById(R.id.help_drawer)).animateOpen();
                        // Marks the automatic opening as done so later empty loads do not reopen a
                        // drawer the user closed.
                        mHelpDrawerStateRestored = true;
                    }
                } else if (dismissed || count > HELP_TRANSITION_COUNT || filter != null || (mDualPane && mNotificationShowing)) {
                    // Remove footer
                    mHelpView.setVisibility(View.GONE);
                    // In single pane the footer is removed entirely, not just hidden.
                    if (!mDualPane && getListView().getFooterViewsCount() > 0) {
                        getListView().removeFooterView(mHelpView);
                    }
                    // Set visibility of header and shadowbox
                    setHeaderAndShadowbox();
                    // Set shadowbox for tag list, to make sure it's not obstructed by the help
                    TagListFragment tlf = (TagListFragment) getFragmentManager().findFragmentByTag("TagListFragment");
                    // Only present when the activity also hosts a tag list.
                    if (tlf != null) {
                        tlf.setHeaderAndShadowbox();
                    }
                }
            } catch (IllegalStateException e) { }
        }
    }

    /**
     * Wires up the banner: scrolling hides it, tapping opens its URI, and the close button
     * dismisses it. Tapping and closing then fetch the next notification.
     */
    private void setupNotificationView() {
        // If created properly, should have container, text and close button
        if (getView() != null) {
            final View notification = getView().findViewById(R.id.notelist_notification_container);

            // Hide notifications when user starts scrolling the list
            try {
                // Only the start of a touch scroll hides a visible banner, and unlike tap and
                // close, no state change is reported to CatchNotification.
                getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        if (scrollState == SCROLL_STATE_TOUCH_SCROLL && notification != null
                                && notification.getVisibility() == View.VISIBLE) {
                            Animation animSlideDown = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down_out);
                            animSlideDown.setAnimationListener(new Animation.AnimationListener() {
                                public void onAnimationStart(Animation animation) { }
                                public void onAnimationRepeat(Animation animation) { }
                                public void onAnimationEnd(Animation animation) {
                                    notification.setVisibility(View.GONE);
                                }
                            });
                            notification.startAnimation(animSlideDown);
                            // Marked hidden at once, before the animation ends, so the next
                            // showHideNotification animates it in again.
                            mNotificationShowing = false;
                        }
                    }
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }
                });
            } catch (IllegalStateException e) { }

            // Notification touching affects the notification appropriately
            getView().findViewById(R.id.notelist_notification).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (mActiveNotification != null) {
                        Uri uri = mActiveNotification.uri;

                        if (uri != null) {
                            Intent intent =  new Intent(Intent.ACTION_VIEW, uri);
                            // If no activity handles the URI, the failure is logged and the banner
                            // is still reported and hidden.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

                            try {
                                getActivity().startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Log.e(getString(R.string.app_name), "unable to view notification URI: " + uri, e);
                            }
                        }

                        // Reports the tap as a state change for this notification, together with
                        // the metrics and tracker objects.
                        CatchNotification.setNotificationState(
                                getActivity().getApplicationContext(), mActiveNotification,
                                3, mMPMetrics, mTracker
                        );
                    }

                    // Hide and retrieve next available
                    notification.setVisibility(View.GONE);
                    // The banner is hidden without animation, then the next notification is
                    // fetched.
                    mNotificationShowing = false;
                    new UpdateNotificationTask().execute();
                }
            });

            // Dismiss currently showing notification when close button is clicked
            getView().findViewById(R.id.notelist_notification_close).setOnClickListener(new View.OnClickListener() {
                // Dismissal is reported immediately, but the banner is hidden and the next one
                // fetched only after the fade-out ends.
                public void onClick(View v) {
                    if (mActiveNotification != null) {
                        // Dismiss notification
                        CatchNotification.setNotificationState(getActivity().getApplicationContext(),
                                mActiveNotification, 2, mMPMetrics, mTracker);
                    }

                    // Animate
                    Animation animFadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
                    animFadeOut.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationStart(Animation animation) { }
                        public void onAnimationRepeat(Animation animation) { }
                        public void onAnimationEnd(Animation animation) {
                            notification.setVisibility(View.GONE);
                            mNotificationShowing = false;
                            // Retrieve next available
                            new UpdateNotificationTask().execute();
                        }
                    });
                    notification.startAnimation(animFadeOut);
                }
            });
        }
    }

    /**
     * Applies the result of UpdateNotificationTask. It shows the banner only when a notification
     * exists and the list is unfiltered, and hides it otherwise. Each show reports a state change,
     * including repeated refreshes of the same notification. It ends by recomputing help, which
     * depends on mNotificationShowing in dual pane.
     */
    private void showHideNotification() {
        if (getView() != null) {
            // If created properly, should have container, text and close button
            final View notification = getView().findViewById(R.id.notelist_notification_container);
            TextView notificationText = (TextView) getView().findViewById(R.id.notelist_notification);

            // Show notification if applicable
            if (mActiveNotification != null && getFilterWhere() == null) {
                notificationText.setText(mActiveNotification.message);

                // Animate only first time
                if (!mNotificationShowing) {
                    // Slides in only when the banner was not already showing.
                    notification.startAnimation(AnimationUtils.makeInChildBottomAnimation(getActivity()));
                }
                notification.setVisibility(View.VISIBLE);
                mNotificationShowing = true;
                // Track the event
                CatchNotification.setNotificationState(getActivity().getApplicationContext(),
                        mActiveNotification, 1, mMPMetrics, mTracker);
            } else {
                notificationText.setText(null);
                notification.setVisibility(View.GONE);
                mNotificationShowing = false;
            }
            showHideHelpView();
        }
    }

    /**
     * Builds the SQL selection for the loader from the arguments and, as side effects, sets
     * mSearchTags, mHeaderText and mTagHeaderText. A filter starting with '#' is a tag search and
     * any other filter a text search. Both are split on spaces, and every term must appear in the
     * note text. For example, "milk eggs" with starred gives text LIKE "%milk%" AND text LIKE
     * "%eggs%" AND annotation_starred == 1.
     */
    private String getFilterWhere() {
        String filter = getArguments().getString(ARG_FILTER);
        boolean starred = getArguments().getBoolean(ARG_FILTER_STARRED, false);

        // Note filtering
        String where = null;
        mSearchTags = null;
        // The first character alone decides between a text search and a tag search.
        boolean searchedForText = filter != null && filter.charAt(0) != '#';
        boolean searchedForTag = filter != null && filter.charAt(0) == '#';
        if (filter != null) {
            if (searchedForTag) {
                // Add a couple of new lines for formatting
                mSearchTags = "\n\n" + filter;
            }
            // Split on the spaces in the filter string
            String[] split = filter.split(" ");
            // Terms are joined with AND, then the trailing " AND " is cut off.
            if (split.length > 0) {
                StringBuffer sb = new StringBuffer();
                for (String term : split) {
                    // Double any quotes so the term stays inside the quoted pattern
                    sb.append("text LIKE \"%" + term.replace("\"", "\"\"") + "%\" AND ");
                }
                where = sb.substring(0, sb.length() - " AND ".length());
            } else {
                where = "text LIKE \"%" + filter.replace("\"", "\"\"") + "%\"";
            }
        }

        // The filter is inserted into HTML-formatted string resources. mTagHeaderText, the text
        // for the tag list, is set only for unstarred searches.
        try {
            if (searchedForText && starred) {
                mHeaderText = Html.fromHtml(getString(R.string.notelist_search_text_starred, filter));
                mTagHeaderText = null;
            } else if (searchedForText && !starred) {
                mHeaderText = Html.fromHtml(getString(R.string.notelist_search_text, filter));
                mTagHeaderText = Html.fromHtml(getString(R.string.taglist_search_text, filter));
            } else if (searchedForTag && starred) {
                mHeaderText = Html.fromHtml(getString(R.string.notelist_search_tag_starred, filter));
                mTagHeaderText = null;
            } else if (searchedForTag && !starred) {
                mHeaderText = Html.fromHtml(getString(R.string.notelist_search_tag, filter));
                mTagHeaderText = Html.fromHtml(getString(R.string.taglist_search_tag, filter));
            } else if (starred) {
                mHeaderText = Html.fromHtml(getString(R.string.notelist_search_starred, filter));
                mTagHeaderText = null;
            } else {
                mHeaderText = null;
                mTagHeaderText = null;
            }
        } catch (IllegalStateException e) {
            // Activity not yet ready
            mHeaderText = null;
            mTagHeaderText = null;
        }

        // Starred filtering
        if (starred) {
            // The starred condition is appended to any text condition, or stands alone when there
            // is no filter.
            if (where != null) {
                where = where + " AND annotation_starred == 1";
            } else {
                where = "annotation_starred == 1";
            }
        }

        return where;
    }

    /**
     * Queries the top-level notes URI with the current filter and a throttle chosen from the
     * syncing preference. mPrefs must already be set, which onActivityCreated does before calling
     * resetAdapter.
     */
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cl = new CursorLoader(getActivity(), NotePad.Notes.CONTENT_TOP_URI, PROJECTION, getFilterWhere(), null, null);
        cl.setUpdateThrottle(getSyncThrottle(mPrefs.getBoolean("sync_service_syncing", false)));
        return cl;
    }

    /**
     * Swaps in the new cursor and chooses the current position. In single pane with a filter it
     * passes the matching ids to the tag list, then posts LOADER_FINISHED for the view work.
     */
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Pass the data on to the adapter
        mAdapter.swapCursor(data);

        // Check if a current position is included in the arguments
        int startPosition = -1;
        // ARG_SELECTION takes priority over the remembered position whenever it maps to a row.
        if (getArguments().containsKey(ARG_SELECTION)) {
            long mStartId = getArguments().getLong(ARG_SELECTION);
            if (mStartId > -1) {
                startPosition = mAdapter.getPositionForId(mStartId);
            }
        }

        // Set position
        if (data != null && !data.isClosed() && data.getCount() > 0) {
            // Set the current position
            if (startPosition > -1) {
                // Example: with 10 rows, no selection argument and mCurrentPosition -1, the
                // position becomes 0; with mCurrentPosition 5 kept from before, it stays 5.
                mCurrentPosition = startPosition;
            } else{
                // Handle the case where the current position is still unset
                if (mCurrentPosition == -1) {
                    // Update to the first position
                    mCurrentPosition = 0;
                }
            }

            // For small screens, tell the TagListFragment what NoteListFragment is showing
            if (!mDualPane && getArguments().containsKey(ARG_FILTER)) {
                // Walks every row from the first to collect ids.
                if (data.moveToFirst()) {
                    String filter = getArguments().getString(ARG_FILTER);
                    CharSequence filterList = TagUtil.getTagListFromSearch(filter);
                    // The array is sized to the row count and indexed by cursor position, so it
                    // lists note ids in list order.
                    long[] id_array = new long[data.getCount()];

                    do {
                        id_array[data.getPosition()] = data
                                .getLong(data.getColumnIndex("_id"));
                    } while (data.moveToNext());

                    // Pass arguments to tag fragment
                    Fragment fragment = getFragmentManager().findFragmentByTag("TagListFragment");
                    // The instanceof check also rejects a missing fragment.
                    if (fragment instanceof TagListFragment) {
                        TagListFragment tlf = (TagListFragment) fragment;
                        tlf.getArguments().putLongArray("ids", id_array);
                        // The tag list receives filtered_tags only when TagUtil finds tags in the
                        // search.
                        if (filterList.length() > 0) {
                            tlf.getArguments().putString("filtered_tags", filterList.toString());
                        }
                        // The tag list is told through its own handler to act on the new
                        // arguments.
                        tlf.mHandler.sendEmptyMessage(0);
                    }
                }
            }
        } else {
            // Update the current position
            mCurrentPosition = -1;
        }

        // View updates run later through mHandler rather than inside the loader callback.
        mHandler.sendEmptyMessage(LOADER_FINISHED);
    }

    /**
     * The adapter drops the old cursor before the loader releases it. LOADER_FINISHED then
     * refreshes help and header for the empty state.
     */
    public void onLoaderReset(Loader<Cursor> loader) {
        // Delete the reference to the existing Cursor
        mAdapter.swapCursor(null);
        mHandler.sendEmptyMessage(LOADER_FINISHED);
    }

    /**
     * Example: true gives 2000 ms, false gives 0.
     */
    private long getSyncThrottle(boolean isSyncing) {
        return isSyncing ? SYNCING_UPDATE_THROTTLE : NOT_SYNCING_UPDATE_THROTTLE;
    }

    /**
     * Routes each watched key. Help dismissal re-evaluates help, the notification blob refetches
     * the banner, display and account keys rebuild the adapter through mHandler, and the syncing
     * flag retunes the live loader's throttle.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("preferences_help_dismissed".equals(key)) {
            showHideHelpView();
        } else if ("com.obnonor.notes.KEY_NOTIFICATION_BLOB".equals(key)) {
            new UpdateNotificationTask().execute();
        } else if ("noteprefs_listtextsize".equals(key)
                || "noteprefs_preview_lines".equals(key)
                || "noteprefs_sort_order".equals(key)
                || "com.snaptic.account.AccountPreferences.USERNAME".equals(key)) {
            mHandler.sendEmptyMessage(RESET_ADAPTER);
        } else if ("sync_service_syncing".equals(key)) {
            // Looking up the loader can fail while the fragment is not attached, which leaves
            // loader null; the cast matches the CursorLoader made in onCreateLoader.
            AsyncTaskLoader<?> loader = null;
            try {
                loader = (AsyncTaskLoader<?>) getLoaderManager().getLoader(LOADER_MANAGER_ID);
            } catch (Exception e) {
                // Do nothing
            }
            if (loader != null) {
                // Applies to the existing loader without restarting it, so the current data stays
                // in place.
                loader.setUpdateThrottle(getSyncThrottle(sharedPreferences.getBoolean("sync_service_syncing", false)));
            }
        }
    }

    /**
     * Fetches the active notification off the main thread; onPostExecute then runs on the main
     * thread and updates the banner.
     */
    private class UpdateNotificationTask extends AsyncTask<Void, Void, Boolean> {
        protected Boolean doInBackground(Void... params) {
            // When detached, getActivity() is null and mActiveNotification keeps its previous
            // value.
            if (getActivity() != null) {
                mActiveNotification = CatchNotification.getActiveNotification(getActivity().getApplicationContext());
            }
            // The result flag is unused by onPostExecute, which reads mActiveNotification
            // directly.
            return mActiveNotification != null;
        }
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            showHideNotification();
        }
    }

    /**
     * Class to handle changes in the notifications store.  Refreshes the active notification.
     *
     * @see {@link android.database.ContentObserver}
    */
    private class NotifierObserver extends ContentObserver {
        /**
         * The handler given here decides the thread on which onChange is delivered.
         */
        public NotifierObserver(Handler handler) {
            super(handler);
        }
        @Override
        public boolean deliverSelfNotifications() {
            // Returning true makes changes marked as self changes trigger a refresh as well.
            return true;
        }
        @Override
        public void onChange(boolean selfChange) {
            // Any change under Notifications.CONTENT_URI, including descendants, refetches the
            // banner.
            super.onChange(selfChange);
            // Refresh notifications
            new UpdateNotificationTask().execute();
        }
    }
}
