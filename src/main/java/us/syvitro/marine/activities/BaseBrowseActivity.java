package us.syvitro.marine.activities;

import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;

import us.syvitro.utils.ThemeManager;

/**
 * The base of the album and track lists: an action bar with Up that fades in as the list's header
 * scrolls away.
 */
public abstract class BaseBrowseActivity extends PlayQueueActivity {

    private ColorDrawable actionBarBackground;

    /** Shows Up on the action bar. */
    protected void initActionBar() {
        setupActionBar(getSupportActionBar());
    }

    /** The action bar shows Up, and its background starts transparent over the header. */
    protected void setupActionBar(ActionBar actionBar) {
        if (actionBar == null) {
            return;
        }
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBarBackground = new ColorDrawable(ThemeManager.getInstance().getPrimaryColor());
        actionBarBackground.setAlpha(0);
        actionBar.setBackgroundDrawable(actionBarBackground);
    }

    /** The opacity of the action bar's background, 0 to 255. */
    protected void setToolbarAlpha(int alpha) {
        if (actionBarBackground != null) {
            actionBarBackground.setAlpha(Math.max(0, Math.min(alpha, 255)));
        }
    }
}
