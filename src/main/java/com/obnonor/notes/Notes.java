/*
 * Runs the main notes screen: one activity hosts the spaces list, note list and note fragments,
 * plus the capture wheel (burst pad), the bottom bar, a color picker and the action bar. Launch
 * intents, activity results and preference changes become numbered messages on a NotesHandler,
 * while direct calls such as selectSpace, addNoteToSpaces and applySpaceTheme move the fragments
 * and backgrounds together. A CoreUIState holds the bottom bar mode, capture and color picker
 * state and the current space background; it is saved on rotation and replayed in onCreate.
 * onCreate must finish its setup before handleIntent runs, and receivers are paired between
 * onResume and onPause. The static helpers at the end serve the older note screens: they query the
 * notes and media providers, start editor, reminder and image activities, and apply their results.
 */
package com.obnonor.notes;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.Fragment;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.lorrebex.account.AccountPrefs;
import com.lorrebex.buy.BillingPublicKey;
import com.lorrebex.buy.PurchaseUtils;
import com.lorrebex.metrics.MPWrapper;
import com.lorrebex.security.PasscodeProtectedActivity;
import com.lorrebex.sync.SyncService;
import com.lorrebex.widget.BurstPad;
import com.lorrebex.widget.BurstPadStateListener;
import com.lorrebex.widget.ColorPicker;
import com.lorrebex.widget.IndexChangedListener;
import com.lorrebex.widget.NovaBottombar;
import com.lorrebex.widget.OnColorChangedListener;
import com.crittercism.app.Crittercism;
import com.google.analytics.tracking.android.EasyTracker;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.animation.AnimatorProxy;
import com.store.billing.util.BillingHelper;
import com.store.billing.util.InventoryListener;
import com.obnonor.notes.fragment.CatchDialogFragment;
import com.obnonor.notes.fragment.FileCapture;
import com.obnonor.notes.fragment.Note;
import com.obnonor.notes.fragment.NoteList;
import com.obnonor.notes.fragment.PhotoCapture;
import com.obnonor.notes.fragment.SpacesList;
import com.obnonor.notes.fragment.TagPickerFragment;
import com.obnonor.notes.preferences.NotePreferencesController;
import com.obnonor.notes.provider.NotesContract;
import com.obnonor.notes.provider.StreamsContract;
import com.obnonor.service.PlaybackService;
import com.obnonor.util.CoreUIState;
import com.obnonor.util.PreferenceUtils;
import com.obnonor.util.StreamMap;
import com.obnonor.notes.fragment.CopyNoteTextTask;
import com.obnonor.notes.fragment.NoteListFragment;
import com.obnonor.notes.fragment.CreateShortcutTask;
import com.obnonor.notes.provider.MediaContract;
import com.obnonor.service.ReminderService;
import com.obnonor.util.LocationTracker;
import com.obnonor.util.NoteTextUtils;

import java.io.File;

/**
 * Listens to its own preferences, the color picker, the capture wheel and bottom bar indices, and
 * the burst pad open/close state, all registered on itself in onCreate.
 */
