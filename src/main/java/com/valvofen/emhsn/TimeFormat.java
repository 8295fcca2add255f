/*
 * Turns a millisecond position into a clock string of whole seconds.
 */
package com.valvofen.emhsn;

import java.util.Locale;

/** Formats a track position. */
public class TimeFormat {

    /** "m:ss", or "h:mm:ss" from an hour on. */
    public static String format(int ms) {
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        // 3725000 ms gives 3725 s, then 1 hour, 62 % 60 = 2 minutes and 5 seconds: "1:02:05". 1500
        // ms gives "0:01".
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
