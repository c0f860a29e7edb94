package com.myapp.util.format;

import java.util.Locale;

public class TimeFormatUtil {

    private TimeFormatUtil() {
    }

    /** A label for people, e.g. 3723.5 seconds give "1h 02m 03.50s". */
    public static String getTimeLabel(double seconds) {
        // Whole minutes split into hours and minutes; the rest, fraction included, stays seconds:
        // 3723.5 gives 62 minutes and 3.5 seconds.
        long wholeMinutes = (long) (seconds / 60);
        return String.format(Locale.ROOT, "%dh %02dm %05.2fs",
                wholeMinutes / 60, wholeMinutes % 60, seconds - 60 * wholeMinutes);
    }

    /**
     * The form hh:mm:ss.xx, with two digits each, that ffmpeg prints and reads, e.g. 3723.5
     * seconds give "01:02:03.50".
     */
    public static String formatTimeTo2Digits(double seconds) {
        // Rounding to hundredths before splitting carries 59.999 into the next minute, giving
        // 00:01:00.00 rather than 60.00 seconds.
        long hundredths = Math.round(seconds * 100);
        return String.format(Locale.ROOT, "%02d:%02d:%02d.%02d",
                hundredths / 360000, hundredths / 6000 % 60, hundredths / 100 % 60, hundredths % 100);
    }
}
