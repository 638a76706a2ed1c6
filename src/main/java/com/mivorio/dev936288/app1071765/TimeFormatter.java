/*
 * Formats a time in milliseconds for the player's time labels.
 */
package com.mivorio.dev936288.app1071765;

import java.util.Locale;

/**
 * Track times as the player shows them.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    /** "m:ss", or "h:mm:ss" from an hour on; a negative time (-1: none) is "0:00". */
    static String format(int millis) {
        // The time is truncated to whole seconds. For example, 3725000 ms is 3725 s with 1 hour,
        // giving "1:02:05", while 62999 ms is 62 s, giving "1:02".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
