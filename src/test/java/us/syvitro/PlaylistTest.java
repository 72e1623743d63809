/*
 * Drives the playlist screen end to end. Each test builds its playlists directly in MediaStore
 * through the content resolver with playlist(), opens PlaylistTrackActivity on one of them, and
 * then acts through taps, gestures, menus and dialogs. It then checks both the stored members
 * (memberIds, read in play order) and what the adapter or the screen shows. The helpers assume an
 * order: open() comes before list(), shown() or onScreen(), a row's menu button is clicked before
 * pick(), and an add-to-playlist entry is opened before choose(). The acting helpers end with
 * idle(), so the main looper has run the resulting work before an assertion reads state.
 */
package us.syvitro;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore.Audio.Playlists;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import mobilevalley.mp3player.mp3cutter.ringtonemaker.R;
import us.syvitro.marine.activities.AddTracksToPlaylistActivity;
import us.syvitro.marine.activities.PlaylistTrackActivity;
import us.syvitro.marine.adapters.TrackListAdapter;
import us.syvitro.models.TrackItem;
import us.syvitro.utils.MusicUtils;

/**
 * Playlists: the playlist screen (its list, gestures, menus and empty state), adding tracks, and
 * the add-to-playlist dialog. Sample track ids: 1 Morning Tide, 2 Salt Road, 3 Gull Song, 4 Neon
 * Orchard, 5 Static Bloom, 6 Afterglow, 7 Copper Wire, 8 voice memo 12.
 */
public class PlaylistTest extends AppTest {

    /** A playlist made through MediaStore, its members in the given play order. */
    private long playlist(String name, long... ids) {
        // Play orders are the argument positions counted from 0, so an id given twice becomes two
        // members, which the duplicate tests rely on.
        ContentValues v = new ContentValues();
        v.put(Playlists.NAME, name);
        // The new playlist's id is the last segment of the URI that insert returns; a null URI
        // would throw here before any member is added.
        long id = ContentUris.parseId(app.getContentResolver().insert(
                Playlists.EXTERNAL_CONTENT_URI, v));
        for (int i = 0; i < ids.length; i++) {
            ContentValues m = new ContentValues();
            m.put(Playlists.Members.AUDIO_ID, ids[i]);
            m.put(Playlists.Members.PLAY_ORDER, i);
            // Each member goes through the playlist's own members URI, so the values carry no
            // playlist id.
            app.getContentResolver().insert(members(id), m);
        }
        return id;
    }

    private static Uri members(long playlistId) {
        return Playlists.Members.getContentUri("external", playlistId);
    }

    /** The audio ids of a playlist in play order. */
    private List<Long> memberIds(long playlistId) {
        List<Long> ids = new ArrayList<Long>();
        // Sorting by play order means the list reflects positions after moves and edits, not
        // insertion order.
        Cursor c = app.getContentResolver().query(members(playlistId),
                new String[] {Playlists.Members.AUDIO_ID}, null, null,
                Playlists.Members.PLAY_ORDER);
        while (c.moveToNext()) {
            ids.add(c.getLong(0));
        }
        c.close();
        return ids;
    }

    private PlaylistTrackActivity open(long id, String name) {
        return launch(PlaylistTrackActivity.class, new Intent(app, PlaylistTrackActivity.class)
                .putExtra("playlist_id", id).putExtra("playlist", name));
    }

