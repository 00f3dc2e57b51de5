package com.lorrebex.sync.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lorrebex.api.ApiErrors;
import com.lorrebex.api.CatchObject;
import com.lorrebex.api.CatchStream;
import com.lorrebex.sync.CatchSyncAdapter;
import com.obnonor.notes.preferences.NotePreferencesController;
import com.obnonor.notes.provider.MediaContract;
import com.obnonor.util.BitmapUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Queues downloads of note attachments on a priority thread pool. A single,
 * app-wide instance of this class is kept.
 *
 */
public class MediaDownloader {
    /**
     * volatile is required by the double-checked locking in getInstance.
     */
    private static volatile MediaDownloader instance;
    static final ReentrantLock lock = new ReentrantLock();
    /**
     * Static, but assigned in the constructor, so acquireWakeLock and releaseWakeLock work only
     * after an instance exists.
     */
    static PowerManager.WakeLock wakeLock;
    Context context;

    Executor executor;
    private PriorityBlockingQueue queue;
    /**
     * An entry can vanish once its key string is no longer strongly referenced. A later lockFor
     * with an equal key then creates a new lock.
     */
    private final Map keyLocks = new WeakHashMap();

    private String baseUrl;
    private static String accountId;

    /**
     * Maps cache key to task. Guarded by synchronizing on the map itself.
     */
    Map pending;

    Handler handler;

    /**
     * Static flags, overwritten by the constructor from preferences.
     */
    public static boolean loggingSync = false;
    public static boolean loggingApi  = false;

    /**
     * Returns a single, app-scoped instance of the class; creating and starting
     * the download thread pool on instantiation.
     *
     * @param context used to create the instance
     * @return the downloader
     */
    public static MediaDownloader getInstance(Context context) {
        // Double-checked locking. The context matters only on the first call.
        if (instance == null) {
            synchronized (MediaDownloader.class) {
                if (instance == null) {
                    instance = new MediaDownloader(context);
                    logEvent("instantiated");
                }
            }
        }
        return instance;
    }

    /**
     * Constructor.  Instantiates the download thread pool.
     * @param context used for preferences, the wake lock and the content resolver
     */
    protected MediaDownloader(Context context) {
        super();
        this.pending = new HashMap();
        this.context = context.getApplicationContext();
        this.queue = new PriorityBlockingQueue();
        // Core equals max and the queue is unbounded, so exactly 3 threads run below normal
        // priority. The priority queue orders its elements by their natural ordering, so they must
        // be Comparable.
        this.executor = new PriorityExecutor(3, 3, 60, TimeUnit.SECONDS, queue, new DownloadThreadFactory(Thread.NORM_PRIORITY - 1));

        // flags for logging
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.loggingSync   = prefs.getBoolean("preferences_debug_logcat_sync", false);
        this.loggingApi    = prefs.getBoolean("preferences_debug_logcat_api", false);

        // base url
        baseUrl = "https://api.acme.example";
        // The server host is taken from preferences only when the server option is shown.
        if(prefs.getBoolean("preferences_show_server_option", false)) {
            baseUrl = "https://" +
                    prefs.getString(NotePreferencesController.KEY_SERVER, "api.acme.example");
        }

        // wakelock
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Wake locks are reference counted by default, so each acquire needs a matching release.
        this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AcmeDownloader");

        // start the looper thread whose handler receives enqueue requests.
        new LooperThread(this).start();

        // ensure there's a handler when this method escapes.
        synchronized(this) {
            // Waits in 100 ms slices until LooperThread sets the handler and notifies. An
            // interrupt ends the wait early.
            try {
                while (this.handler == null) {
                    this.wait(100);
                }
            } catch (InterruptedException ex) {
                // stop waiting
            }
        }
    }

