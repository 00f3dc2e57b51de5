/*
 * Runs purchase intents one at a time on the IntentService worker thread. Each intent is rebuilt
 * into a purchase and posted to the LorreBex API for verification. The purchase is then either
 * settled or scheduled for retry by a broadcast alarm whose delay grows through PostBackoff.
 * Callers go through startProcessing, which takes a process-wide partial wake lock before starting
 * the service; onDestroy releases it once all intents are handled. Verified space SKUs collect in
 * pendingPurchases and are passed to the billingService object, either when
 * PurchaseQueueListener's a method is called or at once if the a(listener) call throws
 * IllegalStateException.
 */
package com.lorrebex.buy;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.a.c.a.f;
import com.a.c.a.g;
import com.a.c.a.p;
import com.lorrebex.account.AccountPrefs;
import com.lorrebex.account.AccountRefreshTask;
import com.lorrebex.api.LorreBexApiClient;
import com.crittercism.app.Crittercism;
import com.obnonor.notes.Notes;
import com.obnonor.notes.R;

import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CatchBuyPurchaseProcessor extends IntentService {
    /**
     * The class object is the monitor, so startProcessing and every service instance create,
     * acquire and release the static wake lock under one lock.
     */
    private static final Object wakeLockLock = CatchBuyPurchaseProcessor.class;
    /**
     * Shared source of the random jitter added to each retry delay.
     */
    private static final Random random = new Random();

    /**
     * Created on the first startProcessing call and kept for the process. It is acquired only when
     * not already held, so at most one acquisition is outstanding and the single release in
     * onDestroy frees it.
     */
    private static WakeLock wakeLock;


    /**
     * Verified spaces_1 and spaces_4 purchases, added only by processPurchase and removed only by
     * drainPendingPurchases.
     */
    private ConcurrentLinkedQueue pendingPurchases = new ConcurrentLinkedQueue();

    /**
     * Created only when purchases are pending and kept for later intents handled by the same
     * instance; onDestroy calls its a() and clears it.
     */
    private g billingService;

    public CatchBuyPurchaseProcessor() {
        super("CatchBuyPurchaseProcessor");
    }

    @Override
    public void onDestroy() {
        // IntentService destroys itself after its last queued intent, so the wake lock from
        // startProcessing is dropped here. The isHeld check avoids releasing an unheld lock, which
        // throws.
        super.onDestroy();
        synchronized (wakeLockLock) {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        if (billingService != null) {
            try {
                billingService.a();
            } catch (IllegalArgumentException iae) {
                //already disconnected
            }
            billingService = null;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) { 
    	// Any failure here, including the JSONException declared by extractPurchase, is reported
    	// to Crittercism and still lets the queue step below run.
    	try {
        processPurchase(PurchaseUtils.extractPurchase(this, intent));
    	} catch (Exception e) {
    		Crittercism.logHandledException(e);
    	}

        // Only verified space purchases enter the queue, so other SKUs never cause billingService
        // to be created.
        if (!pendingPurchases.isEmpty()) {
            if (billingService == null) {
                billingService = new g(this, BillingPublicKey.getPublicKey());

            }
            try {
                // PurchaseQueueListener drains the queue when its a(n) is called, whatever result
                // it receives.
                billingService.a(new PurchaseQueueListener(this));
            } catch (IllegalStateException alreadySetUp) {
                //helper is already set up, consume directly
                drainPendingPurchases();
            }
        }

    }

    /**
     * Posts the purchase for verification and acts on the integer code the client returns. Codes 1
     * and 8 return without a retry. Code 2, any other code, a null purchase or a signed-out user
     * all fall through to scheduling a retry alarm.
     */
    private void processPurchase(p purchase) {
        AccountPrefs prefs = AccountPrefs.from(this);
        //only verify a purchase while the user is signed in
        if (purchase != null && prefs.isRegistered()) {

            int feedback;
            LorreBexApiClient client = null;
            String sku = purchase.d();

            // The client is closed in finally even when verification throws; the exception then
            // leaves this method before the retry code, and onHandleIntent only reports it.
            try {
                client = new LorreBexApiClient(this);
                client.setAuthToken(prefs.authToken);
                feedback = client.verifyGooglePurchase(purchase);
            } finally {
                if (client != null) {
                    client.close();
                }
            }

            switch (feedback) {
                // Verified: only space SKUs are queued for consuming, the account is refreshed,
                // the sign-in notification is removed and the backoff goes back to 3000 ms.
                case 1:
                {
                    if ("spaces_1".equals(sku) || "spaces_4".equals(sku)) {
                        //queue space purchases to be marked as consumed
                        pendingPurchases.add(purchase);
                    }
                    AccountRefreshTask task = new AccountRefreshTask(this);
                    task.execute();
                    cancelNotification(R.id.catchbuy_notification_needs_auth);
                    PostBackoff.resetPostBackoff(this);
                    return;
                }
                case 2:
                {
                    // Shows the sign-in notification and resets the account prefs, then leaves the
                    // switch so a retry is still scheduled.
                    showNotification(this, R.id.catchbuy_notification_needs_auth);
                    //reset prefs
                    prefs.reset();
                    break;
                }
                case 8: {
                    // Clears the pending account level for subscription SKUs and resets the
                    // backoff without scheduling any retry.
                    if ("pro".equals(sku) || "pro_yearly".equals(sku) || "premier".equals(sku)) {
                        //pro upgrade was pending, it no longer is
                        prefs.accountLevelPending = -1;
                        prefs.savePreferences();
                    }
                    //reset backoff
                    PostBackoff.resetPostBackoff(this);
                    return;
                }
            }
        } else {
            //not signed in
            showNotification(this, R.id.catchbuy_notification_needs_auth);
        }
        //post failed, schedule for retry
        int curr = PostBackoff.getPostBackoff(this);
        // Example: with curr 3000 the delay is 1500 plus 0 to 2999, so 1500 to 4499 ms.
        int delay = curr/2 + random.nextInt(curr);

        PendingIntent pi = PendingIntent.getBroadcast(this, 0,
                PurchaseUtils.putPurchaseExtras(new Intent("com.lorrebex.buy.intent.POST_RETRY"), purchase),
                0);
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME counts time since boot, including sleep, but does not wake the device,
        // so a retry that falls due during sleep fires on the next wake.
        mgr.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delay, pi);
        // Doubling runs 3000, 6000, 12000 and so on up to 3072000 ms. That value is still below
        // 3600000, so it doubles once more to 6144000 and then stays there until reset.
        if (curr < AlarmManager.INTERVAL_HOUR) {
            PostBackoff.setPostBackoff(this, curr*2);
        }
    }

    /**
     * Polls until the queue is empty and passes each purchase to billingService.a(p). Whether or
     * not that call throws, the matching otpSpace pending flag is cleared. If billingService is
     * null, polled purchases are dropped without the call. Called by PurchaseQueueListener or
     * directly from onHandleIntent.
     */
    final void drainPendingPurchases() {
        // A do-while, so an empty queue costs one poll that returns null and then stops.
        do {
            final p mine = (p) pendingPurchases.poll();
            if (mine != null && billingService != null) {
                try {
                    billingService.a(mine);
                } catch (f ire) {
                    Log.e(getString(R.string.app_name), "failed to consume " + mine.d() + ": " + ire.a());
                    Crittercism.logHandledException(ire);
                } catch (Exception ire) {
                    Log.e(getString(R.string.app_name), "failed to consume " + mine.d(), ire);
                    Crittercism.logHandledException(ire);
                }
                if ("spaces_1".equals(mine.d())) {
                    AccountPrefs prefs = AccountPrefs.from(this);
                    prefs.otpSpaceSinglePending = false;
                    prefs.savePreferences();
                } else if ("spaces_4".equals(mine.d())) {
                    AccountPrefs prefs = AccountPrefs.from(this);
                    prefs.otpSpaceMultiplePending = false;
                    prefs.savePreferences();
                }
            }
        } while (!pendingPurchases.isEmpty());
    }
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    static void showNotification(Context ctx, int note) {
        Notification notification = null;
        if (note == R.id.catchbuy_notification_needs_auth) {
            PendingIntent pendingIntent;
            // From Honeycomb on, two activities start so Back from sign-in lands on a fresh Notes
            // task; older versions get the sign-in intent alone. FLAG_CANCEL_CURRENT replaces any
            // earlier matching PendingIntent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                pendingIntent = PendingIntent.getActivities(ctx, 0, buildSignInIntents(ctx), PendingIntent.FLAG_CANCEL_CURRENT);
            } else {
                pendingIntent = PendingIntent.getActivity(ctx, 0,
                        new Intent("com.lorrebex.signin.SignInActivity.action.SLIDESHOW"), PendingIntent.FLAG_CANCEL_CURRENT);
            }

            // Auto-cancel dismisses it when tapped; DEFAULT_ALL turns on the default sound,
            // vibration and lights.
            notification = new NotificationCompat.Builder(ctx).setWhen(System.currentTimeMillis())
                    .setContentTitle(ctx.getString(R.string.catchbuy_notification_needs_auth_title))
                    .setContentText(ctx.getString(R.string.catchbuy_notification_needs_auth_content))
                    .setSmallIcon(R.drawable.ic_stat_new_activity)
                    .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(),
                            R.drawable.ic_launcher))
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL).build();
        }
        if (notification != null) {
            ((NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE)).notify(note, notification);
        }
    }

    private void cancelNotification(int note) {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(note);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static Intent[] buildSignInIntents(Context ctx) {
        final Intent[] intents = new Intent[2];
        intents[0] = Intent.makeRestartActivityTask(new ComponentName(ctx, Notes.class));
        intents[0].putExtra("com.obnonor.notes.Notes.extra.INTERNAL_LAUNCH", true);
        intents[1] = new Intent("com.lorrebex.signin.SignInActivity.action.SLIDESHOW");
        return intents;
    }


    /**
     * Callers in this package start the service here. The wake lock is taken before startService
     * so the CPU stays awake until onDestroy releases it. A null context does nothing and takes no
     * lock.
     */
    public static void startProcessing(Context ctx, Intent intent) {
        if (ctx != null) {
            synchronized (wakeLockLock) {
                if (wakeLock == null) {
                    wakeLock = ((PowerManager)ctx.getSystemService(POWER_SERVICE)).newWakeLock(
                            PowerManager.PARTIAL_WAKE_LOCK, "CATCHBUY_LIB");
                }
                if (!wakeLock.isHeld()) {
                    wakeLock.acquire();
                }
            }
            ctx.startService(intent);
        }
    }
}
