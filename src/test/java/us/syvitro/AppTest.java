/*
 * Gives every Robolectric test a fresh host. Before each test it clears the static, non-final,
 * reference fields of the app's singleton holders, then asks Start.setUpHost for the MusicService
 * over the sample library. Subclasses read app and service from these fields and drive screens
 * through launch and idle, which run the main looper and background work until the state settles.
 */
package us.syvitro;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import us.syvitro.host.MediaStoreStandIn;
import us.syvitro.host.SearchManagerStandIn;
import us.syvitro.host.Start;
import us.syvitro.marine.artwork.ArtworkManager;
import us.syvitro.marine.database.EqualizerDb;
import us.syvitro.marine.database.PlaybackStatsDb;
import us.syvitro.marine.helpers.PlaybackHelper;
import us.syvitro.marine.service.MusicService;
import us.syvitro.utils.MusicUtils;

/**
 * The base of the tests: each test gets a new device with the sample tracks in MediaStore and a
 * bindable MusicService, as the start command sets up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = SearchManagerStandIn.class)
public abstract class AppTest {

    /**
     * Set anew by setUpHost before every test, and subclasses rely on both being non-null.
     */
    protected Application app;
    protected MusicService service;

    @Before
    public void setUpHost() throws Exception {
        // The app's singletons outlive a test in the same class loader: drop them, as a new
        // process would.
        for (Class<?> c : new Class<?>[] {PlaybackHelper.class, MusicUtils.class,
                ArtworkManager.class, EqualizerDb.class, PlaybackStatsDb.class}) {
            for (Field f : c.getDeclaredFields()) {
                // Only static, non-final, non-primitive fields are nulled. Final fields can't be
                // set this way and primitive ones can't take null, so a primitive static counter
                // or flag carries over from one test to the next.
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
                        && !f.getType().isPrimitive()) {
                    // setAccessible lets set reach fields that aren't public.
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        app = RuntimeEnvironment.getApplication();
        // Runs after the clearing loop, so whatever the host setup stores in those statics is new
        // for this test. The cast assumes setUpHost hands back the MusicService.
        service = (MusicService) Start.setUpHost(app, new File(MediaStoreStandIn.SAMPLE));
    }

    /** Runs the main looper and the background tasks until nothing is left to do. */
    protected static void idle() {
        try {
            Start.idle();
        } catch (InterruptedException e) {
            // The InterruptedException becomes an AssertionError, so callers need no throws clause
            // and the test fails instead of going on with an unsettled looper.
            throw new AssertionError(e);
        }
    }

    protected <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start, resume and visible. idle() then lets
        // the loads posted during those callbacks finish before the activity is returned.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    protected <T extends Activity> T launch(Class<T> cls) {
        return launch(cls, new Intent(app, cls));
    }
}
