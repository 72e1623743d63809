/*
 * Drives the album and track browse screens on the sample library and checks what they list, how
 * they sort, and what their rows, menus, selection mode and home-screen shortcut do to the service
 * queue and MediaStore. open keeps one ActivityController and tears the previous screen down
 * before building the next, so only one browse screen stays live unless a test builds a second one
 * itself. The row helpers read view holders by adapter position, and on track and artist lists
 * position 0 is the header. Menu actions go through pick, which reads the latest popup window, and
 * deletes need confirm on the latest MaterialDialog.
 */
package us.syvitro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.Serializable;
import java.util.Arrays;

import mobilevalley.mp3player.mp3cutter.ringtonemaker.R;
import us.syvitro.marine.activities.BrowseAlbumActivity;
import us.syvitro.marine.activities.BrowseTrackActivity;
import us.syvitro.marine.activities.MainActivity;
import us.syvitro.marine.database.PlaybackStatsDb;
import us.syvitro.utils.MusicUtils;

/**
 * The album and track lists on the sample library. Its ids follow the lines: tracks 1-3 are Low
 * Water by The Harbour Lights (album 1, artist 1), 4-6 Orchard by Mira Vance (2, 2), 7 Field Notes
 * (3, 3), 8 a voice memo by an unknown artist (album 4 "Download"); genre 1 is Folk.
 */
@Config(qualifiers = "w360dp-h1400dp")
public class BrowseTest extends AppTest {

    /**
     * The audio table of MediaStore. Tests count rows under it, or under one id appended to it, to
     * see whether deletes reached the store.
     */
    private static final Uri MEDIA = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

    /**
     * The controller of the screen opened last, so open can pause, stop and destroy it before the
     * next one. Null until the first open.
     */
    private ActivityController<? extends Activity> shown;

    /** Opens the screen with an intent or extras (a Long or a String each), closing the last. */
    private Activity open(Class<? extends Activity> cls, Object... extras) {
        // A single extra is cast to a ready Intent, as the search test passes. Otherwise the
        // extras are read as key and value pairs, and an odd count above one drops the last item
        // because the loop needs i + 1 in bounds. For example, ("album_id", 2L, "album",
        // "Orchard") gives two extras.
        Intent intent = extras.length == 1 ? (Intent) extras[0] : new Intent(app, cls);
        for (int i = 0; i + 1 < extras.length; i += 2) {
            // The Serializable cast covers both Long and String, so each extra keeps its type: a
            // Long is read back by getLongExtra and a String by getStringExtra.
            intent.putExtra((String) extras[i], (Serializable) extras[i + 1]);
        }
        if (shown != null) {
            // Takes the previous screen through the rest of its lifecycle, so only the new one is
            // resumed.
            shown.pause().stop().destroy();
        }
        shown = Robolectric.buildActivity(cls, intent).setup();
        // Lets the list load finish before the test reads rows.
        idle();
        return shown.get();
    }

    private static RecyclerView list(Activity a) {
        return (RecyclerView) a.findViewById(R.id.recyclerview_items);
    }

    private static View row(Activity a, int position) {
        // findViewHolderForAdapterPosition returns null for a row that isn't laid out. Callers
        // therefore rely on the tall window from the class's Config qualifiers to keep every
        // sample row on screen, and an unbound row throws a NullPointerException here.
        return list(a).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Activity a, int position, int id) {
        return ((TextView) row(a, position).findViewById(id)).getText().toString();
    }

