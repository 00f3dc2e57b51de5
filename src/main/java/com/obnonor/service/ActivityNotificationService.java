package com.obnonor.service;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.lorrebex.account.AccountPrefs;
import com.lorrebex.api.RecentActivity;
import com.lorrebex.sync.SyncService;
import com.lorrebex.sync.download.DownloadTask;
import com.lorrebex.sync.download.MediaDownloader;
import com.crittercism.app.Crittercism;
import com.obnonor.notes.Notes;
import com.obnonor.notes.R;
import com.obnonor.notes.preferences.NotePreferencesController;
import com.obnonor.notes.preferences.NotificationPrefs;
import com.obnonor.notes.provider.MediaContract;
import com.obnonor.util.BitmapUtils;
import com.obnonor.util.FileUtils;
import com.obnonor.util.PreferenceUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class ActivityNotificationService extends IntentService {

    private static PowerManager.WakeLock wakeLock;
    private static final ReentrantLock lock = new ReentrantLock();

    private static final String EXTRA_NOTIFICATION_COUNT = "com.obnonor.service.ActivityNotificationService.extra.NOTIFICATION_COUNT";
    private static final String EXTRA_ACTIVITIES = "com.obnonor.service.ActivityNotificationService.extra.ACTIVITIES";

    /**
     * Starts this service to show a notification for the given activities. If
     * the service is already performing a task this request will be queued.
     *
     * @see IntentService
     */
    public static void startNotification(Context context, int numNew, ArrayList<RecentActivity> activities) {
        if (context != null) {
            Intent intent = new Intent(context, ActivityNotificationService.class);
            intent.putExtra(EXTRA_NOTIFICATION_COUNT, numNew);
            intent.putParcelableArrayListExtra(EXTRA_ACTIVITIES, activities);
            context.startService(intent);
        }
    }

    public ActivityNotificationService() {
        super("ActivityNotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ActivityNotificationService");
            acquireWakeLock();
            try {
                showNotification(intent.getIntExtra(EXTRA_NOTIFICATION_COUNT, 0), intent.getParcelableArrayListExtra(EXTRA_ACTIVITIES));
            } finally {
                releaseWakeLock();
            }
        }
    }

    @TargetApi(11)
    private void showNotification(int numNew, List<RecentActivity> newActivities) {
        if (numNew != 0) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            boolean allowNotification = prefs.getBoolean(NotePreferencesController.KEY_ACTIVITY_NOTIFICATIONS_ENABLE, true);
            boolean inQuietHours = NotificationPrefs.isQuietHoursActive(this);

            boolean allowBigImage = android.os.Build.VERSION.SDK_INT >= 16;

            if (allowNotification && !inQuietHours && (newActivities == null ? 0 : newActivities.size()) > 0) {

                StringBuilder s = new StringBuilder();
                StringBuilder s2 = new StringBuilder();
                int numSpacesDeleted = 0;
                int numNotesAdded = 0;
                int numNotesDeleted = 0;
                int numParagraphsAdded = 0;
                int numImagesAdded = 0;
                int numAttachmentsAdded = 0;
                int numAudioAdded = 0;
                int numChecklistItemsAdded = 0;
                boolean upgradeAvailable = false;
                Bitmap imageBitmap = null;

                for (RecentActivity activity : newActivities) {
                    if (activity.type.equals("stream")) {
                        if (activity.action.equals("deleted")) {
                            numSpacesDeleted++;
                        }
                    } else if (activity.type.equals("note")) {
                        if (activity.action.equals("added")) {
                            numNotesAdded++;
                        } else if (activity.action.equals("deleted")) {
                            numNotesDeleted++;
                        }
                    } else if (activity.type.equals("comment")) {
                        if (activity.action.equals("added")) {
                            numParagraphsAdded++;
                        }
                    } else if (activity.type.equals("image")) {
                        if (activity.action.equals("added")) {
                            numImagesAdded++;
                            // attempt to fetch the image for display
                            if (allowBigImage && imageBitmap == null) {
                                imageBitmap = BitmapUtils.loadMediaByKey(this, activity.actorName);
                                if (imageBitmap == null && SyncService.canSync(this)) {
                                    // default to JPEG if the mime type can't be looked up
                                    String mimeType = "image/jpeg";
                                    // look up mime type
                                    Uri mediaRecordUri = Uri.withAppendedPath(
                                            MediaContract.MEDIA_API_ID_URI,
                                            activity.actorName);
                                    Cursor mediaMime = getContentResolver().query(
                                            mediaRecordUri, new String[] {
                                                "media_mime_type"
                                            },
                                            null,
                                            null,
                                            null);
                                    try {
                                        if (mediaMime != null && mediaMime.moveToFirst()) {
                                            mimeType = mediaMime.getString(mediaMime
                                                    .getColumnIndex("media_mime_type"));
                                        }
                                    } finally {
                                        if (mediaMime != null)
                                            mediaMime.close();
                                    }

                                    // attempt to synchronously fetch
                                    imageBitmap = fetchImage(activity.actorName,
                                            mimeType);
                                }
                            }
                        }
                    } else if (activity.type.equals("attachment")) {
                        if (activity.action.equals("added")) {
                            numAttachmentsAdded++;
                        }
                    } else if (activity.type.equals("audio")) {
                        if (activity.action.equals("added")) {
                            numAudioAdded++;
                        }
                    } else if (activity.type.equals("checkitem")) {
                        if (activity.action.equals("added")) {
                            numChecklistItemsAdded++;
                        }
                    } else if (activity.type.equals("upgrade")) {
                        upgradeAvailable = true;
                    }
                }

                if (upgradeAvailable) {
                    String newVersion = getString(R.string.activity_new_version_available,
                            getString(R.string.app_name));
                    s.append(newVersion).append(", ");
                    s2.append(newVersion).append('\n');
                }

                if (numSpacesDeleted > 0) {
                    String spacesDeleted = getResources().getQuantityString(R.plurals.new_activity_notification_spaces_deleted,
                            numSpacesDeleted,
                            numSpacesDeleted);
                    s.append(spacesDeleted).append(", ");
                    s2.append(spacesDeleted).append('\n');
                }

                if (numNotesDeleted > 0) {
                    String notesDeleted = getResources().getQuantityString(R.plurals.new_activity_notification_notes_deleted,
                            numNotesDeleted,
                            numNotesDeleted);
                    s.append(notesDeleted).append(", ");
                    s2.append(notesDeleted).append('\n');
                }

                if (numNotesAdded > 0) {
                    String notesAdded = getResources().getQuantityString(R.plurals.new_activity_notification_notes_added,
                            numNotesAdded,
                            numNotesAdded);
                    s.append(notesAdded).append(", ");
                    s2.append(notesAdded).append('\n');
                }

                if (numParagraphsAdded > 0) {
                    String parasAdded = getResources().getQuantityString(R.plurals.new_activity_notification_comments_added,
                            numParagraphsAdded,
                            numParagraphsAdded);
                    s.append(parasAdded).append(", ");
                    s2.append(parasAdded).append('\n');
                }

                if (numImagesAdded > 0) {
                    String imagesAdded = getResources().getQuantityString(R.plurals.new_activity_notification_images_added,
                            numImagesAdded,
                            numImagesAdded);
                    s.append(imagesAdded).append(", ");
                    s2.append(imagesAdded).append('\n');
                }

                if (numAudioAdded > 0) {
                    String audioAdded = getResources().getQuantityString(R.plurals.new_activity_notification_recordings_added,
                            numAudioAdded,
                            numAudioAdded);
                    s.append(audioAdded).append(", ");
                    s2.append(audioAdded).append('\n');
                }

                if (numChecklistItemsAdded > 0) {
                    String checkItemsAdded = getResources().getQuantityString(R.plurals.new_activity_notification_checkitems_added,
                            numChecklistItemsAdded,
                            numChecklistItemsAdded);
                    s.append(checkItemsAdded).append(", ");
                    s2.append(checkItemsAdded).append('\n');
                }

                if (numAttachmentsAdded > 0) {
                    String attachmentsAdded = getResources().getQuantityString(R.plurals.new_activity_notification_files_added,
                            numAttachmentsAdded,
                            numAttachmentsAdded);
                    s.append(attachmentsAdded);
                    s2.append(attachmentsAdded);
                }

                if (s.toString().endsWith(", ")) {
                    try {
                        s.setLength(s.length() - 2);
                    } catch (IndexOutOfBoundsException e) {
                    }
                }

                int total = numSpacesDeleted + numNotesDeleted + numNotesAdded
                        + numParagraphsAdded + numImagesAdded
                        + numAudioAdded + numChecklistItemsAdded
                        + numAttachmentsAdded + (upgradeAvailable ? 1 : 0);

                if (total > 0) {
                    PendingIntent pendingIntent;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        pendingIntent = PendingIntent.getActivities(this, 0,
                                createContentIntents(),
                                PendingIntent.FLAG_CANCEL_CURRENT);
                    } else {
                        pendingIntent = PendingIntent.getActivity(this, 0,
                                new Intent(this, com.obnonor.notes.RecentActivity.class),
                                PendingIntent.FLAG_CANCEL_CURRENT);
                    }

                    String tickerText = getString(R.string.new_activity_notification_ticker);
                    String summaryText = getString(R.string.new_activity_notification_summary);
                    String contentTitle = getResources().getQuantityString(R.plurals.new_activity_notification_content_title, total,
                            total);

                    long now = System.currentTimeMillis();

                    int flags = 0;
                    Uri sound = null;

                    long lastAudibleNotificationTime = prefs.getLong(
                            "sync_last_audible_activity_notification",
                            0L);

                    String delayPref = prefs.getString(NotePreferencesController.KEY_ACTIVITY_SQUELCH, "600000");
                    long delay = 600000L;
                    try {
                        delay = Long.parseLong(delayPref);
                    } catch (NumberFormatException nfe) {
                        // keep the default delay
                    }

                    if (delay + lastAudibleNotificationTime < now) {
                        String soundPref = prefs.getString(NotePreferencesController.KEY_ACTIVITY_RINGTONE, null);
                        sound = soundPref != null ? Uri.parse(soundPref)
                                : Settings.System.DEFAULT_NOTIFICATION_URI;

                        // Do we play a vibration?
                        if (prefs.getBoolean(NotePreferencesController.KEY_ACTIVITY_VIBRATE, true)) {
                            flags |= Notification.DEFAULT_VIBRATE;
                        }

                        PreferenceUtils.putLongPreference(prefs,
                                "sync_last_audible_activity_notification",
                                now);
                    }

                    Notification notification;

                    if (allowBigImage && imageBitmap != null) {
                        String imageTitle = getResources().getQuantityString(
                                R.plurals.new_activity_notification_images_content_title,
                                numImagesAdded);
                        notification = new NotificationCompat.Builder(this)
                                .setWhen(now)
                                .setTicker(tickerText)
                                .setContentTitle(imageTitle)
                                .setContentText(s.toString())
                                .setSmallIcon(R.drawable.ic_stat_new_activity)
                                .setLargeIcon(
                                        BitmapFactory.decodeResource(getResources(),
                                                R.drawable.ic_list_space_shared))
                                .setNumber(numNew)
                                .setStyle(
                                        new NotificationCompat.BigPictureStyle()
                                                .setSummaryText(summaryText)
                                                .setBigContentTitle(imageTitle)
                                                .bigPicture(imageBitmap))
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true).setDefaults(flags)
                                .setSound(sound)
                                .setLights(getResources().getColor(R.color.notification_led_recent_activity), 1000, 4000)
                                .build();
                    } else {
                        notification = new NotificationCompat.Builder(this)
                                .setWhen(now)
                                .setTicker(tickerText)
                                .setContentTitle(contentTitle)
                                .setContentText(s.toString())
                                .setSmallIcon(R.drawable.ic_stat_new_activity)
                                .setLargeIcon(
                                        BitmapFactory.decodeResource(getResources(),
                                                R.drawable.ic_list_space_shared))
                                .setNumber(numNew)
                                .setStyle(
                                        new NotificationCompat.BigTextStyle()
                                                .setSummaryText(summaryText)
                                                .setBigContentTitle(contentTitle)
                                                .bigText(s2.toString().trim()))
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true).setDefaults(flags)
                                .setSound(sound)
                                .setLights(getResources().getColor(R.color.notification_led_recent_activity), 1000, 4000)
                                .build();
                    }
                    ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                            .notify(R.id.new_activity_notification,
                                    notification);
                }
            }
        }
    }

    @TargetApi(11)
    private Intent[] createContentIntents() {
        Intent[] intents = new Intent[2];
        intents[0] = Intent.makeRestartActivityTask(new ComponentName(this,
                Notes.class));
        intents[0].putExtra("com.obnonor.notes.Notes.extra.INTERNAL_LAUNCH",
                true);
        intents[1] = new Intent(this, com.obnonor.notes.RecentActivity.class);
        return intents;
    }

    private Bitmap fetchImage(String apiId, String mimeType) {
        MediaDownloader downloader = MediaDownloader.getInstance(this);

        Bitmap bitmap = null;

        File mediaFile = FileUtils.createMediaFile(this, mimeType);
        if (mediaFile != null) {

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("size", "large"));
            params.add(new BasicNameValuePair("mode", "scale"));
            params.add(new BasicNameValuePair("access_token",
                    AccountPrefs.from(this).authToken));
            String query = "?" + URLEncodedUtils.format(params, "UTF-8");

            String url = downloader.getBaseUrl() + "/v3/streams/sync/" + apiId
                    + "/image" + query;

            try {
                try {
                    if ("-1".equals(apiId)) {
                        throw new IllegalArgumentException("image api_id is invalid");
                    }
                    InputStream response = DownloadTask.openStream(this, url);
                    if (response != null) {
                        try {
                            BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(
                                    mediaFile), 8192);
                            try {
                                DownloadTask.copy(response, output);
                                output.close();
                            } catch (IOException e) {
                                // file may be half-downloaded, ensure that it gets deleted!
                                mediaFile.delete();
                                Crittercism.logHandledException(e);
                            } finally {
                                DownloadTask.closeQuietly(output);
                            }
                        } finally {
                            DownloadTask.closeQuietly(response);
                        }
                    }
                } catch (IOException e) {
                    Crittercism.logHandledException(e);
                } catch (IllegalArgumentException e) {
                    Crittercism.logHandledException(e);
                }
            } finally {
                // attempt to load the downloaded image
                if (mediaFile.exists() && mediaFile.length() > 0) {
                    logMessage("fetchImage() downloaded " + mediaFile.length() + " bytes to "
                            + mediaFile.getAbsolutePath());
                    try {
                        bitmap = BitmapUtils.loadFileForDisplay(this, mediaFile);
                    } catch (Exception e) {
                        Crittercism.logHandledException(e);
                    }
                }

                // delete cached file
                mediaFile.delete();
            }

            logMessage("fetchImage() returning " + bitmap);
        }

        return bitmap;
    }

    private void acquireWakeLock() {
        lock.lock();
        try {
            boolean held = wakeLock.isHeld();

            // acquire indefinitely, hold until release happens
            wakeLock.acquire();
            if (!held) {
                logMessage("wakelock acquired");
            }
        } finally {
            lock.unlock();
        }
    }

    private void releaseWakeLock() {
        lock.lock();
        try {
            if (wakeLock.isHeld()) {
                wakeLock.release();
                if (!wakeLock.isHeld()) {
                    logMessage("wakelock released");
                }
            }
        } finally {
            lock.unlock();
        }
    }

    // logging is disabled
    private void logMessage(String text) {
    }

}
