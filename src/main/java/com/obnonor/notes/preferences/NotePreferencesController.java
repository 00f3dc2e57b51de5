/*
 * Runs a settings screen and offers static helpers that other code uses to read settings. onCreate
 * loads the shared preferences and the value/label arrays, and handles a reauthenticate intent. It
 * then has bindPreferences look up each item through the host, set summaries and defaults, remove
 * items by sign-in state and attach listener objects built with this controller.
 * refreshAccountPrefs later adds or removes account items from the fields bindPreferences filled,
 * and signOut, triggerSync, scheduleAutoSync, exportNotes and moveMedia do the work those items
 * start. The static KEY_ fields stay null until loadPreferenceKeys runs, so it must run before
 * onCreate and before helpers that read them.
 */
package com.obnonor.notes.preferences;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.lorrebex.account.AccountPrefs;
import com.lorrebex.api.CatchStream;
import com.lorrebex.buy.CatchBuyCompare;
import com.lorrebex.metrics.MPWrapper;
import com.lorrebex.sync.SyncService;
import com.google.analytics.tracking.android.EasyTracker;
import com.obnonor.notes.MediaMover;
import com.obnonor.notes.NotesApplication;
import com.obnonor.notes.R;
import com.obnonor.notes.provider.ActivitiesContract;
import com.obnonor.notes.provider.MediaContract;
import com.obnonor.notes.provider.NotesContract;
import com.obnonor.notes.provider.StreamsContract;
import com.obnonor.notes.receiver.CacheHandler;
import com.obnonor.notes.receiver.SyncHandler;
import com.obnonor.service.ExportService;
import com.obnonor.util.FileUtils;
import com.obnonor.util.Feedback;
import com.obnonor.util.NoteTextUtils;
import com.obnonor.util.PreferenceUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one activity and one host for its whole life. The callback methods assume onCreate has
 * already run, because prefs, the label arrays, the metrics wrapper and every bound preference
 * field are first set there.
 */
public final class NotePreferencesController implements AccountInfoCallbacks {
	/**
	 * Stores the int version of the stored preference layout. migrateTextScale raises it from
	 * below 1 to 1 after it converts the older text-size keys, so that conversion happens once.
	 */
	public static String KEY_VERSION = "noteprefs_version";
	
	/**
	 * Preference keys read from string resources by loadPreferenceKeys. Until then they are null,
	 * and refreshAccountPrefs, onResume, signOut, triggerSync and the static readers all look up
	 * or write values by them.
	 */
	public static String KEY_LOGIN_GOOGLE, KEY_GROUP_ACCOUNT, KEY_LOGIN_CATCH, KEY_LOGIN_FACEBOOK, KEY_FORGOT_PW, KEY_ACCOUNT, KEY_GO_PRO, KEY_REFERRAL;
	public static String KEY_LOGOUT, KEY_SYNC_ENABLED, KEY_LAST_SYNC, KEY_SYNC_ON_LAUNCH, KEY_SYNC_INTERVAL, KEY_SYNC_POLICY;
	public static String KEY_MEDIA_DIR;
	public static String KEY_SORT_ORDER, KEY_GEOTAG, KEY_USE_PASSCODE, KEY_CHANGE_PASSCODE, KEY_LOCK_NOW;
	public static String KEY_ENABLE_GLOBAL_SEARCH, KEY_EDITOR_TAG_PICKER, KEY_REMINDER_RINGTONE, KEY_REMINDER_INSISTENT, KEY_REMINDER_VIBRATE;
	public static String KEY_ACTIVITY_NOTIFICATIONS_ENABLE, KEY_ACTIVITY_RINGTONE, KEY_ACTIVITY_VIBRATE, KEY_ACTIVITY_SQUELCH;
	public static String KEY_ACTIVITY_QUIET_HOURS_ENABLE, KEY_ACTIVITY_QUIET_HOURS_START_H, KEY_ACTIVITY_QUIET_HOURS_START_M;
	public static String KEY_ACTIVITY_QUIET_HOURS_STOP_H, KEY_ACTIVITY_QUIET_HOURS_STOP_M;
	public static String KEY_EXPORT, KEY_ABOUT, KEY_PARTNERS, KEY_FEEDBACK, KEY_TERMS, KEY_PRIVACY, KEY_LICENSES;
	public static String KEY_SERVER, KEY_TEXT_SCALE, KEY_LISTTEXT_SIZE, KEY_NOTETEXT_SIZE, KEY_EDITORTEXT_SIZE, KEY_TEXT_SIZE;
	
	/**
	 * Default shared preferences, assigned in onCreate. setPreferenceDefault, getPreferenceValue
	 * and onResume read this field, so they need onCreate to have run first.
	 */
	SharedPreferences prefs;
	
	/**
	 * Serves as the Context for intents, toasts, dialogs, services and system managers, and as the
	 * source of strings and resources.
	 */
	NotePreferencesActivity activity;
	/**
	 * All findPref lookups go through this, by the string a key resource resolves to.
	 */
	private PreferenceHost host;
	/**
	 * Created with the activity in the constructor; onActivityResult sends it an empty message 0
	 * when request 111 returns RESULT_OK.
	 */
	private PreferenceHandler prefsHandler;

	private PreferenceCategory accountCategory;
	/**
	 * These references outlive removal from the category, which lets refreshAccountPrefs add the
	 * very same objects, with their listeners, back later.
	 */
	private Preference loginCatchPref, forgotPasswordPref, goProPref, referralPref, logoutPref, lastSyncPref;
	ListPreference serverPref, syncIntervalPref, syncPolicyPref, mediaDirPref;
	private PreferenceScreen accountScreen;
	private CheckBoxPreference syncEnabledPref, syncOnLaunchPref, geotagPref;
	ListPreference textScalePref;
	CheckBoxPreference usePasscodePref;
	private Preference changePasscodePref, lockNowPref;
	private CheckBoxPreference editorTagPickerPref;
	ListPreference sortOrderPref, photoCapturePref;

	private PreferenceScreen remindersScreen, activityNotificationsScreen;
	private Preference exportPref, aboutPref, partnersPref, feedbackPref, termsPref, privacyPref, licensesPref;

	private PreferenceCategory aboutCategory;

	MPWrapper metrics;
	
	/**
	 * Parallel arrays filled in onCreate: each values[i] pairs with entries[i], so the label
	 * lookups rely on both arrays of a pair having the same order and length.
	 */
	private String[] syncIntervalValues, syncIntervalEntries, syncPolicyValues, syncPolicyEntries, mediaDirValues, mediaDirEntries;
	private String[] fontValues, fontEntries, sortOrderValues, sortOrderEntries, photoCaptureValues, photoCaptureEntries, serverValues, serverEntries;
	
	/**
	 * Registered in onResume and unregistered in onPause; the filter matches only the SYNC_STATE
	 * action.
	 */
	private SyncBroadcastReceiver syncStateReceiver = new SyncBroadcastReceiver(this);
	private IntentFilter syncStateFilter = new IntentFilter("com.obnonor.intent.action.SYNC_STATE");
	
	/**
	 * Copied in onCreate from the application's hasCamera flag; when false, bindPreferences
	 * removes the photo capture item.
	 */
	private boolean hasFullFeatures = true;
	/**
	 * Read in onCreate from "preferences_show_server_option". When false, the server item is
	 * removed and serverLabelFor returns null.
	 */
	private boolean showServerOption = false;
	
