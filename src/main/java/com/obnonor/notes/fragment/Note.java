/*
 * Note pane fragment that shows one note at a time and keeps its edits saved. showNote sets the
 * id, builds a NoteContentView and restarts four loaders (note row, comments, media, check items),
 * whose cursors are bound into that view. The first complete load comes back through onChanged;
 * later loads rebuild only their own part. save() writes the text when editing ends, when the pane
 * pauses and when it is cleared, and compares against oldText so unchanged text is not written. A
 * NoteHandler carries deferred UI work by message number. The attach bar counts as open exactly
 * while it has a parent view.
 */
package com.obnonor.notes.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.lorrebex.api.CatchObject;
import com.lorrebex.api.FoursquareVenue;
import com.lorrebex.api.LocationInfo;
import com.lorrebex.metrics.MPWrapper;
import com.lorrebex.widget.BounceScrollView;
import com.lorrebex.widget.CheckListItem;
import com.lorrebex.widget.CommentView;
import com.lorrebex.widget.EditModeListener;
import com.lorrebex.widget.TouchToEditText;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.obnonor.notes.Notes;
import com.obnonor.notes.R;
import com.obnonor.notes.provider.CheckItemsContract;
import com.obnonor.notes.provider.MediaContract;
import com.obnonor.notes.provider.NoteStreamsContract;
import com.obnonor.notes.provider.NotesContract;
import com.obnonor.service.ActivityService;
import com.obnonor.util.LocationTracker;
import com.obnonor.util.NoteChangeListener;
import com.obnonor.util.NoteContentView;

import java.util.ArrayList;

/**
 * The note pane of Notes and Search. It loads one note (text, comments, media, check items)
 * through NoteCursorLoader into a NoteContentView, saves edits, and offers star, share, delete,
 * location and the attach bar.
 */
