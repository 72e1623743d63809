/*
 * Runs the music player as a bound, sticky Android service that the screens drive through the
 * binder. They fill and reorder a queue of media-store audio ids, play, pause and skip, and hand
 * over settings, which the service keeps in its own preferences map. Opening the entry at position
 * reads its media-store row into a Track and prepares a MediaPlayer. With gapless on, it also
 * prepares a second player for the entry that follows. Every change goes through notifyChange,
 * which re-readies that follower, reloads art, refreshes the notification and media session, arms
 * the idle timeout and sends the broadcast. Public methods and callbacks take the service's
 * monitor before touching queue or player state.
 */
package us.syvitro.marine.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.graphics.Palette;
import android.util.Log;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import mobilevalley.mp3player.mp3cutter.ringtonemaker.R;
import us.syvitro.marine.activities.MainActivity;
import us.syvitro.marine.artwork.ArtworkManager;
import us.syvitro.marine.database.EqualizerDb;
import us.syvitro.marine.database.PlaybackStatsDb;
import us.syvitro.marine.loaders.BlurLoader;
import us.syvitro.utils.MusicUtils;
import us.syvitro.utils.ShortcutUtils;

/**
 * Plays the queue of audio ids with MediaPlayer and tells the screens about every change with the
 * MusicService.* broadcasts. It keeps history, play counts, favourites and ratings in
 * PlaybackStatsDb, shows a notification and a media session while a track is loaded, and acts on
 * every setting the screens hand it: playback, audio focus, headset and sensors, what it shows.
 */
