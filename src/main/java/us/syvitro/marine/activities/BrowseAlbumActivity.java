/*
 * Shows a list of TrackItem rows that an AlbumCursorLoader produces for an optional artist, below
 * a header row, and lets the user play, queue, multi-select, sort and manage them. onCreate builds
 * the adapter with an empty list and starts loader 6; onCreateLoader builds the loader and
 * onLoadFinished puts its list into the adapter and rebuilds the header's AlbumQuery. Sorting,
 * reloadData and the broadcast receiver all restart that same loader id, so new data always
 * arrives through onLoadFinished. The fields artistId, artistName and itemCount are shared by the
 * header query, the title and the artist-level actions, and selectionMode marks whether
 * multi-select is active. A scroll listener fades the toolbar by scroll offset and pauses adapter
 * loading while the user drags.
 */
package us.syvitro.marine.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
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
import java.util.Iterator;
import java.util.List;

import mobilevalley.mp3player.mp3cutter.ringtonemaker.R;
import us.syvitro.listeners.ItemClickListener;
import us.syvitro.listeners.ItemMenuListener;
import us.syvitro.listeners.ItemSelectionListener;
import us.syvitro.loaders.AlbumCursorLoader;
import us.syvitro.models.AlbumItem;
import us.syvitro.models.AlbumQuery;
import us.syvitro.models.TrackItem;
import us.syvitro.utils.DialogHelper;
import us.syvitro.utils.MusicUtils;
import us.syvitro.utils.TrackIdUtils;
import us.syvitro.marine.adapters.AlbumListAdapter;
import us.syvitro.marine.adapters.SpaceItemDecoration;
import us.syvitro.marine.helpers.ActionModeHelper;
import us.syvitro.marine.helpers.ActivityLauncher;
import us.syvitro.marine.helpers.ActivityThemeUtils;
import us.syvitro.marine.utils.FeatureCheck;
import us.syvitro.marine.utils.HomeScreenShortcuts;
import us.syvitro.marine.helpers.PlaybackHelper;
import us.syvitro.marine.helpers.PlaylistUtils;

/**
 * Implements the raw LoaderCallbacks type, so onLoadFinished receives an untyped Object and casts
 * it. It also implements the click, menu and selection listener interfaces that the adapter calls
 * back into.
 */
