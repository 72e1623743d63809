/*
 * Stands in for the device that starts the app (Android's launcher, media provider and service
 * binding): fills the MediaStore stand-in, makes MusicService bindable, opens a screen, performs
 * menu items, then prints what is on screen and saves a screenshot. Host side only.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.tracks=file]
 *      [-Dstart.activity=Name] [-Dstart.extras=k=v,k:int=3] [-Dstart.menu=id,id] [-Dstart.out=png]
 */
package us.syvitro.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-xhdpi", shadows = SearchManagerStandIn.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static final String SERVICE = "us.syvitro.marine.service.MusicService";
    public static final String MAIN = "us.syvitro.marine.activities.MainActivity";

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        setUpHost(app, new File(prop("start.tracks", MediaStoreStandIn.SAMPLE)));
        Class<? extends Activity> cls = activityClass(app, prop("start.activity", MAIN));
        Intent intent = new Intent(app, cls);
        putExtras(intent, prop("start.extras", ""));
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        for (String name : prop("start.menu", "").split(",")) {
            if (!name.trim().isEmpty()) {
                int id = app.getResources().getIdentifier(name.trim(), "id",
                        app.getPackageName());
                System.out.println("menu " + name + ": " + (id != 0
                        && shadowOf(activity).clickMenuItem(id)));
                idle();
            }
        }
        System.out.println("activity: " + activity.getClass().getName()
                + (activity.isFinishing() ? " (finishing)" : ""));
        System.out.println("title: " + activity.getTitle());
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + next + " " + next.getExtras());
        }
        printTexts(activity.getWindow().getDecorView(), "");
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            printTexts(dialog.getWindow().getDecorView(), "  ");
        }
        File out = new File(prop("start.out", "target/start.png"));
        screenshot(activity.getWindow().getDecorView(), out);
        System.out.println("screenshot: " + out.getAbsolutePath());
        if (dialog != null && dialog.isShowing()) {
            out = new File(out.getPath().replaceFirst("(\\.png)?$", "-dialog.png"));
            screenshot(dialog.getWindow().getDecorView(), out);
            System.out.println("dialog screenshot: " + out.getAbsolutePath());
        }
    }

    /**
     * The host's part before a screen opens: a MediaStore stand-in filled from the track list,
     * MusicService bindable, and the notification permission given. Returns the service.
     */
    public static Service setUpHost(Application app, File tracks) throws Exception {
        // The user has allowed the playing notification (Android 13 asks for it); the
        // foreground-service permission of the manifest is granted at install, as on a device.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS",
                "android.permission.FOREGROUND_SERVICE");
        MediaStoreStandIn.install();
        System.out.println("tracks: " + MediaStoreStandIn.load(app, tracks));
        return bindMusicService(app);
    }

    /**
     * Builds MusicService and registers its binder, so that bindService from the app connects
     * to it as on a device. Returns the service.
     */
    @SuppressWarnings("unchecked")
    public static Service bindMusicService(Application app) throws ClassNotFoundException {
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(SERVICE);
        Intent intent = new Intent(app, cls);
        // On a device the service is created only when the app first binds to it. Here it is built
        // and its onCreate runs before any screen opens, and the one binder returned for this
        // intent answers every later bind to the component.
        Service service = Robolectric.buildService(cls, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls),
                service.onBind(intent));
        return service;
    }

    /**
     * Lets the main looper and the AsyncTask pools (the framework's and the support library's
     * loaders') run until nothing is left to do now; the clock moves on 50 ms a round.
     */
    public static void idle() throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        List<ThreadPoolExecutor> pools = new ArrayList<>();
        pools.add((ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR);
        try {
            Field f = Class.forName("android.support.v4.content.ModernAsyncTask")
                    .getDeclaredField("THREAD_POOL_EXECUTOR");
            f.setAccessible(true);
            Executor e = (Executor) f.get(null);
            if (e instanceof ThreadPoolExecutor) {
                pools.add((ThreadPoolExecutor) e);
            }
        } catch (ReflectiveOperationException absent) {
            // no support loaders on the class path
        }
        int quiet = 0;
        // Unlike a device, where time passes on its own, the main looper's clock moves only here,
        // 50 ms a round. After three quiet rounds in a row the loop ends, so a message posted for
        // later than the clock has reached never runs. After 200 rounds, which is 10 s of looper
        // time, the loop stops even if work remains.
        for (int round = 0; round < 200 && quiet < 3; round++) {
            main.idleFor(Duration.ofMillis(50));
            // A task just handed to a pool may not show as active until its thread runs: each
            // round gives the threads a moment of real time before they are counted.
            Thread.sleep(quiet == 2 ? 20 : 5);
            boolean busy = false;
            for (ThreadPoolExecutor pool : pools) {
                busy |= pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            }
            quiet = busy || !main.isIdle() ? 0 : quiet + 1;
        }
    }

    /** An activity of the manifest, by full or simple class name. */
    @SuppressWarnings("unchecked")
    public static Class<? extends Activity> activityClass(Application app, String name)
            throws Exception {
        for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_ACTIVITIES).activities) {
            if (info.name.equals(name) || info.name.endsWith("." + name)) {
                return (Class<? extends Activity>) Class.forName(info.name);
            }
        }
        throw new IllegalArgumentException("No activity " + name + " in the manifest");
    }

    /**
     * Extras as key=value,key2=value2: a number is a long, else a String; key:int=3 gives an
     * int, key:boolean=true a boolean.
     */
    public static void putExtras(Intent intent, String extras) {
        for (String pair : extras.split(",")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String key = pair.substring(0, eq).trim();
            String value = pair.substring(eq + 1);
            if (key.endsWith(":int")) {
                intent.putExtra(key.substring(0, key.length() - 4), Integer.parseInt(value));
            } else if (key.endsWith(":boolean")) {
                intent.putExtra(key.substring(0, key.length() - 8), Boolean.parseBoolean(value));
            } else if (value.matches("-?\\d+")) {
                intent.putExtra(key, Long.parseLong(value));
            } else {
                intent.putExtra(key, value);
            }
        }
    }

    /** Every shown TextView's text under the view, one a line, indented by depth. */
    public static void printTexts(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent + " ");
            }
        }
    }

    /** Draws a window's decor view (laid out at 1080x1920 if it has no size yet) to a PNG. */
    public static void screenshot(View decor, File out) throws Exception {
        // On a device the window gives the decor view its size. A view that never got a size is
        // laid out here at a fixed 1080x1920 instead.
        if (decor.getWidth() == 0 || decor.getHeight() == 0) {
            decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 1080, 1920);
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = out.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        OutputStream stream = new FileOutputStream(out);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        } finally {
            stream.close();
        }
    }

    private static String prop(String key, String fallback) {
        String value = System.getProperty(key);
        return value == null || value.isEmpty() || value.startsWith("${") ? fallback : value;
    }
}
