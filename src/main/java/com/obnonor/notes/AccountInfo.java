/*
 * Shows the signed-in account's name, email, creation date, level, subscription end and storage
 * quota as preference rows filled from CatchAccountPrefs. onCreate asks SyncService to fetch user
 * info unless a sync is already flagged as running. Each onResume fills the rows again and
 * registers a receiver; onPause unregisters it. While registered, a broadcast reporting that sync
 * has finished fills the rows again, so fresh values appear. Rows without data are removed, and
 * two static helpers build over-quota dialog text for other screens.
 */
package com.obnonor.notes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.format.DateUtils;
import android.text.format.Formatter;

import com.lorrebex.account.CatchAccountPrefs;
import com.lorrebex.sync.SyncService;
import com.obnonor.notes.preferences.QuotaPreference;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class AccountInfo extends PreferenceActivity {
	private SharedPreferences prefs;
	private GoogleAnalyticsTracker tracker;
	private SyncStateReceiver ssr = new SyncStateReceiver();
	private IntentFilter ssrFilter = new IntentFilter("com.obnonor.intent.action.SYNC_STATE");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.account_info_title);

		addPreferencesFromResource(R.xml.account_info);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Sends the user-info request only when the stored syncing flag is false.
		if (!prefs.getBoolean("sync_service_syncing", false)) {
			// Fetch fresh user info on create
			Intent i = new Intent(this, SyncService.class);
			i.setAction("com.obnonor.intent.action.SYNC");
			i.putExtra("com.obnonor.intent.extra.SYNC_USER_INFO_ONLY", true);
			startService(i);
		}
		
        // Only free accounts are sent to the upgrade screen. For other accounts the click does
        // nothing, but returning true still marks it as handled.
        findPreference(getString(R.string.key_account_info_level)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
    		@Override
    		public boolean onPreferenceClick(Preference preference) {
    			if (CatchAccountPrefs.getInstance(AccountInfo.this).isCatchFree()) {
    				NotePreferences.launchPro(AccountInfo.this);
    	            tracker.trackEvent("AccountInfo", "ClickedAccountLevel", "", 0);
    			}
    			return true;
    		}
        });

        findPreference(getString(R.string.key_account_info_quota)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
    		@Override
    		public boolean onPreferenceClick(Preference preference) {
    			if (CatchAccountPrefs.getInstance(AccountInfo.this).isCatchFree()) {
    				NotePreferences.launchPro(AccountInfo.this);
    	            tracker.trackEvent("AccountInfo", "ClickedQuotaBar", "", 0);
    			}
    			return true;
    		}
        });

		// Set up tracker
		tracker = GoogleAnalyticsTracker.getInstance();
		// The click listeners above use this tracker, which is safe because clicks can only arrive
		// after onCreate has assigned it.
		tracker.start(getString(R.string.google_analytics_code), NotesApplication.TRACKER_DISPATCH_INTERVAL, this);
		tracker.trackPageView("/AccountInfo");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Broadcasts sent while paused are missed; onResume makes up for this by filling the rows
		// again.
		unregisterReceiver(ssr);
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(ssr, ssrFilter);
		setPreferenceValues();
	}

	@Override
	protected void onStop() {
		super.onStop();
		((NotesApplication)getApplication()).unlock();
	}

	@Override
	protected void onDestroy() {
        super.onDestroy();
		if (tracker != null)
			tracker.stop();
	}

	/**
	 * Each row is either filled or removed: a createdOn of 0, a level of -1 or an empty
	 * description, a free account or a subscriptionEnd of 0, and a periodLimit of -1 each remove
	 * their row. A removed row is no longer found on later calls, which is why every row is
	 * null-checked.
	 */
	private void setPreferenceValues() {
		CatchAccountPrefs acc = CatchAccountPrefs.getInstance(this);
		PreferenceCategory categoryUser = (PreferenceCategory)getPreferenceScreen().findPreference(getString(R.string.key_account_info_user_category));
		PreferenceScreen prefUsername = (PreferenceScreen)getPreferenceScreen().findPreference(getString(R.string.key_account_info_username));
		PreferenceScreen prefEmail = (PreferenceScreen)getPreferenceScreen().findPreference(getString(R.string.key_account_info_primary_email));
		PreferenceScreen prefCreatedOn = (PreferenceScreen)getPreferenceScreen().findPreference(getString(R.string.key_account_info_created_on));

		PreferenceCategory categoryCapability = (PreferenceCategory)getPreferenceScreen().findPreference(getString(R.string.key_account_info_capability_category));
		PreferenceScreen prefAccountLevel = (PreferenceScreen)getPreferenceScreen().findPreference(getString(R.string.key_account_info_level));
		PreferenceScreen prefAccountExpires = (PreferenceScreen)getPreferenceScreen().findPreference(getString(R.string.key_account_info_expires));
		QuotaPreference prefQuota = (QuotaPreference)getPreferenceScreen().findPreference(getString(R.string.key_account_info_quota));

		prefUsername.setTitle(acc.userName);
		prefEmail.setTitle(acc.email);
		if (prefCreatedOn != null) {
			if (acc.createdOn == 0) {
				categoryUser.removePreference(prefCreatedOn);
			} else{
				prefCreatedOn.setSummary(DateUtils.formatDateTime(this, acc.createdOn,
						DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
			}
		}

		if (prefAccountLevel != null) {
			if ((acc.accountLevel == -1 || acc.accountDescription.equals("")) && categoryCapability != null) {
				categoryCapability.removePreference(prefAccountLevel);
			} else {
				prefAccountLevel.setTitle(acc.accountDescription);
			}
		}
		
		if (prefAccountExpires != null) {
			if ((acc.isCatchFree() || acc.subscriptionEnd == 0) && categoryCapability != null) {
				categoryCapability.removePreference(prefAccountExpires);
			} else {
				prefAccountExpires.setSummary(DateUtils.formatDateTime(this, acc.subscriptionEnd,
						DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
			}
		}

		if (prefQuota != null) {
			if (acc.periodLimit == -1 && categoryCapability != null) {
				categoryCapability.removePreference(prefQuota);
			} else {
				prefQuota.setUsageAndLimit(acc.periodUsage, acc.periodLimit);
				// If the period end is in the future, the summary adds a relative reset time
				// rounded to at least hours, such as one ending three hours from now. A past or
				// zero end uses the summary without a date.
				if (acc.periodEnd > System.currentTimeMillis()) {
					prefQuota.setSummary(getString(R.string.account_info_quota_summary,
							Formatter.formatFileSize(this, acc.periodUsage),
							Formatter.formatFileSize(this, acc.periodLimit),
							DateUtils.getRelativeTimeSpanString(acc.periodEnd, System.currentTimeMillis(), DateUtils.HOUR_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE)));
				} else {
					prefQuota.setSummary(getString(R.string.account_info_quota_nodate_summary,
							Formatter.formatFileSize(this, acc.periodUsage),
							Formatter.formatFileSize(this, acc.periodLimit)));
				}
			}
		}

		// Drops the capability header once every row in it has been removed.
		if (categoryCapability != null && categoryCapability.getPreferenceCount() == 0) {
			getPreferenceScreen().removePreference(categoryCapability);
		}
	}

	/**
	 * Pro accounts get fixed text. Other accounts get their usage and limit, plus the time until
	 * reset when periodEnd is still in the future.
	 */
	public static String getOverQuotaDialogMessage(Context context) {
		CatchAccountPrefs acc = CatchAccountPrefs.getInstance(context);
		if (acc.isCatchPro())
			return context.getString(R.string.over_quota_dialog_message_pro_detail);
		else if (acc.periodEnd > System.currentTimeMillis())
			return context.getString(R.string.over_quota_dialog_message_detail,
					Formatter.formatFileSize(context, acc.periodUsage),
					Formatter.formatFileSize(context, acc.periodLimit),
					DateUtils.getRelativeTimeSpanString(acc.periodEnd, System.currentTimeMillis(), DateUtils.HOUR_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));
		else
			return context.getString(R.string.over_quota_dialog_message_nodate_detail,
					Formatter.formatFileSize(context, acc.periodUsage),
					Formatter.formatFileSize(context, acc.periodLimit));
	}

	/**
	 * Returns the pro-specific button label for pro accounts and the upgrade label for everyone
	 * else.
	 */
	public static String getOverQuotaDialogPositiveButton(Context context) {
		CatchAccountPrefs acc = CatchAccountPrefs.getInstance(context);
		if (acc.isCatchPro())
			return context.getString(R.string.pro_over_quota_dialog_positive);
		else
			return context.getString(R.string.pro_dialog_positive);
	}

	private class SyncStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// If sync is complete, refresh account info.
			if (!intent.getBooleanExtra("com.obnonor.intent.extra.SYNC_STATE", true)) {
				setPreferenceValues();
			}
		}

	}
}
