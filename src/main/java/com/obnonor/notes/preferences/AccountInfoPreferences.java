/*
 * Fills an account-information preference screen from stored account values and wires the level,
 * storage-quota and stream-quota entries to click handlers. The owning activity forwards its
 * lifecycle through the AccountInfoCallbacks methods. onCreate binds the listeners, onResume
 * registers a sync-state receiver and refreshes the values, and onPause unregisters the receiver.
 * Preferences are found through a PreferenceHost by keys read from string resources.
 * refreshAccountInfo adds or removes entries so the screen matches the current account. Two static
 * helpers build the over-quota dialog text and its button label from the same account values.
 */
package com.obnonor.notes.preferences;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.text.format.DateUtils;
import android.text.format.Formatter;

import com.lorrebex.account.AccountPrefs;
import com.obnonor.notes.NotesApplication;
import com.obnonor.notes.R;
import com.obnonor.notes.fragment.SpacesList;

public class AccountInfoPreferences implements AccountInfoCallbacks {

	Activity activity;
	/**
	 * Listens for the action below only between onResume, which registers it, and onPause, which
	 * unregisters it.
	 */
	private SyncStateReceiver receiver = new SyncStateReceiver(this);
    private IntentFilter syncFilter = new IntentFilter("com.obnonor.intent.action.SYNC_STATE");

    /**
     * Lookups go through host, while strings, receivers, dates and file sizes use the activity.
     */
    public AccountInfoPreferences(Activity parent, PreferenceHost host) {
		this.activity = parent;
		this.host = host;
	}
    
    private PreferenceHost host;

	@Override
	public void onCreate() {
		bindPreferences();
		new SyncCompleteTask(this, activity).execute();
		com.google.analytics.tracking.android.EasyTracker.getInstance().setContext(activity);
	}
	
	/**
	 * refreshAccountInfo checks this result for null on most keys, but not for the user category,
	 * username or email.
	 */
	public Preference findPreference(String key) {
		return host.findPreference(key);
	}
	
	
	/**
	 * Formats the resource with args, so both preference keys and summaries are resolved through
	 * here.
	 */
	public String getString(int resource, Object... args) {
		return activity.getString(resource, args);
	}
	
	/**
	 * ProClickListener uses this application context to read AccountPrefs.
	 */
	public Context getAppContext() {
		return activity.getApplicationContext();
	}

	/**
	 * Each of the three keys is used without a null check, so all three must resolve in the host
	 * before onCreate runs.
	 */
	public void bindPreferences() {
        findPreference(getString(R.string.key_account_info_level))
                .setOnPreferenceClickListener(new ProClickListener(this));
        findPreference(getString(R.string.key_account_info_quota))
                .setOnPreferenceClickListener(new AccountQuotaClickListener(this));
        findPreference(getString(R.string.key_account_info_stream_quota))
                .setOnPreferenceClickListener(new StreamQuotaClickListener(this));
    }

	@Override
	public void onStart() {
	}

	@Override
	public void onResume() {
		activity.registerReceiver(receiver, syncFilter);
        // Refreshing on every resume means account values that changed while the screen was hidden
        // are shown on return.
        refreshAccountInfo();
	}

	@Override
	public void onPause() {
		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
		// for example after an onPause with no matching onResume; that case is ignored.
		try {
			activity.unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			
		}
	}

	@Override
	public void onStop() {
		((NotesApplication) activity.getApplication()).markActive();
	}

	@Override
	public void onDestroy() {
	}
	
	/**
	 * This screen provides no dialogs: null is returned for every id.
	 */
	@Override
	public Dialog createDialog(int intent) {
		return null;
	}

