package us.syvitro.marine.service;

import android.app.Service;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Plays the queue of audio ids with MediaPlayer and tells the screens about every change with the
 * MusicService.* broadcasts.
 */
public class MusicService extends Service implements IMusicService, MediaPlayer.OnCompletionListener {

    public static final String META_CHANGED = "MusicService.META_CHANGED";
    public static final String PLAYSTATE_CHANGED = "MusicService.PLAYSTATE_CHANGED";
    public static final String QUEUE_CHANGED = "MusicService.QUEUE_CHANGED";
    public static final String MODE_CHANGED = "MusicService.MODE_CHANGED";
    public static final String REFRESH = "MusicService.REFRESH";
    public static final String VOLUME_CHANGED = "volume_change";

    private static final String TAG = "MusicService";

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
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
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
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnCompletionListener(this);
        try {
            player.setDataSource(current.path);
            player.prepare();
            prepared = true;
            player.setVolume(volume, volume);
        } catch (Exception e) {
            Log.e(TAG, "Cannot open " + current.path, e);
            prepared = false;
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

    private void releasePlayer() {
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
        }
    }

    @Override
    public synchronized void next() {
        if (queue.isEmpty()) {
            return;
        }
        if (shuffleMode == 1 && queue.size() > 1) {
            int next;
            do {
                next = random.nextInt(queue.size());
            } while (next == position);
            position = next;
        } else if (position + 1 < queue.size()) {
            position++;
        } else {
            position = 0;
        }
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
        if (repeatMode == 2) {
            openCurrent(true);
        } else if (position + 1 < queue.size() || repeatMode == 1 || shuffleMode == 1) {
            next();
        } else {
            playing = false;
            notifyChange(PLAYSTATE_CHANGED);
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
        if (player != null) {
            player.setVolume(volume, volume);
        }
        notifyChange(VOLUME_CHANGED);
    }

    // Favourites, ratings, settings, timer, equalizer

    @Override
    public synchronized boolean isFavorite() {
        return false;
    }

    @Override
    public synchronized void toggleFavorite() {
    }

    @Override
    public synchronized float getRating() {
        return 0f;
    }

    @Override
    public synchronized void setRating(float rating) {
    }

    @Override
    public synchronized void setPreference(String key, Object value) {
        preferences.put(key, value);
    }

    @Override
    public synchronized void setSleepTimer(int minutes) {
    }

    @Override
    public synchronized void setEqualizerPreset(long presetId) {
    }

    private void notifyChange(String what) {
        Intent intent = new Intent(what);
        intent.putExtra("id", getAudioId());
        if (MODE_CHANGED.equals(what)) {
            intent.putExtra("repeat_mode", repeatMode);
            intent.putExtra("shuffle_mode", shuffleMode);
        }
        sendBroadcast(intent);
    }
}
