/*
 * When the purchase refresh finishes, saves the returned space count in AccountPrefs as
 * canPurchaseCount and posts message 4 with that count in arg1 to the Spacemaker handler. If the
 * handler or the activity is gone, nothing is saved or sent.
 */
package com.obnonor.notes.fragment;

import android.content.Context;
import android.os.Message;

import com.lorrebex.account.AccountPrefs;
import com.lorrebex.account.PurchaseRefreshTask;
import com.lorrebex.api.SpaceCount;

class CreateSpaceCallback extends PurchaseRefreshTask {
    final Spacemaker fragment;

    @Override
    protected void onPostExecute(SpaceCount spaceCount) {
        deliverResult(spaceCount);
    }

    protected void deliverResult(SpaceCount data) {
        if (fragment.messageHandler != null && fragment.getActivity() != null) {
            Message msg = Message.obtain(fragment.messageHandler, 4);
            // Assumes a non-null result; a null SpaceCount would throw here.
            msg.arg1 = data.spacesCount;
            AccountPrefs accountPrefs = AccountPrefs.from(fragment.getActivity());
            accountPrefs.canPurchaseCount = data.spacesCount;
            accountPrefs.savePreferences();
            fragment.messageHandler.sendMessage(msg);
        }
    }

    public CreateSpaceCallback(Spacemaker fragment, Context context) {
        super(context);
        this.fragment = fragment;
    }
}