	/**
	 * Returns false for every request code, leaving result handling to the caller.
	 */
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/**
     * Copy AccountPrefs values to the account info preferences
     */
    final void refreshAccountInfo() {
        // Pull up the account values
        AccountPrefs accountPrefs = AccountPrefs.from(activity);

        Preference r;
        PreferenceCategory pc, capCat;
        // The user category must exist, because the team and created-on entries are removed from
        // it or added to it without a null check.
        pc = (PreferenceCategory)findPreference(getString(R.string.key_account_info_user_category));

        r = findPreference(getString(R.string.key_account_info_username));
        r.setTitle(accountPrefs.username);
        r = findPreference(getString(R.string.key_account_info_primary_email));
        r.setTitle(accountPrefs.email);

        boolean isProOrgMember = accountPrefs.isProOrgMember();
        r = findPreference(getString(R.string.key_account_info_team));
        // Three cases keep the team entry in step with org membership across refreshes. An
        // existing entry gets the org name as its title for a member, or is removed for a
        // non-member. A missing entry is built and added for a member. For example, if an earlier
        // refresh removed it, a later refresh for a member recreates it under the same key.
        if(null != r) {
            if(isProOrgMember) {
                r.setTitle(accountPrefs.orgName);
            } else {
                pc.removePreference(r);
            }
        } else if (isProOrgMember) {
            r = new Preference(activity);
            r.setKey(getString(R.string.key_account_info_team));
            r.setTitle(accountPrefs.orgName);
            r.setSummary(R.string.account_info_team_summary);
            pc.addPreference(r);
        }

        r = findPreference(getString(R.string.key_account_info_created_on));
        if(null != r) {
            // A creation time of 0 hides the entry; otherwise the time is shown as a date with
            // year and no time of day.
            if (accountPrefs.createdOn == 0) {
                pc.removePreference(r);
            } else {
                r.setSummary(DateUtils.formatDateTime(activity,
                        accountPrefs.createdOn, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
            }
        }

        // The capability category may be missing; the removals below check for that, and the
        // category is dropped if they leave it empty.
        capCat = (PreferenceCategory)findPreference(getString(R.string.key_account_info_capability_category));
        r = findPreference(getString(R.string.key_account_info_level));
        if(null != r) {
            // Hidden when the level is -1 or the description is empty, but only if the category
            // exists; with no category the title is set anyway.
            if ((accountPrefs.accountLevel == -1 || accountPrefs.accountDescription.equals("")) && null != capCat) {
                capCat.removePreference(r);
            } else {
                // A pending upgrade replaces the description only while the current level is below
                // it. Level 0 with pending 2 shows the pending-premier title, while level 1 with
                // pending 1 falls through to the description.
                if(accountPrefs.accountLevelPending == 1 && accountPrefs.accountLevel < 1) {
                    r.setTitle(R.string.account_info_level_pending_pro);
                } else if(accountPrefs.accountLevelPending == 2 && accountPrefs.accountLevel < 2) {
                    r.setTitle(R.string.account_info_level_pending_premier);
                } else {
                    r.setTitle(accountPrefs.accountDescription);
                }
            }
        }
        r = findPreference(getString(R.string.key_account_info_expires));
        if(null != r) {
            // Shown for non-free accounts with a nonzero end time. When capCat is null the
            // condition is true regardless, so the removal branch never runs without a category.
            if (((!accountPrefs.isFreeLevel() && accountPrefs.subscriptionEnd != 0) || null == capCat)) {
                r.setSummary(DateUtils.formatDateTime(activity, accountPrefs.subscriptionEnd,
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
            } else {
                capCat.removePreference(r);
            }
        }
        QuotaPreference qr;
        qr = (QuotaPreference)findPreference(getString(R.string.key_account_info_quota));
        if(null != qr) {
            // A negative used or limit value hides the storage entry; otherwise both values feed
            // the usage bar and are formatted as file sizes for the summary.
            if (accountPrefs.storageLimit < 0 || accountPrefs.storageUsed < 0) {
                if(null != capCat)
                    capCat.removePreference(qr);
            } else {
                qr.setUsageAndLimit(accountPrefs.storageUsed, accountPrefs.storageLimit);
                qr.setSummary(getString(R.string.account_info_quota_nodate_summary,
                        Formatter.formatFileSize(activity, accountPrefs.storageUsed),
                        Formatter.formatFileSize(activity, accountPrefs.storageLimit)));
            }
        }

        qr = (QuotaPreference)findPreference(getString(R.string.key_account_info_stream_quota));
        if(null != qr) {
            // Stream usage is counted from the content resolver on each refresh rather than read
            // from AccountPrefs.
            int playlistsCreated = SpacesList.countUserSpaces(activity.getContentResolver());
            qr.setUsageAndLimit(playlistsCreated, accountPrefs.streamLimit);
            qr.setSummary(getString(R.string.account_info_stream_quota_summary,
                    playlistsCreated, accountPrefs.streamLimit));

    	}
        // Runs after every removal above, so a category they emptied is removed from the host.
        if(null != capCat && capCat.getPreferenceCount() == 0) {
            host.removeCategory(capCat);
        }
        Preference giftedSpacesPref = findPreference(getString(R.string.key_account_info_gifted_spaces));
        if(null != giftedSpacesPref) {
        	// The gifted count is shown as a plain decimal; for example 3 becomes "3".
        	giftedSpacesPref.setSummary(Integer.toString(accountPrefs.streamsGifted));
        }
    }

    /**
     * Pro level gets the team message with no sizes. Otherwise basic level gets the pro-detail
     * message and every other level the plain one, both with used and limit formatted as file
     * sizes. Values are read fresh on each call.
     */
    public static String overQuotaMessage(Context ctx) {
        AccountPrefs accountPrefs = AccountPrefs.from(ctx);
        return accountPrefs.isProLevel()
            ? ctx.getString(R.string.over_quota_dialog_message_team_detail)
            : ctx.getString(accountPrefs.isBasicLevel() ? R.string.over_quota_dialog_message_nodate_pro_detail : R.string.over_quota_dialog_message_nodate_detail,
                    Formatter.formatFileSize(ctx, accountPrefs.storageUsed),
                    Formatter.formatFileSize(ctx, accountPrefs.storageLimit));
    }

    /**
     * Basic level gets the over-quota positive label; every other level gets the general pro
     * dialog label.
     */
    public static String overQuotaPositiveLabel(Context ctx) {
        AccountPrefs accountPrefs = AccountPrefs.from(ctx);
        return accountPrefs.isBasicLevel()
            ? ctx.getString(R.string.pro_over_quota_dialog_positive)
            : ctx.getString(R.string.pro_dialog_positive);
    }

}
