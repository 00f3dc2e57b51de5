/*
 * Renders each row of a notes list by reading the note id from the adapter's cursor, querying the
 * notes provider for that note's full row, and filling the icon, headline, byline, date, author
 * and indicator views from it. bindView derives a note type from the checklist count, the reminder
 * and the attachment creation times, and that one type drives the thumbnail, the headline text and
 * the reminder indicator. Settings from the default preferences (an author-visibility flag, sort
 * order, text scale) are cached in fields by loadPreferences and refreshed through the preference
 * listener, which unregisterListeners detaches. Replacing the cursor clears the thumbnail cache
 * and, except through changeCursorAndBase, resets the space background id.
 */
package com.obnonor.notes.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrebex.account.AccountPrefs;
import com.lorrebex.widget.ThumbnailImageView;
import com.obnonor.notes.R;
import com.obnonor.notes.fragment.NoteList;
import com.obnonor.notes.preferences.NotePreferencesController;
import com.obnonor.notes.provider.NotesContract;
import com.obnonor.util.ThumbnailCache;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Registered as a change listener on both the default preferences and the account preferences in
 * the constructor, so onSharedPreferenceChanged tells them apart by instance.
 */
public class NoteCursorAdapter extends CursorAdapter implements SharedPreferences.OnSharedPreferenceChangeListener {

	// Types of notes
	private static final int TYPE_GENERIC  = 0;
	private static final int TYPE_REMINDER = 1;
	/**
	 * Photo, voice and file types are chosen by which attachment kind has the earliest non-zero
	 * creation time, as worked out in determineNoteType.
	 */
	private static final int TYPE_PHOTO    = 2;
	private static final int TYPE_VOICE    = 3;
	private static final int TYPE_FILE     = 4;
	private static final int TYPE_CHECK    = 5;
	
	/**
	 * Caps used by bindPreview for the byline (512) and headline (128); in each case the last kept
	 * char is replaced by an ellipsis.
	 */
	private static final int MAX_PREVIEW_LENGTH = 512;
	private static final int MAX_TITLE_LENGTH = 128;
	
	private SharedPreferences defaultPrefs;
	/**
	 * Copied from a boolean in the default preferences; while it is false, bindAuthor hides the
	 * author on every row, including other users' notes.
	 */
	private boolean accountInfoRefreshed;
	/**
	 * Only the two created-order values change behaviour, making bindDate show the creation time
	 * instead of the modification time.
	 */
	private String sortOrder;
	
	private SharedPreferences accountPrefs;
	private AccountPrefs accountManager;
	
	/**
	 * Multiplier applied to cell text sizes in newView; starts at 1.0 and is replaced by
	 * loadPreferences.
	 */
	private float textScale;
	
	/**
	 * Vertical padding depends on the row: the first row gets endcap padding on top, the last row
	 * gets it at the bottom, and every other edge gets the in-between padding; sidePadding goes on
	 * the left and right.
	 */
	private int sidePadding, innerPadding, endcapPadding;
	
	/**
	 * Reused by every bindPreview call; it is cleared with setLength(0) before each use and
	 * carries nothing between calls.
	 */
	private StringBuilder textBuilder;
	
	private ThumbnailCache thumbnailLoader;
	
