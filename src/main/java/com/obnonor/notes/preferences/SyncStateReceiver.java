/*
 * Broadcast receiver that reloads the account info when a sync-state broadcast reports that
 * syncing has stopped.
 */
package com.obnonor.notes.preferences;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class SyncStateReceiver extends BroadcastReceiver {
    final AccountInfoPreferences account;

    SyncStateReceiver(AccountInfoPreferences accountinfopreferences) {
        super();
        account = accountinfopreferences;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A missing extra defaults to true, treated as still syncing, so such broadcasts trigger
        // no refresh.
        if (!intent.getBooleanExtra("com.obnonor.intent.extra.SYNC_STATE", true))
        {
            account.refreshAccountInfo();
        }
    }
}
