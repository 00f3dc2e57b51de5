/*
 * Shows one note read-only: five cursor loaders keyed by mID fetch the note row, its images, voice
 * recordings, attachments and comments, and onLoadFinished routes each cursor to a setter that
 * fills or hides its section. mID must come from newInstance or saved state before
 * onActivityCreated; at -1 no loader starts. Between onResume and onPause a broadcast receiver
 * restarts every loader when the sync-state extra arrives as false, and a preference listener
 * reapplies font sizes. A geotagged note's place name is resolved by a background AsyncTask and
 * cached in mResolvedLocation across state saves.
 */
package com.obnonor.notes.fragment;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrebex.account.CatchAccountPrefs;
import com.lorrebex.widget.AttachmentView;
import com.lorrebex.widget.CommentView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.obnonor.notes.Notes;
import com.obnonor.notes.NotesApplication;
import com.obnonor.notes.R;
import com.obnonor.notes.adapter.PhotoGalleryAdapter;
import com.obnonor.notes.provider.NotePad;
import com.obnonor.util.AttachmentExportTask;
import com.obnonor.util.LocationTracker;
import com.obnonor.util.TagUtil;
import com.obnonor.util.TextUtil;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class NoteViewFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor>,
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Loader ids, also used as the switch keys in onCreateLoader, onLoadFinished and
	 * onLoaderReset, so each value must stay distinct.
	 */
	private static final int LOADER_NOTE = 0;
	private static final int LOADER_IMAGES = 1;
	private static final int LOADER_RECORDINGS = 2;
	private static final int LOADER_ATTACHMENTS = 3;
	private static final int LOADER_COMMENTS = 4;

	/**
	 * Message code for mHandler; onSharedPreferenceChanged posts it instead of calling
	 * setFontSizes directly, so the sizes are reapplied when the handler processes the message.
	 */
	private static final int SET_FONT_SIZES = 0;

	public static final String TAG = "NoteViewFragment";

	/**
	 * Set in onActivityCreated from whether the activity layout contains notes_pane_2; it picks
	 * the empty-note behaviour in setNoteData and the tag link scheme.
	 */
	private boolean mDualPane;
	
	private RelativeLayout mNoteContainer;
	
	private TextView mViewDate;
	private TextView mViewText;
	private Gallery mViewImages;
	private LinearLayout mViewVoice;
	private LinearLayout mViewAttachments;
	private RelativeLayout mViewComments;
	private TextView mViewReminder;
	private TextView mViewLocation;
	private TextView mViewShared;
	private CheckBox mViewCbStar;
	
	/**
	 * Set on each note load: true when either coordinate is non-zero, reset by clearNoteViews.
	 */
	public boolean mHasGeotag = false;
	public String mShareMode = "";
	public boolean mHasReminder = false;

	/**
	 * -1 means no note; newInstance assigns it and onActivityCreated restores it from saved state.
	 */
	private long mID = -1;
	/**
	 * Consumed once by setImageData and reset to -1, so later image reloads keep the user's
	 * gallery position; it is not written to saved state.
	 */
	private long mInitialImageID = -1;
	
	/**
	 * Cached place name; while non-null, setNoteData shows it instead of starting a new lookup.
	 * Saved and restored with the instance state.
	 */
	public String mResolvedLocation = null;
	/**
	 * Set by a lookup that produced nothing; later note loads then show the failure text without
	 * retrying. Only a successful lookup clears it, and it is not saved in instance state.
	 */
	private boolean mLocationLookupFailed = false;
	/**
	 * Built in setNoteData from the note text and coordinates; used as the link target and by the
	 * location click handler.
	 */
	private Uri mGeoUri = null;

	private SharedPreferences mPrefs;
	/**
	 * Registered in onResume and unregistered in onPause, so it only receives broadcasts while the
	 * fragment is resumed.
	 */
	private SyncStateReceiver ssr = new SyncStateReceiver();
	private IntentFilter ssrFilter = new IntentFilter(
			"com.obnonor.intent.action.SYNC_STATE");
	/**
	 * When set, each note load or clear calls the activity's onPrepareOptionsMenu with it, so the
	 * menu can read the freshly set public fields.
	 */
	private Menu mParentOptionsMenu = null;
	
	/**
	 * Body text size in sp from preferences; mTextSubSize is derived from it in setFontSizes.
	 */
	private float mTextSize;
	private float mTextSubSize;
	
	/**
	 * Decides which share dialog opens and whether the star checkbox is enabled; recomputed on
	 * each note load.
	 */
	public boolean mIsMine = false;
	
	private GoogleAnalyticsTracker mTracker;

	/**
	 * Only SET_FONT_SIZES is handled here; any other code goes to the default Handler behaviour.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SET_FONT_SIZES:
					setFontSizes();
					break;
				default:
					super.handleMessage(msg);
			}
		}
	};
	
	/**
	 * The ids are written straight into fields, not an arguments bundle; mID survives recreation
	 * only through onSaveInstanceState.
	 */
	public static NoteViewFragment newInstance(long id, long image_id) {
		NoteViewFragment noteView = new NoteViewFragment();
		noteView.mID = id;
		noteView.mInitialImageID = image_id;
		return noteView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// mPrefs must be set before setFontSizes, which reads it; the views it sizes already exist
		// because onCreateView runs before onActivityCreated.
		mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		mPrefs.registerOnSharedPreferenceChangeListener(this);
		setFontSizes();

		// Saved state overrides the id from newInstance; the keys must match those written in
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			mID = savedInstanceState.getLong("mID");
			mResolvedLocation = savedInstanceState.getString("mResolvedLocation");
			mGeoUri = savedInstanceState.getParcelable("mGeoUri");
		}

		// Loaders start only for a real note id; with no note the menu is still refreshed so it
		// can reflect the empty state.
		if (mID > -1) {
			getLoaderManager().initLoader(LOADER_NOTE, null, this);
			getLoaderManager().initLoader(LOADER_IMAGES, null, this);
			getLoaderManager().initLoader(LOADER_RECORDINGS, null, this);
			getLoaderManager().initLoader(LOADER_ATTACHMENTS, null, this);
			getLoaderManager().initLoader(LOADER_COMMENTS, null, this);
		} else if (mParentOptionsMenu != null) {
			getActivity().onPrepareOptionsMenu(mParentOptionsMenu);
		}

		mDualPane = getActivity().findViewById(R.id.notes_pane_2) != null;

		// Analytics
		mTracker = GoogleAnalyticsTracker.getInstance();
		// The page view is recorded before start is called on the tracker with the app's code and
		// the dispatch interval.
		mTracker.trackPageView("/NoteViewFragment");
	    mTracker.start(getString(R.string.google_analytics_code),
	    		NotesApplication.TRACKER_DISPATCH_INTERVAL, getActivity());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		getActivity().registerReceiver(ssr, ssrFilter);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the three values onActivityCreated reads back under the same keys.
		outState.putLong("mID", mID);
		outState.putString("mResolvedLocation", mResolvedLocation);
		outState.putParcelable("mGeoUri", mGeoUri);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(ssr);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Both may be null if onActivityCreated never ran for this instance.
		if (mTracker != null) {
	    	mTracker.stop();
	    }

	    if (mPrefs != null) {
	    	mPrefs.unregisterOnSharedPreferenceChangeListener(this);
	    }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.note, container, false);

		mViewDate = (TextView) view.findViewById(R.id.note_date_text);
		mNoteContainer = (RelativeLayout) view.findViewById(R.id.note_container);
		mViewText = (TextView) view.findViewById(R.id.note_text);
		mViewImages = (Gallery) view.findViewById(R.id.note_images);
		mViewVoice = (LinearLayout) view.findViewById(R.id.note_voice_recordings);
		mViewAttachments = (LinearLayout) view.findViewById(R.id.note_attachments);
		mViewComments = (RelativeLayout) view.findViewById(R.id.note_comments);
		mViewReminder = (TextView) view.findViewById(R.id.note_reminder_text);
		mViewLocation = (TextView) view.findViewById(R.id.note_geotag_text);
		mViewShared = (TextView) view.findViewById(R.id.note_shared_text);
		mViewCbStar = (CheckBox) view.findViewById(R.id.star);
		
		// Clicks open a map chooser only once a geotag has produced mGeoUri; otherwise they do
		// nothing.
		mViewLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mGeoUri != null) {
					Intent mapIntent = new Intent(Intent.ACTION_VIEW, mGeoUri);
					getActivity().startActivity(Intent.createChooser(mapIntent,
							getActivity().getString(R.string.menu_item_map_label)));
					mTracker.trackEvent("NoteViewFragment", "LocationLink", "Clicked", 0);
				}				
			}
		});

		mViewImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The gallery's item id is the image row id from the loader cursor, passed
				// straight to the image viewer.
				Notes.viewImage(getActivity(), id);
				mTracker.trackEvent("NoteViewFragment", "ImageGallery", "Clicked", 0);
			}
		});

		// Both views share onCreateContextMenu, which tells them apart by identity to inflate the
		// right menu.
		registerForContextMenu(mViewText);
		registerForContextMenu(mViewImages);
		
		return view;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		if (v == mViewImages) {
			getActivity().getMenuInflater().inflate(
					R.menu.note_view_image_context_menu, menu);
			menu.setHeaderTitle(R.string.longpress_image_dialog_title);
		} else if (v == mViewText) {
			getActivity().getMenuInflater().inflate(
					R.menu.note_view_text_context_menu, menu);
			menu.setHeaderTitle(R.string.longpress_dialog_title);
		}
		// Stores this fragment's tag on the host activity when it is a Notes activity.
		if (getActivity() instanceof Notes) {
			((Notes)getActivity()).mLastFragmentCreatingContextMenu = getTag();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Stays -1 when the menu info is not an AdapterContextMenuInfo, as with the text view's
		// menu; only the image items use it.
		long id = -1;
		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			id = info.id;
		} catch (ClassCastException cce) {
			// NOP
		} catch (NullPointerException npe) {
			// NOP
		}

		switch (item.getItemId()) {
			case R.id.menu_item_copy:
				Notes.copyText(getActivity(), mID);
				mTracker.trackEvent("NoteViewFragment", "ContextMenu", "CopyText", 0);
				return true;
			case R.id.menu_item_pin:
				Notes.pinOrUnpinNote(getActivity(), mID, true);
				mTracker.trackEvent("NoteViewFragment", "ContextMenu", "Pin", 0);
				return true;
			case R.id.menu_item_view_image:
				Notes.viewImage(getActivity(), id);
				mTracker.trackEvent("NoteViewFragment", "ContextMenu", "ViewImage", 0);
				return true;
			case R.id.menu_item_share_image:
				// The dialog kind passed to newInstance depends on mIsMine; note id, media id and
				// an inclination of 0 travel in the dialog's arguments.
				CatchDialogFragment shareImage = CatchDialogFragment.newInstance(mIsMine ? 14 : 16);
				shareImage.getArguments().putLong("note_id", mID);
				shareImage.getArguments().putLong("media_id", id);
				shareImage.getArguments().putInt("share_inclination", 0);
				shareImage.show(getFragmentManager(), "dialog");
				
				mTracker.trackEvent("NoteViewFragment", "ContextMenu", "ShareImage", 0);
				return true;
			case R.id.menu_item_export_image:
				AttachmentExportTask.createForAttachment(getActivity(), id);
				mTracker.trackEvent("NoteViewFragment", "ContextMenu", "ExportImage", 0);
				return true;
			case R.id.menu_item_delete_image:
				CatchDialogFragment deleteImage = CatchDialogFragment.newInstance(18);
				deleteImage.getArguments().putLong("media_id", id);
				deleteImage.show(getFragmentManager(), "dialog");
				mTracker.trackEvent("NoteViewFragment", "ContextMenu", "DeleteImage", 0);
				return true;
		}
		// Items not handled above go to the default implementation.
		return super.onContextItemSelected(item);
	}
	
	public long getShownNoteId() {
		return mID;
	}
	
	public void setParentOptionsMenu(Menu menu) {
		mParentOptionsMenu = menu;
	}
	
	/**
	 * Fills the note views from the first row of the note cursor, or clears them when no row came
	 * back. It also refreshes the public fields mShareMode, mIsMine, mHasReminder and mHasGeotag.
	 */
	private void setNoteData(Cursor data) {
		// No row: in dual pane the views are just cleared; in single pane the note is queried
		// again, and if it is gone the activity is finished, otherwise the views are cleared. That
		// cursor is closed either way.
		if ((data == null || data.isClosed() || data.getCount() == 0) && getActivity() != null) {
			if (mDualPane) {
				clearNoteViews();
			} else {
				Cursor thisNote = Notes.queryNote(getActivity(), mID);
				if (thisNote == null || thisNote.getCount() == 0) {
					getActivity().finish();
				} else {
					clearNoteViews();
				}
				if (thisNote != null) {
					thisNote.close();
				}
			}
		} else {
			if (mParentOptionsMenu != null) {
				getActivity().onPrepareOptionsMenu(mParentOptionsMenu);
			}
	
			// Only the first row is read.
			data.moveToFirst();
	
			String author = data.getString(data.getColumnIndex("owner"));
			mShareMode = data.getString(data.getColumnIndex("note_mode"));
			String string = data.getString(data.getColumnIndex("text"));
			long created = data.getLong(data.getColumnIndex("created"));
			long timestamp = data.getLong(data.getColumnIndex("timestamp"));
			long reminder_time = data.getLong(data.getColumnIndex("reminder"));
			double latitude = data.getDouble(data.getColumnIndex("latitude"));
			double longitude = data.getDouble(data.getColumnIndex("longitude"));
			boolean starred = data.getInt(data.getColumnIndex("annotation_starred")) == 1;
			
			final boolean mIsShared = "shared".equals(mShareMode) ||
					"public".equals(mShareMode);
	
			CatchAccountPrefs accountPrefs = CatchAccountPrefs.getInstance(getActivity());
			// Counts the note as the user's own when the owner matches the account, or while
			// ACCOUNT_INFO_REFRESHED is still false.
			mIsMine = (accountPrefs.isMine(author) || !mPrefs.getBoolean("ACCOUNT_INFO_REFRESHED", false));
	
			CharSequence display_time;
			// The date follows the sort preference: either created_asc or created_desc shows the
			// creation time with the noteview_created label; any other value, including the
			// default modified_desc, shows the modification timestamp.
			String sortOrder = mPrefs.getString("noteprefs_sort_order", "noteprefs_sort_order_modified_desc");
	
			if ("noteprefs_sort_order_created_asc".equals(sortOrder) ||
					"noteprefs_sort_order_created_desc".equals(sortOrder)) {
				display_time = getActivity().getString(R.string.noteview_created, TextUtil.timestampToRelativeDateTimeString(getActivity(), created));
			} else {
				display_time = TextUtil.timestampToRelativeDateTimeString(getActivity(), timestamp);
			}
	
			mViewDate.setText(display_time);
	
			// The tag scheme differs by pane mode; the second Linkify pass builds each tag link
			// from this prefix plus the match after TRANSFORM_FILTER_TAG.
			String tagUrl = mDualPane ? "catchtag://notes/tags?name=" : "catch://notes/tags?name=";
			mViewText.setText(string);
			Linkify.addLinks(mViewText, Linkify.ALL);
			Linkify.addLinks(mViewText, TagUtil.PATTERN_TAG, tagUrl, null, TagUtil.TRANSFORM_FILTER_TAG);
	
			// Only a reminder still in the future is shown; a past or zero reminder time hides the
			// row.
			mHasReminder = reminder_time > System.currentTimeMillis();
			if (mHasReminder) {
				mViewReminder.setText(TextUtil.timestampToRelativeDateTimeString(getActivity(), reminder_time));
				mViewReminder.setVisibility(View.VISIBLE);
			} else {
				mViewReminder.setVisibility(View.GONE);
			}
	
			// Only (0, 0) counts as no geotag; for example latitude 0 with longitude 12.5 is
			// shown.
			mHasGeotag = latitude != 0 || longitude != 0;
			if (mHasGeotag) {
				mGeoUri = LocationTracker.buildGeoUri(string, latitude, longitude);
				String locationStr;
	
				// With no cached name, a lookup starts only if no earlier lookup failed and a
				// network is active; otherwise the failure text shows at once.
				if (mResolvedLocation == null) {
					ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
					if (mLocationLookupFailed || cm == null || cm.getActiveNetworkInfo() == null) {
						locationStr = getActivity().getString(R.string.noteview_geotext_lookup_failed);
					} else {
						locationStr = getActivity().getString(R.string.noteview_geotext_lookup);
						LocationLookupTask task = new LocationLookupTask();
						task.execute(latitude, longitude);
					}
				} else {
					locationStr = mResolvedLocation;
				}
				// The same link form is rebuilt by LocationLookupTask once the lookup finishes.
				mViewLocation.setText(Html.fromHtml("<a href=\"" + mGeoUri + "\">" + locationStr + "</a>"));
				mViewLocation.setVisibility(View.VISIBLE);
			} else {
				mViewLocation.setVisibility(View.GONE);
			}
	
			// Hidden only for a private note of the user's own; a shared or public note shows the
			// shared label, and anyone else's private note names its author.
			if (!mIsShared && mIsMine) {
				mViewShared.setVisibility(View.GONE);
			} else {
				mViewShared.setText(mIsShared ? getString(R.string.noteview_shared_note) :
					getString(R.string.noteview_someones_note, author));
				mViewShared.setVisibility(View.VISIBLE);
			}
	
			mViewCbStar.setChecked(starred);
			mViewCbStar.setEnabled(mIsMine);
			// A new listener is set on every load; it writes the flag to the provider for mID,
			// then starts a sync through the application context.
			mViewCbStar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (getActivity() != null) {
						boolean checked = ((CheckBox) view).isChecked();
						ContentValues values = new ContentValues();
						values.put("annotation_starred", checked);
						getActivity().getApplicationContext().getContentResolver().update(
								ContentUris.withAppendedId(NotePad.Notes.CONTENT_URI, mID), values, null, null);
						Notes.sync(getActivity().getApplicationContext());
						mTracker.trackEvent("NoteViewFragment", "Star", "Toggled", checked ? 1 : 0);
					}
				}
			});
	
			mNoteContainer.setVisibility(View.VISIBLE);
		}
	}
	
	private void setImageData(Cursor data) {
		// An empty or missing cursor detaches the adapter and hides the gallery.
		if (data == null || data.isClosed() || data.getCount() <= 0) {
			mViewImages.setAdapter(null);
			mViewImages.setVisibility(View.GONE);
		} else {
			mViewImages.setAdapter(new PhotoGalleryAdapter(getActivity(),
					data,
					"noteview"));
			mViewImages.setVisibility(View.VISIBLE);
			// The requested first image is selected only on the first non-empty load.
			if (mInitialImageID > -1) {
				selectImage(mInitialImageID);
				mInitialImageID = -1;
			}
		}
	}
	
	private void setVoiceData(Cursor data) {
		// moveToFirst is checked so the do-while below always starts on a valid row.
		if (data == null || data.isClosed() || data.getCount() <= 0 || !data.moveToFirst()) {
			mViewVoice.removeAllViews();
			mViewVoice.setVisibility(View.GONE);
		} else {
			// Cleared before rebuilding so a reload does not duplicate rows.
			mViewVoice.removeAllViews();
	
			int idxId = data.getColumnIndex("_id");
			
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			// 12 dp in pixels for the bottom gap; at density 2.0 this is 24 px.
			final int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, metrics);
	
			do {
				AttachmentView view = new AttachmentView(getActivity());
				// The fourth argument is the only difference from setAttachmentData: true here,
				// false there.
				view.init(getActivity(), mID, data.getLong(idxId), true, mTracker, TAG);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(0, 0, 0, margin);
				mViewVoice.addView(view, params);
			} while (data.moveToNext());
	
			mViewVoice.setVisibility(View.VISIBLE);
		}
	}
	
	private void setAttachmentData(Cursor data) {
		if (data == null || data.isClosed() || data.getCount() <= 0 || !data.moveToFirst()) {
			mViewAttachments.removeAllViews();
			mViewAttachments.setVisibility(View.GONE);
		} else {
			mViewAttachments.removeAllViews();
	
			// Only the row id is read; each AttachmentView takes it and the note id in init.
			int idxId = data.getColumnIndex("_id");
			
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			final int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, metrics);
	
			do {
				AttachmentView view = new AttachmentView(getActivity());
				view.init(getActivity(), mID, data.getLong(idxId), false, mTracker, TAG);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(0, 0, 0, margin);
				mViewAttachments.addView(view, params);
			} while (data.moveToNext());
	
			mViewAttachments.setVisibility(View.VISIBLE);
		}
	}
	
	private void setCommentData(Cursor data) {
		// Header and list are looked up inside the comments container on each load.
		final TextView header = (TextView) mViewComments.findViewById(R.id.note_comment_header);
		final LinearLayout comments = (LinearLayout) mViewComments.findViewById(R.id.note_comment_list);
	
		if (data == null || data.isClosed() || data.getCount() <= 0 || !data.moveToFirst()) {
			comments.removeAllViews();
			mViewComments.setVisibility(View.GONE);
		} else {
			comments.removeAllViews();
	
			int count = data.getCount();
			// The header shows the row count, for example 3 for three comments.
			header.setText(getString(R.string.noteview_comment_header, Long.toString(count)));
	
			header.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Toggles the list, then records the state after the toggle.
					comments.setVisibility(comments.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
					mTracker.trackEvent("NoteViewFragment", "Comment", comments.getVisibility() == View.VISIBLE ? "Expanded" : "Collapsed", 0);
				}
			});
	
			int idxComment = data.getColumnIndex("_id");
	
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			// 4 dp between comments, smaller than the 12 dp used for attachments.
			final int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, metrics);
	
			do {
				CommentView view = new CommentView(getActivity());
				// Comments take mTextSubSize when built, so a text size change has to restart this
				// loader.
				view.init(getActivity(), data.getLong(idxComment), mTextSubSize, mTracker, TAG);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(0, 0, 0, margin);
				comments.addView(view, params);
			} while (data.moveToNext());
	
			mViewComments.setVisibility(View.VISIBLE);
		}
	}
	
	private void setFontSizes() {
		// Reads the preference as a string; "15" is the default, and unparsable text falls back to
		// 15 after logging.
		String str = mPrefs.getString("noteprefs_textsize", "15");
	
		try {
			mTextSize = Float.parseFloat(str);
		} catch (NumberFormatException e) {
			if (getActivity() != null) {
				Log.e(getActivity().getString(R.string.app_name), 
						"malformed text size value in prefs: \"" + str + "\"");
			}
			mTextSize = 15.0f;
		}
		// Secondary size: sizes below 15 are kept, others lose 3. For example 18 gives 15, 15
		// gives 12, 14 stays 14.
		mTextSubSize = mTextSize < 15 ? mTextSize : mTextSize - 3;
	
		// Only these five views are resized here; comment views get the new size when their loader
		// is restarted.
		mViewDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSubSize);
		mViewText.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
		mViewReminder.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSubSize);
		mViewLocation.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSubSize);
		mViewShared.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSubSize);
	}
	
	private void clearNoteViews() {
		// Hides the container and clears the text, resets the geotag and share fields, then
		// refreshes the parent menu.
		mNoteContainer.setVisibility(View.GONE);
		mViewDate.setText(null);
		mViewText.setText(null);
		mViewReminder.setVisibility(View.GONE);
		mViewLocation.setVisibility(View.GONE);
		mViewShared.setVisibility(View.GONE);
		mHasGeotag = false;
		mShareMode = "";
		if (mParentOptionsMenu != null) {
			getActivity().onPrepareOptionsMenu(mParentOptionsMenu);
		}
	}
	
	public void selectImage(long id) {
		// A negative id, or an id not found by the adapter (position -1), leaves the selection
		// unchanged.
		if (id > -1) {
			PhotoGalleryAdapter adapter = (PhotoGalleryAdapter) mViewImages.getAdapter();
			int position = adapter.getPositionForId(id);
			if (position > -1) {
				mViewImages.setSelection(position);
			}
		}
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only the text size key triggers work; comments are rebuilt only when a note is shown.
		if ("noteprefs_textsize".equals(key)) {
			mHandler.sendEmptyMessage(SET_FONT_SIZES);
			if (mID > -1) {
				// Comment views take the text size when they are built
				getLoaderManager().restartLoader(LOADER_COMMENTS, null, this);
			}
		}
	}

	/**
	 * Resolves coordinates to a place name off the main thread and updates the location link when
	 * done.
	 */
	private class LocationLookupTask extends AsyncTask<Double, Void, String> {

		@Override
		protected String doInBackground(Double... args) {
		    double latitude = args[0];
		    double longitude = args[1];

			// A detached fragment yields null, which onPostExecute treats as a failed lookup.
			if (getActivity() == null) return null;
			Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
			StringBuffer resolvedLocation = new StringBuffer();
			List<Address> addresses;
			try {
				// Asks for at most one address; an IOException logs and counts as failure.
				addresses = geocoder.getFromLocation(latitude, longitude, 1);
			} catch (IOException e) {
				if (getActivity() != null) {
					Log.e(getActivity().getString(R.string.app_name), 
						    "Geocoder failed to resolve address for location: " + latitude + ", " + longitude, e);
				}
				return null;
			}

			// Builds "locality, admin area", leaving out whichever part is null; locality null
			// with admin area "Ontario" gives "Ontario".
			if (addresses != null && addresses.size() > 0) {
				boolean insertSep = false;
				String sep = ", ";
				Address addr = addresses.get(0);
	
				if (addr.getLocality() != null) {
					resolvedLocation.append(addr.getLocality());
					insertSep = true;
				}
	
				if (addr.getAdminArea() != null) {
					if (insertSep) { resolvedLocation.append(sep); }
					resolvedLocation.append(addr.getAdminArea());
				}
			}

			// An empty result becomes null so it counts as a failure.
			return (resolvedLocation.length() > 0 ? resolvedLocation.toString() : null);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			String resolvedLocation;
			// Success caches the name and clears the failure flag; failure clears the cache and
			// sets the flag so later loads skip the lookup.
			if (result != null) {
				mResolvedLocation = result;
				resolvedLocation = mResolvedLocation;
				mLocationLookupFailed = false;
			} else {
				mResolvedLocation = null;
				// The literal is used only when no activity is attached to supply the string
				// resource.
				resolvedLocation = getActivity() != null ? getActivity().getString(R.string.noteview_geotext_lookup_failed) :
					"Show on map";
				mLocationLookupFailed = true;
			}
			mViewLocation.setText(Html.fromHtml("<a href=\"" + mGeoUri + "\">" + resolvedLocation + "</a>"));
			// Requests layout because the link text length changes.
			mViewLocation.requestLayout();
		}
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> cursorLoader;

		// Without an attached activity no loader is created.
		if (getActivity() == null) {
			cursorLoader = null;
		} else {
			switch (id) {
				case LOADER_NOTE:
					cursorLoader = new CursorLoader(getActivity(),
						ContentUris.withAppendedId(NotePad.Notes.CONTENT_URI, mID),
						Notes.PROJECTION_NOTES,
						null, null, null);
					break;
				case LOADER_IMAGES:
					cursorLoader = new CursorLoader(getActivity(),
							ContentUris.withAppendedId(NotePad.Media.CONTENT_IMAGES_FOR_NOTE_URI, mID),
							Notes.PROJECTION_MEDIA_JOINED,
							null, null, null);
					break;
				case LOADER_RECORDINGS:
					cursorLoader = new CursorLoader(getActivity(),
							ContentUris.withAppendedId(NotePad.Media.CONTENT_VOICE_FOR_NOTE_URI, mID),
							Notes.PROJECTION_MEDIA_JOINED,
							null, null, null);
					break;
				case LOADER_ATTACHMENTS:
					cursorLoader = new CursorLoader(getActivity(),
							ContentUris.withAppendedId(NotePad.Media.CONTENT_ATTACHMENTS_FOR_NOTE_URI, mID),
							Notes.PROJECTION_MEDIA_JOINED,
							null, null, null);
					break;
				case LOADER_COMMENTS:
					// Comments use the note projection, read through the comments URI for this
					// note id.
					cursorLoader = new CursorLoader(getActivity(),
							ContentUris.withAppendedId(NotePad.Notes.CONTENT_COMMENTS_URI, mID),
							Notes.PROJECTION_NOTES,
							null, null, null);
					break;
				default:
					cursorLoader = null;
					break;
			}
		}
		
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Sends each finished cursor to the setter for its section by loader id.
		switch (loader.getId()) {
			case LOADER_NOTE:
				setNoteData(data);
				break;
			case LOADER_IMAGES:
				setImageData(data);
				break;
			case LOADER_RECORDINGS:
				setVoiceData(data);
				break;
			case LOADER_ATTACHMENTS:
				setAttachmentData(data);
				break;
			case LOADER_COMMENTS:
				setCommentData(data);
				break;
			default:
				break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		switch (loader.getId()) {
			case LOADER_NOTE:
				setNoteData(null);
				break;
			case LOADER_IMAGES:
				setImageData(null);
				break;
			case LOADER_RECORDINGS:
				setVoiceData(null);
				break;
			case LOADER_ATTACHMENTS:
				setAttachmentData(null);
				break;
			case LOADER_COMMENTS:
				setCommentData(null);
				break;
			default:
				break;
		}
	}

	private class SyncStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Restarts all five loaders only when the extra is present and false; a missing extra
			// defaults to true and is ignored, as is a fragment with no note.
			if (intent != null && 
				!intent.getBooleanExtra("com.obnonor.intent.extra.SYNC_STATE", true) &&
				mID > -1) {
				getLoaderManager().restartLoader(LOADER_NOTE, null, NoteViewFragment.this);
				getLoaderManager().restartLoader(LOADER_IMAGES, null, NoteViewFragment.this);
				getLoaderManager().restartLoader(LOADER_RECORDINGS, null, NoteViewFragment.this);
				getLoaderManager().restartLoader(LOADER_ATTACHMENTS, null, NoteViewFragment.this);
				getLoaderManager().restartLoader(LOADER_COMMENTS, null, NoteViewFragment.this);
			}
		}
	}
}
