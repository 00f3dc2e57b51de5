/*
 * Gathers usage counts from the app's content providers and sends them as analytics events on each
 * daily run. onHandleIntent starts the tracker and reports the app version. It then reads the
 * first-launch time and the activation flags from default shared preferences and maps the account
 * level to a plan name. Next it counts streams, notes, media, pro media and recently touched
 * notes, over all time and over the last 1, 7 and 30 days. The counts go out through trackValue,
 * each activation threshold is recorded once and persisted, and the run ends with calls to b() and
 * then d() on the tracker.
 */
package com.obnonor.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.obnonor.notes.provider.MediaContract;
import com.obnonor.notes.provider.NotesContract;
import com.obnonor.notes.provider.StreamsContract;
import com.obnonor.util.TimestampFormatter;
import com.lorrebex.account.AccountPrefs;

/**
 * As an IntentService, it handles each request on a worker thread, so the blocking provider
 * queries below do not run on the main thread.
 */
public class DailyService extends IntentService {

    /**
     * This is set at the start of every onHandleIntent; trackValue skips sending while it is still
     * null.
     */
    private GoogleAnalyticsTracker tracker;

    public DailyService() {
        // The name passed here is used for the IntentService worker thread.
        super("DailyService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The tracker is shared state read by trackValue, so it must be assigned and started
        // before the first trackValue call below.
        tracker = GoogleAnalyticsTracker.a();
        tracker.start("UA-XXXXX-X", this);

        log("Daily analytics report");
        log("======================");

        try {
            // A missing package only skips the version event; the rest of the report still runs.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            trackValue("Daily", "AppVersion", info.versionName, 0);
            log("Catch Android version " + info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }

        // One snapshot of the current time anchors every window and the first-launch age, so all
        // counts share the same reference point.
        long timestamp = System.currentTimeMillis();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // These are read before any threshold check, so each flag tells whether its activation
        // event was already sent in an earlier run.
        boolean activation1Reached = prefs.getBoolean("com.obnonor.notes.ACTIVATION_THRESHOLD_1_REACHED", false);
        boolean activation2Reached = prefs.getBoolean("com.obnonor.notes.ACTIVATION_THRESHOLD_2_REACHED", false);
        boolean activation3Reached = prefs.getBoolean("com.obnonor.notes.ACTIVATION_THRESHOLD_3_REACHED", false);

        // Defaulting to now makes the age 0 when no first-launch time is stored, and it also skips
        // the activation block below, which needs firstTimestamp < timestamp.
        long firstTimestamp = prefs.getLong("preferences_first_launch_timestamp", timestamp);
        // Integer division truncates: 5,400,000 ms elapsed (1.5 hours) gives 1.
        int firstAgeInHours = (int) ((timestamp - firstTimestamp) / (60 * 60 * 1000));

        String firstTimestampString = TimestampFormatter.format(this, firstTimestamp);
        log("First launch was " + firstTimestampString + " (" + firstAgeInHours + " hours ago)");

        AccountPrefs me = AccountPrefs.from(this);
        // This stays Unregistered for an unregistered account, and also for a registered one whose
        // level is not 0, 1 or 2, because the switch has no default.
        String planType = "Unregistered";

        if (me.isRegistered()) {
            switch (me.accountLevel) {
                case 0:
                    planType = "Free";
                    break;
                case 1:
                    planType = "Pro";
                    break;
                case 2:
                    planType = "Premier";
                    break;
            }
        }

        log("User state = " + planType);

        ContentResolver contentResolver = getContentResolver();

        int totalStreamCount = 0;
        int dayStreamCount = 0;
        int weekStreamCount = 0;
        int monthStreamCount = 0;

        // The query excludes ids 1 and 2 and keeps only rows with stream_created_by 1. Only the
        // row count is used, so the extra annotations column does not change the result.
        Cursor cursor = contentResolver.query(
                StreamsContract.STREAMS_URI,
                new String[]{"_id", "stream_annotations"},
                "streams._id NOT IN (1, 2) AND streams.stream_created_by == 1",
                null,
                null);

        // A null cursor leaves the count at 0, so a failed query reports zero instead of throwing.
        if (cursor != null) {
            totalStreamCount = cursor.getCount();
            cursor.close();
        }
        log("\nTotal user-created streams = " + totalStreamCount);

        // Each window is an inclusive lower bound on creation time: the day window is timestamp
        // minus 86,400,000 ms, the week 604,800,000 ms and the month 2,592,000,000 ms (30 days).
        // For unchanged data, the day count is at most the week count, which is at most the month
        // count.
        cursor = contentResolver.query(
                StreamsContract.STREAMS_URI,
                new String[]{"_id"},
                "streams._id NOT IN (1, 2) AND streams.stream_created_by == 1 AND stream_created_at >= " + (timestamp - DateUtils.DAY_IN_MILLIS),
                null,
                null);

        if (cursor != null) {
            dayStreamCount = cursor.getCount();
            cursor.close();
        }

        cursor = contentResolver.query(
                StreamsContract.STREAMS_URI,
                new String[] {"_id"},
                "streams._id NOT IN (1, 2) AND streams.stream_created_by == 1 AND stream_created_at >= " + (timestamp - DateUtils.WEEK_IN_MILLIS),
                null,
                null);

        if (cursor != null) {
            weekStreamCount = cursor.getCount();
            cursor.close();
        }

        cursor = contentResolver.query(
                StreamsContract.STREAMS_URI,
                new String[] {"_id"},
                "streams._id NOT IN (1, 2) AND streams.stream_created_by == 1 AND stream_created_at >= " + (timestamp - DateUtils.DAY_IN_MILLIS * 30),
                null,
                null);

        if (cursor != null) {
            monthStreamCount = cursor.getCount();
            cursor.close();
        }

        log("\nNumber of new user-created streams");
        log("Last day:   " + dayStreamCount);
        log("Last week:  " + weekStreamCount);
        log("Last month: " + monthStreamCount);

        int totalNoteCount = 0;

        // Every note query shares this photo_revision filter, so the total, windowed and
        // engagement counts all cover the same set of notes.
        cursor = contentResolver.query(
                NotesContract.NOTES_URI,
                new String[]{"_id"},
                "notes.photo_revision != -47",
                null,
                null);

        if (cursor != null) {
            totalNoteCount = cursor.getCount();
            cursor.close();
        }

        log("\nTotal note count = " + totalNoteCount);

        int dayNoteCount = 0;
        int weekNoteCount = 0;
        int monthNoteCount = 0;

        // These note windows use the created column, unlike the engagement queries further down,
        // which use timestamp.
        cursor = contentResolver.query(
                NotesContract.NOTES_URI,
                new String[]{"_id"},
                "notes.photo_revision != -47 AND created >= " + (timestamp - DateUtils.DAY_IN_MILLIS),
                null,
                null);

        if (cursor != null) {
            dayNoteCount = cursor.getCount();
            cursor.close();
        }

        cursor = contentResolver.query(
                NotesContract.NOTES_URI,
                new String[]{"_id"},
                "notes.photo_revision != -47 AND created >= " + (timestamp - DateUtils.WEEK_IN_MILLIS),
                null,
                null);

        if (cursor != null) {
            weekNoteCount = cursor.getCount();
            cursor.close();
        }

        cursor = contentResolver.query(
                NotesContract.NOTES_URI,
                new String[]{"_id"},
                "notes.photo_revision != -47 AND created >= " + (timestamp - DateUtils.DAY_IN_MILLIS * 30),
                null,
                null);

        if (cursor != null) {
            monthNoteCount = cursor.getCount();
            cursor.close();
        }

        log("\nNumber of new notes");
        log("Last day:   " + dayNoteCount);
        log("Last week:  " + weekNoteCount);
        log("Last month: " + monthNoteCount);

        int dayMediaCount = 0;
        int weekMediaCount = 0;
        int monthMediaCount = 0;

        // Media has no total count and no extra filter, only the creation-time window.
        cursor = contentResolver.query(
                MediaContract.MEDIA_URI,
                new String[]{"_id"},
                "media_created_at >= " + (timestamp - DateUtils.DAY_IN_MILLIS),
                null,
                null);

        if (cursor != null) {
            dayMediaCount = cursor.getCount();
            cursor.close();
        }

        cursor = contentResolver.query(
                MediaContract.MEDIA_URI,
                new String[]{"_id"},
                "media_created_at >= " + (timestamp - DateUtils.WEEK_IN_MILLIS),
                null,
                null);

        if (cursor != null) {
            weekMediaCount = cursor.getCount();
            cursor.close();
        }

        cursor = contentResolver.query(
                MediaContract.MEDIA_URI,
                new String[]{"_id"},
                "media_created_at >= " + (timestamp - DateUtils.DAY_IN_MILLIS * 30),
                null,
                null);

        if (cursor != null) {
            monthMediaCount = cursor.getCount();
            cursor.close();
        }

        log("\nNumber of new media items");
        log("Last day:   " + dayMediaCount);
        log("Last week:  " + weekMediaCount);
        log("Last month: " + monthMediaCount + "\n");


        // same for pro media
        int dayProMediaCount = 0;
        int weekProMediaCount = 0;
        int monthProMediaCount = 0;

        // These are the same three windows against the pro media URI; the pro counts are reported
        // but do not feed the engagement flags.
        cursor = contentResolver.query(
                MediaContract.MEDIA_PRO_URI,
                new String[]{"_id"},
                "media_created_at >= " + (timestamp - DateUtils.DAY_IN_MILLIS),
                null,
                null);

        if (cursor != null) {
            dayProMediaCount = cursor.getCount();
            cursor.close();
        }

        cursor = contentResolver.query(
                MediaContract.MEDIA_PRO_URI,
                new String[]{"_id"},
                "media_created_at >= " + (timestamp - DateUtils.WEEK_IN_MILLIS),
                null,
                null);

        if (cursor != null) {
            weekProMediaCount = cursor.getCount();
            cursor.close();
        }

        cursor = contentResolver.query(
                MediaContract.MEDIA_PRO_URI,
                new String[]{"_id"},
                "media_created_at >= " + (timestamp - DateUtils.DAY_IN_MILLIS * 30),
                null,
                null);

        if (cursor != null) {
            monthProMediaCount = cursor.getCount();
            cursor.close();
        }

        log("\nNumber of new pro media items");
        log("Last day:   " + dayProMediaCount);
        log("Last week:  " + weekProMediaCount);
        log("Last month: " + monthProMediaCount + "\n");


        // same for engagement
        int dayEngagementCount = 0;
        int weekEngagementCount = 0;
        int monthEngagementCount = 0;

        // This counts notes by their timestamp column rather than created, so a note created long
        // ago still counts if its timestamp falls inside the window.
        cursor = contentResolver.query(
                NotesContract.NOTES_URI,
                new String[]{"_id"},
                "notes.photo_revision != -47 AND timestamp >= " + (timestamp - DateUtils.DAY_IN_MILLIS),
                null,
                null);

        if (cursor != null) {
            dayEngagementCount = cursor.getCount();
            cursor.close();
        }

        cursor =  contentResolver.query(
                NotesContract.NOTES_URI,
                new String[]{"_id"},
                "notes.photo_revision != -47 AND timestamp >= " + (timestamp - DateUtils.WEEK_IN_MILLIS),
                null,
                null);

        if (cursor != null) {
            weekEngagementCount = cursor.getCount();
            cursor.close();
        }

        cursor =  contentResolver.query(
                NotesContract.NOTES_URI,
                new String[]{"_id"},
                "notes.photo_revision != -47 AND timestamp >= " + (timestamp - DateUtils.DAY_IN_MILLIS * 30),
                null,
                null);

        if (cursor != null) {
            monthEngagementCount = cursor.getCount();
            cursor.close();
        }

        // A window counts as engaged when either its timestamp-based note count or its media count
        // is non-zero; for example, 0 notes and 2 media in the last week make engagedLastWeek
        // true.
        boolean engagedLastDay = dayEngagementCount != 0 || dayMediaCount != 0;
        boolean engagedLastWeek =  weekEngagementCount != 0 || weekMediaCount != 0;
        boolean engagedLastMonth =  monthEngagementCount != 0 || monthMediaCount != 0;

        log("\nEngagement");
        log("Last day:   " + (engagedLastDay ? "yes" : "no"));
        log("Last week:  " + (engagedLastWeek ? "yes" : "no"));
        log("Last month: " + (engagedLastMonth ? "yes" : "no"));

        // now record the analytics events

        trackValue("Daily", "StreamCount", planType, totalStreamCount);
        // Windowed events use the window name as their label, while the two totals use the plan
        // name; the engagement booleans are sent as 1 or 0.
        trackValue("Daily", "NewStreams", "LastDay", dayStreamCount);
        trackValue("Daily", "NewStreams", "LastWeek", weekStreamCount);
        trackValue("Daily", "NewStreams", "LastMonth", monthStreamCount);
        trackValue("Daily", "NoteCount", planType, totalNoteCount);
        trackValue("Daily", "NewNotes", "LastDay", dayNoteCount);
        trackValue("Daily", "NewNotes", "LastWeek", weekNoteCount);
        trackValue("Daily", "NewNotes", "LastMonth", monthNoteCount);
        trackValue("Daily", "NewMedia", "LastDay", dayMediaCount);
        trackValue("Daily", "NewMedia", "LastWeek", weekMediaCount);
        trackValue("Daily", "NewMedia", "LastMonth", monthMediaCount);
        trackValue("Daily", "NewProMedia", "LastDay", dayProMediaCount);
        trackValue("Daily", "NewProMedia", "LastWeek", weekProMediaCount);
        trackValue("Daily", "NewProMedia", "LastMonth", monthProMediaCount);
        trackValue("Daily", "Engagement", "LastDay", engagedLastDay ? 1 : 0);
        trackValue("Daily", "Engagement", "LastWeek", engagedLastWeek ? 1 : 0);
        trackValue("Daily", "Engagement", "LastMonth", engagedLastMonth ? 1 : 0);


        // check activation thresholds and record as appropriate
        if (firstTimestamp < timestamp) {

            // This block runs only when a stored first-launch time is earlier than now. One editor
            // collects every flag change, and the single commit below writes them together.
            SharedPreferences.Editor editor = prefs.edit();

            // Each threshold fires once, because its flag blocks a repeat on later runs. The three
            // checks are independent, so going from 4 to 12 notes between runs sends both the 005
            // and 010 events in one run, each with the same age in hours.
            if (!activation1Reached && totalNoteCount >= 5) {
                // %03d pads the label to three digits, giving 005, 010 and 015, so the labels sort
                // as text in numeric order.
                trackValue("Daily", "Activation", String.format("%03d", 5), firstAgeInHours);
                editor.putBoolean("com.obnonor.notes.ACTIVATION_THRESHOLD_1_REACHED", true);
                log("\nActivation threshold (5 notes) met after " + firstAgeInHours + " hours");
            }

            if (!activation2Reached && totalNoteCount >= 10) {
                trackValue("Daily", "Activation", String.format("%03d", 10), firstAgeInHours);
                editor.putBoolean("com.obnonor.notes.ACTIVATION_THRESHOLD_2_REACHED", true);
                log("\nActivation threshold (10 notes) met after " + firstAgeInHours + " hours");
            }

            if (!activation3Reached && totalNoteCount >= 15) {
                trackValue("Daily", "Activation", String.format("%03d", 15), firstAgeInHours);
                editor.putBoolean("com.obnonor.notes.ACTIVATION_THRESHOLD_3_REACHED", true);
                log("\nActivation threshold (15 notes) met after " + firstAgeInHours + " hours");
            }

            // commit writes synchronously; when no threshold was newly met, it commits an empty
            // edit.
            editor.commit();
        }


        tracker.b();
        tracker.d();
    }

    /**
     * Sends one event only when the tracker exists; the value carries a count, a 0/1 flag or the
     * hours since first launch.
     */
    private void trackValue(String group, String name, String subname, int value) {

        if (tracker != null) {
            tracker.trackEvent(group, name, subname, value);
        }
    }

    /**
     * Report log line; output is disabled, so this does nothing.
     *
     * @param message Message to log.
     */
    private void log(String message) {
    }
}