	/**
	 * Only stores references and builds the handler; no preference is touched until onCreate.
	 */
	public NotePreferencesController(NotePreferencesActivity activity, PreferenceHost host) {
		this.activity = activity;
		this.host = host;
		
		this.prefsHandler = new PreferenceHandler(activity);
	}
	
	public Resources getResources() {
		return activity.getResources();
	}
	
	String formatString(int resId, Object... formatArgs) {
		return activity.getString(resId, formatArgs);
	}

	/**
	 * For a list with no stored value, setValue also writes the value under the list's key, so the
	 * dialog opens on that entry. Lists that already hold a value, and other preference types, get
	 * only the declared default.
	 */
	private void setPreferenceDefault(Preference pref, Object value) {
		pref.setDefaultValue(value);
		if (pref instanceof ListPreference) {
			if (!prefs.contains(pref.getKey())) {
				((ListPreference) pref).setValue(value.toString());
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.obnonor.notes.preferences.AccountInfoCallbacks#onCreate()
	 */
	@Override
	public void onCreate() {
		// The flag and the camera bit are read before bindPreferences, which uses both to decide
		// which items to remove.
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		showServerOption = prefs.getBoolean("preferences_show_server_option", false);
		hasFullFeatures = ((NotesApplication) activity.getApplication()).hasCamera;
		
		// Every array must be loaded before bindPreferences, because the summary lookups it calls
		// index into them.
		syncIntervalValues = getResources().getStringArray(R.array.noteprefs_sync_interval_dialog_entry_values);
		syncIntervalEntries = getResources().getStringArray(R.array.noteprefs_sync_interval_dialog_entries);
		syncPolicyValues = getResources().getStringArray(R.array.noteprefs_sync_policy_dialog_entry_values);
		syncPolicyEntries = getResources().getStringArray(R.array.noteprefs_sync_policy_dialog_entries);
		mediaDirValues = getResources().getStringArray(R.array.noteprefs_media_dir_entry_values);
		mediaDirEntries = getResources().getStringArray(R.array.noteprefs_media_dir_entries);
		fontValues = getResources().getStringArray(R.array.noteprefs_font_entry_values);
		fontEntries = getResources().getStringArray(R.array.noteprefs_font_entries);
		sortOrderValues = getResources().getStringArray(R.array.noteprefs_sort_order_entry_values);
		sortOrderEntries = getResources().getStringArray(R.array.noteprefs_sort_order_entries);
		photoCaptureValues = getResources().getStringArray(R.array.noteprefs_camera_gallery_capture_entry_values);
		photoCaptureEntries = getResources().getStringArray(R.array.noteprefs_camera_gallery_capture_entries);
		serverValues = getResources().getStringArray(R.array.noteprefs_server_entry_values);
		serverEntries = getResources().getStringArray(R.array.noteprefs_server_entries);

		// When the screen opens with the reauthenticate action, the stored account is reset first.
		// The dialog is then picked from the login type in use before reset(). Any other login type
		// only shows a signed-out toast.
		Intent i = activity.getIntent();
		if (i != null && "com.obnonor.notes.NotePreferences.REAUTHENTICATE".equals(i.getAction())) {
			AccountPrefs account = AccountPrefs.from(activity);
			String loginType = account.loginType;
			account.reset();
			if ("snaptic".equals(loginType)) {
				activity.showDialog(DIALOG_REAUTH_CATCH);
				
			} else if ("google".equals(loginType)) {
				activity.showDialog(DIALOG_REAUTH_GOOGLE);
				
			} else {
				Toast.makeText(activity, R.string.toast_signed_out, Toast.LENGTH_SHORT).show();
			}
		}

		// Order matters: refreshAccountPrefs works on accountCategory and the preference fields
		// that bindPreferences assigns, and re-adds items (such as the account screen) that bind
		// removed.
		bindPreferences();
		refreshAccountPrefs();
		// Sets the tracker context here, before signOut and triggerSync send tracker events.
		EasyTracker.getInstance().setContext(activity);
		
		metrics = MPWrapper.getInstance(activity);
		metrics.trackSampledEvent("Settings Displayed", null);
	}

	/* (non-Javadoc)
	 * @see com.obnonor.notes.preferences.AccountInfoCallbacks#onPause()
	 */
	@Override
	public void onPause() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, such as when onPause comes without a matching onResume; that case is
		// ignored.
		try {
			activity.unregisterReceiver(syncStateReceiver);
		} catch (IllegalArgumentException ignored) {}
	}
	
	/* (non-Javadoc)
	 * @see com.obnonor.notes.preferences.AccountInfoCallbacks#onResume()
	 */
	@Override
	public void onResume() {
		activity.registerReceiver(syncStateReceiver, syncStateFilter);
		
		// Each resume rewrites the checkbox key from whether a "noteprefs_passcode" value exists,
		// so the checkbox follows passcodes set or cleared elsewhere.
		prefs.edit().putBoolean(KEY_USE_PASSCODE, prefs.contains("noteprefs_passcode")).commit();
		usePasscodePref.setChecked(prefs.getBoolean(KEY_USE_PASSCODE, false));
	}


	/* (non-Javadoc)
	 * @see com.obnonor.notes.preferences.AccountInfoCallbacks#onStart()
	 */
	@Override
	public void onStart() {
		
	}
	
	/* (non-Javadoc)
	 * @see com.obnonor.notes.preferences.AccountInfoCallbacks#onStop()
	 */
	@Override
	public void onStop() {
		
	}

	/* (non-Javadoc)
	 * @see com.obnonor.notes.preferences.AccountInfoCallbacks#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// metrics is null if onCreate never ran, so the flush is skipped in that case.
		if (metrics != null) {
			metrics.flush();
		}
	}

	/* (non-Javadoc)
	 * @see com.obnonor.notes.preferences.AccountInfoCallbacks#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns true for request codes 111 and 112 whatever the result code, and false for any
		// other so the caller can handle it. Only RESULT_OK triggers the handler message or
		// finishes the activity.
		boolean handled = true;
		switch(requestCode) {
			case 111:
				if (resultCode == Activity.RESULT_OK) {
					prefsHandler.sendEmptyMessage(0);
				}
				break;
			case 112:
				if (resultCode == Activity.RESULT_OK) {
					activity.finish();
				}
				break;
			default:
				handled = false;
				break;
		}
		return handled;
	}

	/**
	 * Binds the preference screen.
	 */
	private void bindPreferences() {
		// Resolves every preference field and shapes the account category once, from the
		// registration state at this moment.
		AccountPrefs account = AccountPrefs.from(activity);
		boolean isRegistered = account.isRegistered();
		
		accountCategory = (PreferenceCategory) findPref(R.string.pref_key_group_account);
		loginCatchPref = findPref(R.string.pref_key_login_catch);
		forgotPasswordPref = findPref(R.string.pref_key_forgotpw);
		serverPref = (ListPreference) findPref(R.string.pref_key_server);
		accountScreen = (PreferenceScreen) findPref(R.string.pref_key_account);
		goProPref = findPref(R.string.pref_key_go_pro);
		referralPref = findPref(R.string.pref_key_referral);
		logoutPref = findPref(R.string.pref_key_logout);
		syncEnabledPref = (CheckBoxPreference) findPref(R.string.pref_key_sync_enabled);
		lastSyncPref = findPref(R.string.pref_key_last_sync);
		syncOnLaunchPref = (CheckBoxPreference) findPref(R.string.pref_key_sync_on_launch);
		syncIntervalPref = (ListPreference) findPref(R.string.pref_key_sync_interval);
		syncPolicyPref = (ListPreference) findPref(R.string.pref_key_sync_policy);
		
		// Signed in: the sign-in and forgot-password items go. Each list's summary is set using
		// the same fallback value that setPreferenceDefault then stores, so summary and selection
		// agree when nothing is stored yet.
		if (isRegistered) {
			accountCategory.removePreference(loginCatchPref);
			accountCategory.removePreference(forgotPasswordPref);
			
			// When the server option is hidden, serverLabelFor returns null, and the item is
			// removed a few lines below anyway.
			serverPref.setSummary(serverLabelFor(getPreferenceValue(R.string.pref_key_server, "api.catch.com")));
			setPreferenceDefault(serverPref, "api.catch.com");
			
			syncIntervalPref.setSummary(syncIntervalLabel(getPreferenceValue(R.string.pref_key_sync_interval, "0")));
			setPreferenceDefault(syncIntervalPref, "0");
			
			syncPolicyPref.setSummary(syncPolicyLabel(getPreferenceValue(R.string.pref_key_sync_policy, "any")));
			setPreferenceDefault(syncPolicyPref, "any");
			
			accountScreen.setIntent(new Intent(activity, AccountInfoActivity.class));
			
			// Levels 1 and 2 put the account description into the compare-plans title. Level 0
			// uses the plain go-pro title. Any other level leaves the title and summary as the
			// layout defines them.
			switch(account.accountLevel) {
			case 1:
			case 2:
				String proFormat = formatString(R.string.noteprefs_compare_plans_title, account.accountDescription);
				goProPref.setTitle(proFormat);
				goProPref.setSummary(R.string.noteprefs_go_pro_summary);
				break;
				
			case 0:
				goProPref.setTitle(R.string.noteprefs_go_pro_title);
				goProPref.setSummary(R.string.noteprefs_go_pro_summary);
				break;
			}

			Preference loginLogout = findPref(R.string.pref_key_logout);
			// Prefers the username and falls back to the email. Both need a positive userId;
			// otherwise the layout's summary stays.
			if (account.userId > 0 && account.username.length() > 0) {
				final String usernameFormat = formatString(R.string.noteprefs_login_logout_summary, account.username);
				loginLogout.setSummary(usernameFormat);
			} else if (account.userId > 0 && account.email.length() > 0) {
				final String emailFormat = formatString(R.string.noteprefs_login_logout_summary, account.email);
				loginLogout.setSummary(emailFormat);
			}
			
			// The three sync options turn on and off with the sync-enabled checkbox, found by
			// KEY_SYNC_ENABLED, which loadPreferenceKeys must already have set.
			syncOnLaunchPref.setDependency(KEY_SYNC_ENABLED);
			syncIntervalPref.setDependency(KEY_SYNC_ENABLED);
			syncPolicyPref.setDependency(KEY_SYNC_ENABLED);

			if (!showServerOption) {
				removePrefFromCategory(R.string.pref_key_group_account, R.string.pref_key_server);
			}
			// refreshAccountPrefs checks this same call before adding the account screen back, so
			// the two places agree on whether that item is shown.
			if (activity.lockIfNeeded()) {
				activity.setShowAccountHeader(true);
				removePrefFromCategory(R.string.pref_key_group_account, R.string.pref_key_account);
			}
			updateLastSyncSummary();
			
		} else {
			// Signed out: every sync item, the account screen and (unless enabled) the server item
			// are removed. refreshAccountPrefs re-adds them from the kept fields when it later
			// sees a registered account.
			removePrefFromCategory(R.string.pref_key_group_account, R.string.pref_key_sync_enabled);
			removePrefFromCategory(R.string.pref_key_group_account, R.string.pref_key_last_sync);
			if (!showServerOption) {
				removePrefFromCategory(R.string.pref_key_group_account, R.string.pref_key_server);
			}
			removePrefFromCategory(R.string.pref_key_group_account, R.string.pref_key_sync_on_launch);
			removePrefFromCategory(R.string.pref_key_group_account, R.string.pref_key_sync_interval);
			removePrefFromCategory(R.string.pref_key_group_account, R.string.pref_key_sync_policy);
			removePrefFromCategory(R.string.pref_key_group_account, R.string.pref_key_account);
			if (activity.lockIfNeeded()) {
				activity.setShowAccountHeader(false);
			}
		}
		
		remindersScreen = (PreferenceScreen) findPref(R.string.pref_key_reminders);
		activityNotificationsScreen = (PreferenceScreen) findPref(R.string.pref_key_activity_notifications);
		
		remindersScreen.setIntent(new Intent(activity, ReminderPrefsActivity.class));
		
		mediaDirPref = (ListPreference) findPref(R.string.pref_key_media_dir);
		// The media folder summary wraps the label in a format string. "ext" is both the lookup
		// fallback and the list default, matching getMediaDirFile's fallback.
		mediaDirPref.setSummary(formatString(R.string.noteprefs_media_dir_summary, mediaDirLabel(getPreferenceValue(R.string.pref_key_media_dir, "ext"))));
		setPreferenceDefault(mediaDirPref, "ext");

		geotagPref = (CheckBoxPreference) findPref(R.string.pref_key_geotag);
		usePasscodePref = (CheckBoxPreference) findPref(R.string.pref_key_use_passcode);
		changePasscodePref = findPref(R.string.pref_key_change_passcode);
		lockNowPref = findPref(R.string.pref_key_lock_now);
		// The same 5L argument is passed to both passcode dialog messages in createDialog.
		lockNowPref.setSummary(activity.getString(R.string.noteprefs_lock_now_summary, 5L));
		// Without location support, the geotag item is disabled and unchecked; setChecked also
		// stores false under its key.
		boolean hasLocation = ((NotesApplication) activity.getApplication()).hasLocation;
		geotagPref.setEnabled(hasLocation);
		if (!hasLocation) {
			// Don't allow geotagging if LocationProvider is missing
			geotagPref.setChecked(false);
		}

		textScalePref = (ListPreference) findPref(R.string.pref_key_text_scale);
		editorTagPickerPref = (CheckBoxPreference) findPref(R.string.pref_key_editor_tag_picker);
		sortOrderPref = (ListPreference) findPref(R.string.pref_key_sort_order);
		photoCapturePref = (ListPreference) findPref(R.string.pref_key_photo_capture);
		
		sortOrderPref.setSummary(sortOrderLabel(getPreferenceValue(R.string.pref_key_sort_order, "noteprefs_sort_order_modified_desc")));
		setPreferenceDefault(sortOrderPref, "noteprefs_sort_order_modified_desc");
		photoCapturePref.setSummary(photoCaptureLabel(getPreferenceValue(R.string.pref_key_photo_capture, "noteprefs_camera_gallery_capture_always_ask_me")));
		setPreferenceDefault(photoCapturePref, "noteprefs_camera_gallery_capture_always_ask_me");
		
		// getTextScale falls back to "1". fontSizeLabel compares as floats, so a stored "1"
		// matches an entry written "1.0" even though the default set here is the string "1.0".
		float textScale = getTextScale(activity);
		textScalePref.setSummary(fontSizeLabel(textScale));
		setPreferenceDefault(textScalePref, Float.toString(1.0F));
		
		// isTagPickerEnabled returns false for every context, so this default is always false.
		setPreferenceDefault(editorTagPickerPref, isTagPickerEnabled(activity));

		if (!hasFullFeatures) {
			removePrefFromCategory(R.string.pref_key_group_appearance, R.string.pref_key_photo_capture);
		}

		exportPref = findPref(R.string.pref_key_export);
		aboutCategory = (PreferenceCategory) findPref(R.string.pref_key_group_about);
		aboutPref = findPref(R.string.pref_key_about);
		partnersPref = findPref(R.string.pref_key_partners);
		feedbackPref = findPref(R.string.pref_key_feedback);
		termsPref = findPref(R.string.pref_key_terms);
		privacyPref = findPref(R.string.pref_key_privacy);
		licensesPref = findPref(R.string.pref_key_licenses);
		
		// Puts the installed version name into the about summary; if the package lookup fails, the
		// layout summary stays.
		try {
			PackageInfo pinfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			final String versionFormat = formatString(R.string.noteprefs_about_summary, pinfo.versionName);
			aboutPref.setSummary(versionFormat);
		} catch (PackageManager.NameNotFoundException ignored) {}
		
		//should _never_ be true
		if (!"google".equals("google")) {
			aboutCategory.removePreference(partnersPref);
		}
		
		// Listeners are attached even to items removed above. Those objects keep them, so the
		// listeners work again when refreshAccountPrefs adds the same items back.
		loginCatchPref.setOnPreferenceClickListener(new SignInClickListener(this));
		logoutPref.setOnPreferenceClickListener(new SignOutClickListener(this));
		forgotPasswordPref.setOnPreferenceClickListener(new ForgotPasswordClickListener(this));
		syncEnabledPref.setOnPreferenceChangeListener(new SyncToggleListener(this));
		lastSyncPref.setOnPreferenceClickListener(new LastSyncClickListener(this));
		syncOnLaunchPref.setOnPreferenceChangeListener(new SyncOnLaunchToggleListener(this));
		syncIntervalPref.setOnPreferenceChangeListener(new SyncIntervalChangeListener(this));
		syncPolicyPref.setOnPreferenceChangeListener(new SyncPolicyChangeListener(this));
		goProPref.setOnPreferenceClickListener(new GoProClickListener(this));
		activityNotificationsScreen.setOnPreferenceClickListener(new RecentActivityClickListener(this));
		mediaDirPref.setOnPreferenceChangeListener(new MediaDirChangeListener(this));
		geotagPref.setOnPreferenceChangeListener(new GeotagChangeListener(this));
		usePasscodePref.setOnPreferenceClickListener(new PasscodeToggleListener(this));
		changePasscodePref.setOnPreferenceClickListener(new ChangePasscodeListener(this));
		lockNowPref.setOnPreferenceClickListener(new LockNowListener(this));
		sortOrderPref.setOnPreferenceChangeListener(new SortOrderChangeListener(this));
		photoCapturePref.setOnPreferenceChangeListener(new PhotoCaptureChangeListener(this));
		textScalePref.setOnPreferenceChangeListener(new ListFontSizeChangeListener(this));
		editorTagPickerPref.setOnPreferenceChangeListener(new TagPickerChangeListener(this));
		exportPref.setOnPreferenceClickListener(new ExportClickListener(this));
		aboutPref.setOnPreferenceClickListener(new FaqClickListener(this));
		partnersPref.setOnPreferenceClickListener(new PartnersClickListener(this));
		feedbackPref.setOnPreferenceClickListener(new FeedbackClickListener(this));
		termsPref.setOnPreferenceClickListener(new TermsClickListener(this));
		privacyPref.setOnPreferenceClickListener(new PrivacyClickListener(this));
		licensesPref.setOnPreferenceClickListener(new LicensesClickListener(this));
		serverPref.setOnPreferenceChangeListener(new SummaryChangeListener(this));
	}
	
	/**
	 * Both the category and the item are found through the host by their resource keys.
	 */
	private void removePrefFromCategory(int categoryId, int prefId) {
    	PreferenceCategory category = (PreferenceCategory) findPref(categoryId);
    	category.removePreference(findPref(prefId));
	}
	
	/**
	 * Finds the preference identified by the string resource.
	 */
	private Preference findPref(int resId) {
		// With no format arguments this is just the resource string, the key under which the item
		// is declared.
		final String key = formatString(resId);
		return host.findPreference(key);
	}
	
	/**
	 * Reads a string setting by its resource key and returns defaultValue when nothing is stored
	 * under it.
	 */
	private String getPreferenceValue(int keyResId, String defaultValue) {
		String key = formatString(keyResId);
		return prefs.getString(key, defaultValue);
	}
	
	/**
	 * The interval is in milliseconds. Request code 0 with FLAG_CANCEL_CURRENT replaces any
	 * earlier pending intent for this action, and cancel removes alarms whose intent matches it.
	 * For example, 900000 sets the first alarm at now + 900000 and repeats inexactly at that
	 * spacing; 0 or a negative interval cancels.
	 */
	void scheduleAutoSync(long interval) {
		final AlarmManager alarms = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
		final Intent syncReceiverIntent = new Intent(activity, SyncHandler.class);
		syncReceiverIntent.setAction("com.obnonor.intent.action.AUTO_SYNC");
		
		final PendingIntent syncIntent = PendingIntent.getBroadcast(activity, 0, syncReceiverIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		if (interval > 0) {
			long nowTs = System.currentTimeMillis();
			long firstTs = nowTs + interval;
			
			Log.i(formatString(R.string.app_name), "setting sync interval, next sync is approximately " + NoteTextUtils.getRelativeTime(activity, firstTs));
			alarms.setInexactRepeating(AlarmManager.RTC_WAKEUP, firstTs, interval, syncIntent);
		} else {
			alarms.cancel(syncIntent);
		}
	}

	@TargetApi(11)
	void signOut(boolean isClearNotes) {
		NotesApplication.unregisterGcm(activity);
		
		final NotificationManager mgr = (NotificationManager) activity.getSystemService(Activity.NOTIFICATION_SERVICE);
		mgr.cancel(R.id.new_activity_notification);
		AccountPrefs account = AccountPrefs.from(activity);
		// Captured before reset() so that the keep-notes branch can still store who was signed in.
		long oldUserId = account.userId;
		String oldUsername = account.username;
		
		account.reset();
		refreshAccountPrefs();

		if (isClearNotes) {
			ContentValues values = new ContentValues();
			values.put("stream_name", formatString(R.string.stream_name_default));
			CatchStream defaultStream = new CatchStream();
			defaultStream.setColor("base_0");
			values.put("stream_annotations", defaultStream.annotations.toString());
			values.put("stream_color_code", "base_0");
			values.put("stream_position", Integer.MAX_VALUE);
			// Stream row 1 gets the default name, the "base_0" colour in both its annotations and
			// colour code, and Integer.MAX_VALUE as its position.
			activity.getContentResolver().update(ContentUris.withAppendedId(StreamsContract.STREAMS_URI, 1l), values, null, null);
		}
		SharedPreferences.Editor e = prefs.edit();
		e.putBoolean(KEY_SYNC_ENABLED, true);
		e.putString(KEY_SYNC_POLICY, "any");
		// The previous user id and username are remembered only when notes are kept.
		if (!isClearNotes) {
			e.putLong("preferences_last_user_id", oldUserId);
			e.putString("preferences_last_username", oldUsername);
		}
		// The notification counter is cleared whatever isClearNotes is.
		e.putInt("num_activity_notifications", 0);
		PreferenceUtils.commitEditor(e);
		Intent intent = new Intent("com.obnonor.intent.action.SIGN_OUT", null, activity, SyncService.class);
		SyncService.startSyncService(activity, intent);
		// An interval of 0 takes the cancel path in scheduleAutoSync, so no auto-sync alarm stays
		// set after sign-out.
		scheduleAutoSync(0);
		Intent cleanCachesIntent = new Intent("com.obnonor.intent.action.CLEAN_CACHES", null, activity, CacheHandler.class);
		cleanCachesIntent.putExtra("com.obnonor.intent.extra.CLEAN_ALL", true);
		activity.sendBroadcast(cleanCachesIntent);
		activity.getContentResolver().delete(ActivitiesContract.ACTIVITIES_URI, null, null);
		
		ClearFacebookSessionTask clearTask = new ClearFacebookSessionTask(activity);
		clearTask.execute();
		
		EasyTracker.getTracker().sendEvent("NotePreferences", "SignedOut", "", 0l);
		JSONObject metricsParams = new JSONObject();
		try { metricsParams.put("cleared_notes", isClearNotes); } catch (JSONException e2) {}
		metrics.trackEvent("Signed Out", metricsParams);
		
		// @TargetApi only silences lint; the SDK_INT check keeps smoothScrollToPositionFromTop,
		// added in API 11, from running on older devices.
		if (!isClearNotes && activity.getListView() != null) {
			if (Build.VERSION.SDK_INT >= 11) {
				activity.getListView().smoothScrollToPositionFromTop(0, 0);
			}
		}
	}
	
	/**
	 * Each lookup returns null when that item is not in the category. Signed in, missing items are
	 * added from the fields and stale ones removed; signed out, the reverse. Referral shows below
	 * level 2 and is removed at 2 or above. Go pro is added only for a free level.
	 */
	private void refreshAccountPrefs() {
		AccountPrefs account = AccountPrefs.from(activity);

		Preference loginCatch = accountCategory.findPreference(KEY_LOGIN_CATCH);
		Preference goPro = accountCategory.findPreference(KEY_GO_PRO);
		Preference referral = accountCategory.findPreference(KEY_REFERRAL);
		Preference accountPref = accountCategory.findPreference(KEY_ACCOUNT);
		Preference logout = accountCategory.findPreference(KEY_LOGOUT);
		Preference forgotPw = accountCategory.findPreference(KEY_FORGOT_PW);
		Preference syncEnabled = accountCategory.findPreference(KEY_SYNC_ENABLED);
		Preference lastSync = accountCategory.findPreference(KEY_LAST_SYNC);
		Preference syncOnLaunch = accountCategory.findPreference(KEY_SYNC_ON_LAUNCH);
		Preference syncInterval = accountCategory.findPreference(KEY_SYNC_INTERVAL);
		Preference syncPolicy = accountCategory.findPreference(KEY_SYNC_POLICY);

		if (account.isRegistered()) {
			if (loginCatch != null) accountCategory.removePreference(loginCatch);
			// Go pro is added only when missing and the account is free; this method never removes
			// it for a registered account.
			if (goPro == null && account.isFreeLevel()) accountCategory.addPreference(goProPref);
			
			if (referral == null && account.accountLevel < 2) {
				accountCategory.addPreference(referralPref);
				
			} else if (referral != null && account.accountLevel >= 2){
				accountCategory.removePreference(referral);
			}
			// Uses the same lockIfNeeded check as bindPreferences, so the account screen is
			// re-added only where bind would have kept it.
			if (accountPref == null && !activity.lockIfNeeded()) {
				accountCategory.addPreference(accountScreen);
			}
			if (logout == null) accountCategory.addPreference(logoutPref);
			if (syncEnabled == null) accountCategory.addPreference(syncEnabledPref);
			if (lastSync == null) accountCategory.addPreference(lastSyncPref);
			if (syncOnLaunch == null) accountCategory.addPreference(syncOnLaunchPref);
			if (syncInterval == null) accountCategory.addPreference(syncIntervalPref);
			if (syncPolicy == null) accountCategory.addPreference(syncPolicyPref);
			if (forgotPw != null) accountCategory.removePreference(forgotPw);

			// Attempt to set the logout message to an appropriate email address.
			if (account.userId > 0 && account.username.length() > 0) {
				final String usernameFormat = formatString(R.string.noteprefs_login_logout_summary, account.username);
				logoutPref.setSummary(usernameFormat);
			} else if (account.userId > 0 && account.email.length() > 0) {
				final String emailFormat = formatString(R.string.noteprefs_login_logout_summary, account.email);
				logoutPref.setSummary(emailFormat);
			}
			// Only enable the signout button if not awaiting a plan update.
			logoutPref.setEnabled(account.accountLevelPending==-1);
		} else {
			if (loginCatch == null) accountCategory.addPreference(loginCatchPref);
			if (goPro != null) accountCategory.removePreference(goPro);
			
			if (referral != null) accountCategory.removePreference(referral);
			
			if (accountPref != null) accountCategory.removePreference(accountPref);
			if (logout != null) accountCategory.removePreference(logout);
			if (forgotPw == null) accountCategory.addPreference(forgotPasswordPref);
			
			if (syncEnabled != null) accountCategory.removePreference(syncEnabled);
			if (lastSync != null) accountCategory.removePreference(lastSync);
			if (syncOnLaunch != null) accountCategory.removePreference(syncOnLaunch);
			if (syncInterval != null) accountCategory.removePreference(syncInterval);
			if (syncPolicy != null) accountCategory.removePreference(syncPolicy);
		}
		// Hide account header if not signed in.
		activity.setShowAccountHeader(account.isRegistered());
	}
	
	/**
	 * Linear search over the parallel arrays; a null or unknown value gives null. For example, a
	 * value equal to sortOrderValues[2] returns sortOrderEntries[2].
	 */
	String sortOrderLabel(String value) {
		String label = null;
		if (value != null) {
			for (int i = 0; i < sortOrderValues.length; i++) {
				if (value.equals(sortOrderValues[i])) {
					label = sortOrderEntries[i];
					break;
				}
			}
		}
		return label;
	}
	
	/**
	 * Same lookup as sortOrderLabel, over the photo capture arrays.
	 */
	String photoCaptureLabel(String value) {
		String label = null;
		if (value != null) {
			for (int i = 0; i < photoCaptureValues.length; i++) {
				if (value.equals(photoCaptureValues[i])) {
					label = photoCaptureEntries[i];
					break;
				}
			}
		}
		
		return label;
	}
	
	/**
	 * Uses exact float equality against each parsed entry value, so only a scale that parses to an
	 * entry's exact float gets a label. migrateTextScale stores values from this same array, so
	 * those always match.
	 */
	String fontSizeLabel(float value) {
		String label = null;
		for (int i=0; i<fontValues.length; i++) {
			if (value == Float.parseFloat(fontValues[i])) {
				label = fontEntries[i];
				break;
			}
		}
		
		return label;
	}
	
	/**
	 * Same lookup, over the sync interval arrays; null for an unknown value.
	 */
	String syncIntervalLabel(String value) {
		String label = null;
		if (value != null) {
			for (int i = 0; i < syncIntervalValues.length; i++) {
				if (value.equals(syncIntervalValues[i])) {
					label = syncIntervalEntries[i];
					break;
				}
			}
		}
		return label;
	}
	
	/**
	 * Same lookup, over the sync policy arrays.
	 */
	String syncPolicyLabel(String value) {
		String label = null;
		if (value != null) {
			for (int i = 0; i < syncPolicyValues.length; i++) {
				if (value.equals(syncPolicyValues[i])) {
					label = syncPolicyEntries[i];
					break;
				}
			}
		}
		return label;
	}
	
	/**
	 * Same lookup, over the media folder arrays.
	 */
	String mediaDirLabel(String value) {
		String label = null;
		if (value != null) {
			for (int i = 0; i < mediaDirValues.length; i++) {
				if (value.equals(mediaDirValues[i])) {
					label = mediaDirEntries[i];
					break;
				}
			}
		}
		return label;
	}
	
	/**
	 * Returns null whenever the server option is hidden, even for a known value.
	 */
	private String serverLabelFor(String value) {
		String label = null;
		if (showServerOption && value != null) {
			for (int i = 0; i < serverValues.length; i++) {
				if (value.equals(serverValues[i])) {
					label = serverEntries[i];
					break;
				}
			}
		}
		return label;
	}
	
	/**
	 * Only MEDIA_MOUNTED starts the export service. Removed or badly removed storage gets the
	 * not-mounted toast; any other state, such as read-only, gets the not-writable toast.
	 */
	final void exportNotes() {
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			Intent exportIntent = new Intent(activity, ExportService.class);
			exportIntent.setAction("com.obnonor.intent.action.EXPORT_NOTES");
			activity.startService(exportIntent);
		} else {
			String message = formatString(R.string.toast_sd_card_not_writable);
			if (state.equals(Environment.MEDIA_BAD_REMOVAL) || state.equals(Environment.MEDIA_REMOVED)) {
				message = formatString(R.string.toast_sd_card_not_mounted);
			}
			Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Only "int" and "ext" start the media mover, which receives the destination as an extra; any
	 * other value does nothing.
	 */
	void moveMedia(String destination) {
		if ("int".equals(destination) ||
			"ext".equals(destination)) {
			Intent imageMove = new Intent();
			imageMove.setClass(activity, MediaMover.class);
			imageMove.putExtra("imagemover_destination", destination);
			activity.startActivity(imageMove);
		}
	}
	
	/**
	 * Static so that other screens can open plan comparison; a null activity does nothing.
	 */
	public static void openBuyCompare(Activity activity) {
		if (activity != null) {
			Intent buyIntent = new Intent(activity, CatchBuyCompare.class);
			activity.startActivity(buyIntent);
		}
	}
	
	/**
	 * Counts notes, deleted ones included via the show-deleted URI, and media rows with a nonzero
	 * pending op. A null cursor counts as zero. createDialog uses the result to pick the sign-out
	 * warning.
	 */
	private boolean hasPendingOperations() {
		int notes = 0;
		int media = 0;
		Cursor pendingNotes = activity.getContentResolver().query(NotesContract.NOTES_SHOW_DELETED_URI, new String[] {"_id"}, "api_pending_op != 0", null, null);
		Cursor pendingMedia = activity.getContentResolver().query(MediaContract.MEDIA_URI, new String[] {"_id"}, "media_pending_op != 0", null, null);
		
		if (pendingNotes != null) {
			notes = pendingNotes.getCount();
			pendingNotes.close();
		}
		if (pendingMedia != null) {
			media = pendingMedia.getCount();
			pendingMedia.close();
		}
		
		return notes > 0 || media > 0;
	}
	
	/**
	 * The syncing flag takes priority. Otherwise "last_sync_time_v3" holds a millisecond
	 * timestamp, and -1 (never synced) clears the summary.
	 */
	final void updateLastSyncSummary() {
		if (prefs.getBoolean("sync_service_syncing", false)) {
			lastSyncPref.setSummary(R.string.noteprefs_lastsync_summary_inprogress);
		} else {
			long lastSync = prefs.getLong("last_sync_time_v3", -1);
			if (lastSync < 0) {
				lastSyncPref.setSummary("");
			} else {
				String text = formatString(R.string.noteprefs_lastsync_summary, NoteTextUtils.getRelativeTime(activity, lastSync));
				lastSyncPref.setSummary(text);
			}
		}
	}

	/**
	 * Checks run in order: a sync already running returns false silently, then sync disabled, no
	 * connected network, a policy other than "any" on a non-wifi network, and no account. Each of
	 * these shows a toast or opens sign-in. It returns true only when the service start returns
	 * non-null.
	 */
	final boolean triggerSync() {
		final SharedPreferences prefs = this.prefs;
		final ConnectivityManager mgr = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (!prefs.getBoolean("sync_service_syncing", false)) {
			if (!prefs.getBoolean(KEY_SYNC_ENABLED, true)) {
				Toast.makeText(activity, R.string.toast_sync_disabled, Toast.LENGTH_LONG).show();
			} else if (mgr != null && (mgr.getActiveNetworkInfo() == null || !mgr.getActiveNetworkInfo().isConnected())) {
				Toast.makeText(activity, R.string.toast_no_network, Toast.LENGTH_SHORT).show();
			} else if (!"any".equals(prefs.getString(KEY_SYNC_POLICY, "any")) &&
					mgr.getActiveNetworkInfo().getType() != ConnectivityManager.TYPE_WIFI) {
				Toast.makeText(activity, R.string.toast_sync_no_wifi, Toast.LENGTH_LONG).show();
			} else {
				if (AccountPrefs.from(activity).isRegistered()) {
					EasyTracker.getTracker().sendEvent("NotePreferences", "Sync", "", 0l);
					Intent syncStart = new Intent(activity, SyncService.class);
					syncStart.setAction("com.obnonor.intent.action.SYNC");
					syncStart.putExtra("com.obnonor.intent.extra.SYNC_USER_INITIATED", true);
					return SyncService.startSyncService(activity, syncStart) != null;
				} else {
					// No account: the sign-in slideshow opens instead of a sync, and false is
					// returned.
					activity.startActivity(new Intent("com.lorrebex.signin.SignInActivity.action.SLIDESHOW"));
					EasyTracker.getTracker().sendEvent("NotePreferences", "SyncNoAccount", "", 0l);
				}
			}
		}
		return false;
	}

	/**
	 * Ids passed to activity.showDialog and matched in createDialog; only one id, the reauth ones,
	 * is shown from this file (in onCreate).
	 */
	private static final int DIALOG_GOOGLE_LOGIN_EXPLANATION 	= 0;
	private static final int DIALOG_REAUTH_CATCH 				= 1;
	private static final int DIALOG_REAUTH_GOOGLE 				= 2;
	private static final int DIALOG_SIGNOUT_CLEARNOTES	 	 	= 3;

	private static final int DIALOG_PASSCODE_PROMPT = 4;
	private static final int DIALOG_FEEDBACK = 5;
	private static final int DIALOG_LICENSES = 6;
	private static final int DIALOG_RECENT_ACTIVITY_CAT = 7;

	/* (non-Javadoc)
	 * @see com.obnonor.notes.preferences.AccountInfoCallbacks#createDialog(int)
	 */
	@Override
	public Dialog createDialog(int id) {
		// Builds a new dialog for each known id; an unknown id returns null.
		Dialog outReturn = null;
		switch(id) {
			case DIALOG_FEEDBACK:
				outReturn = Feedback.createFeedbackDialog(activity, ((NotesApplication) activity.getApplication()));
				break;
			case DIALOG_REAUTH_CATCH: {
				final AlertDialog d = new AlertDialog.Builder(activity)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.noteprefs_dialog_reauth_title)
					.setMessage(R.string.noteprefs_dialog_reauth_userpass_message)
					.setPositiveButton(android.R.string.ok, new CatchReauthListener(this))
					.setCancelable(false)
					.create();
				outReturn = d;
				break;
			}
			case DIALOG_REAUTH_GOOGLE: {
				final AlertDialog d = new AlertDialog.Builder(activity)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.noteprefs_dialog_reauth_title)
					.setMessage(R.string.noteprefs_dialog_reauth_google_message)
					.setPositiveButton(android.R.string.ok, new GoogleReauthListener(this))
					.setCancelable(false)
					.create();
				outReturn = d;
				break;
			}
			case DIALOG_RECENT_ACTIVITY_CAT: {
				final AlertDialog d = new AlertDialog.Builder(activity)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(R.string.noteprefs_sign_in_for_recent_activity_dialog_title)
					.setMessage(R.string.noteprefs_sign_in_for_recent_activity_dialog_message)
					.setPositiveButton(android.R.string.ok, new RecentActivitySignInListener(this))
					.setOnCancelListener(new RecentActivityCancelListener(this))
					.create();
				outReturn = d;
				break;
			}
			case DIALOG_LICENSES: {
				final WebView wv = new WebView(activity);
				wv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				// The licenses page loads from the app's own asset folder into a full-size WebView
				// set as the dialog's view.
				wv.loadUrl("file:///android_asset/html/licenses.html");
				final AlertDialog d = new AlertDialog.Builder(activity)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setTitle(R.string.noteprefs_licenses_title)
						.setPositiveButton(android.R.string.ok, null)
						.setView(wv)
						.create();
				outReturn = d;
				break;
			}
			case DIALOG_GOOGLE_LOGIN_EXPLANATION: {
				final AlertDialog d = new AlertDialog.Builder(activity)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(R.string.noteprefs_google_dialog_title)
					.setMessage(R.string.noteprefs_google_dialog_message)
					.setPositiveButton(R.string.noteprefs_google_dialog_positive, new GoogleLoginAcceptListener(this))
					.setNegativeButton(android.R.string.cancel, new GoogleExplanationCancelListener(this))
					.create();
				outReturn = d;
				break;
			}
			case DIALOG_SIGNOUT_CLEARNOTES: {
				final AlertDialog d = new AlertDialog.Builder(activity)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.noteprefs_dialog_clear_notes_title)
					.setMessage(hasPendingOperations() ? R.string.noteprefs_dialog_clear_notes_pending_message : R.string.noteprefs_dialog_clear_notes_message)
					.setPositiveButton(R.string.noteprefs_dialog_clear_notes_positive, new SignOutClearNotesListener(this))
					.setNegativeButton(R.string.noteprefs_dialog_clear_notes_negative, new SignOutKeepNotesListener(this))
					.setOnCancelListener(new SignOutCancelListener(this))
					.create();
				outReturn = d;
				break;
			}
			case DIALOG_PASSCODE_PROMPT: {
				final Dialog d;
				// Signed-in users get an info dialog with one OK button. Others get a dialog with
				// accept, decline and cancel listeners whose message is parsed as HTML.
				if (AccountPrefs.from(activity).isRegistered()) {
					d = new AlertDialog.Builder(activity)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setTitle(R.string.dialog_passcode_set_title)
						.setMessage(
							formatString(R.string.dialog_passcode_set_message, 5L))
						.setPositiveButton(android.R.string.ok, new PasscodePositiveListener(this))
						.setOnCancelListener(new PasscodeCancelListener(this))
						.create();
				} else {
					d = new AlertDialog.Builder(activity)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.dialog_passcode_set_title)
						.setMessage(Html.fromHtml(formatString(R.string.dialog_passcode_set_no_account_message, 5L)))
						.setPositiveButton(R.string.auth_sync_prompt_positive, new PasscodeConversionPositiveListener(this))
						.setNegativeButton(R.string.auth_sync_prompt_negative, new PasscodeConversionDeclineListener(this))
						.setOnCancelListener(new PasscodeConversionCancelListener(this))
						.create();
				}
				outReturn = d;
				break;
			}
		}
		return outReturn;
	}
	
