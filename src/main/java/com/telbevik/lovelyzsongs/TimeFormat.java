package com.telbevik.lovelyzsongs;

import java.util.Locale;

/**
 * Formats track times for the time labels.
 */
public class TimeFormat {

    private TimeFormat() {
    }

    /**
     * Milliseconds as "m:ss" (minutes are not wrapped into hours). 0 and negative values, such as
     * the -1 of an unknown position, give "0:00".
     */
    public static String format(int ms) {
        int seconds = ms > 0 ? ms / 1000 : 0;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
