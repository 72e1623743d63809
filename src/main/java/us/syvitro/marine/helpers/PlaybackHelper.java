/*
 * Gives screens static access to the music service: bindToService starts and binds the service,
 * and its connection stores the service in one shared static field on connect and clears it on
 * disconnect. Every other method tests that field first, so before a connection arrives and after
 * it drops, getters return fixed defaults (-1, 0, null, an empty queue or full volume) and
 * commands are ignored. Callers must wait for their callback's onServiceConnected before commands
 * take effect. All screens share the one field, so the latest connection is the one used.
 */
package us.syvitro.marine.helpers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.Random;

import us.syvitro.marine.service.IMusicService;
import us.syvitro.marine.service.MusicService;

/**
 * Static access to the bound music service. While no service is bound, the getters answer
 * "nothing playing" and the commands do nothing.
 */
public final class PlaybackHelper {

    /**
     * Set only by the connection callbacks in bindToService; null means no service is bound, and
     * every method below tests it before use.
     */
    static IMusicService service;
    private static final Random RANDOM = new Random();

    /** Proof of a binding, kept by the screen that bound. */
    public static final class ServiceToken {
        final ContextWrapper context;

        ServiceToken(ContextWrapper context) {
            this.context = context;
        }
    }

    private PlaybackHelper() {
    }

