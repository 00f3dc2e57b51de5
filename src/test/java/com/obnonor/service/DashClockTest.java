/*
 * Drives the reminder extension the way the DashClock host does. It inserts two notes with
 * reminders, binds the service under Robolectric, and calls its binder through the extension API's
 * AIDL interface. The calling uid is first mapped to a package carrying DashClock's signature. The
 * host passed to onInitialize stores what publishUpdate receives and releases a latch that the
 * test then waits on.
 */
package com.obnonor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;

import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;
import com.google.android.apps.dashclock.api.internal.IExtension;
import com.google.android.apps.dashclock.api.internal.IExtensionHost;
import com.obnonor.notes.provider.NotesContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * DashClock reminder extension: bound by the DashClock app, it publishes the user's next
 * upcoming reminder (skipping another account's earlier one), with the note's text, opening the note.
 */
@RunWith(RobolectricTestRunner.class)
public class DashClockTest {

	@Test
	public void publishesTheUsersNextReminder() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Both reminders are relative to now so they lie in the future: Bob's in one hour, the
		// user's in two.
		long now = System.currentTimeMillis();
		ContentValues other = new ContentValues();
		other.put("text", "Bob's meeting");
		other.put("reminder", now + 3600000L);
		// owner_id and owner mark this note as another account's; the user's note sets neither.
		other.put("owner_id", 99L);
		other.put("owner", "Bob");
		app.getContentResolver().insert(NotesContract.NOTES_URI, other);
		ContentValues mine = new ContentValues();
		// The spaces are expected to be trimmed from the published body.
		mine.put("text", "  Dentist ");
		mine.put("reminder", now + 7200000L);
		Uri note = app.getContentResolver().insert(NotesContract.NOTES_URI, mine);

		// the caller is the DashClock app, signed as the extension API expects
		Field sig = DashClockExtension.class.getDeclaredField("DASHCLOCK_SIGNATURE");
		sig.setAccessible(true);
		PackageInfo dashclock = new PackageInfo();
		dashclock.packageName = "net.nurik.roman.dashclock";
		dashclock.signatures = new Signature[] { (Signature) sig.get(null) };
		shadowOf(app.getPackageManager()).installPackage(dashclock);
		// Maps uid 4321 to the package and makes it the binder caller, so a lookup of the calling
		// uid finds DashClock.
		shadowOf(app.getPackageManager()).setPackagesForUid(4321, dashclock.packageName);
		ShadowBinder.setCallingUid(4321);

		// onBind with ACTION_EXTENSION returns the extension's binder; asInterface wraps it for
		// direct calls.
		IExtension extension = IExtension.Stub.asInterface(Robolectric.buildService(DashClockReminderExtension.class)
				.create().get().onBind(new Intent(DashClockExtension.ACTION_EXTENSION)));
		final ExtensionData[] published = new ExtensionData[1];
		// Publishing may happen off this thread, so the test waits on the latch instead of reading
		// published at once.
		final CountDownLatch done = new CountDownLatch(1);
		extension.onInitialize(new IExtensionHost.Stub() {
			@Override public void publishUpdate(ExtensionData data) { published[0] = data; done.countDown(); }
			@Override public void addWatchContentUris(String[] uris) { }
			@Override public void setUpdateWhenScreenOn(boolean on) { }
			@Override public void removeAllWatchContentUris() { }
		}, false);
		extension.onUpdate(DashClockExtension.UPDATE_REASON_INITIAL);
		// Fails if nothing is published within ten seconds.
		assertTrue(done.await(10, TimeUnit.SECONDS));

		assertTrue(published[0].visible());
		// "Dentist" wins although Bob's reminder is an hour earlier, and it arrives trimmed.
		assertEquals("Dentist", published[0].expandedBody());
		assertEquals(note, published[0].clickIntent().getData());
		assertEquals(Intent.ACTION_VIEW, published[0].clickIntent().getAction());
	}
}
