package com.vellelor.westlifefullalbum;

import java.util.Locale;

/** Shows a playback time in milliseconds as m:ss, or h:mm:ss from an hour on. */
final class TimeFormatter {

    private TimeFormatter() {
    }

    static String format(int time) {
        // Integer division drops the remainder: 59999 ms shows as 0:59, and 3661000 ms as 1:01:01.
        int seconds = time / 1000;
        return seconds >= 3600
                ? String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
