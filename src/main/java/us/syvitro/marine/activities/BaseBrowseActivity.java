/*
 * Decides once in onCreate whether the action bar overlays a header. It then keeps one
 * ColorDrawable as the bar's background, so setToolbarAlpha can fade it without replacing it.
 */
package us.syvitro.marine.activities;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;

import us.syvitro.utils.ThemeManager;

/**
 * The base of the album and track lists: an action bar with Up. Over a list with a header (every
 * track list, and one artist's albums) the bar lies over the header's art and fades in as the
 * header scrolls away; over a list without one it stays opaque.
 */
public abstract class BaseBrowseActivity extends PlayQueueActivity {

    private ColorDrawable actionBarBackground;
    private boolean overHeader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // True for every subclass except BrowseAlbumActivity, which overlays only when given an
        // artist_id above 0, as openArtist supplies.
        overHeader = !(this instanceof BrowseAlbumActivity)
                || getIntent().getLongExtra("artist_id", -1) > 0;
        if (overHeader) {
            // The overlay feature must be requested before the content view exists, so this runs
            // before super.onCreate.
            supportRequestWindowFeature(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR_OVERLAY);
        }
        super.onCreate(savedInstanceState);
    }

    /** Shows Up on the action bar. */
    protected void initActionBar() {
        setupActionBar(getSupportActionBar());
    }

    /** The action bar shows Up; over a header its background starts transparent. */
    protected void setupActionBar(ActionBar actionBar) {
        if (actionBar == null) {
            return;
        }
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBarBackground = new ColorDrawable(ThemeManager.getInstance().getPrimaryColor());
        actionBarBackground.setAlpha(overHeader ? 0 : 255);
        actionBar.setBackgroundDrawable(actionBarBackground);
    }

    /** The opacity of the action bar's background over a header, 0 to 255. */
    protected void setToolbarAlpha(int alpha) {
        if (actionBarBackground != null && overHeader) {
            // Clamped to the drawable's range: 300 becomes 255 and -20 becomes 0. Before
            // setupActionBar, or without a header, nothing changes.
            actionBarBackground.setAlpha(Math.max(0, Math.min(alpha, 255)));
        }
    }
}
