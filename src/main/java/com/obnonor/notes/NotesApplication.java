package com.obnonor.notes;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.gcm.GCMRegistrar;
import com.lorrebex.account.AccountPrefs;
import com.obnonor.notes.preferences.NotePreferencesController;

/**
 * The application object. At start it loads the preference keys and probes the device features
 * and sketch add-ons. It keeps the idle lock the passcode rests on (locked at start and after a
 * long time in the background), keeps the push registration in line with the account and gives
 * device details for feedback mails.
 */
public class NotesApplication extends Application {

	/** Analytics dispatch interval, in seconds. */
	public static final int TRACKER_DISPATCH_INTERVAL = 20;

	/**
	 * After this long in the background the passcode is asked again: 5 minutes, as settings and
	 * the passcode dialogs tell the user.
	 */
	private static final long LOCK_TIMEOUT_MILLIS = 5 * 60 * 1000L;

	public boolean hasCamera;
	public boolean hasLocation;
	public boolean hasMicrophone;
	public boolean hasSketchHtc;
	public boolean hasSketchSamsung;

	private boolean unlocked = false;
	private long lastActiveTime = 0L;
	/** Screens of the app that are started now; 0 while the app is in the background. */
	int startedActivities = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		NotePreferencesController.loadPreferenceKeys(this);
		NotePreferencesController.migrateTextScale(this);

		final PackageManager pm = getPackageManager();
		hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
		hasLocation = pm.hasSystemFeature(PackageManager.FEATURE_LOCATION);
		hasMicrophone = pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
		detectSketchApps();

		registerActivityLifecycleCallbacks(new IdleLockCallbacks(this));
	}

	/**
	 * Probes the sketch add-ons again and returns whether one of them is installed.
	 */
	public boolean detectSketchApps() {
		hasSketchHtc = isInstalled("com.lorrebex.sketch.htc");
		hasSketchSamsung = isInstalled("com.lorrebex.sketch.samsung");
		return hasSketchHtc || hasSketchSamsung;
	}

	private boolean isInstalled(String packageName) {
		try {
			getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** Marks the app as in use now; the idle time counts from here. */
	public void markActive() {
		lastActiveTime = SystemClock.elapsedRealtime();
	}

	/** A screen of the app was stopped: the idle time counts from now. */
	public void onActivityStopped() {
		markActive();
	}

	/** True until the passcode was entered, and again once the app came back from a long idle. */
	public boolean needsUnlock() {
		return !unlocked;
	}

	/** The passcode was entered (or a screen left while unlocked): unlocked as of now. */
	public void unlock() {
		unlocked = true;
		markActive();
	}

	/**
	 * A screen comes up after none was shown: when the app was away longer than the lock timeout,
	 * the passcode is asked again.
	 */
	void onAppForeground() {
		if (unlocked && SystemClock.elapsedRealtime() - lastActiveTime > LOCK_TIMEOUT_MILLIS) {
			unlocked = false;
		}
	}

	/**
	 * Keeps the push registration in line with the account: a device that is still registered on
	 * the notes server while no one is signed in is unregistered there. A signed-in device is
	 * registered by GCMIntentService when GCM hands it an id (the GCM stand-in hands out none).
	 */
	public static void updateGcmRegistration(Context context) {
		if (context != null && GCMRegistrar.isRegisteredOnServer(context) && !AccountPrefs.from(context).isRegistered()) {
			unregisterGcm(context);
		}
	}

	/** Drops the device's push registration on the notes server, off the calling thread. */
	public static void unregisterGcm(Context context) {
		if (context != null && GCMRegistrar.isRegisteredOnServer(context)) {
			new Thread(new GcmUnregisterRunnable(context.getApplicationContext())).start();
		}
	}

	/** Records one application event. */
	public static void trackEvent(Context context, String event) {
		final GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start(context.getString(R.string.google_analytics_code), TRACKER_DISPATCH_INTERVAL, context);
		tracker.trackEvent("Application", event, null, 0);
		tracker.stop();
	}

	/**
	 * Opens the sign-in reminder once its time has come, for a user who has no account yet. The
	 * reminder sets its next time itself; a negative time means never again.
	 */
	public static void showAccountReminder(Activity activity) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		final long reminderTime = prefs.getLong("preferences_account_reminder_timestamp", 0L);
		if (reminderTime > 0L && System.currentTimeMillis() >= reminderTime
			&& !AccountPrefs.from(activity).isRegistered()) {
			final Intent reminder = new Intent("com.lorrebex.signin.SignInActivity.action.SLIDESHOW");
			reminder.putExtra("com.lorrebex.signin.SignInActivity.extra.ACCOUNT_REMINDER", true);
			try {
				activity.startActivity(reminder);
			} catch (android.content.ActivityNotFoundException e) {
			}
		}
	}

	/** The store page of this app. */
	public static Uri getMarketUri(Context context) {
		if (context == null) {
			return null;
		}
		return Uri.parse("market://details?id=" + context.getPackageName());
	}

	/** App version, device and system, one per line, for feedback mails. */
	public static String getDeviceInfo(Context context) {
		final StringBuilder info = new StringBuilder();
		try {
			final PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			info.append("App: ").append(pInfo.versionName).append(" (").append(pInfo.versionCode).append(")\n");
		} catch (PackageManager.NameNotFoundException e) {
		}
		info.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
		info.append("Android: ").append(Build.VERSION.RELEASE).append(" (").append(Build.VERSION.SDK_INT).append(')');
		return info.toString();
	}

	/** Screen size and density, for feedback mails. */
	public String getScreenInfo() {
		final DisplayMetrics dm = getResources().getDisplayMetrics();
		return "Screen: " + dm.widthPixels + "x" + dm.heightPixels + ", density " + dm.density + " ("
			+ dm.densityDpi + " dpi)";
	}
}