	/**
	 * Drawable id of the current space gradient, mapped to a cell selector by cellBackground; -1
	 * means no space and selects the default selector pair.
	 */
	private int spaceBase;
	
	
	public NoteCursorAdapter(Context context, Cursor cursor) {
		super(context, cursor, 0);
		
		textScale = 1.0f;
		spaceBase = -1;
		
		thumbnailLoader = new ThumbnailCache(context);
        
		textBuilder = new StringBuilder();
        
        Resources resources = context.getResources();
        
        // The cell padding depends on the position of the cell.
        innerPadding = resources.getDimensionPixelSize(R.dimen.nova_note_list_cell_outer_inbetween_padding);
        sidePadding  = resources.getDimensionPixelSize(R.dimen.nova_note_list_cell_outer_side_padding);
        endcapPadding = resources.getDimensionPixelSize(R.dimen.nova_note_list_cell_outer_endcap_padding);
        
        // Default prefs
        if (defaultPrefs == null) {
        	// Assigned before loadPreferences runs at the end of the constructor, which reads from
        	// this field.
        	defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        	// The adapter stays registered here and on the account preferences until
        	// unregisterListeners detaches it.
        	defaultPrefs.registerOnSharedPreferenceChangeListener(this);
        }
        
        // Account prefs.
        if (accountPrefs == null) {
        	accountPrefs = context.getSharedPreferences("SnapticAccountPreferences", Context.MODE_PRIVATE);
        	accountPrefs.registerOnSharedPreferenceChangeListener(this);
        }
        
        if (accountManager == null) {
        	accountManager = AccountPrefs.from(context);
        }
        
        // Load preferences.
        loadPreferences();
    }
	
	public void unregisterListeners() {
		if (defaultPrefs != null) {
			defaultPrefs.unregisterOnSharedPreferenceChangeListener(this);
		}
		
		if (accountPrefs != null) {
			accountPrefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflated with attachToRoot false because the list attaches the returned view itself.
		View view = LayoutInflater.from(context).inflate(R.layout.nova_note_list_cell, parent, false);
		
		TextView noteHeadline = (TextView) view.findViewById(R.id.note_headline);
		TextView noteByline = (TextView) view.findViewById(R.id.note_byline);
		TextView noteDate = (TextView) view.findViewById(R.id.note_date);
		TextView authorPrefix = (TextView) view.findViewById(R.id.note_author_prefix);
		TextView noteAuthor = (TextView) view.findViewById(R.id.note_author);
		
		// Text sizes are scaled only here, from the layout's pixel sizes, so each new view is
		// scaled exactly once, e.g. a 14px headline with textScale 1.25 becomes 17.5px. bindView
		// does not rescale, so a recycled view keeps the scale that was in effect when it was
		// inflated.
		noteHeadline.setTextSize(TypedValue.COMPLEX_UNIT_PX, noteHeadline.getTextSize() * textScale);
		noteByline.setTextSize(TypedValue.COMPLEX_UNIT_PX, noteByline.getTextSize() * textScale);
		noteDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, noteDate.getTextSize() * textScale);
		authorPrefix.setTextSize(TypedValue.COMPLEX_UNIT_PX, authorPrefix.getTextSize() * textScale);
		noteAuthor.setTextSize(TypedValue.COMPLEX_UNIT_PX, noteAuthor.getTextSize() * textScale);
		
		return view;
	}
    
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		if (view == null || cursor == null) {
			return;
		}
		
		// Only _id, the position and the count come from the list cursor; every other value comes
		// from the per-row query below.
		long noteId = cursor.getLong(cursor.getColumnIndex("_id"));
		
		// With a single row both flags are true, so that cell gets endcap padding above and below.
		boolean isFirst = cursor.getPosition() == 0 ? true : false;
		boolean isLast = cursor.getPosition() == cursor.getCount() - 1 ? true : false;
		
		ViewGroup root = (ViewGroup) view.findViewById(R.id.note_list_item_root);
		root.setPadding(sidePadding, isFirst ? endcapPadding : innerPadding, sidePadding, isLast ? endcapPadding : innerPadding);
		
