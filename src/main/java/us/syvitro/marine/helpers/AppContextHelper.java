/*
 * Holds names that the screens and the music service must agree on, such as the gapless-playback
 * settings key.
 */
package us.syvitro.marine.helpers;

/**
 * Names shared by the screens and the service.
 */
public final class AppContextHelper {

    private AppContextHelper() {
    }

    /** The settings key of gapless playback. */
    public static String getGaplessKey() {
        return "gapless";
    }
}
