/*
 * Shared base of the player activities. onCreate reloads ThemeManager, picks the light or dark
 * theme from settings and registers a preference listener; on Android 13 and later it also asks
 * for the notification permission. A preference change while the activity is not resumed marks a
 * refresh on screens that implement PlayerRefreshListener, and onResume runs it once. The
 * remaining methods recolour the action, status and navigation bars from ThemeManager and
 * settings, or start other screens and system actions for one track. Deletes and play requests go
 * through PlaybackHelper.
 */
package us.syvitro.marine.activities;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mobilevalley.mp3player.mp3cutter.ringtonemaker.R;
import us.syvitro.activities.BaseActivity;
import us.syvitro.marine.helpers.ActivityLauncher;
import us.syvitro.marine.helpers.PlaybackHelper;
import us.syvitro.marine.service.IMusicService;
import us.syvitro.models.TrackItem;
import us.syvitro.utils.DeviceUtils;
import us.syvitro.utils.FormatUtils;
import us.syvitro.utils.MusicUtils;
import us.syvitro.utils.ThemeManager;

/**
 * The base of the player screens: the theme, the action bar and bar tints, the service fields,
 * and the track actions every screen offers (open album or artist, share, delete, search,
 * details, ringtone, play and queue).
 */
public abstract class BaseMusicServiceActivity extends BaseActivity {

    /**
     * Permission name requested at runtime, and only asked for on API 33 and up.
     */
    static final String NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";

    /**
     * Not assigned in this class; its subclasses, which implement connectToService, own it.
     */
    protected IMusicService service;
    protected PlaybackHelper.ServiceToken serviceToken;
    protected SystemBarTintManager tintManager;
    /**
     * Read and cleared in onResume; this class never sets it to true.
     */
    protected boolean refreshPending;
    /**
     * Last colour passed to setToolbarColor; refreshToolbar darkens it for the status bar.
     */
    private int toolbarColor = ThemeManager.DEFAULT_PRIMARY;
    /**
     * True from onResume to onPause; the preference listener checks it to know whether the screen
     * is in front.
     */
    private boolean resumed;

    /**
     * Kept in a field so that the same instance can be unregistered in onDestroy.
     * SharedPreferences holds listeners only weakly, so an unreferenced one could be collected.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener pendingMarker =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    if (!resumed && BaseMusicServiceActivity.this instanceof PlayerRefreshListener) {
                        ((PlayerRefreshListener) BaseMusicServiceActivity.this).markRefreshPending();
                    }
                }
            };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // ThemeManager is reloaded first, before any bar colour is read from it.
        ThemeManager.getInstance().reload(this);
        // The theme must be set before super.onCreate builds any view.
        setTheme(isDarkTheme() ? R.style.AppTheme_Dark : R.style.AppTheme);
        super.onCreate(savedInstanceState);
        MusicUtils.getInstance(this).getPreferences().registerOnSharedPreferenceChangeListener(pendingMarker);
        // From Android 13 on, the playing notification needs the user's consent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // Asked on every create while the permission is not granted.
            requestPermissions(new String[] {NOTIFICATIONS}, 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (refreshPending && this instanceof PlayerRefreshListener) {
            // Cleared before the call, so one pending mark yields exactly one refresh.
            refreshPending = false;
            ((PlayerRefreshListener) this).refreshPlayerState();
        }
    }

    @Override
    protected void onPause() {
        // Set before super.onPause, so a preference change made during pausing already counts as
        // background.
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        MusicUtils.getInstance(this).getPreferences().unregisterOnSharedPreferenceChangeListener(pendingMarker);
        super.onDestroy();
    }

    public abstract void connectToService();

    /**
     * Both are left to subclasses; nothing in this class calls them.
     */
    public abstract void ensureServiceConnected();

    /** The setting "base_theme": "1" is dark. */
    public boolean isDarkTheme() {
        // Any other value, and the default "0", means the light theme.
        return "1".equals(MusicUtils.getInstance(this).getString("base_theme", "0"));
    }

