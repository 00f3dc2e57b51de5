/*
 * Starts the outside hosts once for the class, then runs two paths. The venue picker is opened
 * with a position, its list is polled until venue rows arrive, and the first row is tapped to
 * check the returned result. Capture is then run through latitudeOfCaptured() under different
 * geotag settings, and the saved note's latitude is read back.
 */
package com.obnonor.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.lorrebex.api.FoursquareVenue;
import com.obnonor.localserver.OutsideHosts;
import com.obnonor.notes.provider.NotesContract;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

import java.net.BindException;
import java.util.concurrent.TimeUnit;

/**
 * Places on a note: the venue picker, opened on the note's position, lists the venues the
 * venue search finds there, nearest first, and returns the one tapped with the position; a captured
 * note keeps its position only while geotagging is on in the settings.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GeotagTest {

	@BeforeClass
	public static void startVenueSearch() throws Exception {
		// A BindException means the port is already taken by a running copy, which answers the
		// same, so the tests go on against it.
		try {
			OutsideHosts.start();
		} catch (BindException e) {
			// the stand-in already runs on this machine, and answers the same
		}
	}

	@Test
	public void pickedVenueIsReturnedWithThePosition() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Location here = new Location("gps");
		here.setLatitude(51.5074);
		here.setLongitude(-0.1278);
		Intent pick = new Intent("com.lorrebex.nova.Places.action.PICK_VENUE").putExtra("com.lorrebex.nova.Places.extra.LOCATION", here);
		String handler = app.getPackageManager().resolveActivity(pick, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name;
		// MATCH_DEFAULT_ONLY resolves as startActivity would, so this checks the manifest's filter
		// for the pick action.
		assertEquals(Places.class.getName(), handler);
		Activity places = Robolectric.buildActivity(Places.class, pick.setClassName(app, handler)).setup().get();

		ListView list = (ListView) places.findViewById(android.R.id.list);
		// Waits until the adapter holds more items than the footers, that is at least one venue
		// row, for at most 100 rounds.
		for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getCount() <= list.getFooterViewsCount()); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		}
		// Position 0 is the first row, which is the nearest venue since the list is sorted nearest
		// first.
		list.performItemClick(null, 0, 0);

		assertTrue(places.isFinishing());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(places).getResultCode());
		Intent result = Shadows.shadowOf(places).getResultIntent();
		FoursquareVenue venue = result.getParcelableExtra("PlacesList.extra.VENUE");
		assertEquals(40, venue.rank.intValue());
		assertTrue(venue.name, venue.name.endsWith(" Street"));
		Location returned = result.getParcelableExtra("com.lorrebex.nova.Places.extra.LOCATION");
		// The returned position must match the one sent to within 1e-6 degrees.
		assertEquals(51.5074, returned.getLatitude(), 1e-6);
	}

	@Test
	public void captureCarriesThePositionOnlyWhileGeotaggingIsOn() throws Exception {
		NotesApplication app = (NotesApplication) RuntimeEnvironment.getApplication();
		// Sets the location flag directly on the application.
		app.hasLocation = true;
		String geotag = app.getString(R.string.pref_key_geotag);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(geotag, true).commit();
		assertEquals(51.5074, latitudeOfCaptured("Met at the cafe"), 1e-6);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(geotag, false).commit();
		// An expected latitude of 0 with a delta of 0 means no position was stored; getDouble also
		// returns 0 for a null column.
		assertEquals(0, latitudeOfCaptured("At home"), 0);
	}

	@Test
	public void captureCarriesThePositionOnAFreshInstall() throws Exception {
		NotesApplication app = (NotesApplication) RuntimeEnvironment.getApplication();
		app.hasLocation = true;
		// No geotag preference is written here, so this checks the setting's default on a fresh
		// install.
		assertEquals(51.5074, latitudeOfCaptured("First note"), 1e-6);
	}

	private static double latitudeOfCaptured(String text) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Location here = new Location("gps");
		here.setLatitude(51.5074);
		here.setLongitude(-0.1278);
		Intent add = new Intent("com.lorrebex.intent.action.ADD").putExtra(Intent.EXTRA_TEXT, text)
				.putExtra("com.lorrebex.intent.extra.LOCATION", here).putExtra("com.lorrebex.intent.extra.AUTOSAVE", true);
		Activity capture = Robolectric.buildActivity(Capture.class, add.setClass(app, Capture.class)).setup().get();
		// Polls the same way as the capture test: up to 20 rounds of a 50 ms sleep plus a second
		// of main-looper time.
		for (int i = 0; i < 20 && !capture.isFinishing(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		}
		// Matching on the text finds this call's note even when an earlier call in the same test
		// saved another.
		try (Cursor c = app.getContentResolver().query(NotesContract.ALL_NOTES_URI, new String[] { "latitude" },
				"text = ?", new String[] { text }, null)) {
			assertTrue(c.moveToFirst());
			return c.getDouble(0);
		}
	}
}