    /**
     * Acquires a pseudo-lock on the wake-lock.
     */
    protected static void acquireWakeLock() {
        // The lock makes the isHeld check and the acquire one step, so "acquired" logs only on the
        // first hold.
        lock.lock();
        try {
            boolean wasHeld = wakeLock.isHeld();
            wakeLock.acquire();
            if (!wasHeld) {
                logEvent("wakelock acquired");
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Releases the pseudo-lock on the wake-lock.
     */
    protected static void releaseWakeLock() {
        lock.lock();
        try {
            // The isHeld guard avoids releasing a reference-counted lock with a zero count, which
            // throws.
            if (wakeLock.isHeld()) {
                wakeLock.release();
                if (!wakeLock.isHeld()) {
                    logEvent("wakelock released");
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Posts a {@link DownloadTask} to the looper thread, which hands it to
     * the downloads thread pool.
     * @param task to execute
     */
    public void enqueue(DownloadTask task) {
        // Null tasks or tasks without an item are dropped. The handler runs EnqueueTask on the
        // looper thread.
        if (task == null || task.item == null) {
            return;
        }
        handler.post(new EnqueueTask(this, task));
    }

    /**
     * Enqueues a Collection of download tasks.
     *
     * @param tasks the tasks to enqueue
     */
    public void enqueueAll(List tasks) {
        Iterator itr = tasks.iterator();
        while(itr.hasNext()) {
            DownloadTask task = (DownloadTask) itr.next();
            enqueue(task);
        }
    }

    /**
     * Adds a {@link DownloadTask} onto the downloads thread pool after the
     * given delay; a non-positive delay enqueues it right away.
     * @param task to execute
     */
    public void enqueueDelayed(DownloadTask task, long delay, TimeUnit unit) {
        if (task == null || task.item == null) {
            return;
        }
        // A zero or negative delay goes straight through enqueue.
        if (delay <= 0) {
            enqueue(task);
        } else {
            handler.postDelayed(new DelayedEnqueueTask(this, task), unit.toMillis(delay));
        }
    }

    /**
     * Checks the pending tasks to see if the resource is already queued up.
     * If the new task has a lower priority than the queued one, the new task
     * takes the queued task's priority.
     *
     * @param task the task to check
     * @return true if the request is already in the queue (the task could've
     *            previously been dispatched to the executor)
     */

    boolean isAlreadyQueued(DownloadTask task) {
        // Checks pending, which also holds tasks already handed to the executor. The caller
        // holds pending's monitor.
        if (task == null || task.item == null) {
            return false;
        }
        boolean isQueued = false;
        DownloadTask other = (DownloadTask) pending.get(task.getCacheKey());
        if (other != null) {
            // A lower ordinal is a higher priority. A NORMAL (1) request meeting a queued HIGH (0)
            // one takes HIGH.
            if (task.item.priority.ordinal() > other.item.priority.ordinal()) {
                task.item.filenameLock.lock();
                try {
                    task.item.priority = other.item.priority;
                } finally {
                    task.item.filenameLock.unlock();
                }
                logItem("reprioritized", other.item);
            } else {
                logItem("already queued", other.item);
            }
            isQueued = true;
        }
        return isQueued;
    }

    /**
     * Returns the account id, looked up once and then cached.
     * @return the account id
     */
    public String getAccountId() {
        // Static and shared with getAccountIdFor. It is looked up once per process, and nothing
        // here clears it.
        if (accountId == null) {
            accountId = ApiErrors.getAccountId(context);
        }
        return accountId;
    }

    /**
     * Returns the account id, looked up once and then cached.
     * @return the account id
     */
    public static String getAccountIdFor(Context context) {
        if (accountId == null) {
            accountId = ApiErrors.getAccountId(context);
        }
        return accountId;
    }

    /**
     * Removes the entry only when it is this same task, so a newer task under the same key stays.
     */
    void removePending(DownloadTask item) {
        if (item == null) {
            return;
        }
        synchronized(pending) {
            String key = item.getCacheKey();
            if (pending.get(key) == item) {
                pending.remove(key);
            }
        }
    }

    /**
     * Enumerates the local media table and enqueues requests for the
     * resources that are missing from the media directory. Requests are
     * created with {@link DownloadPriority#NORMAL}.
     */
    public void queueMissingMedia() {
        // Runs a content query and file checks, so it refuses the main thread.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            throw new IllegalStateException("shan't run from UI thread!");
        }
        if (!isMediaDirWritable()) {
            logSync("skipping check for needed media downloads; media storage " +
                            "directory not currently writable");
            return;
        }
        logSync("checking for attachment data that needs to be fetched");
        List downloads = new ArrayList<DownloadTask>();
        int model = BitmapUtils.getScreenLayoutBits(context);
        Cursor cursor = context.getContentResolver().query(
                MediaContract.MEDIA_URI,
                mediaColumns,
                null,
                null,
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {

                int id = cursor.getColumnIndex("_id");
                int mediaApiId = cursor.getColumnIndex("media_api_id");
                int image_thumb = cursor.getColumnIndex("image_thumb");
                int image_medium = cursor.getColumnIndex("image_medium");
                int image_large = cursor.getColumnIndex("image_large");
                int media_original = cursor.getColumnIndex("media_original");
                int mime_type = cursor.getColumnIndex("media_mime_type");

                // Reset for each row at the top of the loop.
                boolean getSmall = false;
                boolean getMedium = false;
                boolean getLarge = false;
                boolean getOriginal = false;

                do {
                    long localId = cursor.getLong(id);
                    String apiId = cursor.getString(mediaApiId);
                    String imageThumb = cursor.getString(image_thumb);
                    String imageMedium = cursor.getString(image_medium);
                    String imageLarge = cursor.getString(image_large);
                    String imageOriginal = cursor.getString(media_original);
                    String mimeType = cursor.getString(mime_type);
                    // continue jumps to moveToNext, so rows without a mime type are skipped.
                    if (mimeType == null) continue;

                    // images need thumb, medium and either large or original; other types need the original
                    getSmall = false;
                    getMedium = false;
                    getLarge = false;
                    getOriginal = false;
                    if (mimeType.startsWith("image/")) {
                        if (imageThumb == null || imageThumb.length() == 0 ||
                                CatchSyncAdapter.isMissingFile(imageThumb)) {
                            getSmall = true;
                        }
                        if (imageMedium == null || imageMedium.length() == 0 ||
                                CatchSyncAdapter.isMissingFile(imageMedium)) {
                            getMedium = true;
                        }
                        // Device class 2 or lower fetches the large image. Higher classes fetch
                        // the original.
                        if (model <= 2) {
                            if (imageLarge == null || imageLarge.length() == 0 ||
                                    CatchSyncAdapter.isMissingFile(imageLarge)) {
                                getLarge = true;
                            }
                        } else {
                            if (imageOriginal== null || imageOriginal.length() == 0 ||
                                    CatchSyncAdapter.isMissingFile(imageOriginal)) {
                                getOriginal = true;
                            }
                        }
                    } else {
                        if (imageOriginal== null || imageOriginal.length() == 0 ||
                                CatchSyncAdapter.isMissingFile(imageOriginal)) {
                            getOriginal = true;
                        }
                    }
                    if (getSmall || getMedium || getLarge || getOriginal) {
                        CatchObject object = CatchSyncAdapter.loadObject(context, localId);
                        // A missing object or stream, or an api id of "-1" on the object, stream
                        // or media, skips the row.
                        if (object == null || "-1".equals(object.apiId)) {
                            continue;
                        }
                        CatchStream stream = CatchSyncAdapter.findStreamForNote(context, object.localId);
                        if (stream == null || "-1".equals(stream.apiId) || "-1".equals(apiId)) {
                            continue;
                        }
                        DownloaderItem item;
                        // Each missing size gets its own item and task. For example, an image
                        // missing its thumb and medium yields two tasks.
                        if (getSmall) {
                            item = new DownloaderItem(context, stream.apiId, apiId);
                            item.setImageSize(MediaSize.SMALL);
                            item.setPriority(DownloadPriority.NORMAL);
                            downloads.add(new DownloadTask(this, item));
                        }
                        if (getMedium) {
                            item = new DownloaderItem(context, stream.apiId, apiId);
                            item.setImageSize(MediaSize.MEDIUM);
                            item.setPriority(DownloadPriority.NORMAL);
                            downloads.add(new DownloadTask(this, item));
                        }
                        if (getLarge) {
                            item = new DownloaderItem(context, stream.apiId, apiId);
                            item.setImageSize(MediaSize.LARGE);
                            item.setPriority(DownloadPriority.NORMAL);
                            downloads.add(new DownloadTask(this, item));
                        }
                        if (getOriginal) {
                            item = new DownloaderItem(context, stream.apiId, apiId);
                            item.setImageSize(MediaSize.ORIGINAL);
                            item.setPriority(DownloadPriority.NORMAL);
                            downloads.add(new DownloadTask(this, item));
                        }
                    }
                } while(cursor.moveToNext());

            }
            cursor.close();
        }
        // Enqueued after the cursor is closed. An empty list does nothing.
        enqueueAll(downloads);
    }

    /**
     * Synchronized on the instance, so two threads asking for the same key get one lock.
     */
    synchronized ReentrantLock lockFor(String key) {
        ReentrantLock lock = (ReentrantLock) keyLocks.get(key);
        if (lock == null) {
            lock = new ReentrantLock();
            keyLocks.put(key, lock);
        }
        return lock;
    }

    public String getBaseUrl() {
        return this.baseUrl;
    }

    static void logEvent(String msg) {
    }

    static void logItem(String msg, DownloaderItem item) {
    }


    static void logSync(String msg) {
        if (loggingSync) Log.d("AcmeSync", msg);
    }
    static void logApi(String msg) {
        if (loggingApi) Log.d("AcmeAPI", msg);
    }
    static void logError(String msg) {
        Log.e("AcmeDownloader", msg);
    }


    static final String[] mediaColumns = {
            "_id",
            "media_api_id",
            "media_mime_type",
            "media_created_at",
            "image_thumb",
            "image_medium",
            "image_large",
            "media_original"
    };

    /**
     * A null media directory counts as not writable.
     */
    private boolean isMediaDirWritable() {
        File dir = NotePreferencesController.getMediaDirFile(context);
        if (dir == null) {
            return false;
        } else {
            return dir.canWrite();
        }
    }


}
