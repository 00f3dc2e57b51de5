/*
 * Posts a purchase to the server with the stored auth token and, on success, hands it on to
 * CatchBuyService through a POST_OK intent; in every other case it schedules a broadcast alarm to
 * retry later. Each retry waits a jittered delay around a stored backoff value, and the backoff
 * doubles after each failure until it reaches one hour. A single static partial wake lock is
 * shared: startServiceWithWakeLock acquires it before starting the service, and onHandleIntent
 * releases it once its work ends.
 */
package com.lorrebex.buy;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.lorrebex.account.CatchAccountPrefs;
import com.lorrebex.api.ApiClient;
import com.obnonor.notes.R;

import java.util.Random;

public class CatchBuyBaseIntentService extends IntentService {

    /**
     * Monitor that guards the lazy creation of the shared wake lock and its release.
     */
    private final static Object lock = CatchBuyBaseIntentService.class;
    private static final Random random = new Random();
    private static PowerManager.WakeLock wakeLock;

    public CatchBuyBaseIntentService() {
        super("CatchBuyBaseIntentService");
    }

    public CatchBuyBaseIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        try {
            final Context ctx = getApplicationContext();
            scheduleRetry(ctx, intent);
        } finally {

            // Runs in finally so the lock is released even if posting throws; the isHeld check
            // avoids releasing a lock that is not held, which throws.
            synchronized(lock) {
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
                else {
                    Log.e("CatchBuyBaseIntentService", "wakelock reference is null");
                }
            }
        }
    }

    private void scheduleRetry(Context ctx, Intent intent) {

        Intent alarmIntent = new Intent("com.lorrebex.buy.intent.POST_RETRY");
        PurchaseInfo purchaseInfo = PurchaseInfo.fromIntent(ctx, intent);
        final int okStatus = 1;
        final int needsAuth  = 2;
        final int kickBack = 8;
        int result;

        CatchAccountPrefs prefs = CatchAccountPrefs.getInstance(ctx);
        if (prefs.hasAuthToken()) {

            final ApiClient client = new ApiClient(ctx);
            client.setAuthToken(prefs.authToken);
            result = client.postPurchase(purchaseInfo);
            client.close();

            // Code 8 resets the account level to -1 and then falls through to the success path;
            // code 2 clears the token and goes on to schedule a retry, as does any other value.
            switch (result) {
                case kickBack: {
                    CatchAccountPrefs current = CatchAccountPrefs.getInstance(ctx);
                    current.accountLevel = -1;
                    current.save();
                }
                    // the purchase is reported as posted as well
                case okStatus:
                    final Intent postOk = new Intent("com.lorrebex.buy.intent.POST_OK", null, this, CatchBuyService.class);
                    PostBackoff.resetPostBackoff(ctx);
                    ctx.startService(PurchaseInfo.addToIntent(postOk, purchaseInfo));
                    // Returning here skips the retry alarm and leaves the backoff at its reset
                    // value.
                    return;
                case needsAuth:
                    CatchBuyPurchaseProcessor.showNotification(ctx, R.id.catchbuy_notification_needs_auth);
                    prefs.clearAuthToken();
                    break;
            }
        }
        else {
            CatchBuyPurchaseProcessor.showNotification(ctx, R.id.catchbuy_notification_needs_auth);
        }

        // exponential backoff pattern
        int retryDelayMs =  PostBackoff.getPostBackoff(ctx);
        // Waits between half and one and a half times the backoff: a backoff of 60000 gives 30000
        // to 89999 ms. nextInt needs the backoff to be positive.
        int jitter = (retryDelayMs / 2) + random.nextInt(retryDelayMs);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        alarmIntent = PurchaseInfo.addToIntent(alarmIntent, purchaseInfo);
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, alarmIntent, 0);
        // ELAPSED_REALTIME does not wake the device, so the retry fires only once it is awake.
        am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + jitter, pi);

        // A backoff of 2700000 still doubles to 5400000, so the last step can pass the one-hour
        // mark; after that the value stays fixed.
        if (retryDelayMs < 3600000) {
            PostBackoff.setPostBackoff(ctx, retryDelayMs * 2);
        }
    }

    /**
     * Acquires the shared partial wake lock and starts the service
     * described by the given intent.
     */
    public static void startServiceWithWakeLock(Context ctx, Intent intent) {

        synchronized(lock) {
            // this lock is released in onHandleIntent() method
            if (wakeLock == null) {
                PowerManager pm = (PowerManager)ctx.getSystemService(POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CATCHBUY_LIB");
            }
        }

        // Each call acquires the lock once, and each onHandleIntent run releases it once.
        wakeLock.acquire();
        ctx.startService(intent);
    }
}
