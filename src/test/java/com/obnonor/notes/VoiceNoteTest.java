/*
 * Two Robolectric tests of voice notes. The first binds the capture screen to a
 * VoiceCaptureService instance set up by the test, starts whichever activity the manifest picks
 * for the voice action, and stops the recording. It then polls the provider until the note's voice
 * row holds a file path, sends that path to PlaybackService through its Messenger and expects a
 * playback notification. The second opens a note that has an audio clip and waits for its play
 * button to get a listener. It then disconnects every bound service connection and taps play,
 * passing if nothing throws.
 */
package com.obnonor.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Environment;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.TextView;

import com.obnonor.notes.provider.MediaContract;
import com.obnonor.notes.provider.NotesContract;
import com.obnonor.service.PlaybackService;
import com.obnonor.service.VoiceCaptureService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

/**
 * Recording a voice note: the voice capture attached to a note records through the
 * recording service and, when the user stops (the "Stop" button), saves the clip as the note's
 * audio, which the playback service then plays.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceNoteTest {

	@Test
	public void stoppedRecordingIsAttachedToTheNoteAndPlaysBack() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		VoiceCaptureService recorder = Robolectric.setupService(VoiceCaptureService.class);
		// Any bindService for this component gets this instance's binder, so the capture screen
		// talks to the same recorder that isRecording is later asked about.
		Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VoiceCaptureService.class),
				recorder.onBind(null));
		ContentValues values = new ContentValues();
		values.put("text", "Standup");
		// The id is the last path segment of the inserted note's URI; it rides on the capture
		// intent so the clip is stored against this note.
		long note = ContentUris.parseId(app.getContentResolver().insert(NotesContract.NOTES_URI, values));

		Intent voice = new Intent("com.lorrebex.nova.Capture.action.VOICE")
				.putExtra("com.lorrebex.nova.Capture.extra.ATTACH_NOTE_ID", note);
		// The handler class comes from resolving the action against the manifest, so the test
		// breaks if the manifest stops routing it; setClassName then makes the intent explicit for
		// buildActivity.
		String handler = app.getPackageManager().resolveActivity(voice, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name;
		Activity capture = Robolectric.buildActivity(Capture.class, voice.setClassName(app, handler)).setup().get();
		// Runs posted main-thread work, such as the service connection callback, before recording
		// is checked.
		ShadowLooper.idleMainLooper();
		assertTrue(recorder.isRecording());

		assertEquals("Stop", ((TextView) capture.findViewById(R.id.stop_button)).getText().toString());
		capture.findViewById(R.id.stop_button).performClick();
		// Up to 20 rounds, 50 ms of real time apart, about one second in all, each also advancing
		// the main looper by a second, until the screen finishes after Stop.
		for (int i = 0; i < 20 && !capture.isFinishing(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		}
		assertTrue(capture.isFinishing());
		String recording;
		Cursor c = null;
		// Keeps querying while there is no cursor, it is empty, or its first row has no
		// media_original yet: up to 40 tries, with a 50 ms pause before each retry. moveToFirst in
		// the condition also positions the cursor.
		for (int i = 0; i < 40 && (c == null || c.getCount() == 0 || c.moveToFirst() && c.isNull(c.getColumnIndexOrThrow("media_original"))); i++) {
			if (c != null) {
				c.close();
				Thread.sleep(50);
			}
			// the clip is saved in the background
			c = app.getContentResolver().query(ContentUris.withAppendedId(MediaContract.VOICE_FOR_NOTE_URI, note), null, null, null, null);
		}
		try {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals("video/mp4", c.getString(c.getColumnIndexOrThrow("media_mime_type")));
			recording = c.getString(c.getColumnIndexOrThrow("media_original"));
			// The path is the failure message, and it must name an existing file by an absolute
			// path.
			assertTrue(recording, new java.io.File(recording).isAbsolute() && new java.io.File(recording).isFile());
		} finally {
			c.close();
		}

		// play it back as the note's play button does: the playback service plays and shows its notification
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording), new ShadowMediaPlayer.MediaInfo(4000, 0));
		PlaybackService playback = Robolectric.setupService(PlaybackService.class);
		// The recording path travels as the message's obj, sent to the service's Messenger as the
		// play button does.
		new Messenger(playback.onBind(null)).send(Message.obtain(null, 2, recording));
		ShadowLooper.idleMainLooper();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up using the resource id as its notification id.
		assertNotNull(Shadows.shadowOf(notifications).getNotification(R.id.audio_playback_notification));
	}

	@Test
	public void tappingPlayAfterThePlaybackServiceWentAwayDoesNotCrash() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PlaybackService playback = Robolectric.setupService(PlaybackService.class);
		ComponentName service = new ComponentName(app, PlaybackService.class);
		// bindService for PlaybackService is answered with this instance's binder, so the note's
		// play button gets a live connection.
		Shadows.shadowOf(app).setComponentNameAndServiceForBindService(service, playback.onBind(null));
		android.net.Uri note = StarDeleteTest.newNote("Standup");
		java.io.File clip = new java.io.File(app.getCacheDir(), "standup.m4a");
		clip.createNewFile();
		ContentValues media = new ContentValues();
		media.put("media_mime_type", "audio/mp4");
		media.put("media_original", clip.getPath());
		// The clip is an empty file in the cache dir; only its path and mime type are stored on
		// the note through the add media URI.
		app.getContentResolver().insert(ContentUris.withAppendedId(NotesContract.ADD_MEDIA_FOR_NOTE_URI, ContentUris.parseId(note)), media);

		Notes notes = StarDeleteTest.open(note);
		View play = notes.findViewById(R.id.media_play_pause);
		// Up to 40 rounds of 50 ms wait for the media row to load and the play button to get its
		// click listener; play may be null until the view exists.
		for (int i = 0; i < 40 && (play == null || !play.hasOnClickListeners()); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
			play = notes.findViewById(R.id.media_play_pause);
		}
		assertTrue(play.hasOnClickListeners());
		// the playback service goes away while the note stays open
		for (ServiceConnection connection : Shadows.shadowOf(app).getBoundServiceConnections()) {
			// Each connection the shadow recorded as bound is told its service disconnected, while
			// the activity and its views stay in place.
			connection.onServiceDisconnected(service);
		}
		// There is no assertion after this: the test passes when the click and the looper work it
		// queues throw nothing.
		play.performClick();
		ShadowLooper.idleMainLooper();
	}
}
