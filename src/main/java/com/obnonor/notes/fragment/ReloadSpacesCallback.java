/*
 * When the account refresh finishes, signals code 0 and then code 1 through the Spacemaker
 * fragment.
 */
package com.obnonor.notes.fragment;

import android.content.Context;

import com.lorrebex.account.AccountRefreshTask;

class ReloadSpacesCallback extends AccountRefreshTask {
    final Spacemaker fragment;

    @Override
    protected void onPostExecute(Integer o) {
        reloadSpaces(o);
    }

    protected void reloadSpaces(Integer result) {
        // Both codes go out in this order for every result, including failures, because the result
        // is ignored.
        fragment.sendMessageCode(0);

        fragment.sendMessageCode(1);
    }

    public ReloadSpacesCallback(Spacemaker fragment, Context context) {
        super(context);
        this.fragment = fragment;
    }
}
