package com.obnonor.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.widget.ListView;

import com.lorrebex.api.FoursquareVenue;
import com.obnonor.localserver.OutsideHosts;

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
 * Picking a place for a note (job 14): the venue picker, opened on the note's position, lists the
 * venues the venue search finds there, nearest first, and returns the one tapped with the position.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GeotagTest {

	@BeforeClass
	public static void startVenueSearch() throws Exception {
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
		assertEquals(Places.class.getName(), handler);
		Activity places = Robolectric.buildActivity(Places.class, pick.setClassName(app, handler)).setup().get();

		ListView list = (ListView) places.findViewById(android.R.id.list);
		for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getCount() <= list.getFooterViewsCount()); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		}
		list.performItemClick(null, 0, 0);

		assertTrue(places.isFinishing());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(places).getResultCode());
		Intent result = Shadows.shadowOf(places).getResultIntent();
		FoursquareVenue venue = result.getParcelableExtra("PlacesList.extra.VENUE");
		assertEquals(40, venue.rank.intValue());
		assertTrue(venue.name, venue.name.endsWith(" Street"));
		Location returned = result.getParcelableExtra("com.lorrebex.nova.Places.extra.LOCATION");
		assertEquals(51.5074, returned.getLatitude(), 1e-6);
	}
}
