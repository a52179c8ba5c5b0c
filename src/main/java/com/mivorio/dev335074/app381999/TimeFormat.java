package com.mivorio.dev335074.app381999;

import java.util.Locale;

/**
 * Formats elapsed playback time for the radio screens.
 */
public class TimeFormat {

    /**
     * "m:ss" below an hour ("0:00", "3:07"), "h:mm:ss" from an hour on. Negative times show as
     * "0:00".
     */
    public static String format(int ms) {
        int totalSecs = Math.max(ms, 0) / 1000;
        int hours = totalSecs / 3600;
        int mins = (totalSecs / 60) % 60;
        int secs = totalSecs % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, mins, secs);
        }
        return String.format(Locale.US, "%d:%02d", mins, secs);
    }
}
