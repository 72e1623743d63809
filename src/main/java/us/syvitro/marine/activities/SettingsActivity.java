/*
 * Hosts a PreferenceFragment built from R.xml.settings. The framework saves most preferences, but
 * the two colour lists are handled here. Their selected index is looked up in THEME_COLORS or
 * ACCENT_COLORS, and both the colour and the index are written to the preferences. The action bar
 * is then re-themed, and a local broadcast carries the colour to the screens that listen. The
 * fragment is added only on a fresh start.
 */
package us.syvitro.marine.activities;

import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import mobilevalley.mp3player.mp3cutter.ringtonemaker.R;
import us.syvitro.marine.helpers.ActivityThemeUtils;
import us.syvitro.utils.MusicUtils;
import us.syvitro.utils.ThemeManager;

/**
 * The settings: one preference screen over the default shared preferences. The screens that
 * listen to those preferences apply a change at once. The theme and accent colours are stored as
 * ints with their positions, then announced by a local broadcast.
 */
public class SettingsActivity extends AppCompatActivity {

    /** The theme colours, in the order of R.array.theme_colors; the first is the default. */
    static final int[] THEME_COLORS = {ThemeManager.DEFAULT_PRIMARY, 0xFFF44336, 0xFFE91E63,
            0xFF9C27B0, 0xFF2196F3, 0xFF009688, 0xFF4CAF50, 0xFFFF9800, 0xFF795548, 0xFF607D8B};
    /** The accent colours, in the order of R.array.accent_colors; the first is the default. */
    static final int[] ACCENT_COLORS = {ThemeManager.DEFAULT_ACCENT, 0xFFFF5252, 0xFFE040FB,
            0xFF448AFF, 0xFF18FFFF, 0xFF69F0AE, 0xFFFFD740, 0xFFFF6E40};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MusicUtils settings = MusicUtils.getInstance(this);
        setTheme("1".equals(settings.getString("base_theme", "0")) ? R.style.AppTheme_Dark
                : R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings);
        ActivityThemeUtils.applyTheme(this, getSupportActionBar(), null);
        // On a recreate the fragment manager restores the earlier fragment, so adding one here
        // would build a second.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    /** The preference screen of R.xml.settings. */
    public static class SettingsFragment extends PreferenceFragment
            implements Preference.OnPreferenceChangeListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);
            MusicUtils settings = MusicUtils.getInstance(getActivity());
            initColorList("theme_color_position", settings.getThemeColorPosition());
            initColorList("accent_color_position", settings.getAccentColorPosition());
        }

        private void initColorList(String key, int position) {
            ListPreference list = (ListPreference) findPreference(key);
            // Clamps the stored position to the list's bounds, so setValueIndex never gets an
            // index out of range. With 10 entries, 12 becomes 9 and -1 becomes 0.
            list.setValueIndex(Math.max(0, Math.min(position, list.getEntryValues().length - 1)));
            // Only the two colour lists get this listener; the other preferences are saved without
            // it.
            list.setOnPreferenceChangeListener(this);
        }

        /** A colour list changed: stores the colour and its position, then tells the screens. */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // The entry value is parsed as an index into the matching colour array, so entry
            // values must be integers within that array's length.
            int position = Integer.parseInt((String) newValue);
            boolean theme = "theme_color_position".equals(preference.getKey());
            int color = (theme ? THEME_COLORS : ACCENT_COLORS)[position];
            // One edit writes the colour under its own key and the index under the list's key, so
            // initColorList finds the same position next time.
            MusicUtils.getInstance(getActivity()).getPreferences().edit()
                    .putInt(theme ? "theme_color_new" : "accent_color", color)
                    .putInt(preference.getKey(), position).apply();
            // The hosting activity re-themes its own bar right away; other screens learn of the
            // change through the broadcast below.
            ActivityThemeUtils.applyTheme(getActivity(),
                    ((AppCompatActivity) getActivity()).getSupportActionBar(), null);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(
                    theme ? "theme_color_changed" : "accent_color_changed").putExtra("color", color));
            // Returning true lets the preference take the new value.
            return true;
        }
    }
}
