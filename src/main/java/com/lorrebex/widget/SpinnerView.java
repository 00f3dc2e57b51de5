/*
 * Provides an image button that starts a user-requested sync when clicked and keeps spinning while
 * a sync runs. A click goes through onClickedSync, which checks stored preferences, connectivity
 * and sign-in before sending a sync request to SyncService; if the request goes out, the button is
 * disabled and an endless rotation starts. Sync-state broadcasts reach updateSyncIndication only
 * between calls to registerReceiver and unregisterReceiver, which the host must pair. That method
 * reads the stored syncing flag and either starts the spin or lets it stop after its current turn,
 * and the animation's end listener makes the button usable again.
 */
package com.lorrebex.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.Toast;

import com.lorrebex.account.CatchAccountPrefs;
import com.lorrebex.sync.SyncService;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.obnonor.notes.R;
import com.obnonor.notes.fragment.CatchDialogFragment;

public class SpinnerView extends ImageButton {
	/**
	 * Receives sync-state broadcasts matching the filter below, but only after registerReceiver
	 * has been called.
	 */
	private SyncStateReceiver ssr = new SyncStateReceiver();
	private IntentFilter ssrFilter = new IntentFilter("com.obnonor.intent.action.SYNC_STATE");

	private Drawable mSpinnerDrawable;
	/**
	 * Points at this same instance so the animation listener can restore clickability without an
	 * outer-class reference.
	 */
	private ImageButton mSpinnerView;
	private FragmentActivity mActivity;
	private GoogleAnalyticsTracker mTracker;
	private String mTrackerPage;

	private static final String TRACKER_TAG = "Sync";
	
	public SpinnerView (FragmentActivity activity, GoogleAnalyticsTracker tracker, String trackerPage) {
		super(activity);

		mActivity = activity;
		mTracker = tracker;
		mTrackerPage = trackerPage;

		mSpinnerDrawable = getResources().getDrawable(R.drawable.ab_sync);
		mSpinnerView = this;
		setImageDrawable(mSpinnerDrawable);
		// Removes the default button background so that only the sync icon is drawn.
		setBackgroundDrawable(null);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
		    	if (onClickedSync()) {
					// Disable the button while the sync animation runs.
					SpinnerView.this.setPressed(false);
					SpinnerView.this.setSelected(false);
					SpinnerView.this.setClickable(false);
					SpinnerView.this.setFocusable(false);
		    		SpinnerView.this.startAnimation(createSyncAnimation());
		    	}
			}
    	});
		// Runs once at construction so that a sync already in progress when the view is built
		// makes it spin at once.
		updateSyncIndication();
	}
	
	/**
	 * Must be balanced by unregisterReceiver; unregistering a receiver that was never registered
	 * makes Android throw IllegalArgumentException.
	 */
	public void registerReceiver() {
		getContext().registerReceiver(ssr, ssrFilter);
	}
	
	public void unregisterReceiver() {
		getContext().unregisterReceiver(ssr);
	}
	
	// Returns true if a user-initiated sync was requested, false otherwise
	private boolean onClickedSync() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		ConnectivityManager conn = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean startedSync = true;
		// All checks must pass: no sync flagged as running, sync enabled (defaults to true), an
		// active network, and either the "any" policy (the default) or a Wi-Fi connection. For
		// example, policy "wifi" on a mobile network fails here and falls through to the no-Wi-Fi
		// toast.
		if (!prefs.getBoolean("sync_service_syncing", false)
				&& prefs.getBoolean("noteprefs_sync_enabled", true)
				&& conn != null && conn.getActiveNetworkInfo() != null
				&& ("any".equals(prefs.getString("noteprefs_sync_policy", "any"))
						|| conn.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI)) {
			CatchAccountPrefs acc = CatchAccountPrefs.getInstance(getContext());
			if ( acc.isSignedIn()) {
				trackEvent(TRACKER_TAG, "Sync", 0);
				Intent i = new Intent(getContext(), SyncService.class);
				i.setAction("com.obnonor.intent.action.SYNC");
				i.putExtra("com.obnonor.intent.extra.SYNC_USER_INITIATED", true);
				// startService returns null when no matching service can be found, in which case
				// the click is reported as not starting a sync.
				startedSync = (getContext().startService(i) != null);
			} else {
				CatchDialogFragment f = CatchDialogFragment.newInstance(3);
				f.show(mActivity.getSupportFragmentManager(), "dialog");
				trackEvent(TRACKER_TAG, "SyncNoAccount", 0);
				startedSync = false;
			}

		} else {
			// A toast is chosen from the first failing check in order. If the only failing check
			// is that a sync is already running, no branch matches and nothing is shown.
			startedSync = false;
			if (!prefs.getBoolean("noteprefs_sync_enabled", true)) {
				Toast.makeText(getContext(), R.string.toast_sync_disabled, Toast.LENGTH_LONG).show();
			} else if (conn != null && conn.getActiveNetworkInfo() == null) {
				Toast.makeText(getContext(), R.string.toast_no_network, Toast.LENGTH_SHORT).show();
			} else if (!"any".equals(prefs.getString("noteprefs_sync_policy", "any"))
					&& conn.getActiveNetworkInfo().getType() != ConnectivityManager.TYPE_WIFI) {
				Toast.makeText(getContext(), R.string.toast_sync_no_wifi, Toast.LENGTH_LONG).show();
			}
		}
		return startedSync;
	}

	private Animation createSyncAnimation() {
		// Spins a full turn around the view's centre every 1500 ms at constant speed. It repeats
		// until its repeat count is lowered.
		Animation syncAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		syncAnimation.setDuration(1500);
		syncAnimation.setInterpolator(new LinearInterpolator());
		syncAnimation.setRepeatCount(Animation.INFINITE);
		syncAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) { }

			@Override
			public void onAnimationRepeat(Animation animation) { }

			@Override
			public void onAnimationEnd(Animation animation) {
				// Clearing the animation makes getAnimation return null again, so a later sync can
				// start a fresh spin.
				mSpinnerView.setAnimation(null);
				mSpinnerView.setFocusable(true);
				mSpinnerView.setClickable(true);
			}

		});
		return syncAnimation;
	}

	private void updateSyncIndication() {
		boolean mIsSyncing = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("sync_service_syncing", false);
		Animation anim = getAnimation();
		// The null check keeps a broadcast from restarting a spin already begun by a click. When
		// syncing stops, lowering the repeat count ends the spin after the current turn, and the
		// end listener then re-enables the button.
		if (mIsSyncing && anim == null) {
			// Disable button while syncing.
    		setFocusable(false);
    		setClickable(false);

    		startAnimation(createSyncAnimation());
		} else if (!mIsSyncing && anim != null) {
			// Don't interrupt last rotation of animation.
			anim.setInterpolator(new LinearInterpolator());
			anim.setRepeatCount(0);
		}
	}

	private class SyncStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Refresh the indicator whenever the sync state changes.
			updateSyncIndication();
		}
		
	}
	
	/**
	 * Events are dropped when either the tracker or the page name is null, so passing null to the
	 * constructor turns tracking off.
	 */
	private void trackEvent(String category, String action, int value) {
		if (mTracker != null && mTrackerPage != null) {
			mTracker.trackEvent(mTrackerPage, category, action, value);			
		}
	}

}
