/*
 * Turns a millisecond time into the m:ss text the player controls show.
 */
package com.mivorio.dev180329.app893586;

import java.util.Locale;

/**
 * Formats playing times for the player controls.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * @param ms a time in milliseconds; a negative one shows as 0:00
     * @return minutes and seconds, "m:ss", e.g. 0:07 or 61:30 (minutes go on past an hour)
     */
    public static String format(int ms) {
        // Partial seconds are dropped, so 65999 gives 65 and then "1:05".
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
