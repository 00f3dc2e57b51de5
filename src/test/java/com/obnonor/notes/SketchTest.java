package com.obnonor.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Sketching (job 7): the sketch capture hands over to the installed sketch add-on, telling it the
 * account level (the HTC one first when both are there); with no add-on it tells the user and closes.
 */
@RunWith(RobolectricTestRunner.class)
public class SketchTest {

	@Test
	public void sketchCaptureStartsTheAddOnWithTheAccountLevel() throws Exception {
		install("samsung");

		Activity capture = start();
		Intent sketch = Shadows.shadowOf(capture).getNextStartedActivity();
		assertEquals("com.lorrebex.sketch.samsung.action.SKETCH", sketch.getAction());
		assertEquals(-1, sketch.getIntExtra("com.lorrebex.sketch.samsung.extra.ACCOUNT_LEVEL", 99));
	}

	@Test
	public void withBothAddOnsTheHtcOneSketches() throws Exception {
		install("samsung");
		install("htc");
		Intent sketch = Shadows.shadowOf(start()).getNextStartedActivity();
		assertEquals("com.lorrebex.sketch.htc.action.SKETCH", sketch.getAction());
	}

	@Test
	public void withoutAnAddOnTheCaptureTellsTheUserAndCloses() {
		Activity capture = start();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.toast_no_sketch_add_on), ShadowToast.getTextOfLatestToast());
		assertTrue(capture.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(capture).getResultCode());
	}

	private static void install(String maker) throws Exception {
		NotesApplication app = (NotesApplication) RuntimeEnvironment.getApplication();
		ComponentName addOn = new ComponentName("com.lorrebex.sketch." + maker, "com.lorrebex.sketch." + maker + ".Sketch");
		Shadows.shadowOf(app.getPackageManager()).addActivityIfNotPresent(addOn);
		Shadows.shadowOf(app.getPackageManager()).addIntentFilterForActivity(addOn,
				new IntentFilter("com.lorrebex.sketch." + maker + ".action.SKETCH"));
		app.detectSketchApps();
	}

	private static Activity start() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		Intent sketch = new Intent("com.lorrebex.nova.Capture.action.SKETCH");
		String handler = app.getPackageManager().resolveActivity(sketch, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name;
		assertEquals(Capture.class.getName(), handler);
		Activity capture = Robolectric.buildActivity(Capture.class, sketch.setClassName(app, handler)).setup().get();
		ShadowLooper.idleMainLooper();
		return capture;
	}
}
