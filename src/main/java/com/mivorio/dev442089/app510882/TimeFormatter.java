package com.mivorio.dev442089.app510882;

import java.util.Locale;

/** Formats a time in milliseconds as minutes and seconds, such as 3:07. */
final class TimeFormatter {
    private TimeFormatter() {
    }

    static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