	/**
	 * Uses the preferences to determine the server URL.
	 */
	public static String getServerUrl(Context context) {
		if (context != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			boolean showServer = prefs.getBoolean("preferences_show_server_option", false);
			if (showServer) {
				String serverUrl = prefs.getString(KEY_SERVER, "api.catch.com");
				if (serverUrl.equals("api.catch.com")) {
					serverUrl = "catch.com";
				}
				
				return "https://" + serverUrl;
			}
		}
		
		return "https://" + "catch.com";
	}
	
	/**
	 * A missing value parses "1" to 1.0, and a null context also gives 1.0.
	 */
	public static float getTextScale(Context context) {
		float fontSize = 1.0f;
		
		if (context != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			fontSize = Float.parseFloat(prefs.getString(KEY_TEXT_SCALE, "1"));
		}
		
		return fontSize;
	}
	
	/**
	 * Picks the entry value nearest the stored size; the strict < keeps the earlier entry on a
	 * tie. With entries 1.0 and 1.5 and a stored 1.2, the diffs are 0.2 and 0.3, so 1.0 wins. With
	 * no stored size it returns 1.0, and -1 remains only for an empty array.
	 */
	private static float findDefaultTextScale(Context context) {
		float storedSize = readStoredTextSize(context);
		float scaleFactor;
		
		if (storedSize >= 0) {
			String[] scaleFactorList = context.getResources().getStringArray(R.array.noteprefs_font_entry_values);
			float diff, curDiff = Float.MAX_VALUE;
			scaleFactor = -1;
			for (String factor : scaleFactorList) {
				float scale = Float.parseFloat(factor);
				diff = Math.abs(storedSize - scale);
				
				if (diff < curDiff) {
					curDiff = diff;
					scaleFactor = scale;
				}
			}
		} else {
			scaleFactor = 1.0F;
		}
		
		return scaleFactor;
	}
	
