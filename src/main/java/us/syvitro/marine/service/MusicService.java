package us.syvitro.marine.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import mobilevalley.mp3player.mp3cutter.ringtonemaker.R;
import us.syvitro.marine.activities.MainActivity;
import us.syvitro.marine.database.EqualizerDb;
import us.syvitro.marine.database.PlaybackStatsDb;
import us.syvitro.utils.MusicUtils;

/**
 * Plays the queue of audio ids with MediaPlayer and tells the screens about every change with the
 * MusicService.* broadcasts. It keeps history, play counts, favourites and ratings in
 * PlaybackStatsDb, shows a notification while a track is loaded, and applies the settings that
 * govern playback: stop after each song, gapless, cross-fade, random play, the equalizer preset.
 */
public class MusicService extends Service implements IMusicService, MediaPlayer.OnCompletionListener {

    public static final String META_CHANGED = "MusicService.META_CHANGED";
    public static final String PLAYSTATE_CHANGED = "MusicService.PLAYSTATE_CHANGED";
    public static final String QUEUE_CHANGED = "MusicService.QUEUE_CHANGED";
    public static final String MODE_CHANGED = "MusicService.MODE_CHANGED";
    public static final String REFRESH = "MusicService.REFRESH";
    public static final String VOLUME_CHANGED = "volume_change";

    private static final String TAG = "MusicService";
    private static final String CHANNEL = "playback";
    private static final int NOTIFICATION_ID = 1;
    private static final int FADE_STEP_MS = 100;

