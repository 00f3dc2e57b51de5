/*
 * Shows image attachments from a joined media-and-owner query in a horizontal gallery, with the
 * text for the selected image shown below it. Clicking an image returns the owning note's URI and
 * the clicked item's id to the caller, then finishes. The click listener and the adapter read the
 * same cursor. The selected position is kept across recreation, and the analytics tracker runs
 * from onCreate until onDestroy.
 */
package com.obnonor.notes;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.obnonor.notes.adapter.PhotoGalleryAdapter;
import com.obnonor.notes.provider.NotePad;

/**
 * Provides a photo gallery for notes. Displays image thumbnails
 * and displays the contents of notes associated with the thumbnails. Clicking a thumbnail
 * returns the owning note, and passes the id of the clicked thumbnail as extra data.
 * 
 */
public class PhotoGallery extends Activity {

	/**
	 * Action of the result intent; its data is the URI of the note that owns the clicked image.
	 */
	public static final String ACTION_SELECTED_IMAGE = "PhotoGallery.action.SELECTED_IMAGE";
	
	/**
	 * Bundle key for the gallery's selected position.
	 */
	private static final String GALLERY_SELECTION = "PhotoGallery.GALLERY_SELECTION";
	
    private TextView mNoteSummary;
	
	/**
	 * On click, media_owner_id is read to build the owning note's URI; media_type_synth is used to
	 * filter the query.
	 */
	private static final String[] PROJECTION_MEDIA_JOINED = new String[]{
        "_id",
        "image_thumb",
        "image_medium",
        "image_large",
        "media_original",
        "media_owner_id",
        "media_type_synth",
        "media_created_at"
	};
	/**
	 * Obtained through managedQuery, so the activity manages its lifecycle; the click handler
	 * checks isClosed before reading it.
	 */
	private Cursor mCursor;
	
	private Gallery mGallery;
	
	private GoogleAnalyticsTracker tracker;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.gallery);
        
        getWindow().setLayout(
        		WindowManager.LayoutParams.FILL_PARENT, 
        		WindowManager.LayoutParams.WRAP_CONTENT);
        setTitle(R.string.bananagallery_dialog_title);
        
        // tracking
        tracker = GoogleAnalyticsTracker.getInstance();
        tracker.start(getString(R.string.google_analytics_code), 
        		NotesApplication.TRACKER_DISPATCH_INTERVAL, this);
		
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Used when the user has never chosen a sort order.
        String curSort = settings.getString("noteprefs_sort_order", 
        											"noteprefs_sort_order_modified_desc");
        String sort = NotePad.Media.sortOrder(curSort);
        
		// Keeps only rows whose media_type_synth equals 1.
		mCursor = managedQuery(NotePad.Media.CONTENT_WITH_OWNER_URI, 
				PROJECTION_MEDIA_JOINED, 
				"media_type_synth == 1", 
				null, 
				sort);

		mGallery = (Gallery) findViewById(R.id.photo_gallery_widget);
		mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
					PhotoGalleryAdapter galleryAdapter = (PhotoGalleryAdapter)parent.getAdapter();
					mNoteSummary.setText(galleryAdapter.getItemText(position));
				}

				public void onNothingSelected(AdapterView<?> parent) {} // nothing
			});
		mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// moveToPosition returns false for a position outside the cursor; then no
					// result is set and the activity stays open, but the click is still tracked.
					if (mCursor != null && !mCursor.isClosed() && 
							mCursor.moveToPosition(position)) {
						Uri owningNote = ContentUris.withAppendedId(NotePad.Notes.CONTENT_URI, 
							mCursor.getLong(mCursor.getColumnIndex("media_owner_id")));
						Intent intent = new Intent(ACTION_SELECTED_IMAGE, owningNote);
						// The adapter supplies this id for the clicked item, so the caller can
						// pick out the image within the note.
						intent.putExtra("NoteView.extra.IMAGE_ID", id);
						setResult(Activity.RESULT_OK, intent);
						finish();
					}
					tracker.trackEvent("PhotoGallery", "ClickedImage", "", 0);
				}
			});
		mGallery.setAdapter(new PhotoGalleryAdapter(this, mCursor, "gallery"));
		if (savedInstanceState != null) {
			// Restores the position saved in onSaveInstanceState; this runs after setAdapter so
			// the position refers to loaded items.
			mGallery.setSelection(savedInstanceState.getInt(GALLERY_SELECTION));
		}

		mNoteSummary = (TextView) findViewById(R.id.photo_gallery_text);
		final String textSizeStr = PreferenceManager
				.getDefaultSharedPreferences(this).getString(
						"noteprefs_textsize", "15");
		// The preference is stored as a string: "15" becomes 15 dip. A non-numeric value is logged
		// and the layout's text size is kept.
		try {
			mNoteSummary.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 
								Float.parseFloat(textSizeStr));
		} catch (NumberFormatException e) {
			Log.e(getString(R.string.app_name), 
				"malformed text size value in prefs: \"" + textSizeStr + "\"");
		}
		tracker.trackPageView("/PhotoGallery");
	}
    @Override
    protected void onStop() {
    	super.onStop();
		((NotesApplication)getApplication()).unlock();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
        if (tracker != null)
        	tracker.stop(); // Stop the tracker when it is no longer needed.
    }
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	if (mGallery != null) {
    		// getSelectedItemPosition returns AdapterView.INVALID_POSITION, which is -1, when
    		// nothing is selected.
    		outState.putInt(GALLERY_SELECTION, mGallery.getSelectedItemPosition());
    	}
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        switch (keyCode) {
        // Returning true without calling super consumes the search key, so no search UI opens from
        // here.
        case KeyEvent.KEYCODE_SEARCH: // search disabled
            break;
        default:
            result = super.onKeyDown(keyCode, event);
            break;
        }
        return result;
    }
}
