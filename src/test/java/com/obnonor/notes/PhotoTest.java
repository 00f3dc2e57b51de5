package com.obnonor.notes;

import static org.junit.Assert.assertEquals;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.lorrebex.widget.CustomViewPager;
import com.obnonor.notes.provider.MediaContract;
import com.obnonor.notes.provider.NotesContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * A note's photos full screen (job 6): opened on a photo, the viewer pages through the note's
 * photos only, starting at the one tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

	@Test
	public void viewerPagesThroughTheNotePhotosFromTheOneTapped() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		long note = ContentUris.parseId(app.getContentResolver().insert(NotesContract.NOTES_URI, text("Trip")));
		add(note, "image/jpeg");
		long tapped = add(note, "image/png");
		add(note, "application/pdf");
		long other = ContentUris.parseId(app.getContentResolver().insert(NotesContract.NOTES_URI, text("Other")));
		add(other, "image/jpeg");

		Intent open = new Intent(null, ContentUris.withAppendedId(MediaContract.IMAGES_FOR_NOTE_URI, note), app, ViewImage.class)
				.putExtra("com.obnonor.notes.ViewImage.extra.ID", tapped);
		ViewImage viewer = Robolectric.buildActivity(ViewImage.class, open).setup().get();
		ShadowLooper.idleMainLooper();
		CustomViewPager pager = (CustomViewPager) viewer.findViewById(R.id.view_pager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
	}

	private static long add(long note, String type) {
		ContentValues media = new ContentValues();
		media.put("media_mime_type", type);
		Uri uri = ContentUris.withAppendedId(NotesContract.ADD_MEDIA_FOR_NOTE_URI, note);
		return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(uri, media));
	}

	private static ContentValues text(String text) {
		ContentValues values = new ContentValues();
		values.put("text", text);
		return values;
	}
}