    /** The window: a translucent status bar where the "tinted_status_bar" setting asks for it. */
    protected void setupContentView() {
        if (DeviceUtils.hasKitKat() && MusicUtils.getInstance(this).getBoolean("tinted_status_bar", false)) {
            // With this flag the content draws under the status bar, which setDummyView makes up
            // for.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /** The action bar in the theme colour. */
    protected void setupToolbar() {
        setToolbarColor(ThemeManager.getInstance().getPrimaryColor());
        refreshToolbar();
    }

    /** The drawer's toggle on the action bar. */
    protected void initDrawer() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    /** The status-bar spacer takes the status bar's height when the status bar is translucent. */
    protected void setDummyView(View dummy) {
        // Reads the window's actual flags, so the spacer grows only when setupContentView added
        // the flag; otherwise it keeps its layout height.
        if (dummy != null && (getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0) {
            ViewGroup.LayoutParams params = dummy.getLayoutParams();
            params.height = DeviceUtils.getStatusBarHeight(this);
            dummy.setLayoutParams(params);
        }
    }

    /** The icon the drawer header shows while nothing plays. */
    public int getAppIconResource() {
        return R.drawable.ic_launcher_music_player;
    }

    public int currentAccentColor() {
        return ThemeManager.getInstance().getAccentColor();
    }

    protected void reloadThemeColor() {
        ThemeManager.getInstance().reload(this);
    }

    protected void reloadAccentColor() {
        // Makes the same call as reloadThemeColor.
        ThemeManager.getInstance().reload(this);
    }

    protected void setToolbarColor(int color) {
        toolbarColor = color;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(color));
        }
    }

    /** Recolours the status bar after the action bar (a darker shade), and the navigation bar. */
    protected void refreshToolbar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            float[] hsv = new float[3];
            Color.colorToHSV(toolbarColor, hsv);
            // Lowering the HSV value by a fifth keeps hue and saturation: 0xFF3F51B5 becomes about
            // 0xFF324191.
            hsv[2] *= 0.8f;
            getWindow().setStatusBarColor(Color.HSVToColor(hsv));
        }
        // Runs on every API level; the navigation bar tint has its own version check.
        updateNavigationBarTint();
    }

    /** The colour of the mini player's background. */
    protected void setPanelColor(int color) {
        View panel = findViewById(R.id.bg);
        // Only when the mini background setting is 1. Otherwise, or when the layout has no bg
        // view, the panel keeps its colour.
        if (panel != null && MusicUtils.getInstance(this).getMiniBackground() == 1) {
            panel.setBackgroundColor(color);
        }
    }

    /** The bars in the theme colour where "tinted_navigation_bar" asks for it. */
    protected void updateNavigationBarTint() {
        if (MusicUtils.getInstance(this).getBoolean("tinted_navigation_bar", false)) {
            tintNavigationBar(ThemeManager.getInstance().getPrimaryColor());
        }
    }

    protected void tintNavigationBar(int color) {
        // Checks the setting again, so a direct call is ignored too while tinting is off; before
        // Lollipop nothing happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && MusicUtils.getInstance(this).getBoolean("tinted_navigation_bar", false)) {
            getWindow().setNavigationBarColor(color);
        }
    }

    protected void applyBaseTheme() {
        ThemeManager.getInstance().reload(this);
    }

    // Track actions

    public void openAlbum(long albumId, String album, String artist) {
        Intent intent = new Intent(this, BrowseTrackActivity.class);
        intent.putExtra("album_id", albumId);
        intent.putExtra("album", album);
        intent.putExtra("artist", artist);
        ActivityLauncher.startActivitySafely(this, intent, R.string.no_app_found);
    }

    public void openArtist(long artistId, String artist) {
        Intent intent = new Intent(this, BrowseAlbumActivity.class);
        // An artist_id above 0 also makes BaseBrowseActivity lay the action bar over a header.
        intent.putExtra("artist_id", artistId);
        intent.putExtra("artist", artist);
        ActivityLauncher.startActivitySafely(this, intent, R.string.no_app_found);
    }

    public void goToAlbum(TrackItem track) {
        openAlbum(track.albumId, track.album, track.artist);
    }

    public void goToArtist(TrackItem track) {
        openArtist(track.artistId, track.artist);
    }

    public void shareTrack(String title, String artist, String path) {
        // Without a path nothing is shared and no chooser opens.
        if (path == null) {
            return;
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("audio/*");
        // A content URI of MediaStore: a file:// URI may not leave the app (FileUriExposedException).
        Cursor c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.DATA + " = ?",
                new String[] {path}, null);
        // The row is found by exact path match; with no row the share carries only the text line.
        if (c != null && c.moveToFirst()) {
            share.putExtra(Intent.EXTRA_STREAM, ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, c.getLong(0)));
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // Closed whether or not a row was found.
        if (c != null) {
            c.close();
        }
        share.putExtra(Intent.EXTRA_TEXT, title + " - " + artist);
        // Wrapped in a chooser so the user picks the target app each time.
        ActivityLauncher.startActivitySafely(this,
                Intent.createChooser(share, getString(R.string.share_via)), R.string.no_app_found);
    }

    public void shareTrack(TrackItem track) {
        shareTrack(track.title, track.artist, track.path);
    }

    /** Web search for the track's title and artist. */
    public void searchTrack(TrackItem track) {
        Intent search = new Intent(Intent.ACTION_WEB_SEARCH);
        search.putExtra(android.app.SearchManager.QUERY, track.title + " " + track.artist);
        ActivityLauncher.startActivitySafely(this, search, R.string.no_app_found);
    }

    public void showTrackDetails(TrackItem track) {
        // Duration goes through FormatUtils; MediaStore reports it in milliseconds.
        new MaterialDialog.Builder(this)
                .title(R.string.details)
                .content("Title: " + track.title + "\nArtist: " + track.artist + "\nAlbum: "
                        + track.album + "\nLength: " + FormatUtils.formatDuration(track.duration)
                        + "\nFile: " + track.path)
                .positiveText(android.R.string.ok)
                .show();
    }

    /** Makes the track the phone's ringtone, after the system lets the app change settings. */
    public void setAsRingtone(Context context, TrackItem track) {
        // From Android 6, writing the ringtone needs the write-settings grant. Without it the user
        // is sent to that settings page and the ringtone is left unchanged, so the action must be
        // repeated after granting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(context)) {
            ActivityLauncher.startActivitySafely(this, new Intent(
                    Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.parse("package:" + getPackageName())), R.string.no_app_found);
            return;
        }
        // The ringtone points at the MediaStore content URI for the track id, not at the file
        // path.
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE,
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, track.id));
        Toast.makeText(context, track.title + " is now the ringtone", Toast.LENGTH_SHORT).show();
    }

    /** Asks, then deletes the track's MediaStore row and its file, and takes it off the queue. */
    public void deleteTrack(TrackItem track) {
        List<TrackItem> one = new ArrayList<TrackItem>();
        one.add(track);
        confirmDelete(one);
    }

    /** Asks, then deletes the selected tracks (all when none is selected). */
    public void deleteSelected(int count, List<TrackItem> tracks) {
        if (tracks == null || tracks.isEmpty()) {
            return;
        }
        List<TrackItem> chosen = new ArrayList<TrackItem>();
        for (TrackItem t : tracks) {
            // count 0 means no selection, so every track is taken. With count 2 and two of five
            // tracks selected, those two are deleted; with count 0, all five are.
            if (count == 0 || t.isSelected()) {
                chosen.add(t);
            }
        }
        confirmDelete(chosen);
    }

    private void confirmDelete(final List<TrackItem> tracks) {
        new MaterialDialog.Builder(this)
                .title(R.string.delete)
                .content(tracks.size() == 1 ? "Delete " + tracks.get(0).title + "?"
                        : "Delete " + tracks.size() + " songs?")
                .positiveText(R.string.delete)
                .negativeText(android.R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        for (TrackItem t : tracks) {
                            // The row is deleted by id first, then the file by path when there is
                            // one.
                            getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                    MediaStore.Audio.Media._ID + " = ?",
                                    new String[] {String.valueOf(t.id)});
                            if (t.path != null) {
                                new File(t.path).delete();
                            }
                            // A deleted track leaves the queue too.
                            long[] queue = PlaybackHelper.getQueue();
                            // Walks from the end so that each removal leaves the lower indexes
                            // still valid. Queue {4, 7, 4} for id 4 removes index 2, then index 0,
                            // leaving {7}.
                            for (int i = queue.length - 1; i >= 0; i--) {
                                if (queue[i] == t.id) {
                                    PlaybackHelper.removeQueueItem(i);
                                }
                            }
                        }
                        // One broadcast after the whole batch, not one per track.
                        sendBroadcast(new Intent("MusicService.REFRESH"));
                    }
                })
                .show();
    }

    /** Plays the track alone. */
    public static void playTrack(TrackItem track) {
        PlaybackHelper.playList(new long[] {track.id}, 0, 0);
    }

    /** Queues the track: mode 1 plays it next, 2 adds it to the end. */
    public static void enqueueTrack(TrackItem track, int mode, int position) {
        // The same one-id list as playTrack; only mode and position differ.
        PlaybackHelper.playList(new long[] {track.id}, mode, position);
    }

    /** The queue entry at position plays; on the playing entry, pause or play. */
    public void handleTrackClick(int position) {
        // Compared with the service's current queue position, so position must be a queue index,
        // not a list row.
        if (position == PlaybackHelper.getQueuePosition()) {
            PlaybackHelper.playOrPause();
        } else {
            PlaybackHelper.setQueuePosition(position);
        }
    }
}
