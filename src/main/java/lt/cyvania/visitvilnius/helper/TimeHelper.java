package lt.cyvania.visitvilnius.helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates are kept as GMT text in the form "yyyy-MM-dd HH:mm:ss", e.g. "2014-06-01 18:30:00", the
 * same form the server sends and SQLite's date(), datetime() and strftime() read. Timestamps are
 * Unix seconds.
 */
public class TimeHelper {

    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String SHORT_DATE_FORMAT = "yyyy-MM-dd";

    private static SimpleDateFormat getFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    /**
     * Now, in seconds since 1970-01-01 GMT.
     */
    public static long getNowTimestampGMT() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Now as GMT date text, e.g. "2014-06-01 18:30:00".
     */
    public static String getNowDateGMT() {
        return getFormat(DATE_FORMAT).format(new Date());
    }

    /**
     * The date text read as GMT, in seconds. Text that is empty or not in the date form gives 0.
     */
    public static long getTimestamp(String date) {
        if (date == null) {
            return 0;
        }
        try {
            return getFormat(DATE_FORMAT).parse(date).getTime() / 1000;
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * The day part of a date text, e.g. "2014-06-01 18:30:00" gives "2014-06-01". Text not in the
     * date form comes back unchanged, and null gives "".
     */
    public static String getShortDate(String date) {
        if (date == null) {
            return "";
        }
        try {
            Date parsed = getFormat(DATE_FORMAT).parse(date);
            return getFormat(SHORT_DATE_FORMAT).format(parsed);
        } catch (ParseException e) {
            return date;
        }
    }

    /**
     * The month is zero-based, as DatePicker and Calendar give it: (1990, 0, 15) gives
     * "1990-01-15".
     */
    public static String getShortDate(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US);
        calendar.clear();
        calendar.set(year, month, day);
        return getFormat(SHORT_DATE_FORMAT).format(calendar.getTime());
    }

    /**
     * A count of seconds as a countdown, hours not wrapping at a day: 93784 gives "26:03:04".
     */
    public static String getTimeFromDuration(long seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, secs);
    }

    /**
     * A count of seconds in days, hours and minutes, leaving out the parts that are 0: 93780 gives
     * "1 d 2 h 3 min", 7200 gives "2 h". Less than a minute gives "0 min".
     */
    public static String getTimeFromDurationHuman(long seconds) {
        long days = seconds / 86400;
        long hours = (seconds % 86400) / 3600;
        long minutes = (seconds % 3600) / 60;
        StringBuilder builder = new StringBuilder();
        if (days > 0) {
            builder.append(days).append(" d");
        }
        if (hours > 0) {
            builder.append(builder.length() > 0 ? " " : "").append(hours).append(" h");
        }
        if (minutes > 0 || builder.length() == 0) {
            builder.append(builder.length() > 0 ? " " : "").append(minutes).append(" min");
        }
        return builder.toString();
    }
}
