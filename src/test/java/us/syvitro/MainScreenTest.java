/*
 * Drives MainActivity and checks its launch state, the navigation drawer, the home and now-playing
 * lists, the options menu, colour broadcasts, back handling and the premium check. Launch shows a
 * dialog, so open dismisses it before a test uses the screen. Started intents are taken one at a
 * time from Robolectric's queue through next or started, and started leaves the last one in the
 * field last for extra checks. playAll fills the service queue through PlaybackHelper, and settle
 * draws and advances the clock so the panel and drawer finish sliding before their state is read.
 */
package us.syvitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import mobilevalley.mp3player.mp3cutter.ringtonemaker.R;
import us.syvitro.marine.activities.MainActivity;
import us.syvitro.marine.fragments.HomeFragment;
import us.syvitro.marine.fragments.NowPlayingFragment;
import us.syvitro.marine.helpers.PlaybackHelper;
import us.syvitro.marine.j.ProChecker;
import us.syvitro.models.TrackItem;
import us.syvitro.utils.MusicUtils;
import us.syvitro.utils.TrackIdUtils;

/** The main screen: launch, drawer, home list, now-playing list, menu, colours, back, premium. */
public class MainScreenTest extends AppTest {

    /**
     * Package prefix; the paid app's id is this prefix followed by "pro".
     */
    private static final String PKG = "mobilevalley.mp3player.mp3cutter.ringtonemaker.";

    private MainActivity main;
    /**
     * Set by started() so a test can read the extras of the intent it just named.
     */
    private Intent last;

    private void open() {
        main = launch(MainActivity.class);
        // Closes the dialog that every launch shows: the promotion or, with the paid app present,
        // the thank-you dialog.
        dialog().dismiss();
    }

    private Intent next() {
        return shadowOf(main).getNextStartedActivity();
    }

