package com.dordavia.sling.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Various util methods for time and date formatting
 *
 */
public class TimeFormatter {

    /**
     * Formats the milliseconds value into a user defined format
     *
     * @param format
     *            The format in which to generate
     * @param millis
     *            The milliseconds value to format into
     * @return The formatted string
     */
    public static String formatMillis(String format, long millis) {
        SimpleDateFormat dateFormat;

        dateFormat = new SimpleDateFormat(format);

        // Uses the default locale.
        return dateFormat.format(millis);
    }

    /**
     * Converts milli second value to time duration and returns formatted value
     * 
     * @param millis
     *            input in milli seconds
     * @return time duration as a formatted string
     */
    public static String formatDuration(long millis) {
        String timeTxt = "00:00";

        long totalSecs = millis / 1000;

        // Minutes wrap at 60 and hours are dropped: 3,725,000 ms is 62 min 5 s, which gives
        // "02:05".
        int minutes = (int) (millis / (1000 * 60)) % 60;
        int seconds = (int) totalSecs % 60;

        // Zero, sub-second and negative input all return "00:00".
        if (minutes > 0 || seconds > 0) {
            StringBuilder time = new StringBuilder();
            String minutesStr;
            String secondsStr;
            minutesStr = String.format("%d", minutes);
            if (minutesStr.length() == 1) {
                minutesStr = "0" + minutesStr;
            }
            time.append(minutesStr).append(":");
            secondsStr = String.format("%d", seconds);
            if (secondsStr.length() == 1) {
                secondsStr = "0" + secondsStr;
            }
            time.append(secondsStr);
            timeTxt = time.toString();
        }
        return timeTxt;
    }

    /**
     * Converts milli second value to time duration (include hrs) and returns
     * formatted value
     * 
     * @param millis
     *            input in milli seconds
     * @return time duration as a formatted string
     */
    public static String formatDurationWithHours(long millis, boolean includeHrs) {
        String hours = (includeHrs) ? "00:" : "";
        int hr = (int) (millis / (1000 * 60 * 60));
        // With includeHrs, the hour part is always present: 3,725,000 ms gives "01:02:05" and
        // 125,000 ms gives "00:02:05". Without it, hours appear only from one hour up.
        if (includeHrs ? (hr >= 0) : (hr > 0)) {
            hours = String.format(Locale.US, "%d", hr);
            if (hours.length() == 1) {
                hours = "0" + hours;
            }
            hours = hours + ":";
        }
        return hours + formatDuration(millis);
    }

    /**
     * Converts milli second value to time duration and returns formatted value
     *
     * @param millis
     *            input in milli seconds
     * @return time duration as a formatted string
     */
    public static String formatSecondsPart(long millis) {
        String timeTxt = "00s";

        long totalSecs = millis / 1000;

        int seconds = (int) totalSecs % 60;
        final String startBracket = "(";
        final String sec = "s)";
        // Only the seconds within the minute count: 65,000 ms gives "(05s)". A whole minute such
        // as 60,000 ms gives "00s", with no brackets.
        if (seconds > 0) {

            String secondsStr;
            StringBuilder time = new StringBuilder();
            secondsStr = String.format("%d", seconds);
            if (secondsStr.length() == 1) {
                secondsStr = "0" + secondsStr;
            }
            time.append(startBracket).append(secondsStr).append(sec);
            timeTxt = time.toString();
        }
        return timeTxt;
    }

    /**
     * Converts milliseconds to seconds
     *
     * @param millis
     *            The milliseconds value
     * @return The seconds value
     */
    public static int toSeconds(long millis) {
        // Truncates, so 1,999 ms gives 1.
        return (int) (millis / 1000);
    }

    /**
     * @return Current time in milli seconds
     */
    public static long currentTime() {
        Calendar c = Calendar.getInstance();
        return c.getTimeInMillis();
    }

    /**
     * @return count of days between two dates, or -1 if the newer time is not after the older one
     */
    public static int daysBetween(long olderTime, long newerTime) {
        long diff = newerTime - olderTime;
        int days = -1;

        // Whole days, rounded down: 36 hours gives 1 and 23 hours gives 0. Equal or reversed times
        // give -1.
        if (diff > 0) {
            // 86,400,000 fits in an int, so the int multiplication does not overflow.
            final long millisecOnday = (1000 * 60 * 60 * 24);
            days = (int) (diff / millisecOnday); // Millisecnds to Days
        }
        return days;
    }

    /**
     * Formats a timestamp to appropriate value. Shows time if the date is
     * today, date otherwise.
     * 
     * @param time
     *            Timestamp
     * @return The formatted date or time string
     */
    public static String formatTimestamp(long time) {
        String format;

        long now = currentTime();
        int days = daysBetween(time, now);
        if (days > 0) {
            format = "dd MMM";
        } else {
            Calendar cal1 = Calendar.getInstance();
            Calendar now1 = Calendar.getInstance();

            cal1.setTimeInMillis(time);
            now1.setTimeInMillis(now);

            // Within a day of now, the day of month alone tells today from yesterday, so 23:00
            // yesterday shows as "dd MMM".
            if (cal1.get(Calendar.DAY_OF_MONTH) == now1.get(Calendar.DAY_OF_MONTH)) {
                format = "h:mm aa";
            } else {
                format = "dd MMM";
            }
        }
        return formatMillis(format, time);
    }

    /**
     * Formats the date with the given format
     */
    public static String formatDateTime(String dateFormat, Date date) {
        // Locale.ENGLISH keeps month names in English, unlike formatMillis.
        SimpleDateFormat format = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
        return format.format(date);
    }

    public static String formatDateSafe(String format, Date date) {
        String ret = formatDateTime(format, date);
        // The text is parsed back with the Date(String) parser and returned in Date.toString()
        // form. If the parse fails or toString throws an AssertionError, the formatted text is kept.
        try {
            Date temp = new Date(ret);
            ret = temp.toString();
        } catch (IllegalArgumentException iae) {
        } catch (AssertionError ae) {
        }
        return ret;
    }

}
