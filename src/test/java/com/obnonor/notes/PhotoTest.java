/*
 * Checks the full-screen photo viewer and the older note view that opens it, using notes and media
 * rows inserted directly through the content provider. The first test mixes image and non-image
 * media over two notes, then opens ViewImage with the note's images URI and the tapped media id.
 * The second test stores a real PNG, waits for the note view's Gallery to fill, and simulates a
 * finger tap on its first photo to read the intent it starts.
 */
package com.obnonor.notes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

import com.lorrebex.widget.CustomViewPager;
import com.obnonor.notes.provider.MediaContract;
import com.obnonor.notes.provider.NotesContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * A note's photos full screen: opened on a photo, the viewer pages through the note's
 * photos only, starting at the one tapped. In the older note view, tapping a photo of the note opens
 * that viewer on it.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

	@Test
	public void viewerPagesThroughTheNotePhotosFromTheOneTapped() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		long note = ContentUris.parseId(app.getContentResolver().insert(NotesContract.NOTES_URI, text("Trip")));
		add(note, "image/jpeg");
		long tapped = add(note, "image/png");
		// The PDF here and the other note's photo must not be paged, so an adapter count of 2
		// shows filtering by both note and image type.
		add(note, "application/pdf");
		long other = ContentUris.parseId(app.getContentResolver().insert(NotesContract.NOTES_URI, text("Other")));
		add(other, "image/jpeg");

		// The data URI selects whose images are paged, and the id extra selects which one the
		// pager starts on.
		Intent open = new Intent(null, ContentUris.withAppendedId(MediaContract.IMAGES_FOR_NOTE_URI, note), app, ViewImage.class)
				.putExtra("com.obnonor.notes.ViewImage.extra.ID", tapped);
		ViewImage viewer = Robolectric.buildActivity(ViewImage.class, open).setup().get();
		ShadowLooper.idleMainLooper();
		CustomViewPager pager = (CustomViewPager) viewer.findViewById(R.id.view_pager);
		assertEquals(2, pager.getAdapter().getCount());
		// With the two images in insertion order, the tapped png is second, so index 1 means the
		// pager opened on it.
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void tappingAPhotoInTheOlderNoteViewOpensTheViewer() throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		long note = ContentUris.parseId(app.getContentResolver().insert(NotesContract.NOTES_URI, text("Trip")));
		File file = new File(app.getCacheDir(), "trip.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A real 200 by 100 PNG is written so the image the note view loads from
			// media_original can be decoded.
			Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ContentValues media = new ContentValues();
		media.put("media_mime_type", "image/png");
		media.put("media_original", file.getPath());
		long photo = ContentUris.parseId(app.getContentResolver().insert(
				ContentUris.withAppendedId(NotesContract.ADD_MEDIA_FOR_NOTE_URI, note), media));

		NoteView screen = Robolectric.buildActivity(NoteView.class, new Intent(Intent.ACTION_VIEW,
				ContentUris.withAppendedId(NotesContract.NOTES_URI, note), app, NoteView.class)).setup().get();
		Gallery photos = (Gallery) screen.findViewById(R.id.note_images);
		// Polls up to 40 times, about 2 s, for the Gallery to lay out a child; the loop ends
		// quietly, so a child that never appears makes the tap below fail instead.
		for (int i = 0; i < 40 && photos.getChildCount() == 0; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		// a finger taps the photo
		View shown = photos.getChildAt(0);
		// The centre of the first child, in the Gallery's coordinates, so the tap lands on that
		// item.
		float x = shown.getLeft() + shown.getWidth() / 2f;
		float y = shown.getTop() + shown.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point 50 ms apart form a single tap rather than a drag or a
		// long press.
		photos.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		photos.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();

		Intent open = shadowOf(screen).getNextStartedActivity();
		assertEquals(ViewImage.class.getName(), open.getComponent().getClassName());
		assertEquals(ContentUris.withAppendedId(MediaContract.IMAGES_FOR_NOTE_URI, note), open.getData());
		assertEquals(photo, open.getLongExtra("com.obnonor.notes.ViewImage.extra.ID", -1));
	}

	/**
	 * Inserts through ADD_MEDIA_FOR_NOTE_URI with only a MIME type and returns the new media id
	 * parsed from the returned URI.
	 */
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
