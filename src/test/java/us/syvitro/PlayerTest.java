/*
 * Drives the main screen's player panel and the music service behind it under Robolectric. Every
 * test starts after the play-all menu item has queued the whole library. Helpers click views and
 * then settle the panel and pager scrollers on the paused main looper clock. They also write
 * preferences, pick popup menu items by id and read private fields of the activity and service by
 * reflection. Time passes only through wait, which advances that clock, so sleep timers, fades,
 * blinking and long-press scans run at exact simulated times. Tests then check the service's
 * queue, position, volume and state against the panel, queue list, notification and media session.
 */
package us.syvitro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.graphics.drawable.*;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import com.gc.materialdesign.views.Slider;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import mobilevalley.mp3player.mp3cutter.ringtonemaker.R;
import us.apps.Views.RepeatingImageButton;
import us.syvitro.host.MediaStoreStandIn;
import us.syvitro.marine.activities.MainActivity;
import us.syvitro.marine.activities.PlayQueueActivity;
import us.syvitro.marine.adapters.TrackListAdapter;
import us.syvitro.marine.database.PlaybackStatsDb;
import us.syvitro.marine.service.MusicService;
import us.syvitro.utils.FormatUtils;
import us.syvitro.utils.MusicUtils;
import us.syvitro.utils.TrackIdUtils;

/** The player panel of every screen and the music service behind it, after play all. */
public class PlayerTest extends AppTest {

    /**
     * The activity under test. notificationTapExpandsThePanel reassigns it to a second launch, so
     * later view lookups in that test go to the new instance.
     */
    private MainActivity main;

    /**
     * Before each test: assertTrue fails at once if no activity handled the play-all item.
     * Settling then lets the panel show, so each test begins with the full queue at position 0 and
     * playing.
     */
    @Before
    public void playAll() {
        main = launch(MainActivity.class);
        assertTrue(shadowOf(main).clickMenuItem(R.id.playall));
        settle();
    }

