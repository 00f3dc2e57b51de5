/*
 * Delivers billing status to the compare fragment on the thread that created this handler. Message
 * 0 carries a PurchaseType in obj and a 0/1 support flag in arg1, as InventorySetupListener sends
 * them, and then refreshes the one-time purchase state. Message 1 carries a space count in arg1,
 * as UsageLoadTask sends it, for the buy buttons. The activity is held through a WeakReference, so
 * messages arriving after it is collected go to Handler's default, which does nothing.
 */
package com.lorrebex.buy;

import android.os.Handler;
import android.os.Message;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.obnonor.notes.R;

import java.lang.ref.WeakReference;

class CompareHandler extends Handler {
    WeakReference activityRef;

    CompareHandler(SherlockFragmentActivity activity) {
        super();
        activityRef = new WeakReference(activity);
    }

    public void handleMessage(Message msg) {
        if (activityRef != null && activityRef.get() != null) {
            SherlockFragmentActivity activity = (SherlockFragmentActivity) activityRef.get();
            switch (msg.what) {
                case 0: {
                    if (activity != null) {
                        CatchBuyCompareFragment fragment = (CatchBuyCompareFragment) activity.getSupportFragmentManager()
                                .findFragmentById(R.id.compare_fragment);
                        if (fragment != null) {
                            // A message whose obj is not a PurchaseType leaves both flags
                            // unchanged but still triggers refreshOtpState.
                            if (msg.obj instanceof PurchaseType) {
                                PurchaseType itemType = (PurchaseType) msg.obj;
                                switch (itemType) {
                                    case inapp:
                                        fragment.otpSupported = msg.arg1 != 0;
                                        break;
                                    case subs:
                                        fragment.subscriptionsSupported = msg.arg1 != 0;
                                        break;
                                }
                            }

                            fragment.refreshOtpState();
                        }
                    }
                    break;
                }
                case 1: {
                    if (activity != null && activity.getSupportFragmentManager() != null) {
                        CatchBuyCompareFragment fragment = (CatchBuyCompareFragment) activity.getSupportFragmentManager()
                                .findFragmentById(R.id.compare_fragment);
                        int newOtpCount = msg.arg1;
                        if (fragment != null) {
                            // A missing compare fragment makes the message a no-op rather than an
                            // error.
                            fragment.updateOtpButtons(newOtpCount);
                        }
                    }
                    break;
                }
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
        else {
            super.handleMessage(msg);
        }
    }
}