	/**
	 * Reads the text size stored by older versions, or -1 if none is stored.
	 */
	private static float readStoredTextSize(Context context) {
		if (context != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			try {
				float textSize = Float.parseFloat(prefs.getString(KEY_TEXT_SIZE, "-1.f"));
				if (textSize != -1.0F) {
					return textSize;
				}
				textSize = Math.max(Float.parseFloat(prefs.getString(KEY_LISTTEXT_SIZE, "-1.f")),
						Math.max(Float.parseFloat(prefs.getString(KEY_NOTETEXT_SIZE, "-1.f")),
						Float.parseFloat(prefs.getString(KEY_EDITORTEXT_SIZE, "-1.f"))));
				if (textSize != -1.0F) {
					return textSize;
				}
			} catch (NumberFormatException e) {
				Log.e(context.getString(R.string.app_name), "malformed text size value in prefs");
			}
		}
		return -1.0F;
	}
	
	/**
	 * "ext", which is also the fallback, uses the external media folder from FileUtils. Any other
	 * stored value uses the app's internal files folder, and a null context returns null.
	 */
	public static File getMediaDirFile(Context context) {
		File mediaDir = null;
		if (context != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String mediaDirPref = prefs.getString(KEY_MEDIA_DIR, "ext");
			if ("ext".equals(mediaDirPref)) {
				mediaDir = FileUtils.getExternalMediaDir(context);
			} else {
				mediaDir = context.getFilesDir();
			}
		}
		
		return mediaDir;
	}
	
