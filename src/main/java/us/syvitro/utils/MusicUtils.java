/*
 * Wraps the default shared preferences in one instance per application object. Typed getters tie
 * each setting key to its own default, and getInt accepts both stored ints and numeric text. The
 * blacklist is a string set that is always copied, changed and written back whole. Adding to the
 * blacklist also sends a refresh broadcast. TrackIdUtils and ThemeManager read their settings
 * through getInstance, so all callers share one preferences object.
 */
package us.syvitro.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import mobilevalley.mp3player.mp3cutter.ringtonemaker.R;
import us.syvitro.marine.j.ProChecker;
import us.syvitro.models.TrackItem;

/**
 * The app's settings, read from the default shared preferences, and the blacklist of excluded
 * paths. List settings are stored as text and read back as numbers.
 */
public final class MusicUtils {

    /**
     * Key of the blacklist string set. It is package-private so other classes in this package can
     * use it.
     */
    static final String BLACKLIST = "blacklist";

    /**
     * The shared instance. It is rebuilt whenever getInstance receives a context from a different
     * application object.
     */
    private static MusicUtils instance;
    private final Context context;
    private final SharedPreferences preferences;

    private MusicUtils(Context context) {
        // Only the application context is kept, so the long-lived instance does not hold an
        // activity in memory.
        this.context = context.getApplicationContext();
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        // The settings screen's defaults are stored once, before any screen listens, so that
        // opening it the first time changes nothing.
        PreferenceManager.setDefaultValues(this.context, R.xml.settings, false);
    }

