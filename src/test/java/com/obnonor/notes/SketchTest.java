/*
 * These tests make a sketch add-on look installed by giving the shadow package manager an activity
 * and intent filter under `com.lorrebex.sketch.<maker>`, then calling `detectSketchApps()` so the
 * application picks it up. `install` must therefore run before `start` for the capture to see the
 * add-on. `start` resolves the Capture SKETCH action, checks that `Capture` handles it and runs
 * it. The tests then read the activity the capture starts, its toast and result, or, for the home
 * screen, the offer dialog and the market intent that its OK button starts.
 */
package com.obnonor.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Sketching: the sketch capture hands over to the installed sketch add-on, telling it the
 * account level (the HTC one first when both are there); with no add-on it tells the user and closes.
 * Without the Samsung add-on, the third return to the home screen after the first launch offers it,
 * and OK opens it in the market.
 */
@RunWith(RobolectricTestRunner.class)
public class SketchTest {

	@Test
	public void sketchCaptureStartsTheAddOnWithTheAccountLevel() throws Exception {
		install("samsung");

		Activity capture = start();
		Intent sketch = Shadows.shadowOf(capture).getNextStartedActivity();
		assertEquals("com.lorrebex.sketch.samsung.action.SKETCH", sketch.getAction());
		// A default of 99 ensures that a missing extra cannot pass as the expected -1.
		assertEquals(-1, sketch.getIntExtra("com.lorrebex.sketch.samsung.extra.ACCOUNT_LEVEL", 99));
	}

	@Test
	public void withBothAddOnsTheHtcOneSketches() throws Exception {
		install("samsung");
		// With both add-ons registered, the HTC action is the one started.
		install("htc");
		Intent sketch = Shadows.shadowOf(start()).getNextStartedActivity();
		assertEquals("com.lorrebex.sketch.htc.action.SKETCH", sketch.getAction());
	}

	@Test
	public void withoutAnAddOnTheCaptureTellsTheUserAndCloses() {
		Activity capture = start();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.toast_no_sketch_add_on), ShadowToast.getTextOfLatestToast());
		assertTrue(capture.isFinishing());
		// Besides showing the toast and finishing, the capture reports RESULT_CANCELED to its
		// caller.
		assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(capture).getResultCode());
	}

	@Test
	public void afterTheFirstLaunchTheThirdReturnHomeOffersTheAddOn() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Notes.class);
		// the first launch hands over to the slideshow and closes
		Notes first = Robolectric.buildActivity(Notes.class, launch).create().get();
		assertEquals("com.lorrebex.signin.SignInActivity.action.SLIDESHOW",
				Shadows.shadowOf(first).getNextStartedActivity().getAction());
		assertTrue(first.isFinishing());
		// the home screen shows, and the user comes back to it twice more
		ActivityController<Notes> home = Robolectric.buildActivity(Notes.class, launch).setup();
		for (int i = 0; i < 2; i++) {
			home.pause().stop().restart().start().resume();
		}
		// The offer is shown from work posted to the main looper, so it exists only after idling.
		ShadowLooper.idleMainLooper();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.samsung_sketch_dialog_title), Shadows.shadowOf(offer).getTitle().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent market = Shadows.shadowOf(home.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.lorrebex.sketch.samsung", market.getDataString());
	}

	/**
	 * Registers the add-on's activity and its `<maker>.action.SKETCH` filter, then calls
	 * `detectSketchApps` on `NotesApplication`, which owns it, so the new add-on is found.
	 */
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
		// `MATCH_DEFAULT_ONLY` resolves the way an implicit start would; `setClassName` below then
		// makes the intent explicit for `buildActivity`.
		String handler = app.getPackageManager().resolveActivity(sketch, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name;
		assertEquals(Capture.class.getName(), handler);
		Activity capture = Robolectric.buildActivity(Capture.class, sketch.setClassName(app, handler)).setup().get();
		ShadowLooper.idleMainLooper();
		return capture;
	}
}
