/*
 * Shows one note attachment as a captioned file-type icon with delete, share and export buttons,
 * filled in after a background lookup. init() stores the note and media ids and starts
 * SetAttachmentData, which reads the note's owner and the media row off the UI thread.
 * onPostExecute then sets the caption and icon from that row, wires every click listener, and
 * shows or hides the whole container. init() must run before the view shows anything, because the
 * listeners, the tracker and the storage path are set only there. mIsVoice and mIsMine decide the
 * caption format, the icon family and which dialog each button opens.
 */
package com.lorrebex.widget;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrebex.account.CatchAccountPrefs;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.obnonor.notes.CacheCopier;
import com.obnonor.notes.Notes;
import com.obnonor.notes.R;
import com.obnonor.notes.fragment.CatchDialogFragment;
import com.obnonor.util.AttachmentExportTask;
import com.obnonor.util.FileUtils;

import java.io.File;

/**
 * View that represents a media attachment of a note
 * 
 * 
 */
public class AttachmentView extends LinearLayout {
	/**
	 * Numeric date only; the time part is formatted separately with mTimeFlags and joined by a
	 * string resource.
	 */
	private static final int mDateFlags = DateUtils.FORMAT_SHOW_DATE
			| DateUtils.FORMAT_NUMERIC_DATE;

	/**
	 * Supplies the support FragmentManager for the delete and share dialogs, so it must be set by
	 * init() before a button is tapped.
	 */
	private FragmentActivity mActivity;

	private long mNoteId;
	private long mMediaId;
	private boolean mIsVoice = false;
	/**
	 * Stays false until the background task resolves ownership; it selects the share dialog type.
	 */
	private boolean mIsMine = false;
	/**
	 * Compared as a prefix of the attachment path to tell files on external media apart from other
	 * missing files.
	 */
	private String mExternalStoragePath;
	/**
	 * Gains FORMAT_24HOUR in setupViews when the system clock uses 24-hour time.
	 */
	private int mTimeFlags = DateUtils.FORMAT_SHOW_TIME;

	private LinearLayout mContainer;

	private LayoutInflater mInflater;

	private TextView mAttachment;
	private ImageButton mButtonDelete;
	private ImageButton mButtonShare;
	private ImageButton mButtonExport;

	/**
	 * Both the tracker and the page may be null, in which case trackEvent records nothing; the
	 * page is used as the event category.
	 */
	private GoogleAnalyticsTracker mTracker;
	private String mTrackerPage;

	/**
	 * Availability states used only inside getAttachmentIconDrawable to pick the normal, alert or
	 * missing variant of an icon.
	 */
	private static final int ATTACHMENT_EXISTS = 0;
	private static final int ATTACHMENT_OFFLINE = 1;
	private static final int ATTACHMENT_MISSING = 2;

