/*
 * Holds one note's data (the note row, its comments, its media and its checklist items), read from
 * four database cursors, and builds and refreshes the inflated layout that shows it. Each bind
 * method fills one model list and sets one bit of a load mask. When all four bits are set, the
 * registered NoteChangeListener is told once, and refreshNoteView and the rebuild methods turn the
 * lists into child views. updateDisplayMode picks a layout number from the loaded data, and
 * refreshNoteView, rebuildMedia and rebuildChecklist read it to decide where the text, the first
 * media item and the checklist title go. The class also handles clicks on the location, reminder,
 * share and add-comment controls, keeps photo loading in step with scroll visibility, and stops
 * playback and frees bitmaps in release.
 */
package com.obnonor.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.lorrebex.account.AccountPrefs;
import com.lorrebex.api.AddressListener;
import com.lorrebex.api.CatchObject;
import com.lorrebex.api.LocationInfo;
import com.lorrebex.metrics.MPWrapper;
import com.lorrebex.widget.AttachmentItemView;
import com.lorrebex.widget.BounceScrollView;
import com.lorrebex.widget.CheckList;
import com.lorrebex.widget.CheckListItem;
import com.lorrebex.widget.CommentView;
import com.lorrebex.widget.NoteMode;
import com.lorrebex.widget.PhotoView;
import com.lorrebex.widget.TouchToEditText;
import com.lorrebex.widget.VoiceItemView;
import com.obnonor.notes.Notes;
import com.obnonor.notes.NotesApplication;
import com.obnonor.notes.R;
import com.obnonor.notes.Search;
import com.obnonor.notes.fragment.CatchDialogFragment;
import com.obnonor.notes.fragment.Note;
import com.obnonor.notes.fragment.NoteList;
import com.obnonor.notes.preferences.NotePreferencesController;
import com.obnonor.notes.provider.CheckItemsContract;
import com.obnonor.service.PlaybackService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Wrapper around note data (item, comments, media, checklist items) 
 * and the corresponding contentView used to display it
 */
public class NoteContentView implements View.OnClickListener, AddressListener {

	/**
	 * The hosting fragment, which receives edit-mode events from the text views and the location,
	 * starring, editing and fragment-manager calls made here.
	 */
	Note noteFragment;
	/**
	 * Application context, used for resources, system services, preferences and date formatting.
	 */
	private Context context;
	private FragmentActivity activity;
	/**
	 * Read for its hasLocation flag when deciding whether the location row and its click action
	 * apply.
	 */
	private NotesApplication app;

	/**
	 * Notified by markLoaded once all four bind methods have run; cleared by release.
	 */
	private NoteChangeListener listener;
	/**
	 * loadedMask collects one bit per bind method (1 note, 2 comments, 4 media, 8 checklist), and
	 * loaded makes the listener fire only once per initViews.
	 */
	private boolean loaded;
	private int loadedMask;
	/**
	 * Bottom margins in pixels, read from dimension resources in initViews and used below each
	 * photo, each voice or attachment view, and each comment view.
	 */
	private int photoSpacingBottom;
	private int itemSpacingBottom;
	private int commentSpacingBottom;
	
	/**
	 * Filled by bindNote; stays null until the first bindNote call, which several methods check
	 * for.
	 */
	public CatchObject noteItem;
	/**
	 * Untyped lists of CatchObject rows, cleared and refilled by their bind methods and read by
	 * the rebuild methods and updateDisplayMode.
	 */
	public List mediaItems;
	public List comments;
	public List checklistItems;
	
	/**
	 * Root layout inflated in initViews; every other view field is found inside it.
	 */
	public LinearLayout contentView;
	public View textContainer;
	public TextView dateTimeView;
	public TextView locationView;
	/**
	 * Colour lists for the location text with and without coordinates, swapped by refreshNoteView.
	 */
	public ColorStateList locationTextColor;
	public ColorStateList locationDisabledTextColor;
	public View reminderContainer;
	public Button reminderButton;
	public TouchToEditText noteTextEdit;
	public LinearLayout mediaContainer;
	public LinearLayout flavorContainer;
	public LinearLayout commentsContainer;
	public CheckList checklistView;
	public ImageButton addCommentButton;
	/**
	 * Text scale from preferences, multiplied into the sizes of the note text, date, location,
	 * checklist title and comments.
	 */
	private float fontScale = 1.0f;
	private long noteId;
	
	//layout chosen by updateDisplayMode()
	public int displayMode = -1;
	/**
	 * Builds photo views for media rows; gets the note id and activity here and the media list in
	 * bindMedia.
	 */
	public PhotoViewAdapter mediaAdapter;
	/**
	 * Views created by the rebuild methods, kept so that load flags, playback stop, edit lookups
	 * and focus restore can reach them; each rebuild clears its own list.
	 */
	public List photoViews = new ArrayList<PhotoView>();
	public List audioViews = new ArrayList<VoiceItemView>();
	public List checkItemViews = new ArrayList<CheckListItem>();
	public List commentViews = new ArrayList<CommentView>();
	
	/**
	 * DateUtils flag sets for the modified time and the reminder button; initViews adds
	 * FORMAT_24HOUR to both when the device uses 24-hour time.
	 */
	public int dateTimeFlags = DateUtils.FORMAT_SHOW_TIME;
	public int reminderFlags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
	
	/**
	 * Records the share and add-comment events raised in onClick.
	 */
	private MPWrapper metrics;
	
	/**
	 * Last value given to setLoadEnabled; rebuildMedia reapplies it to the photo views it creates.
	 */
	public boolean loadEnabled = false;
	
	/**
	 * The fields are assigned before initViews because it needs the fragment, activity and
	 * application context; getActivity must return the attached activity, or the next lines fail.
	 */
	public NoteContentView(Note fragment, long id) {
		this.noteFragment = fragment;
		this.noteId = id;
		this.activity = noteFragment.getActivity();
		this.context = activity.getApplicationContext();
		this.app = (NotesApplication) activity.getApplication();
		mediaAdapter = new PhotoViewAdapter(noteId, activity);
		metrics = MPWrapper.getInstance(context);
		initViews();
	}

