/*
 * Declares the playback, queue, track-info and settings calls that PlaybackHelper forwards, and
 * the ServiceStub binder that carries an implementation to bound screens. asInterface unwraps only
 * a ServiceStub, so a binder of any other kind yields null.
 */
package us.syvitro.marine.service;

import android.os.Binder;
import android.os.IBinder;

/**
 * What the screens ask of the music service. The service runs in the app's own process, so the
 * binder hands the service itself over.
 */
public interface IMusicService {

    /** enqueue actions */
    int NEXT = 1;
    /**
     * NEXT and LAST are the action codes enqueue accepts; PlaybackHelper passes them for its modes
     * 1 and 2.
     */
    int LAST = 2;

    /** Replaces the queue with list and plays the entry at position. */
    void open(long[] list, int position);

    /** Adds list after the playing entry (NEXT) or at the end (LAST). */
    void enqueue(long[] list, int action);

    long[] getQueue();

    int getQueuePosition();

    void setQueuePosition(int position);

    /** Moves an entry and returns the playing entry's new position. */
    int moveQueueItem(int from, int to);

    void removeQueueItem(int position);

    void clearQueue();

    boolean isPlaying();

    void play();

    void pause();

    void stop();

    void next();

    void prev();

    /** Position and length of the playing track in ms. */
    long position();

    long duration();

    void seek(long position);

    long getAudioId();

    long getAlbumId();

    long getArtistId();

    String getTrackName();

    String getArtistName();

    String getAlbumName();

    String getPath();

    int getTrackNumber();

    /**
     * PlaybackHelper treats 0 as off and sets 1 to shuffle.
     */
    int getShuffleMode();

    void setShuffleMode(int mode);

    /**
     * PlaybackHelper cycles repeat modes through 0, 1 and 2.
     */
    int getRepeatMode();

    void setRepeatMode(int mode);

    float getVolume();

    void setVolume(float volume);

    boolean isFavorite();

    void toggleFavorite();

    float getRating();

    void setRating(float rating);

    /**
     * One entry point for all setting types; PlaybackHelper's overloads pass a Boolean, Integer or
     * String here.
     */
    void setPreference(String key, Object value);

    /** Stops playback after the given minutes; 0 cancels. */
    void setSleepTimer(int minutes);

    /** Applies an equalizer preset of EqualizerDb to the playing session and keeps the choice. */
    void setEqualizerPreset(long presetId);

    /** The binder of the service: it carries the service to the screens. */
    final class ServiceStub extends Binder {
        /**
         * The implementation handed to any caller that unwraps this binder.
         */
        private final IMusicService service;

        public ServiceStub(IMusicService service) {
            this.service = service;
        }

        public static IMusicService asInterface(IBinder binder) {
            // Any other binder, such as a proxy from another process, gives null.
            return binder instanceof ServiceStub ? ((ServiceStub) binder).service : null;
        }
    }
}
