/*
 * Runs note sync as an IntentService, so intents are handled one at a time on a worker thread.
 * Static helpers check connectivity, sync preferences and account registration, then start the
 * service through startSyncService, which holds a shared partial wake lock that onDestroy
 * releases. Each intent refreshes the account, clears sync state on a change of user, claims
 * pending invites and runs the sync adapter, then broadcasts a finished state that may carry quota
 * or pro-type flags, with throttled toasts for background syncs. scheduleAutoSync and the
 * auth-error path build the same alarm PendingIntent, so one can cancel the other.
 */
package com.lorrebex.sync;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import com.lorrebex.account.AccountPrefs;
import com.lorrebex.api.LorreBexApiClient;
import com.lorrebex.buy.PostBackoff;
import com.crittercism.app.Crittercism;
import com.google.analytics.tracking.android.EasyTracker;
import com.obnonor.notes.NotesApplication;
import com.obnonor.notes.R;
import com.obnonor.notes.fragment.InviteClaimTask;
import com.obnonor.notes.preferences.NotePreferencesController;
import com.obnonor.notes.receiver.SyncHandler;
import com.obnonor.util.PreferenceUtils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.auth.AuthenticationException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncService extends IntentService {
    /**
     * Guards wakeLock, which startSyncService and onDestroy both read and change.
     */
    private static final ReentrantLock wakeLockMutex = new ReentrantLock();
    /**
     * Static so one lock spans service instances; it is created on first start and acquired only
     * when not held, so it holds at most one count and a single release frees it.
     */
    private static PowerManager.WakeLock wakeLock;
    private static final String LOGTAG = "CatchSync";

    /**
     * Read from preferences in onCreate; when off, debugLog prints nothing and getDebugTime
     * returns 0.
     */
    private boolean debugLogging = false;

    /**
     * Created in onHandleIntent with the stored auth token and set back to null at its end.
     */
    private LorreBexApiClient apiClient;
    private ConnectivityManager connectivityManager;
    private SharedPreferences prefs;
    private AccountPrefs account;

    // Handler for delayed sync state messages
    private Handler handler = new SyncStateHandler(this);
    // Toasts go through a handler of their own, so that dropping the state message (what 0) at
    // the end of a sync keeps them
    private Handler toastHandler = new Handler();

    /**
     * The name is given to the IntentService worker thread.
     */
    public SyncService() {
        super("CatchSync");
    }

    /**
     * Starts a local-change sync only when sync is enabled (default on), the account is
     * registered, a network is connected, and the policy is "any" (the default) or the network is
     * Wi-Fi; otherwise it does nothing.
     */
    public static void startSyncIfEnabled(Context context) {
        if (context == null) return;

        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if (prefs.getBoolean(NotePreferencesController.KEY_SYNC_ENABLED, true) && AccountPrefs.from(context).isRegistered()) {
            if (connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected() && ("any".equals(prefs.getString(NotePreferencesController.KEY_SYNC_POLICY, "any")) || connectivityManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI)) {
                Intent intent = new Intent(context, SyncService.class);
                intent.setAction("com.obnonor.intent.action.SYNC");
                intent.putExtra("com.obnonor.intent.extra.SYNC_ON_LOCAL_CHANGE", true);
                startSyncService(context, intent);
            }
        }
    }

    /**
     * Takes the wake lock before starting the service so the device stays awake until onDestroy
     * releases it; returns null for a null context or intent, otherwise whatever startService
     * returns.
     */
    public static ComponentName startSyncService(Context context, Intent intent) {
        if (context == null || intent == null) return null;

        wakeLockMutex.lock();
        try {
            if (wakeLock == null) {
                PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SyncService");
            }
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
                Log.d(LOGTAG, "wakelock acquired");
            }
        } finally {
            wakeLockMutex.unlock();
        }
        return context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        account = AccountPrefs.from(this);
        debugLogging = prefs.getBoolean("preferences_debug_logcat_sync", false);

        connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        // legacy auth tokens were stored like this: cookie_epass=tokenvalue; keep only the value
        try {
            String cookie = account.authToken;
            if (cookie != null && cookie.length() > 0 && cookie.startsWith("cookie_epass=")) {
                // A stored token such as cookie_epass=abc becomes abc and is saved; a bare prefix
                // with no value makes index 1 throw, which the catch logs, leaving the token as it
                // was.
                cookie = cookie.split("=")[1];
                account.authToken = cookie;
                account.savePreferences();
            }
        } catch ( Exception e ){
            Log.e(LOGTAG, "SyncService caught an exception reformatting legacy cookie_epass", e);
        }
    }

    /**
     * Once past the null check, the sync work sits in one try block, so its failures still reach
     * the finished-state broadcast, the syncing flag reset and the client close below.
     */
    @Override
    protected void onHandleIntent(Intent syncIntent) {
        if (syncIntent == null) {
            Log.e(LOGTAG, "service received a null Intent");
            return;
        }

        EasyTracker.getInstance().setContext(this);

        long debugStart = getDebugTime();
        // The action is checked before the extras, so a push intent logs as a push whatever extras
        // it carries.
        if ("com.obnonor.intent.action.SYNC_PUSH".equals(syncIntent.getAction())) {
            debugLog("SyncService starting [server push]");
        } else if (syncIntent.hasExtra("com.obnonor.intent.extra.SYNC_ON_LOCAL_CHANGE")) {
            debugLog("SyncService starting [local change]");
        } else if (syncIntent.hasExtra("com.obnonor.intent.extra.SYNC_USER_INITIATED")) {
            debugLog("SyncService starting [user-initiated]");
        } else if (syncIntent.hasExtra("com.obnonor.intent.extra.SYNC_ON_LAUNCH")) {
            debugLog("SyncService starting [app launch]");
        } else {
            debugLog("SyncService starting");
        }

        boolean quotaExceeded = false;
        boolean mediaTypeRejected = false;

        if (apiClient == null) {
            apiClient = new LorreBexApiClient(getApplicationContext());
            apiClient.setAuthToken(account.authToken);
        }

        // Skipped for sign-out, unregistered accounts or no connected network; the end broadcast
        // below is still sent and reports no quota or pro-type issue.
        if (!"com.obnonor.intent.action.SIGN_OUT".equals(syncIntent.getAction()) && account.isRegistered() && connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null &&  connectivityManager.getActiveNetworkInfo().isConnected()){
            try {
                // save the syncing state to shared prefs
                PreferenceUtils.putBooleanPreference(prefs, "sync_service_syncing", true);

                // broadcast a sync state intent
                Intent stateIntent = new Intent("com.obnonor.intent.action.SYNC_STATE");
                // Listeners get true here and false in the final broadcast, matching the
                // sync_service_syncing preference.
                stateIntent.putExtra("com.obnonor.intent.extra.SYNC_STATE", true);
                sendBroadcast(stateIntent);

                // send app version info to analytics
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                EasyTracker.getTracker().sendEvent( "Sync", "Start", pInfo.versionName, 0L );

                // update GCM registration
                NotesApplication.updateGcmRegistration(this);

                // refresh user info
                debugLog("refreshing user info");
                long debugRefreshTime = getDebugTime();
                int rc = AccountPrefs.refreshAccount(this);

                // 1 means success, 2 an authentication failure, anything else another problem
                if ( rc == 2 ) {
                    throw new AuthenticationException();
                } else if ( rc != 1 ) {
                    throw new Exception();
                }
                debugLog("refreshed user info in " + (getDebugTime() - debugRefreshTime) + "ms");

                // With no stored id, the default -1 differs from a real id, so the first sync also
                // clears state; the new id is saved only after clearing.
                if (account.userId != prefs.getLong("last_sync_user_id_v3", -1L)) {
                    // detected a change of user account, clear sync state to force full sync
                    clearSyncState(this);
                    PreferenceUtils.putLongPreference(prefs, "last_sync_user_id_v3", account.userId);
                }

                // check for any pending invite claims
                processPendingStreamInvites();

                // sync
                if (!syncIntent.getBooleanExtra("com.obnonor.intent.extra.SYNC_USER_INFO_ONLY", false)) {
                    // The enabled flag and network policy gate only the adapter run; the account
                    // refresh and invite claims above happen regardless.
                    boolean shouldSync = prefs.getBoolean(NotePreferencesController.KEY_SYNC_ENABLED, true) && ("any".equals(prefs.getString(NotePreferencesController.KEY_SYNC_POLICY, "any")) || connectivityManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI);

                    if (shouldSync) {
                        // Message 0 reaches the state handler only if the sync outlasts 15
                        // seconds, because the end of this method removes it.
                        handler.sendEmptyMessageDelayed(0, 15000);
                        CatchSyncAdapter adapter = new CatchSyncAdapter(this, apiClient, false);
                        adapter.onPerformSync(null, null, null, null, null);
                        // Recorded once the adapter returns and before the post-sync refresh, so a
                        // failing refresh still leaves this time set.
                        PreferenceUtils.putLongPreference(prefs, "last_sync_time_v3", System.currentTimeMillis());
                        if (adapter.mediaUploaded || adapter.quotaExceeded) {
                            // confirm user info after syncing media
                            debugLog("refreshing user info post-sync");
                            debugRefreshTime = getDebugTime();
                            int postSyncRc = AccountPrefs.refreshAccount(this);
                            // Same codes as the first refresh: 2 leads to the auth handling, and
                            // any other value but 1 goes to the generic catch.
                            if (postSyncRc != 1) {
                                if ( postSyncRc == 2 ) {
                                    throw new AuthenticationException();
                                } else {
                                    throw new Exception();
                                }
                            }
                            debugLog("refreshed user info in " + (getDebugTime() - debugRefreshTime) + "ms");
                        }
                        // Assigned only after the post-sync refresh succeeds, so if that refresh
                        // throws, both flags stay false for the end broadcast.
                        quotaExceeded = adapter.quotaExceeded;
                        mediaTypeRejected = adapter.mediaTypeRejected;
                    }
                }
            } catch ( AuthenticationException e ){
                if ("com.obnonor.intent.action.SYNC_SCHEDULED".equals(syncIntent.getAction()) || "com.obnonor.intent.action.SYNC_PUSH".equals(syncIntent.getAction())) {
                    // scheduled/push sync has received an auth error, cancel the sync schedule and flag that reauthentication is required
                    AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                    Intent cancelIntent = new Intent(this, SyncHandler.class);
                    cancelIntent.setAction("com.obnonor.intent.action.AUTO_SYNC");
                    // Same class, action, request code 0 and flag as scheduleAutoSync, so this
                    // PendingIntent matches the scheduled alarm and the cancel stops it.
                    PendingIntent cancelSchedulePendingIntent = PendingIntent.getBroadcast(this, 0, cancelIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                    Log.i(LOGTAG, "canceling scheduled sync due to authentication error");
                    alarmManager.cancel(cancelSchedulePendingIntent);
                    PreferenceUtils.putBooleanPreference(prefs, "preferences_reauth_required", true);
                } else {
                    // otherwise send the user to the auth flow
                    Intent authIntent = new Intent("com.obnonor.notes.NotePreferences.REAUTHENTICATE");
                    // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
                    authIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(authIntent);
                }
            } catch (Exception e) {
                // Any other failure, including the generic exception for a refresh code other than
                // 1 or 2, is logged here and the method goes on to the end broadcast.
                Log.e(LOGTAG, "SyncService caught an exception", e);
                Crittercism.a(e);
            }
        }

        // Built for every intent that passed the null check; SYNC_MODE echoes the request's
        // action, which may be null.
        Intent stateIntent = new Intent("com.obnonor.intent.action.SYNC_STATE");
        stateIntent.putExtra("com.obnonor.intent.extra.SYNC_MODE", syncIntent.getAction());
        stateIntent.putExtra("com.obnonor.intent.extra.SYNC_STATE", false);
        // Over-quota takes precedence: the pro-type branch runs only when the quota was not
        // exceeded.
        if (quotaExceeded) {
            // The flag goes into the broadcast only for user-initiated requests, and the toast
            // only for local-change or launch requests; an intent carrying both kinds of extra
            // gets both.
            if (syncIntent.hasExtra("com.obnonor.intent.extra.SYNC_USER_INITIATED")) {
                stateIntent.putExtra("com.obnonor.intent.extra.SYNC_OVER_QUOTA", quotaExceeded);
            }
            if (syncIntent.hasExtra("com.obnonor.intent.extra.SYNC_ON_LOCAL_CHANGE") || syncIntent.hasExtra("com.obnonor.intent.extra.SYNC_ON_LAUNCH")) {
                boolean showToast = false;
                long currentTime = System.currentTimeMillis();
                long nextNotificationTime = prefs.getLong("next_over_quota_toast", 0);
                // At most one toast a day: a toast at time T stores T plus 86,400,000 ms, so a
                // sync an hour later stays silent and the first sync after T plus a day shows it
                // again; 0 means none has been shown yet.
                if (nextNotificationTime == 0 || currentTime > nextNotificationTime) {
                    showToast = true;
                    PreferenceUtils.putLongPreference(prefs, "next_over_quota_toast", currentTime + DateUtils.DAY_IN_MILLIS);
                }

                if (showToast) {
                    // Free accounts get the message that names the upgrade option; other accounts
                    // get the pro-level message.
                    String toastText = account.isFreeLevel() ?
                            getString(R.string.over_quota_toast_message, getString(R.string.noteprefs_go_pro_title)) :
                            getString(R.string.over_quota_pro_toast_message);
                    // Posted to toastHandler so the toast is shown on the thread that built the
                    // service rather than on this worker thread.
                    toastHandler.post(new ToastRunnable(this, toastText, Toast.LENGTH_LONG));
                }
            }
        } else if (mediaTypeRejected && account.isFreeLevel()) {
            // Rejected media types matter only for free accounts; the flag and toast follow the
            // same trigger rules and daily throttle as over-quota, under their own preference key.
            if (syncIntent.hasExtra("com.obnonor.intent.extra.SYNC_USER_INITIATED")) {
                stateIntent.putExtra("com.obnonor.intent.extra.SYNC_PRO_TYPES", mediaTypeRejected);
            }
            if (syncIntent.hasExtra("com.obnonor.intent.extra.SYNC_ON_LOCAL_CHANGE") || syncIntent.hasExtra("com.obnonor.intent.extra.SYNC_ON_LAUNCH")) {
                boolean showToast = false;
                long currentTime = System.currentTimeMillis();
                long nextNotificationTime = prefs.getLong("next_pro_types_toast", 0);
                if (nextNotificationTime == 0 || currentTime > nextNotificationTime) {
                    showToast = true;
                    PreferenceUtils.putLongPreference(prefs, "next_pro_types_toast", currentTime + DateUtils.DAY_IN_MILLIS);
                }

                if (showToast) {
                    String toastText = getString(R.string.pro_types_toast_message, getString(R.string.noteprefs_go_pro_title));
                    toastHandler.post(new ToastRunnable(this, toastText, Toast.LENGTH_LONG));
                }
            }

            // Sent for every such sync, whether or not a toast was shown.
            EasyTracker.getTracker().sendEvent("Sync", "FreeUserWithProTypes", "", 0l );
        }

        PreferenceUtils.putBooleanPreference(prefs, "sync_service_syncing", false);
        sendBroadcast(stateIntent);
        // Cancels message 0 if it has not fired yet.
        handler.removeMessages(0);

        // Closed and cleared so the next intent builds a client with the token stored at that
        // time.
        apiClient.close();
        apiClient = null;

        debugLog("SyncService terminating after " + (getDebugTime() - debugStart) + "ms");
    }

    /**
     * IntentService stops itself once its queue is empty, so this runs after the last queued
     * intent and frees the lock taken in startSyncService.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        wakeLockMutex.lock();
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                Log.d(LOGTAG, "wakelock released");
            }
        } finally {
            wakeLockMutex.unlock();
        }
    }

    /**
     * Started only; binding gives no interface.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Claims each invite stored as a JSON array of objects with id and claim_token, waiting up to
     * 30 seconds per claim, so n invites can hold up this sync for up to n times 30 seconds. The
     * list is removed afterwards whatever the outcome, so failed or unparsed claims are not
     * retried here.
     */
    private void processPendingStreamInvites() {
        long debugStart = getDebugTime();
        String claimsJson = prefs.getString("pending_stream_invites", null);
        if (claimsJson != null) {
            try {
                JSONArray jsonArray = new JSONArray(claimsJson);
                debugLog("processing " + jsonArray.length() + " pending stream invite claims");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if (jsonObject != null) {
                        // getString throws JSONException when a key is missing, which ends the
                        // whole loop through the outer catch, and later entries are skipped.
                        String uuid = jsonObject.getString("id");
                        String token = jsonObject.getString("claim_token");
                        if (uuid != null && token != null) {
                            InviteClaimTask docInviteTask = new InviteClaimTask(this, true);
                            docInviteTask.execute(uuid, token);
                            try {
                                // A timeout or failed claim is logged and the loop moves on to the
                                // next invite.
                                docInviteTask.get(30L, TimeUnit.SECONDS);
                                debugLog("processed claim for invite " + uuid);
                            } catch (Exception e) {
                                debugLog("failed to process claim for invite " + uuid);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                debugLog("caught a JSONException processing pending stream invite claims");
            }

            // clear the pending invite list
            PreferenceUtils.removePreference(prefs, "pending_stream_invites");

            debugLog("processed all pending claims in " + (getDebugTime() - debugStart) + "ms");
        }
    }

    /**
     * Same conditions as startSyncIfEnabled: connected network, registered account, sync enabled
     * (default on), and policy "any" or Wi-Fi; false for a null context.
     */
    public static boolean isSyncAllowed(Context context) {
        if (context == null) {
            return false;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        AccountPrefs account = AccountPrefs.from(context);

        return (connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected() && account.isRegistered() && prefs.getBoolean(NotePreferencesController.KEY_SYNC_ENABLED, true) && ("any".equals(prefs.getString(NotePreferencesController.KEY_SYNC_POLICY, "any")) || connectivityManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI));
    }

    /**
     * Like isSyncAllowed but ignores the sync-enabled preference, so it reports whether a sync
     * could run if the user turned sync on.
     */
    public static boolean isSyncPossible(Context context) {
        if (context == null) {
            return false;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        AccountPrefs account = AccountPrefs.from(context);

        // A missing preference store is read as the "any" policy.
        String syncPolicy = (prefs == null) ? "any" : prefs.getString(NotePreferencesController.KEY_SYNC_POLICY, "any");

        return (connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected() && account != null && account.isRegistered() && ("any".equals(syncPolicy) || connectivityManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI));
    }

    /**
     * True when a sync may run now (see isSyncAllowed).
     */
    public static boolean canSync(Context context) {
        return isSyncAllowed(context);
    }

    /**
     * Starts a sync of local changes when sync is enabled (see startSyncIfEnabled).
     */
    public static void requestSync(Context context) {
        startSyncIfEnabled(context);
    }

    // Sets or cancel scheduled syncing. Use a negative or zero value to cancel syncing.
    public static void scheduleAutoSync(Context context, long interval) {
        if (context == null) return;

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, SyncHandler.class);
        intent.setAction("com.obnonor.intent.action.AUTO_SYNC");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // For an interval of 3,600,000 ms the first alarm fires about an hour from now and then
        // roughly hourly; RTC_WAKEUP wakes the device for it.
        if (interval > 0) {
            // first run one interval from now
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval, pendingIntent);
        } else {
            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * Trigger a sync when the user signs in.
     */
    public static void onSignIn(Context context) {
        // The sync starts only when allowed; onHandleIntent does not check the SYNC_ON_SIGNIN
        // extra, so it logs a plain start. The steps below run either way.
        if (isSyncAllowed(context)) {
            Intent serviceIntent = new Intent("com.obnonor.intent.action.SYNC", null, context, SyncService.class);
            serviceIntent.putExtra("com.obnonor.intent.extra.SYNC_ON_SIGNIN", true);
            SyncService.startSyncService(context, serviceIntent);
        }

        NotesApplication.updateGcmRegistration(context);
        PostBackoff.resetPostBackoff(context);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        PreferenceUtils.putLongPreference(prefs, "preferences_account_reminder_timestamp", -1L);
    }

    private void debugLog(String message) {
        if (debugLogging) {
            Log.d(LOGTAG, message);
        }
    }

    /**
     * With logging off every timestamp is 0, so computed durations are 0, and debugLog does not
     * print them anyway.
     */
    private long getDebugTime() {
        return debugLogging ? System.currentTimeMillis() : 0;
    }

    /**
     * Removes the stored sync progress and last sync time; the user id key is kept, and
     * onHandleIntent saves the new id right after calling this.
     */
    public static void clearSyncState(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // clear local sync state
        editor.remove("last_stream_sync_v3");
        editor.remove("current_sync_next_sma_v3");
        editor.remove("current_sync_offset_v3");
        editor.remove("current_sync_code_yellow_v3");
        editor.remove("last_sync_time_v3");
        PreferenceUtils.commitEditor(editor);
    }
}