    /**
     * Synchronized so that two threads cannot each build an instance. Rebuilding for a new
     * application object also runs setDefaultValues again.
     */
    public static synchronized MusicUtils getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new MusicUtils(context);
        }
        return instance;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    /** An int stored under key, or text that holds one; 0 when absent or not a number. */
    public int getIntPreference(String key) {
        return getInt(key, 0);
    }

    int getInt(String key, int def) {
        // Reads through getAll instead of getInt because SharedPreferences.getInt throws when the
        // stored value is a string. getAll returns whatever type was written.
        Object value = preferences.getAll().get(key);
        if (value instanceof Number) {
            // A stored Long or Float is narrowed by intValue; for example, 2.7f gives 2.
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                // Surrounding spaces are trimmed first, so " 3 " gives 3. Text such as abc gives
                // def.
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    public boolean getBoolean(String key, Boolean def) {
        // def is unboxed to the primitive that getBoolean takes, so it must not be null.
        return preferences.getBoolean(key, def);
    }

    public String getString(String key, String def) {
        return preferences.getString(key, def);
    }

    public void putString(String key, String value) {
        // apply updates memory at once and writes to disk in the background. The value can be read
        // right away, but a failed write is not reported.
        preferences.edit().putString(key, value).apply();
    }

    public boolean isPremium() {
        return ProChecker.isPro(context);
    }

    // Display

    /** 0 reads the album art from MediaStore, 1 prefers the picture embedded in the file. */
    public int getAlbumArtSource() {
        // Turns the boolean setting into the source number that ShortcutUtils.getAlbumArtKey
        // takes.
        return getBoolean("prefer_embedded", false) ? 1 : 0;
    }

    public boolean useSystemVolume() {
        return getBoolean("use_system_volume", false);
    }

    /** Action of a gesture: 0 single tap, 1 double tap, 2 and 3 the art swipes, 4 song, 5 album. */
    public int getGestureAction(int gesture) {
        // Each gesture has its own key and default. Gesture 1 with nothing stored gives 6, and a
        // gesture outside 0 to 5 gives -1.
        switch (gesture) {
            case 0:
                return getInt("single_tap", 0);
            case 1:
                return getInt("double_tap", 6);
            case 2:
                return getInt("top_to_bottom", 4);
            case 3:
                return getInt("bottom_to_top", 5);
            case 4:
                return getInt("song_action", 0);
            case 5:
                return getInt("album_action", 1);
            default:
                return -1;
        }
    }

    public int getMiniBackground() {
        return getInt("mini_background", 1);
    }

    public boolean isAlbumArtBelowToolbar(String flavor) {
        return getBoolean("album_art_below_toolbar", false);
    }

    public boolean useArtistImagePlayingView() {
        return getBoolean("use_artist_image_playing_view", false);
    }

    public boolean showEqualizer() {
        return getBoolean("show_eq", true);
    }

    public boolean showSleepTimer() {
        return getBoolean("show_sleep_timer", true);
    }

    public boolean getLetterPlaceholder() {
        return getBoolean("letter_placeholder", false);
    }

    public int getThemeColor() {
        // Falls back to ThemeManager's built-in primary color when nothing usable is stored.
        // ThemeManager.reload reads this value.
        return getInt("theme_color_new", ThemeManager.DEFAULT_PRIMARY);
    }

    public int getThemeColorPosition() {
        return getInt("theme_color_position", 0);
    }

    public int getAccentColor() {
        return getInt("accent_color", ThemeManager.DEFAULT_ACCENT);
    }

    public int getAccentColorPosition() {
        return getInt("accent_color_position", 0);
    }

    /** The equalizer preset the music service applied last, or -1. */
    public long getEqualizerPreset() {
        // The int is widened to long, so nothing stored gives -1.
        return getInt("equalizer_preset", -1);
    }

    // Settings the music service applies

    public boolean stopAfterEachSong() {
        return getBoolean("stop_after_each_song", false);
    }

    public boolean pauseOnPhoneCall() {
        return getBoolean("pause_on_phone_call", true);
    }

    public boolean useArtistImageLockScreen() {
        return getBoolean("use_artist_image_lock_screen", false);
    }

    public boolean tintNotification() {
        return getBoolean("tint_notification", true);
    }

    public boolean resumeAfterPhoneCall() {
        return getBoolean("resume_after_phone_call", true);
    }

    public boolean ignoreOtherApps() {
        return getBoolean("ignore_other_apps", false);
    }

    public boolean blurAlbumArtLockScreen() {
        return getBoolean("blur_album_art_lock_screen", false);
    }

    public boolean blurAlbumArtWidget() {
        return getBoolean("blur_album_art_widget", false);
    }

    public boolean useArtistImageWidget() {
        return getBoolean("use_artist_image_widget", false);
    }

    public boolean isLockscreenEnabled() {
        return getBoolean("enable_lockscreen", false);
    }

    public boolean showLockScreenAlbumArt() {
        return getBoolean("lock_screen_album_art", true);
    }

    public boolean pauseOnDisconnect() {
        return getBoolean("pause_on_disconnect", true);
    }

    public boolean obeyHeadset() {
        return getBoolean("obey_headset", true);
    }

    public boolean pauseOnFocusLost() {
        return getBoolean("pause_on_focus_lost", true);
    }

    public boolean resumeOnConnect() {
        return getBoolean("resume_on_connect", false);
    }

    public boolean flipToPause() {
        return getBoolean("flip_to_pause", false);
    }

    public boolean shakeEnabled() {
        return getBoolean("shake", false);
    }

    public boolean supportPlugin() {
        return getBoolean("support_plugin", false);
    }

    public int getPreviousAction() {
        return getInt("previous", 0);
    }

    public boolean crossFade() {
        return getBoolean("cross_fade", false);
    }

    public boolean crossFadeSongs() {
        return getBoolean("cross_fade_songs", false);
    }

    public int getSinglePressAction() {
        return getInt("single_press", 0);
    }

    public int getDoublePressAction() {
        return getInt("double_press", 1);
    }

    public int getTriplePressAction() {
        return getInt("triple_press", 2);
    }

    public boolean showTotalTracks() {
        return getBoolean("show_total_tracks", false);
    }

    public int getServiceTimeout() {
        return getInt("service_timeout", 5);
    }

    public int getFlipThreshold() {
        return getInt("flip_threshold", 5);
    }

    public int getHeadsetConnectVolume() {
        return getInt("headset_connect_volume", 50);
    }

    public int getShakeThreshold() {
        return getInt("shake_threshold", 5);
    }

    public int getPreviousTrackButton() {
        return getInt("previous_track_button", 0);
    }

    public boolean invertNotification() {
        return getBoolean("invert_notification", false);
    }

    // Blacklist

    /** The excluded paths: files, and folders whose files are all excluded. */
    public Set<String> getBlacklist() {
        // Returns a new copy. The set from getStringSet must not be modified, and writing that
        // same instance back may not be saved, so callers change the copy and store it.
        return new HashSet<String>(preferences.getStringSet(BLACKLIST, new HashSet<String>()));
    }

    public void removeFromBlacklist(String path) {
        Set<String> paths = getBlacklist();
        // Removing a path that is not listed still writes the unchanged set back.
        paths.remove(path);
        preferences.edit().putStringSet(BLACKLIST, paths).apply();
    }

    /** Whether the file lies on the blacklist, itself or through one of its folders. */
    public boolean isBlacklisted(String path) {
        if (path == null) {
            return false;
        }
        for (String excluded : getBlacklist()) {
            // The separator keeps neighbouring names apart: with /music/rock listed,
            // /music/rock/a.mp3 matches and /music/rocks/a.mp3 does not. A listed entry that ends
            // in a separator matches nothing below it.
            if (path.equals(excluded) || path.startsWith(excluded + File.separator)) {
                return true;
            }
        }
        return false;
    }

    /** Puts the track's file, or with wholeFolder its folder, on the blacklist. */
    public static void addToBlacklist(TrackItem track, Context context, boolean wholeFolder) {
        // A null track or path stores nothing and sends no broadcast.
        if (track == null || track.path == null) {
            return;
        }
        String path = track.path;
        // A file with no parent keeps its own path. With wholeFolder, /music/a.mp3 stores /music
        // instead.
        if (wholeFolder && new File(path).getParent() != null) {
            path = new File(path).getParent();
        }
        MusicUtils settings = getInstance(context);
        Set<String> paths = settings.getBlacklist();
        // Because the blacklist is a set, a path already listed leaves it unchanged, yet it is
        // still written and the refresh is still sent.
        paths.add(path);
        // The method is static, so it writes through the shared instance's preferences.
        settings.preferences.edit().putStringSet(BLACKLIST, paths).apply();
        // The open lists reload, as after a delete.
        context.sendBroadcast(new Intent("MusicService.REFRESH"));
    }
}
