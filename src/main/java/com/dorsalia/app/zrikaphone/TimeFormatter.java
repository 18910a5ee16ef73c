/*
 * Turns a millisecond count into the minutes:seconds text the player shows.
 */
package com.dorsalia.app.zrikaphone;

import java.util.Locale;

public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Formats a time in milliseconds as "m:ss", e.g. 75000 gives "1:15".
     */
    static String format(int millis) {
        // Integer division drops spare milliseconds, so 1999 gives "0:01". Minutes are not folded
        // into hours, so 3600000 gives "60:00".
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