    private static void click(ListView list, int position) {
        // getView builds a fresh row view for the click, and the position is passed as the id too.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** Drawer entry n, from 1 as onDrawerItemSelected counts. */
    private void drawer(int n) {
        // For example, drawer(3) clicks list position 2, which switches to the now-playing list.
        click((ListView) main.findViewById(R.id.drawer_list), n - 1);
    }

    private ListView shown() {
        // Expects the container's fragment to have a ListView as its root view; the cast fails for
        // any other view.
        return (ListView) main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }

    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(DialogAction button) {
        dialog().getActionButton(button).performClick();
    }

    private static String title() {
        return dialog().getTitleView().getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void playAll(int position) {
        // Queues every song id and idles, so the service and the drawer header see the new track.
        // The colour test relies on position being the row that plays.
        PlaybackHelper.playList(TrackIdUtils.getAllSongIds(app), 0, position);
        idle();
    }

    private SlidingUpPanelLayout panel() {
        return (SlidingUpPanelLayout) main.findViewById(R.id.sliding_layout);
    }

    /** The panel and the drawer slide while the window draws. */
    private void settle() {
        // An 8 by 8 bitmap is enough, because only the draw pass matters, not the pixels.
        Canvas canvas = new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // 30 rounds of 50 ms move the clock 1.5 s in total, with a draw in each round so that
        // views which step their slide while drawing keep moving.
        for (int i = 0; i < 30; i++) {
            main.getWindow().getDecorView().draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The activity or page started next (kept in last). */
    private String started() {
        last = next();
        // Returns the short class name for an explicit start, or the data string for a link. It
        // throws a NullPointerException if nothing was started.
        return last.getComponent() != null ? last.getComponent().getClassName().replaceFirst(".*\\.", "")
                : last.getDataString();
    }

    @Test
    public void launchShowsHomeDrawerHiddenPanelAndPromotion() {
        main = launch(MainActivity.class);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container)
                instanceof HomeFragment);
        assertEquals(13, ((ListView) main.findViewById(R.id.drawer_list)).getCount());
        assertTrue(panel().isPanelHidden());
        MaterialDialog promo = dialog();
        assertEquals("New from us", title());
        promo.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("market://details?id=com.tools.applock", started());
        assertFalse(promo.isShowing());

        // A one-element array lets the lambda store the pressed action, since locals captured by a
        // lambda must be effectively final.
        final DialogAction[] pressed = new DialogAction[1];
        PromoDialogs.show(main, "text", action -> pressed[0] = action)
                .getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals(DialogAction.NEGATIVE, pressed[0]);
        assertNull(next());

        // The dark setting: the dark layout (framed in black) and theme.
        MusicUtils.getInstance(app).getPreferences().edit().putString("base_theme", "1").commit();
        open();
        assertEquals(FrameLayout.class, ((ViewGroup) main.findViewById(android.R.id.content))
                .getChildAt(0).getClass());
        TypedValue light = new TypedValue();
        main.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.isLightTheme, light, true);
        assertEquals(0, light.data);
    }

    @Test
    public void drawerEntriesRunTheirActions() {
        open();
        drawer(1);
        assertEquals(main.getString(R.string.nothing_is_playing_or_queued_play_songs_to_see_this),
                ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        drawer(3);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container)
                instanceof NowPlayingFragment);
        drawer(2);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container)
                instanceof HomeFragment);
        drawer(4);
        assertEquals("market://details?id=com.tools.applock", started());
        drawer(5);
        assertEquals("market://search?q=pub:" + main.getString(R.string.dev_name), started());
        drawer(6);
        assertEquals("SettingsActivity", started());
        drawer(7);
        assertEquals("EqualizerActivity", started());
        drawer(8);
        assertEquals("market://details?id=" + PKG + "pro", started());
        drawer(9);
        assertEquals("Sleep timer", title());
        drawer(10);
        assertTrue(((Intent) next().getParcelableExtra(Intent.EXTRA_INTENT))
                .getStringExtra(Intent.EXTRA_TEXT).contains("details?id=" + main.getPackageName()));
        drawer(11);
        press(DialogAction.POSITIVE);
        assertEquals("market://details?id=" + main.getPackageName(), started());
        drawer(12);
        Intent mail = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(main.getString(R.string.dev_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        drawer(13);
        assertEquals("ExcludedPathActivity", started());
        assertEquals(2, last.getIntExtra("type", 0));

        playAll(0);
        drawer(1);
        settle();
        assertTrue(panel().isPanelExpanded());
    }

    @Test
    public void drawerHeaderFollowsThePlayingTrack() {
        open();
        View drawer = main.findViewById(R.id.navigation_drawer);
        ImageView art = (ImageView) drawer.findViewById(R.id.drawer_art);
        assertEquals(main.getString(R.string.app_name), text(drawer, R.id.drawer_track));
        playAll(0);
        assertEquals(service.getTrackName(), text(drawer, R.id.drawer_track));
        assertEquals(service.getArtistName(), text(drawer, R.id.drawer_artist));
        assertEquals(ImageView.ScaleType.CENTER_CROP, art.getScaleType());
        PlaybackHelper.clearQueue();
        idle();
        assertEquals(main.getString(R.string.app_name), text(drawer, R.id.drawer_track));
        assertEquals("", text(drawer, R.id.drawer_artist));
        assertEquals(ImageView.ScaleType.CENTER_INSIDE, art.getScaleType());
    }

    @Test
    public void homeRowsOpenTheBrowseScreens() {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.Playlists.NAME, "Road trip");
        long playlist = android.content.ContentUris.parseId(app.getContentResolver()
                .insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, v));
        open();
        ListView list = shown();
        click(list, 0);
        assertEquals("BrowseAlbumActivity", started());
        assertFalse(last.hasExtra("artist_id"));
        for (int row = 1; row <= 5; row++) {
            click(list, row);
            assertEquals("BrowseTrackActivity", started());
            assertEquals(-row, last.getLongExtra("playlist_id", 0));
        }
        click(list, row(list, "Genre: Folk"));
        assertEquals("BrowseTrackActivity", started());
        assertEquals("Folk", last.getStringExtra("genre"));
        assertTrue(last.getLongExtra("genre_id", -1) >= 0);
        click(list, row(list, "Folder: Quiet Engines"));
        assertEquals("BrowseTrackActivity", started());
        assertEquals("/sdcard/Music/Quiet Engines", last.getStringExtra("folder_path"));
        assertEquals("Quiet Engines", last.getStringExtra("folder"));
        click(list, row(list, "Playlist: Road trip"));
        assertEquals("PlaylistTrackActivity", started());
        assertEquals(playlist, last.getLongExtra("playlist_id", -1));
        assertEquals("Road trip", last.getStringExtra("playlist"));
    }

    private static int row(ListView list, String title) {
        int i = 0;
        // Compares each item's toString. A missing title runs past the end and fails with an
        // exception instead of looping forever.
        while (!list.getItemAtPosition(i).toString().equals(title)) {
            i++;
        }
        return i;
    }

    /** Long-presses a queue row and picks its menu's item at that index. */
    private void rowMenu(ListView list, int row, int item) {
        // Calls the listener directly with a fresh row view instead of a touch. The popup it opens
        // then becomes the latest window.
        list.getOnItemLongClickListener().onItemLongClick(list,
                list.getAdapter().getView(row, null, list), row, row);
        idle();
        ListView items = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        // Seven entries, indexed as the callers note: play 0, go artist 1, go album 2, add to
        // playlist 3, share 4, delete 5, remove 6.
        assertEquals(7, items.getCount());
        click(items, item);
    }

    @Test
    public void nowPlayingListPlaysRowsAndRunsTheRowMenu() {
        open();
        playAll(0);
        long[] ids = service.getQueue();
        drawer(3);
        ListView list = shown();
        assertEquals(ids.length, list.getCount());
        assertEquals(service.getTrackName(), text(list.getAdapter().getView(0, null, list),
                android.R.id.text1));
        click(list, 2);
        assertEquals(2, service.getQueuePosition());
        assertEquals(ids[2], service.getAudioId());

        rowMenu(list, 3, 6); // remove
        assertEquals(ids.length - 1, service.getQueue().length);
        assertEquals(ids[4], service.getQueue()[3]);
        assertEquals(ids.length - 1, list.getCount());

        // Kept before the menu actions, so go artist, go album and play can be checked against the
        // first row's ids.
        TrackItem first = (TrackItem) list.getItemAtPosition(0);
        rowMenu(list, 0, 1); // go artist
        assertEquals(first.artistId, next().getLongExtra("artist_id", -1));
        rowMenu(list, 0, 2); // go album
        assertEquals(first.albumId, next().getLongExtra("album_id", -1));
        rowMenu(list, 0, 4); // share
        assertTrue(((Intent) next().getParcelableExtra(Intent.EXTRA_INTENT))
                .hasExtra(Intent.EXTRA_STREAM));
        rowMenu(list, 0, 3); // add to playlist
        assertTrue(dialog().isShowing());
        dialog().dismiss();
        rowMenu(list, 1, 5); // delete
        press(DialogAction.POSITIVE);
        idle();
        Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, "_id = ?", new String[] {String.valueOf(ids[1])}, null);
        assertEquals(0, c.getCount());
        c.close();
        assertEquals(ids.length - 2, list.getCount());
        assertEquals(ids.length - 2, service.getQueue().length);
        rowMenu(list, 0, 0); // play
        assertEquals(1, service.getQueue().length);
        assertEquals(first.id, service.getAudioId());
    }

    @Test
    public void optionsMenuSearchesRatesPlaysAllAndShowsFreeApps() {
        open();
        Menu menu = shadowOf(main).getOptionsMenu();
        assertTrue(menu.findItem(R.id.action_search).getActionView() instanceof SearchView);
        assertTrue(((LayerDrawable) menu.findItem(R.id.freeapp).getIcon()).getDrawable(1)
                instanceof a.a.a.d);
        assertTrue(shadowOf(main).clickMenuItem(R.id.freeapp));
        assertEquals("market://search?q=pub:" + main.getString(R.string.dev_name), started());
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_rate));
        assertEquals("Rate this app", title());
        assertTrue(shadowOf(main).clickMenuItem(R.id.playall));
        idle();
        assertEquals(TrackIdUtils.getAllSongIds(app).length, service.getQueue().length);
    }

    /** Stores the colour as the settings screen does, then sends its local broadcast. */
    private void colour(String key, String action, int color) {
        // commit writes before the broadcast goes out, so a receiver sees the same value whether
        // it reads the preference or the color extra.
        MusicUtils.getInstance(main).getPreferences().edit().putInt(key, color).commit();
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(action).putExtra("color", color));
        idle();
    }

    private static int color(Object drawable) {
        return ((ColorDrawable) drawable).getColor();
    }

    @Test
    public void colourBroadcastsRecolourBarsDrawerPanelAndFragment() {
        open();
        int teal = 0xFF009688;
        colour("theme_color_new", "theme_color_changed", teal);
        View bar = main.findViewById(android.support.v7.appcompat.R.id.action_bar_container);
        assertEquals(teal, color(ReflectionHelpers.getField(bar, "mBackground")));
        assertEquals(teal, color(main.findViewById(R.id.drawer_art).getBackground()));
        assertEquals(teal, color(main.findViewById(R.id.bg).getBackground()));
        assertEquals(teal, color(shown().getDivider()));

        int amber = 0xFFFFC107;
        colour("accent_color", "accent_color_changed", amber);
        ListView list = shown();
        assertEquals(amber, ((TextView) list.getAdapter().getView(0, null, list)).getCurrentTextColor());

        playAll(1);
        drawer(3);
        int lime = 0xFFCDDC39;
        colour("accent_color", "accent_color_changed", lime);
        list = shown();
        assertEquals(lime, ((TextView) list.getAdapter().getView(1, null, list)
                .findViewById(android.R.id.text1)).getCurrentTextColor());
    }

    @Test
    public void backCollapsesThePanelThenClosesTheDrawerThenLeaves() {
        open();
        playAll(0);
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        panel().expandPanel();
        settle();
        assertTrue(panel().isPanelExpanded() && main.isNavigationDrawerOpen());
        main.onBackPressed();
        settle();
        assertFalse(panel().isPanelExpanded());
        assertTrue(main.isNavigationDrawerOpen());
        main.onBackPressed();
        settle();
        assertFalse(main.isNavigationDrawerOpen() || main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void premiumStaysLockedUnlessTheProAppIsInstalled() {
        main = launch(MainActivity.class);
        assertFalse(MusicUtils.getInstance(main).isPremium() || ProChecker.isPro(main));
        assertEquals("New from us", title());

        // The paid branch, only through the package manager: the pro app is there.
        PackageInfo pro = new PackageInfo();
        pro.packageName = PKG + "pro";
        shadowOf(main.getPackageManager()).installPackage(pro);
        main = launch(MainActivity.class);
        assertEquals("Thank you for going pro", title());
        dialog().dismiss();
        drawer(8);
        assertEquals(main.getString(R.string.appturbo_popup), ShadowToast.getTextOfLatestToast());
        assertNull(next());
    }

    @Test
    public void settingChangedWhileAwayRefreshesOnReturn() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        shadowOf(app).clearBroadcastIntents();
        controller.pause().stop();
        MusicUtils.getInstance(app).getPreferences().edit().putBoolean("shake_to_skip", true).commit();
        controller.restart().start().resume();
        idle();
        assertTrue(refreshSent());
        shadowOf(app).clearBroadcastIntents();
        controller.pause().resume();
        idle();
        assertFalse(refreshSent());
    }

    private boolean refreshSent() {
        // Reads every broadcast the shadow application has recorded since the last clear.
        return shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "MusicService.REFRESH".equals(i.getAction()));
    }
}
