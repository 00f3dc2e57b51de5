package com.obnonor.notes;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start: does the host's part, as a launcher would. Points the app at the local notes
 * server when one runs (-Dnotes.server=localhost:PORT), builds the launcher activity that the
 * manifest names, prints the texts on its screen and writes target/screen.png.
 * Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		String server = System.getProperty("notes.server");
		if (server != null && server.length() > 0) {
			// the app's own hidden server option; pref_key_server names NotePreferencesController.KEY_SERVER
			String key = app.getString(app.getResources().getIdentifier("pref_key_server", "string", app.getPackageName()));
			android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
					.putBoolean("preferences_show_server_option", true).putString(key, server).commit();
		}
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launch, PackageManager.MATCH_ALL).get(0);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
		launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// as the system would, show the screen that a finishing activity hands on to
		for (Intent next; activity.isFinishing() && (next = Shadows.shadowOf(activity).getNextStartedActivity()) != null; ) {
			ResolveInfo target = app.getPackageManager().resolveActivity(next, PackageManager.MATCH_ALL);
			next.setClassName(target.activityInfo.packageName, target.activityInfo.name);
			activity = Robolectric.buildActivity(Class.forName(target.activityInfo.name).asSubclass(Activity.class), next).setup().get();
		}
		View root = activity.getWindow().getDecorView();
		System.out.println("Started " + launcher.getName() + "; on screen: " + activity.getClass().getName());
		printTexts(root);
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote target/screen.png");
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
