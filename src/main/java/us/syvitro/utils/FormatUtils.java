/*
 * Formats times, sample rates and bitrates with the US locale, so the digits and the decimal point
 * do not follow the device language.
 */
package us.syvitro.utils;

import java.util.Locale;

/**
 * Text for times, sample rates and bitrates.
 */
public final class FormatUtils {

    private FormatUtils() {
    }

    /** A position in milliseconds as m:ss, or h:mm:ss from an hour on. */
    public static String formatTime(int ms) {
        return formatDuration(ms);
    }

    /** A length in milliseconds as m:ss, or h:mm:ss from an hour on. */
    public static String formatDuration(long ms) {
        // Negative input is clamped to 0 and any part of a second is dropped: 3725000 ms gives
        // 3725 s, which splits into 1 h, 2 m and 5 s and is shown as 1:02:05.
        long secs = Math.max(ms, 0) / 1000;
        long h = secs / 3600;
        long m = secs / 60 % 60;
        long s = secs % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.US, "%d:%02d", m, s);
    }

    /** 44100 gives "44.1 kHz". */
    public static String formatSampleRate(int hz) {
        return String.format(Locale.US, "%.1f kHz", hz / 1000f);
    }

    /** 320000 gives "320 kbps". */
    public static String formatBitrate(int bitsPerSecond) {
        // Integer division truncates, so 128999 gives 128 kbps.
        return (bitsPerSecond / 1000) + " kbps";
    }
}
