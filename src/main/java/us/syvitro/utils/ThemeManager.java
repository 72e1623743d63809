/*
 * Holds the primary and accent colors in one eagerly built instance. The colors start at the
 * built-in defaults, and stored settings only take effect once reload has been called.
 */
package us.syvitro.utils;

import android.content.Context;

/**
 * The theme's primary and accent colours, as chosen in the settings.
 */
public final class ThemeManager {

    public static final int DEFAULT_PRIMARY = 0xFF3F51B5;
    public static final int DEFAULT_ACCENT = 0xFFFF4081;

    private static final ThemeManager INSTANCE = new ThemeManager();

    private int primaryColor = DEFAULT_PRIMARY;
    private int accentColor = DEFAULT_ACCENT;

    private ThemeManager() {
    }

    public static ThemeManager getInstance() {
        return INSTANCE;
    }

    /** Reads both colours from the settings. */
    public void reload(Context context) {
        MusicUtils settings = MusicUtils.getInstance(context);
        // Each color falls back to its default constant through MusicUtils.getInt when nothing
        // usable is stored.
        primaryColor = settings.getThemeColor();
        accentColor = settings.getAccentColor();
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    public int getAccentColor() {
        return accentColor;
    }
}
