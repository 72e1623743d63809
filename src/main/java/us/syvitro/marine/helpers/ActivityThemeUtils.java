/*
 * Applies colours from the shared ThemeManager to a view or an action bar; applyTheme reloads the
 * manager for the activity before it reads the primary colour.
 */
package us.syvitro.marine.helpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.view.View;

import us.syvitro.utils.ThemeManager;

/**
 * Colours views and bars with the theme colours.
 */
public final class ActivityThemeUtils {

    private ActivityThemeUtils() {
    }

    public static void applyBackground(Context context, View view, int color) {
        // A null view is skipped, so nothing is coloured and nothing throws.
        if (view != null) {
            view.setBackgroundColor(color);
        }
    }

    /** Gives the action bar (when one is given) the primary colour. The view keeps its own. */
    public static void applyTheme(Activity activity, ActionBar actionBar, View view) {
        ThemeManager.getInstance().reload(activity);
        // Without an action bar the reload above still happens, but nothing is coloured.
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().getPrimaryColor()));
        }
    }
}