		// One provider query per bound row, on the note's id URI with the columns in
		// NoteList.noteColumns; the cursor is closed before bindView returns on both of its paths.
		Cursor noteCursor = context.getContentResolver().query(
				ContentUris.withAppendedId(NotesContract.NOTES_URI, noteId), 
				NoteList.noteColumns, 
				null, null, null);
		if (noteCursor != null) {	
			// When the query returns no row, the cursor is closed and the method returns without
			// changing the views.
			if (!noteCursor.moveToFirst()) {
				noteCursor.close();
				return;
			}
			
			int ownerColumn = noteCursor.getColumnIndex("owner");
			int ownerIdColumn = noteCursor.getColumnIndex("owner_id");
			
			int createdColumn = noteCursor.getColumnIndex("created");
			int timestampColumn = noteCursor.getColumnIndex("timestamp");
			
			int reminderColumn = noteCursor.getColumnIndex("reminder");
			
			int previewColumn = noteCursor.getColumnIndex("preview_text");
			
			int starredColumn = noteCursor.getColumnIndex("annotation_starred");
			
			int photoCountColumn = noteCursor.getColumnIndex("photo_count");
			int voiceCountColumn = noteCursor.getColumnIndex("voice_count");
			int fileCountColumn = noteCursor.getColumnIndex("file_count");
			int commentCountColumn = noteCursor.getColumnIndex("comment_count");
			int checkCountColumn = noteCursor.getColumnIndex("checkitem_count");
			int checkDoneColumn = noteCursor.getColumnIndex("completed_checkitem_count");
			
			int photoCreatedColumn = noteCursor.getColumnIndex("photo_created");
	        int voiceCreatedColumn = noteCursor.getColumnIndex("voice_created");
	        int fileCreatedColumn = noteCursor.getColumnIndex("file_created");
	        
	        int attachmentTypeColumn = noteCursor.getColumnIndex("file_mime");
	        int isNewColumn = noteCursor.getColumnIndex("is_new");
	        
	        View selector = view.findViewById(R.id.note_list_item_selector);
			FrameLayout iconFrame = (FrameLayout) view.findViewById(R.id.note_icon_frame);
			ThumbnailImageView noteIcon = (ThumbnailImageView) view.findViewById(R.id.note_icon);
			TextView noteHeadline = (TextView) view.findViewById(R.id.note_headline);
			TextView noteByline = (TextView) view.findViewById(R.id.note_byline);
			TextView noteDate = (TextView) view.findViewById(R.id.note_date);
			TextView authorPrefix = (TextView) view.findViewById(R.id.note_author_prefix);
			TextView noteAuthor = (TextView) view.findViewById(R.id.note_author);
			ImageView noteReminder = (ImageView) view.findViewById(R.id.note_reminder);
			ImageView noteAttachment = (ImageView) view.findViewById(R.id.note_attachment);
			ImageView noteComment = (ImageView) view.findViewById(R.id.note_comment);
			ImageView noteStar = (ImageView) view.findViewById(R.id.note_star);
			
			long ownerId = noteCursor.getLong(ownerIdColumn);
			String owner = noteCursor.getString(ownerColumn);
			// Decides both whether the author is hidden in bindAuthor and whether the star can
			// show in bindStar.
			boolean isSameUser = accountManager.isSameUser(ownerId, owner);
			
			long reminder = noteCursor.getLong(reminderColumn);
			
			long photoCreated = noteCursor.getLong(photoCreatedColumn);
			long voiceCreated = noteCursor.getLong(voiceCreatedColumn);
			long fileCreated = noteCursor.getLong(fileCreatedColumn);
			
			int checkCount = noteCursor.getInt(checkCountColumn);
			int checkDone = noteCursor.getInt(checkDoneColumn);
			
			// The type is computed once and shared by bindThumbnail, bindHeadline and
			// bindReminder, so the icon, the text and the reminder indicator agree.
			int noteType = determineNoteType(reminder, photoCreated, voiceCreated, fileCreated, checkCount);
			
			String attachmentType = noteCursor.getString(attachmentTypeColumn);
			// Any positive is_new value counts as new and switches the cell selector to its "new"
			// variant.
			boolean isNew = noteCursor.getInt(isNewColumn) > 0;
			
			int selectorRes = cellBackground(spaceBase, isNew);
			selector.setBackgroundResource(selectorRes);
			
			bindThumbnail(noteType, 
					noteId,
					noteCursor.getInt(photoCountColumn), 
					attachmentType,
					noteIcon, 
					iconFrame);
			
			bindHeadline(noteType, 
					noteCursor.getString(previewColumn), 
					reminder, 
					checkCount, 
					checkDone,
					noteHeadline, 
					noteByline);
			
			// Both times are passed; bindDate picks one according to the cached sort order.
			bindDate(noteCursor.getLong(createdColumn), noteCursor.getLong(timestampColumn), noteDate);
			
			bindAuthor(isSameUser, noteCursor.getString(ownerColumn), authorPrefix, noteAuthor);
			
			bindReminder(noteType, reminder, noteReminder);
			
			bindAttachment(noteCursor.getInt(photoCountColumn),
					noteCursor.getInt(voiceCountColumn),
					noteCursor.getInt(fileCountColumn),
					noteAttachment);
			
			bindComment(noteCursor.getInt(commentCountColumn), noteComment);
			
			bindStar(isSameUser, noteCursor.getInt(starredColumn) != 0, noteStar);
			
			bindRowState(isNew, root);
			
			noteCursor.close();
		}
	}
	
	/**
	 * Clears only the thumbnail cache; the cursor-replacement methods below clear it too.
	 */
	public void releaseThumbnails() {
		if (thumbnailLoader != null) {
			thumbnailLoader.clear();
		}
	}
	
	/**
	 * Linear scan from the first row comparing _id values; returns the position of the first
	 * match, or -1 when the cursor is null, empty or has no such id. The scan leaves the adapter's
	 * cursor on the match, or after the last row.
	 */
	public int findPosition(long noteId) {
		if (mCursor != null && mCursor.moveToFirst()) {
	        int columnIdId = mCursor.getColumnIndex("_id");
	        
	        do {
	            if (noteId == mCursor.getLong(columnIdId)) {
	                return mCursor.getPosition();
	            }
	        } while (mCursor.moveToNext());
	    }
		
		return -1;
	}
	
	/**
	 * Calls super.changeCursor directly, bypassing this class's changeCursor override, so
	 * spaceBase is not reset to -1; it is then set to the given value. The thumbnail cache is
	 * cleared first, as in the other replacement paths.
	 */
	public void changeCursorAndBase(Cursor cursor, int spaceBase) {
		if (thumbnailLoader != null) {
			thumbnailLoader.clear();
		}
		
		super.changeCursor(cursor);
		this.spaceBase = spaceBase;
	}
	
	@Override
	public Cursor swapCursor(Cursor cursor) {
		if (thumbnailLoader != null) {
			thumbnailLoader.clear();
		}
		
		// Swapping cursors drops back to -1, which cellBackground maps to the default selector
		// pair; changeCursorAndBase is the path that keeps a space background.
		spaceBase = -1;
		
		return super.swapCursor(cursor);
	}
	
	@Override
	public void changeCursor(Cursor cursor) {
		if (thumbnailLoader != null) {
			thumbnailLoader.clear();
		}
		
		// Reset before the super call, matching swapCursor, so the base is already -1 when the new
		// cursor is installed.
		spaceBase = -1;
		
		super.changeCursor(cursor);
	}
	
	/**
	 * Determines the type of the note, used for computed properties like the icon and header.
	 * 
	 * @param reminder	The reminder time.
	 * @param photoTime	The creation time of the photo.
	 * @param voiceTime	The creation time of the voice note.
	 * @param fileTime	The creation time of the file.
	 * @param checkCount	The number of checklist items.
	 * 
	 * @return The type of note.
	 */
	private int determineNoteType(long reminder, long photoTime, long voiceTime, long fileTime, int checkCount) {
		// The order of the checks sets precedence: any checklist item beats everything, then a
		// future reminder but only with no attachments, then the attachment kind with the earliest
		// creation time, where 0 means none. E.g. photo 500, voice 300, file 0: the photo test
		// fails on 500 < 300, the voice test passes, so TYPE_VOICE. A past reminder with no
		// attachments gives TYPE_GENERIC.
		if (checkCount > 0) {
			return TYPE_CHECK;
		} else if (reminder > System.currentTimeMillis() && photoTime == 0 && voiceTime == 0 && fileTime == 0) {
			return TYPE_REMINDER;
		} else if (photoTime > 0 && 
				(voiceTime == 0 || photoTime < voiceTime) && 
				(fileTime == 0 || photoTime < fileTime)) {
			return TYPE_PHOTO;
		} else if (voiceTime > 0 && 
				(photoTime == 0 || voiceTime < photoTime) && 
				(fileTime == 0 || voiceTime < fileTime)) {
			return TYPE_VOICE;
		} else if (fileTime > 0 && 
				(photoTime == 0 || fileTime < photoTime) && 
				(voiceTime == 0 || fileTime < voiceTime)) {
			return TYPE_FILE;
		} else {
			return TYPE_GENERIC;
		}
	}
	
	/**
	 * Binds the note icon view.
	 * 
	 * @param type	The type of note.
	 * @param noteId	The database id of the note.
	 * @param photoCount	The number of photos in a note.
	 * @param attachmentType	The MIME-type of the file.
	 * @param thumbnail	The ThumbnailImageView
	 * @param iconFrame	The FrameLayout.
	 */
	private void bindThumbnail(int type, 
			long noteId,
			int photoCount, 
			String attachmentType, 
			ThumbnailImageView thumbnail,
			FrameLayout iconFrame) {
		switch (type) {
		case TYPE_GENERIC:
			// Generic notes, and any unlisted type in the default branch, clear the bitmap, reset
			// the view and hide the icon frame.
			thumbnail.setImageBitmap(null);
			thumbnail.reset();
			iconFrame.setVisibility(View.GONE);
			
			break;
		case TYPE_REMINDER:
			thumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			thumbnail.setImageResource(R.drawable.ic_list_note_reminder);
			thumbnail.reset();
			
			iconFrame.setVisibility(View.VISIBLE);
			
			break;
		case TYPE_PHOTO:
			// Photo notes pass the note id, the view and its frame to the thumbnail cache; the
			// other branches set a resource icon directly and show the frame themselves.
			thumbnailLoader.loadThumbnail(noteId, thumbnail, iconFrame);
			
			break;
		case TYPE_VOICE:
			thumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			thumbnail.setImageResource(R.drawable.ic_list_note_voice);
			thumbnail.reset();
			
			iconFrame.setVisibility(View.VISIBLE);
			
			break;
		case TYPE_FILE:
			thumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			// File notes pick their icon from the attachment's MIME type through attachmentIcon.
			thumbnail.setImageResource(attachmentIcon(attachmentType));
			thumbnail.reset();
			
			iconFrame.setVisibility(View.VISIBLE);
			
			break;
		case TYPE_CHECK:
			thumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			thumbnail.setImageResource(R.drawable.ic_list_note_check);
			thumbnail.reset();
			
			iconFrame.setVisibility(View.VISIBLE);
			
			break;
		default:
			thumbnail.setImageBitmap(null);
			thumbnail.reset();
			iconFrame.setVisibility(View.GONE);
			
			break;
		}
	}

	/**
	 * Binds the note headline and byline.
	 * 
	 * @param type	The type of note.
	 * @param preview	The note preview.
	 * @param reminder	The reminder time.
	 * @param checkCount	The number of checklist items.
	 * @param checkDone	The number of checklist items checked.
	 * @param headline	The TextView headline.
	 * @param byline	The TextView byline.
	 */
	private void bindHeadline(int type, String preview, long reminder, int checkCount, int checkDone, TextView headline, TextView byline) {
		// Both views are cleared first because they are recycled; branches that set only the
		// headline would otherwise leave an old byline showing.
		headline.setText(null);
		byline.setText(null);
		
		switch (type) {
		case TYPE_PHOTO:
			if (preview != null && preview.length() != 0) {
				bindPreview(preview, headline, byline);
			} else {
				headline.setText(R.string.note_list_headline_photo_note);
			}
			break;
		case TYPE_VOICE:
			if (preview != null && preview.length() != 0) {
				bindPreview(preview, headline, byline);
			} else {
				headline.setText(R.string.note_list_headline_voice_note);
			}
			break;
		case TYPE_CHECK:
			// For checklists, the byline set below replaces any byline that bindPreview built from
			// extra preview lines.
			if (preview != null && preview.length() != 0) {
				bindPreview(preview, headline, byline);
			} else {
				headline.setText(R.string.checklist_default_title);
			}
			
			// All items done gives the complete text; e.g. 3 of 5 done gives the progress string
			// with 3 and 5, and 0 of 5 gives the plural item count for 5.
			if (checkDone == checkCount) {
				byline.setText(R.string.checklist_complete);
			} else if (checkDone > 0){
				byline.setText(mContext.getString(R.string.checklist_progress, checkDone, checkCount));
			} else {
				byline.setText(mContext.getResources().getQuantityString(R.plurals.checklist_item_count, checkCount, checkCount));
			}
			
			break;
		case TYPE_FILE:
			if (preview != null && preview.length() != 0) {
				bindPreview(preview, headline, byline);
			} else {
				headline.setText(R.string.note_list_headline_file_note);
			}
			break;
		case TYPE_REMINDER:
			// Reminder notes with no preview show a fixed headline and a byline containing the
			// reminder time formatted with both date and time.
			if (preview == null || preview.length() == 0) {
				headline.setText(R.string.note_list_headline_reminder_note);
				byline.setText(mContext.getString(R.string.note_list_byline_reminder_note, DateUtils.formatDateTime(mContext, reminder, 
						DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME)));
			} else {
				bindPreview(preview, headline, byline);
			}
			break;
		default:
			// Generic notes bind any non-null preview, even an empty one, which split turns into a
			// single empty headline.
			if (preview != null) {
				bindPreview(preview, headline, byline);
			}
			break;
		}
	}
	
	/**
	 * Binds the note date view.
	 * 
	 * @param created	The creation time of the note.
	 * @param modified	The modified time of the note.
	 * @param dateView	The TextView to bind.
	 */
	private void bindDate(long created, long modified, TextView dateView) {
		// Created-order sorting makes the row show the creation time; every other order, including
		// the default modified_desc, shows the modification time.
		if ("noteprefs_sort_order_created_asc".equals(sortOrder) || 
				"noteprefs_sort_order_created_desc".equals(sortOrder)) {
			modified = created;
		}
		
		// Now.
		Date now = new Date();
		// The note date.
		Date dateModified = new Date(modified);
		
		Calendar nowCalendar = Calendar.getInstance();
		nowCalendar.setTime(now);
		
		Calendar modCalendar = Calendar.getInstance();
		modCalendar.setTime(dateModified);
		
		int nowYear = nowCalendar.get(Calendar.YEAR);
		int modYear = modCalendar.get(Calendar.YEAR);
		
		DateFormat df = android.text.format.DateFormat.getDateFormat(mContext);
		String nowString = df.format(now);
		String modString = df.format(dateModified);

		// 1000 * 60 ms is one minute before now.
		long minuteAgo = now.getTime() - 1000 * 60;
		
		final String date;
		
		// Checked in order: within the last minute (or in the future) shows the just-now string;
		// the same locale short date as today shows the today string; the same calendar year shows
		// an abbreviated month and day without the year; anything older adds the year. E.g. a note
		// modified 30 seconds ago hits the first case even if that was before midnight.
		if (modified >= minuteAgo) {
			date = mContext.getString(R.string.note_date_just_now);
		} else if (nowString.equalsIgnoreCase(modString)) {
			date = mContext.getString(R.string.note_date_today);
		} else if (nowYear == modYear) {
			date = DateUtils.formatDateTime(mContext, modified, 
					DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
		} else {
			date = DateUtils.formatDateTime(mContext, modified, 
					DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
		}
		
		// Upper-cased in the default locale, so every label, month names included, shows in
		// capitals.
		dateView.setText(date.toUpperCase(Locale.getDefault()));
	}
	
	/**
	 * Binds the note author view.
	 * 
	 * @param isSameUser	If the author is the local user.
	 * @param owner	The owner of the note.
	 * @param authorPrefix	The prefix TextView.
	 * @param authorName	The name TextView.
	 */
	private void bindAuthor(boolean isSameUser, String owner, TextView authorPrefix, TextView authorName) {
		// The author shows only for notes owned by someone else, and only after account info has
		// been refreshed; the name text is set even while hidden.
		boolean hidden = isSameUser || !accountInfoRefreshed;
		
		authorName.setText(owner);
		
		authorPrefix.setVisibility(hidden ? View.GONE : View.VISIBLE);
		authorName.setVisibility(hidden ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * Binds the note reminder view.
	 */
	private void bindReminder(int type, long reminder, ImageView reminderView) {
		// Reminder-type notes already show the reminder icon as their thumbnail, so this indicator
		// appears only for other types whose reminder is still in the future.
		boolean showReminder = reminder > System.currentTimeMillis() && type != TYPE_REMINDER;
		
		reminderView.setVisibility(showReminder ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Binds the note attachment view.
	 */
	private void bindAttachment(int photoCount, int voiceCount, int fileCount, ImageView attachmentView) {
		int attachmentCount = photoCount + voiceCount + fileCount;
		
		// Shown only for two or more attachments in total, e.g. one photo gives 1 and stays
		// hidden, while one photo plus one voice note gives 2 and shows.
		attachmentView.setVisibility(attachmentCount > 1 ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Binds the note comments view.
	 */
	private void bindComment(int commentCount, ImageView commentView) {
		commentView.setVisibility(commentCount > 0 ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Binds a star to the row.
	 */
	private void bindStar(boolean isSameUser, boolean isStarred, ImageView commentView) {
		// The star shows only for the user's own starred notes; the starred flag on another
		// owner's note is ignored.
		commentView.setVisibility(isSameUser && isStarred ? View.VISIBLE : View.GONE);
	}
	
	private void bindRowState(boolean isNew, View root) {
	}
	
	/**
	 * Binds the note preview view.
	 * 
	 * @param preview	The note preview text.
	 * @param headline	The headline view.
	 * @param byline	The byline view.
	 */
	private void bindPreview(String preview, TextView headline, TextView byline) {
		// Splits on CRLF, CR or LF; String.split drops trailing empty strings, so a preview ending
		// in line breaks adds no empty byline parts.
		String[] lines = preview.split("\r\n|\r|\n");
		
		if (lines != null && lines.length > 0) {
			textBuilder.setLength(0);
			textBuilder.append(lines[0]);
			
			// E.g. a 200-char first line is cut to 128 chars and its 128th char becomes the
			// ellipsis, giving 127 chars of text plus the ellipsis.
			if (textBuilder.length() > MAX_TITLE_LENGTH) {
				textBuilder.setLength(MAX_TITLE_LENGTH);
				textBuilder.setCharAt(MAX_TITLE_LENGTH - 1, '\u2026');
			}
			
			headline.setText(textBuilder.toString());
			
			if (lines.length > 1) {
				textBuilder.setLength(0);
				
				// The remaining lines are joined with a space after each, so line breaks become
				// spaces and blank middle lines add extra spaces; with only one line the byline
				// keeps whatever the caller set.
				for (int i = 1; i < lines.length; i++) {
					textBuilder.append(lines[i]);
					textBuilder.append(' ');
				}
				
				if (textBuilder.length() > MAX_PREVIEW_LENGTH) {
					textBuilder.setLength(MAX_PREVIEW_LENGTH);
					textBuilder.setCharAt(MAX_PREVIEW_LENGTH - 1, '\u2026');
				}
				
				// trim removes the space left after the last joined line; truncation happens
				// before the trim.
				byline.setText(textBuilder.toString().trim());
			}
		}
	}
	
	/**
	 * Returns the resource id of a MIME-type's icon.
	 */
	private int attachmentIcon(String attachmentType) {
		int icon = R.drawable.attachment_unknown;
		
		// Matches exact MIME strings except audio, which accepts any "audio/" prefix; unmatched
		// types keep the unknown icon. The argument is dereferenced, so it must be non-null, and
		// only file-type notes reach here.
		if (attachmentType.startsWith("audio/") || attachmentType.equals("application/ogg")) {
			icon = R.drawable.attachment_audio;
		} else if (attachmentType.equals("application/pdf")) {
			icon = R.drawable.attachment_pdf;
		} else if (attachmentType.equals("text/plain")) {
			icon = R.drawable.attachment_txt;
		} else if (attachmentType.equals("application/rtf") || attachmentType.equals("text/rtf") || attachmentType.equals("text/richtext")) {
			icon = R.drawable.attachment_rtf;
		} else if (attachmentType.equals("text/csv")) {
			icon = R.drawable.attachment_csv;
		} else if (attachmentType.equals("application/msword") || 
				attachmentType.equals("application/vnd.ms-word") || 
				attachmentType.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {
			icon = R.drawable.attachment_doc;
		} else if (attachmentType.equals("application/msexcel") || 
				attachmentType.equals("application/vnd.ms-excel") || 
				attachmentType.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
			icon = R.drawable.attachment_xls;
		} else if (attachmentType.equals("application/mspowerpoint") || 
				attachmentType.equals("application/vnd.ms-powerpoint") || 
				attachmentType.equals("application/vnd.openxmlformats-officedocument.presentationml.presentation")) {
			icon = R.drawable.attachment_ppt;
		}
		
		return icon;
	}

	/**
	 * Maps the space gradient drawable id to that space's cell selector, with a "new" variant for
	 * each; -1 or any other id falls through to the default pair.
	 */
	private int cellBackground(int spaceBase, boolean isNew) {
		final int resId;
		
		switch (spaceBase) {
        case R.drawable.nova_space_gradient_base_0:
            resId = isNew ? R.drawable.nova_note_list_cell_base_0_selector_new : R.drawable.nova_note_list_cell_base_0_selector;
        	break;
        case R.drawable.nova_space_gradient_base_1:
        	resId = isNew ? R.drawable.nova_note_list_cell_base_1_selector_new : R.drawable.nova_note_list_cell_base_1_selector;
        	break;
        case R.drawable.nova_space_gradient_base_2:
        	resId = isNew ? R.drawable.nova_note_list_cell_base_2_selector_new : R.drawable.nova_note_list_cell_base_2_selector;
        	break;
        case R.drawable.nova_space_gradient_base_3:
        	resId = isNew ? R.drawable.nova_note_list_cell_base_3_selector_new : R.drawable.nova_note_list_cell_base_3_selector;
        	break;
        case R.drawable.nova_space_gradient_base_4:
        	resId = isNew ? R.drawable.nova_note_list_cell_base_4_selector_new : R.drawable.nova_note_list_cell_base_4_selector;
        	break;
        case R.drawable.nova_space_gradient_base_5:
        	resId = isNew ? R.drawable.nova_note_list_cell_base_5_selector_new : R.drawable.nova_note_list_cell_base_5_selector;
        	break;
        default:
        	resId = isNew ? R.drawable.nova_note_list_cell_all_notes_selector_new : R.drawable.nova_note_list_cell_all_notes_selector;
        	break;
        }
		
		return resId;
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Compared by reference against the two instances fetched in the constructor: the default
		// preferences reload the cached settings and the account preferences reload the account
		// manager.
		if (sharedPreferences == defaultPrefs) {
			loadPreferences();
		} else if (sharedPreferences == accountPrefs) {
			accountManager.loadPreferences();
		}
	}
	
	/**
	 * Called from the constructor and on every change to the default preferences, whatever the
	 * key; the sort order falls back to modified_desc when unset.
	 */
	private void loadPreferences() {
		// Check if we updated our account info.
		// Until then, note authors stay hidden.
        accountInfoRefreshed = defaultPrefs.getBoolean("ACCOUNT_INFO_REFRESHED", false);
        
        // Sort order.
        sortOrder = defaultPrefs.getString(NotePreferencesController.KEY_SORT_ORDER, "noteprefs_sort_order_modified_desc");
        
        // Text size.
        textScale = NotePreferencesController.getTextScale(mContext);
	}
}
