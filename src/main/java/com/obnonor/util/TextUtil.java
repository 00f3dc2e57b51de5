/*
 * Static helpers turn note text into short display strings: previews, shortcut and export labels,
 * two notification lines, and a relative date-time for timestamps. The label helpers split on any
 * line ending and work from the first line, falling back to fixed placeholder text. The
 * notification helper strips tags through htmlToPlainText and appends into buffers the caller
 * supplies.
 */
package com.obnonor.util;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.obnonor.notes.R;

import java.util.regex.Pattern;

public class TextUtil {

    public static final int SUMMARY_LINE_MAX_CHARS = 256;

    /**
     * Matches from a '<' to the first later '>' with no other '<' in between, so opening and
     * closing tags are both removed.
     */
    private static final Pattern htmlTagPattern = Pattern.compile("</?([^<]*)>");

    // Remove <...> pattern
    public static String htmlToPlainText(String htmlText) {
        return htmlTagPattern.matcher(htmlText).replaceAll("");
    }

    public static String generateShortText(String fullText) {
        String shortText;
        if (fullText.length() < 64) {
            shortText = fullText;
        } else {
            // Text of 64 or more chars defaults to its first 64, but if the first two lines
            // together are shorter they are used instead; e.g. "Title" plus a 40-char second line
            // gives "Title\n" and that line, since 5 + 40 < 64.
            shortText = fullText.substring(0, 64);
            String[] tmpParts = fullText.split("\r\n|\r|\n");
            if (tmpParts.length >= 2 && tmpParts[0].length() + tmpParts[1].length() < 64) {
                shortText = tmpParts[0] + "\n" + tmpParts[1];
            }
        }
        return shortText;
    }

    public static String generateShortcutText(String fullText) {
        String shortcutText;
        String[] tmpParts = fullText.split("\r\n|\r|\n");
        // An empty note gets the placeholder, and so does one made only of line breaks, because
        // split drops trailing empty strings and "\n\n" yields no parts.
        if (fullText.length() < 1 || tmpParts.length < 1) {
            shortcutText = "Pinned Note";
        } else if (tmpParts[0].length() > 24) {
            // A 30-char first line becomes its first 20 chars plus "...", 23 in all; lines of up
            // to 24 chars are left unchanged.
            shortcutText = tmpParts[0].substring(0, 20) + "...";
        } else {
            shortcutText = tmpParts[0];
        }
        return shortcutText;
    }

    public static String generateImageExportText(String fullText) {
        String shortcutText;
        String[] tmpParts = fullText.split("\r\n|\r|\n");
        if (fullText.length() < 1 || tmpParts.length < 1) {
            shortcutText = "Catch Image";
        } else if (tmpParts[0].length() > 16) {
            // Lines over 16 chars are cut to 15, while a line of exactly 16 is kept whole.
            shortcutText = tmpParts[0].substring(0, 15);
        } else {
            shortcutText = tmpParts[0];
        }
        return shortcutText;
    }

    public static String generateRecordingExportText(String fullText) {
        String shortcutText;
        String[] tmpParts = fullText.split("\r\n|\r|\n");
        if (fullText.length() < 1 || tmpParts.length < 1) {
            shortcutText = "Catch Recording";
        } else if (tmpParts[0].length() > 16) {
            shortcutText = tmpParts[0].substring(0, 15);
        } else {
            shortcutText = tmpParts[0];
        }
        return shortcutText;
    }

    public static CharSequence timestampToRelativeDateTimeString(Context context, long timestamp) {

        if (context != null) {
            int flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE;
            if (DateFormat.is24HourFormat(context)) {
                flags = flags | DateUtils.FORMAT_24HOUR;
            }

            CharSequence dateTime;
            // The time is shown relative to now at one-second resolution; past a week the date is
            // shown instead, in 24-hour form if the device uses it.
            dateTime = DateUtils.getRelativeDateTimeString(context, timestamp,
                    DateUtils.SECOND_IN_MILLIS,
                    DateUtils.WEEK_IN_MILLIS,
                    flags);
            return dateTime;
        }
        return "";
    }

    public static void generateNotificationText(Context context, String fullText, StringBuffer line1, StringBuffer line2) {
        if (context == null || fullText == null || line1 == null || line2 == null) {
            return;
        }

        // Tags are removed before trimming, so a note made only of markup counts as empty.
        fullText = htmlToPlainText(fullText).trim();
        if (fullText.length() == 0) {
            // Only line1 is filled for an empty note, and line2 stays as the caller passed it.
            line1.append(context.getString(R.string.reminder_notification_title_empty_note));
            return;
        }

        String[] split = fullText.split("\n");
        if (split.length > 0) {
            line1.append(split[0].trim());
        } else {
            line1.append(fullText);
        }
        // Text is appended, so this cap covers the whole buffer, including anything it held
        // before.
        if (line1.length() > SUMMARY_LINE_MAX_CHARS) {
            line1.setLength(SUMMARY_LINE_MAX_CHARS);
        }
        // Grab second line
        if (split.length > 1) {
            line2.append(split[1].trim());
            if (line2.length() > SUMMARY_LINE_MAX_CHARS) {
                line2.setLength(SUMMARY_LINE_MAX_CHARS);
            }
        }
    }
}
