/*
 * Hosts the app's main screen: it picks a dark or light layout, shows the home fragment, builds
 * the navigation drawer and sliding player panel, and routes each drawer position to a fragment,
 * an activity or an outside intent. A local broadcast receiver, registered in onCreate and
 * unregistered in onDestroy, reacts to theme and accent color changes. On those changes it saves
 * the new colors, recolors the activity chrome and tells the fragment in the container to refresh.
 * Batch lifecycle calls are forwarded from onStart, onStop, onDestroy and onNewIntent.
 * AppController is initialized on create and released on destroy or on a direct exit.
 */
package us.syvitro.marine.activities;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.batch.android.Batch;
import com.batch.android.BatchUnlockListener;
import com.batch.android.Offer;

import mobilevalley.mp3player.mp3cutter.ringtonemaker.R;

import us.syvitro.AppMessages;
import us.syvitro.PromoDialogs;
import us.syvitro.RateHelper;
import us.syvitro.activities.BaseActivity;
import us.syvitro.utils.DialogHelper;
import us.syvitro.utils.FragmentHelper;
import us.syvitro.utils.MusicUtils;
import us.syvitro.m.StoreHelper;
import us.syvitro.utils.ToastHelper;
import us.syvitro.marine.artwork.ArtworkManager;
import us.syvitro.marine.fragments.HomeFragment;
import us.syvitro.marine.fragments.NowPlayingFragment;
import us.syvitro.marine.fragments.ThemeAwareFragment;
import us.syvitro.marine.helpers.ActivityLauncher;
import us.syvitro.marine.j.AppController;
import us.syvitro.marine.helpers.PlaybackHelper;
import us.syvitro.marine.j.ProChecker;

/**
 * Implements BatchUnlockListener so onStart can register it with Batch, and PlayerRefreshListener
 * so the base activity can ask it to refresh the player or mark a refresh as pending.
 */
