/*
 * Downloads one media file for a DownloaderItem over HTTPS and records its local path in the media
 * provider. run() calls performDownload and then always reports back to the owning MediaDownloader
 * through removePending. performDownload holds the item's filename lock while it checks for an
 * existing non-empty file, builds the stream URL with size and token query parameters, follows up
 * to five redirects, and copies the body into the target file through pooled 8192-byte buffers.
 * When sync is impossible, or the transfer hits an I/O error or a non-2xx reply, a new task with a
 * higher retry count is queued 30 seconds later, up to three retries.
 */
package com.lorrebex.sync.download;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.lorrebex.account.AccountPrefs;
import com.lorrebex.sync.SyncService;
import com.crittercism.app.Crittercism;
import com.obnonor.notes.provider.MediaContract;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class DownloadTask implements Comparable, Runnable {


    final DownloaderItem item;
    final MediaDownloader downloader;

    /**
     * Retry generation of this task: each requeued task gets this value plus one, and no task is
     * queued once it reaches 3, so one item gets at most four attempts (counts 0, 1, 2 and 3).
     */
    protected int retryCount = 0;
    /**
     * Built lazily by getCacheKey() and kept for the life of the task.
     */
    private String cacheKey;
    /**
     * Null when the account is not registered.
     */
    private final String accessToken;

    /**
     * Ordering is delegated to the items, so a priority queue of tasks follows DownloaderItem
     * ordering.
     */
    @Override
    public int compareTo(Object another) {
        return compareTasks((DownloadTask) another);
    }

    public DownloadTask(MediaDownloader downloader, DownloaderItem item) {
        super();
        this.downloader = downloader;
        this.item = item;
        // The token is read once per task; a retry builds a new task and so reads it again.
        AccountPrefs prefs = AccountPrefs.from(this.downloader.context);
        if (prefs.isRegistered()) {
            this.accessToken = prefs.authToken;
        }
        else {
            this.accessToken = null;
        }
    }


    public String getCacheKey() {
        if (this.cacheKey == null) {
            // For apiId "42" at LARGE size this yields "media API ID 42_LARGE".
            this.cacheKey = this.item.getIdLabel() + "_" + this.item.imageSize.name();
        }
        return this.cacheKey;
    }


    @Override
    public void run() {
        try {
            performDownload();
        }
        finally {
            if (this.downloader != null) {
                this.downloader.removePending(this);
            }
        }
    }

    private void performDownload() {
        // filenameLock is set at the end of DownloaderItem.normalize(); without it the item is
        // skipped and no retry is queued.
        ReentrantLock filenameLock = this.item.filenameLock;
        if (filenameLock == null) {
            return;
        }
        boolean needsRetry = false;
        // Checked before taking the lock; the retry here mirrors the one after a failed transfer.
        if (!SyncService.isSyncPossible(this.downloader.context)) {

            if (retryCount < 3) {
                MediaDownloader.logItem("can't sync", this.item);
                DownloadTask retryTask = new DownloadTask(this.downloader, this.item);
                retryTask.retryCount = this.retryCount + 1;
                this.downloader.enqueueDelayed(retryTask, 30, TimeUnit.SECONDS);
            }
            else {

                MediaDownloader.logItem("max retries exceeded", this.item);
            }
            return;
        }
        // Serializes every task that writes to the same absolute path, so two sizes or duplicates
        // of one item never write one file at once.
        filenameLock.lock();
        try {
            // Acquired inside the try so the finally block releases it on every path.
            MediaDownloader.acquireWakeLock();
            File targetFile = this.item.file;
            if (targetFile != null) {
                // A zero-length file counts as missing and is downloaded again; an existing
                // non-empty file leaves the provider row untouched.
                if (targetFile.exists() && targetFile.length() != 0L) {
                    MediaDownloader.logItem("already have", this.item);
                }
                else {
                    InputStream stream = null;
                    OutputStream output = null;
                    boolean downloaded = false;
                    MediaDownloader.logItem("downloading", this.item);
                    String baseUrl;

                    // ORIGINAL and UNSET fetch the raw bytes with no size parameters; every other
                    // size asks the server to scale the image.
                    boolean load_raw = this.item.imageSize == MediaSize.ORIGINAL || this.item.imageSize == MediaSize.UNSET;

                    List<NameValuePair> params = new ArrayList<NameValuePair>();

                    if (!load_raw) {
                        params.add(new BasicNameValuePair("size", sizeParam()));
                        params.add(new BasicNameValuePair("mode", "scale"));
                    }

                    // Parameters are encoded in the order added, so a MEDIUM request ends in
                    // "?size=medium&mode=scale&access_token=...".
                    params.add(new BasicNameValuePair("access_token", accessToken));

                    String extension = "?" + URLEncodedUtils.format(params, "UTF-8");

                    baseUrl = load_raw ? "/raw" : "/image";
                    // With the default stream id the result looks like base +
                    // "/v3/streams/sync/42/image?size=medium&mode=scale&access_token=...".
                    baseUrl = this.downloader.getBaseUrl() + "/v3/streams/"
                            + this.item.streamApiId + "/" + this.item.apiId + baseUrl + extension;
                    try {
                        // "-1" is the unset-id marker; these throws land in the
                        // IllegalArgumentException handler below, which deletes the file without
                        // retrying.
                        if ("-1".equals(this.item.streamApiId)) {
                            throw new IllegalArgumentException("space api_id is invalid");
                        }

                        if ("-1".equals(this.item.apiId)) {
                            throw new IllegalArgumentException("image api_id is invalid");
                        }

                        // Null means the final reply after redirects was not 2xx.
                        stream = openStream(baseUrl);
                        if (stream != null) {
                            output = new BufferedOutputStream(new FileOutputStream(targetFile),
                                    8192);
                            copy(stream, output);
                            // Closing here flushes the buffer, so a write failure becomes an
                            // IOException before downloaded is set.
                            output.close();
                            this.retryCount = 0;
                            downloaded = true;
                        }
                        else {
                            // no content was returned; try again later
                            targetFile.delete();
                            needsRetry = true;
                        }
                    }
                    catch (IOException e) {
                        Crittercism.a(e);
                        // Removes a partly written file so the next attempt does not see it as
                        // complete.
                        targetFile.delete();
                        needsRetry = true;
                    }
                    catch (IllegalArgumentException e) {
                        Crittercism.a(e);
                        targetFile.delete();
                    }
                    finally {
                        // Either stream may still be null; closeQuietly swallows the exception
                        // that close() on null raises.
                        closeQuietly(output);
                        closeQuietly(stream);
                    }
                    if (downloaded) {
                        ContentValues values = new ContentValues();
                        values.put(getMediaColumn(), targetFile.getAbsolutePath());
                        // The row id is preferred; the API id path is used only when no row id is
                        // known.
                        if (this.item.rowId > -1L) {
                            this.downloader.context.getContentResolver().update(ContentUris.withAppendedId(MediaContract.MEDIA_SILENT_URI, this.item.rowId), values, null,
                                    null);
                        }
                        else if ((this.item.apiId != null) && (!this.item.apiId.equals("-1"))) {
                            this.downloader.context.getContentResolver().update(Uri.withAppendedPath(MediaContract.MEDIA_API_ID_URI, this.item.apiId), values, null,
                                    null);
                        }
                    }
                }
            }
        }
        finally {
            MediaDownloader.releaseWakeLock();
            filenameLock.unlock();
        }
        // Queued after the lock and wake lock are released, so the retry never waits on a lock
        // this task still holds.
        if (needsRetry) {

            if (retryCount < 3) {
                MediaDownloader.logItem("can't sync", this.item);
                DownloadTask retryTask = new DownloadTask(this.downloader, this.item);
                retryTask.retryCount = this.retryCount + 1;
                this.downloader.enqueueDelayed(retryTask, 30, TimeUnit.SECONDS);
            }
            else {

                MediaDownloader.logItem("max retries exceeded", this.item);
            }
        }
    }

    /**
     * Only reached for SMALL, MEDIUM and LARGE, because ORIGINAL and UNSET take the raw path and
     * never ask for a size parameter.
     */
    private String sizeParam() {
        switch (this.item.imageSize) {
            case SMALL:
                return "small";
            case MEDIUM:
                return "medium";
            case LARGE:
                return "large";
        }
        throw new IllegalArgumentException("cannot map ImageSize=" + this.item.imageSize.name() + " to an HTTP parameter");
    }

    /**
     * ORIGINAL and UNSET both map to the original-media column, matching the raw download they
     * share.
     */
    private String getMediaColumn() {
        switch (this.item.imageSize) {
            case SMALL:
                return "image_thumb";
            case MEDIUM:
                return "image_medium";
            case LARGE:
                return "image_large";

        }
        return "media_original";
    }

    /** Drops the query string, which may carry the access token, before a link is logged. **/
    private static String stripQuery(String link) {
        int queryStart = link.indexOf('?');
        return queryStart < 0 ? link : link.substring(0, queryStart);
    }

    /**
     * Follows at most five 3xx replies via their Location header; a sixth redirect stays the final
     * reply, fails the 2xx check and yields null. Only the path before '?' is logged, keeping the
     * token out of the log.
     */
    public InputStream openStream(String link) throws IOException {
        HttpsURLConnection connection = openConnection(link);
        int followCount = 0;
        while ((connection.getResponseCode() / 100 == 3) && (followCount < 5)) {
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            connection = openConnection(location);
            followCount++;
        }
        if (MediaDownloader.loggingApi) {
            MediaDownloader.logApi("GET " + stripQuery(link) + " returned " + connection.getResponseCode() + " " + connection.getResponseMessage());
        }
        if (connection.getResponseCode() / 100 != 2) {
            connection.disconnect();
            return null;
        }
        return connection.getInputStream();
    }

    /**
     * Same as the instance method, but takes the User-Agent from the given context instead of this
     * task's downloader.
     */
    public static InputStream openStream(Context context, String link) throws IOException {
        HttpsURLConnection connection = openConnection(context, link);
        int followCount = 0;
        while ((connection.getResponseCode() / 100 == 3) && (followCount < 5)) {
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            connection = openConnection(context, location);
            followCount++;
        }
        if (MediaDownloader.loggingApi) {
            MediaDownloader.logApi("GET " + stripQuery(link) + " returned " + connection.getResponseCode() + " " + connection.getResponseMessage());
        }
        if (connection.getResponseCode() / 100 != 2) {
            connection.disconnect();
            return null;
        }
        return connection.getInputStream();
    }

    /**
     * Connects before returning, so callers can read the response code at once; the account id,
     * when present, is sent as the User-Agent.
     */
    public HttpsURLConnection openConnection(String link) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(link).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(20000);

        String user_agent_str = this.downloader.getAccountId();
        if(user_agent_str!=null){
            connection.setRequestProperty("User-Agent", user_agent_str);
        }

        connection.connect();
        return connection;
    }

    public static HttpsURLConnection openConnection(Context context, String link) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(link).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(20000);
        String user_agent_str = MediaDownloader.getAccountIdFor(context);
        if(user_agent_str!=null){
            connection.setRequestProperty("User-Agent", user_agent_str);
        }
        connection.connect();
        return connection;
    }

    /**
     * Shared by every copy() call on any thread; all access synchronizes on the list itself.
     */
    static ArrayList<byte[]> bufferPool = new ArrayList<byte[]>();

    /**
     * Reuses the most recently released buffer, or allocates one of 8192 bytes, the length copy()
     * reads into.
     */
    static byte[] obtainBuffer() {
        synchronized (bufferPool) {
            if (bufferPool.isEmpty()) {
                return new byte[8192];
            }
            return bufferPool.remove(bufferPool.size() - 1);
        }
    }

    static void releaseBuffer(byte[] buffer) {
        synchronized (bufferPool) {
            bufferPool.add(buffer);
        }
    }

    /**
     * Reads until end of stream and leaves both streams open; the buffer goes back to the pool
     * even when a read or write throws.
     */
    public static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = obtainBuffer();
        try {
            while (true) {
                int i = input.read(buffer, 0, 8192);
                if (i == -1) {
                    break;
                }
                output.write(buffer, 0, i);
            }
        }
        finally {
            releaseBuffer(buffer);
        }
    }

    public static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
            return;
        }
        catch (Exception ignored) {
        }
    }


    /**
     * A task sorts before null; otherwise the order of the two items decides, and tasks without
     * items compare equal.
     */
    public int compareTasks(DownloadTask another) {

        if (this == another) {
            return 0;
        }
        if (another == null) {
            return -1;
        }
        if (this.item != null && another.item != null && this.item instanceof Comparable) {
            return this.item.compareTo(another.item);
        }
        return 0;
    }
}