    /**
     * The return type is inferred from the assignment target, so a wrong view type fails with
     * ClassCastException at the caller, not here.
     */
    private <T extends View> T view(int id) {
        return main.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Compares icons by the drawable resource id Robolectric recorded when the drawable was
     * loaded, not by pixels.
     */
    private int icon(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Settling after the click lets any panel or pager slide the click starts finish before the
     * caller asserts.
     */
    private void click(int id) {
        view(id).performClick();
        settle();
    }

    /** Runs the slide animations of the panel and the pager to their end: nothing draws here. */
    private void settle() {
        // Forty rounds of 20 ms give 800 ms of simulated time. With no drawing, the repeated
        // computeScroll calls are what move the panel's and pager's scrollers forward, so an
        // animation longer than 800 ms would be left part way.
        for (int i = 0; i < 40; i++) {
            view(R.id.sliding_layout).computeScroll();
            view(R.id.songimage).computeScroll();
            wait(20);
        }
        idle();
    }

    /**
     * Only overloads Object.wait by name: an int argument picks this static method, so it never
     * blocks the thread. It runs every main-looper task that falls due within ms.
     */
    private static void wait(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private SlidingUpPanelLayout panel() {
        return view(R.id.sliding_layout);
    }

    /**
     * Booleans are stored as booleans and anything else, such as 1 or 40, as its string form, so
     * the code reading those keys must parse strings. commit is synchronous, so the value is in
     * place before settle runs the listeners' work.
     */
    private void pref(String key, Object v) {
        android.content.SharedPreferences.Editor e = MusicUtils.getInstance(app).getPreferences().edit();
        (v instanceof Boolean ? e.putBoolean(key, (Boolean) v) : e.putString(key, "" + v)).commit();
        settle();
    }

    /** Opens the popup menu of the anchor and picks the item of that title. */
    private void popup(View anchor, int title) {
        // The click opens the popup and Robolectric keeps its latest window. Items are matched by
        // their item id against the given string resource id, so menu items must use that string
        // id as their id. Nothing is clicked, and the test fails, when no item matches.
        anchor.performClick();
        ListView list = find(shadowOf(app).getLatestPopupWindow().getContentView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == title) {
                list.performItemClick(null, i, 0);
                settle();
                return;
            }
        }
        fail("no popup item " + main.getString(title));
    }

    private void menu(int title) {
        // The overflow button of the player panel.
        popup(view(R.id.playoption), title);
    }

    private static <T> T find(View v, Class<T> cls) {
        // Depth-first and pre-order: a matching view is returned before its children are searched,
        // and children are searched in index order. Gives null when nothing matches, including a
        // leaf of the wrong type.
        for (int i = 0; !cls.isInstance(v) && v instanceof ViewGroup
                && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), cls);
            if (t != null) {
                return t;
            }
        }
        return cls.isInstance(v) ? cls.cast(v) : null;
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, Class<?> cls, String name) throws Exception {
        // getDeclaredField does not search superclasses, so cls must be the declaring class, for
        // example PlayQueueActivity for queueAdapter read from a MainActivity. The unchecked cast
        // fails only where the caller assigns the result.
        java.lang.reflect.Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    private void swipe(View v, float x0, float y0, float x1, float y1) {
        // Sends action 0 (down), then 2 (move) halfway, then 1 (up) at the end, at 0, 20 and 40
        // ms. For example, swipe(mini, 500, 30, 50, 30) touches x = 500, 275 and 50.
        for (int i = 0; i < 3; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, i == 0 ? 0 : i == 1 ? 2 : 1,
                    x0 + (x1 - x0) * i / 2, y0 + (y1 - y0) * i / 2, 0));
        }
        settle();
    }

    /** Adds a track whose file holds these bytes; returns its id. */
    private long addTrack(String title, byte[] content, int ms) throws Exception {
        // Both files are named from the title, so each call needs a new title. The listing line is
        // tab-separated and ends with the duration in ms. The largest id is taken to be the track
        // just loaded.
        File file = new File(app.getCacheDir(), title + ".mp3");
        Files.write(file.toPath(), content);
        File list = new File(app.getCacheDir(), title + ".txt");
        Files.write(list.toPath(), (file + "\t" + title + "\tT\tA\t\t1\t2020\t" + ms).getBytes());
        MediaStoreStandIn.load(app, list);
        return Arrays.stream(TrackIdUtils.getAllSongIds(app)).max().getAsLong();
    }

    /** The colour of the sample album art, about 0xB84A62, or of the picture in the view. */
    private static void isArt(Object o) {
        // An ImageView must hold a BitmapDrawable; pixel (1,1) is sampled. Each colour byte is
        // compared with a tolerance of 6: shifts 0, 8 and 16 give blue, green and red. Alpha is
        // ignored.
        int color = o instanceof ImageView ? ((BitmapDrawable) ((ImageView) o).getDrawable())
                .getBitmap().getPixel(1, 1) : (Integer) o;
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals(0xB84A62 >> shift & 0xFF, color >> shift & 0xFF, 6);
        }
    }

    @Test
    public void playAllFillsThePanelUntilTheQueueEmpties() {
        // The queue holds every song id in library order; "1/8" is position 1 of 8 entries.
        assertArrayEquals(TrackIdUtils.getAllSongIds(app), service.getQueue());
        assertEquals(service.getTrackName(), text(R.id.songTitle));
        assertEquals(service.getArtistName(), text(R.id.curr_artist));
        assertEquals("1/8", text(R.id.total_song_count));
        assertEquals("/" + FormatUtils.formatDuration(service.duration()), text(R.id.songTotalDuration));
        assertEquals(R.drawable.btn_pause_light, icon(R.id.btnPlay));
        assertFalse(panel().isPanelHidden());
        service.clearQueue();
        settle();
        // Emptying the queue hides the panel.
        assertTrue(panel().isPanelHidden());
    }

    @Test
    public void transportDrivesTheServiceWhichKeepsHistory() {
        // The mini play button pauses and the panel's play button resumes, so both reach the same
        // service.
        click(R.id.mini_btnPlay);
        assertFalse(service.isPlaying());
        assertEquals(R.drawable.btn_play_light, icon(R.id.btnPlay));
        click(R.id.btnPlay);
        click(R.id.btnNext);
        click(R.id.btnNext);
        click(R.id.btnPrevious);
        // Next, next and previous end at index 1, shown one-based as "2/8".
        assertEquals("2/8", text(R.id.total_song_count));
        long[] q = service.getQueue();
        // The played order q0, q1, q2, q1 gives recent ids newest first and without repeats: q1,
        // q2, q0.
        assertArrayEquals(new long[] {q[1], q[2], q[0]}, PlaybackStatsDb.getInstance(app).getRecentIds(3));
        long length = service.duration();
        // Seeks to 5 s before the end. Scanning 10 s forward from there gives about 5 s into the
        // track at index 2, within 400 ms.
        main.onValueChanged((int) length - 5000);
        idle();
        long start = service.position();
        // Holding next for 1000 ms goes 10000 ms on, past the end into the next track.
        RepeatingImageButton next = view(R.id.btnNext);
        next.setPressed(true);
        next.performLongClick();
        wait(1000);
        // The up event releases the held button and ends the repeated scan.
        next.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        wait(50); // the last seek; background work would move the clock on
        assertEquals(2, service.getQueuePosition());
        // start + 10000 - length is how far the scan ran beyond the end of the earlier track.
        assertEquals(start + 10000 - length, service.position(), 400);
        // Holding previous from 2:00 scans back past the start into the track before.
        main.onValueChanged(120000);
        idle();
        RepeatingImageButton previous = view(R.id.btnPrevious);
        previous.setPressed(true);
        previous.performLongClick();
        // Seven seconds of scanning back from 2:00 runs past the start of index 2, so the track at
        // index 1 plays.
        wait(7000);
        previous.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        wait(50);
        assertEquals(1, service.getQueuePosition());
        // Shuffle mode 1 tints the button.
        click(R.id.btnShuffle);
        assertEquals(1, service.getShuffleMode());
        assertTrue(((ImageView) view(R.id.btnShuffle)).getColorFilter() != null);
        // Three presses of repeat cycle its icons and end at the dark icon with repeat mode 0.
        for (int icon : new int[] {R.drawable.btn_repeat_light, R.drawable.btn_repeat_one_light,
            R.drawable.btn_repeat_dark}) {
            click(R.id.btnRepeat);
            assertEquals(icon, icon(R.id.btnRepeat));
        }
        assertEquals(0, service.getRepeatMode());
    }

    @Test
    public void queueListPlaysMovesSwipesAndRemoves() throws Exception {
        // Tapping the mini player expands the panel, and the playlist button shows the queue list
        // inside it.
        click(R.id.drag1);
        click(R.id.btnPlaylist);
        assertEquals(View.VISIBLE, view(R.id.playqueue_not_empty).getVisibility());
        RecyclerView list = view(R.id.play_queue);
        long[] before = service.getQueue();
        // Moves entry 2 to index 5 in the service's queue.
        main.moveQueueItem(null, 2, 5);
        idle();
        assertEquals(before[2], service.getQueue()[5]);
        // Nothing draws here, so the list is measured and laid out by hand; view holders exist
        // only after layout.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.track_container)
                .performClick();
        idle();
        // Tapping row 3 plays queue index 3.
        assertEquals(3, service.getQueuePosition());
        TrackListAdapter adapter = field(main, PlayQueueActivity.class, "queueAdapter");
        // A left swipe runs song_action 0 (remove), a right one album_action 1 (play next).
        adapter.onSwipeItem(null, 6, 2).performAction();
        // Trace: entry 6 is removed, leaving seven. Entry 0 is then moved after the playing entry,
        // which has shifted from 3 to 2, so it lands at index 3. The length stays 7, so "play
        // next" moves the entry rather than copying it.
        adapter.onSwipeItem(null, 0, 4).performAction();
        idle();
        assertEquals(7, service.getQueue().length);
        assertEquals(before[0], service.getQueue()[3]);
        // Laid out again so the row views match the changed queue before the row menu is used.
        list.layout(0, 0, 1080, 1920);
        popup(list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.track_menu),
                R.string.remove);
        assertEquals(6, service.getQueue().length);
    }

    @Test
    public void volumeRowSetsThePlayerOrTheSystemVolume() {
        // The row shows volume as a percentage: a bar step of 40 gives 0.4, and a player volume of
        // 0.7 gives 70. The minus button lowers the player from 1.0 to 0.9.
        pref("show_volume_controls", true);
        assertEquals(View.VISIBLE, view(R.id.ll_volume).getVisibility());
        SeekBar bar = view(R.id.volume_seek_bar);
        click(R.id.img_volume_down);
        assertEquals(0.9f, service.getVolume(), 0.001f);
        main.onProgressChanged(bar, 40, true);
        assertEquals(0.4f, service.getVolume(), 0.001f);
        service.setVolume(0.7f);
        idle();
        assertEquals(70, bar.getProgress());
        pref("use_system_volume", true);
        AudioManager audio = app.getSystemService(AudioManager.class);
        // The hardware keys set the stream: the bar follows.
        audio.setStreamVolume(3, 12, 0);
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        idle();
        assertEquals(80, bar.getProgress());
        click(R.id.img_volume_up);
        // The plus button steps the system stream to 90% of its maximum and leaves the player
        // volume at 0.7.
        assertEquals(audio.getStreamMaxVolume(3) * 9 / 10, audio.getStreamVolume(3));
        assertEquals(0.7f, service.getVolume(), 0.001f);
    }

    @Test
    public void lyricsRatingAndFavouriteAreKept() throws Exception {
        String words = "Salt on the\nwindow";
        String frame = "\0eng\0" + words;
        // An ID3v2.3 tag with one USLT frame, then a little of the audio.
        byte[] file = ("ID3\3\0\0\0\0\0" + (char) (10 + frame.length()) + "USLT\0\0\0"
                + (char) frame.length() + "\0\0" + frame + "\377\373\220\0").getBytes("ISO-8859-1");
        long id = addTrack("Lyric", file, 90000);
        // The new track plays first and a library track follows, so next moves to a track without
        // embedded lyrics.
        service.open(new long[] {id, service.getQueue()[0]}, 0);
        click(R.id.drag1);
        menu(R.string.show_embedded_lyrics);
        assertEquals(View.VISIBLE, view(R.id.lyrics_scroll).getVisibility());
        assertEquals(words, text(R.id.lyrics));
        click(R.id.btnNext);
        // The lyrics view follows the track change and shows the not-found text.
        assertEquals(main.getString(R.string.no_embedded_lyrics_found), text(R.id.lyrics));
        click(R.id.btnPrevious);

        // The rating and favourite flag are written to PlaybackStatsDb under the playing track's
        // id.
        main.onRatingChanged(view(R.id.songrating), 4f, true);
        menu(R.string.menu_add_to_favourite);
        assertEquals(4f, PlaybackStatsDb.getInstance(app).getRating(id), 0f);
        assertTrue(PlaybackStatsDb.getInstance(app).isFavourite(id));
        pref("single_tap", 1);
        // With single_tap set to 1, a tap on the art shows the rating row, filled from the stored
        // rating.
        main.onArtSingleTap();
        idle();
        assertEquals(View.VISIBLE, view(R.id.ll_song_rating).getVisibility());
        assertEquals(4f, ((RatingBar) view(R.id.songrating)).getRating(), 0f);
        menu(R.string.menu_remove_from_favourite);
        assertFalse(PlaybackStatsDb.getInstance(app).isFavourite(id));
    }

    @Test
    public void panelPopupRunsItsActions() {
        click(R.id.drag1);
        // With activity checking off, the first search goes out as an intent aimed at the YouTube
        // package, with the track name as the query.
        menu(R.string.search_youtube);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals("com.google.android.youtube", started.getPackage());
        assertEquals(service.getTrackName(), started.getStringExtra(SearchManager.QUERY));
        // Without the YouTube app the search opens in a browser.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(
                "https://www.youtube.com/results?search_query=" + Uri.encode(service.getTrackName())));
        // Only the browser intent is registered, so with checking on the package intent cannot be
        // resolved and the search falls back to the web URL.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        menu(R.string.search_youtube);
        assertEquals(web.getData(), shadowOf(main).getNextStartedActivity().getData());
        shadowOf(app).checkActivities(false);
        menu(R.string.sleep_timer);
        // Picks the second entry of the sleep timer list.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class)
                .getChildAt(1).performClick();
        wait(240000);
        // Still playing after 4 minutes and paused after 5, which bounds when the chosen timer
        // fires.
        assertTrue(service.isPlaying());
        wait(60000);
        assertFalse(service.isPlaying());
        // Clearing from the panel menu shows a toast, empties the service queue and hides the
        // panel.
        menu(R.string.clear_queue);
        assertEquals(main.getString(R.string.queue_cleared_successfully),
                ShadowToast.getTextOfLatestToast());
        assertEquals(0, service.getQueue().length);
        assertTrue(panel().isPanelHidden());
    }

    @Test
    public void artPagerSwipePlaysAndGesturesRunActions() {
        click(R.id.drag1);
        ViewPager pager = view(R.id.songimage);
        // A fake drag of 70% of the width to the left is enough for the pager to settle on the
        // next page, which plays index 1.
        pager.beginFakeDrag();
        pager.fakeDragBy(-pager.getWidth() * 0.7f);
        pager.endFakeDrag();
        settle();
        assertEquals(1, service.getQueuePosition());
        // A swipe down runs top_to_bottom: 4, collapse the panel.
        swipe(find(pager, ImageView.class), 100, 100, 110, 700);
        assertFalse(panel().isPanelExpanded());
    }

    @Test
    public void miniPlayerTapsAndSwipes() {
        View mini = view(R.id.drag1);
        // Dragging right to left on the mini player plays the next entry, and left to right the
        // previous one. A swipe with no movement counts as a tap and expands the panel.
        swipe(mini, 500, 30, 50, 30);
        assertEquals(1, service.getQueuePosition());
        swipe(mini, 50, 30, 500, 30);
        assertEquals(0, service.getQueuePosition());
        swipe(mini, 100, 60, 100, 60);
        assertTrue(panel().isPanelExpanded());
    }

    @Test
    public void progressAdvancesAndBlinksWhilePaused() throws Exception {
        // Three seconds of playback change the elapsed-time text. The slider tracks the service
        // position within 600 ms.
        String before = text(R.id.songCurrentDuration);
        wait(3000);
        assertNotEquals(before, text(R.id.songCurrentDuration));
        assertEquals(service.position(), ((Slider) view(R.id.songProgressBar)).getValue(), 600);
        click(R.id.btnPlay);
        // While paused the elapsed time blinks, so its visibility flips within 500 ms.
        int shown = view(R.id.songCurrentDuration).getVisibility();
        wait(500);
        assertNotEquals(shown, view(R.id.songCurrentDuration).getVisibility());
        // Eight zero bytes and a duration of 0 give a track without a known length, for which the
        // elapsed time shows "--:--".
        service.open(new long[] {addTrack("Stream", new byte[8], 0)}, 0);
        settle();
        assertEquals("--:--", text(R.id.songCurrentDuration));
    }

    @Test
    public void artworkShowsAndColoursThePanel() {
        // The playing track's art reaches the mini player, the drawer and the pager page.
        isArt(view(R.id.mini_curr_icon));
        isArt(view(R.id.drawer_art));
        isArt(find(view(R.id.songimage), ImageView.class));
        // With mini_background set to 0, the panel background is a plain colour taken from the
        // art.
        pref("mini_background", 0);
        isArt(((ColorDrawable) view(R.id.bg).getBackground()).getColor());
        // With background set to 1, the blurred art view shows, and the art is swapped in through
        // a TransitionDrawable.
        pref("background", 1);
        assertEquals(View.VISIBLE, view(R.id.blurimage).getVisibility());
        assertTrue(((ImageView) view(R.id.blurimage)).getDrawable() instanceof TransitionDrawable);
        // The next track has no art: the letter placeholder, as set.
        pref("letter_placeholder", true);
        click(R.id.btnNext);
        assertEquals("Copper Wire", service.getTrackName());
        // The track without art gets a placeholder instead of a bitmap.
        assertFalse(((ImageView) view(R.id.mini_curr_icon)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void preferencesReachScreenAndService() throws Exception {
        pref("show_extra_info", true);
        // With show_extra_info on, the extra-info line is still not visible.
        assertNotEquals(View.VISIBLE, view(R.id.txt_extra_info).getVisibility());
        pref("shake", true);
        // The map is read before play_random is set and yet holds that key afterwards. The service
        // therefore keeps this one map and updates it in place.
        Map<?, ?> kept = field(service, MusicService.class, "preferences");
        pref("play_random", true);
        // Kept as sent; random play is paid for, so it stays off.
        assertEquals(Arrays.asList(true, false), Arrays.asList(kept.get("shake"), kept.get("play_random")));
        // Gapless: the next entry waits, prepared, in the same audio session.
        pref("gapless", 1);
        // With gapless set to 1, the next entry is prepared in a second player that shares the
        // first one's audio session.
        MediaPlayer player = field(service, MusicService.class, "player");
        MediaPlayer next = field(service, MusicService.class, "nextPlayer");
        assertEquals(player.getAudioSessionId(), next.getAudioSessionId());
        // Seeking 100 ms before the end lets the track finish within 300 ms; playback carries on
        // at index 1.
        service.seek(service.duration() - 100);
        wait(300);
        assertEquals(1, service.getQueuePosition());
        assertTrue(service.isPlaying());
        // Cross-fade: a new track starts silent and rises to the volume.
        pref("cross_fade", true);
        click(R.id.btnNext);
        // Read again after next, because each track gets a new player object.
        player = field(service, MusicService.class, "player");
        service.seek(0);
        wait(200);
        // After a seek to 0 the new track is below half volume at 200 ms and at full volume by
        // 1200 ms.
        assertTrue(shadowOf(player).getLeftVolume() < 0.5f);
        wait(1000);
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0.01f);
        pref("stop_after_each_song", true);
        // At index 2 the track ends and the queue moves to index 3, but stop_after_each_song
        // leaves it paused.
        service.seek(service.duration() - 100);
        wait(300);
        assertEquals(3, service.getQueuePosition());
        assertFalse(service.isPlaying());
    }

    @Test
    public void notificationTapExpandsThePanel() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The first posted notification carries the track title and an immutable content intent.
        Notification n = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(service.getTrackName(), n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(shadowOf(n.contentIntent).isImmutable());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Launching with the saved tap intent opens the activity with the panel expanded.
        main = launch(MainActivity.class, tap);
        settle();
        assertTrue(panel().isPanelExpanded());
        service.clearQueue();
        // An empty queue removes the notification.
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void equalizerPresetIsSpreadOverTheBands() throws Exception {
        long rock = 4; // 16, 18, 16, 17, 19, 20, 22
        // This first call runs before a level range is set. The range is set next, so the second
        // call applies the preset to five bands within it.
        service.setEqualizerPreset(rock);
        Equalizer eq = field(service, MusicService.class, "equalizer");
        // A band range of -1500..1500 mB (little-endian shorts).
        eq.setParameter(Equalizer.PARAM_LEVEL_RANGE, new byte[] {0x24, (byte) 0xFA, (byte) 0xDC, 5});
        service.setEqualizerPreset(rock);
        // Five bands over the seven levels: 16, 17, 17, 19.5 and 22.
        for (short b = 0; b < 5; b++) {
            // Each asserted level is (level − 16) × 100 mB: 16 gives 0, 19.5 gives 350 and 22
            // gives 600.
            assertEquals(new int[] {0, 100, 100, 350, 600}[b], eq.getBandLevel(b));
        }
        // The chosen preset is saved as a long preference.
        assertEquals(rock, MusicUtils.getInstance(app).getPreferences().getLong("equalizer_preset", 0));
        click(R.id.btnNext);
        // Changing track replaces the Equalizer with a new enabled instance, so the reference read
        // above goes stale.
        assertTrue(((Equalizer) field(service, MusicService.class, "equalizer")).getEnabled());
        assertNotEquals(eq, field(service, MusicService.class, "equalizer"));
    }

    private Notification notification() {
        // The first notification the manager holds.
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
    }

    private MediaMetadataCompat lockScreen() throws Exception {
        // Reaches through the support library's private fields to the metadata its API 21
        // implementation keeps; null means no metadata has been set.
        Object impl = field(field(service, MusicService.class, "session"), MediaSessionCompat.class, "mImpl");
        return field(impl, Class.forName(MediaSessionCompat.class.getName() + "$MediaSessionImplApi21"), "mMetadata");
    }

    @Test
    public void queueListStaysIndexForIndexWithTheService() throws Exception {
        // The queue holds track 6 twice. Blacklisting track 1 while it is queued leaves the list
        // at four rows, one for each queue index.
        service.open(new long[] {6, 1, 6, 2}, 0);
        MusicUtils.addToBlacklist(us.syvitro.loaders.TrackQuery.byIds(app, new long[] {1}).get(0), app, false);
        click(R.id.drag1);
        click(R.id.btnPlaylist);
        RecyclerView list = view(R.id.play_queue);
        TrackListAdapter adapter = field(main, PlayQueueActivity.class, "queueAdapter");
        assertEquals(4, adapter.getItemCount());
        // Swipe action "play" on the later copy of a track plays that copy.
        pref("song_action", 2);
        // With song_action 2, the swipe on row 2 plays queue index 2, not the first copy of track
        // 6 at index 0.
        adapter.onSwipeItem(null, 2, 2).performAction();
        idle();
        assertEquals(2, service.getQueuePosition());
        assertTrue(service.isPlaying());
        // Moving entry 3 to the front makes the queue 2, 6, 1, 6, and the playing entry shifts to
        // row 3, shown in bold.
        main.moveQueueItem(null, 3, 0);
        idle();
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        TextView playing = list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.track_title);
        assertEquals(Typeface.BOLD, playing.getTypeface().getStyle());
        popup(list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.track_menu), R.string.share);
        // The share intent is wrapped in a chooser; the inner intent carries the media content URI
        // of track 6.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://media/external/audio/media/6", share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        popup(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.track_menu), R.string.delete);
        ((com.afollestad.materialdialogs.MaterialDialog) ShadowDialog.getLatestDialog())
                .getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
        settle();
        assertArrayEquals(new long[] {6, 1, 6}, service.getQueue());
    }

    @Test
    public void previousAndSkipsFollowTheirSettings() throws Exception {
        // At 40% of the first track, previous restarts that track: the position stays at index 0
        // and returns to near 0.
        service.seek(service.duration() * 2 / 5);
        wait(100);
        click(R.id.btnPrevious);
        assertEquals(0, service.getQueuePosition());
        assertEquals(0, service.position(), 1500);
        // Cross-fade on a skip: the song left fades out while the next fades in.
        MediaPlayer old = field(service, MusicService.class, "player");
        pref("cross_fade_songs", true);
        // With cross_fade_songs on, the track being left is near half volume at 500 ms. By 1100 ms
        // its player has been released.
        service.next();
        wait(500);
        assertEquals(0.5f, shadowOf(old).getLeftVolume(), 0.2f);
        wait(600);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(old).getState());
        // With previous set to 1, previous from 40% of index 1 goes back to index 0 instead of
        // restarting.
        pref("previous", 1);
        service.seek(service.duration() * 2 / 5);
        wait(100);
        click(R.id.btnPrevious);
        assertEquals(0, service.getQueuePosition());
        // Read again at a restart.
        MusicService fresh = (MusicService) us.syvitro.host.Start.bindMusicService(app);
        fresh.open(service.getQueue(), 2);
        fresh.seek(9000);
        wait(100);
        fresh.prev();
        assertEquals(1, fresh.getQueuePosition());
    }

    @Test
    public void focusAndHeadphonesPauseAndResumeAsSet() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // The listener from the service's last focus request is called directly to simulate focus
        // changes.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        // A transient loss pauses and a gain resumes. After a permanent loss, a gain leaves
        // playback paused.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(service.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(service.isPlaying());
        pref("ignore_other_apps", true);
        // With ignore_other_apps on, play makes no new focus request, so the last request object
        // stays the same.
        Object asked = shadowOf(audio).getLastAudioFocusRequest();
        service.play();
        assertSame(asked, shadowOf(audio).getLastAudioFocusRequest());
        pref("pause_on_focus_lost", false);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(service.isPlaying());
        // The becoming-noisy broadcast pauses playback even though focus loss no longer does.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertFalse(service.isPlaying());
        pref("resume_on_connect", true);
        pref("headset_connect_volume", 40);
        // A headset plug with state 1 resumes playback and sets the music stream to 40% of its
        // maximum, as set.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle();
        assertTrue(service.isPlaying());
        assertEquals(audio.getStreamMaxVolume(3) * 40 / 100, audio.getStreamVolume(3));
        // A Bluetooth disconnect pauses.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        idle();
        assertFalse(service.isPlaying());
    }

    private void press(int... keys) throws Exception {
        // Only key-down events go through the session's media button callback. The 500 ms wait
        // lets the handling of the presses, counted as one group, run before the caller asserts.
        MediaSessionCompat.Callback buttons = field(service, MusicService.class, "buttons");
        for (int key : keys) {
            buttons.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
        }
        wait(500);
    }

    @Test
    public void headsetPressesAndMediaKeysRunTheirActions() throws Exception {
        int hook = KeyEvent.KEYCODE_HEADSETHOOK;
        // Two hook presses skip forward, three go back and a single press pauses.
        press(hook, hook);
        assertEquals(1, service.getQueuePosition());
        press(hook, hook, hook);
        assertEquals(0, service.getQueuePosition());
        press(hook);
        assertFalse(service.isPlaying());
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(1, service.getQueuePosition());
        pref("obey_headset", false);
        // With obey_headset off, media keys are ignored.
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(1, service.getQueuePosition());
    }

    @Test
    public void shakeSkipsFlipPausesAndTheIdleServiceStops() {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(sensor);
        pref("shake", true);
        pref("flip_to_pause", true);
        // A strong sideways reading counts as a shake and skips to the next track. A reading with
        // gravity reversed on z counts as face down and pauses.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {20, 0, 9.8f}).build());
        assertEquals(1, service.getQueuePosition());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {0, 0, -9.8f}).build());
        assertFalse(service.isPlaying());
        pref("shake", false);
        pref("flip_to_pause", false);
        // Turning both features off unregisters the service from the sensors.
        assertFalse(shadowOf(sensors).hasListener(service));
        // Paused and unused, the service is still running after 4 minutes and has stopped itself
        // by 5.
        wait(4 * 60000);
        assertFalse(shadowOf(service).isStoppedBySelf());
        wait(60000);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void notificationFollowsItsSettings() {
        // The notification colour comes from the art. With tinting off it is 0xFFFAFAFA, and
        // inverting makes it dark, with a blue byte below 0x60.
        isArt(notification().color);
        pref("tint_notification", false);
        assertEquals(0xFFFAFAFA, notification().color);
        pref("invert_notification", true);
        assertTrue((notification().color & 0xFF) < 0x60);
        pref("show_total_tracks", true);
        assertEquals("1/8", notification().extras.getString(Notification.EXTRA_SUB_TEXT));
        // Turning high_priority_mode off takes the service out of the foreground but keeps the
        // notification.
        assertFalse(shadowOf(service).isForegroundStopped());
        pref("high_priority_mode", false);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNotNull(notification());
    }

    @Test
    public void lockScreenAndPluginsFollowTheirSettings() throws Exception {
        // Lock screen metadata is absent by default and appears once enabled, with title, duration
        // and art.
        assertNull(lockScreen());
        pref("enable_lockscreen", true);
        assertEquals(service.getTrackName(), lockScreen().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals(service.duration(), lockScreen().getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        android.graphics.Bitmap art = lockScreen().getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART);
        isArt(art.getPixel(1, 1));
        pref("blur_album_art_lock_screen", true);
        // Blurring gives a narrower bitmap. Turning off lock_screen_album_art removes it, and
        // turning off the lock screen removes all the metadata.
        assertTrue(lockScreen().getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART).getWidth() < art.getWidth());
        pref("lock_screen_album_art", false);
        assertNull(lockScreen().getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART));
        pref("enable_lockscreen", false);
        assertNull(lockScreen());
        // Returns the latest metachanged broadcast, if any.
        java.util.function.Supplier<java.util.Optional<Intent>> meta = () -> shadowOf(app).getBroadcastIntents()
                .stream().filter(i -> "com.android.music.metachanged".equals(i.getAction())).reduce((a, b) -> b);
        assertFalse(meta.get().isPresent());
        pref("support_plugin", true);
        // With support_plugin on, a track change broadcasts the new track name and a playing flag.
        click(R.id.btnNext);
        assertEquals(service.getTrackName(), meta.get().get().getStringExtra("track"));
        assertTrue(meta.get().get().getBooleanExtra("playing", false));
    }
}
