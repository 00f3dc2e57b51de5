/*
 * Static text helpers for notes: they strip markup-like tags, derive a short title, split reminder
 * text into title, second line and remainder, format relative timestamps and H:MM:SS durations,
 * and detect line breaks. The only shared state is the compiled patterns and the default locale's
 * zero digit, which is read once when the class loads.
 */
package com.obnonor.util;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.obnonor.notes.R;

import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.UnknownFormatConversionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NoteTextUtils
{
    /**
     * A match runs from a '<' to the last '>' before the next '<', so in "x<a>b>c" the whole
     * "<a>b>" is removed, leaving "xc".
     */
    private static final Pattern TAG_PATTERN = Pattern.compile("</?([^<]*)>");
    private static final Pattern NEWLINE_PATTERN = Pattern.compile("\r\n|\r|\n");
    /**
     * Read once at class load, so a later change of default locale doesn't change the digits
     * formatDuration writes.
     */
    private static final char zeroDigit = new DecimalFormatSymbols(Locale.getDefault()).getZeroDigit();

    /**
     * use RegEx to yank <tag> </tag> from giving string
     */
    public static String stripTags(String str)
    {
        // The string must be non-null; splitReminderText calls this only after its own null check.
        Matcher matcher = TAG_PATTERN.matcher(str);
        return matcher.replaceAll("");
    }

    public static String getNoteTitle(Context context, String clearBody)
    {
        String answer;
        // With a null body and a null context, the literal English label is used.
        if (clearBody == null)
            answer = context != null ?  context.getString(R.string.generic_pinned_note_label): "Pinned Note";
        else
        {
            // Splits on CRLF, CR or LF after trimming, so leading blank lines never become the
            // title.
            String[] lines = clearBody.trim().split("\r\n|\r|\n");

            // A whitespace-only body such as "  \n " trims to empty and gets the generic label. A
            // first line longer than 24 characters is cut to 20 characters plus "...": a
            // 30-character line becomes 23 characters. Lines of 21 to 24 characters are kept
            // whole.
            if (clearBody.trim().length() < 1 || lines.length < 1)
                answer = context != null ? context.getString(R.string.generic_pinned_note_label) : "Pinned Note";
            else
                answer = lines[0].length() > 24 ? lines[0].substring(0, 20) + "..." : lines[0];
        }

        return answer;
    }

    /**
     * Builds a relative date-time string with one-second resolution; times more than a week away
     * get normal date formatting instead of a relative phrase. A null context returns an empty
     * string.
     */
    public static CharSequence getRelativeTime(Context context, long time)
    {
        CharSequence formattedTimestamp;
        if (context != null)
        {
            int flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE;
            long minimumResolution = DateUtils.SECOND_IN_MILLIS;
            long week =  DateUtils.WEEK_IN_MILLIS;

            // Follows the device's 12/24-hour setting.
            if (android.text.format.DateFormat.is24HourFormat(context))
            {
                flags |= DateUtils.FORMAT_24HOUR;
            }
            try
            {
                formattedTimestamp = DateUtils.getRelativeDateTimeString(context, time, minimumResolution, week, flags);
            }
            catch (UnknownFormatConversionException e)
            {
                // If the relative formatter throws UnknownFormatConversionException, an absolute
                // date and time with the same flags is returned instead.
                formattedTimestamp = DateUtils.formatDateTime(context, time, flags);
            }
        }
        else
        {
            formattedTimestamp = "";
        }

        return formattedTimestamp;
    }

    /**
     * The duration is in seconds, since each millisecond constant is divided by 1000: 3725 gives 1
     * hour, 2 minutes and 5 seconds, written "1:02:05". A builder that is passed in is cleared and
     * reused; null gets a new one.
     */
    public static String formatDuration(StringBuilder builder, long duration)
    {
        long hours = 0;
        long minutes = 0;
        long seconds = 0;

        // break the duration into parts and subtract what we've
        // already calculated from the duration
        if (duration >= DateUtils.HOUR_IN_MILLIS / 1000)
        {
            hours = duration / (DateUtils.HOUR_IN_MILLIS / 1000);
            duration -= hours * (DateUtils.HOUR_IN_MILLIS / 1000);
        }
        if (duration >= DateUtils.MINUTE_IN_MILLIS / 1000)
        {
            minutes = duration / (DateUtils.MINUTE_IN_MILLIS / 1000);
            duration -= minutes * (DateUtils.MINUTE_IN_MILLIS / 1000);
        }
        // For non-negative input, what remains after taking out hours and minutes is 0 to 59
        // seconds.
        seconds = duration;

        // build the string in the passed in string builder
        if (null == builder) builder = new StringBuilder(8);
        else builder.setLength(0);

        // hours without zero padding
        appendDigits(builder, hours, false, zeroDigit);
        builder.append(':');

        // two digits for minutes
        appendDigits(builder, minutes, true, zeroDigit);
        builder.append(':');

        // two digits for seconds
        appendDigits(builder, seconds, true, zeroDigit);

        return builder.toString();
    }

    /**
     * Writes at most two digits by offsetting from zeroChar, so locales with other digit shapes
     * get their own numerals; values are expected to be below 100.
     */
    private static void appendDigits(StringBuilder builder, long val, boolean forcePadding, char zeroChar)
    {
        // pad with zeros if necessary
        if(val < 10)
        {
            // Minutes and seconds get a leading zero (5 becomes "05"); hours do not (5 stays "5").
            if(forcePadding)
                builder.append(zeroChar);
        }
        else
        {
            builder.append((char)(zeroChar + (val / 10)));
        }
        builder.append((char)(zeroChar + (val % 10)));
    }

    /**
     * Appends to caller-supplied buffers and never clears them. The title gets the first line,
     * firstLineBuffer the second line, and moreTextBuffer everything after the first line. Nothing
     * is written if context, clearBody, titleBuffer or firstLineBuffer is null; moreTextBuffer may
     * be null.
     */
    public static void splitReminderText(Context context, String clearBody, StringBuffer titleBuffer, StringBuffer firstLineBuffer, StringBuffer moreTextBuffer)
    {
        if(null != context && null != clearBody && null != titleBuffer && null != firstLineBuffer)
        {
            // Tags are stripped before trimming, so a body made only of tags counts as empty.
            clearBody = stripTags(clearBody).trim();

            if(clearBody.length() == 0)
            {
                titleBuffer.append(context.getString(R.string.reminder_notification_title_empty_note));
            }
            else
            {
                String [] lines = clearBody.split("\r\n|\r|\n");

                if(lines.length > 0)
                    titleBuffer.append(lines[0].trim());
                else
                    titleBuffer.append(clearBody);

                // The title and the second line are each capped at 256 characters.
                if(titleBuffer.length() > 256)
                    titleBuffer.setLength(256);

                if(lines.length > 1)
                {
                    firstLineBuffer.append(lines[1].trim());

                    if(firstLineBuffer.length() > 256)
                        firstLineBuffer.setLength(256);

                    if(null != moreTextBuffer)
                    {
                        // The offset is the length of the untrimmed first line, so "Buy
                        // milk\nEggs\nBread" gives "\nEggs\nBread", keeping the leading line
                        // break.
                        moreTextBuffer.append(clearBody.substring(lines[0].length()));
                    }
                }
            }
        }
    }

    public static boolean hasNewline(CharSequence text)
    {
        boolean found = false;
        if(text != null)
        {
            // find stops at the first CR or LF anywhere in the text; null text gives false.
            Matcher matcher = NEWLINE_PATTERN.matcher(text);
            found = matcher.find();
        }
        return found;
    }
}
