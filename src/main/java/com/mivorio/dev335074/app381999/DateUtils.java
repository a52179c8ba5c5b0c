package com.mivorio.dev335074.app381999;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The app's one stored date format, which sorts as text since SQL compares and orders these
 * dates, and the parsing of the dates that feeds carry.
 */
public final class DateUtils {
    private static final String STORED = "yyyy-MM-dd HH:mm:ss";

    /** Feed dates after normalize(): RFC 822 (RSS 2.0), then ISO 8601 (Atom, dc:date). */
    private static final String[] FEED_FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss z", "EEE, d MMM yyyy HH:mm Z",
            "EEE, d MMM yyyy HH:mm z", "d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss z",
            "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mmZ", "yyyy-MM-dd"};

    private DateUtils() {
    }

    /** Now, in the stored format (UTC). */
    public static String getCurrentDateString() {
        return format(new Date());
    }

    /** The date in the stored format (UTC). */
    public static String format(Date date) {
        SimpleDateFormat stored = new SimpleDateFormat(STORED, Locale.US);
        stored.setTimeZone(TimeZone.getTimeZone("UTC"));
        return stored.format(date);
    }

    /**
     * Parses the stored format or a feed's date; null when none of them matches the whole text.
     */
    public static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        Date date = parse(text.trim(), STORED);
        String feedDate = normalize(text.trim());
        for (int i = 0; date == null && i < FEED_FORMATS.length; i++) {
            date = parse(feedDate, FEED_FORMATS[i]);
        }
        return date;
    }

    /** "5 minutes ago", "3 hours ago", ... from pubDate until now. */
    public static String formatElapsed(Date pubDate, Date now) {
        return android.text.format.DateUtils.getRelativeTimeSpanString(pubDate.getTime(),
                now.getTime(), android.text.format.DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /** ISO 8601 zones "Z" and "+01:00" become "+0000" and "+0100"; fractions of seconds go. */
    private static String normalize(String text) {
        return text.replaceFirst("(\\d\\d)\\.\\d+", "$1").replaceFirst("Z$", "+0000")
                .replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
    }

    private static Date parse(String text, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text, position);
        return position.getIndex() == text.length() ? date : null;
    }
}
