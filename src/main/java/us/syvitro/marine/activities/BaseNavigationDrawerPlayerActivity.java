/*
 * Keeps the activity's navigation drawer fragment and passes drawer queries and close requests to
 * it, treating a missing fragment as a closed drawer. setUpNavigationDrawer must run first, since
 * it finds the fragment in the layout and configures it.
 */
package us.syvitro.marine.activities;

import android.support.v4.widget.DrawerLayout;

import mobilevalley.mp3player.mp3cutter.ringtonemaker.R;
import us.syvitro.marine.fragments.NavigationDrawerFragment;

public abstract class BaseNavigationDrawerPlayerActivity extends PlayQueueActivity {

    protected NavigationDrawerFragment mNavigationDrawerFragment;

    @Override
    public final boolean isNavigationDrawerOpen(){
        // Before setup the field is null, so this reports closed.
        return mNavigationDrawerFragment != null && mNavigationDrawerFragment.isDrawerOpen();
    }

    @Override
    protected final void closeNavigationDrawer() {
        if (mNavigationDrawerFragment != null){
            mNavigationDrawerFragment.closeDrawer();
        }
    }

    @Override
    public final void setUpNavigationDrawer(int[] sections, String[] sectionTitles) {
        // The layout must already contain this fragment before setup runs.
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // Set up the drawer.
        mNavigationDrawerFragment.setUp(
                (DrawerLayout) findViewById(R.id.drawer_layout), sections,
                sectionTitles);
        // Exposes the same fragment through the inherited navDrawer field.
        navDrawer = mNavigationDrawerFragment;
    }


}