	public AttachmentView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setupViews();
	}

	public AttachmentView(Context context) {
		super(context);

		setupViews();
	}

	/**
	 * Runs from both constructors, so the child views exist before init() or any listener refers
	 * to them.
	 */
	private void setupViews() {
		setGravity(Gravity.CENTER);

		mInflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		// inflate attachment view
		mContainer = (LinearLayout) mInflater.inflate(
				R.layout.attachment_item, null);
		mAttachment = (TextView) mContainer
				.findViewById(R.id.attachment_filename);
		mButtonDelete = (ImageButton) mContainer
				.findViewById(R.id.attachment_delete);
		mButtonShare = (ImageButton) mContainer
				.findViewById(R.id.attachment_share);
		mButtonExport = (ImageButton) mContainer
				.findViewById(R.id.attachment_export);
		addView(mContainer);

		// The listener removes itself on its first call, so it runs once, after this view has a
		// measured width.
		mContainer.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						mContainer.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);

						// getWidth() is this outer view's width, so a 480-pixel-wide
						// AttachmentView gives the item a minimum of 240 pixels.
						mContainer.setMinimumWidth(getWidth() / 2);
						mContainer.requestLayout();
					}
				});

		if (DateFormat.is24HourFormat(getContext())) {
			mTimeFlags = mTimeFlags | DateUtils.FORMAT_24HOUR;
		}
	}

	/**
	 * init AttachmentView
	 * 
	 * @param activity
	 * @param note_id
	 * @param media_id
	 * @param voice_hint
	 */
	public void init(FragmentActivity activity, long note_id, long media_id,
			boolean voice_hint, GoogleAnalyticsTracker tracker, String page) {
		// Stores everything the click listeners read later, then starts the lookup; the view stays
		// as inflated until the task finishes.
		this.mActivity = activity;
		this.mNoteId = note_id;
		this.mMediaId = media_id;
		this.mIsVoice = voice_hint;
		this.mTracker = tracker;
		this.mTrackerPage = page;

		File ext_dir = FileUtils.getExternalMediaDir(getContext());
		// A fixed non-path text stands in when no external media directory is found, so the prefix
		// check in getAttachmentIconDrawable still has a non-null string to compare.
		mExternalStoragePath = (ext_dir != null) ? ext_dir.getPath()
				: "could_not_locate_external_media_dir";

		// Passes the ids as Long arguments; doInBackground reads them as args[0] for the note and
		// args[1] for the media.
		new SetAttachmentData().execute(mNoteId, mMediaId);
	}

	/**
	 * tracking with GA, using mTrackerPage as category
	 * 
	 * @param action
	 * @param label
	 * @param value
	 */
	private void trackEvent(String action, String label, int value) {
		if (mTracker != null && mTrackerPage != null) {
			mTracker.trackEvent(mTrackerPage, action, label, value);
		}
	}

	/**
	 * lookup the attachment icon to diplay based on file type and location on
	 * file system
	 * 
	 * @param source
	 *            path of the attached file
	 * 
	 * @param type
	 *            mime type
	 * 
	 * @return Drawable resource id for attachemnt
	 */
	private int getAttachmentIconDrawable(String source, String type) {
		// Stays the generic icon if anything below throws before id is reassigned.
		int id = R.drawable.attachment_unknown;

		try {
			// A missing file counts as MISSING or OFFLINE only when its path lies under
			// mExternalStoragePath; a missing file elsewhere still gets the normal icon.
			int attachment_state = ATTACHMENT_EXISTS;

			if (source != null) {
				final File file = new File(source);

				if (file != null && !file.exists()) {
					// Example: a missing file under the external path with storage mounted gives
					// MISSING, because the file really is gone; with storage unmounted it gives
					// OFFLINE, because the card may only be absent.
					if (source.startsWith(mExternalStoragePath)) {
						String state = Environment.getExternalStorageState();
						attachment_state = (state
								.equals(Environment.MEDIA_MOUNTED)) ? ATTACHMENT_MISSING
								: ATTACHMENT_OFFLINE;
					}
				}
			}

			// mIsVoice forces the audio icons whatever the mime type, but type.startsWith runs
			// first, so a null type throws even for a voice item.
			if (type.startsWith("audio/") || type.equals("application/ogg")
					|| mIsVoice) {
				switch (attachment_state) {
				case ATTACHMENT_OFFLINE:
					id = R.drawable.attachment_audio_sd_alert;
					break;
				case ATTACHMENT_MISSING:
					id = R.drawable.attachment_audio_sd_missing;
					break;
				default:
					id = R.drawable.attachment_audio;
				}
			} else if (type.equals("application/pdf")) {
				switch (attachment_state) {
				case ATTACHMENT_OFFLINE:
					id = R.drawable.attachment_pdf_sd_alert;
					break;
				case ATTACHMENT_MISSING:
					id = R.drawable.attachment_pdf_sd_missing;
					break;
				default:
					id = R.drawable.attachment_pdf;
				}
			} else if (type.equals("text/plain")) {
				switch (attachment_state) {
				case ATTACHMENT_OFFLINE:
					id = R.drawable.attachment_txt_sd_alert;
					break;
				case ATTACHMENT_MISSING:
					id = R.drawable.attachment_txt_sd_missing;
					break;
				default:
					id = R.drawable.attachment_txt;
				}
			} else if (type.equals("application/rtf")
					|| type.equals("text/rtf")
					|| type.equals("text/richtext")) {
				switch (attachment_state) {
				case ATTACHMENT_OFFLINE:
					id = R.drawable.attachment_rtf_sd_alert;
					break;
				case ATTACHMENT_MISSING:
					id = R.drawable.attachment_rtf_sd_missing;
					break;
				default:
					id = R.drawable.attachment_rtf;
				}
			} else if (type.equals("text/csv")) {
				switch (attachment_state) {
				case ATTACHMENT_OFFLINE:
					id = R.drawable.attachment_csv_sd_alert;
					break;
				case ATTACHMENT_MISSING:
					id = R.drawable.attachment_csv_sd_missing;
					break;
				default:
					id = R.drawable.attachment_csv;
				}
			} else if (type.equals("application/msword")
					|| type.equals("application/vnd.ms-word")
					|| type.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {
				switch (attachment_state) {
				case ATTACHMENT_OFFLINE:
					id = R.drawable.attachment_doc_sd_alert;
					break;
				case ATTACHMENT_MISSING:
					id = R.drawable.attachment_doc_sd_missing;
					break;
				default:
					id = R.drawable.attachment_doc;
				}
			} else if (type.equals("application/msexcel")
					|| type.equals("application/vnd.ms-excel")
					|| type.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
				switch (attachment_state) {
				case ATTACHMENT_OFFLINE:
					id = R.drawable.attachment_xls_sd_alert;
					break;
				case ATTACHMENT_MISSING:
					id = R.drawable.attachment_xls_sd_missing;
					break;
				default:
					id = R.drawable.attachment_xls;
				}
			} else if (type.equals("application/mspowerpoint")
					|| type.equals("application/vnd.ms-powerpoint")
					|| type.equals("application/vnd.openxmlformats-officedocument.presentationml.presentation")) {
				switch (attachment_state) {
				case ATTACHMENT_OFFLINE:
					id = R.drawable.attachment_ppt_sd_alert;
					break;
				case ATTACHMENT_MISSING:
					id = R.drawable.attachment_ppt_sd_missing;
					break;
				default:
					id = R.drawable.attachment_ppt;
				}
			} else {
				switch (attachment_state) {
				case ATTACHMENT_OFFLINE:
					id = R.drawable.attachment_unknown_sd_alert;
					break;
				case ATTACHMENT_MISSING:
					id = R.drawable.attachment_unknown_sd_missing;
					break;
				default:
					id = R.drawable.attachment_unknown;
				}
			}
		} catch (Exception e) {
			// don't crash on a null mime type
		}

		// Returns a drawable resource id, which onPostExecute places above the caption.
		return id;
	}

	/**
	 * Does the database work in doInBackground and all view updates in onPostExecute on the UI
	 * thread.
	 */
	private class SetAttachmentData extends AsyncTask<Long, Void, Cursor> {

		@Override
		protected Cursor doInBackground(Long... args) {
			Cursor media = null;

			long note_id = args[0].longValue();
			long media_id = args[1].longValue();

			// A negative id, or a note that cannot be found, yields a null cursor, and
			// onPostExecute then hides the container.
			if (note_id >= 0l && media_id >= 0l) {

				Cursor note = Notes.queryNote(getContext(), note_id);

				if (note == null) {
					return null;
				}

				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getContext());

				final CatchAccountPrefs acct = CatchAccountPrefs
						.getInstance(getContext());

				final String owner = note.getString(note
						.getColumnIndex("owner"));
				// Ownership is assumed until account info has been refreshed, so the owner-only
				// share dialog is offered before the account data is known.
				mIsMine = acct.isMine(owner)
						|| !prefs.getBoolean("ACCOUNT_INFO_REFRESHED", false);

				// Only the owner column is needed, so the note cursor is closed before the media
				// query.
				note.close();

				media = Notes.queryMedia(getContext(), media_id);
			}

			return media;
		}

		@Override
		protected void onPostExecute(Cursor media) {
			super.onPostExecute(media);

			if (media != null) {
				final String filename = media.getString(media
						.getColumnIndex("filename"));
				final String source = media.getString(media
						.getColumnIndex("media_original"));
				final String type = media.getString(media
						.getColumnIndex("media_mime_type"));
				final long timestamp = media.getLong(media
						.getColumnIndex("media_created_at"));

				// All columns are copied into finals first, so the cursor can close here while the
				// listeners keep using the values.
				media.close();

				String caption = filename;
				// Voice items show the creation date and time instead of a filename; other items
				// show the filename.
				if (mIsVoice) {
					final String date = DateUtils.formatDateTime(
							getContext(), timestamp, mDateFlags);

					final String time = DateUtils.formatDateTime(getContext(),
							timestamp, mTimeFlags);

					// use localized 'at' concatenation
					caption = getContext().getString(
							R.string.voice_item_text, date, time);
				}
				mAttachment.setText(caption);

				int id = getAttachmentIconDrawable(source, type);

				// set image above filename
				mAttachment.setCompoundDrawablesWithIntrinsicBounds(0, id, 0, 0);

				// View onClick -> Open
				mAttachment.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Nothing opens when the path or type is null or the file no longer
						// exists, but the view event is still tracked below.
						if (source != null && type != null) {
							final File file = new File(source);

							if (file != null && file.exists()) {
								Intent open = new Intent(Intent.ACTION_VIEW);

								open.setDataAndType(Uri.fromFile(file), type);

								// If file resides in cache, copy to external
								// storage
								if (!source.startsWith(Environment
										.getExternalStorageDirectory()
										.getPath())) {
									// For a file outside external storage, CacheCopier receives
									// the ready-made view intent as an extra instead of it being
									// started directly.
									Intent copier = new Intent(getContext(),
											CacheCopier.class);

									copier.putExtra(
											"com.obnonor.notes.CacheCopier.EXTRA_INTENT",
											open);

									getContext().startActivity(copier);
								} else {
									// A toast replaces the crash that ActivityNotFoundException
									// would cause when no installed app handles the mime type.
									try {
										getContext().startActivity(open);
									} catch (ActivityNotFoundException e) {
										Toast.makeText(
												getContext(),
												R.string.toast_no_activity_found,
												Toast.LENGTH_SHORT).show();
									}
								}
							}
						}

						trackEvent("AttachmentItem", "View", 0);
					}
				});

				// Delete Button onClick -> Delete dialog
				mButtonDelete.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						// The dialog type is 19 for voice and 20 otherwise; only the media id goes
						// into the arguments.
						int dtype = (mIsVoice) ? 19 : 20;

						CatchDialogFragment dialog = CatchDialogFragment
								.newInstance(dtype);

						dialog.getArguments().putLong("media_id", mMediaId);
						dialog.show(mActivity.getSupportFragmentManager(),
								"dialog");

						trackEvent("AttachmentItem", "Delete", 0);
					}
				});

				// Share Button onClick -> Share via/Upload dialog
				mButtonShare.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The dialog type depends on mIsMine, as set by the background task: 14
						// when it is true, 16 otherwise.
						int dtype = (mIsMine) ? 14 : 16;

						CatchDialogFragment dialog = CatchDialogFragment
								.newInstance(dtype);

						dialog.getArguments().putLong("note_id", mNoteId);
						dialog.getArguments().putLong("media_id", mMediaId);
						// 1 = voice, 2 = image
						dialog.getArguments().putInt("share_inclination",
								(mIsVoice) ? 1 : 2);
						dialog.show(mActivity.getSupportFragmentManager(),
								"dialog");

						trackEvent("AttachmentItem", "Share", 0);
					}
				});

				// Export Button onClick -> export this attachment
				mButtonExport.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Export uses only the media id; the cursor values are not passed on.
						AttachmentExportTask.createForAttachment(getContext(), mMediaId);

						trackEvent("AttachmentItem", "Export", 0);
					}
				});

				// The container becomes visible only after every listener is in place.
				mContainer.setVisibility(View.VISIBLE);
			} else {
				// A null cursor hides the whole item, so a note or media row that could not be
				// loaded takes up no space.
				mContainer.setVisibility(View.GONE);
			}
		}
	}
}