public class BrowseAlbumActivity
        extends BaseBrowseActivity
        implements LoaderManager.LoaderCallbacks, ItemClickListener, ItemMenuListener, ItemSelectionListener {
    /**
     * Null when the intent has no "artist_id" extra or a negative one. Artist-level actions such
     * as play, add to playlist and the title update are skipped in that case.
     */
    Long artistId;
    private RecyclerView recyclerView;
    private ActionBar actionBar;
    /**
     * Non-null only while multi-select is active. onItemClick uses it to choose between toggling a
     * row and playing.
     */
    private ActionModeHelper selectionMode;
    private AlbumListAdapter adapter;
    private String artistName;
    /**
     * Written only through setItemCount, which ignores calls when there is no artist, so without
     * an artist it stays 0.
     */
    private int itemCount = 0;

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        List list = (List) data;
        if (list == null || list.isEmpty()) {
            if (adapter != null) {
                adapter.clear();
            }
            // Runs before the query is rebuilt below, so the query picks up the new count.
            setItemCount(0);
        } else {
            // For example, 5 loaded rows with an artist set give itemCount 5, and the query below
            // then gets setAlbumCount(5).
            setItemCount(list.size());
            if (list == null) {
                throw new IllegalArgumentException("You can't use a null List<Item> instance.");
            }
            adapter.items = list;
            adapter.notifyDataSetChanged();
        }
        // The header query is rebuilt on every load, so a reload after sorting or a broadcast also
        // refreshes the header's artist name and count.
        AlbumQuery query = new AlbumQuery(artistId != null ? artistId : 0);
        query.setArtistName(artistName);
        query.setAlbumCount(itemCount);

        adapter.setQuery(query);

        // The first load sets the layout manager and scroll listener; reloads keep them and the
        // scroll position.
        if (recyclerView.getLayoutManager() == null) {
            LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(manager);
            recyclerView.addOnScrollListener(scrollListener);
        }
        // The adapter's menu listener is set again after each load.
        adapter.setItemMenuListener(this);

    }

    /**
     * Initialized with the instance, before onCreate runs, so it already exists when the first
     * onLoadFinished attaches it.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public final void onScrollStateChanged(RecyclerView view, int newState) {
            if (adapter != null) {
                // Row loading is paused only while a finger drags the list. Idle and settling
                // states both resume it.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    adapter.pauseLoading();
                } else {
                    adapter.resumeLoading();
                }
            }
        }

        // Fades the action bar in as the list scrolls past the header.
        @Override
        public final void onScrolled(RecyclerView view, int dx, int dy) {
            int headerHeight = 0;
            if (adapter.getHeader() != null) {
                // With a header, the first visible child is used. If no child is laid out yet, the
                // method returns and the toolbar alpha stays unchanged.
                View firstChild = view.getChildAt(0);
                if (firstChild == null) {
                    return;
                }
                // The fade distance is the first child's height minus the action bar height.
                headerHeight = firstChild.getHeight() - actionBar.getHeight();
            } else {
                headerHeight = actionBar.getHeight();
            }

            // The absolute value keeps the distance positive when the first child is shorter than
            // the action bar.
            if (headerHeight < 0) {
                headerHeight = -headerHeight;
            }

            Log.e("called", dx + " " + dy + " " + headerHeight + " ");

            // The scroll offset is clamped to the range 0 to headerHeight. For example, with
            // headerHeight 400 an offset of 100 gives (100/400)*255 = 63.75, cast to alpha 63, and
            // any offset of 400 or more gives 255. If headerHeight is 0 the float division gives
            // NaN, which Java casts to alpha 0.
            float ratio = (float) Math.min(Math.max(view.computeVerticalScrollOffset(), 0), headerHeight);
            int newAlpha = (int) ((ratio / headerHeight) * 255);

            setToolbarAlpha(newAlpha);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isDarkTheme()) {
            setContentView(R.layout.activity_browse_dark);
        } else {
            setContentView(R.layout.activity_browse);
        }
        setupToolbar();

        ActivityThemeUtils.applyTheme(this, null, findViewById(R.id.background));

        initActionBar();

        // A missing extra falls back to -1 and becomes null. An id of 0 is kept as 0.
        long longExtra = getIntent().getLongExtra("artist_id", -1);
        artistId = longExtra < 0 ? null : longExtra;
        if (artistId != null) {
            // The artist name is read only when an id was given; otherwise it stays null and the
            // query and title get null.
            artistName = getIntent().getStringExtra("artist");
        }
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview_items);
        recyclerView.setHasFixedSize(true);

        // When there is no artist, artist id 0 is used, the same fallback as in onLoadFinished.
        AlbumQuery query = new AlbumQuery(artistId != null ? artistId : 0);
        query.setArtistName(artistName);
        query.setAlbumCount(itemCount);
        // The adapter starts with an empty list; the loader fills it through onLoadFinished. This
        // activity is passed both as the context and as a listener.
        adapter = new AlbumListAdapter(this, new ArrayList(0), query, this);
        adapter.setItemClickListener(this);
        adapter.setItemMenuListener(this);
        adapter.setHeaderClickListener(this);
        // The "position" extra is passed through to the adapter and defaults to 0.
        adapter.setPosition(getIntent().getIntExtra("position", 0));
        adapter.setHeaderEnabled(true);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new SpaceItemDecoration(getResources().getDimensionPixelSize(R.dimen.space)));

        // Loader id 6 is shared with reloadData and sortAlbums. initLoader reuses a loader that
        // already exists under that id, while their restartLoader calls replace it.
        getSupportLoaderManager().initLoader(6, null, this);

        setupActionBar(actionBar);
        bindViews();
        bindSlidingPanel();
        // The hardware volume keys control music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The receiver is registered here and unregistered in onDestroy, so it also receives
        // broadcasts while the activity is paused.
        updateReceiver = new UpdateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("Main1.UPDATE_PLAYLIST_TRACK");
        filter.addAction("MusicService.REFRESH");
        filter.addAction("MusicService.META_CHANGED");

        registerReceiver(updateReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the now-playing info each time the screen returns to the foreground.
        updateSongInfo();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected final void initActionBar() {
        // Stored for title updates in setItemCount and for the header-height math in the scroll
        // listener. The up arrow is enabled only when a support action bar exists.
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * restartLoader discards the current loader for id 6 and calls onCreateLoader again, so fresh
     * data comes back through onLoadFinished.
     */
    public final void reloadData() {
        getSupportLoaderManager().restartLoader(6, null, this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.albumart:
                Intent intent = new Intent(this, BrowseTrackActivity.class);
                // The artist extras are forwarded only when an artist is set. The name is read
                // again from this activity's intent, not from artistName.
                if (artistId != null) {
                    intent.putExtra("artist_id", artistId);
                    intent.putExtra("artist", getIntent().getStringExtra("artist"));
                }
                ActivityLauncher.startActivitySafely(this, intent, R.string.no_app_found);
                break;
            case R.id.play:
                // The header play button does nothing without an artist.
                if (artistId != null) {
                    playArtist(artistId, 3);
                }
                break;
            case R.id.option:
                PopupMenu menu = new PopupMenu(this, view);
                menu.inflate(R.menu.activity_popup_menu);
                menu.show();
                // The listener is attached after show(); it still receives taps because they come
                // later. Every branch returns false.
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public final boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.play:
                                playArtist(artistId, 0);
                                break;
                            case R.id.play_next:
                                // Null id arrays are skipped, and so are the queue actions below.
                                long[] ids = TrackIdUtils.getArtistTrackIds(BrowseAlbumActivity.this, artistId);
                                if (ids != null) {
                                    PlaybackHelper.playList(ids, 1, 1);
                                }
                                break;
                            case R.id.add_to_queue:
                                long[] queueIds = TrackIdUtils.getArtistTrackIds(BrowseAlbumActivity.this, artistId);
                                if (queueIds != null) {
                                    PlaybackHelper.playList(queueIds, 2, 0);
                                }
                                break;
                            case R.id.add_to_playlist:
                                addArtistToPlaylist();
                                break;
                            default:
                                Log.e("BrowseActivity", "Unknown menu item pressed");
                                break;
                        }
                        return false;
                    }
                });
                break;
            default:
                super.onClick(view);
                break;
        }
    }

    private void setItemCount(int count) {
        // Without an artist, both the count and the title stay unchanged.
        if (artistId != null) {
            itemCount = count;
            actionBar.setTitle(artistName);
        }
    }

    private UpdateReceiver updateReceiver;

    /**
     * The two playlist and refresh actions reload the whole list, while a metadata change only
     * refreshes the adapter's now-playing state. The "id" extra is read only for the log line.
     */
    private final class UpdateReceiver extends BroadcastReceiver {
        private UpdateReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            long id = intent.getLongExtra("id", -1);
            Log.d("A", "Received intent for action " + intent.getAction() + " for id: " + id);
            if ("Main1.UPDATE_PLAYLIST_TRACK".equals(action)) {
                reloadData();
            } else if ("MusicService.REFRESH".equals(action)) {
                reloadData();
            } else if ("MusicService.META_CHANGED".equalsIgnoreCase(action)) {
                if (adapter != null) {
                    adapter.refreshNowPlaying(BrowseAlbumActivity.this);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the registerReceiver call in onCreate.
        unregisterReceiver(updateReceiver);
    }

    @Override
    public final void onItemClick(int position) {
        if (adapter != null) {
            if (selectionMode != null) {
                TrackItem item = adapter.getItem(position);
                item.setSelected(!item.isSelected());
                adapter.notifyItemChanged(position);
                selectionMode.update(this, adapter.getSelectedCount());
            } else {
                long id = adapter.getItemId(position);
                // Position 0 is the header row (the header is enabled in onCreate), so the track
                // index in getSelectedAlbumTracks() is one less than the adapter position. For example, a tap
                // at adapter position 3 plays the track at index 2.
                playSongList(position - 1, adapter.getSelectedAlbumTracks(), id);
            }
        }
    }

    @Override
    public final boolean onItemLongClick(int position) {
        if (adapter == null) {
            return false;
        }
        adapter.getItem(position).setSelected(true);
        adapter.notifyItemChanged(position);
        if (selectionMode == null) {
            selectionMode = new ActionModeHelper(new ActionModeHelper.ActionModeCallback() {
                @Override
                public final boolean onActionItemClicked(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.string.select_all: {
                            // Every item in adapter.items is cast to TrackItem and selected, then
                            // the whole list is redrawn.
                            Iterator iterator = adapter.items.iterator();
                            while (iterator.hasNext()) {
                                ((TrackItem) iterator.next()).setSelected(true);
                            }
                            adapter.notifyDataSetChanged();
                            if (selectionMode != null) {
                                selectionMode.update(BrowseAlbumActivity.this, BrowseAlbumActivity.this.adapter.getSelectedCount());
                            }
                            return true;
                        }
                        case R.string.play_next:
                            if (BrowseAlbumActivity.this.adapter != null) {
                                // Each list action below runs on the selected tracks and then
                                // finishes the action mode.
                                handleAlbumSelection(adapter.getSelectedCount(), adapter.getSelectedAlbumTracks(), 1, 1);
                            }
                            if (selectionMode != null) {
                                selectionMode.finish();
                            }
                            return true;
                        case R.string.add_to_queue:
                            if (BrowseAlbumActivity.this.adapter != null) {
                                handleAlbumSelection(adapter.getSelectedCount(), adapter.getSelectedAlbumTracks(), 2, 2);
                            }
                            if (selectionMode != null) {
                                selectionMode.finish();
                            }
                            return true;
                        case R.string.delete:
                            if (BrowseAlbumActivity.this.adapter != null) {
                                deleteSelected(BrowseAlbumActivity.this.adapter.getSelectedCount(), BrowseAlbumActivity.this.adapter.getSelectedAlbumTracks());
                            }
                            if (selectionMode != null) {
                                selectionMode.finish();
                            }
                            return true;
                        case R.string.add_to_playlist:
                            if (BrowseAlbumActivity.this.adapter != null) {
                                addSongsToPlaylist(adapter.getSelectedAlbumTracks());
                            }
                            if (selectionMode != null) {
                                selectionMode.finish();
                            }
                            return true;
                        case R.string.add_to_blacklist:
                            return true;
                        default:
                            return false;
                    }
                }

                @Override
                public final void onDestroyActionMode() {
                    if (adapter != null) {
                        Iterator iterator = adapter.items.iterator();
                        while (iterator.hasNext()) {
                            ((TrackItem) iterator.next()).setSelected(false);
                        }
                        adapter.notifyDataSetChanged();
                    }
                    selectionMode = null;
                }
            });
        }
        selectionMode.update(this, adapter.getSelectedCount());
        return true;
    }

    @Override
    public final void onItemDeselected(int position) {
    }

    protected final void addArtistToPlaylist() {
        // Does nothing without an artist.
        if (artistId != null) {
            PlaylistUtils.addArtistToPlaylist(this, artistId);
        }
    }

    /**
     * The artistId parameter shadows the field of the same name.
     */
    private void playArtist(Long artistId, int mode) {
        // A null id array (also for a null artist) means there is nothing to play, so playback is
        // skipped.
        long[] trackIds = TrackIdUtils.getArtistTrackIds(this, artistId);
        if (trackIds != null) {
            PlaybackHelper.playList(trackIds, mode, 0);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.album_sort_by1, menu);
        if (FeatureCheck.isShortcutSupported()) {
            inflater.inflate(R.menu.add_to_homescreen, menu);
        }
        return true;
    }

    @Override
    public Loader<List<TrackItem>> onCreateLoader(int id, Bundle bundle) {
        return new AlbumCursorLoader(this, artistId, null, null, null, null, null);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        if (adapter != null) {
            adapter.clear();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // Up navigation finishes the activity with its transition instead of starting a
                // parent activity.
                supportFinishAfterTransition();
                break;
            case R.id.menu_sort_by_year:
                sortAlbums("minyear DESC");
                break;
            case R.id.menu_sort_by_artist:
                sortAlbums("artist");
                break;
            case R.id.menu_sort_by_artist_za:
                sortAlbums("artist DESC");
                break;
            case R.id.menu_sort_by_number_of_songs:
                sortAlbums("numsongs DESC");
                break;
            case R.id.menu_sort_by_az:
                sortAlbums("album_key");
                break;
            case R.id.menu_sort_by_za:
                sortAlbums("album_key DESC");
                break;
            case R.id.playall:
                playAll();
                break;
            case R.id.menu_add_to_homescreen:
                // The artist name is passed for both text arguments. Without an artist, the name
                // and the id are both null.
                HomeScreenShortcuts.addShortcut(this, artistName, artistName, artistId, "vnd.android.cursor.dir/artists");
                break;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }


    /**
     * The chosen order is stored under the "album_sort_order" key first, so the store happens
     * before the loader restarts.
     */
    private void sortAlbums(String sortOrder) {
        MusicUtils.getInstance(this).putString("album_sort_order", sortOrder);
        getSupportLoaderManager().restartLoader(6, null, this);
    }

    @Override
    public final void onMenuClick(View view, final TrackItem item, final int position) {
        PopupMenu popupMenu = new PopupMenu(this, view);
        Menu menu = popupMenu.getMenu();
        menu.add(0, R.string.play, 1, R.string.play);
        menu.add(0, R.string.play_next, 1, R.string.play_next);
        menu.add(0, R.string.add_to_queue, 1, R.string.add_to_queue);
        menu.add(0, R.string.add_to_playlist, 1, R.string.add_to_playlist);
        menu.add(0, R.string.add_to_blacklist, 1, R.string.add_to_blacklist);
        menu.add(0, R.string.share, 1, R.string.share);
        menu.add(0, R.string.delete, 1, R.string.delete);
        menu.add(0, R.string.details, 1, R.string.details);
        menu.add(0, R.string.go_album, 1, R.string.go_album);
        menu.add(0, R.string.go_artist, 1, R.string.go_artist);
        menu.add(0, R.string.ringtone, 1, R.string.ringtone);
        menu.add(0, R.string.action_search, 1, R.string.action_search);

        // The click listener is attached only when DialogHelper.showPopup returns true.
        if (DialogHelper.showPopup(this, popupMenu)) {
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public final boolean onMenuItemClick(MenuItem menuItem) {
                    switch (menuItem.getItemId()) {
                        case R.string.add_to_blacklist:
                            MusicUtils.getInstance(BrowseAlbumActivity.this);
                            MusicUtils.addToBlacklist(item, BrowseAlbumActivity.this, "ellipse".equalsIgnoreCase("pluto"));
                            // Removes the row at the position captured when the menu was opened.
                            adapter.removeItem(position);
                            break;
                        case R.string.action_search:
                            BrowseAlbumActivity.this.searchTrack(item);
                            break;
                        case R.string.ringtone:
                            BrowseAlbumActivity.this.setAsRingtone(BrowseAlbumActivity.this, item);
                            break;
                        case R.string.add_to_playlist:
                            PlaylistUtils.addTrackToPlaylist(BrowseAlbumActivity.this, item.getId());
                            break;
                        case R.string.go_album:
                            BrowseAlbumActivity.this.goToAlbum(item);
                            break;
                        case R.string.go_artist:
                            BrowseAlbumActivity.this.goToArtist(item);
                            break;
                        case R.string.share:
                            BrowseAlbumActivity.this.shareTrack(item);
                            break;
                        case R.string.play:
                            BrowseAlbumActivity.playTrack(item);
                            break;
                        case R.string.play_next:
                            BrowseAlbumActivity.enqueueTrack(item, 1, 1);
                            break;
                        case R.string.add_to_queue:
                            BrowseAlbumActivity.enqueueTrack(item, 2, 2);
                            break;
                        case R.string.delete:
                            BrowseAlbumActivity.this.deleteTrack(item);
                            break;
                        case R.string.details:
                            BrowseAlbumActivity.this.showTrackDetails(item);
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public final void showAlbumMenu(View view, final AlbumItem item) {
        PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.inflate(R.menu.album_fragment_menu);
        if (DialogHelper.showPopup(this, popupMenu)) {
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public final boolean onMenuItemClick(MenuItem menuItem) {
                    switch (menuItem.getItemId()) {
                        case R.id.play:
                            // The play, play-next and queue cases return true whether or not the
                            // album's track ids were found.
                            long[] playIds = TrackIdUtils.getAlbumTrackIds(BrowseAlbumActivity.this, item.getId());
                            if (playIds != null) {
                                PlaybackHelper.playList(playIds, 0, 0);
                                return true;
                            }
                            return true;
                        case R.id.play_next:
                            long[] nextIds = TrackIdUtils.getAlbumTrackIds(BrowseAlbumActivity.this, item.getId());
                            if (nextIds != null) {
                                PlaybackHelper.playList(nextIds, 1, 1);
                                return true;
                            }
                            return true;
                        case R.id.add_to_queue:
                            long[] queueIds = TrackIdUtils.getAlbumTrackIds(BrowseAlbumActivity.this, item.getId());
                            if (queueIds != null) {
                                PlaybackHelper.playList(queueIds, 2, 0);
                                return true;
                            }
                            return true;
                        case R.id.add_to_playlist:
                            PlaylistUtils.addAlbumToPlaylist(BrowseAlbumActivity.this, item.getId());
                            return true;
                        case R.id.go_artist:
                            // Opens this same activity again for the album's artist, looking up
                            // the artist id by name through findArtistId.
                            Intent intent = new Intent(BrowseAlbumActivity.this, BrowseAlbumActivity.class);
                            intent.putExtra("artist_id", findArtistId(BrowseAlbumActivity.this, item.getArtist()));
                            intent.putExtra("artist", item.getArtist());
                            ActivityLauncher.startActivitySafely(BrowseAlbumActivity.this, intent, R.string.no_app_found);
                            return true;
                        case R.string.delete:
                            return true;
                        case R.string.share:
                            return true;
                        case R.string.action_search:
                            return true;
                        default:
                            Log.e("BrowseActivity", "Unknown menu item pressed");
                            return false;
                    }
                }
            });
        }
    }
}