    /** The audio ids of the track list's rows, below its header. */
    private static long[] ids(Activity a) {
        RecyclerView.Adapter<?> adapter = list(a).getAdapter();
        // The count minus one drops the header at position 0. For example, an adapter of 4 (header
        // plus 3 tracks) gives ids from positions 1 to 3.
        long[] ids = new long[adapter.getItemCount() - 1];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = adapter.getItemId(i + 1);
        }
        return ids;
    }

    private static void longPress(Activity a, int position) {
        // performLongClick returns true only when a long-click listener handled the press, so the
        // assert fails if the row ignored it.
        assertTrue(row(a, position).findViewById(R.id.track_container).performLongClick());
    }

    private static void click(Activity a, int position, int id) {
        row(a, position).findViewById(id).performClick();
        idle();
    }

    /** Picks the item of the popup menu (or action mode overflow) shown last. */
    private static void pick(int itemId) {
        // Robolectric records the last popup window shown. pick must therefore follow the click
        // that opened the menu, or it reads an older menu.
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView();
        ListAdapter items = menu.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Items are matched by getItemId alone, not by position. Some callers pass R.string
            // values, and those match whenever the item ids equal them.
            if (((MenuItem) items.getItem(i)).getItemId() == itemId) {
                menu.performItemClick(null, i, items.getItemId(i));
                idle();
                return;
            }
        }
        // Fails the test with the missing id instead of doing nothing.
        throw new AssertionError("no item " + itemId);
    }

    private static void menu(Activity a, int position, int itemId) {
        click(a, position, R.id.track_menu);
        pick(itemId);
    }

    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void confirm() {
        // Presses the positive button of the latest MaterialDialog. idle lets the work it starts,
        // such as a delete, finish before the next check.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    private static Intent started(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    private void assertQueue(long... expected) {
        // Compares the whole queue in order, so a change in where play next or add to queue
        // inserts tracks shows up here.
        assertArrayEquals(expected, service.getQueue());
    }

    /** Makes playlist 1, "Mix", with the tracks; returns its members' address. */
    private Uri mix(long... ids) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.Playlists.NAME, "Mix");
        // Appending "members" to the inserted playlist's Uri gives its member table, and each
        // track goes in as its own row. The playlist is id 1 only because each test starts with no
        // playlists. With no ids the playlist stays empty.
        Uri members = Uri.withAppendedPath(app.getContentResolver().insert(
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, v), "members");
        for (long id : ids) {
            v = new ContentValues();
            v.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, id);
            app.getContentResolver().insert(members, v);
        }
        return members;
    }

    private int count(Uri uri) {
        Cursor c = app.getContentResolver().query(uri, null, null, null, null);
        // The finally block closes the cursor even if getCount throws. A Uri with an id appended
        // counts 1 while that row exists and 0 once it is gone.
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    @Test
    public void albumsShowSortRememberAndPlayAll() {
        Activity a = open(BrowseAlbumActivity.class);
        assertEquals(4, list(a).getAdapter().getItemCount());
        assertEquals("Download", text(a, 0, R.id.track_title));
        assertEquals("The Harbour Lights - 3 songs", text(a, 2, R.id.track_subtitle));
        assertTrue(shadowOf(a).clickMenuItem(R.id.menu_sort_by_year));
        idle();
        assertEquals("Orchard", text(a, 0, R.id.track_title));
        assertEquals("minyear DESC", MusicUtils.getInstance(app).getString("album_sort_order", ""));
        a = open(BrowseAlbumActivity.class);
        assertEquals("Low Water", text(a, 1, R.id.track_title));
        shadowOf(a).clickMenuItem(R.id.playall);
        idle();
        assertEquals(8, service.getQueue().length);
    }

    @Test
    public void artistHeaderOpensShufflesAndQueues() {
        Activity a = open(BrowseAlbumActivity.class, "artist_id", 2L, "artist", "Mira Vance");
        assertEquals("Mira Vance", ((BrowseAlbumActivity) a).getSupportActionBar().getTitle());
        assertEquals("Mira Vance", text(a, 0, R.id.header_title));
        assertEquals("1 album", text(a, 0, R.id.header_count));
        assertEquals("Orchard", text(a, 1, R.id.track_title));
        click(a, 0, R.id.play);
        long[] queue = service.getQueue();
        Arrays.sort(queue);
        assertArrayEquals(new long[] {4, 5, 6}, queue);
        assertEquals(1, service.getShuffleMode());
        click(a, 0, R.id.albumart);
        assertEquals(2L, started(a).getLongExtra("artist_id", -1));
        click(a, 0, R.id.option);
        pick(R.id.add_to_queue);
        assertEquals(6, service.getQueue().length);
    }

    @Test
    public void albumRowOpensAndItsMenuActs() {
        Activity a = open(BrowseAlbumActivity.class);
        click(a, 2, R.id.track_container);
        assertEquals("Low Water", started(a).getStringExtra("album"));
        menu(a, 2, R.id.play);
        assertQueue(1, 2, 3);
        menu(a, 3, R.id.add_to_queue);
        assertQueue(1, 2, 3, 4, 5, 6);
        menu(a, 1, R.id.play_next);
        assertQueue(1, 7, 2, 3, 4, 5, 6);
        menu(a, 3, R.id.go_artist);
        assertEquals(2L, started(a).getLongExtra("artist_id", -1));
        Uri members = mix();
        menu(a, 2, R.id.add_to_playlist);
        // Calls the list callback directly with index 0 and the name "Mix", in place of a tap on
        // that entry.
        dialog().onItemSelected(dialog(), new View(app), 0, "Mix", false);
        assertEquals(3, count(members));
    }

    @Test
    public void trackListsOfEachKind() {
        // History adds 5 twice, then 3, so Recent (-2) lists 3 before 5 and Most (-3) lists 5,
        // with two plays, before 3. Track 7 is the only favourite.
        PlaybackStatsDb stats = PlaybackStatsDb.getInstance(app);
        stats.addToHistory(5);
        stats.addToHistory(5);
        idle();
        stats.addToHistory(3);
        stats.setFavourite(7, true);
        mix(5, 3);
        // Each row holds the key, the id or path, the title key, the title and the expected ids.
        // The negative playlist ids are the built-in lists. The bare Music folder expects no rows
        // while its Mira Vance subfolder has three, so folder lists don't take in subfolders.
        Object[][] lists = {
            {"playlist_id", 1L, "playlist", "Mix", new long[] {3, 5}},
            {"album_id", 1L, "album", "Low Water", new long[] {3, 1, 2}},
            {"artist_id", 2L, "artist", "Mira Vance", new long[] {6, 4, 5}},
            {"genre_id", 1L, "genre", "Folk", new long[] {7, 3, 1, 2}},
            {"folder_path", "/sdcard/Music/Mira Vance", "folder", "Mira", new long[] {6, 4, 5}},
            {"folder_path", "/sdcard/Music", "folder", "Music", new long[0]},
            {"playlist_id", -1L, "playlist", "All", new long[] {6, 7, 3, 1, 4, 2, 5, 8}},
            {"playlist_id", -2L, "playlist", "Recent", new long[] {3, 5}},
            {"playlist_id", -3L, "playlist", "Most", new long[] {5, 3}},
            {"playlist_id", -4L, "playlist", "Favourites", new long[] {7}},
            {"playlist_id", -5L, "playlist", "Unknown", new long[] {8}},
        };
        for (Object[] l : lists) {
            Activity a = open(BrowseTrackActivity.class, l[0], l[1], l[2], l[3]);
            // The title is also the failure message, so a failing row names its list.
            assertArrayEquals(l[3].toString(), (long[]) l[4], ids(a));
            assertEquals(l[3], text(a, 0, R.id.header_title));
        }
    }

    @Test
    public void albumTracksHeaderSortAndPlay() {
        Activity a = open(BrowseTrackActivity.class, "album_id", 1L, "album", "Low Water",
                "artist", "The Harbour Lights");
        assertEquals("The Harbour Lights", text(a, 0, R.id.header_subtitle));
        assertEquals("3 songs", text(a, 0, R.id.header_count));
        shadowOf(a).clickMenuItem(R.id.menu_sort_by_track_list);
        idle();
        assertArrayEquals(new long[] {1, 2, 3}, ids(a));
        assertEquals("track, title_key",
                MusicUtils.getInstance(app).getString("album_song_sort_order", ""));
        shadowOf(a).clickMenuItem(R.id.menu_sort_by_za);
        idle();
        assertArrayEquals(new long[] {2, 1, 3}, ids(a));
        click(a, 0, R.id.albumart);
        assertQueue(2, 1, 3);
        assertEquals(0, service.getQueuePosition());
        click(a, 0, R.id.option);
        pick(R.id.add_to_queue);
        assertQueue(2, 1, 3, 2, 1, 3);
        click(a, 0, R.id.play);
        assertEquals(1, service.getShuffleMode());
    }

    @Test
    public void trackRowPlaysAndItsMenuActs() {
        Activity a = open(BrowseTrackActivity.class, "album_id", 2L, "album", "Orchard");
        click(a, 2, R.id.track_container);
        assertQueue(6, 4, 5);
        assertEquals(4, service.getAudioId());
        menu(a, 1, R.string.add_to_queue);
        assertQueue(6, 4, 5, 6);
        menu(a, 1, R.string.go_album);
        assertEquals(2L, started(a).getLongExtra("album_id", -1));
        menu(a, 1, R.string.go_artist);
        assertEquals(2L, started(a).getLongExtra("artist_id", -1));
        menu(a, 1, R.string.share);
        assertEquals(Intent.ACTION_CHOOSER, started(a).getAction());
        menu(a, 1, R.string.action_search);
        assertEquals(Intent.ACTION_WEB_SEARCH, started(a).getAction());
        menu(a, 3, R.string.add_to_blacklist);
        assertArrayEquals(new long[] {6, 4}, ids(a));
        a = open(BrowseAlbumActivity.class);
        assertEquals("Mira Vance - 2 songs", text(a, 3, R.id.track_subtitle));
        a = open(BrowseTrackActivity.class, "artist_id", 2L, "artist", "Mira Vance");
        assertArrayEquals(new long[] {6, 4}, ids(a));
        menu(a, 1, R.string.delete);
        // Counting before confirm checks that nothing is deleted while the dialog waits.
        assertEquals(1, count(ContentUris.withAppendedId(MEDIA, 6)));
        confirm();
        assertEquals(0, count(ContentUris.withAppendedId(MEDIA, 6)));
        assertArrayEquals(new long[] {4}, ids(a));
    }

    @Test
    public void searchFromTheMainScreenListsMatches() {
        Activity main = open(MainActivity.class);
        MenuItem item = shadowOf(main).getOptionsMenu().findItem(R.id.action_search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery("Tide", true);
        Intent search = started(main);
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals(BrowseTrackActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("Tide", search.getStringExtra(SearchManager.QUERY));
        Activity a = open(BrowseTrackActivity.class, search);
        assertArrayEquals(new long[] {1}, ids(a));
        assertEquals("Tide", text(a, 0, R.id.header_title));
        search.putExtra(SearchManager.QUERY, "Harbour Lights");
        assertArrayEquals(new long[] {3, 1, 2}, ids(open(BrowseTrackActivity.class, search)));
        search.putExtra(SearchManager.QUERY, "Ember");
        a = open(BrowseTrackActivity.class, search);
        assertEquals("0 songs", text(a, 0, R.id.header_count));
    }

    private static ActionBarContextView actionMode(Activity a) {
        return (ActionBarContextView) a.findViewById(R.id.action_context_bar);
    }

    /** Presses the action mode's item: its button on the bar, or else in the overflow. */
    private static void actionItem(Activity a, int itemId) {
        // findViewById returns null when the item isn't shown as a button on the bar, and then the
        // press goes through the overflow.
        View button = actionMode(a).findViewById(itemId);
        if (button != null) {
            button.performClick();
            idle();
        } else {
            // showOverflowMenu opens a popup window, which pick then reads as the latest.
            actionMode(a).showOverflowMenu();
            idle();
            pick(itemId);
        }
    }

    @Test
    public void selectionModeOnTracks() {
        Activity a = open(BrowseTrackActivity.class, "playlist_id", -1L, "playlist", "All");
        longPress(a, 1);
        click(a, 3, R.id.track_container);
        assertEquals("2", actionMode(a).getTitle().toString());
        actionItem(a, R.string.add_to_queue);
        assertQueue(6, 3);
        longPress(a, 2);
        actionItem(a, R.string.select_all);
        assertEquals("8", actionMode(a).getTitle().toString());
        actionItem(a, R.string.play_next);
        assertEquals(10, service.getQueue().length);
        longPress(a, 8);
        actionItem(a, R.string.delete);
        confirm();
        assertEquals(7, ids(a).length);
    }

    @Test
    public void selectedAlbumsStandForTheirTracks() {
        Activity a = open(BrowseAlbumActivity.class);
        longPress(a, 3);
        click(a, 1, R.id.track_container);
        assertEquals("2", actionMode(a).getTitle().toString());
        assertNull(shadowOf(a).getNextStartedActivity());
        actionItem(a, R.string.add_to_queue);
        assertQueue(7, 4, 5, 6);
        longPress(a, 1);
        actionItem(a, R.string.delete);
        confirm();
        assertEquals(7, count(MEDIA));
        assertEquals(1, count(ContentUris.withAppendedId(MEDIA, 1)));
        assertEquals(3, list(a).getAdapter().getItemCount());
    }

    @Test
    public void addToHomeScreenPinsThisList() {
        Activity a = open(BrowseTrackActivity.class, "album_id", 2L, "album", "Orchard");
        assertTrue(shadowOf(a).clickMenuItem(R.id.menu_add_to_homescreen));
        ShortcutInfo pinned = a.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
        assertEquals("Orchard", pinned.getShortLabel().toString());
        assertEquals(BrowseTrackActivity.class.getName(),
                pinned.getIntent().getComponent().getClassName());
        assertEquals(2L, pinned.getIntent().getLongExtra("album_id", -1));
    }

    @Test
    public void nowPlayingFollowsAndBroadcastsReload() {
        Activity a = open(BrowseTrackActivity.class, "album_id", 1L, "album", "Low Water");
        service.open(new long[] {1}, 0);
        a.sendBroadcast(new Intent("MusicService.META_CHANGED"));
        idle();
        TextView playing = (TextView) row(a, 2).findViewById(R.id.track_title);
        assertEquals(Typeface.BOLD, playing.getTypeface().getStyle());
        assertNotEquals(playing.getCurrentTextColor(),
                ((TextView) row(a, 1).findViewById(R.id.track_title)).getCurrentTextColor());
        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.Media.DATA, "/sdcard/Music/Harbour Lights/04 Pier.mp3");
        v.put(MediaStore.Audio.Media.TITLE, "Pier");
        v.put(MediaStore.Audio.Media.ALBUM, "Low Water");
        app.getContentResolver().insert(MEDIA, v);
        a.sendBroadcast(new Intent("MusicService.REFRESH"));
        idle();
        assertEquals(4, ids(a).length);
        app.getContentResolver().delete(MEDIA, "title = ?", new String[] {"Pier"});
        a.sendBroadcast(new Intent("Main1.UPDATE_PLAYLIST_TRACK"));
        idle();
        assertEquals(3, ids(a).length);
    }

    @Test
    public void blacklistReloadsTheOpenListsWhichMarkThePlayingAlbum() {
        Activity a = open(BrowseTrackActivity.class, "album_id", 3L, "album", "Field Notes");
        click(a, 1, R.id.track_container);
        Activity albums = Robolectric.buildActivity(BrowseAlbumActivity.class).setup().get();
        idle();
        TextView playing = (TextView) row(albums, 1).findViewById(R.id.track_title);
        assertEquals("Field Notes", playing.getText().toString());
        assertEquals(Typeface.BOLD, playing.getTypeface().getStyle());
        menu(a, 1, R.string.add_to_blacklist);
        assertEquals("0 songs", text(a, 0, R.id.header_count));
        assertEquals(3, list(albums).getAdapter().getItemCount());
    }
}