public class Note extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor>, NoteChangeListener,
		EditModeListener {

	/**
	 * Loader ids. onCreateLoader's default branch serves LOADER_CHECKITEMS, so any new id needs
	 * its own case there.
	 */
	private static final int LOADER_NOTE = 100;
	private static final int LOADER_COMMENTS = 101;
	private static final int LOADER_MEDIA = 102;
	private static final int LOADER_CHECKITEMS = 103;

	/** Request code of the venue picker. */
	private static final int REQUEST_LOCATION = 1;

	/**
	 * -1 means no note is shown; showNote, reload, the attach bar and the location code test
	 * noteId against -1 or 0 before acting.
	 */
	long noteId = -1L;
	/**
	 * The note waiting for a file attachment; it survives recreation through the saved state.
	 */
	long fileAttachNoteId = -1L;
	MPWrapper metrics;
	NoteContentView noteData;
	/**
	 * The text as last loaded. save() compares against it so that unchanged text is not written
	 * again.
	 */
	String oldText;

	ViewGroup rootLayout;
	NoteRootLayout noteLayout;
	View contentLayout;
	NoteLayoutHelper layoutHelper = new NoteLayoutHelper();
	/**
	 * Side and top insets in pixels, read from dimensions in onCreateView; the right inset copies
	 * the left.
	 */
	int insetLeft;
	int insetTop;
	int insetRight;

	View attachBar;
	View editBar;
	/**
	 * The running fade of the attach bar. It is cancelled before any new fade starts, so two fades
	 * never run at once.
	 */
	Animator attachBarAnimator;

	private BounceScrollView scrollView;
	private NoteHandler handler;
	/**
	 * The star state used only while no note row is loaded; isStarred prefers the loaded row.
	 */
	private boolean starred;
	/** A note asked for before the views existed; shown once they do. */
	private long pendingNoteId = -1L;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The handler exists from onCreate on, so the methods that post to it do not find it null
		// after that.
		handler = new NoteHandler(this);
		metrics = MPWrapper.getInstance(getActivity().getApplicationContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootLayout = (ViewGroup) inflater.inflate(R.layout.nova_note, container, false);
		noteLayout = (NoteRootLayout) rootLayout.findViewById(R.id.note_layout);
		scrollView = (BounceScrollView) rootLayout.findViewById(R.id.note_scroll);
		// contentLayout is the scroll view itself; showNote adds its layout listener to it.
		contentLayout = scrollView;
		editBar = rootLayout.findViewById(R.id.note_edit_bar);
		editBar.findViewById(R.id.note_edit_attach).setOnClickListener(new NoteAttachToggleListener(this));
		editBar.findViewById(R.id.note_edit_done).setOnClickListener(new NoteEditDoneListener(this));

		// The attach bar is inflated with rootLayout only for layout params (attach is false), so
		// it starts detached. Its RelativeLayout params pin it to the bottom once it is added.
		attachBar = inflater.inflate(R.layout.nova_note_attach_bar, rootLayout, false);
		final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		attachBar.setLayoutParams(params);
		attachBar.findViewById(R.id.bottombar_attach_photo).setOnClickListener(new AttachPhotoClickListener(this));
		attachBar.findViewById(R.id.bottombar_attach_sketch).setOnClickListener(new AttachSketchClickListener(this));
		attachBar.findViewById(R.id.bottombar_attach_voice).setOnClickListener(new AttachVoiceClickListener(this));
		attachBar.findViewById(R.id.bottombar_attach_reminder).setOnClickListener(
			new AttachReminderClickListener(this));
		attachBar.findViewById(R.id.bottombar_attach_doc).setOnClickListener(new AttachDocumentClickListener(this));

		insetLeft = getResources().getDimensionPixelSize(R.dimen.note_inset_side);
		insetTop = getResources().getDimensionPixelSize(R.dimen.note_inset_top);
		insetRight = insetLeft;
		noteLayout.getViewTreeObserver().addOnGlobalLayoutListener(new NoteRootLayoutListener(this));

		// The pane stays hidden until showNote has a note to show.
		rootLayout.setVisibility(View.GONE);
		return rootLayout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A note asked for through showNote before the views existed wins over the one in the
		// saved state; -1 is the default for both.
		if (savedInstanceState != null) {
			fileAttachNoteId = savedInstanceState.getLong("Note.file_attach_note_id", -1L);
			if (pendingNoteId < 0) {
				pendingNoteId = savedInstanceState.getLong("Note.note_id", -1L);
			}
		}
		// showNote runs only now because it needs getActivity() and rootLayout, and both are set
		// by this point. Example: showNote(42) called before onCreateView stores 42, and here note
		// 42 is shown and pendingNoteId goes back to -1.
		if (pendingNoteId > -1L) {
			final long id = pendingNoteId;
			pendingNoteId = -1L;
			showNote(id);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The document button depends on the account level
		handler.sendEmptyMessage(6);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pausing writes any changed text, so leaving the screen keeps the edit.
		save();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Both ids are stored, -1 when unset; onActivityCreated reads them back.
		super.onSaveInstanceState(outState);
		outState.putLong("Note.note_id", noteId);
		outState.putLong("Note.file_attach_note_id", fileAttachNoteId);
	}

	@Override
	public void onDestroyView() {
		// The note content is released and the scroll view emptied before the fragment's views go.
		releaseContent();
		super.onDestroyView();
	}

	// ---- showing a note

	/**
	 * Shows the note with the given id, marking its recent activity read, or refreshes it when it
	 * is already shown.
	 */
	public void showNote(long id) {
		// Before the views exist, the id is only kept; onActivityCreated shows it later.
		if (getActivity() == null || rootLayout == null) {
			pendingNoteId = id;
			return;
		}
		// Asking again for the note already shown only reloads its rows, so the built views and
		// edit state stay.
		if (id == noteId && noteData != null) {
			reload();
			return;
		}
		// closeNote saves and releases the old note first. noteId is set after that call because
		// clearNote resets it to -1.
		closeNote();
		noteId = id;
		// The note is marked read each time it is opened here, but not on reload.
		ActivityService.markNoteRead(getActivity(), id);
		noteData = new NoteContentView(this, id);
		noteData.setListener(this);
		noteData.noteTextEdit.addEditModeListener(this);
		scrollView.setContentView(noteData.contentView);
		contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new NoteListLayoutListener(this));
		rootLayout.setVisibility(View.VISIBLE);

		// restartLoader is used rather than initLoader because the same ids serve every note, and
		// any existing loaders were made for the previous note.
		final LoaderManager lm = getLoaderManager();
		lm.restartLoader(LOADER_NOTE, null, this);
		lm.restartLoader(LOADER_COMMENTS, null, this);
		lm.restartLoader(LOADER_MEDIA, null, this);
		lm.restartLoader(LOADER_CHECKITEMS, null, this);
	}

	/** Loads the note's rows again from the provider (after a sync). */
	public void reload() {
		// Without a shown note or an activity, no loader is touched.
		if (noteId > -1L && getActivity() != null) {
			final LoaderManager lm = getLoaderManager();
			lm.restartLoader(LOADER_NOTE, null, this);
			lm.restartLoader(LOADER_COMMENTS, null, this);
			lm.restartLoader(LOADER_MEDIA, null, this);
			lm.restartLoader(LOADER_CHECKITEMS, null, this);
		}
	}

	/** Rebuilds the shown note's views from the loaded data. */
	public void refresh() {
		// Nothing is rebuilt before the first full load has arrived; onChanged does that work.
		if (noteData != null && noteData.isReady()) {
			noteData.updateDisplayMode();
			noteData.refreshNoteView();
			noteData.rebuildMedia();
			noteData.rebuildComments();
			noteData.rebuildChecklist();
			updateHostFlags();
		}
	}

	/** Empties the pane: the current note is saved and its views released. */
	public void clearNote() {
		// A pending id is dropped even when the activity is gone, so a cleared pane is not filled
		// later.
		pendingNoteId = -1L;
		if (getActivity() == null) {
			return;
		}
		// The text is saved before the loaders and views go, because save reads it from noteData.
		save();
		final LoaderManager lm = getLoaderManager();
		lm.destroyLoader(LOADER_NOTE);
		lm.destroyLoader(LOADER_COMMENTS);
		lm.destroyLoader(LOADER_MEDIA);
		lm.destroyLoader(LOADER_CHECKITEMS);
		releaseContent();
		noteId = -1L;
		// Reset so that the next note's first save compares against that note's own loaded text.
		oldText = null;
		if (rootLayout != null) {
			rootLayout.setVisibility(View.GONE);
		}
	}

	/** Leaves the note: editing stops, the keyboard and attach bar close, then the pane empties. */
	public void closeNote() {
		if (noteData != null) {
			stopEditing();
		}
		// The bar goes without a fade because the note is being left.
		hideAttachBar(false);
		clearNote();
	}

	private void releaseContent() {
		if (noteData != null) {
			noteData.release();
			noteData = null;
		}
		if (scrollView != null) {
			scrollView.setContentView(null);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Each loader asks the provider for one part of note noteId. The id is read when the
		// loader is created, so loaders must be restarted after noteId changes.
		switch (id) {
		case LOADER_NOTE:
			return new NoteCursorLoader(this, getActivity(), ContentUris.withAppendedId(NotesContract.NOTES_URI, noteId),
				NoteContentView.noteColumns, null, null, null);
		case LOADER_COMMENTS:
			return new NoteCursorLoader(this, getActivity(),
				ContentUris.withAppendedId(NotesContract.COMMENTS_URI, noteId), NoteContentView.commentColumns, null,
				null, null);
		case LOADER_MEDIA:
			return new NoteCursorLoader(this, getActivity(),
				ContentUris.withAppendedId(MediaContract.MEDIA_FOR_NOTE_URI, noteId), NoteContentView.mediaColumns, null,
				null, null);
		default:
			return new NoteCursorLoader(this, getActivity(),
				ContentUris.withAppendedId(CheckItemsContract.CHECKITEMS_FOR_NOTE_URI, noteId),
				NoteContentView.checklistColumns, null, null, null);
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A cursor that arrives after the note was released is ignored.
		if (noteData == null) {
			return;
		}
		// The first full load is announced through onChanged; later loads rebuild their part.
		final boolean ready = noteData.isReady();
		switch (loader.getId()) {
		case LOADER_NOTE:
			noteData.bindNote(cursor);
			// oldText is taken from a new note row only after the first full load; before that,
			// onChanged sets it.
			if (ready) {
				oldText = noteData.noteItem.text;
				noteData.refreshNoteView();
			}
			break;
		case LOADER_COMMENTS:
			noteData.bindComments(cursor);
			if (ready) {
				noteData.rebuildComments();
			}
			break;
		case LOADER_MEDIA:
			noteData.bindMedia(cursor);
			if (ready) {
				// Media and check items can change the display mode, so both go through
				// refreshLayout.
				refreshLayout();
			}
			break;
		default:
			noteData.bindChecklist(cursor);
			if (ready) {
				refreshLayout();
			}
			break;
		}
		if (ready) {
			updateHostFlags();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	private void refreshLayout() {
		// The note view is redrawn only when the display mode changed; media and checklist are
		// always rebuilt.
		if (noteData.updateDisplayMode()) {
			noteData.refreshNoteView();
		}
		noteData.rebuildMedia();
		noteData.rebuildChecklist();
	}

	@Override
	public void onChanged(NoteContentView noteView) {
		// oldText is null when no row was found, so any typed text then counts as changed.
		oldText = noteView.noteItem != null ? noteView.noteItem.text : null;
		noteView.updateDisplayMode();
		noteView.refreshNoteView();
		noteView.rebuildMedia();
		noteView.rebuildComments();
		noteView.rebuildChecklist();
		noteView.applyLoadState(scrollView);
		updateHostFlags();
		// Message 0 is the same one that setStarred posts.
		handler.sendEmptyMessage(0);
		// Only display mode 5, the mode in which save() may read the checklist title, starts a
		// ChecklistViewCounter, and it runs on a separate thread.
		if (noteView.displayMode == 5) {
			new Thread(new ChecklistViewCounter(this)).start();
		}
	}

	private void updateHostFlags() {
		// Only a Notes host gets the bottom bar flags; other hosts are left alone.
		if (getActivity() instanceof Notes && noteData != null) {
			((Notes) getActivity()).setBottombarFlags(isEditable(), !noteData.mediaItems.isEmpty());
		}
	}

	// ---- state asked by the hosts

	public long getNoteId() {
		return noteId;
	}

	/** True when a note is shown and it belongs to the user. */
	public boolean isEditable() {
		// A note counts as editable only once its row is loaded and its visible flag is set, so a
		// note still loading is not editable.
		return noteId > -1L && noteData != null && noteData.noteItem != null && noteData.noteItem.visible;
	}

	public boolean isStarred() {
		// Once a row is loaded its synced flag decides the result; until then the value last
		// passed to setStarred is returned.
		return noteData != null && noteData.noteItem != null ? noteData.noteItem.synced : starred;
	}

	public void setStarred(boolean starred) {
		this.starred = starred;
		handler.sendEmptyMessage(0);
	}

	public long getPendingAttachmentNoteId() {
		return fileAttachNoteId;
	}

	public void setPendingAttachmentNoteId(long id) {
		fileAttachNoteId = id;
	}

	public NoteContentView getCommentList() {
		return noteData;
	}

	void sendHandlerMessage(int what) {
		handler.sendEmptyMessage(what);
	}

	/** Runs NoteHandler action what after the delay (a checklist reorder syncs after a pause). */
	public void schedulePendingAction(int what, long delayMillis) {
		handler.sendEmptyMessageDelayed(what, delayMillis);
	}

	/** Drops a scheduled NoteHandler action. */
	public void cancelPendingAction(int what) {
		handler.removeMessages(what);
	}

	/** A photo of the note was touched: editing ends and the attach bar closes. */
	public void onPhotoInteraction() {
		hideAttachBar(true);
		stopEditing();
	}

	// ---- editing

	@Override
	public void onEditModeChanged(TouchToEditText source, boolean editMode) {
		// A Notes host is told the mode, the note id and the edit text.
		if (getActivity() instanceof Notes) {
			((Notes) getActivity()).setEditMode(editMode, noteId, source.getEditText());
		}
		// Message 3 is posted on entering edit mode and message 2 on leaving it.
		handler.sendEmptyMessage(editMode ? 3 : 2);
		// Leaving edit mode is the point at which a text change gets written.
		if (!editMode) {
			hideAttachBar(false);
			save();
		}
	}

	/** Writes the note text when it changed since it was loaded or last saved. */
	public void save() {
		if (noteData == null || !isEditable() || getActivity() == null) {
			return;
		}
		String text;
		final TouchToEditText title = noteData.checklistView.getTitle();
		// In display mode 5, a note without its own title takes the checklist title field's text
		// as its text.
		if (noteData.displayMode == 5 && !noteData.hasTitle() && title != null) {
			text = title.getText();
		} else {
			text = noteData.noteTextEdit.getText();
		}
		// Null text or text equal to oldText skips the write; otherwise NoteTextUpdateTask writes
		// it in the background.
		if (text != null && !text.equals(oldText)) {
			new NoteTextUpdateTask(this, getActivity().getApplicationContext(), noteId).execute(text);
		}
	}

	/**
	 * Leaves edit mode of the note text, checklist title, check item and comment (each saves
	 * itself on leaving it), saves and hides the keyboard.
	 */
	public void stopEditing() {
		if (noteData != null) {
			if (noteData.noteTextEdit.isEditing()) {
				noteData.noteTextEdit.exitEditMode();
			}
			final TouchToEditText title = noteData.checklistView.getTitle();
			if (title != null && title.isEditing()) {
				title.exitEditMode();
			}
			final CheckListItem item = noteData.getEditingCheckItem();
			if (item != null) {
				item.setEditMode(false);
			}
			final CommentView comment = noteData.getEditingComment();
			if (comment != null) {
				comment.getCommentText().exitEditMode();
			}
		}
		// save() runs even when no note is shown; in that case it returns early.
		save();
		setKeyboardVisible(false);
	}

	/** The Done key of a checklist field. */
	public void onEditDone() {
		stopEditing();
	}

	/** The checklist was closed. */
	public void onClose() {
		stopEditing();
		hideAttachBar(false);
	}

	/** A check item was checked, added or removed: sync it. */
	public void onCheckItemsChanged() {
		handler.sendEmptyMessage(5);
	}

	public void setKeyboardVisible(boolean visible) {
		if (getActivity() == null || rootLayout == null) {
			return;
		}
		final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
			Context.INPUT_METHOD_SERVICE);
		// Showing the keyboard needs a focused view to attach to. Hiding uses the window token, so
		// it works without focus.
		if (visible) {
			final View focus = rootLayout.findFocus();
			if (focus != null) {
				imm.showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT);
			}
		} else {
			imm.hideSoftInputFromWindow(rootLayout.getWindowToken(), 0);
		}
	}

	/** Back first ends editing, then closes the attach bar; otherwise the host handles it. */
	public boolean handleBackPressed() {
		// The attach bar is checked first, so with both open the first press closes the bar and
		// the second ends editing.
		if (attachBar != null && attachBar.getParent() != null) {
			hideAttachBar(true);
			return true;
		}
		if (noteData != null && (noteData.noteTextEdit.isEditing() || noteData.getEditingCheckItem() != null
			|| noteData.getEditingComment() != null)) {
			stopEditing();
			return true;
		}
		// Returning false lets the host handle back itself.
		return false;
	}

	public void dismissPopups() {
		hideAttachBar(false);
	}

	// ---- bars

	/** Hides the edit bar under the note. */
	void hideBottomBar() {
		editBar.setVisibility(View.GONE);
		// With the edit bar gone, an open attach bar drops to the bottom edge.
		if (attachBar.getParent() != null) {
			final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) attachBar.getLayoutParams();
			params.bottomMargin = 0;
			attachBar.setLayoutParams(params);
		}
	}

	/** Shows the edit bar; an open attach bar moves above it. */
	void attachBottomBar() {
		editBar.setVisibility(View.VISIBLE);
		if (attachBar.getParent() != null) {
			((RelativeLayout.LayoutParams) attachBar.getLayoutParams()).bottomMargin = 0;
			attachBar.getViewTreeObserver().addOnGlobalLayoutListener(new NoteBottomMarginListener(this));
		}
	}

	void toggleAttachBar() {
		if (attachBar.getParent() != null) {
			hideAttachBar(true);
		} else {
			showAttachBar();
		}
	}

	public void showAttachBar() {
		// Nothing happens when the bar is already open or no note is shown.
		if (attachBar.getParent() != null || noteId < 0) {
			return;
		}
		// A fade still running is cancelled before the new one starts.
		if (attachBarAnimator != null) {
			attachBarAnimator.cancel();
		}
		final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) attachBar.getLayoutParams();
		params.bottomMargin = 0;
		if (editBar.getVisibility() == View.VISIBLE) {
			attachBar.getViewTreeObserver().addOnGlobalLayoutListener(new NoteBottomMarginListener(this));
		}
		// While the bar is open, touches on the scroll view and the note layout go to listeners
		// that hideAttachBar removes again.
		scrollView.setOnTouchListener(new NoteTouchListener(this));
		noteLayout.setOnTouchListener(new NoteTouchDownListener(this));
		attachBarAnimator = ObjectAnimator.ofFloat(attachBar, "alpha", 0f, 1f);
		attachBarAnimator.addListener(new NoteShowListener(this));
		attachBarAnimator.start();
		// Message 6 is also posted from onResume, where it is tied to the document button.
		handler.sendEmptyMessage(6);
	}

	/** Removes the attach bar, with a fade when animate is set. */
	public void hideAttachBar(boolean animate) {
		// Nothing happens when the bar is not attached, so repeated hides do nothing.
		if (attachBar == null || attachBar.getParent() == null) {
			return;
		}
		if (attachBarAnimator != null) {
			attachBarAnimator.cancel();
			attachBarAnimator = null;
		}
		// The touch listeners are removed at once, even while the bar is still fading.
		scrollView.setOnTouchListener(null);
		noteLayout.setOnTouchListener(null);
		if (animate) {
			attachBarAnimator = ObjectAnimator.ofFloat(attachBar, "alpha", 1f, 0f);
			attachBarAnimator.addListener(new NoteHideListener(this));
			attachBarAnimator.start();
		} else {
			// Without a fade, the bar leaves the view hierarchy immediately.
			rootLayout.removeView(attachBar);
		}
	}

	/** An attach button was pressed: the text is saved and the bar closes. */
	void beginAttach(boolean isPhoto) {
		stopEditing();
		// The photo choice may open a dialog over the note, so the bar goes at once
		hideAttachBar(!isPhoto);
	}

	void showChecklistTooltip() {
		if (getActivity() != null) {
			Toast.makeText(getActivity(), R.string.note_checklist_reorder_tooltip, Toast.LENGTH_LONG).show();
		}
	}

	/** The space colours for the note's overscroll header and footer. */
	public void setSpaceColors(int bevel, int bevel2, int color) {
		if (scrollView != null) {
			scrollView.setHeaderColors(bevel, bevel2, color);
			scrollView.setFooterColors(bevel, bevel2, color);
		}
	}

	/** The space background behind the note (Search). */
	public void applyBackgroundResource(int resId) {
		if (rootLayout != null) {
			rootLayout.setBackgroundResource(resId);
		}
	}

	// ---- commands

	/** Asks whether to delete the shown note. */
	void deleteNote() {
		// No dialog is shown when no note is shown or the fragment has no fragment manager.
		if (noteId < 0 || getFragmentManager() == null) {
			return;
		}
		// The dialog made with kind 2 gets the note id in its arguments.
		final CatchDialogFragment dialog = CatchDialogFragment.newInstance(2);
		dialog.getArguments().putLong("note_id", noteId);
		// show throws IllegalStateException once the state has been saved; the request is then
		// dropped.
		try {
			dialog.show(getFragmentManager(), "dialog");
		} catch (IllegalStateException e) {
		}
	}

	/**
	 * Shares the note's text and check items; with includeMedia its photos, recordings and files
	 * are gathered first.
	 */
	public void share(boolean includeMedia) {
		if (noteData == null || noteData.noteItem == null || getActivity() == null) {
			return;
		}
		save();
		String spaceName = null;
		// The subject is the name of the space that the note list has loaded, when that list
		// fragment is present.
		final NoteList list = (NoteList) getFragmentManager().findFragmentById(R.id.note_list_fragment);
		if (list != null) {
			spaceName = list.getLoadedSpaceName();
		}
		// With no media, or with includeMedia false, the share goes out at once with an empty file
		// list; otherwise LoadAttachmentsTask gathers the files first.
		if (includeMedia && !noteData.mediaItems.isEmpty()) {
			new LoadAttachmentsTask(this, getActivity().getApplicationContext(), noteData.mediaItems, spaceName)
				.execute();
		} else {
			onAttachmentsLoaded(new ArrayList(), spaceName);
		}
		if (metrics != null) {
			metrics.trackEvent("Share - Note", null);
		}
	}

	/** Sends the share intent once the attachment files are at hand. */
	void onAttachmentsLoaded(ArrayList fileUris, String spaceName) {
		// The pane may have been cleared while the attachments were being gathered.
		if (getActivity() == null || noteData == null || noteData.noteItem == null) {
			return;
		}
		final StringBuilder text = new StringBuilder();
		if (noteData.noteItem.text != null) {
			text.append(noteData.noteItem.text);
		}
		for (Object o : noteData.checklistItems) {
			final CatchObject item = (CatchObject) o;
			// Each check item becomes one line. Example: a checked item "milk" adds "\n[x] milk",
			// and an unchecked item with null text adds "\n[ ] ".
			text.append('\n').append(item.checked ? "[x] " : "[ ] ").append(item.text == null ? "" : item.text);
		}

		final Intent send;
		// Two or more files go as SEND_MULTIPLE, one file as SEND with a stream, and no files as
		// plain text. The text is added in every case.
		if (fileUris.size() > 1) {
			send = new Intent(Intent.ACTION_SEND_MULTIPLE);
			send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
			send.setType("*/*");
		} else if (fileUris.size() == 1) {
			send = new Intent(Intent.ACTION_SEND);
			send.putExtra(Intent.EXTRA_STREAM, (Uri) fileUris.get(0));
			send.setType("*/*");
		} else {
			send = new Intent(Intent.ACTION_SEND);
			send.setType("text/plain");
		}
		send.putExtra(Intent.EXTRA_TEXT, text.toString());
		if (spaceName != null) {
			send.putExtra(Intent.EXTRA_SUBJECT, spaceName);
		}
		try {
			startActivity(Intent.createChooser(send, getString(R.string.share_content_dialog_title)));
		} catch (ActivityNotFoundException e) {
		}
	}

	// ---- location

	/** The location options: 1 show on map, 2 change location, 3 remove location. */
	public void setSortOrder(int option) {
		switch (option) {
		case 1:
			showLocation();
			break;
		case 2:
			requestLocation(REQUEST_LOCATION);
			break;
		case 3:
			// Option 3 stores a LocationInfo built from zeros, the same value a cleared pick
			// produces in onActivityResult.
			if (noteId > -1L && getActivity() != null) {
				new AnnotationUpdateTask(this, getActivity().getApplicationContext(), noteId)
					.execute(new LocationInfo(0, 0, 0f, 0, 0f, 0f, null));
			}
			break;
		default:
			break;
		}
	}

	/** Opens the note's location in a map app. */
	public void showLocation() {
		// Nothing happens when the note has no location with coordinates.
		if (noteData == null || noteData.noteItem == null || noteData.noteItem.location == null
			|| !noteData.noteItem.location.hasCoordinates()) {
			return;
		}
		final Location location = noteData.noteItem.location.location;
		// The geo URI carries the note text along with the coordinates.
		final Intent map = new Intent(Intent.ACTION_VIEW, LocationTracker.buildGeoUri(noteData.noteItem.text,
			location.getLatitude(), location.getLongitude()));
		try {
			startActivity(Intent.createChooser(map, getString(R.string.menu_item_map_label)));
		} catch (ActivityNotFoundException e) {
		}
	}

	/** Lets the user pick the note's place; the result arrives in onActivityResult. */
	public void requestLocation(int requestCode) {
		if (getActivity() == null || noteId < 0) {
			return;
		}
		final Intent pick = new Intent("com.lorrebex.nova.Places.action.PICK_VENUE");
		Location location = null;
		// The picker starts from the note's own place when it has one, and otherwise from the last
		// known location. Without either, no location extra is sent.
		if (noteData != null && noteData.noteItem != null && noteData.noteItem.location != null
			&& noteData.noteItem.location.hasCoordinates()) {
			location = noteData.noteItem.location.location;
		} else {
			location = new LocationTracker(getActivity().getApplicationContext(), null).lastLocation;
		}
		if (location != null) {
			pick.putExtra("com.lorrebex.nova.Places.extra.LOCATION", location);
		}
		try {
			startActivityForResult(pick, requestCode);
		} catch (ActivityNotFoundException e) {
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful pick for a shown note is handled here; anything else goes to the
		// superclass.
		if (requestCode == REQUEST_LOCATION && resultCode == Activity.RESULT_OK && data != null && noteId > -1L) {
			LocationInfo info = null;
			if (data.hasExtra("PlacesList.extra.VENUE")) {
				final FoursquareVenue venue = data.getParcelableExtra("PlacesList.extra.VENUE");
				final Location location = data.getParcelableExtra("com.lorrebex.nova.Places.extra.LOCATION");
				// A venue that comes without a location extra is ignored.
				if (location != null) {
					info = new LocationInfo();
					info.location = location;
					info.venue = venue;
				}
			} else if (data.getBooleanExtra("PlacesList.extra.CLEAR_LOCATION", false)) {
				// Clearing stores the same zeroed LocationInfo as option 3 of setSortOrder.
				info = new LocationInfo(0, 0, 0f, 0, 0f, 0f, null);
			}
			if (info != null) {
				new AnnotationUpdateTask(this, getActivity().getApplicationContext(), noteId).execute(info);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	// ---- spaces

	/** Puts a note into each of the given spaces. */
	public static void addToSpaces(ContentResolver resolver, long noteId, long[] spaceIds) {
		// A null resolver or null ids do nothing, and an empty array inserts nothing; each space
		// id is one insert into the note-space table.
		if (resolver == null || spaceIds == null) {
			return;
		}
		for (long spaceId : spaceIds) {
			final ContentValues values = new ContentValues(2);
			values.put("note_id", noteId);
			values.put("stream_id", spaceId);
			resolver.insert(NoteStreamsContract.NOTE_STREAMS_URI, values);
		}
	}
}