public class Notes extends PasscodeProtectedActivity implements OnSharedPreferenceChangeListener,
		OnColorChangedListener, IndexChangedListener, BurstPadStateListener {

	/**
	 * Shared metrics wrapper from MPWrapper.getInstance; onDestroy flushes it.
	 */
	MPWrapper metrics;
	/**
	 * Created in onCreate before any state restore or intent handling, because both post numbered
	 * messages to it right away.
	 */
	NotesHandler handler;

	/**
	 * Set up on each create and disposed and nulled in onDestroy.
	 */
	BillingHelper billingClient;
	InventoryListener billingManager;

	public BurstPad burstPad;

	/**
	 * The onboarding views are saved in onSaveInstanceState only when they are non-null, and their
	 * saved keys re-arm onboarding in onCreate.
	 */
	PopupWindow onboardingPopup;
	ViewPager onboardingPager;
	Button onboardingButton;

	private PackageReceiver packageReceiver;
	private IntentFilter packageFilter;

	/**
	 * The default and colored action bar backgrounds are stacked; a space theme fades the default
	 * layer to alpha 0 over the colored one, and restoring reverses it.
	 */
	private View defaultBackground;
	View coloredBackground;
	/**
	 * Restored from the bundle or built fresh in onCreate; applySpaceTheme and
	 * restoreDefaultBackground write isDefault and barResourceId, and onSaveInstanceState copies
	 * the live widget state in before it is parcelled.
	 */
	private CoreUIState uiState;
	ColorPicker colorPicker;

	/**
	 * show and hide each check whether the other set is running, cancel it and null it, so only
	 * one slide runs on the color picker at a time.
	 */
	AnimatorSet showAnimator;
	AnimatorSet hideAnimator;

	NovaBottombar bottombar;
	View defaultCircle;
	View coloredCircle;
	View recentActivityView;
	View customTitleView;
	private TagPickerFragment tagPicker;

	/**
	 * Both preference files are registered in onCreate and unregistered in onDestroy, and both
	 * feed onSharedPreferenceChanged.
	 */
	SharedPreferences prefs;
	private SharedPreferences accountPrefs;

	/**
	 * -1 means no saved onboarding state; onCreate reads real values from the bundle only when its
	 * keys are present.
	 */
	int onboardingPage = -1;
	int onboardingButtonVis = -1;

	/**
	 * Registered in onResume and unregistered in onPause, so sync state broadcasts are seen only
	 * while the screen is in front.
	 */
	private SyncStateReceiver syncStateReceiver = new SyncStateReceiver(this);
	private IntentFilter syncStateFilter = new IntentFilter("com.obnonor.intent.action.SYNC_STATE");

	/**
	 * Kept in the saved state so that recreating the activity, for example on rotation, does not
	 * start a second launch sync.
	 */
	private boolean syncedOnStartup = false;
	/**
	 * Holds the result of detectSketchApps from create and from each pause; onResume compares it
	 * with a fresh call to decide whether to post message 9.
	 */
	private boolean wasSyncEnabled = false;

	/**
	 * Cleared once the wheel is opened while it is set, so the tooltip-visible event is tracked at
	 * most once for each time it is set.
	 */
	boolean tooltipPending = false;

	/** Tag of the fragment that opened the last context menu (older note screens). */
	public String mLastFragmentCreatingContextMenu;

    /**
     * Order matters here: the root check may finish early, then views and the handler are built,
     * saved state is replayed, a pending migration or first launch can leave the screen, and only
     * then do the launch sync, the package receiver and handleIntent run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When launched from the launcher while not the task root, finish unless the launch was internal
		if (!isTaskRoot()) {
			final Intent intent = getIntent();
			final String intentAction = intent.getAction();
			// A launcher MAIN intent that opens a second instance on top of an existing task
			// finishes, so the existing task is shown; an internal launch sets a marker extra,
			// which is consumed here so it counts for this launch only.
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(intentAction)) {
				if (intent.hasExtra("com.obnonor.notes.Notes.extra.INTERNAL_LAUNCH")) {
					getIntent().removeExtra("com.obnonor.notes.Notes.extra.INTERNAL_LAUNCH");
				} else {
					Log.w(getString(R.string.app_name), this + " is not the root!");
					finish();
					return;
				}
			}
		}

		// The layout must be set before the findViewById calls below, which would otherwise return
		// null.
		setContentView(R.layout.nova_core);
		handler = new NotesHandler(this);

		// Get the default preferences object
		if (prefs == null) {
			// The field is null on every fresh instance, so this runs on each create; registering
			// here pairs with the unregister in onDestroy.
			prefs = PreferenceManager.getDefaultSharedPreferences(this);
			prefs.registerOnSharedPreferenceChangeListener(this);
		}

		// The account preferences are watched too, so a change of login type updates the recent
		// activity button.
		if (accountPrefs == null) {
			accountPrefs = getSharedPreferences("SnapticAccountPreferences", Context.MODE_PRIVATE);
			accountPrefs.registerOnSharedPreferenceChangeListener(this);
		}

		// Instantiate metrics wrapper
		metrics = MPWrapper.getInstance(getApplicationContext());

		// Set up custom action bar buttons
		initRecentActivityButton();

		// Inflate the custom title view
		ensureCustomTitleView();

		// Use the custom view in the action bar
		ActionBar actionBar = getSupportActionBar();
		// The default bar shows the logo, home and the recent activity button as custom view;
		// restoreDefaultBackground sets the same options, and applySpaceTheme swaps in the custom
		// title with home-as-up.
		actionBar.setDisplayOptions(
			ActionBar.DISPLAY_USE_LOGO |
			ActionBar.DISPLAY_SHOW_HOME |
			ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(recentActivityView);

		// Don't let the home button be used
		actionBar.setHomeButtonEnabled(false);

		// Fetch views from the layout
		defaultBackground = findViewById(R.id.actionbar_default_background);
		// These views stay null until setContentView above, which is why onDestroy checks
		// bottombar and burstPad for null when onCreate returned early.
		coloredBackground = findViewById(R.id.actionbar_colored_background);
		colorPicker = (ColorPicker) findViewById(R.id.color_picker);
		colorPicker.setListener(this);
		burstPad = (BurstPad) findViewById(R.id.burstpad);
		burstPad.addListener(this);
		bottombar = (NovaBottombar) findViewById(R.id.bottombar);
		bottombar.setCatchButton(burstPad);
		bottombar.addListener(this);

		defaultCircle = findViewById(R.id.bottombar_default_circle);
		coloredCircle = findViewById(R.id.bottombar_colored_circle);
		// Both circles get global layout listeners so their positions can be worked out once they
		// have been measured.
		defaultCircle.getViewTreeObserver().addOnGlobalLayoutListener(new SearchBarLayoutListener(this));
		coloredCircle.getViewTreeObserver().addOnGlobalLayoutListener(new PanelLayoutListener(this));

		tagPicker = (TagPickerFragment) getSupportFragmentManager().findFragmentById(R.id.tag_picker);
		// The tag picker starts hidden with no note (-1) and no editor; setEditModeWithTags shows
		// it later.
		tagPicker.show(false, -1L, null);

		if ("google".equals("google")) {
			billingClient = new BillingHelper(this, BillingPublicKey.getPublicKey());
			billingManager = PurchaseUtils.inventoryListener(this);
			// Pending purchases are checked only on a fresh start, not when the activity is
			// rebuilt from saved state.
			final boolean checkPendingTransactions = (savedInstanceState == null);
			billingClient.startSetup(new BillingSetupListener(this, checkPendingTransactions));
		}

		if (savedInstanceState != null) {
			// Restore saved application state
			uiState = savedInstanceState.getParcelable("Notes.ui_state");

			// Restore state for bottombar, which has to be synced up with core
			bottombar.setMode(uiState.bottomBarMode, false);

			// Restore state for background
			if (!uiState.isDefault) {
				// The saved background is reapplied without animation, so the rebuilt screen shows
				// the space colors at once.
				applySpaceTheme(uiState.barResourceId, false);
			}

			// Restore state for burstpad, if necessary
			if (uiState.captureOpen) {
				// A capture that was open is reopened without animation; the color picker branch
				// only applies when capture was closed and a positive space id was saved.
				burstPad.open(false);
			} else if (uiState.colorPickerOpen && uiState.colorPickerId > 0) {
				// Show the color picker for the saved space
				handler.sendMessage(Message.obtain(handler, 7, uiState.colorPickerId));
			}

			// Restore the flag that indicates if the app had synced early in its lifecycle
			syncedOnStartup = savedInstanceState.getBoolean("Notes.synced_on_startup");

			// Check for restored overlay onboarding state
			if (savedInstanceState.containsKey("Notes.overlay_onboarding_page") ||
				savedInstanceState.containsKey("Notes.overlay_onboarding_button_vis")) {
				// Setting the onboarding extra again makes handleIntent post message 11, so the
				// overlay comes back with the saved page and button visibility.
				getIntent().putExtra("com.obnonor.notes.Notes.extra.HOME_SCREEN_ONBOARDING", true);
				onboardingPage = savedInstanceState.getInt("Notes.overlay_onboarding_page", -1);
				onboardingButtonVis = savedInstanceState.getInt("Notes.overlay_onboarding_button_vis",
					-1);
			}

		} else {
			// Establish the default application state
			uiState = new CoreUIState();
			// A fresh start uses bottom bar mode 0 and the default, uncolored background.
			uiState.bottomBarMode = 0;
			uiState.isDefault = true;

			Crittercism.b();
		}

		if (!uiState.captureOpen) {
			// Counted only when the wheel is not already open, which includes every fresh start.
			metrics.trackSampledEvent("Wheel Displayed", null);
		}

		// While either migration flag is set, the Migrator runs instead and this instance
		// finishes; the launch sync, the package receiver and handleIntent are all skipped.
		if (prefs.getBoolean("key_v15_migration_needed", false) ||
			prefs.getBoolean("key_v17_migration_needed", false)) {
			// If a migration is pending, start the Migrator and finish executing
			startActivity(new Intent(this, Migrator.class));
			finish();
		} else {
			// The one-time overlay request is turned into the launch extra and the preference is
			// removed, so the overlay shows only once.
			if (prefs.getBoolean("preferences_show_onboarding_overlay", false)) {
				// Show the onboarding overlay once
				getIntent().putExtra("com.obnonor.notes.Notes.extra.HOME_SCREEN_ONBOARDING", true);
				PreferenceUtils.removePreference(prefs, "preferences_show_onboarding_overlay");
			}

			try {
				// Check if this is the first launch or an upgrade
				final int savedVersion = prefs.getInt("preferences_help_version_shown", 0);

				// The current version code is stored right away, so the next launch compares
				// against this one.
				final PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				final int currentVersion = pInfo.versionCode;

				// Remember the current version code
				final Editor prefsEditor = prefs.edit();
				prefsEditor.putInt("preferences_help_version_shown", currentVersion);
				PreferenceUtils.commitEditor(prefsEditor);

				// A stored version of 0 means the preference was never written, which marks a
				// first launch. The offer countdown of 3 is decremented by onResume, so the offer
				// appears on the third qualifying resume: 3, 2, 1, 0.
				if (savedVersion == 0) {
					// Arm the sketch add-on offer, which onResume counts down from 3
					PreferenceUtils.putIntPreference(prefs, "preferences_samsung_sketch_dialog_shown", 3);
					// The "last known version" version code is 0; run the slideshow
					final Intent slideshowIntent = new Intent("com.lorrebex.signin.SignInActivity.action.SLIDESHOW");
					slideshowIntent.putExtra("com.lorrebex.signin.SignInActivity.extra.ON_LAUNCH", true);
					slideshowIntent.putExtra("com.lorrebex.signin.SignInActivity.extra.ANIMATE_LOGO", true);
					startActivity(slideshowIntent);
					finish();
					return;
				} else if (currentVersion > savedVersion) {
					// Schedule the account reminder one week out if it is not set yet
					if (prefs.getLong("preferences_account_reminder_timestamp", 0L) == 0L) {
						// Only on an upgrade, and only when no reminder time exists yet, the
						// account reminder is set to now plus one week.
						prefsEditor.putLong("preferences_account_reminder_timestamp",
							System.currentTimeMillis() + DateUtils.WEEK_IN_MILLIS);
						PreferenceUtils.commitEditor(prefsEditor);
					}

					// See if the space reordering dialog must be shown
					int count = 0;
					// Only the id column is queried, just to count spaces; a null cursor leaves
					// the count at 0.
					Cursor cursor = getContentResolver().query(StreamsContract.STREAMS_URI, new String[] {
						BaseColumns._ID
					}, null, null, null);
					if (cursor != null) {
						count = cursor.getCount();
						cursor.close();
					}

					// With more than one space and no earlier decision (value 0), the value 2
					// makes onResume show the reordering dialog with the message for existing
					// users.
					if (count > 1 && prefs.getInt("preferences_show_space_reordering_info_dialog", 0) == 0) {
						prefsEditor.putInt("preferences_show_space_reordering_info_dialog", 2);
						PreferenceUtils.commitEditor(prefsEditor);
					}

				}

			} catch (NameNotFoundException e) {
			}

			// On launch, sync if the user hasn't synced on startup before
			if (Intent.ACTION_MAIN.equals(getIntent().getAction())) {
				// Registration is read once; the launch sync needs a registered account.
				final boolean isRegistered = AccountPrefs.from(this).isRegistered();
				ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				// Every check must pass: no sync yet in this activity's life, the startup flag
				// ready, sync and sync-on-launch enabled (both default true), a registered
				// account, and a connected network that is Wi-Fi unless the policy is "any". For
				// example, with a non-"any" policy on a mobile connection, nothing is synced.
				if (!syncedOnStartup
					&& prefs.getBoolean("preferences_sync_on_startup_ready", false)
					&& prefs.getBoolean(NotePreferencesController.KEY_SYNC_ENABLED, true)
					&& prefs.getBoolean(NotePreferencesController.KEY_SYNC_ON_LAUNCH, true)
					&& isRegistered
					&& manager != null
					&& manager.getActiveNetworkInfo() != null
					&& manager.getActiveNetworkInfo().isConnected()
					&& ("any".equals(prefs.getString(NotePreferencesController.KEY_SYNC_POLICY, "any")) || manager
						.getActiveNetworkInfo()
						.getType() == ConnectivityManager.TYPE_WIFI)) {
					// The launch extra marks this as the launch sync; the flag is set so that a
					// rebuilt activity does not sync again.
					Intent intent = new Intent("com.obnonor.intent.action.SYNC", null, this, SyncService.class);
					intent.putExtra("com.obnonor.intent.extra.SYNC_ON_LAUNCH", true);
					SyncService.startSyncService(this, intent);
					syncedOnStartup = true;
				}
			}

			// The package receiver is built here but registered in onResume. Package add and
			// remove broadcasts carry package: data, so the filter needs that data scheme to match
			// them.
			packageReceiver = new PackageReceiver(this);
			packageFilter = new IntentFilter();
			packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
			packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
			packageFilter.addDataScheme("package");

			// This is the starting value that onPause and onResume compare against.
			wasSyncEnabled = ((NotesApplication) getApplication()).detectSketchApps();

			// Runs last, once the handler, fragments and state are in place, because it posts
			// messages and may call selectSpace.
			handleIntent();
		}

	}

    /**
     * handleIntent always reads getIntent, so the new intent must be stored with setIntent before
     * it runs.
     */
    @Override
    protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent();
	}

    /**
     * Checks the account reminder and starts analytics tracking each time the screen becomes
     * visible; onStop stops the tracking.
     */
    @Override
    protected void onStart() {
	    super.onStart();
	    NotesApplication.showAccountReminder(this);
	    EasyTracker.getInstance().activityStart(this);
    }

    /**
     * Registers the receivers, then shows at most one of three prompts, in priority order:
     * reauthentication, the space reordering dialog, or the offer countdown. It then compares
     * detection state and refreshes the title with message 4.
     */
    @Override
    protected void onResume() {
	    super.onResume();

	    // Paired with onPause, which unregisters both receivers.
	    registerReceiver(syncStateReceiver, syncStateFilter);
	    registerReceiver(packageReceiver, packageFilter);

	    // Check on/off for space reordering dialog
	    final int showReorderingDialog = prefs.getInt("preferences_show_space_reordering_info_dialog", 0);

	    // Check if reauthentication is prompted
	    if (prefs.getBoolean("preferences_reauth_required", false)) {
		    // The flag is cleared before the settings screen starts, so reauthentication is asked
		    // for once.
		    PreferenceUtils.putBooleanPreference(prefs, "preferences_reauth_required", false);
		    startActivity(new Intent("com.obnonor.notes.NotePreferences.REAUTHENTICATE"));
	    } else if (showReorderingDialog == 1 || showReorderingDialog == 2) {
		    // Values 1 and 2 choose the new-user and existing-user messages. The value becomes 3
		    // only after show succeeds; if show throws, the value stays put and the dialog is
		    // tried again on the next resume.
		    CatchDialogFragment dialog = CatchDialogFragment
			    .newInstance(34);
		    dialog.getArguments().putString("message",
			    showReorderingDialog == 1 ? getString(R.string.space_reordering_info_message_new)
				    : getString(R.string.space_reordering_info_message_existing));
		    dialog.getArguments().putInt("drawable_top", R.drawable.ic_space_reordering_dialog);

		    try {
			    dialog.show(getSupportFragmentManager(), "dialog");
			    PreferenceUtils.putIntPreference(prefs, "preferences_show_space_reordering_info_dialog", 3);

		    } catch (Exception e) {
			    // Dialog was not shown, retry on next visit
		    }
	    } else {
		    // Integer.MAX_VALUE as the default means the countdown was never armed. Each
		    // qualifying resume lowers an armed count by one. At 0, dialog 33 is posted through
		    // message 6 unless the application flag is already set, and the count then stays at 0.
		    int count = prefs.getInt("preferences_samsung_sketch_dialog_shown", Integer.MAX_VALUE);
		    if (count < Integer.MAX_VALUE && count > 0) {
			    count--;
			    PreferenceUtils.putIntPreference(prefs, "preferences_samsung_sketch_dialog_shown", count);
			    if (count == 0 && !((NotesApplication) getApplication()).hasSketchSamsung) {
				    handler.sendMessage(Message.obtain(handler, 6,
					    33, 0));
			    }
		    }
	    }

	    // Reload the core views if the detected state has changed while paused
	    final boolean syncEnabled = ((NotesApplication) getApplication()).detectSketchApps();
	    // A change in detection while paused posts message 9 and stores the new value.
	    if (syncEnabled != wasSyncEnabled) {
		    wasSyncEnabled = syncEnabled;
		    handler.sendEmptyMessage(9);
	    }

	    // Refresh the action bar custom title
	    handler.sendEmptyMessage(4);
    }

    /**
     * Undoes the onResume registrations and records the detection state that the next onResume
     * compares against.
     */
    @Override
	protected void onPause() {
		super.onPause();
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; that exception is swallowed here.
		try {
			unregisterReceiver(syncStateReceiver);
			unregisterReceiver(packageReceiver);
		} catch (IllegalArgumentException ex) {
			// Ignore this warning
		}

		// Remember the current state for the next resume
		wasSyncEnabled = ((NotesApplication) getApplication()).detectSketchApps();
    }

    @Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

    /**
     * Every field is null-checked because onCreate can return before setting them, as in the
     * not-root finish path. super.onDestroy is called last.
     */
    @Override
    protected void onDestroy() {
		// Stop Media Playback when activity exits.
		stopService(new Intent(this, PlaybackService.class));

		// Remove bottombar and burst pad listeners
		if (bottombar != null) {
			// Removing the listeners drops the widgets' references to this activity.
			bottombar.removeListener(this);
		}

		if (burstPad != null) {
			burstPad.removeListener(this);
		}

		// Remove shared preferences change listener
		if (prefs != null) {
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}

		if (accountPrefs != null) {
			accountPrefs.unregisterOnSharedPreferenceChangeListener(this);
		}

		// A dispose failure with IllegalArgumentException is ignored, and the client is nulled in
		// every case.
		if (null != billingClient) {
			try {
				billingClient.dispose();
			} catch (IllegalArgumentException e) {

			}
			billingClient = null;
		}

		// Flush metrics
		if (metrics != null) {
			metrics.flush();
		}

		super.onDestroy();
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
	    // Save application state for activity recreation
	    uiState.bottomBarMode = bottombar.getMode();
	    // Live widget state is copied into uiState just before it is parcelled; onCreate replays
	    // exactly these fields.
	    uiState.captureOpen = burstPad.isOpen();
	    uiState.colorPickerOpen = (colorPicker.getVisibility() == View.VISIBLE);
	    uiState.colorPickerId = colorPicker.getSpaceId();

	    outState.putParcelable("Notes.ui_state", uiState);
	    outState.putBoolean("Notes.synced_on_startup", syncedOnStartup);

	    // These keys are written only when the onboarding views exist, and their presence is what
	    // makes onCreate restore the overlay.
	    if (onboardingPager != null) {
		    outState.putInt("Notes.overlay_onboarding_page", onboardingPager.getCurrentItem());
	    }

	    if (onboardingButton != null) {
		    outState.putInt("Notes.overlay_onboarding_button_vis", onboardingButton.getVisibility());
	    }

	    super.onSaveInstanceState(outState);
	}

    /**
     * Request code 1 comes from the capture activities, 2 from photo picking, 3 from the note
     * fragment's file attach, and 4 is read as a note URI. Any other code, including 0 from
     * settings, goes to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {

		case 1:
			// The captured note's id comes from the result URI, and the spaces it was filed in
			// come from the extras. Message 2 carries them with isShared set to true.
			if (resultCode == RESULT_OK && data != null && data.getData() != null) {
				// Show the newly captured note
				final long noteId = ContentUris.parseId(data.getData());
				final long[] spaceIds = data.getLongArrayExtra("com.lorrebex.nova.Capture.extra.SPACE_IDS");
				final String[] spaceNames = data.getStringArrayExtra("com.lorrebex.nova.Capture.extra.SPACE_NAMES");
				Message message = handler.obtainMessage(2);

				NoteIntentData intentData = new NoteIntentData(this);
				intentData.isShared = true;
				intentData.noteId = noteId;
				intentData.streamIds = spaceIds;
				intentData.streamNames = spaceNames;

				message.obj = intentData;
				handler.sendMessage(message);
			}
			break;
		case 2:
			PhotoCapture.attachFromIntent(data, this);
			break;
		case 3:
			if (getSupportFragmentManager() != null) {
				Note fragment = (Note) getSupportFragmentManager().findFragmentById(R.id.note_fragment);

				if (fragment != null) {
					// -1 means no attachment is pending; the file is attached only for an OK
					// result with a data URI.
					final long id = fragment.getPendingAttachmentNoteId();
					if (resultCode == RESULT_OK && data != null && data.getData() != null && id > -1l) {
						// Handle attaching the file
						final boolean success = FileCapture.handleIncomingIntent(id, data, this);
						if (!success) {
							// When the attach fails, dialog 35 is posted through message 6 with
							// the MIME type of the result.
							handler.sendMessage(Message.obtain(handler, 6,
								35, 0, data.getType()));
						}
					}
					// We're done with this swaddled note ID. Note that this must be
					// done even if the attach ultimately fails, or we will suffer
					// from inexplicable double attachments somewhere down the road
					fragment.setPendingAttachmentNoteId(-1);
				}
			}
			break;
		case 4:
			if (resultCode == RESULT_OK && data != null) {
				Uri uri = data.getData();
				if (uri != null) {
					long noteId = -1;
					try {
						noteId = ContentUris.parseId(uri);
					} catch (Exception ex) {

					}
				}

			}
			break;

		// Codes not handled here, such as 0 from the settings screen, go to the superclass.
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;

		}

	}

    /**
     * Back is offered to one layer at a time, and the activity finishes only if none consumes it.
     */
    @Override
    public void onBackPressed() {
	    // A showing color picker, or one still sliding in, is hidden with animation.
	    if ((showAnimator != null && showAnimator.isRunning()) || (colorPicker.getVisibility() == View.VISIBLE)) {
		    hideColorPicker(true);
	    } else if (bottombar.isBurstPadShown()) {
		    // Do nothing
	    } else {
		    // The note fragment gets the first chance; if it does not consume back, the note list
		    // and then the spaces list swallow it while their iris animation is running.
		    final Note noteFrag = (Note) getSupportFragmentManager().findFragmentById(R.id.note_fragment);
		    if (noteFrag == null || !noteFrag.handleBackPressed()) {
			    final NoteList noteListFrag = (NoteList) getSupportFragmentManager().findFragmentById(
				    R.id.note_list_fragment);
			    if (noteListFrag == null || !noteListFrag.isIrising()) {
				    final SpacesList spaceListFrag = (SpacesList) getSupportFragmentManager().findFragmentById(
					    R.id.space_list_fragment);
				    if (spaceListFrag == null || !spaceListFrag.isIrising()) {
					    super.onBackPressed();
				    }
			    }
		    }
	    }
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Close the keyboard if it is open
		final Note fragment = (Note) getSupportFragmentManager().findFragmentById(R.id.note_fragment);
		// Before any item is dispatched, the keyboard, the color picker, pending undo and popups
		// are all cleared, and the wheel is shown again.
		final NoteList listFragment = (NoteList) getSupportFragmentManager().findFragmentById(R.id.note_list_fragment);
		fragment.setKeyboardVisible(false);

		// Reset the bottombar and hide the color picker
		bottombar.setBurstPadVisible(true);

		hideColorPicker(false);

		listFragment.dismissPendingUndo();
		fragment.dismissPopups();

		boolean handled = false;

		switch (item.getItemId()) {
		case android.R.id.home:

			final SpacesList spacesFragment = (SpacesList) getSupportFragmentManager().findFragmentById(
				R.id.space_list_fragment);
			// Home closes an open note list iris, and with it the note, before an open spaces
			// iris; only one level is closed per press.
			if (listFragment.isIrisOpen()) {
				fragment.closeNote();
				listFragment.onIrisFinished();
			} else if (spacesFragment.isIrisOpen()) {
				spacesFragment.onIrisFinished();
			}

			handled = true;
			break;
		case R.id.menu_item_settings:
			// Request code 0 is not handled in onActivityResult, so the settings result goes to
			// the superclass.
			startActivityForResult(new Intent("com.obnonor.notes.NotePreferences.SETTINGS"), 0);
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;

	}

    /**
     * Turns the current intent into messages: dialog requests, onboarding, a VIEW of a note URI,
     * the custom view action, or note and space extras. Handled intents are replaced with a plain
     * MAIN intent, so recreating the activity does not repeat them.
     */
    private void handleIntent() {
		Intent intent;

		final String intentAction = getIntent().getAction();

		// Replacement intent, set once the incoming intent has been handled
		intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_DEFAULT);

		// Check for incoming intents to show a dialog
		if (getIntent().hasExtra("com.obnonor.notes.Notes.extra.SHOW_DIALOG")) {
			// A value of -1 or less posts nothing; the extra is removed either way, so the dialog
			// is not posted again.
			final int dialogId = getIntent().getIntExtra("com.obnonor.notes.Notes.extra.SHOW_DIALOG", -1);

			if (dialogId > -1) {
				handler.sendMessage(Message.obtain(handler, 6, dialogId, 0));
			}

			getIntent().removeExtra("com.obnonor.notes.Notes.extra.SHOW_DIALOG");
		}

		// Check for incoming intent flagging onboarding
		if (getIntent().getBooleanExtra("com.obnonor.notes.Notes.extra.HOME_SCREEN_ONBOARDING", false)) {
			// The onboarding extra is not removed here, so it stays on the intent until the intent
			// is replaced below.
			handler.sendEmptyMessage(11);
		}

		// Process ACTION_VIEW intent
		if (Intent.ACTION_VIEW.equals(intentAction) && getIntent().getData() != null) {

			// ContentUris.parseId throws NumberFormatException when the last path segment is not a
			// number; the id then stays -1 and no note is shown.
			long noteId = -1;
			try {
				noteId = ContentUris.parseId(getIntent().getData());
			} catch (NumberFormatException e) {
			}

			// Show the note if we have a note ID
			if (noteId > -1) {
				// Show the note in All Notes
				Message message = handler.obtainMessage(2);

				NoteIntentData intentData = new NoteIntentData(this);
				intentData.isShared = false;
				intentData.noteId = noteId;
				// A note opened from a URI is shown in space 0 with the All Notes caption,
				// whichever space it belongs to.
				intentData.streamIds = new long[] { 0L };
				intentData.streamNames = new String[] { getString(R.string.dashboard_all_notes_caption) };

				message.obj = intentData;
				handler.sendMessage(message);
			}

			setIntent(intent); // break the loop

		} else if ("com.lorrebex.intent.action.VIEW".equals(intentAction)) {
			// The custom view action only posts message 5, and its intent is not replaced.
			handler.sendEmptyMessage(5);
		} else {
			// Process note and space extras
			final long noteId = getIntent().getLongExtra("com.lorrebex.intent.extra.VIEW_NOTE_ID", -1);
			// A note id of 0 or more wins over the space id. For example, note 12 with no space
			// extra is shown in space 0; with only a space extra of 4, space 4 is selected.
			final long streamId = getIntent().getLongExtra("com.lorrebex.intent.extra.VIEW_SPACE_ID", -1);
			if (noteId >= 0) {
				final Message message = handler.obtainMessage(2);

				NoteIntentData intentData = new NoteIntentData(this);
				intentData.isShared = false;
				intentData.noteId = noteId;
				intentData.streamIds = new long[] { streamId < 0 ? 0L : streamId };
				intentData.streamNames = new String[] { getString(R.string.dashboard_all_notes_caption) };

				message.obj = intentData;
				handler.sendMessage(message);
			} else if (streamId >= 0) {
				selectSpace(streamId);
			}

			setIntent(intent); // break the loop
		}

	}

	/**
	 * Inflates the button view once, fills it from preferences, and wires its click listener.
	 */
	private void initRecentActivityButton() {
		if (recentActivityView == null) {
			recentActivityView = getLayoutInflater().inflate(R.layout.actionbar_recent_activity, null);
		}

		updateRecentActivityButton();

		recentActivityView.findViewById(R.id.recent_activity).setOnClickListener(new RecentActivityClickListener(this));
	}

    final void updateRecentActivityButton() {
		// Update the text and enable state of the recent activity button
		final int notifications = prefs.getInt("num_activity_notifications", 0);
		// The count comes from num_activity_notifications. With 3 the button shows "3" and is
		// enabled; with 0 it has no text and is disabled.
		Button recentActivity = (Button) recentActivityView.findViewById(R.id.recent_activity);
		recentActivity.setText(notifications > 0 ? Integer.toString(notifications) : null);
		recentActivity.setEnabled(notifications > 0);
		// Show the button only if logged in
		recentActivity.setVisibility(AccountPrefs.from(this).isRegistered() ? Button.VISIBLE : Button.GONE);
	}

	private void ensureCustomTitleView() {
		if (customTitleView == null) {
			customTitleView = getLayoutInflater().inflate(R.layout.actionbar_custom_title, null);
		}
	}

	/**
	 * Sets the title only when the view and its text view exist, then always posts message 4 to
	 * refresh the bar.
	 */
	public void setCustomTitle(CharSequence title) {
		if (customTitleView != null) {
			TextView textView = (TextView) customTitleView.findViewById(R.id.custom_title);
			if (textView != null) {
				textView.setText(title);
			}
		}

		handler.sendEmptyMessage(4);
	}

	public CoreUIState getUiState() {
		return uiState;
	}

	@Override
	public void onColorChanged(long spaceId, String color) {
		// Dismiss the color picker
		hideColorPicker(true);
		// The picker is hidden first, and the chosen color is written for the space by an async
		// task, off the main thread.
		new SpaceColorUpdateTask(this, this, spaceId).execute(color);
	}

	public void showColorPicker(long spaceId, boolean animate) {
		// The space id is set before the guard, so calling again while the picker is showing
		// retargets it to another space without replaying the animation.
		colorPicker.setSpaceId(spaceId);

		// Ignore the call if the color picker is showing or already being shown/animated
		if ((showAnimator != null && showAnimator.isRunning()) || colorPicker.getVisibility() == View.VISIBLE) {
			return;
		}

		// Cancel any hide animations
		if (hideAnimator != null && hideAnimator.isRunning()) {
			// A running hide is cancelled and dropped, so the picker can slide back in from where
			// it is.
			hideAnimator.cancel();
			hideAnimator = null;
		}

		// Drain all touches until we're hidden again
		colorPicker.setOnTouchListener(new NotesTouchListener(this));

		// While the picker is up, all touches on it go to NotesTouchListener; hideColorPicker
		// removes that listener.
		if (animate) {
			// Prepare the appear animation
			int duration = getResources().getInteger(R.integer.nova_color_picker_appear_duration);
			// The slide distance is the palettes' height plus the overscroll shadow. For example,
			// palettes of 300 px and a 12 px shadow give a slide from -312 to 0.
			int heightToFill = colorPicker.findViewById(R.id.color_picker_palettes).getHeight()
				+ getResources().getDimensionPixelSize(R.dimen.nova_note_overscroll_shadow_height);
			Animator slideDown = ObjectAnimator.ofFloat(colorPicker, "translationY", -heightToFill, 0);
			slideDown.setDuration(duration);
			slideDown.setInterpolator(new LinearInterpolator());

			// Run the appear animation
			showAnimator = new AnimatorSet();
			// Without animation the picker is placed at 0 and shown at once; in the animated path
			// visibility is left to the listener.
			showAnimator.addListener(new PanelStateListener(this));
			showAnimator.playTogether(slideDown);
			showAnimator.start();
		} else {
			setViewTranslationY(colorPicker, 0);
			colorPicker.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Returns at once while a hide is running or the picker is not visible. Otherwise it cancels
	 * any show, clears the touch handler and space id, and slides up by the same distance the show
	 * used.
	 */
	public void hideColorPicker(boolean animate) {
		// Ignore the call if the color picker is hiding or already hidden
		if ((hideAnimator != null && hideAnimator.isRunning()) || colorPicker.getVisibility() != View.VISIBLE) {
			return;
		}

		// Cancel any show animations
		if (showAnimator != null && showAnimator.isRunning()) {
			showAnimator.cancel();
			showAnimator = null;
		}
		// Remove the touch event handler
		colorPicker.setOnTouchListener(null);

		// -1 marks that no space is targeted, which onSaveInstanceState stores as colorPickerId.
		colorPicker.setSpaceId(-1L);

		int heightToFill = colorPicker.findViewById(R.id.color_picker_palettes).getHeight()
			+ getResources().getDimensionPixelSize(R.dimen.nova_note_overscroll_shadow_height);
		if (animate) {
			// Prepare the hide animation
			int duration = getResources().getInteger(R.integer.nova_color_picker_hide_duration);
			Animator slideUp = ObjectAnimator.ofFloat(colorPicker, "translationY", 0, -heightToFill);
			slideUp.setDuration(duration);
			slideUp.setInterpolator(new LinearInterpolator());

			// Run the hide animation
			hideAnimator = new AnimatorSet();
			hideAnimator.addListener(new PanelCloseListener(this));
			hideAnimator.playTogether(slideUp);
			hideAnimator.start();
		} else {
			// Without animation the picker is moved fully above its area and set to GONE at once.
			setViewTranslationY(colorPicker, -heightToFill);
			colorPicker.setVisibility(View.GONE);
		}

	}

	void selectSpace(long clickedId) {
		// Negative ids are ignored, so a missing space extra (-1) does nothing.
		if (clickedId <= -1L) {
			return;
		}

		final SpacesList spacesFragment = (SpacesList) getSupportFragmentManager().findFragmentById(
			R.id.space_list_fragment);
		final NoteList listFragment = (NoteList) getSupportFragmentManager().findFragmentById(R.id.note_list_fragment);

		// Both fragments must be attached; otherwise nothing changes.
		if (spacesFragment == null || listFragment == null) {
			return;
		}

		// The order is: background without animation, bottom bar mode 0, list mode, then the
		// selection and the spaces list notice, and finally a menu rebuild.
		showSpaceBackground(clickedId, false);
		setBottombarMode(0, false);
		listFragment.showListMode();
		listFragment.selectSpace(clickedId);
		spacesFragment.onSpaceSelected();
		invalidateOptionsMenu();
	}

	void addNoteToSpaces(boolean isShared, long addedNoteId, long[] streams, String[] streamNames) {
		// Negative note ids are ignored, as is the call when any of the three fragments is
		// missing.
		if (addedNoteId <= -1L) {
			return;
		}

		final SpacesList spacesFragment = (SpacesList) getSupportFragmentManager().findFragmentById(
			R.id.space_list_fragment);
		final NoteList listFragment = (NoteList) getSupportFragmentManager().findFragmentById(R.id.note_list_fragment);
		final Note noteFragment = (Note) getSupportFragmentManager().findFragmentById(R.id.note_fragment);

		if (spacesFragment == null || listFragment == null || noteFragment == null) {
			return;
		}

		// The first listed space drives the background and selection; with no spaces it is 0, the
		// All Notes space.
		final long firstStreamId = (streams != null && streams.length > 0 ? streams[0] : 0L);

		// A shared note that lands outside the space now open only gets a toast naming its spaces.
		// For example, spaces {5, 9} with space 7 loaded give a toast; with 9 loaded, the note is
		// shown over space 5's background.
		if (isShared && spacesFragment.isIrisOpen() && !containsId(streams, listFragment.getLoadedSpaceId())) {
			// New note is not in the filtered space - show toast
			final String streamsList = StreamMap.describeStreams(this, streamNames, true, 4);
			Toast.makeText(this, getString(R.string.note_added_outside_space_context, streamsList), Toast.LENGTH_SHORT)
				.show();
		} else {
			showSpaceBackground(firstStreamId, false);
			setBottombarMode(1, false);
			noteFragment.showNote(addedNoteId);
			listFragment.showNoteMode();
			listFragment.selectSpace(firstStreamId);
			spacesFragment.onSpaceSelected();
			invalidateOptionsMenu();
		}
	}

	/**
	 * A null array counts as not containing the id; otherwise each element is checked in turn.
	 */
	private boolean containsId(long[] ids, long id) {
		if (ids != null) {
			for (int i = 0; i < ids.length; i++) {
				if (ids[i] == id) {
					return true;
				}
			}
		}

		return false;
	}

	private long getCurrentSpaceId() {
		final NoteList listFragment = (NoteList) getSupportFragmentManager().findFragmentById(R.id.note_list_fragment);
		// Falls back to space 1 when no list fragment is attached, or when the loaded id is 0 or
		// less. For example, All Notes (0) gives 1 and space 8 gives 8.
		long spaceId = 1L;

		if (listFragment != null) {
			spaceId = listFragment.getLoadedSpaceId();
			spaceId = (spaceId > 0L ? spaceId : 1L);
		}

		return spaceId;
	}

	private long getCaptureSpaceId() {
		final SpacesList spacesFragment = (SpacesList) getSupportFragmentManager().findFragmentById(
			R.id.space_list_fragment);
		final NoteList listFragment = (NoteList) getSupportFragmentManager().findFragmentById(R.id.note_list_fragment);
		long captureSpaceId = 1L;

		// New notes go to space 1 unless a list or spaces iris is open, in which case they go to
		// the space currently loaded.
		if ((listFragment != null && listFragment.isIrisOpen()) || (spacesFragment != null && spacesFragment.isIrisOpen())) {
			// Use the current space when a list is expanded
			captureSpaceId = getCurrentSpaceId();
		}

		return captureSpaceId;
	}

	private void startReminderCapture() {
		final Intent reminderCapture = new Intent("com.lorrebex.nova.Capture.action.REMINDER");
		reminderCapture.putExtra("com.lorrebex.nova.Capture.extra.SPACES", new long[] {
			getCaptureSpaceId()
		});
		// Every capture activity uses request code 1, so its result comes back through case 1 of
		// onActivityResult.
		startActivityForResult(reminderCapture, 1);

		metrics.trackEvent("Wheel Reminder Note Clicked", null);
	}

	private void startTextCapture() {
		final Intent textCapture = new Intent("com.lorrebex.nova.Capture.action.TEXT");
		textCapture.putExtra("com.lorrebex.nova.Capture.extra.SPACES", new long[] {
			getCaptureSpaceId()
		});
		startActivityForResult(textCapture, 1);

		metrics.trackSampledEvent("Wheel Text Note Clicked", null);
	}

	private void startCameraGalleryCapture() {
		// The photo preference picks camera or gallery directly; any other value shows chooser
		// dialog 19, and an IllegalStateException from show is swallowed.
		final String defaultAction = NotePreferencesController.getPhotoCapturePref(this);
		if (defaultAction.equals(getString(R.string.noteprefs_camera_gallery_capture_camera))) {
			startCameraCapture();
		} else if (defaultAction.equals(getString(R.string.noteprefs_camera_gallery_capture_gallery))) {
			startGalleryCapture();
		} else {
			try {
				CatchDialogFragment.newInstance(19).show(
					getSupportFragmentManager(), "CAPTURE_CAMERA_GALLERY_DIALOG");
			} catch (IllegalStateException e) {
			}
		}
	}

	public void startCameraCapture() {
		final Intent cameraCapture = new Intent("com.lorrebex.nova.Capture.action.CAMERA");
		cameraCapture.putExtra("com.lorrebex.nova.Capture.extra.SPACES", new long[] {
			getCaptureSpaceId()
		});
		startActivityForResult(cameraCapture, 1);

		metrics.trackEvent("Wheel Camera Note Clicked", null);
	}

	public void startGalleryCapture() {
		final Intent galleryCapture = new Intent("com.lorrebex.nova.Capture.action.GALLERY");
		galleryCapture.putExtra("com.lorrebex.nova.Capture.extra.SPACES", new long[] {
			getCaptureSpaceId()
		});
		startActivityForResult(galleryCapture, 1);

		metrics.trackEvent("Wheel Camera Note Clicked", null);
	}

	private void startVoiceCapture() {
		// Without a microphone a toast is shown instead of the recorder; the event is tracked in
		// both cases.
		if (((NotesApplication) getApplication()).hasMicrophone) {
			final Intent voiceCapture = new Intent("com.lorrebex.nova.Capture.action.VOICE");
			voiceCapture.putExtra("com.lorrebex.nova.Capture.extra.SPACES", new long[] {
				getCaptureSpaceId()
			});
			startActivityForResult(voiceCapture, 1);
		} else {
			Toast.makeText(this, R.string.device_lacks_microphone, Toast.LENGTH_SHORT).show();
		}

		metrics.trackEvent("Wheel Voice Note Clicked", null);
	}

	private void startChecklistCapture() {
		final Intent checklistCapture = new Intent("com.lorrebex.nova.Capture.action.CHECKLIST");
		checklistCapture.putExtra("com.lorrebex.nova.Capture.extra.SPACES", new long[] {
			getCaptureSpaceId()
		});
		startActivityForResult(checklistCapture, 1);

		metrics.trackEvent("Wheel Checklist Note Clicked", null);
	}

	private void startSketchCapture() {
		final Intent sketchCapture = new Intent("com.lorrebex.nova.Capture.action.SKETCH");
		sketchCapture.putExtra("com.lorrebex.nova.Capture.extra.SPACES", new long[] {
			getCaptureSpaceId()
		});
		startActivityForResult(sketchCapture, 1);

		metrics.trackEvent("Wheel Sketch Note Clicked", null);
	}

	final void runDeferredLayout() {
		// Posting to the root view runs the layout work later on the main thread, not inside the
		// current call.
		findViewById(R.id.core_root).post(new DeferredLayoutRunnable(this));
	}

	@Override
	public void onIndexChanged(int index) {
		// Wheel slots 0 to 5 map to reminder, camera or gallery, text, voice, checklist and
		// sketch; any other index does nothing.
		switch (index) {
		case 0:
			startReminderCapture();
			break;
		case 1:
			startCameraGalleryCapture();
			break;
		case 2:
			startTextCapture();
			break;
		case 3:
			startVoiceCapture();
			break;
		case 4:
			startChecklistCapture();
			break;
		case 5:
			startSketchCapture();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCheckChanged(boolean isChecked) {
		// Ensure that the note is closed
		final Note fragment = (Note) getSupportFragmentManager().findFragmentById(R.id.note_fragment);
		final NoteList listFragment = (NoteList) getSupportFragmentManager().findFragmentById(R.id.note_list_fragment);

		// These fragments are null-checked, unlike in onBottombarIndexChanged, and the color
		// picker is hidden without animation when the wheel toggles.
		if (fragment != null) {
			fragment.setKeyboardVisible(false);
			fragment.dismissPopups();
		}

		if (listFragment != null) {
			listFragment.dismissPendingUndo();
		}

		hideColorPicker(false);

		// The tooltip event counts only when the wheel opens, and the pending flag is cleared so
		// it is counted once.
		if (isChecked && tooltipPending && metrics != null) {
			metrics.trackEvent("Wheel Opened Tooltip Visible", null);
			tooltipPending = false;
		}

	}

	/**
	 * Index 0 searches, 2 attaches, 3 shares, 4 toggles the star and 5 deletes; any other index
	 * only clears popups and the keyboard. Share keeps the keyboard as it is.
	 */
	@Override
	public void onBottombarIndexChanged(int index) {
		final Note fragment = (Note) getSupportFragmentManager().findFragmentById(R.id.note_fragment);
		final NoteList listFragment = (NoteList) getSupportFragmentManager().findFragmentById(R.id.note_list_fragment);

		hideColorPicker(false);

		listFragment.dismissPendingUndo();
		fragment.dismissPopups();

		boolean needToHideKeyboard = true;
		switch (index) {
		case 0:
			// Search
			onSearchRequested();
			break;
		case 2:
			// Attach
			if (fragment.isEditable()) {
				fragment.showAttachBar();
			}
			break;
		case 3:
			// Share
			if (fragment.isEditable()) {
				fragment.share(true);
				needToHideKeyboard = false;
			}
			break;
		case 4:
			// Star
			if (fragment.isEditable()) {
				// The star is flipped in the provider with the inverse of the fragment's current
				// value, and a sync follows when enabled.
				final long noteId = fragment.getNoteId();
				final boolean isStarred = fragment.isStarred();

				// Toggle the note's star
				if (noteId > -1) {
					ContentValues values = new ContentValues();
					values.put("annotation_starred", !isStarred);
					getContentResolver().update(
						ContentUris.withAppendedId(NotesContract.NOTES_URI, noteId), values, null, null);
					SyncService.startSyncIfEnabled(this);
				}

			}
			break;
		case 5:
			// Delete
			final NoteList list = (NoteList) getSupportFragmentManager().findFragmentById(R.id.note_list_fragment);
			// filtered is true in space 0 or when the list is not filtered, so the dialog appears
			// for an editable note, or for a read-only note in a filtered, non-zero space.
			final long currentSpace = list.getLoadedSpaceId();
			final boolean filtered = (currentSpace == 0L || !list.isFiltered());
			boolean showDialog = (fragment.isEditable() || !filtered);

			if (showDialog) {
				final long noteId = fragment.getNoteId();

				if (noteId > -1) {
					// Dialog 2 goes with an editable note and dialog 3 with a read-only one;
					// dialog 3 also receives the current space id. For example, a read-only note
					// in filtered space 7 opens dialog 3 with stream_id 7.
					final CatchDialogFragment dialog = CatchDialogFragment
						.newInstance(fragment.isEditable() ? 2
							: 3);
					dialog.getArguments().putLong("note_id", noteId);

					if (!fragment.isEditable()) {
						dialog.getArguments().putLong("stream_id", currentSpace);
					}

					// IllegalStateException from show, such as after state is saved, is swallowed
					// and the dialog is not shown.
					try {
						dialog.show(getSupportFragmentManager(), "dialog");
					} catch (IllegalStateException e) {
					}
				}
			}

			break;
		default:
			break;
		}

		if (needToHideKeyboard) {
			fragment.setKeyboardVisible(false);
		}
	}

	public void setBottombarMode(int index, boolean forwardEvent) {
		bottombar.setMode(index, forwardEvent);
	}

	public void setEditMode(boolean isDisabled, long noteId, EditText editor) {
		setEditModeWithTags(isDisabled, noteId, editor, false);
	}

	/**
	 * While a note is being edited, the bottom bar and both circles are hidden, and they come back
	 * when editing ends.
	 */
	public void setEditModeWithTags(boolean noteEditor, long noteId, EditText contentView, boolean forceNoTags) {
		bottombar.setHidden(noteEditor);

		// Hide the default/colored circles while editing
		defaultCircle.setVisibility(noteEditor ? View.GONE : View.VISIBLE);

		coloredCircle.setVisibility(noteEditor ? View.GONE : View.VISIBLE);

		// Set the visibility of the tag picker
		boolean showTags = prefs.getBoolean(NotePreferencesController.KEY_EDITOR_TAG_PICKER,
			NotePreferencesController.isTagPickerEnabled(this));
		// The tag picker shows only when editing, when the preference is on (its default comes
		// from isTagPickerEnabled), and when the caller has not forced it off.
		tagPicker.show(noteEditor && showTags && !forceNoTags, noteId, contentView);
	}

	public void setBottombarFlags(boolean isEditing, boolean hasAttachment) {
		bottombar.setButtonsEnabled(isEditing, hasAttachment);
	}

	public void setNoteStarred(boolean starred) {
		bottombar.setStarred(starred);
	}

	public void showSpaceBackground(long streamId, boolean forwardEvent) {
		// Space 0 always uses the All Notes gradient. Other spaces use the color cached by the
		// spaces list, or an async load when the cached value is 0, and nothing happens without a
		// spaces fragment.
		if (streamId == 0L) {
			applySpaceTheme(R.drawable.nova_space_gradient_all_notes, forwardEvent);
		} else {
			final SpacesList spacesFragment = (SpacesList) getSupportFragmentManager().findFragmentById(
				R.id.space_list_fragment);

			if (spacesFragment != null) {
				final int colorResId = spacesFragment.colorForSpaceId(streamId);

				if (colorResId != 0) {
					// Color is cached
					applySpaceTheme(colorResId, forwardEvent);
				} else {
					// Load color from database
					new SpaceColorLoadTask(this, this, forwardEvent).execute(streamId);
				}
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setViewAlpha(View view, float alpha) {
		// On platforms that need the animation proxy, alpha and translation go through
		// AnimatorProxy, because View.setAlpha and setTranslationY only exist from Honeycomb on.
		if (AnimatorProxy.NEEDS_PROXY) {
			AnimatorProxy.wrap(view).setAlpha(alpha);
		} else {
			view.setAlpha(alpha);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setViewTranslationY(View view, float translationY) {
		if (AnimatorProxy.NEEDS_PROXY) {
			AnimatorProxy.wrap(view).setTranslationY(translationY);
		} else {
			view.setTranslationY(translationY);
		}
	}

	/**
	 * Maps a space gradient to its matching circle drawable; any unknown id, including 0, gives
	 * the home circle.
	 */
	public static int getCircleResource(int gradientResId) {
		int resId;
		switch (gradientResId) {
		case R.drawable.nova_space_gradient_all_notes:
			resId = R.drawable.nova_space_circle_all_notes;
			break;
		case R.drawable.nova_space_gradient_base_0:
			resId = R.drawable.nova_space_circle_base_0;
			break;
		case R.drawable.nova_space_gradient_base_1:
			resId = R.drawable.nova_space_circle_base_1;
			break;
		case R.drawable.nova_space_gradient_base_2:
			resId = R.drawable.nova_space_circle_base_2;
			break;
		case R.drawable.nova_space_gradient_base_3:
			resId = R.drawable.nova_space_circle_base_3;
			break;
		case R.drawable.nova_space_gradient_base_4:
			resId = R.drawable.nova_space_circle_base_4;
			break;
		case R.drawable.nova_space_gradient_base_5:
			resId = R.drawable.nova_space_circle_base_5;
			break;
		default:
			resId = R.drawable.nova_space_circle_home;
			break;
		}
		return resId;
	}

	/**
	 * A null context gives 0. Unknown gradients, including All Notes, fall back to the All Notes
	 * bevel colors.
	 */
	public static int getSpaceBevelColor(Context context, int resId, boolean topBevel) {
		int color = 0;

		if (context == null) {
			return color;
		}

		final Resources res = context.getResources();

		switch (resId) {
		case R.drawable.nova_space_gradient_base_0:
			color = res.getColor(topBevel ? R.color.nova_space_orange_top_bevel : R.color.nova_space_orange_bottom_bevel);
			break;
		case R.drawable.nova_space_gradient_base_1:
			color = res.getColor(topBevel ? R.color.nova_space_green_top_bevel : R.color.nova_space_green_bottom_bevel);
			break;
		case R.drawable.nova_space_gradient_base_2:
			color = res.getColor(topBevel ? R.color.nova_space_aqua_top_bevel : R.color.nova_space_aqua_bottom_bevel);
			break;
		case R.drawable.nova_space_gradient_base_3:
			color = res.getColor(topBevel ? R.color.nova_space_blue_top_bevel : R.color.nova_space_blue_bottom_bevel);
			break;
		case R.drawable.nova_space_gradient_base_4:
			color = res.getColor(topBevel ? R.color.nova_space_purple_top_bevel : R.color.nova_space_purple_bottom_bevel);
			break;
		case R.drawable.nova_space_gradient_base_5:
			color = res.getColor(topBevel ? R.color.nova_space_grey_top_bevel : R.color.nova_space_grey_bottom_bevel);
			break;
		default:
			color = res
				.getColor(topBevel ? R.color.nova_space_all_notes_top_bevel : R.color.nova_space_all_notes_bottom_bevel);
			break;
		}

		return color;
	}

	/**
	 * Same mapping as the bevel colors, without the top or bottom choice; a null context gives 0.
	 */
	public static int getSpaceColor(Context context, int resId) {
		int color = 0;

		if (context == null) {
			return color;
		}

		final Resources res = context.getResources();

		switch (resId) {
		case R.drawable.nova_space_gradient_base_0:
			color = res.getColor(R.color.nova_space_orange);
			break;
		case R.drawable.nova_space_gradient_base_1:
			color = res.getColor(R.color.nova_space_green);
			break;
		case R.drawable.nova_space_gradient_base_2:
			color = res.getColor(R.color.nova_space_aqua);
			break;
		case R.drawable.nova_space_gradient_base_3:
			color = res.getColor(R.color.nova_space_blue);
			break;
		case R.drawable.nova_space_gradient_base_4:
			color = res.getColor(R.color.nova_space_purple);
			break;
		case R.drawable.nova_space_gradient_base_5:
			color = res.getColor(R.color.nova_space_grey);
			break;
		default:
			color = res.getColor(R.color.nova_space_all_notes);
			break;
		}

		return color;
	}

	public void applySpaceTheme(int resId, boolean fromSelection) {
		// The gradient is set on the action bar, the circle and the bottom bar, and the state is
		// recorded before any fade, so saving mid-animation keeps the new theme.
		coloredBackground.setBackgroundResource(resId);
		coloredCircle.setBackgroundResource(getCircleResource(resId));
		bottombar.getColoredBackground().setBackgroundResource(resId);

		// Set default background flag
		uiState.isDefault = false;
		uiState.barResourceId = resId;

		final Note fragment = (Note) getSupportFragmentManager().findFragmentById(R.id.note_fragment);

		// The open note, if any, receives the top bevel, bottom bevel and base color for the same
		// gradient.
		if (fragment != null)
			fragment.setSpaceColors(getSpaceBevelColor(this, resId, true), getSpaceBevelColor(this, resId, false),
				getSpaceColor(this, resId));

		// From a selection, the three default layers fade to 0 over the irising duration, and the
		// rest is left to BackgroundApplyListener. Otherwise the result is applied at once.
		if (fromSelection) {
			int duration = getResources().getInteger(R.integer.nova_irising_duration);

			Animator defaultBackgroundFade = ObjectAnimator.ofFloat(defaultBackground, "alpha", 1f, 0f);
			defaultBackgroundFade.setDuration(duration);
			defaultBackgroundFade.setInterpolator(new LinearInterpolator());

			Animator defaultCircleFade = ObjectAnimator.ofFloat(defaultCircle, "alpha", 1f, 0f);
			defaultCircleFade.setDuration(duration);
			defaultCircleFade.setInterpolator(new LinearInterpolator());

			Animator defaultBottombarFade = ObjectAnimator.ofFloat(bottombar.getDefaultBackground(), "alpha", 1f, 0f);
			defaultBottombarFade.setDuration(duration);
			defaultBottombarFade.setInterpolator(new LinearInterpolator());

			AnimatorSet setColorAnimator = new AnimatorSet();
			setColorAnimator.addListener(new BackgroundApplyListener(this));
			setColorAnimator.playTogether(defaultBackgroundFade, defaultCircleFade, defaultBottombarFade);
			setColorAnimator.start();
		} else {
			coloredBackground.setVisibility(View.VISIBLE);
			coloredCircle.setVisibility(View.VISIBLE);

			setViewAlpha(defaultBackground, 0f);
			setViewAlpha(defaultCircle, 0f);

			bottombar.getColoredBackground().setVisibility(View.VISIBLE);
			setViewAlpha(bottombar.getDefaultBackground(), 0f);

			final ActionBar actionBar = getSupportActionBar();
			// The bar options and custom view are reset only when they differ, so applying the
			// same theme again does not rebuild the action bar.
			if ((actionBar.getDisplayOptions() != (ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME
				| ActionBar.DISPLAY_HOME_AS_UP)) || actionBar.getCustomView() != customTitleView) {
				actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME
					| ActionBar.DISPLAY_HOME_AS_UP);
				actionBar.setCustomView(customTitleView);
				actionBar.setHomeButtonEnabled(true);
			}

			// The search button gets the icon used on colored backgrounds; restoring the default
			// leaves it as it is.
			bottombar.setSearchButtonResource(R.drawable.ic_search);

		}

	}

	/**
	 * Reverses applySpaceTheme. The state is marked as default at once; the animated path fades
	 * the default layers in and hands the rest to SearchModeListener.
	 */
	public void restoreDefaultBackground(boolean fromSelection) {
		// Set default background flag
		uiState.isDefault = true;
		uiState.barResourceId = 0;

		if (fromSelection) {
			int duration = getResources().getInteger(R.integer.nova_irising_duration);

			Animator defaultBackgroundFade = ObjectAnimator.ofFloat(defaultBackground, "alpha", 0f, 1f);
			defaultBackgroundFade.setDuration(duration);
			defaultBackgroundFade.setInterpolator(new LinearInterpolator());

			Animator defaultCircleFade = ObjectAnimator.ofFloat(defaultCircle, "alpha", 0f, 1f);
			defaultCircleFade.setDuration(duration);
			defaultCircleFade.setInterpolator(new LinearInterpolator());

			Animator defaultBottombarFade = ObjectAnimator.ofFloat(bottombar.getDefaultBackground(), "alpha", 0f, 1f);
			defaultBottombarFade.setDuration(duration);
			defaultBottombarFade.setInterpolator(new LinearInterpolator());

			AnimatorSet setColorAnimator = new AnimatorSet();
			setColorAnimator.addListener(new SearchModeListener(this));
			setColorAnimator.playTogether(defaultBackgroundFade, defaultCircleFade, defaultBottombarFade);
			setColorAnimator.start();
		} else {
			setViewAlpha(defaultBackground, 1f);
			defaultBackground.setVisibility(View.VISIBLE);
			coloredBackground.setVisibility(View.GONE);
			// The colored drawables are cleared and hidden, so nothing of the old space shows
			// through later fades.
			coloredBackground.setBackgroundDrawable(null);

			setViewAlpha(defaultCircle, 1f);
			defaultCircle.setVisibility(View.VISIBLE);
			coloredCircle.setVisibility(View.GONE);
			coloredCircle.setBackgroundDrawable(null);

			setViewAlpha(bottombar.getDefaultBackground(), 1f);
			bottombar.getDefaultBackground().setVisibility(View.VISIBLE);
			bottombar.getColoredBackground().setVisibility(View.GONE);
			bottombar.getColoredBackground().setBackgroundDrawable(null);

			final ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME
				| ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView(recentActivityView);
			// The bar returns to the logo and the recent activity button, and the null title also
			// posts message 4.
			setCustomTitle(null);
		}
	}

	@Override
	public boolean onSearchRequested() {
		final SpacesList spacesFragment = (SpacesList) getSupportFragmentManager().findFragmentById(
			R.id.space_list_fragment);
		final Intent search = new Intent(this, Search.class);

		// The search is limited to a space only while the spaces iris is open and a real space (id
		// 1 or more) is loaded; it always returns true.
		if (spacesFragment != null && spacesFragment.isIrisOpen()) {
			final NoteList listFragment = (NoteList) getSupportFragmentManager().findFragmentById(
				R.id.note_list_fragment);
			if (listFragment.getLoadedSpaceId() >= 1L) {
				search.putExtra("com.lorrebex.nova.Search.extra.SPACE", listFragment.getLoadedSpaceId());
			}
		}

		startActivity(search);
		metrics.trackEvent("Search Clicked", null);
		return true;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Update the recent activity button if the number of notifications or the login has changed
		if (key.equals("num_activity_notifications") || key.equals("com.snaptic.account.AccountPreferences.LOGINTYPE")) {
			// Notification count and login type changes, in either watched file, post message 3.
			handler.sendEmptyMessage(3);
		}
	}

	// ---- Statics for the older note screens (NoteView, QuickNote, NoteViewFragment, NoteListFragment)

	/** Note columns the older note view loads. */
	public static final String[] PROJECTION_NOTES = {
		"_id", "text", "created", "timestamp", "reminder", "owner", "note_mode", "latitude", "longitude",
		"annotation_starred"
	};

	/** Media columns, with the owner and type the provider joins in, that the older note view loads. */
	public static final String[] PROJECTION_MEDIA_JOINED = {
		"_id", "image_thumb", "image_medium", "image_large", "media_original", "media_owner_id",
		"media_type_synth", "media_mime_type", "media_created_at", "filename", "voice_hint", "is_new"
	};

	/** The note row (all columns), moved to its first row, or null when there is none. */
	public static Cursor queryNote(Context context, long noteId) {
		// The note id is appended to the notes URI; the caller closes the returned cursor.
		return queryFirst(context, ContentUris.withAppendedId(NotesContract.NOTES_URI, noteId));
	}

	/** The media row (all columns), moved to its first row, or null when there is none. */
	public static Cursor queryMedia(Context context, long mediaId) {
		return queryFirst(context, ContentUris.withAppendedId(MediaContract.MEDIA_URI, mediaId));
	}

	private static Cursor queryFirst(Context context, Uri uri) {
		// A null projection fetches every column. An empty cursor is closed and reported as null,
		// so callers only need a null check before reading the first row.
		final Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
		if (cursor != null && !cursor.moveToFirst()) {
			cursor.close();
			return null;
		}
		return cursor;
	}

	/** Inserts a note with the given text, geotagged when the preference asks for it. */
	public static Uri addNote(Context context, String text) {
		// created and timestamp share one clock value. Geotagging defaults to on when the
		// preference is unset, and a sync follows the insert.
		final long now = System.currentTimeMillis();
		final ContentValues values = new ContentValues();
		values.put("created", now);
		values.put("timestamp", now);
		values.put("text", text);
		if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(NotePreferencesController.KEY_GEOTAG,
			true)) {
			LocationTracker.putLastKnownLocation(context, values);
		}
		final Uri uri = context.getContentResolver().insert(NotesContract.NOTES_URI, values);
		SyncService.startSyncIfEnabled(context);
		return uri;
	}

	/** Starts a sync when the preferences allow one. */
	public static void sync(Context context) {
		SyncService.startSyncIfEnabled(context);
	}

	/** Opens the note in the editor. */
	public static void editNote(Context context, long noteId) {
		// The edit intent targets the note URI and NoteEditor directly.
		context.startActivity(new Intent(Intent.ACTION_EDIT, ContentUris.withAppendedId(NotesContract.NOTES_URI,
			noteId), context, NoteEditor.class));
	}

	/** Opens the editor for a new comment on the note. */
	public static void addComment(Activity activity, long noteId) {
		// The parent id is always passed; the note's text becomes the title only when the note
		// still exists.
		final Intent comment = new Intent(Intent.ACTION_INSERT, NotesContract.NOTES_URI, activity, NoteEditor.class);
		comment.putExtra(NoteEditor.EXTRA_PARENT_ID, noteId);
		final Cursor note = queryNote(activity, noteId);
		if (note != null) {
			comment.putExtra(Intent.EXTRA_TITLE, note.getString(note.getColumnIndex("text")));
			note.close();
		}
		activity.startActivity(comment);
	}

	/** Asks for the note's reminder time; the result comes back as request code 0. */
	public static void setReminder(Activity activity, long noteId) {
		final Intent reminder = new Intent(activity, SetReminder.class);
		reminder.putExtra(SetReminder.EXTRA_PARENT_NOTE_ID, noteId);
		// The current reminder is passed in so the picker starts from it;
		// processReminderAttachResult handles the result.
		final Cursor note = queryNote(activity, noteId);
		if (note != null) {
			reminder.putExtra(SetReminder.EXTRA_REMINDER_TIME, note.getLong(note.getColumnIndex("reminder")));
			note.close();
		}
		activity.startActivityForResult(reminder, 0);
	}

	/** Offers the apps the note can be shared with. */
	public static void shareNote(Activity activity, FragmentManager fragmentManager, long noteId) {
		// Dialog 4 receives the note id; an IllegalStateException from show is swallowed.
		final CatchDialogFragment dialog = CatchDialogFragment.newInstance(4);
		dialog.getArguments().putLong("note_id", noteId);
		try {
			dialog.show(fragmentManager, "dialog");
		} catch (IllegalStateException e) {
		}
	}

	/** Makes a private note shared, or a shared one private. */
	public static void toggleMode(Activity activity, long noteId) {
		final Cursor note = queryNote(activity, noteId);
		if (note != null) {
			final String mode = note.getString(note.getColumnIndex("note_mode"));
			note.close();
			final ContentValues values = new ContentValues(1);
			// A null or empty mode becomes "shared", and any other value becomes empty. For
			// example, "shared" becomes "", and "" becomes "shared".
			values.put("note_mode", (mode == null || mode.length() == 0) ? "shared" : "");
			activity.getContentResolver().update(ContentUris.withAppendedId(NotesContract.NOTES_URI, noteId), values,
				null, null);
			SyncService.startSyncIfEnabled(activity);
		}
	}

	/** Shows the note's location in a map app. */
	public static void mapNote(Activity activity, long noteId) {
		final Cursor note = queryNote(activity, noteId);
		if (note != null) {
			// The geo URI is built from the note text and its coordinates, and the cursor is
			// closed before the chooser opens. If no app can handle it, nothing happens.
			final Uri geo = LocationTracker.buildGeoUri(note.getString(note.getColumnIndex("text")),
				note.getDouble(note.getColumnIndex("latitude")), note.getDouble(note.getColumnIndex("longitude")));
			note.close();
			try {
				activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, geo),
					activity.getString(R.string.menu_item_map_label)));
			} catch (ActivityNotFoundException e) {
			}
		}
	}

	/** Copies the note's text to the clipboard. */
	public static void copyText(Context context, long noteId) {
		// The application context is passed, so the task keeps no reference to the calling screen.
		new CopyNoteTextTask(context.getApplicationContext()).execute(noteId);
	}

	/** Puts a shortcut to the note on the home screen, or takes it away. */
	public static void pinOrUnpinNote(Context context, long noteId, boolean pin) {
		if (pin) {
			// Pinning is done by an async task. Unpinning rebuilds the note's VIEW intent with the
			// NEW_TASK and CLEAR_TOP flags and a title from the note text (null text when the note
			// is gone), and broadcasts them with the uninstall-shortcut action.
			new CreateShortcutTask(context.getApplicationContext()).execute(noteId);
		} else {
			final Cursor note = queryNote(context, noteId);
			final String text = note != null ? note.getString(note.getColumnIndex("text")) : null;
			if (note != null) {
				note.close();
			}
			final Intent shortcutIntent = new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(
				NotesContract.NOTES_URI, noteId));
			shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			final Intent intent = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
			intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, NoteTextUtils.getNoteTitle(context, text));
			context.sendBroadcast(intent);
		}
	}

	/** Shows the photo full screen, among the other photos of its note. */
	public static void viewImage(Context context, long mediaId) {
		long noteId = -1L;
		// The media id is first resolved to its parent note; without one (-1) no viewer starts,
		// and otherwise the viewer opens on the note's images with this one chosen.
		final Cursor link = context.getContentResolver().query(
			ContentUris.withAppendedId(MediaContract.PARENT_NOTE_OF_MEDIA_URI, mediaId), null, null, null, null);
		if (link != null) {
			if (link.moveToFirst()) {
				noteId = link.getLong(link.getColumnIndex("_id"));
			}
			link.close();
		}
		if (noteId > -1L) {
			final Intent view = new Intent(null, ContentUris.withAppendedId(MediaContract.IMAGES_FOR_NOTE_URI, noteId),
				context, ViewImage.class);
			view.putExtra("com.obnonor.notes.ViewImage.extra.ID", mediaId);
			context.startActivity(view);
		}
	}

	/** SetReminder's result: the note's reminder is stored and scheduled (0 removes it). */
	public static void processReminderAttachResult(Activity activity, int resultCode, Intent data) {
		// Does nothing unless the result is OK and names its note. A time above 0 is stored and
		// scheduled, while 0 is stored and any scheduled reminder is cancelled; both cases are
		// followed by a sync.
		if (resultCode != RESULT_OK || data == null || !data.hasExtra(SetReminder.EXTRA_PARENT_NOTE_ID)) {
			return;
		}
		final long noteId = data.getLongExtra(SetReminder.EXTRA_PARENT_NOTE_ID, -1L);
		final long reminder = data.getLongExtra(SetReminder.EXTRA_REMINDER_TIME, 0L);
		final Uri noteUri = ContentUris.withAppendedId(NotesContract.NOTES_URI, noteId);
		final ContentValues values = new ContentValues(1);
		values.put("reminder", reminder);
		activity.getContentResolver().update(noteUri, values, null, null);
		if (reminder > 0L) {
			ReminderService.setReminder(activity, noteUri, reminder);
		} else {
			ReminderService.cancelReminder(activity, noteUri);
		}
		SyncService.startSyncIfEnabled(activity);
	}

	/** VoiceRecorder's result: the recording is attached to its note. */
	public static void processVoiceAttachResult(Activity activity, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && data != null && data.hasExtra(VoiceRecorder.EXTRA_VOICE_FILE)) {
			// The recorded file path becomes a file URI, and it is uploaded to the parent note
			// with the recorder's MIME type.
			FileCapture.uploadFile(data.getLongExtra(VoiceRecorder.EXTRA_PARENT_NOTE_ID, -1L),
				Uri.fromFile(new File(data.getStringExtra(VoiceRecorder.EXTRA_VOICE_FILE))),
				data.getStringExtra(VoiceRecorder.EXTRA_VOICE_MIME_TYPE), true, activity);
		}
	}

	/** The camera's result: the photo in the capture file is attached to the note. */
	public static void processCameraAttachResult(Activity activity, int resultCode, Intent data, long noteId,
		File captureFile) {
		// Needs an OK result, a capture file and a real note id; the photo is attached from the
		// file, with no URI.
		if (resultCode == RESULT_OK && captureFile != null && noteId > -1L) {
			PhotoCapture.attachPhoto(noteId, null, captureFile, activity);
		}
	}

	/** The gallery's result: the picked image is attached to the note. */
	public static void processGalleryAttachResult(Activity activity, int resultCode, Intent data, long noteId) {
		// Needs an OK result, a picked URI and a real note id; the photo is attached from the URI,
		// with no file.
		if (resultCode == RESULT_OK && data != null && data.getData() != null && noteId > -1L) {
			PhotoCapture.attachPhoto(noteId, data.getData(), null, activity);
		}
	}

	/** The workspace page the older note screens last chose (0 starred notes, 1 all notes); -1 before any. */
	private int workspaceScreen = -1;

	public int getWorkspaceScreen() {
		return workspaceScreen;
	}

	public void setWorkspaceScreen(int screen) {
		workspaceScreen = screen;
	}

	/** The older note list's header follows the page it shows. */
	public void updateWorkspaceHeader(int screen) {
		// Only the stored page changes here; nothing is redrawn.
		setWorkspaceScreen(screen);
	}

	/** Clears the older note list's tag filter, if that list is shown, and reloads it. */
	public static void clearFilters(FragmentManager fragmentManager) {
		Fragment list = fragmentManager.findFragmentByTag("NoteListFragment");
		// instanceof also covers the case where no fragment has that tag. The filter argument is
		// removed before RESET_ADAPTER is sent, so the reload runs without the filter.
		if (list instanceof NoteListFragment) {
			list.getArguments().remove(NoteListFragment.ARG_FILTER);
			((NoteListFragment) list).mHandler.sendEmptyMessage(NoteListFragment.RESET_ADAPTER);
		}
	}
}
