/*
 * Checks that the settings screen's entries reach the rest of the app. Each test launches
 * SettingsActivity next to the screens or service it affects and changes an entry through click()
 * or choose(), which tap preference rows and their choice dialogs as a user would. It then reads
 * the effect on the screens that are still open, in the stored preferences, or in the service's
 * own map through servicePreference(). The last test compares what the code reads with nothing
 * stored against the defaults that the settings XML writes.
 */
package us.syvitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import mobilevalley.mp3player.mp3cutter.ringtonemaker.R;
import us.syvitro.marine.activities.EqualizerActivity;
import us.syvitro.marine.activities.ExcludedPathActivity;
import us.syvitro.marine.activities.MainActivity;
import us.syvitro.marine.activities.SettingsActivity;
import us.syvitro.marine.database.EqualizerDb;
import us.syvitro.models.TrackItem;
import us.syvitro.utils.MusicUtils;
import us.syvitro.utils.ThemeManager;

public class SettingsTest extends AppTest {

    /** Clicks the row of the preference, as the user taps it. */
    private static Preference click(SettingsActivity settings, String key) {
        // The preferences live in a PreferenceFragment in the content frame; its ListView also
        // holds non-preference rows, which the instanceof check skips.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(android.R.id.content);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // The row's own item id is passed on, as a real tap would pass it.
                list.performItemClick(null, i, adapter.getItemId(i));
                idle();
                return (Preference) item;
            }
        }
        throw new AssertionError("no entry " + key);
    }

    /** Opens a list entry and picks the choice with the value. */
    private static void choose(SettingsActivity settings, String key, String value) {
        ListPreference list = (ListPreference) click(settings, key);
        // The tap opened the entry's choice dialog, which is the latest dialog shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The choice is picked by its stored value, not by the label shown.
        int index = list.findIndexOfValue(value);
        dialog.getListView().performItemClick(null, index, index);
        idle();
    }

    private Object servicePreference(String key) throws Exception {
        // The service keeps its entries in a private map named preferences, read here by
        // reflection. The assertions therefore see each value with the type the service stored it
        // as: Boolean for stop_after_each_song, Integer 1 for gapless and the String "3000" for
        // the cross-fade.
        Field f = service.getClass().getDeclaredField("preferences");
        f.setAccessible(true);
        return ((Map<?, ?>) f.get(service)).get(key);
    }

    @Test
    public void entriesTakeEffectOnTheMainScreenAndTheService() throws Exception {
        // Main is launched first and stays open, so each change must reach a running screen.
        MainActivity main = launch(MainActivity.class);
        SettingsActivity settings = launch(SettingsActivity.class);

        click(settings, "keep_screen_on");
        // keep_screen_on reads false while unset, so one tap turns the window flag on;
        // show_volume_controls works the same way.
        assertTrue((main.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        click(settings, "show_volume_controls");
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_volume).getVisibility());

        choose(settings, "background", "2");
        // Background choice 2 colours the player header with the default primary colour.
        assertEquals(ThemeManager.DEFAULT_PRIMARY, ((ColorDrawable) main.findViewById(
                R.id.player_header_bg).getBackground()).getColor());
        choose(settings, "mini_background", "2");
        assertEquals(main.getResources().getColor(R.color.material_white),
                ((ColorDrawable) main.findViewById(R.id.bg).getBackground()).getColor());

        choose(settings, "single_tap", "7");
        // The art tap is invoked directly; with single-tap action 7 it starts EqualizerActivity.
        main.onArtSingleTap();
        assertEquals(EqualizerActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        click(settings, "stop_after_each_song");
        assertEquals(Boolean.TRUE, servicePreference("stop_after_each_song"));
        choose(settings, "gapless", "1");
        assertEquals(1, servicePreference("gapless"));
        choose(settings, "cross_fade_duration", "3000");
        assertEquals("3000", servicePreference("cross_fade_duration"));
    }

    @Test
    public void colourChoiceIsStoredAndRecoloursTheMainScreen() throws Exception {
        MainActivity main = launch(MainActivity.class);
        SettingsActivity settings = launch(SettingsActivity.class);

        choose(settings, "theme_color_position", "4");
        SharedPreferences prefs = MusicUtils.getInstance(app).getPreferences();
        // The choice stores both the colour and its position.
        assertEquals(0xFF2196F3, prefs.getInt("theme_color_new", 0));
        assertEquals(4, prefs.getInt("theme_color_position", 0));
        // The main screen heard the broadcast: its mini player takes the colour and it saved
        // the colour with the service.
        assertEquals(0xFF2196F3,
                ((ColorDrawable) main.findViewById(R.id.bg).getBackground()).getColor());
        assertEquals(0xFF2196F3, servicePreference("theme_color_new"));

        choose(settings, "accent_color_position", "3");
        // The accent choice also stores a colour and a position, and the service is given the
        // position.
        assertEquals(0xFF448AFF, prefs.getInt("accent_color", 0));
        assertEquals(3, prefs.getInt("accent_color_position", 0));
        assertEquals(3, servicePreference("accent_color_position"));
        // A second visit shows the stored choices.
        settings = launch(SettingsActivity.class);
        // A newly launched settings screen reads the stored position and shows its label.
        assertEquals("Blue", ((ListPreference) click(settings, "theme_color_position")).getEntry());
    }

    @Test
    public void darkThemeRecreatesTheMainScreenInTheDarkLayout() {
        // The activity is built through a controller so its current instance can be read again
        // after the theme change.
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // The light layout's root is not a FrameLayout; base_theme 1 must bring the screen back
        // with a FrameLayout root.
        assertFalse(root(controller.get()) instanceof FrameLayout);
        choose(launch(SettingsActivity.class), "base_theme", "1");
        assertTrue(root(controller.get()) instanceof FrameLayout);
    }

    private static View root(Activity activity) {
        // The first child of the content frame is the root of the layout the activity set.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void presetsAreSeededOnceAndTheChoiceIsRemembered() {
        launch(MainActivity.class);
        // The second launch must not seed again, so the count stays at 16.
        launch(MainActivity.class);
        Cursor presets = EqualizerDb.getInstance(app).getPresets();
        assertEquals(16, presets.getCount());
        presets.close();
        EqualizerActivity equalizer = launch(EqualizerActivity.class);
        // The equalizer screen's root is a ListView of presets, with none checked until one is
        // picked.
        ListView list = (ListView) root(equalizer);
        assertEquals(16, list.getCount());
        assertEquals(ListView.INVALID_POSITION, list.getCheckedItemPosition());
        list.performItemClick(null, 3, list.getItemIdAtPosition(3));
        idle();

        // A new launch restores the check from the stored choice, position 3, named Rock.
        equalizer = launch(EqualizerActivity.class);
        list = (ListView) root(equalizer);
        assertEquals(3, list.getCheckedItemPosition());
        assertEquals("Rock", list.getItemAtPosition(3));
    }

    @Test
    public void removingAnExcludedPathBringsItsTracksBack() {
        TrackItem track = new TrackItem();
        track.path = "/sdcard/Music/Mira Vance/01 Neon Orchard.mp3";
        // After this call the excluded list below holds the track's folder, /sdcard/Music/Mira
        // Vance, and the home list loses that folder's row.
        MusicUtils.addToBlacklist(track, app, true);
        MainActivity main = launch(MainActivity.class);
        assertFalse(homeRows(main).contains("Folder: Mira Vance"));

        ExcludedPathActivity excluded = launch(ExcludedPathActivity.class);
        ListView list = (ListView) ((ViewGroup) root(excluded)).getChildAt(0);
        assertEquals(1, list.getCount());
        assertEquals("/sdcard/Music/Mira Vance", list.getItemAtPosition(0));
        // A row view is made directly from the adapter and its remove button clicked. That empties
        // both the list and the stored blacklist, and the still-open main screen gets the folder
        // row back.
        list.getAdapter().getView(0, null, list).findViewById(R.id.remove).performClick();
        idle();

        assertEquals(0, list.getCount());
        assertTrue(MusicUtils.getInstance(app).getBlacklist().isEmpty());
        assertTrue(homeRows(main).contains("Folder: Mira Vance"));
    }

    private static List<String> homeRows(MainActivity main) {
        ListView home = (ListView) main.getSupportFragmentManager()
                .findFragmentById(R.id.container).getView();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < home.getCount(); i++) {
            rows.add(String.valueOf(home.getItemAtPosition(i)));
        }
        return rows;
    }

    /** Every entry's default is the value the code reads while nothing is stored. */
    @Test
    public void entryDefaultsAgreeWithTheCode() throws Exception {
        SharedPreferences prefs = MusicUtils.getInstance(app).getPreferences();
        // commit rather than apply, so the store is empty before the first read.
        prefs.edit().clear().commit();
        Map<String, Object> read = readAll();
        // With readAgain true, every default in the settings XML is written, even if defaults were
        // set earlier in this process.
        PreferenceManager.setDefaultValues(app, R.xml.settings, true);
        // More than 50 stored entries shows the defaults really were written, so the equal reads
        // below are not two reads of an empty store.
        assertTrue(prefs.getAll().size() > 50);
        // Any entry whose XML default differs from the code's fallback changes a value and fails
        // this equality; the TreeMap keeps the keys sorted in the failure message.
        assertEquals(read, readAll());
    }

    /** What the code reads: the MusicUtils getters and the keys read at the call sites. */
    private Map<String, Object> readAll() throws Exception {
        MusicUtils utils = MusicUtils.getInstance(app);
        Map<String, Object> read = new TreeMap<String, Object>();
        // Every public, non-static, no-argument MusicUtils getter that returns a primitive is
        // read, except isPremium.
        for (Method m : MusicUtils.class.getDeclaredMethods()) {
            if (Modifier.isPublic(m.getModifiers()) && !Modifier.isStatic(m.getModifiers())
                    && m.getParameterTypes().length == 0 && m.getReturnType().isPrimitive()
                    && !m.getName().equals("isPremium")) {
                read.put(m.getName(), m.invoke(utils));
            }
        }
        // Gesture actions 0 to 5.
        for (int gesture = 0; gesture < 6; gesture++) {
            read.put("gesture" + gesture, utils.getGestureAction(gesture));
        }
        read.put("isAlbumArtBelowToolbar", utils.isAlbumArtBelowToolbar("ellipse"));
        // Pairs of a key and the fallback read with it, taken two at a time below.
        String[] booleans = {"margin_album_art", "true", "launch_player_view", "false",
            "show_extra_info", "true", "show_volume_controls", "false", "keep_screen_on", "false",
            "show_seekbar_thumb", "true", "high_priority_mode", "true",
            "pause_on_bluetooth_disconnect", "true", "play_random", "false",
            "tinted_status_bar", "false", "tinted_navigation_bar", "false"};
        for (int i = 0; i < booleans.length; i += 2) {
            read.put(booleans[i], utils.getBoolean(booleans[i], Boolean.valueOf(booleans[i + 1])));
        }
        read.put("background", utils.getIntPreference("background"));
        read.put("gapless", utils.getIntPreference("gapless"));
        read.put("cross_fade_duration", utils.getString("cross_fade_duration", "1000"));
        read.put("base_theme", utils.getString("base_theme", "0"));
        return read;
    }
}