    /** Starts the service and binds the activity to it; the callback hears the connection. */
    public static ServiceToken bindToService(Activity activity, final ServiceConnection callback,
            Intent intent) {
        // The service is started as well as bound, so under Android's rules it keeps running when
        // the binding ends, until it is stopped.
        Intent serviceIntent = new Intent(activity, MusicService.class);
        activity.startService(serviceIntent);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // asInterface yields null for a binder that is not a ServiceStub, and then every
                // helper call stays a no-op.
                service = IMusicService.ServiceStub.asInterface(binder);
                if (callback != null) {
                    callback.onServiceConnected(name, binder);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The caller's callback runs before the field is cleared, so it can still query
                // the service while handling the loss.
                if (callback != null) {
                    callback.onServiceDisconnected(name);
                }
                service = null;
            }
        };
        // A false result means the system could not bind; null is returned and no token exists to
        // keep.
        if (activity.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
            return new ServiceToken(activity);
        }
        return null;
    }

    /**
     * Plays or queues ids. Mode 0 plays from position, 1 plays them next, 2 adds them to the end,
     * 3 shuffles them.
     */
    public static void playList(long[] ids, int mode, int position) {
        // Returning on an empty list also keeps nextInt from receiving 0, where it throws, and
        // keeps the clamp below from reaching -1.
        if (service == null || ids == null || ids.length == 0) {
            return;
        }
        switch (mode) {
            case 1:
                service.enqueue(ids, IMusicService.NEXT);
                break;
            case 2:
                service.enqueue(ids, IMusicService.LAST);
                break;
            case 3:
                // Shuffle is switched on (mode 1) before opening, and play starts at a random
                // index from 0 to length - 1.
                service.setShuffleMode(1);
                service.open(ids, RANDOM.nextInt(ids.length));
                break;
            // Mode 0 and any unknown mode land here; position is clamped into the list, so with 3
            // ids position 7 plays index 2 and -5 plays index 0.
            default:
                service.open(ids, Math.max(0, Math.min(position, ids.length - 1)));
                break;
        }
    }

    public static void addToQueue(Context context, long[] ids) {
        // Mode 2 appends at the end of the queue; the position argument plays no part in that
        // mode.
        playList(ids, 2, 0);
    }

    public static long[] getQueue() {
        return service != null ? service.getQueue() : new long[0];
    }

    public static int getQueueSize() {
        // Fetches the whole queue to count it, so the result is 0 while unbound.
        return getQueue().length;
    }

    public static int getQueuePosition() {
        // -1 while unbound, a value no real queue index can take.
        return service != null ? service.getQueuePosition() : -1;
    }

    public static void setQueuePosition(int position) {
        if (service != null) {
            service.setQueuePosition(position);
        }
    }

    public static int moveQueueItem(int from, int to) {
        // -1 while unbound, since no move took place.
        return service != null ? service.moveQueueItem(from, to) : -1;
    }

    public static void removeQueueItem(int position) {
        if (service != null) {
            service.removeQueueItem(position);
        }
    }

    public static void clearQueue() {
        if (service != null) {
            service.clearQueue();
        }
    }

    public static boolean isPlaying() {
        return service != null && service.isPlaying();
    }

    public static void playOrPause() {
        if (service != null) {
            if (service.isPlaying()) {
                service.pause();
            } else {
                service.play();
            }
        }
    }

    public static void play() {
        if (service != null) {
            service.play();
        }
    }

    public static void stop() {
        if (service != null) {
            service.stop();
        }
    }

    public static void next() {
        if (service != null) {
            service.next();
        }
    }

    public static void previous() {
        if (service != null) {
            service.prev();
        }
    }

    /** The position of the playing track in ms, -1 when none. */
    public static int getPosition() {
        return service != null ? (int) service.position() : -1;
    }

    /** The length of the playing track in ms, 0 when unknown. */
    public static int getDuration() {
        // Defaults to 0 while unbound, not -1 as getPosition does.
        return service != null ? (int) service.duration() : 0;
    }

    public static void seek(int position) {
        if (service != null) {
            // The int widens to the service's long parameter.
            service.seek(position);
        }
    }

    public static long getAudioId() {
        return service != null ? service.getAudioId() : -1;
    }

    public static long getAlbumId() {
        return service != null ? service.getAlbumId() : -1;
    }

    public static long getArtistId() {
        return service != null ? service.getArtistId() : -1;
    }

    public static String getTrackName() {
        // The name and path getters return null while unbound, so callers must handle a missing
        // value.
        return service != null ? service.getTrackName() : null;
    }

    public static String getArtistName() {
        return service != null ? service.getArtistName() : null;
    }

    public static String getAlbumName() {
        return service != null ? service.getAlbumName() : null;
    }

    public static String getPath() {
        return service != null ? service.getPath() : null;
    }

    public static int getTrackNumber() {
        return service != null ? service.getTrackNumber() : 0;
    }

    public static int getShuffleMode() {
        return service != null ? service.getShuffleMode() : 0;
    }

    public static void toggleShuffle() {
        if (service != null) {
            // Mode 0 becomes 1 and any other value becomes 0, so an unexpected mode resets to off.
            service.setShuffleMode(service.getShuffleMode() == 0 ? 1 : 0);
        }
    }

    public static int getRepeatMode() {
        return service != null ? service.getRepeatMode() : 0;
    }

    /** Repeat none, then all, then one, then none again. */
    public static void cycleRepeatMode() {
        if (service != null) {
            // Steps 0, 1, 2 and wraps: from 2, (2 + 1) % 3 is 0.
            service.setRepeatMode((service.getRepeatMode() + 1) % 3);
        }
    }

    public static float getVolume() {
        // Full volume, 1, is reported while unbound.
        return service != null ? service.getVolume() : 1f;
    }

    public static void setVolume(float volume) {
        if (service != null) {
            service.setVolume(volume);
        }
    }

    public static boolean isFavorite() {
        return service != null && service.isFavorite();
    }

    public static void toggleFavorite() {
        if (service != null) {
            service.toggleFavorite();
        }
    }

    public static float getRating() {
        return service != null ? service.getRating() : 0f;
    }

    public static void setRating(float rating) {
        if (service != null) {
            service.setRating(rating);
        }
    }

    public static void setSleepTimer(int minutes) {
        if (service != null) {
            service.setSleepTimer(minutes);
        }
    }

    public static void setEqualizerPreset(long presetId) {
        if (service != null) {
            service.setEqualizerPreset(presetId);
        }
    }

    /**
     * The three overloads box the value into the Object parameter of the service's single
     * setPreference, so the service receives a Boolean, Integer or String.
     */
    public static void setPreference(String key, boolean value) {
        if (service != null) {
            service.setPreference(key, value);
        }
    }

    public static void setPreference(String key, int value) {
        if (service != null) {
            service.setPreference(key, value);
        }
    }

    public static void setPreference(String key, String value) {
        if (service != null) {
            service.setPreference(key, value);
        }
    }
}