public class MusicService extends Service implements IMusicService, MediaPlayer.OnCompletionListener,
        SensorEventListener {

    /**
     * Actions of the broadcasts notifyChange sends. Each carries the playing id as "id", and
     * MODE_CHANGED also carries the repeat and shuffle modes.
     */
    public static final String META_CHANGED = "MusicService.META_CHANGED";
    public static final String PLAYSTATE_CHANGED = "MusicService.PLAYSTATE_CHANGED";
    public static final String QUEUE_CHANGED = "MusicService.QUEUE_CHANGED";
    public static final String MODE_CHANGED = "MusicService.MODE_CHANGED";
    public static final String REFRESH = "MusicService.REFRESH";
    /**
     * Sent both by setVolume and whenever the system reports a volume change.
     */
    public static final String VOLUME_CHANGED = "volume_change";

    private static final String TAG = "MusicService";
    private static final String CHANNEL = "playback";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Interval between fader runs while a volume fade is in progress.
     */
    private static final int FADE_STEP_MS = 100;

    /**
     * The one binder onBind returns to every client.
     */
    private final IBinder binder = new ServiceStub(this);
    private final List<Long> queue = new ArrayList<Long>();
    /**
     * Settings copied from the stored preferences in onCreate and then updated only by
     * setPreference; bool and num read them whatever type each value was stored as.
     */
    private final Map<String, Object> preferences = new HashMap<String, Object>();
    private final Random random = new Random();
    /**
     * Index of the loaded entry, or -1 when the queue is empty; open, setQueuePosition and the
     * removal code keep it inside the queue.
     */
    private int position = -1;
    /**
     * 1 makes pickNext choose at random.
     */
    private int shuffleMode;
    /**
     * In pickNext and onCompletion, 1 wraps from the last entry back to the first, and 2 plays the
     * same entry again.
     */
    private int repeatMode;
    /**
     * User volume in 0..1, which applyVolume multiplies by the fade factor.
     */
    private float volume = 1f;
    private MediaPlayer player;
    /**
     * True only while player holds a prepared source; every call into player checks it first.
     */
    private boolean prepared;
    private boolean playing;
    private Track current;
    /**
     * Set by the first play of an opened track, so history gets one entry per opening, not one per
     * resume.
     */
    private boolean counted;
    /**
     * Player chained to player with setNextMediaPlayer for gapless play; nextPosition is its queue
     * index, or -1.
     */
    private MediaPlayer nextPlayer;
    private int nextPosition = -1;
    private Equalizer equalizer;
    private long equalizerPreset = -1;
    private boolean foreground;
    /**
     * The player a cross-faded skip left behind, fading out since fadeStart (uptime ms) until
     * fader releases it.
     */
    private MediaPlayer fading;
    private long fadeStart;
    private AudioManager audio;
    /**
     * Set only by a transient focus loss that paused playback, so a later focus gain resumes only
     * that pause.
     */
    private boolean pausedForFocus;
    private MediaSessionCompat session;
    private Bitmap art;
    private int artColour;
    /**
     * Headset-button presses counted within the current 400 ms window.
     */
    private int presses;
    /**
     * Last shake skip (uptime ms) and whether the last sensor reading was face down, so each flip
     * pauses only once.
     */
    private long lastShakeTime;
    private boolean faceDown;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted by notifyChange while nothing plays, so an idle service ends itself.
     */
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            stopSelf();
        }
    };
    /** One, two or three presses of the headset button: the action that each setting names. */
    private final Runnable pressed = new Runnable() {
        @Override
        public void run() {
            synchronized (MusicService.this) {
                // Presses choose the key and its default: 1 reads single_press (0), 2 reads
                // double_press (1), 3 or more read triple_press (presses - 1, so 2 for three).
                // Action 1 skips forward, 2 goes back, and any other value toggles play.
                int action = num(presses == 1 ? "single_press" : presses == 2 ? "double_press"
                        : "triple_press", presses - 1);
                // Reset before acting, so presses during the action start a new count.
                presses = 0;
                if (action == 1) {
                    next();
                } else if (action == 2) {
                    previous(num("previous_track_button", 0));
                } else if (playing) {
                    pause();
                } else {
                    play();
                }
            }
        }
    };
    /** The media session's buttons and controls (lock screen, headset, Bluetooth). */
    private final MediaSessionCompat.Callback buttons = new MediaSessionCompat.Callback() {
        @Override
        public boolean onMediaButtonEvent(Intent intent) {
            KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Intents without a key event are not consumed; mediaButton decides for the rest.
            return key != null && mediaButton(key);
        }

        @Override
        public void onPlay() {
            play();
        }

        @Override
        public void onPause() {
            pause();
        }

        @Override
        public void onSkipToNext() {
            next();
        }

        @Override
        public void onSkipToPrevious() {
            prev();
        }
    };
    private final AudioManager.OnAudioFocusChangeListener focus =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int change) {
                    synchronized (MusicService.this) {
                        // A transient loss, such as a call, is the only one that may later resume
                        // playback.
                        boolean brief = change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
                        if (change == AudioManager.AUDIOFOCUS_LOSS && bool("pause_on_focus_lost")
                                || brief && bool("pause_on_phone_call")) {
                            boolean was = playing;
                            pause();
                            // Set after pause(), which clears the flag, and only if music was
                            // playing before a transient loss.
                            pausedForFocus = was && brief;
                        } else if (change == AudioManager.AUDIOFOCUS_GAIN && pausedForFocus
                                && bool("resume_after_phone_call")) {
                            // Resumes only a pause that this listener caused.
                            play();
                        }
                    }
                }
            };
    /** Headphones and Bluetooth coming and going, and the system's volume keys. */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            synchronized (MusicService.this) {
                if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action) && bool("pause_on_disconnect")
                        || BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)
                        && bool("pause_on_bluetooth_disconnect")) {
                    pause();
                } else if (Intent.ACTION_HEADSET_PLUG.equals(action) && !isInitialStickyBroadcast()
                        && intent.getIntExtra("state", 0) == 1 && bool("resume_on_connect")) {
                    // Sets the music stream to headset_connect_volume percent of its maximum, in
                    // integer maths: a maximum of 15 at 50 gives 15 * 50 / 100 = 7.
                    int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC,
                            max * num("headset_connect_volume", 50) / 100, 0);
                    play();
                } else if ("android.media.VOLUME_CHANGED_ACTION".equals(action)) {
                    // The panel's volume bar follows the music stream.
                    sendBroadcast(new Intent(VOLUME_CHANGED));
                }
            }
        }
    };
    /**
     * Sleep timer action, posted by setSleepTimer.
     */
    private final Runnable sleep = new Runnable() {
        @Override
        public void run() {
            pause();
        }
    };
    /**
     * Runs every FADE_STEP_MS while a cross-faded track plays or a skipped player fades. Each run
     * updates the current player's volume and steps the leftover player toward silence.
     */
    private final Runnable fader = new Runnable() {
        @Override
        public void run() {
            synchronized (MusicService.this) {
                applyVolume();
                if (fading != null) {
                    // The song a skip left falls silent over the fade length, then goes.
                    float left = volume * (1f - (SystemClock.uptimeMillis() - fadeStart)
                            / (float) fadeDuration());
                    fading.setVolume(Math.max(0f, left), Math.max(0f, left));
                    if (left <= 0f) {
                        fading.release();
                        fading = null;
                    }
                }
                // Reads as (playing and cross_fade) or a fading player, so the chain stops once
                // neither holds.
                if (playing && bool("cross_fade") || fading != null) {
                    handler.postDelayed(this, FADE_STEP_MS);
                }
            }
        }
    };

    /** What the screens show of the playing track. */
    static final class Track {
        long id = -1;
        long albumId = -1;
        long artistId = -1;
        String title;
        String artist;
        String album;
        String path;
        int trackNumber;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MusicUtils settings = MusicUtils.getInstance(this);
        // A snapshot of the stored settings; afterwards only setPreference changes this map.
        preferences.putAll(settings.getPreferences().getAll());
        // Random play is a paid feature, as the player screen forwards it.
        preferences.put("play_random", settings.isPremium()
                && settings.getBoolean("play_random", false));
        // Preset read once here; setEqualizerPreset stores it back.
        equalizerPreset = settings.getEqualizerPreset();
        audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        session = new MediaSessionCompat(this, TAG);
        session.setCallback(buttons);
        // The session must be active to receive media buttons and show on the lock screen.
        session.setActive(true);
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        registerReceiver(receiver, filter);
        // Registers the accelerometer only if shake or flip_to_pause is already on.
        listenToSensors();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system may recreate the service after killing it; the queue is held only in memory,
        // so a recreated service starts empty.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Pending presses, fades, timers and timeouts are dropped first, so none runs against the
        // released session and players.
        handler.removeCallbacksAndMessages(null);
        unregisterReceiver(receiver);
        ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(this);
        audio.abandonAudioFocus(focus);
        session.release();
        releasePlayer();
        NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
        super.onDestroy();
    }

    // Queue

    @Override
    public synchronized void open(long[] list, int start) {
        // Replaces the whole queue. The start index is clamped, so with five ids a start of 9
        // gives 4 and -2 gives 0; an empty list leaves position at -1 and openCurrent loads
        // nothing.
        queue.clear();
        for (long id : list) {
            queue.add(id);
        }
        position = queue.isEmpty() ? -1 : Math.max(0, Math.min(start, queue.size() - 1));
        notifyChange(QUEUE_CHANGED);
        openCurrent(true);
    }

    @Override
    public synchronized void enqueue(long[] list, int action) {
        // With NEXT and a loaded entry, the ids go right after it in their order; otherwise they
        // are appended. At position 2, ids a and b land at 3 and 4.
        int at = action == NEXT && position >= 0 ? position + 1 : queue.size();
        for (long id : list) {
            queue.add(at++, id);
        }
        notifyChange(QUEUE_CHANGED);
        // Entries added to an empty queue start playing from the first one.
        if (position < 0) {
            position = 0;
            openCurrent(true);
        }
    }

    @Override
    public synchronized long[] getQueue() {
        // Returns a copy, so callers cannot change the queue.
        long[] ids = new long[queue.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = queue.get(i);
        }
        return ids;
    }

    @Override
    public synchronized int getQueuePosition() {
        return position;
    }

    @Override
    public synchronized void setQueuePosition(int index) {
        // Out-of-range indexes are ignored; a valid one reopens and plays even if it is the
        // current entry.
        if (index >= 0 && index < queue.size()) {
            position = index;
            openCurrent(true);
        }
    }

    @Override
    public synchronized int moveQueueItem(int from, int to) {
        if (from < 0 || from >= queue.size() || to < 0 || to >= queue.size() || from == to) {
            return position;
        }
        // Keeps position on the same track. With a b c d playing c (2), moving 0 to 3 gives b c d
        // a, and c's index drops to 1.
        queue.add(to, queue.remove(from));
        if (position == from) {
            position = to;
        } else if (from < position && to >= position) {
            position--;
        } else if (from > position && to <= position) {
            position++;
        }
        notifyChange(QUEUE_CHANGED);
        return position;
    }

    @Override
    public synchronized void removeQueueItem(int index) {
        if (index < 0 || index >= queue.size()) {
            return;
        }
        // Removing the last entry clears everything. Removing the playing entry keeps its index,
        // which now holds the next track, or the new last one if it was last, and reopens it,
        // playing only if it was playing.
        queue.remove(index);
        if (queue.isEmpty()) {
            clearQueue();
            return;
        }
        if (index < position) {
            position--;
            notifyChange(QUEUE_CHANGED);
        } else if (index == position) {
            position = Math.min(position, queue.size() - 1);
            notifyChange(QUEUE_CHANGED);
            openCurrent(playing);
        } else {
            notifyChange(QUEUE_CHANGED);
        }
    }

    @Override
    public synchronized void clearQueue() {
        // stop releases the players; clearing current then lets the notification and lock screen
        // be removed.
        stop();
        queue.clear();
        position = -1;
        current = null;
        notifyChange(QUEUE_CHANGED);
        notifyChange(META_CHANGED);
    }

    // Playback

    private void openCurrent(boolean play) {
        // Releases everything first, so a missing media-store row or a null path leaves no player,
        // and notifyChange then shows nothing.
        releasePlayer();
        current = position >= 0 ? loadTrack(queue.get(position)) : null;
        if (current == null || current.path == null) {
            notifyChange(META_CHANGED);
            return;
        }
        counted = false;
        player = newPlayer(current.path, 0);
        // A file that fails to open leaves prepared false, so play() below does nothing.
        prepared = player != null;
        if (prepared) {
            applyVolume();
            applyEqualizer();
            // Must follow the main player's preparation, because the follower shares its audio
            // session and is chained to it.
            prepareNext();
        }
        notifyChange(META_CHANGED);
        if (play) {
            play();
        }
    }

    /**
     * Reads the media-store row of the id. Returns null when the resolver gives no cursor or the
     * row is gone; the column indexes below follow the projection's order.
     */
    private Track loadTrack(long id) {
        Cursor cursor = getContentResolver().query(
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id),
                new String[] {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST_ID,
                        MediaStore.Audio.Media.TRACK},
                null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            Track track = new Track();
            track.id = id;
            track.title = cursor.getString(0);
            track.artist = cursor.getString(1);
            track.album = cursor.getString(2);
            track.path = cursor.getString(3);
            track.albumId = cursor.getLong(4);
            track.artistId = cursor.getLong(5);
            track.trackNumber = cursor.getInt(6);
            return track;
        } finally {
            // Closed on every path, including the early null return.
            cursor.close();
        }
    }

    /** A prepared player of path in the given audio session (0: a new one), or null. */
    private MediaPlayer newPlayer(String path, int session) {
        MediaPlayer mp = new MediaPlayer();
        try {
            if (session != 0) {
                mp.setAudioSessionId(session);
            }
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.setOnCompletionListener(this);
            mp.setDataSource(path);
            mp.prepare();
            return mp;
        } catch (Exception e) {
            Log.e(TAG, "Cannot open " + path, e);
            mp.release();
            return null;
        }
    }

    /**
     * With gapless on, readies the entry that plays after this one and hands it to the player,
     * which starts it the moment this one ends.
     */
    private void prepareNext() {
        // Unhooks the chain before releasing the old follower, so the current player never hands
        // over to a released one.
        if (nextPlayer != null) {
            if (player != null && prepared) {
                player.setNextMediaPlayer(null);
            }
            nextPlayer.release();
            nextPlayer = null;
        }
        nextPosition = -1;
        // No follower without a prepared player, with gapless off, or when every song should stop
        // at its end.
        if (player == null || !prepared || !bool("gapless") || bool("stop_after_each_song")) {
            return;
        }
        // Repeat mode 2 readies the same entry again; otherwise pickNext decides, and -1 leaves no
        // follower.
        int at = repeatMode == 2 ? position : pickNext();
        Track track = at >= 0 ? loadTrack(queue.get(at)) : null;
        if (track != null && track.path != null) {
            nextPlayer = newPlayer(track.path, player.getAudioSessionId());
            if (nextPlayer != null) {
                // With cross_fade the follower starts silent; once it becomes player, applyVolume
                // raises it over the fade length.
                float level = bool("cross_fade") ? 0f : volume;
                nextPlayer.setVolume(level, level);
                nextPosition = at;
                // The follower starts itself when player completes; onCompletion then promotes it.
                player.setNextMediaPlayer(nextPlayer);
            }
        }
    }

    /** The entry after the playing one: random with shuffle or random play, -1 at the end. */
    private int pickNext() {
        if (queue.isEmpty()) {
            return -1;
        }
        // The loop ends because a queue of two or more always has an index other than position.
        if ((shuffleMode == 1 || bool("play_random")) && queue.size() > 1) {
            int next;
            do {
                next = random.nextInt(queue.size());
            } while (next == position);
            return next;
        }
        // Five entries at position 4 give 0 with repeat mode 1 and -1 otherwise.
        return position + 1 < queue.size() ? position + 1 : repeatMode == 1 ? 0 : -1;
    }

    /**
     * Releases the fading and follower players, then the equalizer before the player whose session
     * it uses, and marks nothing as prepared.
     */
    private void releasePlayer() {
        if (fading != null) {
            fading.release();
            fading = null;
        }
        if (nextPlayer != null) {
            nextPlayer.release();
            nextPlayer = null;
        }
        if (equalizer != null) {
            equalizer.release();
            equalizer = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public synchronized boolean isPlaying() {
        return playing;
    }

    @Override
    public synchronized void play() {
        // Does nothing without a prepared player, so playing, history and broadcasts change only
        // when sound can start.
        if (player != null && prepared) {
            if (!bool("ignore_other_apps")) {
                // Focus is asked on every play unless ignore_other_apps is on; the focus listener
                // then handles losses.
                audio.requestAudioFocus(focus, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
            player.start();
            playing = true;
            pausedForFocus = false;
            // History is written at the first play of an opened track only.
            if (!counted && current != null) {
                counted = true;
                PlaybackStatsDb.getInstance(this).addToHistory(current.id);
            }
            // Removing before posting keeps a single fader chain running.
            handler.removeCallbacks(fader);
            handler.post(fader);
            notifyChange(PLAYSTATE_CHANGED);
        }
    }

    @Override
    public synchronized void pause() {
        // Even without a player, playing is cleared and the change broadcast, so screens and the
        // idle timeout follow.
        if (player != null && playing) {
            player.pause();
        }
        playing = false;
        pausedForFocus = false;
        notifyChange(PLAYSTATE_CHANGED);
    }

    @Override
    public synchronized void stop() {
        if (player != null && prepared) {
            player.stop();
        }
        releasePlayer();
        // Both branches end in showOutside, with notifyChange calling it on the first; with player
        // now null, the notification is cancelled.
        boolean wasPlaying = playing;
        playing = false;
        if (wasPlaying) {
            notifyChange(PLAYSTATE_CHANGED);
        } else {
            showOutside();
        }
    }

    @Override
    public synchronized void next() {
        if (queue.isEmpty()) {
            return;
        }
        // Prefers the follower's index, so a skip under random play lands on the track that
        // gapless had readied. The end of a non-repeating queue wraps to the first entry.
        int next = nextPosition >= 0 ? nextPosition : pickNext();
        skip(next >= 0 ? next : 0);
    }

    @Override
    public synchronized void prev() {
        // The on-screen button reads previous; the headset and media keys read
        // previous_track_button.
        previous(num("previous", 0));
    }

    /** Mode 0 restarts a song that has played over 3 s; else, and in mode 1, the one before plays. */
    private void previous(int mode) {
        if (queue.isEmpty()) {
            return;
        }
        // position() is -1 without a player, so then it always moves back. At 5000 ms, mode 0
        // restarts the song; at 2000 ms, it moves back.
        if (mode == 0 && position() > 3000) {
            seek(0);
            return;
        }
        // From the first entry it wraps to the last.
        skip(position > 0 ? position - 1 : queue.size() - 1);
    }

    /** A skip to the entry: with cross_fade_songs the playing song fades out as this one fades in. */
    private void skip(int to) {
        // Only a playing song cross-fades. Nulling player keeps openCurrent's releasePlayer from
        // releasing it, and unhooking it stops it starting the follower.
        MediaPlayer old = bool("cross_fade_songs") && playing ? player : null;
        if (old != null) {
            old.setNextMediaPlayer(null);
            player = null;
        }
        position = to;
        openCurrent(true);
        if (old != null) {
            // Set after openCurrent, whose releasePlayer ends any earlier fading player, so only
            // one song fades out at a time.
            fading = old;
            fadeStart = SystemClock.uptimeMillis();
            handler.removeCallbacks(fader);
            handler.post(fader);
        }
    }

    /** A headset or media key; the headset button's presses are counted over 400 ms. */
    private synchronized boolean mediaButton(KeyEvent key) {
        // Only key-down events count, so each press is handled once.
        if (!bool("obey_headset") || key.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        switch (key.getKeyCode()) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Each press restarts the 400 ms wait. Presses 300 ms apart run pressed 400 ms
                // after the second, with presses at 2.
                presses++;
                handler.removeCallbacks(pressed);
                handler.postDelayed(pressed, 400);
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                play();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
                pause();
                return true;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                next();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                previous(num("previous_track_button", 0));
                return true;
            default:
                return false;
        }
    }

    /** The accelerometer, while shake or flip to pause is on. */
    private void listenToSensors() {
        SensorManager sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Unregistering first keeps repeated calls from stacking listeners, and turns sensing off
        // when both settings are off.
        sensors.unregisterListener(this);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null && (bool("shake") || bool("flip_to_pause"))) {
            sensors.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    /** A shake harder than shake_threshold skips (once a second); face down pauses. */
    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        // About 0 at rest, since the magnitude then equals gravity. A reading with magnitude 15
        // gives about 5.2, above the default threshold of 5.
        double force = Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;
        long now = SystemClock.uptimeMillis();
        // A skip needs music playing and at least a second since the last shake skip.
        if (playing && bool("shake") && force > num("shake_threshold", 5) && now - lastShakeTime > 1000) {
            lastShakeTime = now;
            next();
        }
        // With the default of 5, z below -5 counts as face down. Only the change into face down
        // pauses, so lying face down does not re-pause a resumed song.
        boolean down = z < -num("flip_threshold", 5);
        if (down && !faceDown && playing && bool("flip_to_pause")) {
            pause();
        }
        faceDown = down;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public synchronized void onCompletion(MediaPlayer mp) {
        // Completions of a fading or released player are ignored.
        if (mp != player) {
            return;
        }
        // The follower shares the audio session, so the equalizer stays in place. play() starts
        // history and the fader for the new track, and prepareNext readies the one after it.
        if (nextPlayer != null) {
            // Gapless: the next player has started already; it takes the place of this one.
            MediaPlayer next = nextPlayer;
            nextPlayer = null;
            player.release();
            player = next;
            position = nextPosition;
            current = loadTrack(queue.get(position));
            counted = false;
            play();
            prepareNext();
            notifyChange(META_CHANGED);
            return;
        }
        // Repeat mode 2 plays the same entry again; -1 means the queue has ended without wrapping.
        int next = repeatMode == 2 ? position : pickNext();
        if (bool("stop_after_each_song") || next < 0) {
            // Stops, with the next entry loaded (or this one again at the end of the queue).
            if (next >= 0) {
                position = next;
            }
            playing = false;
            // Reopened paused, so the user sees the next entry, or the last one again, ready to
            // play.
            openCurrent(false);
            notifyChange(PLAYSTATE_CHANGED);
        } else {
            position = next;
            openCurrent(true);
        }
    }

    @Override
    public synchronized long position() {
        // -1 means nothing is loaded; previous relies on that to move back.
        return player != null && prepared ? player.getCurrentPosition() : -1;
    }

    @Override
    public synchronized long duration() {
        return player != null && prepared ? player.getDuration() : 0;
    }

    @Override
    public synchronized void seek(long pos) {
        if (player != null && prepared) {
            // Clamped into the track, so -500 seeks to 0 and a value past the end seeks to the
            // duration.
            player.seekTo((int) Math.max(0, Math.min(pos, player.getDuration())));
        }
    }

    // The playing track

    @Override
    public synchronized long getAudioId() {
        // These getters give -1, null or 0 when nothing is loaded.
        return current != null ? current.id : -1;
    }

    @Override
    public synchronized long getAlbumId() {
        return current != null ? current.albumId : -1;
    }

    @Override
    public synchronized long getArtistId() {
        return current != null ? current.artistId : -1;
    }

    @Override
    public synchronized String getTrackName() {
        return current != null ? current.title : null;
    }

    @Override
    public synchronized String getArtistName() {
        return current != null ? current.artist : null;
    }

    @Override
    public synchronized String getAlbumName() {
        return current != null ? current.album : null;
    }

    @Override
    public synchronized String getPath() {
        return current != null ? current.path : null;
    }

    @Override
    public synchronized int getTrackNumber() {
        return current != null ? current.trackNumber : 0;
    }

    // Modes and volume

    @Override
    public synchronized int getShuffleMode() {
        return shuffleMode;
    }

    @Override
    public synchronized void setShuffleMode(int mode) {
        // Modes are not range-checked; the broadcast's notifyChange re-readies the follower for
        // the new mode.
        shuffleMode = mode;
        notifyChange(MODE_CHANGED);
    }

    @Override
    public synchronized int getRepeatMode() {
        return repeatMode;
    }

    @Override
    public synchronized void setRepeatMode(int mode) {
        repeatMode = mode;
        notifyChange(MODE_CHANGED);
    }

    @Override
    public synchronized float getVolume() {
        return volume;
    }

    @Override
    public synchronized void setVolume(float value) {
        // Clamped to 0..1, so 1.4 becomes 1 before it reaches the player.
        volume = Math.max(0f, Math.min(value, 1f));
        applyVolume();
        notifyChange(VOLUME_CHANGED);
    }

    // Favourites, ratings, settings, timer, equalizer

    @Override
    public synchronized boolean isFavorite() {
        // No track reads as not a favourite.
        return current != null && PlaybackStatsDb.getInstance(this).isFavourite(current.id);
    }

    @Override
    public synchronized void toggleFavorite() {
        if (current != null) {
            // Reads the stored flag and writes its opposite.
            PlaybackStatsDb.getInstance(this).setFavourite(current.id, !isFavorite());
            // The favourites list of the browse screens reloads on REFRESH.
            notifyChange(REFRESH);
        }
    }

    @Override
    public synchronized float getRating() {
        return current != null ? PlaybackStatsDb.getInstance(this).getRating(current.id) : 0f;
    }

    @Override
    public synchronized void setRating(float rating) {
        if (current != null) {
            PlaybackStatsDb.getInstance(this).setRating(current.id, rating);
        }
    }

    /** The settings screen's value of a key; the service applies the playback ones. */
    @Override
    public synchronized void setPreference(String key, Object value) {
        // The map changes first, so prepareNext, the fader and the sensors read the new value.
        preferences.put(key, value);
        if ("gapless".equals(key) || "play_random".equals(key) || "cross_fade".equals(key)
                || "stop_after_each_song".equals(key)) {
            prepareNext();
        }
        if ("cross_fade".equals(key) || "cross_fade_duration".equals(key)) {
            // Starts a fade chain for the new setting; fader itself decides whether to keep
            // running.
            handler.post(fader);
        }
        // Runs for every key, so either sensor setting takes effect at once.
        listenToSensors();
        // What the notification and the lock screen show may have changed.
        if ("use_artist_image_lock_screen".equals(key)) {
            loadArt();
        } else {
            showOutside();
        }
    }

    /** A boolean, or a list setting's 0/1, of the kept preferences. */
    private boolean bool(String key) {
        Object v = preferences.get(key);
        // Accepts Boolean true, any nonzero Number, "1" and "true"; a missing key, "0" or "false"
        // give false.
        return Boolean.TRUE.equals(v) || v instanceof Number && ((Number) v).intValue() != 0
                || "1".equals(v) || "true".equals(v);
    }

    /** A number of the kept preferences (a list or text setting), def when there is none. */
    private int num(String key, int def) {
        try {
            // A missing key turns into the text "null", which fails to parse and gives def. So do
            // "1.5" and a Boolean; 7 and " 7 " give 7.
            return Integer.parseInt(String.valueOf(preferences.get(key)).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private int fadeDuration() {
        // Milliseconds, 1000 by default.
        return num("cross_fade_duration", 1000);
    }

    /**
     * The volume set by the user; with cross-fade on it rises over the fade length at the start
     * of a track and falls over it before the end.
     */
    private void applyVolume() {
        // Without cross_fade or a fading player, this is the user volume; otherwise it is scaled
        // by the fade in or out.
        if (player == null || !prepared) {
            return;
        }
        float level = volume;
        int fade = fadeDuration();
        if ((bool("cross_fade") || fading != null) && fade > 0) {
            long pos = player.getCurrentPosition();
            long dur = player.getDuration();
            // With a 1000 ms fade in a 200000 ms track, position 300 gives 0.3 and position 199500
            // gives 0.5. A track no longer than twice the fade, such as 1500 ms, only fades in.
            float in = pos / (float) fade;
            float out = dur > 2L * fade ? (dur - pos) / (float) fade : 1f;
            level *= Math.max(0f, Math.min(1f, Math.min(in, out)));
        }
        player.setVolume(level, level);
    }

    @Override
    public synchronized void setSleepTimer(int minutes) {
        handler.removeCallbacks(sleep);
        if (minutes > 0) {
            // Long arithmetic keeps large minute counts from overflowing; 0 or less only cancels
            // the timer.
            handler.postDelayed(sleep, minutes * 60000L);
        }
    }

    @Override
    public synchronized void setEqualizerPreset(long presetId) {
        equalizerPreset = presetId;
        // Saved, so onCreate restores the preset through MusicUtils.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putLong("equalizer_preset", presetId).apply();
        applyEqualizer();
    }

    /**
     * Spreads the preset's seven levels (0..31, 16 flat) over the bands of the session's
     * equalizer: 16 is 0 mB, 0 the lowest level of the band range, 31 the highest.
     */
    private void applyEqualizer() {
        // Without a prepared player, a preset or its levels, it returns and leaves any existing
        // equalizer as it is.
        int[] levels = player != null && prepared && equalizerPreset >= 0
                ? EqualizerDb.getInstance(this).getLevels(equalizerPreset) : null;
        if (levels == null) {
            return;
        }
        try {
            if (equalizer == null) {
                // One equalizer per player's audio session, made on first use; releasePlayer drops
                // it.
                equalizer = new Equalizer(0, player.getAudioSessionId());
            }
            int bands = equalizer.getNumberOfBands();
            short[] range = equalizer.getBandLevelRange();
            int last = levels.length - 1;
            for (int b = 0; b < bands; b++) {
                // Places each band on the level scale: five bands over seven levels (last 6) sit
                // at 0, 1.5, 3, 4.5 and 6. So band 1 is halfway between levels 1 and 2, and a
                // single band takes level 3.
                float at = bands > 1 ? b * last / (float) (bands - 1) : last / 2f;
                int lo = (int) at;
                float level = levels[lo] + (levels[Math.min(lo + 1, last)] - levels[lo]) * (at - lo);
                // Level 31 gives range[1], level 0 gives range[0], and level 24 gives 8/15 of
                // range[1].
                float mb = level >= 16 ? (level - 16) / 15f * range[1] : (16 - level) / 16f * range[0];
                equalizer.setBandLevel((short) b, (short) Math.round(mb));
            }
            equalizer.setEnabled(true);
        } catch (RuntimeException e) {
            Log.w(TAG, "No equalizer for this session", e);
        }
    }

    /**
     * The picture of the playing track (the artist's for the lock screen where so set): it gives
     * the notification its colour (else the theme colour) and the lock screen its art.
     */
    private void loadArt() {
        // The captured track lets a late callback for an earlier track be ignored.
        final Track track = current;
        // Shows the theme colour and no art at once, so the previous track's picture never sits
        // under the new title.
        art = null;
        artColour = MusicUtils.getInstance(this).getThemeColor();
        showOutside();
        if (track == null) {
            return;
        }
        String key = bool("use_artist_image_lock_screen")
                ? ShortcutUtils.getArtistImageKey(track.artistId, track.artist)
                : ShortcutUtils.getAlbumArtKey(MusicUtils.getInstance(this).getAlbumArtSource(),
                        track.albumId, track.artist, track.album, track.path, track.trackNumber);
        ArtworkManager.getInstance(this).loadArtwork(null, key, new ArtworkManager.ArtworkCallback() {
            @Override
            public void onArtworkLoaded(Bitmap bitmap, Palette.Swatch swatch) {
                synchronized (MusicService.this) {
                    // Only applies the art if the track is still the one playing.
                    if (track == current) {
                        art = bitmap;
                        artColour = swatch != null ? swatch.getRgb() : artColour;
                        showOutside();
                    }
                }
            }

            @Override
            public void onArtworkFailed() {
            }

            @Override
            public void onLoadStarted() {
            }
        });
    }

    /** The notification and the media session. */
    private void showOutside() {
        // The notification comes first; the session then gets the playback state and the lock
        // screen's metadata.
        updateNotification();
        // The session's state reports the current position; position() is -1 when nothing is
        // loaded.
        session.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                .setState(playing ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED,
                        position(), 1f)
                .build());
        // The lock screen's texts and art; with the lock screen off, none.
        MediaMetadataCompat.Builder meta = null;
        if (current != null && bool("enable_lockscreen")) {
            meta = new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, current.title)
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, current.artist)
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, current.album)
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration());
            if (art != null && bool("lock_screen_album_art")) {
                meta.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART,
                        bool("blur_album_art_lock_screen") ? BlurLoader.blur(art) : art);
            }
        }
        // Null metadata clears the lock screen's texts and art.
        session.setMetadata(meta != null ? meta.build() : null);
    }

    /**
     * While a track is loaded: the notification in the art's colour (light, or dark when
     * inverted), with the queue position where so set; in the foreground while playing in high
     * priority mode where the app may run a foreground service. Its tap opens the main screen,
     * which expands the player.
     */
    private void updateNotification() {
        NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        // With no track or player, it leaves the foreground and removes the notification.
        if (current == null || player == null) {
            stopForeground(true);
            foreground = false;
            manager.cancel(NOTIFICATION_ID);
            return;
        }
        // Creating a channel that already exists leaves it in place, so this can run on every
        // update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, "Playback", NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent(this, MainActivity.class).putExtra("notify", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Immutable where the platform offers the flag; FLAG_UPDATE_CURRENT keeps one intent for
        // request code 0.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        // Art colour when tinting, otherwise a fixed colour.
        int colour = bool("tint_notification") ? artColour : 0xFFFAFAFA;
        if (bool("invert_notification")) {
            float[] hsv = new float[3];
            Color.colorToHSV(colour, hsv);
            // Inverting keeps the hue and cuts the brightness to a third: 0.9 becomes 0.3.
            hsv[2] /= 3;
            colour = Color.HSVToColor(hsv);
        }
        // The subtext reads position + 1 of the queue size, so entry 2 of 10 shows 3/10. The
        // notification can be swiped away only while paused.
        android.app.Notification notification = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_headset_white_24dp)
                .setContentTitle(current.title)
                .setContentText(current.artist)
                .setSubText(bool("show_total_tracks") ? (position + 1) + "/" + queue.size() : null)
                .setColor(colour)
                .setColorized(true)
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(session.getSessionToken()))
                .setContentIntent(PendingIntent.getActivity(this, 0, open, flags))
                .setOngoing(playing)
                .setOnlyAlertOnce(true)
                .build();
        // Runs in the foreground only while playing with high_priority_mode on and the
        // foreground-service permission granted.
        if (playing && bool("high_priority_mode") && ContextCompat.checkSelfPermission(this, "android.permission.FOREGROUND_SERVICE")
                == PackageManager.PERMISSION_GRANTED) {
            startForeground(NOTIFICATION_ID, notification);
            foreground = true;
            return;
        }
        // stopForeground(false) keeps the notification, so notify below updates it in place.
        if (foreground) {
            stopForeground(false);
            foreground = false;
        }
        manager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * The order is: ready the follower, refresh art and outside views, manage the idle timer and
     * plug-in broadcasts, then send the service's own broadcast.
     */
    private void notifyChange(String what) {
        Intent intent = new Intent(what);
        intent.putExtra("id", getAudioId());
        if (MODE_CHANGED.equals(what)) {
            intent.putExtra("repeat_mode", repeatMode);
            intent.putExtra("shuffle_mode", shuffleMode);
        }
        if (QUEUE_CHANGED.equals(what) || MODE_CHANGED.equals(what)) {
            // Queue and mode changes can change which entry follows, so the follower is readied
            // again.
            prepareNext();
        }
        if (META_CHANGED.equals(what)) {
            // loadArt calls showOutside itself, so META_CHANGED needs no second refresh.
            loadArt();
        } else if (PLAYSTATE_CHANGED.equals(what) || QUEUE_CHANGED.equals(what)) {
            showOutside();
        }
        if (META_CHANGED.equals(what) || PLAYSTATE_CHANGED.equals(what)) {
            // Paused for service_timeout minutes, the service stops itself.
            handler.removeCallbacks(timeout);
            // Any track or play-state change restarts the wait; after service_timeout minutes
            // paused (5 by default), timeout stops the service.
            if (!playing) {
                handler.postDelayed(timeout, num("service_timeout", 5) * 60000L);
            }
            // The broadcasts of Android's player plug-ins (scrobblers).
            if (bool("support_plugin")) {
                // Sent only with support_plugin on, under the media-player action names, with the
                // track's texts, duration, position and play state.
                sendBroadcast(new Intent(META_CHANGED.equals(what) ? "com.android.music.metachanged"
                        : "com.android.music.playstatechanged").putExtra("id", getAudioId())
                        .putExtra("artist", getArtistName()).putExtra("album", getAlbumName())
                        .putExtra("track", getTrackName()).putExtra("duration", duration())
                        .putExtra("position", position()).putExtra("playing", playing));
            }
        }
        // Sent last, after the notification, session and follower reflect the change.
        sendBroadcast(intent);
    }
}
