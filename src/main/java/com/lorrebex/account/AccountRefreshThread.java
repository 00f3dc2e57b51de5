/*
 * Fetches account info once in the background for a given AccountPrefs; on success it copies the
 * id, email, username, creation time and token, saves them and marks ACCOUNT_INFO_REFRESHED in the
 * default preferences.
 */
package com.lorrebex.account;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lorrebex.api.ApiClient;
import com.lorrebex.api.UserAccount;
import com.obnonor.notes.R;
import com.obnonor.util.PreferenceUtils;

/**
 * Asynchronously refreshes the basic account information (id, email, username, creation time, token).
 */
class AccountRefreshThread extends Thread {

    /**
     * Writes go straight into this shared instance's public fields.
     */
    final AccountPrefs owner;

    AccountRefreshThread(AccountPrefs owner) {
        this.owner = owner;
    }

    public void run() {
        super.run();
        int status;
        ApiClient client = new ApiClient(owner.context);
        try {
            UserAccount response = new UserAccount();
            client.setAuthToken(owner.authToken);
            status = client.getAccountInfo(null, null, response);
            switch (status) {
                case 1: // success
                    owner.userId = response.userId;
                    owner.email = response.email;
                    owner.username = response.username;
                    owner.createdOn = response.createdAt;
                    owner.authToken = response.accessToken;
                    owner.savePreferences();
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(owner.context);
                    PreferenceUtils.putBooleanPreference(prefs, "ACCOUNT_INFO_REFRESHED", true);
                    break;
                // Any status other than success leaves the refresh flag unset.
                default:
                    /* silently ignore */
                    break;
            }
        } catch (Exception e) {
            // Exceptions are only logged, and the client is still closed below.
            Log.e(owner.context.getString(R.string.app_name), "caught an exception migrating account prefs", e);
        }
        client.close();
    }
}