	/**
	 * Ignores the context and always returns false.
	 */
	public static boolean isTagPickerEnabled(Context context) {
		boolean isEnabled = false;

		// Feature currently disabled
		return isEnabled;
	}
	
	/**
	 * Compares the stored value with the resource strings. Without a camera, a stored camera or
	 * always-ask choice is rewritten to gallery and saved, so later calls read gallery directly.
	 */
	public static String getPhotoCapturePref(Activity activity) {
		boolean hasCamera = ((NotesApplication) activity.getApplication()).hasCamera;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		String prefKey = activity.getString(R.string.pref_key_photo_capture);
		String camera = activity.getString(R.string.noteprefs_camera_gallery_capture_camera);
		String gallery = activity.getString(R.string.noteprefs_camera_gallery_capture_gallery);
		String alwaysAskMe = activity.getString(R.string.noteprefs_camera_gallery_capture_always_ask_me);
		String pref = prefs.getString(prefKey, "noteprefs_camera_gallery_capture_always_ask_me");
		
		if (!hasCamera && (camera.equals(pref) || alwaysAskMe.equals(pref))) {
			// No camera or camera support
			PreferenceUtils.putStringPreference(prefs, prefKey, gallery);
			pref = gallery;
		}
		
		return pref;
	}
	
	/**
	 * Runs the conversion once: a version below 1 enters case 0, which stores the nearest scale.
	 * It falls through to default, and then the version becomes 1, so later calls skip all of it.
	 */
	public static void migrateTextScale(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int prefsVersion = prefs.getInt(KEY_VERSION, 0);
		if (prefsVersion < 1) {
			SharedPreferences.Editor edit = prefs.edit();
			
			switch(prefsVersion) {
				case 0:
					float scaleFactor = findDefaultTextScale(context);
					if (scaleFactor >= 0) {
						edit.putString(KEY_TEXT_SCALE, Float.toString(scaleFactor));
					}
				default:
					break;
			}
			
			edit.putInt(KEY_VERSION, 1);
			
			PreferenceUtils.commitEditor(edit);
		}
	}
	