	/**
	 * Resets the lists and load state and inflates a fresh layout, so a second call drops the
	 * views built before and all four bind methods must run again before the listener fires.
	 */
	public void initViews() {
		mediaItems = new ArrayList<CatchObject>();
		comments = new ArrayList<CatchObject>();
		checklistItems = new ArrayList<CatchObject>();
		loadedMask = 0;
		loaded = false;
		photoSpacingBottom = context.getResources().getDimensionPixelSize(R.dimen.nova_note_photo_spacing_bottom_margin);
        itemSpacingBottom = context.getResources().getDimensionPixelSize(R.dimen.nova_note_item_spacing_bottom_margin);
        commentSpacingBottom = context.getResources().getDimensionPixelSize(R.dimen.nova_note_comment_spacing_bottom_margin);
		//setup models, views and click listeners
		contentView = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.nova_note_content, null);
		reminderContainer = contentView.findViewById(R.id.note_reminder_container);
		reminderButton = (Button) contentView.findViewById(R.id.note_reminder);
		reminderButton.setOnClickListener(this);
		textContainer = contentView.findViewById(R.id.note_text_container);
		dateTimeView = (TextView) contentView.findViewById(R.id.note_date_time);
		locationView = (TextView) contentView.findViewById(R.id.note_location);
		locationView.setOnClickListener(this);
		noteTextEdit = (TouchToEditText) contentView.findViewById(R.id.edit);
		noteTextEdit.addEditModeListener(noteFragment);
		// Editor actions on the note text go to EditorActionHandler, which is handed this object.
		noteTextEdit.getEditText().setOnEditorActionListener(new EditorActionHandler(this));
		mediaContainer = (LinearLayout) contentView.findViewById(R.id.media_container);
		flavorContainer = (LinearLayout) contentView.findViewById(R.id.flavor_container);
		commentsContainer = (LinearLayout) contentView.findViewById(R.id.note_comments);
		checklistView = (CheckList) contentView.findViewById(R.id.checkitem_container);
		addCommentButton = (ImageButton) contentView.findViewById(R.id.add_comment);
		addCommentButton.setOnClickListener(this);
		
