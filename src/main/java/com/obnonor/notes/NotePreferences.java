/*
 * Builds the app's whole settings screen in code and applies the side effects of each setting. A
 * root PreferenceScreen holds seven categories, and the account category shows either sign-in
 * entries or sync and account entries depending on the account prefs' isSignedIn(). Every entry
 * stores its value in the default SharedPreferences under a public KEY_ constant. Its change or
 * click listener refreshes its summary, logs an analytics event, and may reschedule the sync
 * alarm, start the media mover, export service, passcode screens or web sign-in pages.
 * setPrefLoginState re-syncs the account category after creation, reauthentication and logout. The
 * static helpers give other callers the same server address, media directory and editor text size.
 */
package com.obnonor.notes;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.lorrebex.account.CatchAccountPrefs;
import com.lorrebex.sync.SyncService;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.obnonor.notes.provider.NotePad;
import com.obnonor.notes.receiver.SyncHandler;
import com.obnonor.service.ExportService;
import com.obnonor.util.Feedback;
import com.obnonor.util.FileUtils;
import com.obnonor.util.ImageUtil;
import com.obnonor.util.TextUtil;

import java.io.File;

/**
 * Inflates no preference XML; createPreferenceHierarchy builds every category and entry, and
 * onCreate installs the result with setPreferenceScreen.
 */
public final class NotePreferences extends PreferenceActivity {
	/**
	 * Each ...Values array pairs index-for-index with the ...Names array that follows it, and
	 * onCreate loads all twelve from resources. The display-name helpers scan a Values array for
	 * the stored setting and return the Names entry at the same index.
	 */
	private String mediaDirValues[];
	private String mediaDirNames[];
	private String fontValues[];
	private String fontNames[];
	private String syncIntervalValues[];
	private String syncIntervalNames[];
	private String sortOrderValues[];
	private String sortOrderNames[];
	private String previewLinesValues[];
	private String previewLinesNames[];
	private String serverValues[];
	private String serverNames[];
	/**
	 * Category fields are kept so that setPrefLoginState can find, add and remove account entries
	 * later, and so that child entries can take their sort order from their category's order.
	 */
	private PreferenceCategory mGroupAccount;
	private PreferenceCategory mGroupStorage;
	private PreferenceCategory mGroupSecurity;
	private PreferenceCategory mGroupAppearance;
	private PreferenceCategory mGroupReminders;
	private PreferenceCategory mGroupAbout;
	private PreferenceCategory mGroupExport;
	/**
	 * These entries are held as fields, not only added to the screen, because setPrefLoginState
	 * re-adds these same instances after removing them when the sign-in state changes.
	 */
	private Preference mPrefLoginCatch;
	private Preference mPrefSignUp;
	private Preference mPrefForgotPassword;
	private Preference mPrefLoginGoogle;
	private PreferenceScreen mPrefAccount;
	private Preference mPrefLogout;
	private Preference mPrefGoPro;
	private Preference mPrefPartners;
	private Preference mPrefFeedback;
	private Preference mPrefTerms;
	private Preference mPrefPrivacy;
	private Preference mPrefAbout;
	private Preference mPrefExport;
	private Preference mPrefChangePasscode;
	private RingtonePreference mPrefRingtone;
	private CheckBoxPreference mPrefSyncEnabled;
	private CheckBoxPreference mPrefSyncOnLaunch;
	private ListPreference mPrefSyncInterval;
	private ListPreference mPrefSyncPolicy;
	private ListPreference mPrefMediaDir;
	private CheckBoxPreference mPrefGeotag;
	private CheckBoxPreference mPrefEnableGlobalSearch;
	private CheckBoxPreference mPrefUsePasscode;
	private ListPreference mPrefSort;
	private ListPreference mPrefServer;
	private ListPreference mPrefPreviewLines;
	private ListPreference mPrefListTextSize;
	private ListPreference mPrefNoteTextSize;
	private ListPreference mPrefEditorTextSize;
	private CheckBoxPreference mPrefTagPicker;
	private CheckBoxPreference mPrefVibrate;
	private CheckBoxPreference mPrefReminderInsistent;
	/**
	 * Copied from the "preferences_show_server_option" flag in onCreate. It decides whether the
	 * server list is added, and serverDisplayName returns null while it is false.
	 */
	private boolean showServerOption = false;
	/**
	 * Default SharedPreferences, assigned in onCreate before createPreferenceHierarchy runs,
	 * because building the entries reads the stored values through this field.
	 */
	private SharedPreferences sp;
	/**
	 * Analytics tracker started at the end of onCreate and stopped in onDestroy. The listeners
	 * call it after onCreate has set it.
	 */
	private GoogleAnalyticsTracker tracker;
	
	/**
	 * Keys serve both as SharedPreferences keys and as preference keys, so findPreference,
	 * setDependency and other classes reading the same settings all depend on these exact strings.
	 */
	public static final String KEY_SORT_ORDER = "noteprefs_sort_order";
	public static final String KEY_PREVIEW_LINES = "noteprefs_preview_lines";
	public static final String KEY_LISTTEXT_SIZE = "noteprefs_listtextsize";
	public static final String KEY_NOTETEXT_SIZE = "noteprefs_textsize";
	public static final String KEY_EDITORTEXT_SIZE = "noteprefs_editortextsize";
	public static final String KEY_MEDIA_DIR = "noteprefs_media_directory";
	public static final String KEY_GEOTAG = "noteprefs_geotag";
	public static final String KEY_ENABLE_GLOBAL_SEARCH = "noteprefs_enable_global_search";
	public static final String KEY_USE_PASSCODE = "noteprefs_use_passcode";
	public static final String KEY_CHANGE_PASSCODE = "noteprefs_change_passcode";
	public static final String KEY_EDITOR_TAG_PICKER = "noteprefs_editortagpicker";
	/**
	 * Set once the user accepts the Google explanation dialog. setPrefLoginGoogle then skips the
	 * dialog on later sign-ins.
	 */
	public static final String KEY_SEEN_GOOGLE_DIALOG = "noteprefs_seen_google_dialog";
	public static final String KEY_GROUP_ACCOUNT = "noteprefs_group_account";
	public static final String KEY_ACCOUNT = "noteprefs_account_info";
	public static final String KEY_GO_PRO = "noteprefs_go_pro";
	public static final String KEY_LOGOUT = "noteprefs_login_logout";
	public static final String KEY_LOGIN_GOOGLE = "noteprefs_login_google";
	public static final String KEY_LOGIN_CATCH = "noteprefs_login_3b";
	public static final String KEY_SIGNUP = "noteprefs_login_signup";
	public static final String KEY_FORGOTPW = "noteprefs_login_forgotpw";
	public static final String KEY_SYNC_ENABLED = "noteprefs_sync_enabled";
	public static final String KEY_SYNC_ON_LAUNCH = "noteprefs_sync_on_launch";
	public static final String KEY_SYNC_INTERVAL = "noteprefs_sync_interval";
	public static final String KEY_SYNC_POLICY = "noteprefs_sync_policy";
	public static final String KEY_REMINDER_RINGTONE = "noteprefs_reminder_ringtone";
	public static final String KEY_REMINDER_VIBRATE = "noteprefs_reminder_vibrate";
	public static final String KEY_REMINDER_INSISTENT = "noteprefs_reminder_insistent";
	public final static String KEY_PARTNERS = "noteprefs_partners";
	public final static String KEY_FEEDBACK = "noteprefs_feedback";
	public final static String KEY_TERMS = "noteprefs_terms";
	public final static String KEY_PRIVACY = "noteprefs_privacy";
	public final static String KEY_ABOUT = "noteprefs_about";
	public static final String KEY_SERVER = "noteprefs_server";
	/**
	 * The two stored values for the media directory choice. getPreferredMediaStorageDir treats
	 * only MEDIA_DIR_EXT as external, and any other stored value means internal storage.
	 */
	public final static String MEDIA_DIR_EXT = "ext";
	public final static String MEDIA_DIR_INT = "int";
	/**
	 * Each default is given both to setDefaultValue and as the fallback to sp.getString. A summary
	 * built before the value is ever stored therefore still names the default entry.
	 */
	public static final String DEFAULT_SORT_ORDER = "noteprefs_sort_order_modified_desc";
	public static final String DEFAULT_PREVIEW_LINES = "3";
	public static final String DEFAULT_TEXT_SIZE = "15";
	public static final String DEFAULT_TEXT_SIZE_EDITOR_XLARGE = "18";
	public static final String DEFAULT_MEDIA_DIR = "ext";
	/**
	 * An interval of "0" parses to 0, which configureSyncAlarm treats as cancel rather than
	 * schedule.
	 */
	public static final String DEFAULT_SYNC_INTERVAL = "0";
	public static final String DEFAULT_SYNC_POLICY = "any";
	/**
	 * getServerAddress replaces a stored DEFAULT_SERVER with DEFAULT_SERVER_TOPLEVEL, so the two
	 * default constants are not interchangeable.
	 */
	public static final String DEFAULT_SERVER = "api.catch.com";
	public static final String DEFAULT_SERVER_TOPLEVEL = "catch.com";
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog. Each id must map to a
	 * case there, or the default branch returns no dialog.
	 */
	private static final int DIALOG_GOOGLE = 0;
	private static final int DIALOG_REAUTH_CATCH = 1;
	private static final int DIALOG_REAUTH_GOOGLE = 2;
	private static final int DIALOG_CLEAR_NOTES = 3;
	private static final int DIALOG_PASSCODE_SET = 4;
	/**
	 * Message code handled by mHandler. onActivityResult sends it to show DIALOG_PASSCODE_SET
	 * after a passcode is set.
	 */
	private static final int SHOW_PASSCODE_SET_DIALOG = 0;
	/**
	 * Request code for the set-passcode activity. onActivityResult matches on it to tell that
	 * result from others.
	 */
	private static final int REQUEST_RESULT_PASSCODE_SET = 0;
	/**
	 * Paths and queries appended to getServerAddress's result. The login and account endpoints
	 * open in the in-app Web activity, and the partners endpoint opens through ACTION_VIEW.
	 */
	public final static String ENDPOINT_LOGIN_CATCH = "/login/catch?redirect_uri=snaptic://&client_id=catch_android&response_type=token&display=wap";
	public final static String ENDPOINT_CREATE_ACCOUNT = "/login/create?redirect_uri=snaptic://&client_id=catch_android&response_type=token&display=wap";
	public final static String ENDPOINT_LOGIN_GOOGLE = "/login/google?redirect_uri=snaptic://&client_id=catch_android&response_type=token&display=wap";
	public final static String ENDPOINT_ACCOUNT_DISAMBIGUATION = "/accountCreateAndroid.action?redirect=snaptic://&response_type=token&display=wap";
	public final static String ENDPOINT_PRO_GATEWAY = "/learn-more/pro_wap";
	public final static String ENDPOINT_PARTNERS = "/learn-more/mobile/android-partners";
	public final static String ENDPOINT_FORGOT_PASSWORD = "/forgotPasswordMobile.action";
	/**
	 * Decided once per process by the static block. onCreate reads it before configuring the
	 * action bar.
	 */
	private static boolean mHoneycombActionBarAvailable = false;
	/**
	 * Intent action that makes onCreate sign the user out and then prompt for a new sign-in of the
	 * same login type.
	 */
	public static final String ACTION_REAUTHENTICATE = "com.obnonor.notes.NotePreferences.REAUTHENTICATE";
	public static final String ACTION_SETTINGS = "com.obnonor.notes.NotePreferences.SETTINGS";

