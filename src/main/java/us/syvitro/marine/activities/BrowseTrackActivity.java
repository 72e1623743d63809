/*
 * Shows one list of tracks, chosen by the launching intent, in a RecyclerView with a header row:
 * an album, artist, genre, playlist (including the negative-id smart playlists), folder or search
 * query. onCreate reads the intent extras into fields and then starts loader loaderId.
 * onCreateLoader picks a loader from those fields, and onLoadFinished wraps the result in a new
 * HeaderTrackListAdapter with a header from createHeaderInfo. sortTracks, reloadLoader and the
 * broadcast receiver all restart that same loader, so each reload replaces the adapter. A tap
 * plays from the tapped row, or toggles its selection while the long-press action mode is open.
 */
package us.syvitro.marine.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import mobilevalley.mp3player.mp3cutter.ringtonemaker.R;
import us.syvitro.listeners.ItemSelectionListener;
import us.syvitro.loaders.AllTracksLoader;
import us.syvitro.loaders.AlbumCursorLoader;
import us.syvitro.loaders.BaseLoader;
import us.syvitro.loaders.FavouritesTracksLoader;
import us.syvitro.loaders.HistoryTracksLoader;
import us.syvitro.loaders.MostPlayedTracksLoader;
import us.syvitro.loaders.TrackQuery;
import us.syvitro.loaders.UnknownTracksLoader;
import us.syvitro.models.HeaderInfo;
import us.syvitro.models.TrackItem;
import us.syvitro.utils.DialogHelper;
import us.syvitro.utils.MusicUtils;
import us.syvitro.utils.ShortcutUtils;
import us.syvitro.utils.TrackIdUtils;
import us.syvitro.marine.adapters.HeaderTrackListAdapter;
import us.syvitro.marine.helpers.ActionModeHelper;
import us.syvitro.marine.helpers.ActivityThemeUtils;
import us.syvitro.marine.utils.FeatureCheck;
import us.syvitro.marine.utils.HomeScreenShortcuts;
import us.syvitro.marine.helpers.PlaylistUtils;