    private static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recyclerview_items);
    }

    /** The ids of the adapter's rows. */
    private static List<Long> shown(Activity activity) {
        List<Long> ids = new ArrayList<Long>();
        // The list's adapter is wrapped by advrecyclerview's drag and swipe wrappers;
        // findWrappedAdapter reaches the TrackListAdapter underneath, whose tracks are the row
        // data rather than what is drawn.
        for (TrackItem t : WrapperAdapterUtils.findWrappedAdapter(list(activity).getAdapter(),
                TrackListAdapter.class).getTracks()) {
            ids.add(t.id);
        }
        return ids;
    }

    /** The titles of the rows as laid out on screen, top to bottom. */
    private static List<String> onScreen(Activity activity) {
        RecyclerView rv = list(activity);
        // A RecyclerView's child index order need not run top to bottom once items have moved, so
        // the rows are sorted by their y before their titles are read.
        List<View> rows = new ArrayList<View>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            rows.add(rv.getChildAt(i));
        }
        rows.sort((a, b) -> Float.compare(a.getY(), b.getY()));
        List<String> titles = new ArrayList<String>();
        for (View row : rows) {
            titles.add(((TextView) row.findViewById(R.id.track_title)).getText().toString());
        }
        return titles;
    }

    /** A finger from (x0, y0) to (x1, y1) on the list, in small steps. */
    private static void gesture(RecyclerView rv, float x0, float y0, float x1, float y1) {
        // Frames come with the clock while the finger is down: a drag asks for frame after frame.
        ShadowChoreographer.setPaused(true);
        // With a 16 ms frame delay, each idleFor below advances the clock by about one frame, so
        // drag handling gets a frame between move events.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // All the events share this down time, which ties them into one gesture.
        long down = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // There are twenty moves, each a twentieth of the way: move i sits at x0 + (x1 - x0) * i /
        // 20, so at i = 20 the finger is exactly on (x1, y1) before the up event.
        for (int i = 1; i <= 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            rv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 20, y0 + (y1 - y0) * i / 20, 0));
        }
        rv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, x1, y1, 0));
        // Frames return to normal, and idle() lets any settle or remove animation that follows the
        // up event finish.
        ShadowChoreographer.setPaused(false);
        idle();
    }

    private static void menu(Activity activity, int id) {
        // clickMenuItem gives false when the activity did not handle the id, so a wrong id fails
        // here rather than at a later assertion.
        assertTrue(shadowOf(activity).clickMenuItem(id));
        idle();
    }

    /** Taps the item with that title in the popup list on screen. */
    private void pick(int title) {
        // Only the most recent popup is read, so its menu button must have been clicked just
        // before; entries are matched by their text against the string resource.
        ListView items = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getCount(); i++) {
            if (app.getString(title).equals(items.getItemAtPosition(i).toString())) {
                items.performItemClick(null, i, 0);
                idle();
                return;
            }
        }
        // Reached only when no entry of the popup has that text.
        throw new AssertionError("no item " + app.getString(title));
    }

    /** Taps an entry of the add-to-playlist dialog. */
    private static void choose(String entry) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The entry must be one of the dialog's item strings; when names repeat, the first match
        // wins.
        int i = dialog.getItems().indexOf(entry);
        assertTrue(entry, i >= 0);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so such an
        // entry fails here with a NullPointerException.
        dialog.getRecyclerView().findViewHolderForAdapterPosition(i).itemView.performClick();
        idle();
    }

    @Test
    public void showsPlaylistInPlayOrderAndTheSmartLists() {
        long id = playlist("Road Trip", 5, 2, 7);
        ContentValues last = new ContentValues();
        last.put(Playlists.Members.PLAY_ORDER, 9);
        // Moving track 5 from play order 0 to 9 puts it last: the orders 1, 2 and 9 give 2, 7, 5,
        // which the screen must follow instead of insertion order.
        app.getContentResolver().update(members(id), last, "audio_id = ?", new String[] {"5"});
        PlaylistTrackActivity activity = open(id, "Road Trip");
        assertEquals(asList(2L, 7L, 5L), shown(activity));
        // The title is the playlist name followed by the member count.
        assertEquals("Road Trip - 3 songs", activity.getSupportActionBar().getTitle());
        // Ids -1 and -2 open lists that are not stored playlists: -1 gives all eight sample
        // tracks, and -2 holds only track 3 once it has been played.
        assertEquals(8, shown(open(-1, "All songs")).size());
        service.open(new long[] {3}, 0);
        idle();
        assertEquals(asList(3L), shown(open(-2, "Recently played")));
    }

    @Test
    public void dragReordersAndSwipeRemovesInMediaStore() {
        long id = playlist("Mix", 1, 2, 3, 2);
        PlaylistTrackActivity activity = open(id, "Mix");
        RecyclerView rv = list(activity);
        // Both drags start at the horizontal centre of the first row's art.
        View art = rv.getChildAt(0).findViewById(R.id.track_art);
        float x = art.getLeft() + art.getWidth() / 2f;
        float h = rv.getChildAt(0).getHeight();
        // Rows are h tall, so y = h / 2 is the middle of row 0 and h * 2.6 lies in row 2. Dropping
        // track 1 there is the member move 0 to 2, turning 1, 2, 3, 2 into 2, 3, 1, 2.
        gesture(rv, x, h / 2, x, h * 2.6f);
        assertEquals(asList(2L, 3L, 1L, 2L), memberIds(id));
        // The drawn rows must follow the stored order too, including both Salt Road copies.
        assertEquals(asList("Salt Road", "Gull Song", "Morning Tide", "Salt Road"),
                onScreen(activity));
        // One copy of a track twice in the list goes; the other stays.
        gesture(rv, rv.getWidth() / 2f, h / 2, 10, h / 2);
        // The swipe to x = 10 along row 0 hit the first member, track 2, leaving 3, 1, 2, and the
        // count in the title drops to 3.
        assertEquals(asList(3L, 1L, 2L), memberIds(id));
        assertEquals(asList(3L, 1L, 2L), shown(activity));
        assertEquals("Mix - 3 songs", activity.getSupportActionBar().getTitle());
        // With Gull Song blacklisted, Morning Tide dropped on Salt Road takes its place.
        rv.getChildAt(0).findViewById(R.id.track_menu).performClick();
        // Row 0 now holds Gull Song, so the blacklist entry goes to track 3.
        pick(R.string.add_to_blacklist);
        // h * 1.6 ends in the second row. In MediaStore Morning Tide sits at position 1, behind
        // Gull Song, so the expected 3, 2, 1 is a move from position 1 to 2, not from 0 to 1.
        gesture(rv, x, h / 2, x, h * 1.6f);
        assertEquals(asList(3L, 2L, 1L), memberIds(id));
    }

    @Test
    public void rowMenuPlaysAndSelectionGoesToAnotherPlaylist() {
        long id = playlist("Mix", 1, 2, 3);
        long other = playlist("Other", 8);
        PlaylistTrackActivity activity = open(id, "Mix");
        RecyclerView rv = list(activity);
        // Row 1 is the second member, track 2, which the service must then be playing.
        rv.getChildAt(1).findViewById(R.id.track_menu).performClick();
        pick(R.string.play);
        assertEquals(2L, service.getAudioId());
        // The long click starts selection on row 0 and the plain click adds row 2, so the bar
        // counts 2 and tracks 1 and 3 are chosen.
        rv.getChildAt(0).findViewById(R.id.track_container).performLongClick();
        rv.getChildAt(2).findViewById(R.id.track_container).performClick();
        idle();
        ActionBarContextView bar = (ActionBarContextView) activity.findViewById(
                R.id.action_context_bar);
        assertEquals("2", bar.getTitle());
        bar.showOverflowMenu();
        idle();
        pick(R.string.add_to_playlist);
        choose("Other");
        // The chosen tracks go after Other's own member, in row order, and the source playlist
        // keeps all three.
        assertEquals(asList(8L, 1L, 3L), memberIds(other));
        assertEquals(asList(1L, 2L, 3L), memberIds(id));
    }

    @Test
    public void sortAndPlayMenus() {
        long id = playlist("Mix", 1, 6, 3);
        PlaylistTrackActivity activity = open(id, "Mix");
        // The add-song menu starts AddTracksToPlaylistActivity with the playlist id; a -1 result
        // would mean the extra is missing.
        menu(activity, R.id.menu_add_song);
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddTracksToPlaylistActivity.class.getName(),
                add.getComponent().getClassName());
        assertEquals(id, add.getLongExtra("playlist_id", -1));
        menu(activity, R.id.menu_sort_by_za);
        // Titles from Z to A: Morning Tide, Gull Song, Afterglow.
        assertEquals(asList(1L, 3L, 6L), shown(activity));
        // The sort is stored as a preference, so a newly opened screen shows the same order.
        assertEquals("title_key DESC", MusicUtils.getInstance(app).getString(
                "playlist_song_sort_order", null));
        assertEquals(asList(1L, 3L, 6L), shown(open(id, "Mix")));
        menu(activity, R.id.menu_sort_by_duration);
        assertEquals(asList(3L, 1L, 6L), shown(activity));
        menu(activity, R.id.menu_sort_by_default);
        // The default order is play order again.
        assertEquals(asList(1L, 6L, 3L), shown(activity));
        menu(activity, R.id.play);
        assertArrayEquals(new long[] {1, 6, 3}, service.getQueue());
        menu(activity, R.id.add_to_queue);
        // Add to queue appends the playlist, so 1, 6, 3 appears twice.
        assertArrayEquals(new long[] {1, 6, 3, 1, 6, 3}, service.getQueue());
        menu(activity, R.id.play_next);
        // Play next puts the playlist right after the current track, the first 1: 1, then 1, 6, 3,
        // then the rest, 6, 3, 1, 6, 3.
        assertArrayEquals(new long[] {1, 1, 6, 3, 6, 3, 1, 6, 3}, service.getQueue());
        menu(activity, R.id.shuffle_all);
        long[] queue = service.getQueue();
        // Shuffle leaves only the three members, in no fixed order, so the ids are sorted before
        // comparing.
        java.util.Arrays.sort(queue);
        assertArrayEquals(new long[] {1, 3, 6}, queue);
        assertEquals(1, service.getShuffleMode());
        menu(activity, R.id.playall);
        // Play all queues the whole library of eight, not the playlist.
        assertEquals(8, service.getQueue().length);
    }

    @Test
    public void removeDuplicatesKeepsTheFirstOfEachTrack() {
        // Keeping the first of each id leaves 2, 1, 3. The copies at positions 2, 4 and 5 go,
        // three in all, which is the number the toast reports.
        long id = playlist("Dups", 2, 1, 2, 3, 1, 2);
        PlaylistTrackActivity activity = open(id, "Dups");
        menu(activity, R.id.remove_duplicate);
        assertEquals(app.getString(R.string.dup_removed, 3), ShadowToast.getTextOfLatestToast());
        assertEquals(asList(2L, 1L, 3L), memberIds(id));
        assertEquals(asList(2L, 1L, 3L), shown(activity));
    }

    @Test
    public void emptyPlaylistTakesCheckedTracksThatThenPlay() {
        long id = playlist("Nothing");
        PlaylistTrackActivity activity = open(id, "Nothing");
        TextView empty = (TextView) activity.findViewById(R.id.empty);
        assertTrue(empty.isShown());
        assertEquals(app.getString(R.string.no_tracks_found), empty.getText().toString());
        activity.findViewById(R.id.btn_add_tracks).performClick();
        // The started intent is launched as an activity of its own so its list can be used.
        AddTracksToPlaylistActivity add = launch(AddTracksToPlaylistActivity.class,
                shadowOf(activity).getNextStartedActivity());
        ListView all = (ListView) add.findViewById(R.id.add_tracks_list);
        assertEquals(8, all.getCount());
        // Rows 0 and 2 of the add list are tracks 6 and 3, and they become members in that tick
        // order.
        all.performItemClick(null, 0, 0);
        all.performItemClick(null, 2, 0);
        add.findViewById(R.id.btn_add_checked).performClick();
        idle();
        // Adding closes the add screen, and the playlist screen refreshes without reopening: rows
        // appear and the empty view hides.
        assertTrue(add.isFinishing());
        assertEquals(asList(6L, 3L), memberIds(id));
        assertEquals(asList(6L, 3L), shown(activity));
        assertFalse(empty.isShown());
        // Tapping row 1 plays track 3, the second one added.
        list(activity).getChildAt(1).findViewById(R.id.track_container).performClick();
        idle();
        assertEquals(3L, service.getAudioId());
    }

    @Test
    public void deleteAsksThenDeletesThePlaylistAndCloses() {
        long id = playlist("Nothing");
        PlaylistTrackActivity activity = open(id, "Nothing");
        activity.findViewById(R.id.btn_delete).performClick();
        idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Until the dialog's positive button is pressed, the screen stays open.
        assertFalse(activity.isFinishing());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        // The playlist row must be gone from MediaStore.
        Cursor c = app.getContentResolver().query(Playlists.EXTERNAL_CONTENT_URI, null,
                Playlists._ID + " = ?", new String[] {String.valueOf(id)}, null);
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void addToPlaylistAppendsOrMakesANewOne() {
        long id = playlist("Road", 1, 2);
        PlaylistTrackActivity activity = open(id, "Road");
        list(activity).getChildAt(0).findViewById(R.id.track_menu).performClick();
        pick(R.string.add_to_playlist);
        choose("Road");
        // Adding a track to its own playlist appends another copy: 1, 2, 1.
        assertEquals(asList(1L, 2L, 1L), memberIds(id));
        assertEquals(asList(1L, 2L, 1L), shown(activity));
        service.open(new long[] {3, 5}, 0);
        idle();
        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) activity.findViewById(
                R.id.sliding_layout);
        panel.expandPanel();
        for (int i = 0; i < 40; i++) { // the panel slides open; nothing draws here to move it
            panel.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        activity.findViewById(R.id.playoption).performClick();
        pick(R.string.save_queue);
        // The new-playlist entry asks for a name in a second dialog, which becomes the latest
        // dialog.
        choose(app.getString(R.string.playlist_new));
        MaterialDialog name = (MaterialDialog) ShadowDialog.getLatestDialog();
        name.getInputEditText().setText("Queue");
        name.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        Cursor c = app.getContentResolver().query(Playlists.EXTERNAL_CONTENT_URI,
                new String[] {Playlists._ID}, Playlists.NAME + " = ?", new String[] {"Queue"},
                null);
        assertTrue(c.moveToFirst());
        // The new playlist holds the queue's tracks in queue order.
        assertEquals(asList(3L, 5L), memberIds(c.getLong(0)));
        c.close();
    }
}
