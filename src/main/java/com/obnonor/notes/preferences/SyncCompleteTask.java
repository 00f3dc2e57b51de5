/*
 * Account refresh task whose completion makes the account info screen reload its data.
 */
package com.obnonor.notes.preferences;

import android.content.Context;

class SyncCompleteTask extends com.lorrebex.account.AccountRefreshTask
{

    @Override
    protected void onPostExecute(Integer obj)
    {
        onSyncFinished(obj);
    }

    public SyncCompleteTask(AccountInfoPreferences accountinfopreferences, Context context)
    {
        super(context);
        account = accountinfopreferences;
    }

    protected void onSyncFinished(Integer integer)
    {
        // The screen is refreshed first, then the superclass onPostExecute runs with the same
        // result.
        account.refreshAccountInfo();
        super.onPostExecute(integer);
    }

    final AccountInfoPreferences account;
}
