/*
 * Exercises the photo paths of the capture screens end to end. Each test opens Capture or
 * QuickNote with an intent and reads the camera or gallery request the screen started for a
 * result. It then plays the other app's part by writing PHOTO to a file and returning a result,
 * and waits in assertSaved for a media row. Shared storage is marked mounted before every test.
 * assertSaved polls the media table, checks the stored type and bytes, and lets
 * FileAttachTest.settle finish the background work before the test returns.
 */
package com.obnonor.notes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.obnonor.notes.provider.MediaContract;
import com.obnonor.notes.provider.NotesContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * Photo capture: from the widget's camera or gallery button, the capture screen asks the
 * camera (or the gallery) for a photo and saves the photo it returns as a new note's media.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoCaptureTest {

	/**
	 * Fixed bytes that assertSaved compares with the saved file, so a copy that alters or
	 * truncates the content fails the test.
	 */
	private static final byte[] PHOTO = { (byte) 0xff, (byte) 0xd8, (byte) 0xff, 1, 2, 3, 4, 5 };

	@Before
	public void mountStorage() {
		// a device with its shared storage mounted, where the app keeps its media
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void cameraPhotoBecomesANote() throws Exception {
		NotesApplication app = (NotesApplication) RuntimeEnvironment.getApplication();
		// Set on the application before the screen is built, so it is already in place when the
		// screen is created and sends its camera request.
		app.hasCamera = true;
		Activity capture = start("com.lorrebex.nova.Capture.action.CAMERA");
		Intent camera = shadowOf(capture).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// the camera writes its photo where it was asked to
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The screen chose the output location through EXTRA_OUTPUT; the photo is written there as
		// the camera app would, and the result intent below carries no data.
		Files.write(new File(output.getPath()).toPath(), PHOTO);
		// With an empty result intent, the screen has to find the photo at the location it picked
		// itself.
		shadowOf(capture).receiveResult(camera, Activity.RESULT_OK, new Intent());
		assertSaved(capture, "image/jpeg");
	}

	@Test
	public void galleryPhotoBecomesANote() throws Exception {
		// Registers png with the shadow MIME map, so a type looked up from the picked file's .png
		// extension comes out as image/png.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
		Activity capture = start("com.lorrebex.nova.Capture.action.GALLERY");
		Intent gallery = shadowOf(capture).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		assertEquals("image/*", gallery.getType());
		File picked = new File(capture.getCacheDir(), "picked.png");
		Files.write(picked.toPath(), PHOTO);
		// Unlike the camera path, the gallery hands the picked photo back as a file Uri in the
		// result data.
		shadowOf(capture).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		assertSaved(capture, "image/png");
	}

	@Test
	public void quickCameraNoteSurvivesRecreationWhileTheCameraIsOpen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<QuickNote> quick = Robolectric.buildActivity(QuickNote.class,
				new Intent(QuickNote.ACTION_CAMERA, null, app, QuickNote.class)).setup();
		Intent camera = shadowOf(quick.get()).getNextStartedActivityForResult().intent;
		// the screen turns while the camera is in front
		quick.recreate();
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.write(new File(output.getPath()).toPath(), PHOTO);
		shadowOf(quick.get()).receiveResult(camera, Activity.RESULT_OK, new Intent());
		assertSaved(quick.get(), "image/jpeg");
		// Exactly one note row shows that the recreation did not create a second note.
		try (Cursor c = app.getContentResolver().query(NotesContract.NOTES_URI, new String[] { "_id" }, null, null, null)) {
			assertEquals(1, c.getCount());
		}
	}

	private static Activity start(String action) {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(action).putExtra("com.lorrebex.nova.Capture.extra.FROM_WIDGET", true);
		// Resolving the action through the package manager checks that the manifest routes it to
		// Capture before the activity is built under that class name.
		String handler = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name;
		assertEquals(Capture.class.getName(), handler);
		return Robolectric.buildActivity(Capture.class, intent.setClassName(app, handler)).setup().get();
	}

	private static void assertSaved(Activity capture, String type) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String[] columns = { "media_mime_type", "media_original" };
		// Up to 40 rounds, each advancing the main looper by one second and then sleeping 50 ms,
		// because the save runs on a background thread and posts back to the main thread.
		for (int i = 0; i < 40; i++) {
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			// Only rows with media_original set count, so a media row without a stored file does
			// not end the wait.
			try (Cursor c = app.getContentResolver().query(MediaContract.MEDIA_URI, columns, "media_original IS NOT NULL", null, null)) {
				if (c.moveToFirst()) {
					assertEquals(1, c.getCount());
					assertEquals(type, c.getString(0));
					assertArrayEquals(PHOTO, Files.readAllBytes(new File(c.getString(1)).toPath()));
					// Once the photo is saved, the capture screen is expected to have finished
					// itself.
					assertTrue(capture.isFinishing());
					// let the capture's background work end here, not after this test's teardown
					FileAttachTest.settle();
					return;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no photo saved");
	}
}