public class MainActivity extends BaseNavigationDrawerPlayerActivity implements
        BatchUnlockListener, BaseActivity.PlayerRefreshListener {
	
    /**
     * Created in onCreate and kept in this field so onDestroy can unregister the same instance
     * from the LocalBroadcastManager.
     */
    private ThemeColorReceiver themeReceiver;
    
    @Override
  public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The theme is checked before anything is inflated, because the layout is fixed once
        // setContentView runs. Both layouts are expected to contain the dummy and container ids
        // used later in this class.
        if (isDarkTheme()) {
            setContentView(R.layout.activity_main_dark);
        } else {
            setContentView(R.layout.activity_main);
        }

        // Registers this activity as a shared-preference change listener, so the inherited
        // callback runs whenever a preference changes.
        MusicUtils.getInstance(this).getPreferences()
                .registerOnSharedPreferenceChangeListener(this);

        // AppController is set up before views and fragments exist, so later calls such as
        // onScreenChanged, shouldExitDirectly and handleBackPressed find it initialized. onDestroy
        // releases it.
        AppController.getInstance().init(this);
        
        bindViews();
        // The home fragment is placed unconditionally, even when the activity is recreated with a
        // saved state.
        FragmentHelper.showFragment(this, new HomeFragment());
        setDummyView(findViewById(R.id.dummy));
        initDrawer();
        // Thirteen icons are passed alongside the drawer_array titles, and onDrawerItemSelected
        // handles positions 1 to 13. Reordering either list changes which action an entry
        // triggers.
        setUpNavigationDrawer(new int[] {
               R.drawable.ic_headset_white_24dp,
               R.drawable.ic_drawer_library,
                R.drawable.ic_audiotrack_white_24dp,
                R.drawable.ic_lock_white_24dp,
                R.drawable.ic_card_giftcard_white_24dp,
                R.drawable.ic_settings_light, R.drawable.equalizer_light,
                R.drawable.ic_headset_white_24dp,
                R.drawable.ic_timer_white, R.drawable.ic_share_white,
                R.drawable.ic_menu_star, R.drawable.ic_feedback_white_24dp,
                R.drawable.ic_menu_help },
                getResources().getStringArray(R.array.drawer_array));
        bindSlidingPanel();
        // Hardware volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The boolean extra "notify" defaults to false when absent. When it is true, the base
        // class is asked to expand the player panel once it is ready.
        expandPanelWhenReady(getIntent().getBooleanExtra("notify", false));
        
        new PresetLoaderTask().execute();
        
        // One filter covers both the theme and accent actions, and the receiver branches on the
        // action string. Because it is registered with LocalBroadcastManager, only broadcasts sent
        // through that manager within this process reach it.
        themeReceiver = new ThemeColorReceiver();
        IntentFilter themeFilter = new IntentFilter(
                "theme_color_changed");
        themeFilter.addAction("accent_color_changed");
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(themeReceiver, themeFilter);
          
        // Pro status only chooses which promo dialog helper is used. Both branches pass the same
        // message and the same kind of callback.
        if (ProChecker.isPro(this)) {
        	PromoDialogs.showForPro(this, "Download our New App Locker App,Makes Locking Apps and Hiding Files a Simple and Beautiful Experience", new DialogHelper.ActionCallback() {
                @Override
                public final void onAction(DialogAction action) {
                    switch (action.ordinal()) {
                        case 0:
                           
                            break;
                    }
                }
            });
		} else {
			PromoDialogs.show(this, "Download our New App Locker App,Makes Locking Apps and Hiding Files a Simple and Beautiful Experience", new DialogHelper.ActionCallback() {
				@Override
				public final void onAction(DialogAction action) {
					switch (action.ordinal()) {
						case 0:
						
							break;
					}
				}
		 });
		}
    
    }
    
    
   
    
    /**
     * Overrides the base class's hook for the app's icon resource.
     */
    @Override
  public final int getAppIconResource() {
        return R.drawable.ic_launcher_music_player;
    }
   

    
    /**
     * Runs on the main thread for local broadcasts. Theme changes recolor the activity first and
     * then the container fragment. Accent changes save the accent color and its position, update
     * the artwork manager, broadcast player.refresh and then push the color to the fragment.
     */
    private final class ThemeColorReceiver extends
            BroadcastReceiver {
        @Override
        public final void onReceive(Context context,
                Intent intent) {
            String action = intent.getAction();
            Fragment fragment;
            if ("theme_color_changed".equals(action)) {
                // A missing color extra falls back to Color.RED instead of failing.
                final int newColor = intent.getIntExtra(
                        "color", Color.RED);
                // applyThemeColor runs before the fragment refresh, so the theme color has already
                // been reloaded and saved when the fragment redraws.
                applyThemeColor(newColor);
                
                fragment = getSupportFragmentManager()
                        .findFragmentById(R.id.container);
                // Only the fragment currently in the container is refreshed, and any other
                // fragment type is left unchanged. NowPlayingFragment is checked second, so a
                // fragment that is also a ThemeAwareFragment gets refreshThemeColor instead.
                if (fragment != null) {
                    if (fragment instanceof ThemeAwareFragment) {
                        ((ThemeAwareFragment) fragment)
                                .refreshThemeColor();
                    } else if (fragment instanceof NowPlayingFragment) {
                        ((NowPlayingFragment) fragment).refreshColors();
                    }
                }
            } else if ("accent_color_changed".equals(action)) {
                final int newColor = intent.getIntExtra(
                        "color", Color.RED);
                // reloadAccentColor runs before the MusicUtils reads below, which supply the
                // accent value and position that PlaybackHelper saves.
                reloadAccentColor();
                PlaybackHelper.setPreference("accent_color",
                        MusicUtils.getInstance(MainActivity.this)
                                .getAccentColor());
                PlaybackHelper.setPreference("accent_color_position",
                        MusicUtils.getInstance(MainActivity.this)
                                .getAccentColorPosition());
                // The artwork manager gets the raw extra, while the saved preference comes from
                // MusicUtils. If the extra was missing, the artwork manager receives the red
                // default regardless of the saved accent.
                ArtworkManager.getInstance(MainActivity.this).updateAccentColor(newColor);
                // player.refresh is sent with the global sendBroadcast, not LocalBroadcastManager,
                // so receivers registered only with the local manager never see it.
                sendBroadcast(new Intent(
                        "player.refresh"));
                fragment = getSupportFragmentManager()
                        .findFragmentById(R.id.container);
                if (fragment != null) {
                    if (fragment instanceof ThemeAwareFragment) {
                        ((ThemeAwareFragment) fragment).setAccentColor(newColor);
                    } else if (fragment instanceof NowPlayingFragment) {
                        ((NowPlayingFragment) fragment).refreshColors();
                    }
                }
            }
        }
    }

    
    
    /**
     * Automatic offers redeemed through Batch trigger no action in this activity.
     */
    @Override
    public void onRedeemAutomaticOffer(Offer offer) {
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
        // The unlock listener is registered on every start, before Batch.onStart. onStop pairs
        // with this by calling Batch.onStop before the super call.
        Batch.Unlock.setUnlockListener(this);
        Batch.onStart(this);
    }
    
    @Override
    protected void onStop() {
        Batch.onStop(this);
        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
        // Releases the controller and unregisters the receiver before super.onDestroy. The
        // receiver field is set on every onCreate, so it is non-null here.
        Batch.onDestroy(this);
        AppController.getInstance().release();
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(themeReceiver);
        super.onDestroy();
    }
    
    @Override
    public void onNewIntent(Intent intent) {
        // Batch sees the new intent before the base class handles it.
        Batch.onNewIntent(this, intent);
        super.onNewIntent(intent);
        expandPanelWhenReady(getIntent()
                .getBooleanExtra("notify", false));
    }
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the freeapp item is handled here. Any other id goes to the base class, which
        // decides the return value.
        switch (item.getItemId()) {
            
                case R.id.freeapp: {
                AppController.getInstance().showFreeApps(this);
                return true;
                }
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
  public final void onDrawerItemSelected(int position) {
        // Positions start at 1. Position 0 and anything above 13 match no case and do nothing.
        switch (position) {
            case 1: // now playing...
                // With an empty queue the panel stays closed and a long toast explains why. A
                // hidden panel is shown before it is expanded. An already expanded panel, or a
                // null sliding layout, leads to no change.
                if (PlaybackHelper.getQueueSize() > 0) {
                    if (slidingLayout != null)
                        if (!slidingLayout
                                .isPanelExpanded()) {
                            if (slidingLayout
                                    .isPanelHidden())
                                showPanel();
                            slidingLayout
                                    .expandPanel();
                        }
                } else {
                    ToastHelper
                            .show(this,
                                    R.string.nothing_is_playing_or_queued_play_songs_to_see_this,
                                    Toast.LENGTH_LONG);
                }

                break;
            case 2:
                FragmentHelper.showFragment(this, new HomeFragment());
                break;
            case 3:
                // Unlike the home entry, this entry also reports a screen change to AppController.
                FragmentHelper.showFragment(this, new NowPlayingFragment());
                AppController.getInstance().onScreenChanged(this);
                break;
            
		    case 4: {
			// Launch the app locker if installed, otherwise open its store page
			PackageManager pm = this.getPackageManager();
			Intent launchIntent;
			
			// getPackageInfo decides whether the package is installed. NameNotFoundException means
			// it is missing and leads to the store page. If it is installed but has no launch
			// intent, an intent whose action is the package name is tried. A failed launch only
			// shows a short toast.
			try {
			    pm.getPackageInfo("com.tools.applock", PackageManager.GET_ACTIVITIES);
			    launchIntent = this.getPackageManager().getLaunchIntentForPackage("com.tools.applock");
				try {
				    if (launchIntent != null) {
						startActivity(launchIntent);
				    } else
						startActivity(new Intent("com.tools.applock"));
				} catch (ActivityNotFoundException e) {
					Toast.makeText(MainActivity.this, AppMessages.Errors.appNotFound, Toast.LENGTH_SHORT).show();
				}
			} 
			catch (PackageManager.NameNotFoundException e) {
			    StoreHelper.openStorePage(this, "com.tools.applock");
			}
		    
			break;
		}
           
		    case 5:
		    // This is the same action as the freeapp options-menu item.
		    AppController.getInstance().showFreeApps(this);
		    break;
		    
		    
            case 6:
                // Settings and the equalizer both open through ActivityLauncher with the
                // no_app_found message, and each reports a screen change to AppController
                // afterwards.
                ActivityLauncher.startActivitySafely(this,
                        new Intent(this,
                                SettingsActivity.class),
                        R.string.no_app_found);
                AppController.getInstance().onScreenChanged(this);
                break;
            case 7:
                ActivityLauncher.startActivitySafely(
                        this,
                        new Intent(this,
                                EqualizerActivity.class),
                        R.string.no_app_found);
                AppController.getInstance().onScreenChanged(this);
                break;
            case 8:
                if (MusicUtils.getInstance(MainActivity.this)
                        .isPremium()) {
                    Toast.makeText(this,
                            R.string.appturbo_popup,
                            Toast.LENGTH_LONG)
                            .show();
                } else {
                    Intent intent = new Intent(
                            Intent.ACTION_VIEW);
                    intent.setData(Uri
                            .parse("market://details?id="
                                    + getString(R.string.pro_package_name)));
                    ActivityLauncher
                            .startActivitySafely(this,
                                    intent,
                                    R.string.no_app_found);
                }
                break;
            case 9:
                showSleepTimer();
                break;
            case 10: // Share
                final String packName = getPackageName();
                final String text = "Recommend you download this app named "
                        + getApplicationInfo()
                                .loadLabel(
                                        getPackageManager())
                                .toString()
                        + " from link:https://play.google.com/store/apps/details?id="
                        + packName
                        + " or Google play link:market://details?id="
                        + packName;
              
                Intent shareIntent = new Intent(
                        Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(
                        Intent.EXTRA_TEXT, text);
                ActivityLauncher
                        .startActivitySafely(this,
                                Intent.createChooser(
                                        shareIntent,
                                        getResources()
                                                .getString(
                                                        R.string.share_via)),
                                R.string.no_app_found);
                break;
            case 11: // Rate this app
                RateHelper
                        .showRateDialog(this,
                                getString(R.string.dev_email));
                break;
            
            case 12: // Feedback
                // Builds a text/html send addressed to the dev_email resource with a fixed
                // subject. FLAG_ACTIVITY_NEW_TASK is set on the inner intent, which is then
                // wrapped in a chooser.
                Intent intent = new Intent(
                        android.content.Intent.ACTION_SEND);
                intent.putExtra(
                        android.content.Intent.EXTRA_EMAIL,
                        new String[] { getString(R.string.dev_email) });
                intent.putExtra(
                        android.content.Intent.EXTRA_SUBJECT,
                        "Feedback for");
                intent.setType("text/html");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(intent,
                        "Send mail"));
                break;
            case 13: // Excluded paths
                Intent excludedPathsIntent = new Intent(MainActivity.this,
                        ExcludedPathActivity.class);
                // ExcludedPathActivity receives 2 in its "type" extra, and that activity decides
                // what the value selects.
                excludedPathsIntent.putExtra("type", 2);
                ActivityLauncher.startActivitySafely(MainActivity.this,
                        excludedPathsIntent, R.string.no_app_found);
                break;
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
	/**
	 * Reloads the theme color, then saves the color and its position from MusicUtils. It then
	 * recolors the toolbar, drawer and panel with newColor and broadcasts player.refresh so other
	 * components redraw.
	 */
	public final void applyThemeColor(final int newColor) {
        reloadThemeColor();
        PlaybackHelper.setPreference("theme_color_new", MusicUtils.getInstance(this)
                .getThemeColor());
        PlaybackHelper.setPreference("theme_color_position",
                MusicUtils.getInstance(this).getThemeColorPosition());
        setToolbarColor(newColor);
        refreshNavigationDrawer();
        refreshToolbar();
        setPanelColor(newColor);
        sendBroadcast(new Intent("player.refresh"));
    }
    
    
    

    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Song info is refreshed on every resume, so the screen reflects playback that changed
        // while the activity was paused.
        updateSongInfo();
    }
    
    @Override
    public final void refreshPlayerState() {
        // Asks the music service to refresh through a global broadcast, then updates the visible
        // song info right away without waiting for a reply.
        sendBroadcast(new Intent("MusicService.REFRESH"));
        updateSongInfo();
    }
    
    @Override
    public void onBackPressed() {
        // Back presses are handled in priority order: collapse an expanded or anchored panel, then
        // close an open drawer, then exit directly if AppController says so (releasing it first).
        // Next AppController may consume the press, and only if it does not does the activity
        // finish.
        if (slidingLayout != null
                && (slidingLayout.isPanelExpanded() || slidingLayout
                        .isPanelAnchored())) {
            slidingLayout.collapsePanel();
        } else if (isNavigationDrawerOpen()) {
            closeNavigationDrawer();
        } else if (AppController.getInstance().shouldExitDirectly()) {
            AppController.getInstance().release();
            finish();
        } else if (AppController.getInstance().handleBackPressed(MainActivity.this)) {

        } else {
            finish();
        }
    }
    
    @Override
	public final void markRefreshPending() {
        // Only sets the inherited refreshPending flag. Nothing in this class clears it.
        refreshPending = true;
    }
    
}