	static {
		// Probes WrapActionBar.checkAvailable once. Any Throwable it raises, including a linkage
		// error, leaves the action bar flag false instead of crashing class loading.
		try {
			WrapActionBar.checkAvailable();
			mHoneycombActionBarAvailable = true;
		}
		catch (Throwable t) {
			mHoneycombActionBarAvailable = false;
		}
	}
	
	public static String getServerAddress(final Context context) {
		if (context != null) {
			final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			
			// if we are supposed to show the server option
			if (sp.getBoolean("preferences_show_server_option", false)) {
				
				// get our server
				String server = sp.getString(KEY_SERVER, DEFAULT_SERVER);
				
				// if we have the default then use the top-level address
				if (server.equals(DEFAULT_SERVER)) {
					// The stored default names the API host, but callers append web page
					// endpoints, so the top-level host is used in its place.
					server = DEFAULT_SERVER_TOPLEVEL;
				}
				
				// format the server address as https://
				final StringBuilder buf = new StringBuilder();
				buf.append("https://");
				buf.append(server);
				return buf.toString();
			}
		}
		// Reached for a null context and whenever the server option is off. A server value stored
		// earlier is ignored in both cases.
		return "https://" + DEFAULT_SERVER_TOPLEVEL;
	}
	
	/**
	 * Resolves where media files go from the stored KEY_MEDIA_DIR value. A missing value falls
	 * back to MEDIA_DIR_EXT. A null context returns null, so callers must handle a null directory.
	 */
	public static File getPreferredMediaStorageDir(final Context context) {
		File mediaDir = null;
		
		if (context != null) {
			final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			final String pref = sp.getString(KEY_MEDIA_DIR, MEDIA_DIR_EXT);
			
			// Only an exact MEDIA_DIR_EXT match selects external storage. MEDIA_DIR_INT and any
			// unknown value both use the app's private files directory.
			if (MEDIA_DIR_EXT.equals(pref)) {
				mediaDir = FileUtils.getExternalMediaDir(context);
				
			}
			else {
				mediaDir = context.getFilesDir();
			}
		}
		
		return mediaDir;
	}
	
