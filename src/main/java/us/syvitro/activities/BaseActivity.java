/*
 * Common parent of the app's activities; it declares the refresh contract that
 * BaseMusicServiceActivity drives from preference changes and onResume.
 */
package us.syvitro.activities;

import android.support.v7.app.AppCompatActivity;

/**
 * The root of the app's screens.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * A screen that shows the player: a settings change made while it is not in front marks a
     * refresh as pending, and the refresh runs when the screen resumes.
     */
    public interface PlayerRefreshListener {
        void refreshPlayerState();

        void markRefreshPending();
    }
}
