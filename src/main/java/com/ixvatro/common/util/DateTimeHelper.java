/*
 * Formats epoch-millisecond times as date, time and duration text, using US-English patterns when
 * no format is given. It also reads the departure time chosen elsewhere from the global value
 * store. The duration methods clamp negative input to zero and drop leftover seconds.
 */
package com.ixvatro.common.util;

import com.ixvatro.common.i18n.I18n;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date, time and duration formatting for epoch-millisecond values (device time zone).
 */
public final class DateTimeHelper {

    private static final String DEFAULT_DATE_FORMAT = "EEE, MM/dd/yyyy";
    /**
     * Used when format is null; e.g. 13:07 local time prints as "1:07 PM".
     */
    private static final String DEFAULT_TIME_FORMAT = "h:mm a";

    private DateTimeHelper() {
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    /** The chosen date/time (global value "DateTime"), or now when none is set. */
    public static long getDateTimeInMilisForDeparture() {
        Object dt = GlobalDataManager.getInstance().getGlobalValue("DateTime");
        // Any value that is not a Long, including a missing one, falls back to the current time.
        return dt instanceof Long ? (Long) dt : now();
    }

    public static String getDateString(long millis, String format) {
        // Each call builds its own SimpleDateFormat, so no formatter is shared between threads.
        return new SimpleDateFormat(format != null ? format : DEFAULT_DATE_FORMAT, Locale.US).format(new Date(millis));
    }

    public static String getTimeString(long millis, String format) {
        return new SimpleDateFormat(format != null ? format : DEFAULT_TIME_FORMAT, Locale.US).format(new Date(millis));
    }

    public static String getDurationString(long from, long to, boolean longUnits) {
        // A negative span (to before from) prints as 0 minutes.
        return getDurationString(to - from, longUnits);
    }

    /** "1 h 5 min" (longUnits: "1 hour 5 minutes") for a duration in milliseconds. */
    public static String getDurationString(long duration, boolean longUnits) {
        // Truncates to whole minutes: 3,959,000 ms is 65 min, so h = 1 and m = 5, giving "1" plus
        // the Time.h text, then "5" plus the Time.min text.
        long minutes = Math.max(0, duration) / 60000;
        long h = minutes / 60, m = minutes % 60;
        StringBuilder sb = new StringBuilder();
        if (h > 0) {
            sb.append(h).append(' ').append(I18n.get(longUnits ? (h == 1 ? "Time.hour" : "Time.hours") : "Time.h"));
        }
        // Minutes print when non-zero or when there are no hours, so 0 ms gives "0" plus the
        // minute unit, and exactly 2 hours gives only the hours part.
        if (m > 0 || h == 0) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(m).append(' ').append(I18n.get(longUnits ? (m == 1 ? "Time.minute" : "Time.minutes") : "Time.min"));
        }
        return sb.toString();
    }

    /** "h:mm" for a duration in milliseconds. */
    public static String getDurationStringJustNumbers(long duration) {
        long minutes = Math.max(0, duration) / 60000;
        // Hours are not capped at 24: 90,000,000 ms is 1500 min, printed "25:00".
        return String.format(Locale.US, "%d:%02d", minutes / 60, minutes % 60);
    }
}
