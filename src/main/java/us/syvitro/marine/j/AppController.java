/*
 * The app's advertising glue. No ad service is rebuilt here: no ad is loaded or shown, "free apps"
 * opens the developer's page in the store, and back always leaves the app directly.
 */
package us.syvitro.marine.j;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import mobilevalley.mp3player.mp3cutter.ringtonemaker.R;
import us.syvitro.marine.helpers.ActivityLauncher;

public final class AppController {

    /**
     * The one instance, created when the class loads; getInstance always returns it.
     */
    private static final AppController INSTANCE = new AppController();

    private AppController() {
    }

    public static AppController getInstance() {
        return INSTANCE;
    }

    /**
     * Both init and release have empty bodies, so calling them in any order has no effect.
     */
    public void init(Activity activity) {
    }

    public void release() {
    }

    /** Opens the developer's apps in the store. */
    public void showFreeApps(Activity activity) {
        // The store search is built from the R.string.dev_name resource; without a store app, a
        // no_app_found toast shows instead of a crash.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://search?q=pub:" + activity.getString(R.string.dev_name)));
        ActivityLauncher.startActivitySafely(activity, intent, R.string.no_app_found);
    }

    /** Called when the main screen shows another page; no ad is shown between pages here. */
    public void onScreenChanged(Activity activity) {
    }

    /**
     * A constant true, in line with handleBackPressed, which never consumes back.
     */
    public boolean shouldExitDirectly() {
        return true;
    }

    /** Would show an ad before leaving; returns false so back leaves. */
    public boolean handleBackPressed(Activity activity) {
        return false;
    }
}