public class BrowseTrackActivity extends
        BaseBrowseActivity implements LoaderManager.LoaderCallbacks<List<TrackItem>>,
        ItemSelectionListener {

    /**
     * Rebuilt on every load in onLoadFinished and null until the first load finishes, which is why
     * most handlers check it before use.
     */
    HeaderTrackListAdapter adapter;
    /**
     * Non-null only while a long-press selection is active; onItemClick uses that to choose
     * between toggling selection and playing.
     */
    private ActionModeHelper actionMode;
    /**
     * Each of these four ids is null when its intent extra is absent. At most the first non-null
     * one, in the order album, artist, genre, playlist, drives the header and the adapter id.
     */
    private Long albumId;
    private Long artistId;
    private Long genreId;
    private Long playlistId;
    private String folderPath;
    private String query;
    /**
     * Holds the raw artist_id extra, -1 when absent rather than null, and is passed unchanged to
     * AlbumCursorLoader.
     */
    private Long artistIdValue;
    /**
     * Shared by initLoader and every restartLoader call, so reloads replace the one loader instead
     * of starting a second.
     */
    private int loaderId = 0;
    protected ActionBar actionBar;
    private RecyclerView recyclerView;

    @SuppressLint({"InlinedApi", "NewApi"})
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreate(Bundle icicle) {
        // The layout has to be set before any findViewById call, and the dark and light layouts
        // are expected to share the view ids used below.
        super.onCreate(icicle);

        if (isDarkTheme()) {
            setContentView(R.layout.activity_browse_dark);
        } else {
            setContentView(R.layout.activity_browse);
        }

        setupToolbar();

        ActivityThemeUtils.applyTheme(this, null,
                findViewById(R.id.background));

        // The action bar and recyclerView must exist before the loader starts, because
        // onLoadFinished sets the title on the action bar and attaches the adapter to the list.
        actionBar = getSupportActionBar();
        setupActionBar(actionBar);

        bindSlidingPanel();

        recyclerView = (RecyclerView) findViewById(R.id.recyclerview_items);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        bindViews();
        recyclerView.addOnScrollListener(scrollListener);


        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Every extra is read before initLoader, because onCreateLoader and createHeaderInfo
        // decide from these fields. An album_id of -1, or any negative value, becomes null.
        long lId = getIntent().getLongExtra("album_id", -1);
        albumId = (lId < 0) ? null : lId;
        long aId = getIntent().getLongExtra("artist_id", -1);
        artistId = (aId < 0) ? null : aId;
        // Playlists use a default of -10 and a threshold of -9 so that the smart-playlist ids -1
        // to -5 survive. For example, -10 (absent) becomes null, while -3 is kept and later
        // selects MostPlayedTracksLoader.
        long pId = getIntent().getLongExtra("playlist_id", -10);
        playlistId = (pId < -9) ? null : pId;
        long gId = getIntent().getLongExtra("genre_id", -1);
        genreId = (gId < 0) ? null : gId;
        folderPath = getIntent().getStringExtra("folder_path");
        // A search (ACTION_SEARCH) lists the tracks whose title, artist or album holds the query.
        query = Intent.ACTION_SEARCH.equals(getIntent().getAction())
                ? getIntent().getStringExtra(SearchManager.QUERY) : null;
        artistIdValue = getIntent().getLongExtra("artist_id", -1);


        // On the first creation this calls onCreateLoader and then, asynchronously,
        // onLoadFinished.
        getSupportLoaderManager().initLoader(loaderId, null, this);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Registered here and unregistered in onDestroy; the two calls must stay paired across the
        // activity lifetime.
        receiver = new MusicEventReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("Main1.UPDATE_PLAYLIST_TRACK");
        filter.addAction("MusicService.REFRESH");
        filter.addAction("MusicService.META_CHANGED");
        registerReceiver(receiver, filter);

    }

    /**
     * Shared by the list: it throttles the adapter's loading while the user drags and drives the
     * toolbar fade from the header's position.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public final void onScrollStateChanged(RecyclerView view,
                                               int scrollState) {
            if (adapter != null) {
                // Loading is paused only while a finger drags; both the settling and idle states
                // resume it.
                if (scrollState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    adapter.pauseLoading();
                } else {
                    adapter.resumeLoading();
                }
            }
        }

        // Fades the toolbar in as the header row scrolls out of view.
        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {

            final View firstChild = (view.getChildAt(0));
            if (firstChild != null) {
                int topY;

                // The fade distance is the header row's height minus the toolbar height, so the
                // toolbar is fully opaque once the header's visible part is no taller than the
                // toolbar.
                int heroImageHeight = firstChild.getHeight()
                        - ((actionBar != null)
                        ? actionBar.getHeight()
                        : 0);

                final View secondChild = view.getChildAt(1);

                if (secondChild == null) {
                    topY = heroImageHeight;
                } else {
                    // While the header is the first visible row, the second row's top measures how
                    // much of the header is still on screen. Otherwise the negated top is normally
                    // at or below zero and clamps to 0, giving full opacity.
                    int pos = ((LinearLayoutManager) view
                            .getLayoutManager())
                            .findFirstVisibleItemPosition();
                    if (pos == 0) {
                        topY = secondChild.getTop();
                    } else {
                        topY = -secondChild.getTop();
                    }
                }

                // Clamped into [0, heroImageHeight]. For example, with a 400 px header and a 100
                // px toolbar the distance is 300: a second-row top of 150 gives proportion 0.5 and
                // alpha (1 - 0.5) * 255 = 127, and a top of 300 gives alpha 0.
                topY = Math.max(topY, 0);
                topY = Math.min(topY, heroImageHeight);

                float proportion = (float) topY / (float) heroImageHeight;
                setToolbarAlpha((int) ((1.0f - proportion) * 255.0f));
            }
        }
    };

    /**
     * Turns the three registered broadcasts into list updates: the playlist-track and refresh
     * actions reload the tracks, and a metadata change only redraws the now-playing state.
     */
    private final class MusicEventReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            intent.getStringExtra("command");
            // The id is read only for the debug log line below.
            long id = intent.getLongExtra("id", -1);
            Log.d("A",
                    "Received intent for action " + intent.getAction()
                            + " for id: " + id);
            if ("Main1.UPDATE_PLAYLIST_TRACK".equals(action)) {
                reloadLoader();
            } else if ("MusicService.REFRESH".equals(action)) {
                reloadLoader();
            } else if ("MusicService.META_CHANGED"
                    .equalsIgnoreCase(action)) {
                if (adapter != null) {
                    adapter.refreshNowPlaying(context);
                }
            }
        }
    }

    /**
     * Declared after the receiver class but assigned in onCreate, so it is set before onDestroy
     * can unregister it.
     */
    private BroadcastReceiver receiver;


    @Override
    protected void onResume() {
        super.onResume();

        updateSongInfo();

    }

    /**
     * Restarting rather than re-initialising forces a fresh query, even if a finished load is
     * already cached, and ends in onLoadFinished building a new adapter.
     */
    public final void reloadLoader() {
        getSupportLoaderManager().restartLoader(loaderId, null, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @SuppressLint("DefaultLocale")
    private HeaderInfo createHeaderInfo(int count) {
        HeaderInfo headerInfo = new HeaderInfo();
        String data;
        if (albumId != null) {
            data = getIntent().getStringExtra("album");
            headerInfo.setTitle(data);
            headerInfo.setSubtitle(getIntent().getStringExtra("artist"));
            headerInfo.setType(2);
            // Called from onLoadFinished, so actionBar must already be set by onCreate.
            actionBar.setTitle(data);
        } else if (artistId != null) {
            data = getIntent().getStringExtra("artist");
            headerInfo.setTitle(data);
            headerInfo.setSubtitle(getResources().getString(R.string.all_songs_of)
                    + " " + data);
            headerInfo.setType(3);
            actionBar.setTitle(data);
        } else if (genreId != null) {
            data = getIntent().getStringExtra("genre");
            headerInfo.setTitle(data);
            headerInfo.setSubtitle(getResources().getString(R.string.all_songs_of)
                    + " " + data);
            headerInfo.setType(4);
            actionBar.setTitle(data);
        } else if (playlistId != null) {
            data = getIntent().getStringExtra("playlist");
            headerInfo.setTitle(data);
            headerInfo.setSubtitle(getResources().getString(R.string.all_songs_of)
                    + " " + data);
            headerInfo.setType(5);
            actionBar.setTitle(data);
        } else if (folderPath != null) {
            data = getIntent().getStringExtra("folder");
            headerInfo.setTitle(data);
            headerInfo.setSubtitle(folderPath);
            headerInfo.setType(6);
            actionBar.setTitle(data);
        } else if (query != null) {
            headerInfo.setTitle(query);
            actionBar.setTitle(query);
        }
        // Only a count of 1 uses the singular string, as on the album and playlist screens.
        headerInfo.setSongCount(String.format("%d %s", count, (count != 1) ? getString(R.string.songs) : getString(R.string.song)));
        return headerInfo;
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy, matching the registration in onCreate.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public final void onItemClick(final int position) {

        if (adapter != null) {
            if (actionMode != null) {
                // In selection mode a tap only flips the row's flag and refreshes the selected
                // count; nothing plays.
                TrackItem item = adapter.getTrack(position);
                item.setSelected(!item.isSelected());
                adapter.notifyItemChanged(position);
                actionMode.update(this, adapter.getSelectedCount());
            } else {
                playSongList(position - 1,
                        adapter.getTracks(), adapter.getItemId(position));
            }
        }
    }

    @Override
    public final boolean onItemLongClick(final int position) {
        if (adapter != null) {
            TrackItem item = adapter.getTrack(position);
            item.setSelected(true);
            adapter.notifyItemChanged(position);

            if (actionMode == null) {
                actionMode = new ActionModeHelper(
                        new ActionModeHelper.ActionModeCallback() {
                            @Override
                            public boolean onActionItemClicked(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.string.add_to_queue:
                                        if (adapter != null) {
                                            // Queue and play-next pass the adapter's full track
                                            // list along with the selected count. Each action then
                                            // closes the action mode, which clears the selection
                                            // through onDestroyActionMode.
                                            handleAlbumSelection(adapter.getSelectedCount(),
                                                    adapter.getTracks(), 2,
                                                    2);
                                        }
                                        if (actionMode != null) {
                                            actionMode.finish();
                                        }
                                        return true;
                                    case R.string.play_next:
                                        if (adapter != null) {
                                            handleAlbumSelection(adapter.getSelectedCount(),
                                                    adapter.getTracks(), 1,
                                                    1);
                                        }
                                        if (actionMode != null) {
                                            actionMode.finish();
                                        }
                                        return true;
                                    case R.string.add_to_playlist:
                                        if (adapter != null) {
                                            addSongsToPlaylist(adapter.getTracks());
                                        }
                                        if (actionMode != null) {
                                            actionMode.finish();
                                        }
                                        return true;
                                    case R.string.delete:
                                        if (adapter != null) {
                                            deleteSelected(adapter.getSelectedCount(),
                                                    adapter.getTracks());
                                        }
                                        if (actionMode != null) {
                                            actionMode.finish();
                                        }
                                        return true;
                                    case R.string.add_to_blacklist:
                                        return true;
                                    case R.string.select_all:
                                        // Reads the adapter's tracks field directly and marks each
                                        // track, then pushes the new count to the action mode
                                        // title.
                                        for (TrackItem track : adapter.tracks) {
                                            track.setSelected(true);
                                        }
                                        adapter.notifyDataSetChanged();
                                        if (actionMode != null) {
                                            // Every track is selected now, and the count
                                            // shows it.
                                            actionMode.update(
                                                    BrowseTrackActivity.this,
                                                    adapter.getSelectedCount());
                                        }
                                        return true;
                                }
                                return false;
                            }

                            @Override
                            public void onDestroyActionMode() {
                                if (adapter != null) {
                                    for (TrackItem track : adapter.tracks) {
                                        track.setSelected(false);
                                    }
                                    adapter.notifyDataSetChanged();
                                }
                                actionMode = null;
                            }
                        });
            }
            // Runs on both the first and later long presses so the shown count includes the row
            // just selected.
            actionMode.update(this, adapter.getSelectedCount());
            return true;
        }
        return false;
    }

    @Override
    public final void onMenuClick(final View view,
                                   final TrackItem chosenItem,
                                   final int position) {

        // The item ids are the string resource ids themselves, which lets the click switch below
        // match on the same constants used as titles.
        final PopupMenu popup = new PopupMenu(this, view);

        final Menu menu = popup.getMenu();
        menu.add(0, R.string.play, 1,
                R.string.play);
        menu.add(0, R.string.play_next, 1,
                R.string.play_next);
        menu.add(0, R.string.add_to_queue, 1,
                R.string.add_to_queue);
        menu.add(0, R.string.add_to_playlist, 1,
                R.string.add_to_playlist);
        menu.add(0, R.string.add_to_blacklist, 1,
                R.string.add_to_blacklist);
        menu.add(0, R.string.share, 1,
                R.string.share);
        menu.add(0, R.string.delete, 1,
                R.string.delete);
        menu.add(0, R.string.details, 1,
                R.string.details);
        menu.add(0, R.string.go_album, 1,
                R.string.go_album);
        menu.add(0, R.string.go_artist, 1,
                R.string.go_artist);
        menu.add(0, R.string.ringtone, 1,
                R.string.ringtone);
        menu.add(0, R.string.action_search, 1,
                R.string.action_search);

        // The click listener is attached only when DialogHelper.showPopup returns true.
        if (DialogHelper.showPopup(this, popup)) {
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.string.add_to_blacklist:
                            MusicUtils.getInstance(
                                    BrowseTrackActivity.this);
                            MusicUtils
                                    .addToBlacklist(chosenItem,
                                            BrowseTrackActivity.this,
                                            "ellipse"
                                                    .equalsIgnoreCase("pluto"));
                            // After blacklisting, the row at the menu's adapter position is
                            // removed at once rather than waiting for a reload.
                            adapter.removeTrack(position);
                            break;
                        case R.string.add_to_queue:
                            enqueueTrack(chosenItem, 2, 2);
                            break;
                        case R.string.play_next:
                            enqueueTrack(chosenItem, 1, 1);
                            break;
                        case R.string.add_to_playlist:
                            PlaylistUtils
                                    .addTrackToPlaylist(BrowseTrackActivity.this,
                                            chosenItem.getId());
                            break;
                        case R.string.go_album:
                            goToAlbum(chosenItem);
                            break;
                        case R.string.go_artist:
                            goToArtist(chosenItem);
                            break;
                        case R.string.play:
                            playTrack(chosenItem);
                            break;
                        case R.string.delete:
                            deleteTrack(chosenItem);
                            break;
                        case R.string.action_search:
                            searchTrack(chosenItem);
                            break;
                        case R.string.details:
                            showTrackDetails(chosenItem);
                            break;
                        case R.string.share:
                            shareTrack(chosenItem);
                            break;
                        case R.string.ringtone:
                            setAsRingtone(BrowseTrackActivity.this,
                                    chosenItem);
                            break;
                        default:
                            break;
                    }
                    // Returning false leaves the event unconsumed for every item, including the
                    // handled ones.
                    return false;
                }
            });
        }
    }

    /**
     * Adds the ids of every track from adapter.getTracks(), converted by TrackIdUtils, to a
     * playlist that PlaylistUtils handles.
     */
    protected final void addSelectionToPlaylist() {
        if (adapter != null) {

            PlaylistUtils.addToPlaylist(this,
                    TrackIdUtils.toIdArray(adapter.getTracks()));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.option: {
                PopupMenu popupMenu = new PopupMenu(this, v);
                // The popup is shown before its listener is set; the listener only has to be in
                // place by the time the user taps an item.
                popupMenu.inflate(R.menu.activity_popup_menu);
                popupMenu.show();
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Every popup item acts on the adapter's full track list, so nothing runs
                        // until a load has produced an adapter.
                        if (adapter != null) {
                            switch (item.getItemId()) {
                                case R.id.play:
                                    enqueueSongs(adapter.getTracks(), 0);
                                    break;
                                case R.id.play_next:
                                    enqueueSongsNext(1, adapter.getTracks(), 1);
                                    break;
                                case R.id.add_to_queue:
                                    enqueueSongsNext(2, adapter.getTracks(), 2);
                                    break;
                                case R.id.add_to_playlist:
                                    addSelectionToPlaylist();
                                    break;
                                default:
                                    Log.e("BrowseActivity",
                                            "Unknown menu item pressed");
                            }
                        }
                        return false;
                    }
                });
                break;
            }
            case R.id.albumart: {
                if (adapter != null) {
                    enqueueSongs(adapter.getTracks(), 0);
                }
                break;
            }
            case R.id.play: {
                if (adapter != null) {
                    enqueueSongs(adapter.getTracks(), 3);
                }
                break;
            }
            default:
                super.onClick(v);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onLoadFinished(
            android.support.v4.content.Loader<List<TrackItem>> listLoader,
            List<TrackItem> data) {
        // A non-empty result gets an adapter keyed by the first non-null id, in the order album,
        // artist, genre, playlist; folder and search lists keep id 0.
        if (data != null && !data.isEmpty()) {
            final HeaderInfo header = createHeaderInfo(data.size());
            long id = 0;
            if (albumId != null) {
                id = albumId;
            } else if (artistId != null) {
                id = artistId;
            } else if (genreId != null) {
                id = genreId;
            } else if (playlistId != null) {
                id = playlistId;
            }
            // A new adapter replaces the old one on every load, including those after a sort or a
            // broadcast, and the activity is both its item listener and its click listener.
            adapter = new HeaderTrackListAdapter(BrowseTrackActivity.this, data, header, id, this);
            adapter.setClickListener(this);
            adapter.setShowHeader(true);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        } else {
            // An empty or null result still shows the header, with "0" and the plural count, over
            // an empty list whose adapter id is -1.
            final HeaderInfo header = createHeaderInfo(0);
            adapter = new HeaderTrackListAdapter(BrowseTrackActivity.this,
                    new ArrayList<TrackItem>(), header, -1L, this);
            adapter.setShowHeader(true);
            adapter.setClickListener(this);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        // The sort menu is always inflated; the home-screen item is added only when FeatureCheck
        // reports shortcut support.
        inflater.inflate(R.menu.album_song_sort_by, menu);

        if (FeatureCheck.isShortcutSupported()) {
            inflater.inflate(R.menu.add_to_homescreen, menu);
        }

        return true;
    }

    @Override
    public void onBackPressed() {

        // Back first collapses an expanded or anchored player panel, and leaves the screen only
        // when the panel is already collapsed or missing.
        if (slidingLayout != null
                && (slidingLayout.isPanelExpanded() || slidingLayout.isPanelAnchored())) {
            slidingLayout.collapsePanel();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public android.support.v4.content.Loader<List<TrackItem>> onCreateLoader(
            int id, Bundle bundle) {
        // Negative playlist ids select the built-in smart playlists.
        if (playlistId != null && playlistId == -1L) {
            return new AllTracksLoader(
                    BrowseTrackActivity.this);
        } else if (playlistId != null && playlistId == -2L) {
            return new HistoryTracksLoader(BrowseTrackActivity.this);
        } else if (playlistId != null
                && playlistId == -3L) {
            return new MostPlayedTracksLoader(
                    BrowseTrackActivity.this, 0);
        } else if (playlistId != null
                && playlistId == -4L) {
            return new FavouritesTracksLoader(
                    BrowseTrackActivity.this, 0);
        } else if (playlistId != null
                && playlistId == -5L) {
            return new UnknownTracksLoader(
                    BrowseTrackActivity.this);
        } else if (query != null) {
            // The query is wrapped in % so that LIKE matches it anywhere in a value. It appears
            // three times, once for each ? in the title, artist and album selection.
            final String[] args = {"%" + query + "%", "%" + query + "%", "%" + query + "%"};
            return new BaseLoader<List<TrackItem>>(this) {
                @Override
                public List<TrackItem> loadInBackground() {
                    // Sorts by the album_song_sort_order preference that sortTracks writes,
                    // falling back to the title key when it is unset.
                    return TrackQuery.query(getContext(),
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media._ID,
                            "title LIKE ? OR artist LIKE ? OR album LIKE ?", args,
                            MusicUtils.getInstance(getContext()).getString("album_song_sort_order",
                                    MediaStore.Audio.Media.TITLE_KEY));
                }
            };
        } else {
            return new AlbumCursorLoader(
                    BrowseTrackActivity.this, artistId, albumId,
                    playlistId, genreId, artistIdValue, folderPath);
        }
    }

    @Override
    public void onLoaderReset(
            android.support.v4.content.Loader<List<TrackItem>> loader) {
        // Empties the current adapter when the loader's data is released; the adapter object
        // itself stays attached.
        if (adapter != null) {
            adapter.clear();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.playall:
                playAll();
                return true;
            case R.id.menu_sort_by_az:
                // Each sort option stores its SQL order clause and reloads. "track, title_key",
                // for example, orders by track number and breaks ties by title.
                sortTracks("title_key");
                return true;
            case R.id.menu_sort_by_za:
                sortTracks("title_key DESC");
                return true;
            case R.id.menu_sort_by_track_list:
                sortTracks("track, title_key");
                return true;
            case R.id.menu_sort_by_duration:
                sortTracks("duration DESC");
                return true;
            case R.id.menu_sort_by_filename:
                sortTracks(MediaStore.Audio.Media.DATA);
                return true;
            case R.id.menu_add_to_homescreen:
                // The image path is chosen in the order artist, album, playlist, genre, unlike the
                // header, which checks album before artist. For a folder or search list it stays
                // null.
                String pathName = null;

                if (artistId != null) {
                    pathName = ShortcutUtils.getArtistImagePath(artistId, actionBar
                            .getTitle().toString());
                } else if (albumId != null) {
                    pathName = ShortcutUtils.getAlbumImagePath(
                            TrackIdUtils.getAlbumArtKey(albumId),
                            actionBar.getTitle().toString(),
                            getIntent().getStringExtra("artist"));
                } else if (playlistId != null) {
                    pathName = ShortcutUtils.getPlaylistImagePath(playlistId);
                } else if (genreId != null) {
                    pathName = ShortcutUtils.getGenreImagePath(genreId);
                }

                // Uses the same precedence as the image path. With no id it stays 0 and the MIME
                // type stays the generic audio content type.
                Long shortcutId = 0L;

                if (artistId != null) {
                    shortcutId = artistId;
                } else if (albumId != null) {
                    shortcutId = albumId;
                } else if (playlistId != null) {
                    shortcutId = playlistId;
                } else if (genreId != null) {
                    shortcutId = genreId;
                }

                String mimeType = MediaStore.Audio.Media.CONTENT_TYPE;

                if (artistId != null) {
                    mimeType = MediaStore.Audio.Artists.CONTENT_TYPE;
                } else if (albumId != null) {
                    mimeType = MediaStore.Audio.Albums.CONTENT_TYPE;
                } else if (playlistId != null) {
                    mimeType = MediaStore.Audio.Playlists.CONTENT_TYPE;
                } else if (genreId != null) {
                    mimeType = MediaStore.Audio.Genres.CONTENT_TYPE;
                }

                // The shortcut label is the current action bar title, which createHeaderInfo set
                // from the intent extras.
                HomeScreenShortcuts.addShortcut(this, actionBar.getTitle().toString(), pathName, shortcutId, mimeType);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void sortTracks(String sortOrder) {
        // The order clause is saved under the preference key before the restart, so the next load
        // reads it.
        MusicUtils.getInstance(
                BrowseTrackActivity.this).putString("album_song_sort_order", sortOrder);

        getSupportLoaderManager().restartLoader(loaderId, null, this);

    }
}