		// The checklist widget calls back into the fragment and uses the whole content view as the
		// container for its floating view.
		checklistView.setNote(noteFragment);
		checklistView.setFloatViewContainer(contentView);
		fontScale = NotePreferencesController.getTextScale(context);
		// Each size is scaled from the inflated pixel size, so a 16px date at scale 1.25 becomes
		// 20px; the sizes are scaled only once because each initViews call inflates new views.
		float base = noteTextEdit.getTextSize();
		noteTextEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, base * fontScale);
		base = dateTimeView.getTextSize();
		dateTimeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, base * fontScale);
		base = locationView.getTextSize();
		locationView.setTextSize(TypedValue.COMPLEX_UNIT_PX, base * fontScale);
		if (DateFormat.is24HourFormat(context)) {
			dateTimeFlags |= DateUtils.FORMAT_24HOUR;
			reminderFlags |= DateUtils.FORMAT_24HOUR;
		}
		locationTextColor = context.getResources().getColorStateList(R.drawable.nova_location_text_selector);
		locationDisabledTextColor = context.getResources().getColorStateList(R.drawable.nova_location_disabled_text_selector);
		// On the first call photoViews is still empty, so this mainly records the flag for
		// rebuildMedia to apply to the photos it creates.
		setLoadEnabled(true);
	}
	
	public void setLoadEnabled(boolean canLoad) {
		// Stores the flag and passes it to every photo view now listed.
		loadEnabled = canLoad;
		applyLoadEnabled(loadEnabled);
	}
	
	private void applyLoadEnabled(boolean canLoad) {
		// setCanBeLoaded decides whether a photo may load at all; applyLoadState separately sets
		// whether it should load now.
		Iterator<PhotoView> photoIt = photoViews.iterator();
		while (photoIt.hasNext()) {
			PhotoView photo = photoIt.next();
			photo.setCanBeLoaded(canLoad);
		}
	}

	/**
	 * Lets each photo load only while it is visible in the scroll view
	 */
	public void applyLoadState(BounceScrollView scrollView) {
		// The 100 is passed straight to isViewVisible; each photo gets that method's answer as its
		// should-load flag, recomputed on every call.
		Iterator<PhotoView> photoIt = photoViews.iterator();
		while (photoIt.hasNext()) {
			PhotoView photo = photoIt.next();
			photo.setShouldBeLoaded(scrollView.isViewVisible(photo, 100));
		}
	}
	
	public void resetChecklist() {
		// Only asks the checklist widget to commit the deletes it holds back; the lists here are
		// untouched.
		if (checklistView != null) {
			checklistView.commitPendingDeletes();
		}
	}
	
	/**
	 * Called to clean up views that may need it, like 
	 * voice playback and bitmaps
	 */
	public void release() {
		// Bitmaps are unloaded and playback stopped, but the view lists are kept; the adapter
		// loses its items and the listener is dropped, so isReady stays false and no bind call
		// notifies until setListener is called again.
		Iterator<PhotoView> photoIt = photoViews.iterator();
		while (photoIt.hasNext()) {
			PhotoView photo = photoIt.next();
			photo.unloadBitmap();
		}
		Iterator<VoiceItemView> voiceIt = audioViews.iterator();
		while (voiceIt.hasNext()) {
			VoiceItemView voice = voiceIt.next();
			voice.stop();
		}
		mediaAdapter.setItems(null);
		if (checklistView != null) {
			checklistView.releaseEditing();
		}
		listener = null;
	}
	
	/**
	 * Populates the noteItem with data from the db
	 * 
	 * @param noteCursor
	 */
	public void bindNote(Cursor noteCursor) {
		// The CatchObject and its LocationInfo are reused across calls, so each requery overwrites
		// the same objects.
		if (noteItem == null) {
			noteItem = new CatchObject();
		}
		// With a null or empty cursor the fields keep their old values (or defaults on the first
		// call), but bit 1 is still marked below.
		if (noteCursor != null && noteCursor.moveToFirst()) {
			// getColumnIndex returns -1 for a missing column, so the cursor must carry these
			// names, as noteColumns does.
			final int idIndex = noteCursor.getColumnIndex("_id");
			final int ownerIdIndex = noteCursor.getColumnIndex("owner_id");
			final int ownerIndex = noteCursor.getColumnIndex("owner");
			final int createdAtIndex = noteCursor.getColumnIndex("created");
			final int modifiedAtIndex = noteCursor.getColumnIndex("timestamp");
			final int reminderIndex = noteCursor.getColumnIndex("reminder");
			final int textIndex = noteCursor.getColumnIndex("text");
			final int latIndex = noteCursor.getColumnIndex("latitude");
			final int lonIndex = noteCursor.getColumnIndex("longitude");
			final int altIndex = noteCursor.getColumnIndex("altitude");
			final int speedIndex = noteCursor.getColumnIndex("speed");
			final int bearingIndex = noteCursor.getColumnIndex("bearing");
			final int locAccIndex = noteCursor.getColumnIndex("accuracy_position");
			final int starIndex = noteCursor.getColumnIndex("annotation_starred");
			final int annotationIndex = noteCursor.getColumnIndex("annotations");
			
			noteItem.localId = noteCursor.getLong(idIndex);
			noteItem.ownerId = noteCursor.getString(ownerIdIndex);
			noteItem.ownerName = noteCursor.getString(ownerIndex);
			noteItem.createdAt = noteCursor.getLong(createdAtIndex);
			noteItem.modifiedAt = noteCursor.getLong(modifiedAtIndex);
			// The reminder column is stored in sortOrder and the starred column in synced;
			// refreshNoteView, updateDisplayMode and onClick read them back under those names.
			noteItem.sortOrder = noteCursor.getLong(reminderIndex);
			noteItem.text = noteCursor.getString(textIndex);
			noteItem.synced = noteCursor.getInt(starIndex) != 0;
			if (noteItem.location == null) {
				noteItem.location = new LocationInfo(
						noteCursor.getDouble(latIndex),
						noteCursor.getDouble(lonIndex),
						noteCursor.getFloat(locAccIndex),
						noteCursor.getDouble(altIndex),
						noteCursor.getFloat(bearingIndex),
						noteCursor.getFloat(speedIndex),
						noteCursor.getString(annotationIndex));					
			} else {
				noteItem.location.setLocation(
						noteCursor.getDouble(latIndex),
						noteCursor.getDouble(lonIndex),
						noteCursor.getFloat(locAccIndex),
						noteCursor.getDouble(altIndex),
						noteCursor.getFloat(bearingIndex),
						noteCursor.getFloat(speedIndex),
						noteCursor.getString(annotationIndex));
			}
			
			AccountPrefs prefs = AccountPrefs.from(context);
			// owner_id must parse as a decimal long, or parseLong throws; visible is true when
			// AccountPrefs.isSameUser accepts the owner id and name, and it gates editing, hints,
			// starring and location actions.
			noteItem.visible = prefs.isSameUser(Long.parseLong(noteItem.ownerId), noteItem.ownerName);

		}
		// Called even when there was no row, so an empty note still counts towards the full mask.
		markLoaded(1);
	}
	
	/**
	 * Populates the comments with data from the db
	 * 
	 * @param commentsCursor
	 */
	public void bindComments(Cursor commentsCursor) {
		// The list is cleared first, so a null or empty cursor leaves no comments.
		comments.clear();
		if (commentsCursor != null && commentsCursor.moveToFirst()) {
			final int idIndex = commentsCursor.getColumnIndex("_id");
			final int ownerIdIndex = commentsCursor.getColumnIndex("owner_id");
			final int ownerIndex = commentsCursor.getColumnIndex("owner");
			final int createdAtIndex = commentsCursor.getColumnIndex("created");
			final int modifiedAtIndex = commentsCursor.getColumnIndex("timestamp");
			final int textIndex = commentsCursor.getColumnIndex("text");
			final int newIndex = commentsCursor.getColumnIndex("is_new");
			
			// One AccountPrefs lookup serves every row; do/while works because moveToFirst has
			// already placed the cursor on the first row.
			AccountPrefs prefs = AccountPrefs.from(context);
			do {
				CatchObject comment = new CatchObject();
				comment.localId = commentsCursor.getLong(idIndex);
				comment.ownerId = commentsCursor.getString(ownerIdIndex);
				comment.ownerName = commentsCursor.getString(ownerIndex);
				comment.createdAt = commentsCursor.getLong(createdAtIndex);
				comment.modifiedAt = commentsCursor.getLong(modifiedAtIndex);
				comment.text = commentsCursor.getString(textIndex);
				// A non-zero is_new sets flagged, which rebuildComments passes on to each
				// CommentView.
				comment.flagged = commentsCursor.getInt(newIndex) == 0 ? false : true;
				comment.visible = prefs.isSameUser(Long.parseLong(comment.ownerId), comment.ownerName);
				comments.add(comment);
			} while (commentsCursor.moveToNext());
		}
		// Only this bind method refreshes the display mode, so the mode reflects media and
		// checklist rows only if bindMedia and bindChecklist ran before it.
		markLoaded(2);
		updateDisplayMode();
	}
	
	/**
	 * Populates the media items with data from the db
	 * 
	 * @param mediaCursor
	 */
	public void bindMedia(Cursor mediaCursor) {
		// Cleared before refilling, so an empty cursor shows no media.
		mediaItems.clear();
		if (mediaCursor != null && mediaCursor.moveToFirst()) {
			final int idIndex = mediaCursor.getColumnIndex("_id");
			final int ownerIdIndex = mediaCursor.getColumnIndex("media_owner_id");
			final int createdAtIndex = mediaCursor.getColumnIndex("media_created_at");
			final int typeIndex = mediaCursor.getColumnIndex("media_type_synth");
			final int mimeTypeIndex = mediaCursor.getColumnIndex("media_mime_type");
			final int originalIndex = mediaCursor.getColumnIndex("media_original");
			final int largeIndex = mediaCursor.getColumnIndex("image_large");
			final int mediumIndex = mediaCursor.getColumnIndex("image_medium");
			final int thumbIndex = mediaCursor.getColumnIndex("image_thumb");
			final int filenameIndex = mediaCursor.getColumnIndex("filename");
			final int availableIndex = mediaCursor.getColumnIndex("voice_hint");
			final int newIndex = mediaCursor.getColumnIndex("is_new");
			
			AccountPrefs prefs = AccountPrefs.from(context);
			do {
				CatchObject mediaInfo = new CatchObject();
				mediaInfo.localId = mediaCursor.getLong(idIndex);
				mediaInfo.ownerId = mediaCursor.getString(ownerIdIndex);
				mediaInfo.createdAt = mediaCursor.getLong(createdAtIndex);
				// media_type_synth goes into priority, which rebuildMedia and updateDisplayMode
				// switch on (1 photo, 2 and 3 audio, 4 attachment); the original and the three
				// image columns go into extra, source, sourceId and lastAction.
				mediaInfo.priority = mediaCursor.getInt(typeIndex);
				mediaInfo.contentType = mediaCursor.getString(mimeTypeIndex);
				mediaInfo.extra = mediaCursor.getString(originalIndex);
				mediaInfo.source = mediaCursor.getString(largeIndex);
				mediaInfo.sourceId = mediaCursor.getString(mediumIndex);
				mediaInfo.lastAction = mediaCursor.getString(thumbIndex);
				mediaInfo.filename = mediaCursor.getString(filenameIndex);
				mediaInfo.lastActionDone = mediaCursor.getInt(availableIndex) != 0;
				mediaInfo.flagged = mediaCursor.getInt(newIndex) != 0;
				// mediaColumns holds no owner name, so null is passed in its place.
				mediaInfo.visible = prefs.isSameUser(Long.parseLong(mediaInfo.ownerId), null);
				
				mediaItems.add(mediaInfo);
			} while (mediaCursor.moveToNext());
		}
		// Runs even for an empty cursor, so the adapter is always handed the current list before
		// bit 4 is set.
		mediaAdapter.setItems(mediaItems);
		markLoaded(4);
	}
	
	/**
	 * Populates the check items with data from the db
	 * 
	 * @param checkItemCursor
	 */
	public void bindChecklist(Cursor checkItemCursor) {
		// Same clear-then-fill pattern; position is read so that each CheckListItem built from a
		// row carries it.
		checklistItems.clear();
		if (checkItemCursor != null && checkItemCursor.moveToFirst()) {
			final int idIndex = checkItemCursor.getColumnIndex("_id");
			final int ownerIdIndex = checkItemCursor.getColumnIndex("owner_id");
			final int ownerIndex = checkItemCursor.getColumnIndex("owner");
			final int checkedIndex = checkItemCursor.getColumnIndex("checked");
			final int textIndex = checkItemCursor.getColumnIndex("text");
			final int newIndex = checkItemCursor.getColumnIndex("is_new");
			final int posIndex = checkItemCursor.getColumnIndex("position");
			
			AccountPrefs prefs = AccountPrefs.from(context);
			do {
				CatchObject item = new CatchObject();
				item.localId = checkItemCursor.getLong(idIndex);
				item.ownerId = checkItemCursor.getString(ownerIdIndex);
				item.ownerName = checkItemCursor.getString(ownerIndex);
				item.checked = checkItemCursor.getInt(checkedIndex) != 0;
				item.text = checkItemCursor.getString(textIndex);
				item.flagged = checkItemCursor.getInt(newIndex) == 0 ? false : true;
				item.position = checkItemCursor.getLong(posIndex);
				item.visible = prefs.isSameUser(Long.parseLong(item.ownerId), item.ownerName);
				checklistItems.add(item);
			} while (checkItemCursor.moveToNext());
		}
		// Bits may arrive in any order; the listener fires on whichever bind call completes the
		// mask.
		markLoaded(8);
	}
	
	/**
	 * Updates the UI with data from the model fields
	 */
	public void refreshNoteView() {
		// Nothing is drawn until bindNote has created noteItem.
		if (noteItem != null) {
			String updateDate = DateUtils.formatDateTime(context, noteItem.modifiedAt, dateTimeFlags);
			if (noteItem.visible) {
				dateTimeView.setText(updateDate);
			} else {
				// For a note that is not visible, the owner's name is HTML-escaped before bolding,
				// so a name containing "<" shows literally; a null name becomes the text "null"
				// through String.valueOf.
				dateTimeView.setText(Html.fromHtml("<b>" 
						+ TextUtils.htmlEncode(String.valueOf(noteItem.ownerName)) + "</b>, " 
						+ updateDate));
			}
       		// Uses the location object bindNote built. Label order: venue name, else the cached
       		// address, else a placeholder while an address lookup runs.
       		boolean locate = noteItem.location.hasCoordinates();
       		if (locate) {
       		    if (noteItem.location.venue != null && noteItem.location.venue.name != null) {
       		        locationView.setText(noteItem.location.venue.name);
       		    } else if (noteItem.location.address != null) {
       		        locationView.setText(noteItem.location.address);
       		    } else {
       		        locationView.setText(R.string.noteview_geotext_lookup);
       		        // This object is registered before the lookup starts so that onAddressResolved
       		        // can replace the placeholder and cache the address; later refreshes then take
       		        // the address branch.
       		        noteItem.location.addListener(this);
       		        noteItem.location.lookupAddress(context);
       		    }
       		    locationView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_location_on, 0);
       		    locationView.setTextColor(locationTextColor);	
       		} else {
       			locationView.setText(R.string.note_view_add_location);
       			locationView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_location_off, 0);
       			locationView.setTextColor(locationDisabledTextColor);
       		}
       		// The row shows when there are coordinates, or when the note is visible and the
       		// application has location, so a note that is not visible never gets the add-location
       		// prompt.
       		if (locate || (noteItem.visible && app.hasLocation)) {
       			locationView.setVisibility(View.VISIBLE);
       		} else {
       			locationView.setVisibility(View.GONE);
       		}
       		// A reminder in the past counts as none: the button text is cleared and the row
       		// hidden; updateDisplayMode uses the same future test.
       		if (noteItem.sortOrder > System.currentTimeMillis()) {
       			reminderButton.setText(DateUtils.formatDateTime(context, noteItem.sortOrder, reminderFlags));
       			reminderContainer.setVisibility(View.VISIBLE);
       		} else {
       			reminderButton.setText(null);
       			reminderContainer.setVisibility(View.GONE);
       		}
       		noteTextEdit.setAllowTouchToEdit(noteItem.visible);
       		// Outside checklist mode the text goes into the main editor; for a note that is not
       		// visible, the text block hides when the text is null or empty, unless the layout is
       		// plain text (mode 0).
       		if (displayMode != 5) {
       			noteTextEdit.setText(noteItem.text);
       			if (noteItem.visible) {      				
       				noteTextEdit.setHint(R.string.nova_note_hint);
       				textContainer.setVisibility(View.VISIBLE);
       			} else {
       				noteTextEdit.setHint(context.getString(R.string.nova_note_notmine_hint, noteItem.ownerName));
       				textContainer.setVisibility((displayMode == 0 || (noteItem.text != null && noteItem.text.length() != 0)) ? View.VISIBLE : View.GONE);
       			}
       		} else {
       			// In checklist mode, text containing a newline shows as ordinary note text and the
       			// checklist title is emptied and locked; otherwise the text becomes the checklist
       			// title, editable only when visible. rebuildChecklist applies the same split to
       			// the header it creates.
       			TouchToEditText checkTitle = checklistView.getTitle(); 
       			if (hasTitle()) {
       				noteTextEdit.setText(noteItem.text);
       				textContainer.setVisibility(View.VISIBLE);
       				if (checkTitle != null) {
       					checkTitle.setText(null);
       					checkTitle.setAllowTouchToEdit(false);
       				}
       			} else {
       				noteTextEdit.setText(null);
       				textContainer.setVisibility(View.GONE);
       				if (checkTitle != null) {
       					checkTitle.setText(noteItem.text);
       					checkTitle.setHint(R.string.checklist_title_hint);
       					checkTitle.setAllowTouchToEdit(noteItem.visible);
       				}
       			}
       		}
       		
			// Starring is routed by activity type: Notes shows it through the activity and Search
			// through the fragment; a note that is not visible is always shown unstarred, and
			// other activities are not told.
			if (activity instanceof Notes)
			{
				((Notes)activity).setNoteStarred(noteItem.visible ? noteItem.synced : false);
			} else if (activity instanceof Search)
			{
				noteFragment.setStarred(noteItem.visible ? noteItem.synced : false);
			}
		}
	}

	@Override
	public void onAddressResolved(String address) {
		// The address is cached on the current location when one exists, and it is written to the
		// label even if no note is bound.
		if (noteItem != null && noteItem.location != null) {
			noteItem.location.address = address;
		}
		locationView.setText(address);
	}
	
	/**
	 * Refresh the media photo and voice data if necessary and update the view
	 */
	public void rebuildMedia() {
		// Hiding with INVISIBLE rather than GONE keeps the container's space during the rebuild;
		// the final visibility is set at the end.
		if (mediaContainer.getVisibility() == View.VISIBLE) {
			mediaContainer.setVisibility(View.INVISIBLE);
		}
		flavorContainer.setVisibility(View.GONE);
		// Voice views are stopped before their references are dropped, because the lists are
		// cleared next and release could no longer reach them.
		Iterator<VoiceItemView> voiceIt = audioViews.iterator();
		while (voiceIt.hasNext()) {
			voiceIt.next().stop();
		}
		audioViews.clear();
		photoViews.clear();
		mediaContainer.removeAllViews();
		flavorContainer.removeAllViews();
		int mediaCount = mediaItems.size();
		if (mediaCount > 0) {
			View mediaView;
			for (int i = 0; i < mediaCount; i++) {
				final CatchObject mediaInfo = (CatchObject) mediaItems.get(i);				

				// Without a bound note, every media item gets the option code for a note that is
				// not visible.
				boolean visible = noteItem == null ? false : noteItem.visible;
				
				// media types: 1 photo, 2 and 3 audio, 4 attachment
				switch (mediaInfo.priority)
				{
				case 1:
					ViewGroup groupView = mediaContainer;
					// Each branch checks only its own display mode (2 photo, 3 audio, 4
					// attachment), and only while the flavour container is empty, so at most one
					// item per rebuild lands there and the rest go to the media container.
					if (displayMode == 2 && flavorContainer.getChildCount() == 0) {
						groupView = flavorContainer;
					}
					mediaView = mediaAdapter.getPhotoView(mediaInfo, groupView);
					PhotoView photoView = (PhotoView)mediaView.findViewById(R.id.note_photo_view);
					photoViews.add(photoView);
					LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					params.setMargins(0, 0, 0, photoSpacingBottom);
					groupView.addView(mediaView, params);
					// The option code differs by one between visible and non-visible notes and is
					// handed to MediaClickListener through attachMediaOptions.
					int options = visible ? 27 : 26;
					attachMediaOptions(mediaView, mediaInfo, options);
					break;
				case 2:
				case 3:
					// The playback service is started for every audio row, before that row's voice
					// view starts.
					context.startService(new Intent(context, PlaybackService.class));
					VoiceItemView voiceView = new VoiceItemView(mediaContainer.getContext());
					voiceView.start(activity, mediaInfo.localId, null, mediaInfo.flagged);
					audioViews.add(voiceView);
					groupView = mediaContainer;
					if (displayMode == 3 && flavorContainer.getChildCount() == 0) {
						groupView = flavorContainer;
					}
					params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					params.setMargins(0, 0, 0, itemSpacingBottom);
					groupView.addView(voiceView, params);
					options = visible ? 25 : 24;
					attachMediaOptions(voiceView, mediaInfo, options);
					break;
				case 4:
					AttachmentItemView attachmentView = new AttachmentItemView(mediaContainer.getContext());
					attachmentView.bind(mediaInfo.localId, false, null);
					groupView = mediaContainer;
					if (displayMode == 4 && flavorContainer.getChildCount() == 0) {
						groupView = flavorContainer;
					}
					params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					params.setMargins(0, 0, 0, itemSpacingBottom);
					groupView.addView(attachmentView, params);
					options = visible ? 29 : 28;
					attachMediaOptions(attachmentView, mediaInfo, options);
					break;
				}
			}
			
		}		
		// The flavour container stays GONE unless the first matching item was routed to it.
		if (flavorContainer.getChildCount() > 0) {
			flavorContainer.setVisibility(View.VISIBLE);
		}
		mediaContainer.setVisibility(mediaCount > 0 ? View.VISIBLE : View.GONE);
		// Reapplied so that the newly created photo views receive the current load flag.
		applyLoadEnabled(loadEnabled);
	}
	
	void attachMediaOptions(View mediaView, final CatchObject media, final int optionsType) {
		// Views without a media_options child get no options listener.
		View mediaOptions = mediaView.findViewById(R.id.media_options);
		if (mediaOptions != null) {
			mediaOptions.setOnClickListener(new MediaClickListener(this, optionsType, media));
		}
	}
	
	/**
	 * Refresh the comment data if necessary and update the view
	 */
	public void rebuildComments() {
		// Uses the same INVISIBLE-then-final pattern as rebuildMedia.
		if (commentsContainer.getVisibility() == View.VISIBLE) {
			commentsContainer.setVisibility(View.INVISIBLE);
		}
		commentsContainer.removeAllViews();
		commentViews.clear();
		int commentsCount = comments.size();
		if (commentsCount > 0) {
			// Comment views are built only when the fragment has a fragment manager; the note
			// list's loaded space id is passed to each comment view.
			if (noteFragment != null && noteFragment.getFragmentManager() != null) {
				NoteList noteList = (NoteList) noteFragment.getFragmentManager().findFragmentById(R.id.note_list_fragment);
				Iterator<CatchObject> commentsIt = comments.iterator();
				while (commentsIt.hasNext()) {
					CatchObject comment = commentsIt.next();
					CommentView commentView = new CommentView(commentsContainer.getContext());
					commentView.getCommentText().addEditModeListener(noteFragment);
					commentView.load(activity, comment.localId, noteList.getLoadedSpaceId(), fontScale, null, comment.flagged);
					LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					params.setMargins(0, 0, 0, commentSpacingBottom);
					commentsContainer.addView(commentView, params);
					commentViews.add(commentView);
				}
			}
		}
		// The add button is shown again after every rebuild, undoing the hide done by
		// addNewComment.
		addCommentButton.setVisibility(View.VISIBLE);
		commentsContainer.setVisibility(commentsCount > 0 ? View.VISIBLE : View.GONE);
		
	}
	
	/**
	 * Callback to update the text and/or edit state of a particular comment
	 * 
	 * @param commentId
	 * @param text
	 * @param mode
	 */
	public void updateComment(long commentId, String text, int mode) {
		// An id of -1 means a comment not yet saved: a blank view is added, given the text and put
		// into edit mode with mode. Otherwise every view with a matching id receives the text as
		// pending, with no early exit.
		if (commentId == -1) {
			CommentView commentView = addNewComment();
			commentView.getCommentText().setText(text);
			commentView.editAt(mode);
		} else {
			Iterator<CommentView> commentIt = commentViews.iterator();
			while (commentIt.hasNext()) {
				CommentView commentView = commentIt.next();
				if (commentView.getCommentId() == commentId) {
					commentView.setPendingText(text, mode);
				}
			}
		}
	}
	
	private CommentView addNewComment() {
		// 10dp converted to pixels for the current display, for example 20px at density 2.0; this
		// differs from the commentSpacingBottom that rebuildComments uses.
		int spacing = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
		NoteList noteList = (NoteList) noteFragment.getFragmentManager().findFragmentById(R.id.note_list_fragment);
		CommentView commentView = new CommentView(commentsContainer.getContext());
		commentView.getCommentText().addEditModeListener(noteFragment);
		commentView.load(activity, -1L, noteList.getLoadedSpaceId(), fontScale, null, false);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, 0, spacing);
		commentsContainer.addView(commentView, params);
		commentViews.add(commentView);
		// The container is forced visible and the add button hidden, so only one new comment opens
		// from the button until removeComment or a rebuild shows the button again.
		commentsContainer.setVisibility(View.VISIBLE);
		addCommentButton.setVisibility(View.GONE);
		return commentView;
	}
	
	/**
	 * Removes a comment view and hides the keyboard if it was being edited
	 */
	public void removeComment(CommentView commentView) {
		if (commentView != null) {
			// The keyboard is hidden only when the removed view was editing, using that view's own
			// window token.
			if (commentView.isInEditMode()) {
				InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(commentView.getWindowToken(), 0);
			}
			commentsContainer.removeView(commentView);
			commentViews.remove(commentView);
			addCommentButton.setVisibility(View.VISIBLE);
			commentsContainer.setVisibility(commentViews.isEmpty() ? View.GONE : View.VISIBLE);
		}
	}
	
	/**
	 * Refresh the checklist if necessary and update the view
	 */
	public void rebuildChecklist() {
		// The editing item's id and cursor position are saved because the rebuild replaces every
		// item view; -2 means nothing had focus.
		CheckListItem focussedItem = getEditingCheckItem();
		long id = -2;
		int pos = 0;
		if (focussedItem != null) {
			id = focussedItem.getId();
			pos = focussedItem.getCursorPosition();
		}		
		if (checklistView.getVisibility() == View.VISIBLE) {
			checklistView.setVisibility(View.INVISIBLE);
		}
		checkItemViews.clear();
		checklistView.rebuildAdapter();
		int itemCount = checklistItems.size();
		// Counts checked items for the header hint: for example, 3 of 5 checked gives the progress
		// text with 3 and 5, 5 of 5 the complete text, and 0 of 5 the plural item count.
		int checked = 0;
		for (CatchObject item : (List<CatchObject>) checklistItems) {
			if (item.checked) {
				checked++;
			}
		}
		if (itemCount > 0) {
			// The header exists only when there are items; its title is scaled by fontScale like
			// the note text.
			View header = checklistView.createHeaderView(false, noteFragment);
			checklistView.setHeaderView(header);
			TouchToEditText title = (TouchToEditText)header.findViewById(R.id.checklist_title);
			float base = title.getTextSize();
			title.setTextSize(TypedValue.COMPLEX_UNIT_PX, base * fontScale);
			// Without a bound note, the default checklist title string is used.
			String titleText = noteItem != null ? noteItem.text : noteFragment.getString(R.string.checklist_default_title);
			// When the text has a newline it already shows as note text (see refreshNoteView), so
			// the title field carries only a progress hint and cannot be edited.
			if (hasTitle()) {
				title.setText(null);
				if (checked == itemCount) {
					title.setHint(R.string.checklist_complete);
				} else if (checked > 0) {
					title.setHint(context.getString(R.string.checklist_progress, checked, itemCount));
				} else {
					title.setHint(context.getResources().getQuantityString(R.plurals.checklist_item_count, itemCount, itemCount));
				}
				title.setAllowTouchToEdit(false);
			} else {
				title.setText(titleText);
				title.setHint(R.string.checklist_title_hint);
				title.setAllowTouchToEdit(noteItem != null ? noteItem.visible : false);
			}
			ImageButton shareChecklistButton = (ImageButton) header.findViewById(R.id.share_checklist);
			shareChecklistButton.setOnClickListener(this);
		}
		// Item views are created in list order, which is the cursor's row order.
		for (int i = 0; i < itemCount; i++) {
			CatchObject item = (CatchObject)checklistItems.get(i);
			CheckListItem itemView = new CheckListItem(noteFragment, checklistView, NoteMode.EDIT, noteId, item);
			checkItemViews.add(itemView);
		}
		// Runs after the real items are added, so the blank entry sits at the end; with no items
		// it adds nothing.
		addNewChecklistItem();
		checklistView.setCheckItems(checkItemViews);
		checklistView.setVisibility(itemCount > 0 ? View.VISIBLE : View.GONE);
		
		boolean focussed = false;
		
		// The saved item is found by id among the new views and put back into edit mode at the
		// same cursor position; the first match wins.
		if (id > -2) {
			Iterator<CheckListItem> itemsIt = checkItemViews.iterator();
			while (itemsIt.hasNext()) {
				CheckListItem item = itemsIt.next();
				if (item.getId() == id) {
					item.setEditModeAt(true, pos);
					focussed = true;
					break;
				}
			}
		}
		
		// If no item got focus back, the keyboard is hidden using the content view's window token.
		if (!focussed && context != null) {
			InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
		}
	}
	
	/**
	 * Updates the checklist title without saving the text to the database
	 */
	public void setChecklistTitle(String text, int cursorPos) {
		// Only the shown title changes; nothing here writes to noteItem or the database.
		View titleView = checklistView.getTitle();
		if (titleView != null && titleView instanceof TouchToEditText) {
			TouchToEditText title = (TouchToEditText) titleView;
			title.setText(text);
			title.setEditModeAt(true, cursorPos);
		}
	}
	
	public void addNewChecklistItem() {
		// A blank item is added only when at least one item exists. setParentId gets
		// CheckItemsContract.midpoint of the last item's position and the fixed upper bound; when
		// the last position is already at the bound minus one or above, the call is skipped and
		// the item keeps its constructor values.
		if (checkItemViews.size() > 0) {
			CheckListItem newItem = new CheckListItem(noteFragment, checklistView, NoteMode.EDIT_NEW, noteId, 0L, false, null, true, true, false, -1L);
			long lowerValue;
			lowerValue = ((CheckListItem)checkItemViews.get(checkItemViews.size() - 1)).getPosition();
			if (lowerValue < 9007199254740991L) {
				newItem.setParentId(CheckItemsContract.midpoint(lowerValue, 9007199254740992L));
			}
			checkItemViews.add(newItem);
			// The adapter is rebuilt so the widget sees the added entry.
			checklistView.rebuildAdapter();
		}
	}
	
	/**
	 * Callback to update the edit state of a particular checklist item
	 */
	public void updateCheckItem(long checkId, String text, int mode) {
		// Unsaved items (id -1) are ignored; the first item with a matching id receives the text
		// and edit mode at the given position.
		if (checkId != -1) {
			Iterator<CheckListItem> checkIt = checkItemViews.iterator();
			while (checkIt.hasNext()) {
				CheckListItem item = checkIt.next();
				if (item.getId() == checkId) {
					item.setText(text);
					item.setEditModeAt(true, mode);
					break;
				}
			}
		}
	}
	
	/**
	 * When all 4 cursors have loaded data for the note, trigger update on listener
	 * (bits: 1 note, 2 comments, 4 media, 8 checklist)
	 */
	private void markLoaded(int mask) {
		// Bits are ORed, so repeated calls are harmless: note (1) then media (4) gives 5, and the
		// mask reaches 15 only after comments (2) and checklist (8). If no listener is set when it
		// reaches 15, loaded stays false, and the next bind call after setListener fires the
		// listener.
		loadedMask |= mask;
		if (loadedMask == 15 && listener != null && !loaded) {
			listener.onChanged(this);
			loaded = true;
		}
	}
	
	/**
	 * Picks the layout of the note: 5 checklist if there are check items,
	 * else by the type of the first media item (2 photo, 3 audio, 4 attachment),
	 * else 1 for a pending reminder, else 0 for plain text
	 * 
	 * @return did the layout change?
	 */
	public boolean updateDisplayMode() {
		// Media types outside 1 to 4 fall back to mode 0. Because displayMode starts at -1, the
		// first call always reports a change; only the number is stored, and the views change only
		// when the rebuild and refresh methods run again.
		boolean newLayout = false;
		int newMode = -1;
		if (checklistItems.size() > 0) {
			newMode = 5;
		} else if (mediaItems.size() > 0) {
			int priority = ((CatchObject)mediaItems.get(0)).priority;
			switch (priority) {
				case 1:
					newMode = 2;
					break;
				case 2:
				case 3:
					newMode = 3;
					break;
				case 4:
					newMode = 4;
					break;
				default:
					newMode = 0;
					break;
			}
		} else if (noteItem != null && noteItem.sortOrder > System.currentTimeMillis()) {
			newMode = 1;
		} else {
			newMode = 0;
		}		
		if (newMode != displayMode) {
			displayMode = newMode;
			newLayout = true;
		}
		return newLayout;
	}
	
	/**
	 * Checks whether the note text has a separate title
	 * @return is the title valid in separate format?
	 */
	public boolean hasTitle() {
		// False when there is no note or no text; otherwise NoteTextUtils.hasNewline decides.
		return noteItem != null && noteItem.text != null ? NoteTextUtils.hasNewline(noteItem.text) : false;
	}
	
	/**
	 * Has onChanged() been called and is this note ready to be displayed?
	 * @return whether all data is loaded and the listener was notified
	 */
	public boolean isReady() {
		// Also needs a listener, so after release, which clears it, this returns false even with
		// all data loaded.
		return loadedMask == 15 && listener != null && loaded;
	}
	
	/**
	 * Sets the listener notified once all data has loaded
	 * @param changeListener
	 */
	public void setListener(NoteChangeListener changeListener) {
		listener = changeListener;
	}
	
	/**
	 * Which comment view is in edit mode?
	 * @return that one
	 */
	public CommentView getEditingComment() {
		// Returns the first comment view that reports edit mode, or null when none does.
		if (commentViews.size() > 0) {
			Iterator<CommentView> it = commentViews.iterator();
			while (it.hasNext()) {
				CommentView commentView = it.next();
				if (commentView.isInEditMode()) {
					return commentView;
				}
			}
		}
		return null;
	}
	
	/**
	 * Which checklist item view is in edit mode?
	 * @return that one
	 */
	public CheckListItem getEditingCheckItem() {
		// Uses hasEditFocus; rebuildChecklist relies on this to find the item whose focus it
		// restores.
		if (checkItemViews.size() > 0) {
			Iterator<CheckListItem> it = checkItemViews.iterator();
			while (it.hasNext()) {
				CheckListItem checkItem = it.next();
				if (checkItem.hasEditFocus()) {
					return checkItem;
				}
			}
		}
		return null;
	}
	
	/**
	 * Does any comment have an edit waiting to be saved?
	 * 
	 * @return is something in edit mode that needs to be saved?
	 */
	public boolean hasPendingEdit() {
		// Only comment views are checked; checklist items and the note text are not considered.
		Iterator<CommentView> it = commentViews.iterator();
		while (it.hasNext()) {
			CommentView commentView = it.next();
			if (commentView.getCommentText().hasPendingChanges()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onClick(View view) {
		// With coordinates, visible notes open dialog 18 and others show the location. Without
		// coordinates, only visible notes on an application that has location react: the geotag
		// preference (default true) requests a location, otherwise dialog 21 opens.
		if (view == locationView) {
			noteFragment.stopEditing();
			if (noteItem.location.hasCoordinates()) {
				if (noteItem.visible) {
					CatchDialogFragment.newInstance(18).show(noteFragment.getFragmentManager(), "dialog");
				} else {
					noteFragment.showLocation();
				}
			} else if (noteItem.visible && app.hasLocation) {
				boolean autoLocate = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(NotePreferencesController.KEY_GEOTAG, true);
				if (autoLocate) {
					noteFragment.requestLocation(1);
				} else {
					CatchDialogFragment.newInstance(21).show(noteFragment.getFragmentManager(), "dialog");
				}
			}
		} else if (view == reminderButton) {
			noteFragment.stopEditing();
			// The reminder intent carries the note's local id and its current reminder time from
			// sortOrder.
			Intent reminder = new Intent("com.lorrebex.nova.Capture.action.REMINDER");
       		reminder.putExtra("com.lorrebex.nova.Capture.extra.ATTACH_NOTE_ID", noteItem.localId);
       		reminder.putExtra("com.lorrebex.intent.extra.REMINDER", noteItem.sortOrder);
       		activity.startActivity(reminder);
		} else if (view.getId() == R.id.share_checklist) {
			noteFragment.stopEditing();
			Intent share = new Intent("com.lorrebex.nova.People.action.MANAGE");
			share.putExtra("com.lorrebex.nova.People.extra.CHECKLIST_NOTE_ID", noteItem.localId);
			share.putExtra("com.lorrebex.nova.People.extra.CHECKLIST_TITLE", noteItem.text);
			// Space extras are added only when the note list fragment exists and its loaded space
			// id is above 1.
			NoteList noteList = (NoteList) noteFragment.getFragmentManager().findFragmentById(R.id.note_list_fragment);
			if (noteList != null) {
				long id = noteList.getLoadedSpaceId();
				if (id > 1L) {
					share.putExtra("com.lorrebex.nova.People.extra.SPACE_ID", id);
					share.putExtra("com.lorrebex.nova.People.extra.SPACE_NAME", noteList.getLoadedSpaceName());
					share.putExtra("com.lorrebex.nova.People.extra.SPACE_IS_MINE", noteList.isSpaceMine());
				}
			}
			activity.startActivity(share);
			metrics.trackEvent("Share - Checklist", null);
		} else if (view.getId() == R.id.add_comment) {
			// Opens a blank comment, the same way updateComment does for -1, but without initial
			// text or edit mode.
			addNewComment();
			metrics.trackEvent("Add Comment - Note Display", null);
		}
		
	}
	
	/**
	 * Includes every column bindNote looks up by name.
	 */
	public static final String[] noteColumns = {
		"_id",
		"owner",
		"owner_id",
		"created",
		"timestamp",
		"reminder",
		"text",
		"latitude",
		"longitude",
		"altitude",
		"speed",
		"bearing",
		"accuracy_position",
		"annotation_starred",
		"annotations",
		"api_pending_op"};
	
	/**
	 * Exactly the seven columns bindComments reads.
	 */
	public static final String[] commentColumns = {
		"_id",
		"owner",
		"owner_id",
		"created",
		"timestamp",
		"text",
		"is_new"};
	
	/**
	 * The twelve columns bindMedia reads; no owner name is among them.
	 */
	public static final String[] mediaColumns = {
		"_id",
		"image_thumb",
		"image_medium",
		"image_large",
		"media_original",
		"media_owner_id",
		"media_type_synth",
		"media_mime_type",
		"media_created_at",
		"filename",
		"voice_hint",
		"is_new"};
	
	/**
	 * Includes the seven columns bindChecklist reads.
	 */
	public static final String[] checklistColumns = {
		"_id",
		"api_id",
		"created",
		"modified",
		"text",
		"checked",
		"owner_id",
		"owner",
		"checked_by_id",
		"checked_by",
		"is_new",
		"position"};
	
}