	/**
	 * The order of steps matters: the resource arrays, sp and showServerOption must all be set
	 * before createPreferenceHierarchy, because it reads them to build the entry summaries and to
	 * decide which entries to add.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// use action bar (if we're on Honeycomb)
		if (mHoneycombActionBarAvailable) {
			// Runs only when the static probe succeeded. It shows the logo, turns on home-as-up
			// (handled in onOptionsItemSelected) and clears the title text.
			WrapActionBar actionBar = new WrapActionBar(NotePreferences.this);
			actionBar.setDisplayUseLogoEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(null);
			actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_bg));
		}
		
		// These locals remember whether a reauthentication happened and which login type it
		// replaced. The value "none" reaches the toast branch below.
		boolean showReauthAlert = false;
		String originalLoginType = "none";
		
		// Loaded first because createPreferenceHierarchy calls the display-name helpers, which
		// index these arrays.
		syncIntervalValues = getResources().getStringArray(R.array.noteprefs_sync_interval_dialog_entry_values);
		syncIntervalNames = getResources().getStringArray(R.array.noteprefs_sync_interval_dialog_entries);
		mediaDirValues = getResources().getStringArray(R.array.noteprefs_media_dir_entry_values);
		mediaDirNames = getResources().getStringArray(R.array.noteprefs_media_dir_entries);
		fontValues = getResources().getStringArray(R.array.noteprefs_notelist_font_entry_values);
		fontNames = getResources().getStringArray(R.array.noteprefs_notelist_font_entries);
		sortOrderValues = getResources().getStringArray(R.array.noteprefs_sort_order_entry_values);
		sortOrderNames = getResources().getStringArray(R.array.noteprefs_sort_order_entries);
		previewLinesValues = getResources().getStringArray(R.array.noteprefs_notelist_lines_entry_values);
		previewLinesNames = getResources().getStringArray(R.array.noteprefs_notelist_lines_entries);
		serverValues = getResources().getStringArray(R.array.noteprefs_server_entry_values);
		serverNames = getResources().getStringArray(R.array.noteprefs_server_entries);
		
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		
		// see if we're showing the server option
		showServerOption = sp.getBoolean("preferences_show_server_option", false);
		
		// By this point showServerOption has been read from sp, so the server entry and its
		// summary follow the hidden flag.
		setPreferenceScreen(createPreferenceHierarchy());
		
		// The three sync entries become dependent on the sync-enabled checkbox only when signed
		// in. Only then was that checkbox added to the account category for the dependency to bind
		// to. When it is unchecked, they show as disabled.
		if (CatchAccountPrefs.getInstance(this).isSignedIn()) {
			mPrefSyncOnLaunch.setDependency(KEY_SYNC_ENABLED);
			mPrefSyncInterval.setDependency(KEY_SYNC_ENABLED);
			mPrefSyncPolicy.setDependency(KEY_SYNC_ENABLED);
		}
		
		// The change-passcode entry is greyed out whenever the use-passcode checkbox is unchecked.
		mPrefChangePasscode.setDependency(KEY_USE_PASSCODE);
		setPrefLoginState();
		// The stored policy may be null before any choice is stored. updateSyncPolicySummary then
		// clears the summary.
		updateSyncPolicySummary(sp.getString(KEY_SYNC_POLICY, null));
				
		// a reauthenticate action signs the user out and asks for a new login
		Intent intent = getIntent();
		// A reauthenticate launch signs the user out before the screen is used. setPrefLoginState
		// is called a second time so the account category switches to the signed-out entries.
		if (intent != null && ACTION_REAUTHENTICATE.equals(intent.getAction())) {
			CatchAccountPrefs prefs = CatchAccountPrefs.getInstance(this);
			// The login type is copied before reset() is called. The choice of dialog below
			// reflects the login type that was in effect before sign-out.
			originalLoginType = new String(prefs.loginType);
			prefs.reset();
			showReauthAlert = true;

			// update UI to reflect logged out
			setPrefLoginState();
		}
		
		// A login type matching DIALOG_REAUTH_CATCH or the "google" type shows a matching reauth
		// dialog that leads straight to that sign-in page. Any other type, including "none", only
		// shows a signed-out toast.
		if (showReauthAlert) {
			if ("snaptic".equals(originalLoginType)) {
				showDialog(DIALOG_REAUTH_CATCH);
			}
			else if ("google".equals(originalLoginType)) {
				showDialog(DIALOG_REAUTH_GOOGLE);
			}
			else {
				Toast.makeText(this, R.string.toast_signed_out, Toast.LENGTH_SHORT).show();
			}
		}
		
		// Started last, after any reauth dialog has been requested. Listeners and dialog buttons
		// that call trackEvent rely on this field being set.
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start(getString(R.string.google_analytics_code), NotesApplication.TRACKER_DISPATCH_INTERVAL, this);
		tracker.trackPageView("/NotePreferences"); //$NON-NLS-1$
	}
	
	/**
	 * Runs after every return to this screen, including after the set-passcode activity finishes.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Rewrites KEY_USE_PASSCODE from whether a "noteprefs_passcode" entry exists, then updates
		// the checkbox to match. Example: the user checks the box, the click listener stores
		// false, and the set-passcode activity is cancelled, so no passcode is stored. On return
		// this writes false and unchecks the box.
		sp.edit().putBoolean(KEY_USE_PASSCODE, sp.contains("noteprefs_passcode")).commit();
		mPrefUsePasscode.setChecked(sp.getBoolean(KEY_USE_PASSCODE, false));
	}
	
	/**
	 * Each start of the screen can trigger the passcode prompt through checkNeedsPasscode.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		checkNeedsPasscode();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// When checkNeedsPasscode has just launched the passcode screen, the stop it causes only
		// clears the flag. Every other stop calls the application's unlock().
		if (mRequestingPasscode) {
			mRequestingPasscode = false;
		}
		else {
			((NotesApplication) getApplication()).unlock();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (tracker != null) {
			tracker.stop();
		}
	}

	/**
	 * Only the action bar's home item is handled here. All other items go to PreferenceActivity,
	 * whose result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			
			case android.R.id.home:
				Intent intent = new Intent(this, Notes.class);
				// With FLAG_ACTIVITY_CLEAR_TOP, a Notes activity already in the task is brought
				// forward and the activities above it, this one included, are finished.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				tracker.trackEvent(
						"NotePreferences", //$NON-NLS-1$
						"ActionBar", //$NON-NLS-1$
						"Home", //$NON-NLS-1$
						0);
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}
	
	/**
	 * Only REQUEST_RESULT_PASSCODE_SET is handled. A cancelled or failed passcode set shows
	 * nothing, and onResume then resets the checkbox from storage.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case REQUEST_RESULT_PASSCODE_SET:
			// The confirmation dialog is shown by sending SHOW_PASSCODE_SET_DIALOG through
			// mHandler rather than by calling showDialog directly in this callback.
			if (resultCode == RESULT_OK) {
				// passcode was set, show the confirmation dialog
				mHandler.sendEmptyMessage(SHOW_PASSCODE_SET_DIALOG);
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, intent);
			break;
		}
	}

	/**
	 * Builds the full screen and attaches every listener. Entries are created even when they are
	 * not added, so the listeners and later setPrefLoginState calls always have non-null instances
	 * to work with.
	 */
	private PreferenceScreen createPreferenceHierarchy() {
		// Root
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
		root.setTitle(R.string.noteprefs_title);
		// Sign-in state is read once. Each account entry below is added or left out based on this
		// value, and later changes go through setPrefLoginState.
		boolean loggedIn = CatchAccountPrefs.getInstance(this).isSignedIn();
		
		// groups
		mGroupAccount = new PreferenceCategory(this);
		mGroupAccount.setKey(KEY_GROUP_ACCOUNT);
		mGroupAccount.setTitle(R.string.noteprefs_category_title_account);
		// Categories are ordered in steps of 100: account 100, storage 200, security 300,
		// appearance 400, reminders 500, export 600, about 700. Each entry's order is its
		// category's order plus 1, 2, 3 and so on.
		mGroupAccount.setOrder(100);
		root.addPreference(mGroupAccount);
		
		mGroupStorage = new PreferenceCategory(this);
		mGroupStorage.setTitle(R.string.noteprefs_category_title_storage);
		mGroupStorage.setOrder(mGroupAccount.getOrder() + 100);
		root.addPreference(mGroupStorage);

		mGroupSecurity = new PreferenceCategory(this);
		mGroupSecurity.setTitle(R.string.noteprefs_category_title_security);
		mGroupSecurity.setOrder(mGroupStorage.getOrder() + 100);
		root.addPreference(mGroupSecurity);

		mGroupAppearance = new PreferenceCategory(this);
		mGroupAppearance.setTitle(R.string.noteprefs_category_title_appearance);
		mGroupAppearance.setOrder(mGroupSecurity.getOrder() + 100);
		root.addPreference(mGroupAppearance);

		mGroupReminders = new PreferenceCategory(this);
		mGroupReminders.setTitle(R.string.noteprefs_category_title_reminders);
		mGroupReminders.setOrder(mGroupAppearance.getOrder() + 100);
		root.addPreference(mGroupReminders);

		mGroupExport = new PreferenceCategory(this);
		mGroupExport.setTitle(R.string.noteprefs_category_title_export);
		mGroupExport.setOrder(mGroupReminders.getOrder() + 100);
		root.addPreference(mGroupExport);

		mGroupAbout = new PreferenceCategory(this);
		mGroupAbout.setTitle(R.string.noteprefs_category_title_about);
		mGroupAbout.setOrder(mGroupExport.getOrder() + 100);
		root.addPreference(mGroupAbout);
		
		// Catch login
		mPrefLoginCatch = new Preference(this);
		mPrefLoginCatch.setKey(KEY_LOGIN_CATCH);
		mPrefLoginCatch.setTitle(R.string.noteprefs_login_snaptic_title);
		mPrefLoginCatch.setSummary(R.string.noteprefs_login_snaptic_summary);
		// Fixed orders keep the account entries in the same relative positions however often
		// setPrefLoginState removes and re-adds them. Example: login 101, Google 102, sign-up 103,
		// forgot 104, sync enabled 105, server 106, and so on up to logout 112.
		mPrefLoginCatch.setOrder(mGroupAccount.getOrder() + 1);
		
		// The four sign-in entries (login, Google, sign up, forgot password) are added only when
		// signed out. The sync, account and logout entries are added only when signed in.
		if (!loggedIn) {
			mGroupAccount.addPreference(mPrefLoginCatch);
		}

		// Google login
		mPrefLoginGoogle = new Preference(this);
		mPrefLoginGoogle.setKey(KEY_LOGIN_GOOGLE);
		mPrefLoginGoogle.setTitle(R.string.noteprefs_login_google_title);
		mPrefLoginGoogle.setSummary(R.string.noteprefs_login_google_summary);
		mPrefLoginGoogle.setOrder(mGroupAccount.getOrder() + 2);
		
		if (!loggedIn) {
			mGroupAccount.addPreference(mPrefLoginGoogle);
		}

		// Sign up
		mPrefSignUp = new Preference(this);
		mPrefSignUp.setKey(KEY_SIGNUP);
		mPrefSignUp.setTitle(R.string.noteprefs_login_create_account_title);
		mPrefSignUp.setSummary(R.string.noteprefs_login_create_account_summary);
		mPrefSignUp.setOrder(mGroupAccount.getOrder() + 3);
		
		if (!loggedIn) {
			mGroupAccount.addPreference(mPrefSignUp);
		}

		// Forgot password
		mPrefForgotPassword = new Preference(this);
		mPrefForgotPassword.setKey(KEY_FORGOTPW);
		mPrefForgotPassword.setTitle(R.string.noteprefs_login_forgotpw_title);
		mPrefForgotPassword.setSummary(R.string.noteprefs_login_forgotpw_summary);
		mPrefForgotPassword.setOrder(mGroupAccount.getOrder() + 4);

		if (!loggedIn) {
			mGroupAccount.addPreference(mPrefForgotPassword);
		}

		// Enable sync
		mPrefSyncEnabled = new CheckBoxPreference(this);
		mPrefSyncEnabled.setKey(KEY_SYNC_ENABLED);
		mPrefSyncEnabled.setTitle(R.string.noteprefs_sync_enable_title);
		mPrefSyncEnabled.setSummaryOn(R.string.noteprefs_sync_enable_summary_on);
		mPrefSyncEnabled.setSummaryOff(R.string.noteprefs_sync_enable_summary_off);
		mPrefSyncEnabled.setPersistent(true);
		// on by default
		mPrefSyncEnabled.setDefaultValue(true);
		mPrefSyncEnabled.setOrder(mGroupAccount.getOrder() + 5);
		if (loggedIn) {
			mGroupAccount.addPreference(mPrefSyncEnabled);
		}
		
		// Pick your desired Catch server
		mPrefServer = new ListPreference(this);
		mPrefServer.setKey(KEY_SERVER);
		mPrefServer.setTitle(R.string.noteprefs_sync_server_title);
		// serverDisplayName gives null when the option is hidden or the stored value is not in
		// serverValues, leaving the summary empty.
		mPrefServer.setSummary(serverDisplayName(sp.getString(KEY_SERVER, DEFAULT_SERVER)));
		mPrefServer.setDialogTitle(R.string.noteprefs_sync_server_dialog_title);
		mPrefServer.setEntries(R.array.noteprefs_server_entries);
		mPrefServer.setEntryValues(R.array.noteprefs_server_entry_values);
		mPrefServer.setPersistent(true);
		mPrefServer.setDefaultValue(DEFAULT_SERVER);
		mPrefServer.setOrder(mGroupAccount.getOrder() + 6);
		// The server list is shown only behind the hidden flag. It is built anyway so its listener
		// can be attached unconditionally.
		if (showServerOption) {
			mGroupAccount.addPreference(mPrefServer);
		}
		
		// Enable sync on launch
		mPrefSyncOnLaunch = new CheckBoxPreference(this);
		mPrefSyncOnLaunch.setKey(KEY_SYNC_ON_LAUNCH);
		mPrefSyncOnLaunch.setTitle(R.string.noteprefs_sync_on_launch_title);
		mPrefSyncOnLaunch.setSummaryOn(R.string.noteprefs_sync_on_launch_summary_on);
		mPrefSyncOnLaunch.setSummaryOff(R.string.noteprefs_sync_on_launch_summary_off);
		mPrefSyncOnLaunch.setPersistent(true);
		// on by default
		mPrefSyncOnLaunch.setDefaultValue(true);
		mPrefSyncOnLaunch.setOrder(mGroupAccount.getOrder() + 7);
		if (loggedIn) {
			mGroupAccount.addPreference(mPrefSyncOnLaunch);
		}

		// Automatic Sync Interval
		mPrefSyncInterval = new ListPreference(this);
		mPrefSyncInterval.setKey(KEY_SYNC_INTERVAL);
		mPrefSyncInterval.setTitle(R.string.noteprefs_sync_interval_title);
		// The fallback "0" matches DEFAULT_SYNC_INTERVAL, so with nothing stored the summary shows
		// the name paired with the no-alarm value.
		mPrefSyncInterval.setSummary(syncIntervalDisplayName(sp.getString(KEY_SYNC_INTERVAL, "0"))); //$NON-NLS-1$
		
		mPrefSyncInterval.setDialogTitle(R.string.noteprefs_sync_interval_title);
		mPrefSyncInterval.setEntries(R.array.noteprefs_sync_interval_dialog_entries);
		mPrefSyncInterval.setEntryValues(R.array.noteprefs_sync_interval_dialog_entry_values);
		
		mPrefSyncInterval.setPersistent(true);
		mPrefSyncInterval.setDefaultValue(DEFAULT_SYNC_INTERVAL);
		mPrefSyncInterval.setOrder(mGroupAccount.getOrder() + 8);
		if (loggedIn) {
			mGroupAccount.addPreference(mPrefSyncInterval);
		}

		// Sync Policy
		mPrefSyncPolicy = new ListPreference(this);
		mPrefSyncPolicy.setKey(KEY_SYNC_POLICY);
		mPrefSyncPolicy.setTitle(R.string.noteprefs_sync_policy_title);
		
		mPrefSyncPolicy.setDialogTitle(R.string.noteprefs_sync_policy_dialog_title);
		mPrefSyncPolicy.setEntries(R.array.noteprefs_sync_policy_dialog_entries);
		mPrefSyncPolicy.setEntryValues(R.array.noteprefs_sync_policy_dialog_entry_values);
		
		mPrefSyncPolicy.setPersistent(true);
		mPrefSyncPolicy.setDefaultValue(DEFAULT_SYNC_POLICY);
		mPrefSyncPolicy.setOrder(mGroupAccount.getOrder() + 9);
		if (loggedIn) {
			mGroupAccount.addPreference(mPrefSyncPolicy);
		}

		// Account Info
		mPrefAccount = getPreferenceManager().createPreferenceScreen(this); 
		mPrefAccount.setKey(KEY_ACCOUNT);
		mPrefAccount.setTitle(R.string.noteprefs_account_info_title);
		mPrefAccount.setSummary(R.string.noteprefs_account_info_summary);
		mPrefAccount.setIntent(new Intent(this, AccountInfo.class));
		mPrefAccount.setOrder(mGroupAccount.getOrder() + 10);
		if (loggedIn) {
			mGroupAccount.addPreference(mPrefAccount);
		}

		// Go Pro
		mPrefGoPro = new Preference(this);
		mPrefGoPro.setKey(KEY_GO_PRO);
		mPrefGoPro.setTitle(R.string.noteprefs_go_pro_title);
		mPrefGoPro.setSummary(R.string.noteprefs_go_pro_summary);
		mPrefGoPro.setOrder(mGroupAccount.getOrder() + 11);
		// The upgrade entry needs both a signed-in user and isCatchFree(). setPrefLoginState
		// applies the same test when signing in later.
		if (loggedIn && CatchAccountPrefs.getInstance(this).isCatchFree()) {
			mGroupAccount.addPreference(mPrefGoPro);
		}

		// Logout
		mPrefLogout = new Preference(this);
		mPrefLogout.setKey(KEY_LOGOUT);
		mPrefLogout.setTitle(R.string.noteprefs_login_logout_title);
		mPrefLogout.setOrder(mGroupAccount.getOrder() + 12);
		if (loggedIn) {
			CatchAccountPrefs prefs = CatchAccountPrefs.getInstance(this);
			// The logout summary names the user by userName when it is non-empty, or by email
			// otherwise. Both need userId > 0. With neither, the entry keeps no summary.
			if (prefs.userId > 0 && prefs.userName.length() > 0) {
				mPrefLogout.setSummary(getString(R.string.noteprefs_login_logout_summary, prefs.userName));
			}
			else if (prefs.userId > 0 && prefs.email.length() > 0) {
				mPrefLogout.setSummary(getString(R.string.noteprefs_login_logout_summary, prefs.email));
			}
			mGroupAccount.addPreference(mPrefLogout);
		}
		
		// Media storage directory
		mPrefMediaDir = new ListPreference(this);
		mPrefMediaDir.setKey(KEY_MEDIA_DIR);
		mPrefMediaDir.setTitle(R.string.noteprefs_media_dir_title);
		// The summary is a format string that takes the display name of the stored or default
		// media directory value.
		mPrefMediaDir.setSummary(getString(R.string.noteprefs_media_dir_summary,
				mediaDirDisplayName(sp.getString(KEY_MEDIA_DIR, DEFAULT_MEDIA_DIR))));
		mPrefMediaDir.setDialogTitle(R.string.noteprefs_media_dir_dialog_title);
		mPrefMediaDir.setEntries(R.array.noteprefs_media_dir_entries);
		mPrefMediaDir.setEntryValues(R.array.noteprefs_media_dir_entry_values);
		mPrefMediaDir.setPersistent(true);
		mPrefMediaDir.setDefaultValue(DEFAULT_MEDIA_DIR);
		mPrefMediaDir.setOrder(mGroupStorage.getOrder() + 1);
		mGroupStorage.addPreference(mPrefMediaDir);
		
		// Geotagging
		mPrefGeotag = new CheckBoxPreference(this);
		mPrefGeotag.setKey(KEY_GEOTAG);
		mPrefGeotag.setTitle(R.string.noteprefs_geotag_title);
		mPrefGeotag.setSummaryOn(R.string.noteprefs_geotag_summary_on);
		mPrefGeotag.setSummaryOff(R.string.noteprefs_geotag_summary_off);
		mPrefGeotag.setPersistent(true);
		mPrefGeotag.setDefaultValue(false);
		mPrefGeotag.setOrder(mGroupSecurity.getOrder () + 1);
		mGroupSecurity.addPreference(mPrefGeotag);
		
		// Enable global search
		mPrefEnableGlobalSearch = new CheckBoxPreference(this);
		mPrefEnableGlobalSearch.setKey(KEY_ENABLE_GLOBAL_SEARCH);
		mPrefEnableGlobalSearch.setTitle(R.string.noteprefs_enable_global_search_title);
		mPrefEnableGlobalSearch.setSummaryOn(R.string.noteprefs_enable_global_search_summary_on);
		mPrefEnableGlobalSearch.setSummaryOff(R.string.noteprefs_enable_global_search_summary_off);
		mPrefEnableGlobalSearch.setPersistent(true);
		mPrefEnableGlobalSearch.setDefaultValue(true);
		mPrefEnableGlobalSearch.setOrder(mGroupSecurity.getOrder () + 2);
		
		// Use Passcode
		mPrefUsePasscode = new CheckBoxPreference(this);
		// Its stored value is rewritten in onResume from the presence of a saved passcode, so this
		// default matters only before the first resume.
		mPrefUsePasscode.setKey(KEY_USE_PASSCODE);
		mPrefUsePasscode.setTitle(R.string.noteprefs_passcode_title);
		mPrefUsePasscode.setSummary(R.string.noteprefs_passcode_summary);
		mPrefUsePasscode.setPersistent(true);
		mPrefUsePasscode.setDefaultValue(false);
		mPrefUsePasscode.setOrder(mGroupSecurity.getOrder() + 3);
		mGroupSecurity.addPreference(mPrefUsePasscode);

		// Change Passcode
		mPrefChangePasscode = new Preference(this);
		mPrefChangePasscode.setKey(KEY_CHANGE_PASSCODE);
		mPrefChangePasscode.setTitle(R.string.noteprefs_change_passcode_title);
		// It has no stored value of its own and acts as a button. It is enabled only while
		// KEY_USE_PASSCODE is true, through the dependency set in onCreate.
		mPrefChangePasscode.setOrder(mGroupSecurity.getOrder() + 4);
		mGroupSecurity.addPreference(mPrefChangePasscode);

		// Note sorting order
		mPrefSort = new ListPreference(this);
		mPrefSort.setKey(KEY_SORT_ORDER);
		mPrefSort.setTitle(R.string.noteprefs_sort_order_title);
		mPrefSort.setSummary(sortOrderDisplayName(sp.getString(KEY_SORT_ORDER, DEFAULT_SORT_ORDER)));
		
		mPrefSort.setDialogTitle(R.string.noteprefs_sort_order_title);
		mPrefSort.setEntries(R.array.noteprefs_sort_order_entries);
		mPrefSort.setEntryValues(R.array.noteprefs_sort_order_entry_values);
		
		mPrefSort.setPersistent(true);
		mPrefSort.setDefaultValue(DEFAULT_SORT_ORDER);
		
		mPrefSort.setOrder(mGroupAppearance.getOrder() + 1);
		mGroupAppearance.addPreference(mPrefSort);
		
		// Preview lines
		mPrefPreviewLines = new ListPreference(this);
		mPrefPreviewLines.setKey(KEY_PREVIEW_LINES);
		mPrefPreviewLines.setTitle(R.string.noteprefs_notelist_preview_lines_title);
		mPrefPreviewLines.setSummary(previewLinesDisplayName(sp.getString(KEY_PREVIEW_LINES, DEFAULT_PREVIEW_LINES)));
		mPrefPreviewLines.setDialogTitle(R.string.noteprefs_notelist_preview_lines_title);
		mPrefPreviewLines.setEntries(R.array.noteprefs_notelist_lines_entries);
		mPrefPreviewLines.setEntryValues(R.array.noteprefs_notelist_lines_entry_values);
		mPrefPreviewLines.setPersistent(true);
		mPrefPreviewLines.setDefaultValue(DEFAULT_PREVIEW_LINES);
		mPrefPreviewLines.setOrder(mGroupAppearance.getOrder() + 2);
		mGroupAppearance.addPreference(mPrefPreviewLines);

		// Note list font size
		mPrefListTextSize = new ListPreference(this);
		mPrefListTextSize.setKey(KEY_LISTTEXT_SIZE);
		mPrefListTextSize.setTitle(R.string.noteprefs_notelist_font_title);
		mPrefListTextSize.setSummary(fontSizeDisplayName(sp.getString(KEY_LISTTEXT_SIZE, DEFAULT_TEXT_SIZE)));
		mPrefListTextSize.setDialogTitle(R.string.noteprefs_notelist_font_title);
		mPrefListTextSize.setEntries(R.array.noteprefs_notelist_font_entries);
		mPrefListTextSize.setEntryValues(R.array.noteprefs_notelist_font_entry_values);
		mPrefListTextSize.setPersistent(true);
		mPrefListTextSize.setDefaultValue(DEFAULT_TEXT_SIZE);
		mPrefListTextSize.setOrder(mGroupAppearance.getOrder() + 3);
		mGroupAppearance.addPreference(mPrefListTextSize);

		// Note view font size
		mPrefNoteTextSize = new ListPreference(this);
		mPrefNoteTextSize.setKey(KEY_NOTETEXT_SIZE);
		mPrefNoteTextSize.setTitle(R.string.noteprefs_noteview_font_title);
		mPrefNoteTextSize.setSummary(fontSizeDisplayName(sp.getString(KEY_NOTETEXT_SIZE, DEFAULT_TEXT_SIZE)));
		mPrefNoteTextSize.setDialogTitle(R.string.noteprefs_noteview_font_title);
		mPrefNoteTextSize.setEntries(R.array.noteprefs_noteview_font_entries);
		mPrefNoteTextSize.setEntryValues(R.array.noteprefs_noteview_font_entry_values);
		mPrefNoteTextSize.setPersistent(true);
		mPrefNoteTextSize.setDefaultValue(DEFAULT_TEXT_SIZE);
		mPrefNoteTextSize.setOrder(mGroupAppearance.getOrder() + 4);
		mGroupAppearance.addPreference(mPrefNoteTextSize);

		// Worked out once from the screen size. The same value is both the fallback for the
		// summary and the entry's default, so they agree.
		String editorDefaultTextSize = getEditorDefaultTextSize(this);

		// Note editor font size
		mPrefEditorTextSize = new ListPreference(this);
		mPrefEditorTextSize.setKey(KEY_EDITORTEXT_SIZE);
		mPrefEditorTextSize.setTitle(R.string.noteprefs_noteeditor_font_title);
		mPrefEditorTextSize.setSummary(fontSizeDisplayName(sp.getString(KEY_EDITORTEXT_SIZE, editorDefaultTextSize)));
		mPrefEditorTextSize.setDialogTitle(R.string.noteprefs_noteeditor_font_title);
		mPrefEditorTextSize.setEntries(R.array.noteprefs_noteeditor_font_entries);
		mPrefEditorTextSize.setEntryValues(R.array.noteprefs_noteeditor_font_entry_values);
		mPrefEditorTextSize.setPersistent(true);
		mPrefEditorTextSize.setDefaultValue(editorDefaultTextSize);
		mPrefEditorTextSize.setOrder(mGroupAppearance.getOrder() + 5);
		mGroupAppearance.addPreference(mPrefEditorTextSize);
		
		// Editor Tag Picker
		mPrefTagPicker = new CheckBoxPreference(this);
		mPrefTagPicker.setKey(KEY_EDITOR_TAG_PICKER);
		mPrefTagPicker.setTitle(R.string.noteprefs_tag_picker_title);
		mPrefTagPicker.setSummaryOn(R.string.noteprefs_tag_picker_summary_on);
		mPrefTagPicker.setSummaryOff(R.string.noteprefs_tag_picker_summary_off);
		mPrefTagPicker.setPersistent(true);
		mPrefTagPicker.setDefaultValue(true);
		mPrefTagPicker.setOrder(mGroupAppearance.getOrder() + 6);
		mGroupAppearance.addPreference(mPrefTagPicker);
		
		// Reminder ringtone
		mPrefRingtone = new RingtonePreference(this);
		mPrefRingtone.setKey(KEY_REMINDER_RINGTONE);
		mPrefRingtone.setTitle(R.string.noteprefs_ringtone_title);
		// A missing ringtone value falls back to the system default notification URI, both here
		// and for the summary lookup just below.
		mPrefRingtone.setDefaultValue(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI.toString());
		updateRingtoneSummary(sp.getString(KEY_REMINDER_RINGTONE, android.provider.Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
		// The type is a bitwise OR, so the picker lists both notification and alarm sounds. The
		// default and silent choices are also shown.
		mPrefRingtone.setRingtoneType(RingtoneManager.TYPE_NOTIFICATION | RingtoneManager.TYPE_ALARM);
		mPrefRingtone.setShowDefault(true);
		mPrefRingtone.setShowSilent(true);
		mPrefRingtone.setPersistent(true);
		mPrefRingtone.setOrder(mGroupReminders.getOrder() + 1);
		mGroupReminders.addPreference(mPrefRingtone);
		
		// Reminder vibration
		mPrefVibrate = new CheckBoxPreference(this);
		mPrefVibrate.setKey(KEY_REMINDER_VIBRATE);
		mPrefVibrate.setTitle(R.string.noteprefs_vibrate_title);
		mPrefVibrate.setSummaryOn(R.string.noteprefs_vibrate_summary_on);
		mPrefVibrate.setSummaryOff(R.string.noteprefs_vibrate_summary_off);
		mPrefVibrate.setPersistent(true);
		mPrefVibrate.setDefaultValue(true);
		mPrefVibrate.setOrder(mGroupReminders.getOrder() + 2);
		mGroupReminders.addPreference(mPrefVibrate);
		
		// Reminder insistence
		mPrefReminderInsistent = new CheckBoxPreference(this);
		mPrefReminderInsistent.setKey(KEY_REMINDER_INSISTENT);
		mPrefReminderInsistent.setTitle(R.string.noteprefs_reminder_insistent_title);
		mPrefReminderInsistent.setSummaryOn(R.string.noteprefs_reminder_insistent_summary_on);
		mPrefReminderInsistent.setSummaryOff(R.string.noteprefs_reminder_insistent_summary_off);
		mPrefReminderInsistent.setPersistent(true);
		// default to 'normal'
		mPrefReminderInsistent.setDefaultValue(false);
		mPrefReminderInsistent.setOrder(mGroupReminders.getOrder() + 3);
		mGroupReminders.addPreference(mPrefReminderInsistent);

		// Export
		mPrefExport = new Preference(this);
		mPrefExport.setTitle(R.string.noteprefs_export_title);
		mPrefExport.setSummary(R.string.noteprefs_export_summary);
		mPrefExport.setOrder(mGroupExport.getOrder() + 1);
		mGroupExport.addPreference(mPrefExport);
		
		// About
		mPrefAbout = new Preference(this);
		mPrefAbout.setKey(KEY_ABOUT);
		mPrefAbout.setTitle(R.string.noteprefs_about_title);
		// The version name fills the About summary. If the package lookup fails, the summary is
		// simply left unset.
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			mPrefAbout.setSummary(getString(R.string.noteprefs_about_summary, pi.versionName));
		} catch (PackageManager.NameNotFoundException e) {
			// ignore
		}
		mPrefAbout.setOrder(mGroupAbout.getOrder() + 1);
		mGroupAbout.addPreference(mPrefAbout);
	
		// Partners
		mPrefPartners = new Preference(this);
		mPrefPartners.setKey(KEY_PARTNERS);
		mPrefPartners.setTitle(R.string.noteprefs_partners_title);
		mPrefPartners.setSummary(R.string.noteprefs_partners_summary);
		mPrefPartners.setOrder(mGroupAbout.getOrder() + 2);
		mGroupAbout.addPreference(mPrefPartners);

		// Feedback
		mPrefFeedback = new Preference(this);
		mPrefFeedback.setKey(KEY_FEEDBACK);
		mPrefFeedback.setTitle(R.string.noteprefs_feedback_title);
		mPrefFeedback.setSummary(R.string.noteprefs_feedback_summary);
		mPrefFeedback.setOrder(mGroupAbout.getOrder() + 3);
		mGroupAbout.addPreference(mPrefFeedback);
		
		// Terms of use 
		mPrefTerms = new Preference(this);
		mPrefTerms.setKey(KEY_TERMS);
		mPrefTerms.setTitle(R.string.noteprefs_terms_title);
		mPrefTerms.setOrder(mGroupAbout.getOrder() + 4);
		mGroupAbout.addPreference(mPrefTerms);

		// Privacy
		mPrefPrivacy = new Preference(this);
		mPrefPrivacy.setKey(KEY_PRIVACY);
		mPrefPrivacy.setTitle(R.string.noteprefs_privacy_title);
		mPrefPrivacy.setSummary(R.string.noteprefs_privacy_summary);
		mPrefPrivacy.setOrder(mGroupAbout.getOrder() + 5);
		mGroupAbout.addPreference(mPrefPrivacy);


		//listeners
		mPrefLoginCatch.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Sign-in needs an active network. Without one, a toast is shown and nothing is
				// tracked. setPrefLoginCatch repeats the same check before opening the page.
				ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				if (cm != null && cm.getActiveNetworkInfo() != null) {
					setPrefLoginCatch();
					tracker.trackEvent("NotePreferences", "ClickedSignInCatch", "", 0); //$NON-NLS-1$ //$NON-NLS-2$
				}
				else {
					Toast.makeText(NotePreferences.this, R.string.toast_no_network, Toast.LENGTH_SHORT).show();
				}
					
				// Returning true marks the click as handled, so no further click processing
				// follows.
				return true;
			}});
		
		mPrefLoginGoogle.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				setPrefLoginGoogle();
				tracker.trackEvent("NotePreferences", "ClickedSignInGoogle", "", 0); //$NON-NLS-1$ //$NON-NLS-2$
				return true;
			}});

		mPrefLogout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Sign-out is refused while the "sync_service_syncing" flag is set. The click is
				// still tracked below in every branch.
				if (sp.getBoolean("sync_service_syncing", false)) { //$NON-NLS-1$
					Toast.makeText(NotePreferences.this, R.string.toast_sign_out_syncing, Toast.LENGTH_LONG).show();
				}
				else {
					// if we have any notes then give the user an
					// option to clear them on logout
					int noteCount = 0;
					// Counts note rows through the notes content URI, projecting only "_id". A
					// null cursor is treated as zero notes.
					Cursor res = getContentResolver().query(NotePad.Notes.CONTENT_URI,
							new String[] {
								"_id"
							}, null, null, null);

					if (res != null) {
						noteCount = res.getCount();
						res.close();
					}

					// With at least one note, DIALOG_CLEAR_NOTES decides whether the notes are
					// cleared. With none, sign-out happens at once.
					if (noteCount > 0) {
						showDialog(DIALOG_CLEAR_NOTES);
					}
					else {
						doLogout();
					}
				}
				tracker.trackEvent("NotePreferences", "ClickedSignOut", "", 0); //$NON-NLS-1$ //$NON-NLS-2$
				return true;
			}});

		mPrefSignUp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Sign-up and forgot-password pages open in the Web activity at getServerAddress
				// plus the endpoint, so they follow the server option.
				startActivity(new Intent(null, Uri.parse(getServerAddress(NotePreferences.this) + ENDPOINT_CREATE_ACCOUNT), NotePreferences.this, Web.class));
				tracker.trackEvent("NotePreferences", "ClickedCreateAccount", "", 0); //$NON-NLS-1$ //$NON-NLS-2$
				return true;
			}});

		mPrefForgotPassword.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(null, Uri.parse(getServerAddress(NotePreferences.this) + ENDPOINT_FORGOT_PASSWORD), NotePreferences.this, Web.class));
				tracker.trackEvent("NotePreferences", "ClickedForgotPassword", "", 0); //$NON-NLS-1$ //$NON-NLS-2$
				return true;
			}});

		mPrefSyncEnabled.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Turning sync on schedules the alarm with the stored interval, parsed as
				// milliseconds. Turning it off passes 0, which cancels the alarm. Example:
				// enabling with a stored "0" also cancels, because configureSyncAlarm schedules
				// only positive intervals.
				final boolean toggle = ((Boolean) newValue).booleanValue();
				configureSyncAlarm(toggle ? Long.parseLong(PreferenceManager
																.getDefaultSharedPreferences(NotePreferences.this)
																.getString(KEY_SYNC_INTERVAL, DEFAULT_SYNC_INTERVAL)) : 0);
				tracker.trackEvent("NotePreferences", toggle ? "EnabledSync" : "DisabledSync", "", 0);
				return true;
			}});

		mPrefSyncOnLaunch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				tracker.trackEvent("NotePreferences", ((Boolean) newValue).booleanValue() ? "EnabledSyncOnLaunch" : "DisabledSyncOnLaunch", "", 0);
				return true;
			}});

		mPrefSyncInterval.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// newValue is used rather than sp because the new choice is stored only after this
				// listener returns true.
				mPrefSyncInterval.setSummary(syncIntervalDisplayName((String) newValue));
				// The alarm is rescheduled only while sync is enabled, with true as the fallback
				// to match that checkbox's default. When sync is off, the new interval is only
				// stored.
				if (PreferenceManager
						.getDefaultSharedPreferences(NotePreferences.this)
						.getBoolean(KEY_SYNC_ENABLED, true)) {
					configureSyncAlarm(Long.parseLong((String) newValue));
				}
				tracker.trackEvent("NotePreferences", "SetSyncInterval", (String) newValue, 0);
				return true;
			}});
		
		mPrefSyncPolicy.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// A failure while updating the summary or tracking clears the summary and logs the
				// error. The change is still accepted by returning true.
				try {
					updateSyncPolicySummary((String) newValue);
					tracker.trackEvent("NotePreferences", "SetSyncPolicy", (String) newValue, 0);
				} catch (Exception e) {
					mPrefSyncPolicy.setSummary(null);
					Log.e(getString(R.string.app_name), "caught an exception processing sync policy preference change", e); //$NON-NLS-1$
				}
				return true;
			}});

		mPrefGoPro.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				launchPro(NotePreferences.this);
				tracker.trackEvent("NotePreferences", "ClickedGoPro", "", 0);
				return true;
			}
		});
		
		mPrefMediaDir.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// don't do anything if we're syncing
				if (sp.getBoolean("sync_service_syncing", false)) {
					// Returning false from a change listener stops the value from being stored, so
					// the previous media directory stays selected on every rejected path here.
					Toast.makeText(NotePreferences.this, R.string.toast_mediadir_syncing, Toast.LENGTH_LONG).show();
					return false;
				} else {	// otherwise, initiate the move

					// The external storage state is checked even when internal storage is chosen,
					// so both choices are refused while external storage is not mounted.
					String mediadir = (String) newValue;
					
					if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						Toast.makeText(NotePreferences.this, R.string.toast_sd_card_not_mounted, Toast.LENGTH_SHORT).show();
						return false;
					} else if (MEDIA_DIR_EXT.equals(mediadir)) {
						// Choosing external storage also needs the external storage root to be
						// writable. Otherwise the change is refused with a toast.
						File media_dir = Environment.getExternalStorageDirectory();
						if (!media_dir.canWrite()) {
							Toast.makeText(NotePreferences.this, R.string.toast_sd_card_not_writable, Toast.LENGTH_SHORT).show();
							return false;
						}
					}

					// if we're syncing, don't do anything
					if (sp.getBoolean("sync_service_syncing", false)) {
						Toast.makeText(NotePreferences.this, R.string.toast_sync_nomove, Toast.LENGTH_SHORT).show();
						return false;
					}
					
					// don't bother if our desired media_dir is already the one set
					if (sp.getString(KEY_MEDIA_DIR, DEFAULT_MEDIA_DIR).equals(mediadir)) return true;
					
					// A new choice other than the current one starts MediaMover, and the value is
					// stored when true is returned. A choice equal to the stored value returns
					// true earlier, with no move and no tracking.
					moveMedia(mediadir);

					// update the summary text
					mPrefMediaDir.setSummary(getString(R.string.noteprefs_media_dir_summary, mediaDirDisplayName(mediadir)));
					
					tracker.trackEvent("NotePreferences", "SetMediaDir", mediadir, 0);
					
				}
				return true;
			}
		});
		
		mPrefGeotag.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				final boolean toggle = ((Boolean) newValue).booleanValue();
				tracker.trackEvent("NotePreferences", toggle ? "EnabledGeotagging" : "DisabledGeotagging", "", 0);
				return true;
			}});
		
		mPrefUsePasscode.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The checkbox has already toggled when this click listener runs, so isChecked()
				// is the new state. Turning it on stores false until the set-passcode activity
				// succeeds. Turning it off deletes the stored passcode.
				if (mPrefUsePasscode.isChecked()) {
					// reset it until the passcode gets set
					sp.edit().putBoolean(KEY_USE_PASSCODE, false).commit();
					
					startActivityForResult(new Intent("com.snaptic.obnonor.intent.action.SET_PASSCODE"), REQUEST_RESULT_PASSCODE_SET);
					
					tracker.trackEvent("NotePreferences", "EnabledPasscode", "", 0);
				}
				else {
					// Removing "noteprefs_passcode" is what keeps the box off. onResume derives
					// KEY_USE_PASSCODE from whether that key exists.
					sp.edit().remove("noteprefs_passcode").commit();
					tracker.trackEvent("NotePreferences", "DisabledPasscode", "", 0);
				}
				return true;
			}
		});

		mPrefChangePasscode.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Started without a request code, so a change does not reach onActivityResult and
				// does not bring up the confirmation dialog.
				startActivity(new Intent("com.snaptic.obnonor.intent.action.SET_PASSCODE"));
				tracker.trackEvent("NotePreferences", "ClickedChangePasscode", "", 0);
				return true;
			}
		});

		mPrefSort.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The sort, preview-line and text-size listeners all refresh their summary from
				// newValue and return true, so the value is stored.
				mPrefSort.setSummary(sortOrderDisplayName((String) newValue));
				tracker.trackEvent("NotePreferences", "SetSortOrder", (String)newValue, 0);
				return true;
			}});

		mPrefPreviewLines.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mPrefPreviewLines.setSummary(previewLinesDisplayName((String) newValue));
				tracker.trackEvent("NotePreferences", "SetSummaryLines", (String)newValue, 0);
				return true;
			}});

		mPrefListTextSize.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mPrefListTextSize.setSummary(fontSizeDisplayName((String) newValue));
				tracker.trackEvent("NotePreferences", "SetListFontSize", (String)newValue, 0);
				return true;
			}});

		mPrefNoteTextSize.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mPrefNoteTextSize.setSummary(fontSizeDisplayName((String) newValue));
				tracker.trackEvent("NotePreferences", "SetNoteFontSize", (String)newValue, 0);
				return true;
			}});
		
		mPrefEditorTextSize.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mPrefEditorTextSize.setSummary(fontSizeDisplayName((String) newValue));
				tracker.trackEvent("NotePreferences", "SetEditorFontSize", (String)newValue, 0);
				return true;
			}});
		
		mPrefTagPicker.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				final boolean toggle = ((Boolean) newValue).booleanValue();
				tracker.trackEvent("NotePreferences", toggle ? "EnabledTagPicker" : "DisabledTagPicker", "", 0);
				return true;
			}});
		
		mPrefRingtone.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Refreshes the summary from newValue. The picker's silent choice arrives as an
				// empty string, which updateRingtoneSummary shows as the silent label.
				updateRingtoneSummary((String) newValue);
				tracker.trackEvent("NotePreferences", "SetReminderRingtone", (String)newValue, 0);
				return true;
			}});

		mPrefVibrate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				final boolean toggle = ((Boolean) newValue).booleanValue();
				tracker.trackEvent("NotePreferences", toggle ? "EnabledReminderVibe" : "DisabledReminderVibe", "", 0);
				return true;
			}});

		mPrefReminderInsistent.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				
				final boolean toggle = ((Boolean) newValue).booleanValue();
				tracker.trackEvent("NotePreferences", toggle ? "EnabledReminderContinuous" : "DisabledReminderContinuous", "", 0);
				return true;
			}});
		
		mPrefExport.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// exportNotes checks the storage state itself, so the click is tracked whether or
				// not the export starts.
				exportNotes();
				tracker.trackEvent("NotePreferences", "ClickedExport", "", 0);
				return true;
			}
		});

		mPrefAbout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// The FAQ, terms and privacy pages come from string resources and open through
				// ACTION_VIEW, not the in-app Web activity.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.uri_snaptic_3b_faq)));
				startActivity(intent);
				tracker.trackEvent("NotePreferences", "ClickedFAQ", "", 0);
				return true;
			}
		});

		mPrefPartners.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// The partners page follows the server option through getServerAddress but opens
				// through ACTION_VIEW.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getServerAddress(NotePreferences.this) + ENDPOINT_PARTNERS));
				startActivity(intent);
				tracker.trackEvent("NotePreferences", "ClickedPartners", "", 0);
				return true;
			}
		});

		mPrefFeedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Feedback.sendFeedback receives this activity, a null second argument and the
				// NotesApplication instance.
				Feedback.sendFeedback(NotePreferences.this, null, (NotesApplication) getApplication());
				tracker.trackEvent("NotePreferences", "ClickedFeedback", "", 0);
				return true;
			}
		});

		mPrefTerms.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.uri_snaptic_terms_of_use)));
				startActivity(intent);
				tracker.trackEvent("NotePreferences", "ClickedTOU", "", 0);
				return true;
			}
		});

		mPrefPrivacy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.uri_snaptic_privacy)));
				startActivity(intent);
				tracker.trackEvent("NotePreferences", "ClickedPrivacy", "", 0);
				return true;
			}
		});

		mPrefServer.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String newServer = (String) newValue;
				// Only the summary changes here. getServerAddress reads the stored server each
				// time it is called, so later URLs pick up the new choice.
				mPrefServer.setSummary(serverDisplayName(newServer));
				return true;
			}
		});
		
		return root;
	}
	
	/**
	 * Schedules or cancels the repeating auto-sync broadcast to SyncHandler. interval is in
	 * milliseconds, and 0 or less cancels.
	 */
	private void configureSyncAlarm(long interval) {
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(this, SyncHandler.class);
		intent.setAction("com.obnonor.intent.action.AUTO_SYNC");
		// The same request code and intent are used on every call, and FLAG_CANCEL_CURRENT
		// replaces any earlier PendingIntent. So a single auto-sync alarm exists at a time, and
		// cancel matches it.
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		if (interval > 0) {

			// The first sync is one full interval from now. Example: an interval of 3600000 sets
			// the first alarm about an hour ahead, then about hourly.
			long next = System.currentTimeMillis() + interval;
			Log.i(getString(R.string.app_name), "setting sync interval, next sync is approximately " + TextUtil.timestampToRelativeDateTimeString(this, next)); //$NON-NLS-1$
			
			// Inexact and RTC_WAKEUP: the system may shift delivery to batch alarms, and it wakes
			// the device when it fires.
			am.setInexactRepeating(AlarmManager.RTC_WAKEUP, next, interval, sender);

		} else {
			// Cancels any alarm registered with an intent matching this one's action and target.
			am.cancel(sender);
		}
	}

	/**
	 * Used both directly and from the clear-notes dialog buttons. The order matters: the last
	 * username is saved before reset() clears the account prefs, and the screen is then redrawn
	 * from the signed-out state.
	 */
	protected void doLogout() {
		CatchAccountPrefs prefs = CatchAccountPrefs.getInstance(this);
		// Keeps the signed-out user's name under "preferences_last_username", read from the
		// account prefs while they still hold it.
		PreferenceManager.getDefaultSharedPreferences(NotePreferences.this).edit().putString("preferences_last_username", prefs.userName).commit();
		prefs.reset();

		setPrefLoginState();

		// notify sync service our user has signed out
		Intent intent = new Intent(NotePreferences.this, SyncService.class);
		// Tells SyncService about the sign-out through a SIGN_OUT action. Then the auto-sync alarm
		// is cancelled, and a CHECK_NOTIFICATIONS broadcast asks for notifications to be checked
		// again.
		intent.setAction("com.obnonor.intent.action.SIGN_OUT");
		startService(intent);

		configureSyncAlarm(0);

		// have notifications rechecked
		sendBroadcast(new Intent("com.obnonor.intent.action.CHECK_NOTIFICATIONS"));
	}

	/**
	 * Makes the account category match the current sign-in state. Each entry is added only if
	 * findPreference shows it missing and removed only if present, so calling this repeatedly
	 * never adds an entry twice. Fixed orders keep re-added entries in place.
	 */
	private void setPrefLoginState() {

		CatchAccountPrefs prefs = CatchAccountPrefs.getInstance(this);

		// Looks up the entries currently in the category by key. A null result means the entry is
		// not shown now.
		Preference existingCatch = mGroupAccount.findPreference(KEY_LOGIN_CATCH);
		Preference existingGoogle = mGroupAccount.findPreference(KEY_LOGIN_GOOGLE);
		Preference existingGoPro = mGroupAccount.findPreference(KEY_GO_PRO);
		Preference existingAccount = mGroupAccount.findPreference(KEY_ACCOUNT);
		Preference existingLogout = mGroupAccount.findPreference(KEY_LOGOUT);
		Preference existingSignUp = mGroupAccount.findPreference(KEY_SIGNUP);
		Preference existingForgot = mGroupAccount.findPreference(KEY_FORGOTPW);
		Preference existingSyncEnable = mGroupAccount.findPreference(KEY_SYNC_ENABLED);
		Preference existingSyncOnLaunch = mGroupAccount.findPreference(KEY_SYNC_ON_LAUNCH);
		Preference existingSyncInterval = mGroupAccount.findPreference(KEY_SYNC_INTERVAL);
		Preference existingSyncPolicy = mGroupAccount.findPreference(KEY_SYNC_POLICY);

		if (prefs.isSignedIn()) {

			if (existingCatch != null) mGroupAccount.removePreference(existingCatch);
			if (existingGoogle != null) mGroupAccount.removePreference(existingGoogle);

			// Going to signed in: the upgrade entry is added only for a free account, and the
			// sync, account and logout entries are restored.
			if (existingGoPro == null && prefs.isCatchFree()) {
				mGroupAccount.addPreference(mPrefGoPro);
			}
			
			if (existingAccount == null) mGroupAccount.addPreference(mPrefAccount);
			if (existingLogout == null) mGroupAccount.addPreference(mPrefLogout);

			if (existingSyncEnable == null) mGroupAccount.addPreference(mPrefSyncEnabled);
			if (existingSyncOnLaunch == null) mGroupAccount.addPreference(mPrefSyncOnLaunch);
			if (existingSyncInterval == null) mGroupAccount.addPreference(mPrefSyncInterval);
			if (existingSyncPolicy == null) mGroupAccount.addPreference(mPrefSyncPolicy);

			if (existingSignUp != null) mGroupAccount.removePreference(existingSignUp);
			if (existingForgot != null) mGroupAccount.removePreference(existingForgot);

			// Refreshes the logout summary because the account may have changed since the screen
			// was built. It uses the same userName-then-email rule as createPreferenceHierarchy.
			if (prefs.userId > 0 && prefs.userName.length() > 0) {
				mPrefLogout.setSummary(getString(R.string.noteprefs_login_logout_summary, prefs.userName));
			}
			else if (prefs.userId > 0 && prefs.email.length() > 0) {
				mPrefLogout.setSummary(getString(R.string.noteprefs_login_logout_summary, prefs.email));
			}
		}

		else {
			// Going to signed out: the sign-in entries come back and every signed-in entry, sync
			// settings included, is removed. Their stored values stay in SharedPreferences.
			if (existingCatch == null) mGroupAccount.addPreference(mPrefLoginCatch);
			if (existingGoogle == null) mGroupAccount.addPreference(mPrefLoginGoogle);
			
			if (existingGoPro != null) mGroupAccount.removePreference(existingGoPro);
			if (existingAccount != null) mGroupAccount.removePreference(existingAccount);
			if (existingLogout != null) mGroupAccount.removePreference(existingLogout);

			if (existingSignUp == null) mGroupAccount.addPreference(mPrefSignUp);
			if (existingForgot == null) mGroupAccount.addPreference(mPrefForgotPassword);

			if (existingSyncEnable != null) mGroupAccount.removePreference(existingSyncEnable);
			if (existingSyncOnLaunch != null) mGroupAccount.removePreference(existingSyncOnLaunch);
			if (existingSyncInterval != null) mGroupAccount.removePreference(existingSyncInterval);
			if (existingSyncPolicy != null) mGroupAccount.removePreference(existingSyncPolicy);
		}

	}

	/**
	 * Linear scan of the parallel arrays. Example: if setting equals sortOrderValues[2],
	 * sortOrderNames[2] is returned. A null or unmatched setting returns null, which leaves a
	 * preference summary empty. The next four helpers do the same for their own arrays.
	 */
	private String sortOrderDisplayName(final String setting) {
		if (setting != null) {
			for (int i = 0; i < sortOrderValues.length; i++) {
				if (setting.equals(sortOrderValues[i])) {
					return sortOrderNames[i];
				}
			}
		}
		return null;
	}
	
	private String previewLinesDisplayName(String setting) {
		if (setting != null) {
			for (int i = 0; i < previewLinesValues.length; i++) {
				if (setting.equals(previewLinesValues[i])) {
					return previewLinesNames[i];
				}
			}
		}
		return null;
	}
	
	private String fontSizeDisplayName(String setting) {
		if (setting != null) {
			for (int i = 0; i < fontValues.length; i++) {
				if (setting.equals(fontValues[i])) {
					return fontNames[i];
				}
			}
		}
		return null;
	}
	
	private String syncIntervalDisplayName(String setting) {
		if (setting != null) {
			for (int i = 0; i < syncIntervalValues.length; i++) {
				if (setting.equals(syncIntervalValues[i])) {
					return syncIntervalNames[i];
				}
			}
		}
		return null;
	}
	
	private String mediaDirDisplayName(final String setting) {
		if (setting != null) {
			for (int i = 0; i < mediaDirValues.length; i++) {
				if (setting.equals(mediaDirValues[i])) {
					return mediaDirNames[i];
				}
			}
		}
		return null;
	}

	/**
	 * Sets the ringtone entry's summary to the sound's title. A null or empty URI means silent and
	 * shows the silent label.
	 */
	private void updateRingtoneSummary(final String ringtoneUri) {
    	if (ringtoneUri != null && ringtoneUri.length() != 0) {
	    	// look up the title of the selected ringtone
	    	Uri ringtoneUriObject = Uri.parse(ringtoneUri);
	    	Ringtone ringtone = RingtoneManager.getRingtone(NotePreferences.this, ringtoneUriObject);
	    	// When RingtoneManager cannot resolve the URI to a ringtone, the summary becomes an
	    	// empty string.
	    	String name = ringtone != null ? ringtone.getTitle(NotePreferences.this) : ""; //$NON-NLS-1$
	    	mPrefRingtone.setSummary(name);
    	} else {
    		mPrefRingtone.setSummary(R.string.ringtone_silent);
    	}    		
	}

	/**
	 * Only "any" and "wifi" have summary texts. Any other value, including null before a policy is
	 * stored, clears the summary.
	 */
	private void updateSyncPolicySummary(final String syncPolicy) {
		if ("any".equals(syncPolicy)) {
			mPrefSyncPolicy.setSummary(R.string.noteprefs_sync_policy_summary_any);
		} else if ("wifi".equals(syncPolicy)) {
			mPrefSyncPolicy.setSummary(R.string.noteprefs_sync_policy_summary_wifi);
		} else {
			mPrefSyncPolicy.setSummary(null);
		}		
	}
	
	/**
	 * Like the other display-name helpers, except it also returns null whenever the server option
	 * is hidden.
	 */
	private String serverDisplayName(final String setting) {
		if (showServerOption && setting != null) {
			for (int i = 0; i < serverValues.length; i++) {
				if (setting.equals(serverValues[i])) {
					return serverNames[i];
				}
			}
		}
		return null;
	}
	
	/**
	 * Opens the account sign-in page in the in-app Web activity at the current server address when
	 * a network is active, or shows a no-network toast.
	 */
	private void setPrefLoginCatch() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null && cm.getActiveNetworkInfo() != null) {
			startActivity(new Intent(null, Uri.parse(getServerAddress(this) + ENDPOINT_LOGIN_CATCH), this, Web.class));
		}
		else {
			Toast.makeText(this, R.string.toast_no_network, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Google sign-in first shows the explanation dialog until KEY_SEEN_GOOGLE_DIALOG is stored.
	 * Only after that does the click open the sign-in page directly.
	 */
	private void setPrefLoginGoogle() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null && cm.getActiveNetworkInfo() != null) {
			if (sp.getBoolean(KEY_SEEN_GOOGLE_DIALOG, false)) {
				startActivity(new Intent(null, Uri.parse(getServerAddress(this) + ENDPOINT_LOGIN_GOOGLE), this, Web.class));
			}
			else {
				showDialog(DIALOG_GOOGLE);
			}
		}
		else {
			Toast.makeText(this, R.string.toast_no_network, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Starts ExportService only when external storage is mounted. Otherwise nothing is started and
	 * a toast explains why.
	 */
	private void exportNotes() {
		final String sdState = Environment.getExternalStorageState();
		if (sdState.equals(Environment.MEDIA_MOUNTED)) {
			Intent intent = new Intent(NotePreferences.this, ExportService.class);
			intent.setAction("com.obnonor.intent.action.EXPORT_NOTES");
			startService(intent);
		} else {
			String exportmessage = "";
			// A removed card or bad removal gives the not-mounted message. Every other state that
			// is not mounted, such as read-only, gives the not-writable message.
			if (sdState.equals(Environment.MEDIA_BAD_REMOVAL) || sdState.equals(Environment.MEDIA_REMOVED)) {
				exportmessage = getString(R.string.toast_sd_card_not_mounted);
			} else {
				exportmessage = getString(R.string.toast_sd_card_not_writable);
			}
			// The toast uses the preference list view's context instead of the activity directly.
			Toast toast = Toast.makeText(NotePreferences.this.getListView().getContext(), exportmessage, Toast.LENGTH_LONG);
			toast.show();
		}
	}
	
	// only "int" and "ext" are valid destinations
	private void moveMedia(final String mediadir) {
		// Other values are ignored without any message. The media-dir listener still stores the
		// value and updates the summary, because it returns true after this call.
		if (MEDIA_DIR_INT.equals(mediadir) || MEDIA_DIR_EXT.equals(mediadir)) {
			Intent intent = new Intent();
			intent.setClass(NotePreferences.this, MediaMover.class);
			intent.putExtra("imagemover_destination", mediadir);
			startActivity(intent);			
		}
	}
	
	 /**
	  * Opens the upgrade page through ACTION_VIEW with the stored authToken added as the
	  * access_token query parameter. A null context does nothing.
	  */
	 public static void launchPro(Context c) {
		if (c != null) {
			// send the access token in our url
			final CatchAccountPrefs prefs = CatchAccountPrefs.getInstance(c);
			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getServerAddress(c) + ENDPOINT_PRO_GATEWAY + "?access_token=" + prefs.authToken));
			c.startActivity(intent);
		}
	}
	
	/**
	 * Starts with "&", so the result must be appended to a URL that already has a query string.
	 * The current time in milliseconds makes each URL unique.
	 */
	public static String cacheKillerParam() {
		return "&t=" + System.currentTimeMillis();
	}
	
	/**
	 * Chooses the editor text size default from the screen size at the calculated density:
	 * extra-large or bigger gives DEFAULT_TEXT_SIZE_EDITOR_XLARGE, anything smaller gives
	 * DEFAULT_TEXT_SIZE. Example: a large screen is below SCREENLAYOUT_SIZE_XLARGE, so "15" is
	 * returned.
	 */
	public static String getEditorDefaultTextSize(final Context context) {
		//default font 15sp for smaller devices, 18sp for larger devices
		int density = ImageUtil.calculateDensityDpi(context);
		
		if (ImageUtil.getScreenLayoutSize(context, density) >= Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			return DEFAULT_TEXT_SIZE_EDITOR_XLARGE;
		}
		
		return DEFAULT_TEXT_SIZE;
	}

	/**
	 * True when any note, deleted notes included, or any media row still has a nonzero
	 * pending-operation column. It picks the warning text in the clear-notes dialog.
	 */
	private boolean hasUnsynchronizedData() {
		int noteCount = 0;
		int mediaCount = 0;

		// The show-deleted URI is queried so that pending deletions count as unsynchronized too.
		Cursor notes = getContentResolver().query(NotePad.Notes.CONTENT_SHOW_DELETED_URI,
				new String[] {
					"_id"
				}, "api_pending_op != 0", null, null);

		Cursor media = getContentResolver().query(NotePad.Media.CONTENT_URI,
				new String[] {
					"_id"
				}, "media_pending_op != 0", null, null);

		if (notes != null) {
			noteCount = notes.getCount();
			notes.close();
		}
		if (media != null) {
			mediaCount = media.getCount();
			media.close();
		}

		// Null cursors count as zero. So a failed query makes the dialog show the plain message
		// instead of the pending-changes one.
		return noteCount > 0 || mediaCount > 0;
	}
	
	/**
	 * With showDialog, this runs once per id and the dialog is reused later. Values computed here,
	 * such as the clear-notes message and the signed-in branch of the passcode dialog, reflect the
	 * state when each dialog was first created.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;

		switch (id) {
		case DIALOG_GOOGLE:
			dialog = new AlertDialog.Builder(NotePreferences.this)
			.setTitle(R.string.noteprefs_google_dialog_title)
			.setMessage(getString(R.string.noteprefs_google_dialog_message))
			.setPositiveButton(R.string.noteprefs_google_dialog_positive, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					/* User clicked OK */
					dialog.dismiss();
					// The explanation is marked as seen only on accept. Cancelling leaves the flag
					// false, so the dialog returns on the next Google sign-in.
					sp.edit().putBoolean(KEY_SEEN_GOOGLE_DIALOG, true).commit();
					startActivity(new Intent(null, Uri.parse(getServerAddress(NotePreferences.this) + ENDPOINT_LOGIN_GOOGLE), NotePreferences.this, Web.class));
					tracker.trackEvent("NotePreferences", "GoogleExplanationAccepted", "", 0);
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					/* User clicked Cancel */
					dialog.dismiss();
					tracker.trackEvent("NotePreferences", "GoogleExplanationCanceled", "", 0);
				}
			})
			.create();
			break;

		// Both reauth dialogs are not cancelable, so the back key cannot dismiss them. OK is the
		// only way out, and it opens the matching sign-in page.
		case DIALOG_REAUTH_CATCH:
			dialog = new AlertDialog.Builder(NotePreferences.this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.noteprefs_dialog_reauth_title)
			.setMessage(R.string.noteprefs_dialog_reauth_userpass_message)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					startActivity(new Intent(null, Uri.parse(getServerAddress(NotePreferences.this) + ENDPOINT_LOGIN_CATCH), NotePreferences.this, Web.class));
					tracker.trackEvent("NotePreferences", "RequestingReauthCatch", "", 0);
				}
			})
			.setCancelable(false)
			.create();
			break;

		case DIALOG_REAUTH_GOOGLE:
			dialog = new AlertDialog.Builder(NotePreferences.this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.noteprefs_dialog_reauth_title)
			.setMessage(R.string.noteprefs_dialog_reauth_google_message)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					startActivity(new Intent(null, Uri.parse(getServerAddress(NotePreferences.this) + ENDPOINT_LOGIN_GOOGLE), NotePreferences.this, Web.class));
					tracker.trackEvent("NotePreferences", "RequestingReauthGoogle", "", 0);
				}
			})
			.setCancelable(false)
			.create();
			break;

		// Offers a choice at sign-out. The positive button signs out and opens ClearNotes, the
		// negative button signs out and keeps the notes, and cancelling does not sign out at all.
		case DIALOG_CLEAR_NOTES:
			dialog = new AlertDialog.Builder(NotePreferences.this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.noteprefs_dialog_clear_notes_title)
			.setMessage(hasUnsynchronizedData() ? R.string.noteprefs_dialog_clear_notes_pending_message : R.string.noteprefs_dialog_clear_notes_message)
			.setPositiveButton(R.string.noteprefs_dialog_clear_notes_positive, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					
					// doLogout runs before ClearNotes starts, so the account is already reset by
					// the time ClearNotes runs.
					doLogout();
					startActivity(new Intent(NotePreferences.this, ClearNotes.class));
					tracker.trackEvent("NotePreferences", "SignOutDialogClearedNotes", "", 0);
				}
			})
			.setNegativeButton(R.string.noteprefs_dialog_clear_notes_negative, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					doLogout();
					tracker.trackEvent("NotePreferences", "SignOutDialogKeptNotes", "", 0);
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					tracker.trackEvent("NotePreferences", "SignOutDialogCanceled", "", 0);
				}})
				.create();
			break;

		// Confirms a new passcode. Signed-in users get a plain information dialog. Signed-out
		// users get an HTML message whose positive button opens the account-creation page in the
		// Web activity.
		case DIALOG_PASSCODE_SET:
			if (CatchAccountPrefs.getInstance(this).isSignedIn()) {
				dialog = new AlertDialog.Builder(NotePreferences.this)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(R.string.dialog_passcode_set_title)
					.setMessage(getString(R.string.dialog_passcode_set_message, Long.valueOf(5L)))
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							tracker.trackEvent("Dialog", "PasscodeSet", "Positive", 0);
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();
							tracker.trackEvent("Dialog", "PasscodeSet", "Canceled", 0);
						}})
						.create();
			}
			else {
				dialog = new AlertDialog.Builder(NotePreferences.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.dialog_passcode_set_title)
					.setMessage(
							Html.fromHtml(getString(R.string.dialog_passcode_set_no_account_message, Long.valueOf(5L))))
					.setPositiveButton(R.string.auth_sync_prompt_positive, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							
							startActivity(new Intent(null, Uri.parse(getServerAddress(NotePreferences.this) + ENDPOINT_ACCOUNT_DISAMBIGUATION), NotePreferences.this,
									Web.class));
							tracker.trackEvent("Dialog", "PasscodeSet", "ConversionPositive", 0);
						}
					})
					.setNegativeButton(R.string.auth_sync_prompt_negative, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							/* User clicked Cancel */
							dialog.dismiss();
							tracker.trackEvent("Dialog", "PasscodeSet", "ConversionDeclined", 0);
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();
							tracker.trackEvent("Dialog", "PasscodeSet", "ConversionCanceled", 0);
						}})
						.create();
			}
			break;

		default:
			// An unknown id yields null, and showDialog then has no dialog to show.
			dialog = null;
		}

		return dialog;
	}
	
	/**
	 * Set only by checkNeedsPasscode when it launches the passcode screen, and cleared by the next
	 * onStop instead of calling unlock().
	 */
	private boolean mRequestingPasscode;
	/**
	 * Asks for the passcode only when KEY_USE_PASSCODE is stored true and the application reports
	 * needsUnlock(). Otherwise the screen opens without a prompt.
	 */
	private void checkNeedsPasscode() {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		if (sp.getBoolean(NotePreferences.KEY_USE_PASSCODE, false)) {
			final NotesApplication app = (NotesApplication) this.getApplication();
			
			if (app.needsUnlock()) {
				mRequestingPasscode = true;
				startActivity(new Intent("com.snaptic.obnonor.intent.action.ENTER_PASSCODE", null, this, Passcode.class));
			}
		}
	}
	
	/**
	 * Created with the field initializer on the thread that builds the activity, so messages are
	 * handled there. Unknown message codes go to Handler's default handling.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case SHOW_PASSCODE_SET_DIALOG:
				showDialog(DIALOG_PASSCODE_SET);
				break;
			default:
				super.handleMessage(msg); 
				break;
			}
		}
	};
}
