/*
 * Checks the two home-screen entry points under Robolectric. The first test uses offered to find
 * the activity answering the launcher's create-shortcut request, builds it and inspects the result
 * it sets. The second places the note widget in a shadow widget host, clicks its voice button and
 * reads back the intent that was started. Both end by asking the package manager which activity
 * handles the final intent, so they depend on the manifest's intent filters rather than on class
 * references.
 */
package com.obnonor.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;

import com.obnonor.notes.receiver.NoteWidget;

import static org.robolectric.Shadows.shadowOf;

/**
 * Home-screen entry points: the launcher's "new note" shortcut and the widget's buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	@Test
	public void launcherShortcutOpensTheNoteCapture() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// setPackage limits the query to this app's activities, so another installed app answering
		// ACTION_CREATE_SHORTCUT cannot be picked.
		Intent create = new Intent(Intent.ACTION_CREATE_SHORTCUT).setPackage(app.getPackageName());
		// The same intent is handed to buildActivity so the activity sees what a launcher would
		// send; the shortcut is returned through the result set during create, so no later
		// lifecycle step is needed.
		Activity activity = Robolectric.buildActivity(offered(create, "com.obnonor.notes.LauncherShortcuts"), create)
				.create().get();

		ShadowActivity shadow = shadowOf(activity);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		Intent shortcut = shadow.getResultIntent();
		assertEquals(app.getString(R.string.shortcut_name_new_note), shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertNotNull(shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE));
		// The inner intent is the one a tap on the shortcut fires; resolving it with
		// MATCH_DEFAULT_ONLY checks that it reaches Capture the way the system would route it.
		Intent inner = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals("com.obnonor.notes.Capture", app.getPackageManager()
				.resolveActivity(inner, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
	}

	@Test
	public void widgetButtonsOpenTheVoiceCapture() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// createWidget inflates R.layout.widget and runs NoteWidget's update for the new id, so
		// the returned view carries the click handling that the provider set up.
		int id = widgets.createWidget(NoteWidget.class, R.layout.widget);
		widgets.getViewFor(id).findViewById(R.id.widget_btn_voice).performClick();
		// The shadow application records each activity start; the voice button's click is expected
		// to be the next one.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals("com.lorrebex.nova.Capture.action.VOICE", started.getAction());
		assertEquals("com.obnonor.notes.Capture", app.getPackageManager()
				.resolveActivity(started, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
	}

	/** The named activity among those the manifest offers for the intent, as a launcher lists them. */
	@SuppressWarnings("unchecked")
	static Class<? extends Activity> offered(Intent intent, String name) throws ClassNotFoundException {
		// Queries with MATCH_DEFAULT_ONLY, as a launcher does, so an activity whose filter lacks
		// the DEFAULT category is not found; the first exact class-name match is loaded by
		// reflection.
		for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
			if (info.activityInfo.name.equals(name)) {
				return (Class<? extends Activity>) Class.forName(name);
			}
		}
		// Throwing an AssertionError makes a missing or renamed manifest entry show up as a test
		// failure.
		throw new AssertionError(name + " is not offered for " + intent);
	}
}