	/**
	 * Fills every static key from string resources. Call it before onCreate or any static helper
	 * that reads a KEY_ field, since they are null until then.
	 */
	public static void loadPreferenceKeys(Context context) {
		KEY_GROUP_ACCOUNT = context.getString(R.string.pref_key_group_account);
		KEY_LOGIN_CATCH = context.getString(R.string.pref_key_login_catch);
		KEY_LOGIN_GOOGLE = context.getString(R.string.pref_key_login_google);
		KEY_LOGIN_FACEBOOK = context.getString(R.string.pref_key_login_facebook);
		KEY_FORGOT_PW = context.getString(R.string.pref_key_forgotpw);
		KEY_ACCOUNT = context.getString(R.string.pref_key_account);
		KEY_GO_PRO = context.getString(R.string.pref_key_go_pro);
		KEY_REFERRAL = context.getString(R.string.pref_key_referral);
		KEY_LOGOUT = context.getString(R.string.pref_key_logout);
		KEY_SYNC_ENABLED = context.getString(R.string.pref_key_sync_enabled);
		KEY_LAST_SYNC = context.getString(R.string.pref_key_last_sync);
		KEY_SYNC_ON_LAUNCH = context.getString(R.string.pref_key_sync_on_launch);
		KEY_SYNC_INTERVAL = context.getString(R.string.pref_key_sync_interval);
		KEY_SYNC_POLICY = context.getString(R.string.pref_key_sync_policy);
		KEY_MEDIA_DIR = context.getString(R.string.pref_key_media_dir);
		KEY_SORT_ORDER = context.getString(R.string.pref_key_sort_order);
		KEY_GEOTAG = context.getString(R.string.pref_key_geotag);
		KEY_USE_PASSCODE = context.getString(R.string.pref_key_use_passcode);
		KEY_CHANGE_PASSCODE = context.getString(R.string.pref_key_change_passcode);
		KEY_LOCK_NOW = context.getString(R.string.pref_key_lock_now);
		KEY_ENABLE_GLOBAL_SEARCH = context.getString(R.string.pref_key_enable_global_search);
		KEY_EDITOR_TAG_PICKER = context.getString(R.string.pref_key_editor_tag_picker);
		KEY_REMINDER_RINGTONE = context.getString(R.string.pref_key_reminder_ringtone);
		KEY_REMINDER_INSISTENT = context.getString(R.string.pref_key_reminder_insistent);
		KEY_REMINDER_VIBRATE = context.getString(R.string.pref_key_reminder_vibrate);
		KEY_ACTIVITY_NOTIFICATIONS_ENABLE = context.getString(R.string.pref_key_activity_notifications_enable);
		KEY_ACTIVITY_RINGTONE = context.getString(R.string.pref_key_activity_ringtone);
		KEY_ACTIVITY_VIBRATE = context.getString(R.string.pref_key_activity_vibrate);
		KEY_ACTIVITY_SQUELCH = context.getString(R.string.pref_key_activity_squelch);
		KEY_ACTIVITY_QUIET_HOURS_ENABLE = context.getString(R.string.pref_key_activity_quiet_hours_enable);
		KEY_ACTIVITY_QUIET_HOURS_START_H = context.getString(R.string.pref_key_activity_quiet_hours_start_h);
		KEY_ACTIVITY_QUIET_HOURS_START_M = context.getString(R.string.pref_key_activity_quiet_hours_start_m);
		KEY_ACTIVITY_QUIET_HOURS_STOP_H = context.getString(R.string.pref_key_activity_quiet_hours_stop_h);
		KEY_ACTIVITY_QUIET_HOURS_STOP_M = context.getString(R.string.pref_key_activity_quiet_hours_stop_m);
		KEY_EXPORT = context.getString(R.string.pref_key_export);
		KEY_ABOUT = context.getString(R.string.pref_key_about);
		KEY_PARTNERS = context.getString(R.string.pref_key_partners);
		KEY_FEEDBACK = context.getString(R.string.pref_key_feedback);
		KEY_TERMS = context.getString(R.string.pref_key_terms);
		KEY_PRIVACY = context.getString(R.string.pref_key_privacy);
		KEY_LICENSES = context.getString(R.string.pref_key_licenses);
		KEY_SERVER = context.getString(R.string.pref_key_server);
		KEY_TEXT_SCALE = context.getString(R.string.pref_key_text_scale);
		KEY_LISTTEXT_SIZE = context.getString(R.string.pref_key_listtext_size);
		KEY_NOTETEXT_SIZE = context.getString(R.string.pref_key_notetext_size);
		KEY_EDITORTEXT_SIZE = context.getString(R.string.pref_key_editortext_size);
		KEY_TEXT_SIZE = context.getString(R.string.pref_key_text_size);
	}
}