    private final IBinder binder = new ServiceStub(this);
    private final List<Long> queue = new ArrayList<Long>();
    private final Map<String, Object> preferences = new HashMap<String, Object>();
    private final Random random = new Random();
    private int position = -1;
    private int shuffleMode;
    private int repeatMode;
    private float volume = 1f;
    private MediaPlayer player;
    private boolean prepared;
    private boolean playing;
    private Track current;
    private boolean counted;
    private MediaPlayer nextPlayer;
    private int nextPosition = -1;
    private Equalizer equalizer;
    private long equalizerPreset = -1;
    private boolean foreground;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable sleep = new Runnable() {
        @Override
        public void run() {
            pause();
        }
    };
    private final Runnable fader = new Runnable() {
        @Override
        public void run() {
            synchronized (MusicService.this) {
                applyVolume();
                if (playing && bool("cross_fade")) {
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
        preferences.put("stop_after_each_song", settings.stopAfterEachSong());
        preferences.put("gapless", settings.getIntPreference("gapless"));
        preferences.put("cross_fade", settings.crossFade());
        preferences.put("cross_fade_duration", settings.getString("cross_fade_duration", "1000"));
        // Random play is a paid feature, as the player screen forwards it.
        preferences.put("play_random", settings.isPremium()
                && settings.getBoolean("play_random", false));
        equalizerPreset = settings.getEqualizerPreset();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
        super.onDestroy();
    }

    // Queue

    @Override
    public synchronized void open(long[] list, int start) {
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
        int at = action == NEXT && position >= 0 ? position + 1 : queue.size();
        for (long id : list) {
            queue.add(at++, id);
        }
        notifyChange(QUEUE_CHANGED);
        if (position < 0) {
            position = 0;
            openCurrent(true);
        }
    }

    @Override
    public synchronized long[] getQueue() {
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
        stop();
        queue.clear();
        position = -1;
        current = null;
        notifyChange(QUEUE_CHANGED);
        notifyChange(META_CHANGED);
    }

    // Playback

    private void openCurrent(boolean play) {
        releasePlayer();
        current = position >= 0 ? loadTrack(queue.get(position)) : null;
        if (current == null || current.path == null) {
            notifyChange(META_CHANGED);
            return;
        }
        counted = false;
        player = newPlayer(current.path, 0);
        prepared = player != null;
        if (prepared) {
            applyVolume();
            applyEqualizer();
            prepareNext();
        }
        notifyChange(META_CHANGED);
        if (play) {
            play();
        }
    }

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
        if (nextPlayer != null) {
            if (player != null && prepared) {
                player.setNextMediaPlayer(null);
            }
            nextPlayer.release();
            nextPlayer = null;
        }
        nextPosition = -1;
        if (player == null || !prepared || !bool("gapless") || bool("stop_after_each_song")) {
            return;
        }
        int at = repeatMode == 2 ? position : pickNext();
        Track track = at >= 0 ? loadTrack(queue.get(at)) : null;
        if (track != null && track.path != null) {
            nextPlayer = newPlayer(track.path, player.getAudioSessionId());
            if (nextPlayer != null) {
                float level = bool("cross_fade") ? 0f : volume;
                nextPlayer.setVolume(level, level);
                nextPosition = at;
                player.setNextMediaPlayer(nextPlayer);
            }
        }
    }

    /** The entry after the playing one: random with shuffle or random play, -1 at the end. */
    private int pickNext() {
        if (queue.isEmpty()) {
            return -1;
        }
        if ((shuffleMode == 1 || bool("play_random")) && queue.size() > 1) {
            int next;
            do {
                next = random.nextInt(queue.size());
            } while (next == position);
            return next;
        }
        return position + 1 < queue.size() ? position + 1 : repeatMode == 1 ? 0 : -1;
    }

    private void releasePlayer() {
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
        if (player != null && prepared) {
            player.start();
            playing = true;
            if (!counted && current != null) {
                counted = true;
                PlaybackStatsDb.getInstance(this).addToHistory(current.id);
            }
            handler.removeCallbacks(fader);
            handler.post(fader);
            notifyChange(PLAYSTATE_CHANGED);
        }
    }

    @Override
    public synchronized void pause() {
        if (player != null && playing) {
            player.pause();
        }
        playing = false;
        notifyChange(PLAYSTATE_CHANGED);
    }

    @Override
    public synchronized void stop() {
        if (player != null && prepared) {
            player.stop();
        }
        releasePlayer();
        boolean wasPlaying = playing;
        playing = false;
        if (wasPlaying) {
            notifyChange(PLAYSTATE_CHANGED);
        } else {
            updateNotification();
        }
    }

    @Override
    public synchronized void next() {
        if (queue.isEmpty()) {
            return;
        }
        int next = nextPosition >= 0 ? nextPosition : pickNext();
        position = next >= 0 ? next : 0;
        openCurrent(true);
    }

    @Override
    public synchronized void prev() {
        if (queue.isEmpty()) {
            return;
        }
        position = position > 0 ? position - 1 : queue.size() - 1;
        openCurrent(true);
    }

    @Override
    public synchronized void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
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
        int next = repeatMode == 2 ? position : pickNext();
        if (bool("stop_after_each_song") || next < 0) {
            // Stops, with the next entry loaded (or this one again at the end of the queue).
            if (next >= 0) {
                position = next;
            }
            playing = false;
            openCurrent(false);
            notifyChange(PLAYSTATE_CHANGED);
        } else {
            position = next;
            openCurrent(true);
        }
    }

    @Override
    public synchronized long position() {
        return player != null && prepared ? player.getCurrentPosition() : -1;
    }

    @Override
    public synchronized long duration() {
        return player != null && prepared ? player.getDuration() : 0;
    }

    @Override
    public synchronized void seek(long pos) {
        if (player != null && prepared) {
            player.seekTo((int) Math.max(0, Math.min(pos, player.getDuration())));
        }
    }

    // The playing track

    @Override
    public synchronized long getAudioId() {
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
        volume = Math.max(0f, Math.min(value, 1f));
        applyVolume();
        notifyChange(VOLUME_CHANGED);
    }

    // Favourites, ratings, settings, timer, equalizer

    @Override
    public synchronized boolean isFavorite() {
        return current != null && PlaybackStatsDb.getInstance(this).isFavourite(current.id);
    }

    @Override
    public synchronized void toggleFavorite() {
        if (current != null) {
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
        preferences.put(key, value);
        if ("gapless".equals(key) || "play_random".equals(key) || "cross_fade".equals(key)
                || "stop_after_each_song".equals(key)) {
            prepareNext();
        }
        if ("cross_fade".equals(key) || "cross_fade_duration".equals(key)) {
            handler.post(fader);
        }
    }

    /** A boolean, or a list setting's 0/1, of the kept preferences. */
    private boolean bool(String key) {
        Object v = preferences.get(key);
        return Boolean.TRUE.equals(v) || v instanceof Number && ((Number) v).intValue() != 0
                || "1".equals(v) || "true".equals(v);
    }

    private int fadeDuration() {
        try {
            return Integer.parseInt(String.valueOf(preferences.get("cross_fade_duration")));
        } catch (NumberFormatException e) {
            return 1000;
        }
    }

    /**
     * The volume set by the user; with cross-fade on it rises over the fade length at the start
     * of a track and falls over it before the end.
     */
    private void applyVolume() {
        if (player == null || !prepared) {
            return;
        }
        float level = volume;
        int fade = fadeDuration();
        if (bool("cross_fade") && fade > 0) {
            long pos = player.getCurrentPosition();
            long dur = player.getDuration();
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
            handler.postDelayed(sleep, minutes * 60000L);
        }
    }

    @Override
    public synchronized void setEqualizerPreset(long presetId) {
        equalizerPreset = presetId;
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putLong("equalizer_preset", presetId).apply();
        applyEqualizer();
    }

    /**
     * Spreads the preset's seven levels (0..31, 16 flat) over the bands of the session's
     * equalizer: 16 is 0 mB, 0 the lowest level of the band range, 31 the highest.
     */
    private void applyEqualizer() {
        int[] levels = player != null && prepared && equalizerPreset >= 0
                ? EqualizerDb.getInstance(this).getLevels(equalizerPreset) : null;
        if (levels == null) {
            return;
        }
        try {
            if (equalizer == null) {
                equalizer = new Equalizer(0, player.getAudioSessionId());
            }
            int bands = equalizer.getNumberOfBands();
            short[] range = equalizer.getBandLevelRange();
            int last = levels.length - 1;
            for (int b = 0; b < bands; b++) {
                float at = bands > 1 ? b * last / (float) (bands - 1) : last / 2f;
                int lo = (int) at;
                float level = levels[lo] + (levels[Math.min(lo + 1, last)] - levels[lo]) * (at - lo);
                float mb = level >= 16 ? (level - 16) / 15f * range[1] : (16 - level) / 16f * range[0];
                equalizer.setBandLevel((short) b, (short) Math.round(mb));
            }
            equalizer.setEnabled(true);
        } catch (RuntimeException e) {
            Log.w(TAG, "No equalizer for this session", e);
        }
    }

    /**
     * While a track is loaded: the notification, in the foreground while playing where the app
     * may run a foreground service. Its tap opens the main screen, which expands the player.
     */
    private void updateNotification() {
        NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        if (current == null || player == null) {
            stopForeground(true);
            foreground = false;
            manager.cancel(NOTIFICATION_ID);
            return;
        }
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, "Playback", NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent(this, MainActivity.class).putExtra("notify", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        android.app.Notification notification = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_headset_white_24dp)
                .setContentTitle(current.title)
                .setContentText(current.artist)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, flags))
                .setOngoing(playing)
                .setOnlyAlertOnce(true)
                .build();
        if (playing && ContextCompat.checkSelfPermission(this, "android.permission.FOREGROUND_SERVICE")
                == PackageManager.PERMISSION_GRANTED) {
            startForeground(NOTIFICATION_ID, notification);
            foreground = true;
            return;
        }
        if (foreground) {
            stopForeground(false);
            foreground = false;
        }
        manager.notify(NOTIFICATION_ID, notification);
    }

    private void notifyChange(String what) {
        Intent intent = new Intent(what);
        intent.putExtra("id", getAudioId());
        if (MODE_CHANGED.equals(what)) {
            intent.putExtra("repeat_mode", repeatMode);
            intent.putExtra("shuffle_mode", shuffleMode);
        }
        if (QUEUE_CHANGED.equals(what) || MODE_CHANGED.equals(what)) {
            prepareNext();
        } else if (META_CHANGED.equals(what) || PLAYSTATE_CHANGED.equals(what)) {
            updateNotification();
        }
        sendBroadcast(intent);
    }
}
