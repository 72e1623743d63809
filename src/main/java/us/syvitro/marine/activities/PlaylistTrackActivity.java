/*
 * Shows the tracks of one playlist in a list that supports swipe-to-remove and drag-to-reorder.
 * Removals and moves are written back to the MediaStore playlist members table. onCreate builds
 * the touch-guard, swipe and drag managers, wraps an empty TrackListAdapter, reads the playlist id
 * and starts the loader. onCreateLoader picks an all-tracks, history or playlist loader, and
 * onLoadFinished either fills the adapter or shows the empty view with add and delete buttons. A
 * broadcast receiver reloads or re-highlights the list, long-press selection runs through an
 * action mode, and onDestroy releases managers, wrappers and the receiver.
 */
package us.syvitro.marine.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.drawable.NinePatchDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.SwipeDismissItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.ItemShadowDecorator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobilevalley.mp3player.mp3cutter.ringtonemaker.R;

import us.syvitro.listeners.ItemSelectionListener;
import us.syvitro.listeners.EdgeScrollListener;
import us.syvitro.loaders.AlbumCursorLoader;
import us.syvitro.loaders.AllTracksLoader;
import us.syvitro.loaders.HistoryTracksLoader;
import us.syvitro.marine.helpers.ActionModeHelper;
import us.syvitro.marine.adapters.TrackListAdapter;
import us.syvitro.marine.helpers.ActivityLauncher;
import us.syvitro.marine.helpers.ActivityThemeUtils;
import us.syvitro.marine.helpers.PlaybackHelper;
import us.syvitro.marine.helpers.PlaylistUtils;
import us.syvitro.models.TrackItem;
import us.syvitro.utils.DeviceUtils;
import us.syvitro.utils.DialogHelper;
import us.syvitro.utils.MusicUtils;
import us.syvitro.utils.ThemeManager;
import us.syvitro.utils.ToastHelper;
import us.syvitro.utils.TrackIdUtils;

/**
 * Acts as its own loader callback, button click listener and adapter selection listener, so the
 * adapter, the loader and the empty-view buttons all call back into this one instance.
 */
@SuppressLint({"ClickableViewAccessibility", "DefaultLocale"})
public class PlaylistTrackActivity
        extends PlayQueueActivity
        implements LoaderManager.LoaderCallbacks, View.OnClickListener, ItemSelectionListener {

    // The single loader id: initLoader, reloadTracks and sortTracks all use 0, so each restart
    // replaces the one running load instead of adding a second.
    private int loaderId = 0;
    private RecyclerView recyclerView;
    private BroadcastReceiver updateReceiver;
    // The three managers are created in onCreate before wrapAdapter needs them, and onDestroy
    // releases and nulls each one.
    private RecyclerViewDragDropManager dragDropManager;
    private RecyclerViewSwipeManager swipeManager;
    private RecyclerViewTouchActionGuardManager touchGuardManager;
    // Null when the intent extra is below -2; -1 selects all tracks and -2 the history. Any other
    // value is a playlist id used in the member content URI.
    Long playlistId;
    // The swipe wrapper around the drag wrapper around adapter; the RecyclerView must be given
    // this one, not adapter.
    private RecyclerView.Adapter wrappedAdapter;
    // The unwrapped adapter. onDestroy sets it to null, which is why callbacks and the receiver
    // check it first.
    TrackListAdapter adapter;
    // Non-null only while the selection action mode is open. Both onItemClick overloads use it to
    // tell selecting from playing.
    private ActionModeHelper actionModeHelper;

    // Receives the list built by whichever loader onCreateLoader chose, and sets the title count
    // even when that count is 0.
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Unchecked cast; every loader from onCreateLoader is typed Loader<List<TrackItem>>.
        final List<TrackItem> tracks = (List<TrackItem>) data;
        updateTitle(tracks != null ? tracks.size() : 0);
        final TextView empty = (TextView) findViewById(R.id.empty);
        final AppCompatButton delete = (AppCompatButton) findViewById(R.id.btn_delete);
        final AppCompatButton addTracks = (AppCompatButton) findViewById(R.id.btn_add_tracks);
        // An empty or null result empties the adapter in place and keeps the drag/swipe wrappers
        // and its listener. A later non-empty load then takes the setItems branch on that
        // adapter, since it is no longer null.
        if (tracks == null || tracks.isEmpty()) {
            adapter.setItems(new ArrayList<TrackItem>());
            // Re-attaches the same wrapped adapter so the emptied list is drawn by the existing
            // wrappers.
            recyclerView.setAdapter(wrappedAdapter);
            adapter.notifyDataSetChanged();
            empty.setText(getString(R.string.no_tracks_found));
            empty.setTextColor(ThemeManager.getInstance().getAccentColor());
            empty.setVisibility(View.VISIBLE);
            // Both buttons take the theme accent tint so they match the accent-coloured empty
            // message.
            delete.setSupportBackgroundTintList(ColorStateList
                    .valueOf(ThemeManager.getInstance().getAccentColor()));
            addTracks.setSupportBackgroundTintList(ColorStateList
                    .valueOf(ThemeManager.getInstance().getAccentColor()));
            addTracks.setVisibility(View.VISIBLE);
            delete.setVisibility(View.VISIBLE);
            // onClick dispatches these two ids to the add-tracks screen and the delete-playlist
            // dialog.
            addTracks.setOnClickListener(this);
            delete.setOnClickListener(this);
        } else {
            empty.setVisibility(View.GONE);
            delete.setVisibility(View.GONE);
            addTracks.setVisibility(View.GONE);
            // onCreate assigns adapter before starting the loader, so setItems is the usual path;
            // a fresh adapter is built and wrapped only while the field is null.
            if (adapter == null) {
                adapter = new TrackListAdapter(this, tracks, this);
                wrapAdapter(adapter);
                recyclerView.setAdapter(wrappedAdapter);
            } else {
                adapter.setItems(tracks);
            }
        }
    }

    @SuppressLint({"InlinedApi", "NewApi"})
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Layout choice depends on the theme; both layouts must contain the ids looked up below
        // and in onLoadFinished.
        super.onCreate(savedInstanceState);
        if (isDarkTheme()) {
            setContentView(R.layout.activity_browse_playlist_dark);
        } else {
            setContentView(R.layout.activity_browse_playlist);
        }
        setupToolbar();
        ActivityThemeUtils.applyTheme(this, getSupportActionBar(),
                findViewById(R.id.background));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        bindSlidingPanel();
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview_items);
        final RecyclerView rv = recyclerView;

        // touch guard manager  (this class is required to suppress scrolling while swipe-dismiss animation is running)
        touchGuardManager = new RecyclerViewTouchActionGuardManager();
        touchGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
        touchGuardManager.setEnabled(true);

        // drag & drop manager
        dragDropManager = new RecyclerViewDragDropManager();
        // The cast requires the drawable to be a nine-patch; the shadow is drawn under the row
        // being dragged.
        dragDropManager.setDraggingItemShadowDrawable(
                (NinePatchDrawable) ContextCompat.getDrawable(this, R.drawable.material_shadow_z3));

        // swipe manager
        swipeManager = new RecyclerViewSwipeManager();

        // adapter
        final TrackListAdapter myItemAdapter = new TrackListAdapter(
                this, new ArrayList<TrackItem>(), this);
        // Routes the adapter's swipe, click and drag callbacks to the activity's own methods so
        // provider writes happen here.
        myItemAdapter.setTrackListener(new TrackListAdapter.TrackAdapterListener() {
            @Override
            public final void onTrackRemoved(int position) {
                // Both removal paths delete the member row from the provider and then refresh the
                // title count.
                removeTrack(position);
            }

            @Override
            public final void onTrackDismissed(int position) {
                dismissTrack(position);
            }

            @Override
            public final void onItemClick(View v) {
                PlaylistTrackActivity.this.onItemClick(v);
            }

            @Override
            public final void onTrackMoved(TrackItem track, int fromPosition,
                                           int toPosition) {
                // The adapter moves first and the provider row second. The rows may be sorted or
                // leave out blacklisted members, so the provider gets the play-order places of the
                // dragged member and of the one it was dropped on.
                long target = adapter.getItem(toPosition).memberId;
                adapter.moveItem(track, fromPosition, toPosition);
                // Needs a non-null playlistId; unboxing a null here would throw.
                long loadedPlaylistId = Long.valueOf(playlistId);
                List<Long> order = new ArrayList<Long>();
                // Only _ID is asked for, sorted by PLAY_ORDER, so an index in order is a position
                // in play order.
                Cursor c = getContentResolver().query(MediaStore.Audio.Playlists.Members
                                .getContentUri("external", loadedPlaylistId),
                        new String[]{MediaStore.Audio.Playlists.Members._ID}, null, null,
                        MediaStore.Audio.Playlists.Members.PLAY_ORDER);
                while (c != null && c.moveToNext()) {
                    order.add(c.getLong(0));
                }
                if (c != null) {
                    c.close();
                }
                // Example: members with ids 10, 11 and 12 in play order; dropping 12 on 10 gives
                // indexOf 2 and 0, so the provider moves from 2 to 0. An id not found gives -1.
                MediaStore.Audio.Playlists.Members.moveItem(
                        getContentResolver(), loadedPlaylistId,
                        order.indexOf(track.memberId), order.indexOf(target));
            }
        });

        // Set before the loader starts so the first onLoadFinished reuses this adapter and its
        // listener.
        adapter = myItemAdapter;
        wrapAdapter(myItemAdapter);
        final GeneralItemAnimator animator;

        // NOTE:
        //  The initialization order is very important! This order determines the priority of touch event handling.
        //
        // priority: TouchActionGuard > Swipe > DragAndDrop
        animator = new SwipeDismissItemAnimator();
        // With change animations off, notifyItemChanged from selection toggles redraws a row
        // without a cross-fade.
        animator.setSupportsChangeAnimations(false);

        rv.setLayoutManager(new LinearLayoutManager(this));
        // Given before the managers attach, as the swipe and drag managers work through the
        // wrapped adapter.
        rv.setAdapter(wrappedAdapter); // requires *wrapped* adapter
        rv.setItemAnimator(animator);

        // apply item-decorators
        if (!DeviceUtils.supportsViewElevation()) {
            // shadow on item
            rv.addItemDecoration(new ItemShadowDecorator((NinePatchDrawable) ContextCompat.getDrawable(this, R.drawable.material_shadow_z1)));
        }
        rv.addItemDecoration(new SimpleListDividerDecorator(ContextCompat.getDrawable(this, R.drawable.list_divider), true));

        // attach recyclerview to manager instances
        // NOTE: touch-guard should be attached first than dismiss
        touchGuardManager.attachRecyclerView(rv);
        swipeManager.attachRecyclerView(rv);

        // NOTE: swipe manager should be attached first than drag manager
        dragDropManager.attachRecyclerView(rv);
        bindViews();
        // Forwards reaching the top or bottom of the list to the adapter; the null checks cover
        // scroll events after onDestroy cleared it.
        recyclerView.addOnScrollListener(new EdgeScrollListener() {
            @Override
            public final void onTopEdge() {
                if (adapter != null)
                    adapter.handleTopEdge();
            }

            @Override
            public final void onBottomEdge() {
                if (adapter != null)
                    adapter.handleBottomEdge();
            }
        });
        // A missing extra gives -3, which becomes null. Example: -1 all tracks, -2 history, 42
        // playlist 42, missing null.
        long pid = getIntent().getLongExtra("playlist_id", -3L);
        // Ids below -2 do not name a playlist
        playlistId = pid < -2L ? null : Long.valueOf(pid);
        // Must run after playlistId is set, because onCreateLoader reads it to choose the loader.
        getSupportLoaderManager().initLoader(loaderId, null, this);
        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The three actions are string literals matched the same way in UpdateReceiver; onDestroy
        // unregisters this receiver.
        updateReceiver = new UpdateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("Main1.UPDATE_PLAYLIST_TRACK");
        filter.addAction("MusicService.REFRESH");
        filter.addAction("MusicService.META_CHANGED");
        registerReceiver(updateReceiver, filter);
    }

    // Marks the pressed row selected and opens the action mode on the first long press. Later long
    // presses only add rows and update the count. Returns false only when the adapter is gone.
    @Override
    public final boolean onItemLongClick(final int position) {
        if (adapter != null) {
            adapter.getItem(position).setSelected(true);
            adapter.notifyItemChanged(position);
            if (actionModeHelper == null) {
                actionModeHelper = new ActionModeHelper(new ActionModeHelper.ActionModeCallback() {
                    @Override
                    public final boolean onActionItemClicked(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.string.add_to_blacklist:
                                return true;
                            case R.string.play_next:
                                if (adapter != null) {
                                    // 1, 1 is the same pair the row popup's play next passes to
                                    // enqueueTrack; 2, 2 below matches add to queue.
                                    handleAlbumSelection(adapter.getSelectedCount(), adapter.getTracks(), 1, 1);
                                }
                                if (actionModeHelper != null) {
                                    actionModeHelper.finish();
                                }
                                return true;
                            case R.string.delete:
                                if (adapter != null) {
                                    deleteSelected(adapter.getSelectedCount(), adapter.getTracks());
                                }
                                if (actionModeHelper != null) {
                                    actionModeHelper.finish();
                                }
                                return true;
                            case R.string.add_to_queue:
                                if (adapter != null) {
                                    handleAlbumSelection(adapter.getSelectedCount(), adapter.getTracks(), 2, 2);
                                }
                                if (actionModeHelper != null) {
                                    actionModeHelper.finish();
                                }
                                return true;
                            case R.string.add_to_playlist:
                                // Adds the selected tracks (all when none is selected).
                                addSelectedToPlaylist();
                                if (actionModeHelper != null) {
                                    actionModeHelper.finish();
                                }
                                return true;
                            // Select all keeps the action mode open and shows the full item count
                            // as the selected count.
                            case R.string.select_all:
                                adapter.selectAll();
                                if (actionModeHelper != null) {
                                    actionModeHelper.update(
                                            PlaylistTrackActivity.this,
                                            adapter.getItemCount());
                                }
                                return true;
                        }
                        return false;
                    }

                    // Clearing the helper here is what lets taps play tracks again instead of
                    // toggling selection.
                    @Override
                    public final void onDestroyActionMode() {
                        if (adapter != null) {
                            adapter.clearSelection();
                        }
                        actionModeHelper = null;
                    }
                });
            }
            // Shows the current selection count in the action mode.
            actionModeHelper.update(this, adapter.getSelectedCount());
            // indicate that the long press event has been
            // handled
            return true;
        }
        return false;
    }

    // Used both by the action mode and the options menu; does nothing once onDestroy has cleared
    // the adapter.
    private void addSelectedToPlaylist() {
        if (adapter != null) {
            addSongsToPlaylist(adapter.getTracks());
        }

    }

    // The drag wrapper sits innermost and the swipe wrapper wraps it; the result replaces
    // wrappedAdapter, which onDestroy releases with WrapperAdapterUtils.releaseAll. Needs both
    // managers to exist first.
    private void wrapAdapter(TrackListAdapter myItemAdapter) {

        // wrap for drag-n-drop
        wrappedAdapter = dragDropManager.createWrappedAdapter(myItemAdapter);

        // wrap for swiping (dismissing)
        wrappedAdapter = swipeManager.createWrappedAdapter(wrappedAdapter);
    }

    // Called through the TrackAdapterListener for a tapped row view.
    protected final void onItemClick(View v) {
        if (adapter != null) {
            // Returns -1 for a view not bound to an adapter position, which the check below skips.
            int position = recyclerView.getChildAdapterPosition(v);
            // While selecting, onItemClick(int) toggles the row instead.
            if (position >= 0 && actionModeHelper == null) {
                playSongList(position, adapter.getTracks(), adapter.getEntryAt(position));
            }
        }
    }

    // Called from the adapter's remove callback. The track is read before removeItem because
    // afterwards the index points at the next row.
    public final void removeTrack(int i) {
        TrackItem track = adapter.getItem(i);
        adapter.removeItem(i);
        final Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        // Deletes by the row's own member _ID, so another copy of the track stays, as in the list.
        getContentResolver().delete(uri, MediaStore.Audio.Playlists.Members._ID + " = ?",
                new String[] {Long.toString(track.memberId)});
        PlaylistUtils.notifyPlaylistChanged(this);
        // The title count now matches the adapter after the removal, e.g. 12 songs becomes 11.
        updateTitle(adapter.getItemCount());
    }

    // Swipe-dismiss counterpart of removeTrack with the same adapter-first, provider-second order.
    public final void dismissTrack(int i) {
        TrackItem track = adapter.getItem(i);
        adapter.removeItem(i);
        final Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        // Same delete as removeTrack: only this row's member goes.
        getContentResolver().delete(uri, MediaStore.Audio.Playlists.Members._ID + " = ?",
                new String[] {Long.toString(track.memberId)});
        PlaylistUtils.notifyPlaylistChanged(this);
        updateTitle(adapter.getItemCount());
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateSongInfo();
    }

    // restartLoader discards the current load and calls onCreateLoader again, so content changes
    // and a new sort preference are picked up.
    public final void reloadTracks() {
        getSupportLoaderManager().restartLoader(loaderId, null, this);
    }

    @Override
    protected void onPause() {
        // Cancels any drag still in progress so none is left half done while the activity is not
        // in the foreground.
        dragDropManager.cancelDrag();
        super.onPause();
    }

    // Builds a per-row popup whose item ids are the string resource ids of their titles, so the
    // switch below matches on R.string values.
    @Override
    public final void onMenuClick(View v, final TrackItem track, final int position) {
        PopupMenu popupMenu = new PopupMenu(this, v);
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
        // The click listener is only attached when showPopup returns true.
        if (DialogHelper.showPopup(this, popupMenu)) {
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public final boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {

                        case R.string.ringtone:
                            setAsRingtone(PlaylistTrackActivity.this, track);
                            break;
                        case R.string.play:
                            playTrack(track);
                            break;
                        case R.string.play_next:
                            enqueueTrack(track, 1, 1);
                            break;
                        case R.string.add_to_queue:
                            enqueueTrack(track, 2, 2);
                            break;
                        case R.string.share:
                            shareTrack(track);
                            break;
                        case R.string.add_to_playlist:
                            PlaylistUtils.addTrackToPlaylist(PlaylistTrackActivity.this,
                                    track.getId());
                            break;
                        case R.string.add_to_blacklist:
                            MusicUtils.getInstance(PlaylistTrackActivity.this);
                            // The third argument is false, since the two literals differ.
                            MusicUtils.addToBlacklist(track,
                                    PlaylistTrackActivity.this, "ellipse".equalsIgnoreCase("pluto"));
                            // Uses the position captured when the popup was built; only the
                            // adapter row is removed here, not the provider member.
                            adapter.removeItem(position);
                            break;
                        case R.string.go_artist:
                            goToArtist(track);
                            break;
                        case R.string.action_search:
                            searchTrack(track);
                            break;
                        case R.string.go_album:
                            goToAlbum(track);
                            break;
                        case R.string.details:
                            showTrackDetails(track);
                            break;
                        case R.string.delete:
                            deleteTrack(track);
                            break;
                    }
                    // Returning false leaves the click unconsumed for every item.
                    return false;
                }
            });
        }
    }

    @Override
    public final void onItemClick(int position) {
        // While action mode is open, a tap toggles the row and updates the shown count.
        if (adapter != null && actionModeHelper != null) {
            TrackItem item = adapter.getItem(position);
            item.setSelected(!item.isSelected());
            adapter.notifyItemChanged(position);
            actionModeHelper.update(this, adapter.getSelectedCount());
        }
    }

    // Handles the two empty-view buttons; every other view id goes to PlayQueueActivity.
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_add_tracks:
                launchAddTracks();
                break;
            case R.id.btn_delete:
                // Prompt to delete this playlist, then finish if deleted
                DialogHelper.showDialog(this, PlaylistUtils.createDeleteDialog(this,
                        playlistId, getIntent().getStringExtra("playlist"),
                        new PlaylistUtils.DeleteConfirmListener() {
                            @Override
                            public final void onDeleted() {
                                finish();
                            }
                        }));
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    // Each branch acts on every loaded track, not on a selection; the option view opens a popup of
    // play and queue actions.
    public void onclick(View view) {
        switch (view.getId()) {
            case R.id.option:
                PopupMenu popup = new PopupMenu(this, view);
                popup.inflate(R.menu.activity_popup_menu);
                popup.show();
                // The listener is attached after show, which works because item clicks only arrive
                // later.
                popup.setOnMenuItemClickListener(
                        new PopupMenu.OnMenuItemClickListener() {

                            @Override
                            public final boolean onMenuItemClick(MenuItem item) {

                                switch (item.getItemId()) {
                                    case R.id.play:
                                        if (adapter != null) {
                                            playTracks(adapter.getTracks(), 0);
                                        }
                                        break;
                                    case R.id.play_next:
                                        if (adapter != null) {
                                            enqueueTracks(adapter.getTracks(), 1, 1);
                                        }
                                        break;
                                    case R.id.add_to_queue:
                                        if (adapter != null) {
                                            enqueueTracks(adapter.getTracks(), 2, 2);
                                        }
                                        break;
                                    case R.id.add_to_playlist:
                                        if (adapter != null) {
                                            List<TrackItem> tracks = adapter.getTracks();
                                            // Track ids are sent as a long array, the same
                                            // conversion enqueueTracks and playTracks use.
                                            long[] ids = TrackIdUtils.toIdArray(tracks);
                                            PlaylistUtils.addToPlaylist(PlaylistTrackActivity.this, ids);
                                        }
                                        break;
                                    default:
                                        Log.e("BrowseActivity",
                                                "Unknown menu item pressed");
                                        break;
                                }

                                return false;
                            }
                        });
                break;
            case R.id.albumart:
                if (adapter != null) {
                    playTracks(adapter.getTracks(), 0);
                }
                break;
            case R.id.play:
                if (adapter != null) {
                    // Mode 3 is the same value the shuffle_all menu item passes.
                    playTracks(adapter.getTracks(), 3);
                }
                break;
            default:
                break;
        }
    }

    // Only a real or special playlist id gets a title; returns whether it was set. Example: name
    // "Road" and count 1 gives "Road - 1 song", and count 12 gives "Road - 12 songs".
    @SuppressLint("DefaultLocale")
    private boolean updateTitle(int count) {
        if (playlistId != null) {
            String name = getIntent().getStringExtra("playlist");
            String numSongs = String.format("%d %s", count, count == 1 ? getString(R.string.song) : getString(R.string.songs));
            getSupportActionBar().setTitle(name + " - " + numSongs);
            return true;
        }
        return false;
    }

    // Teardown runs managers first, then the RecyclerView, then the wrapper chain, then the
    // receiver, and calls super last.
    @Override
    public void onDestroy() {

        if (dragDropManager != null) {
            dragDropManager.release();
            dragDropManager = null;
        }

        if (swipeManager != null) {
            swipeManager.release();
            swipeManager = null;
        }

        if (touchGuardManager != null) {
            touchGuardManager.release();
            touchGuardManager = null;
        }

        if (recyclerView != null) {
            recyclerView.setItemAnimator(null);
            // Detaching the adapter before releaseAll means the RecyclerView no longer uses the
            // wrappers being released.
            recyclerView.setAdapter(null);
            recyclerView = null;
        }

        if (wrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(wrappedAdapter);
            wrappedAdapter = null;
        }
        // With adapter null, the scroll listener, receiver and menu handlers skip their adapter
        // work.
        adapter = null;
        unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    // Private classes
    private final class UpdateReceiver extends BroadcastReceiver {

        /**
         * Logs each received action with the id extra, which defaults to -1 when absent.
         */
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String command = intent.getStringExtra("command");
            long id = intent.getLongExtra("id", -1);
            Log.d("A",
                    "Received intent for action " + intent.getAction()
                            + " for id: " + id);
            // Both reload actions restart the loader. META_CHANGED only re-highlights the playing
            // track in the rows already shown, without reloading.
            if ("Main1.UPDATE_PLAYLIST_TRACK".equals(action)) {
                reloadTracks();
            } else if ("MusicService.REFRESH"
                    .equals(action)) {
                reloadTracks();
            } else if ("MusicService.META_CHANGED".equalsIgnoreCase(action)) {
                if (adapter != null) {
                    adapter.highlightCurrent(PlaylistTrackActivity.this,
                            recyclerView);
                }
            }
        }
    }

    // Four menu resources are merged into one options menu, and their ids are handled in
    // onOptionsItemSelected.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.add_song, menu);
        inflater.inflate(R.menu.song_sort_by, menu);
        inflater.inflate(R.menu.playlist_fragment_menu2, menu);
        inflater.inflate(R.menu.remove_duplicate, menu);
        menu.findItem(R.id.action_search);

        return true;
    }

    @Override
    public void onBackPressed() {
        // slidingLayout comes from the superclass. Back first collapses an expanded or anchored
        // panel, and only a second press leaves.
        boolean expanded = slidingLayout != null
                && (slidingLayout.isPanelExpanded() || slidingLayout
                .isPanelAnchored());
        if (expanded) {
            slidingLayout.collapsePanel();
        } else {
            super.onBackPressed();
        }
    }

    // Ignores id and args; the choice rests only on playlistId.
    @Override
    public Loader<List<TrackItem>> onCreateLoader(int id, Bundle args) {
        // The null check must come first, since comparing a null Long with a long unboxes it.
        // Example: -1 gives AllTracksLoader, -2 HistoryTracksLoader, 42 or null AlbumCursorLoader.
        if (playlistId != null && playlistId == -1L) {
            // Create all songs cursor
            return new AllTracksLoader(this);
        } else if (playlistId != null
                && playlistId == -2L) {
            // Create history cursor
            return new HistoryTracksLoader(this);
        } else {
            // Always null here, so the playlist loader is not narrowed by artist.
            Long artistId = null;

            // Create playlist cursor
            return new AlbumCursorLoader(this, artistId, null,
                    playlistId, null, null, null);
        }
    }

    // Empty, so the adapter keeps its last items when a load is reset.
    @Override
    public void onLoaderReset(Loader loader) {
    }

    // Skips playback when toIdArray returns null; mode and position go to PlaybackHelper
    // unchanged.
    private static void enqueueTracks(final List<TrackItem> tracks, int mode,
                                      int position) {
        long[] list =
                TrackIdUtils.toIdArray(tracks);
        if (list != null) {
            PlaybackHelper.playList(list, mode, position);
        }
    }

    // Same as enqueueTracks with the position fixed at 0.
    private static void playTracks(final List<TrackItem> tracks, int mode) {
        long[] list =
                TrackIdUtils.toIdArray(tracks);
        if (list != null) {
            PlaybackHelper.playList(list, mode, 0);
        }
    }

    // When onDestroy has cleared the adapter, every item, including home, returns true with no
    // action.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (adapter != null) {
            // Song sorting
            switch (item.getItemId()) {
                case R.id.menu_add_song:
                    launchAddTracks();
                    break;
                // Each value is an ORDER BY term passed to sortTracks; "play_order" restores the
                // playlist's own order.
                case R.id.menu_sort_by_default:
                    sortTracks("play_order");
                    return true;
                case R.id.menu_sort_by_az:
                    sortTracks("title_key");
                    return true;
                case R.id.menu_sort_by_za:
                    sortTracks("title_key DESC");
                    return true;
                case R.id.menu_sort_by_album:
                    sortTracks("album");
                    return true;
                case R.id.menu_sort_by_album_za:
                    sortTracks("album DESC");
                    return true;
                case R.id.menu_sort_by_artist:
                    sortTracks("artist");
                    return true;
                case R.id.menu_sort_by_artist_za:
                    sortTracks("artist DESC");
                    return true;
                case R.id.menu_sort_by_duration:
                    sortTracks("duration DESC");
                    return true;
                case R.id.menu_sort_by_year:
                    sortTracks("year DESC");
                    return true;
                case R.id.menu_sort_by_filename:
                    sortTracks("_data");
                    return true;
                case android.R.id.home:
                    finish();
                    break;
                case R.id.remove_duplicate:
                    // Runs the provider work off the main thread, then reports the count on it.
                    AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
                        @Override
                        protected Integer doInBackground(Void... params) {
                            // Deletes every playlist member whose audio id was already seen
                            int count = 0;
                            int delCount = 0;
                            String[] cols = new String[]{
                                    "audio_id", // 0
                                    MediaStore.Audio.Playlists.Members._ID // 1
                            };

                            final Uri memberUri = MediaStore.Audio.Playlists.Members
                                    .getContentUri("external", playlistId);

                            ContentResolver resolver = PlaylistTrackActivity.this.getContentResolver();

                            // No sort order is given, so the row kept for each audio id is the
                            // first one the cursor returns.
                            Cursor cursor = resolver.query(memberUri, cols, null, null, null);
                            // A null cursor reports 0 removed.
                            if (cursor == null) {
                                Log.e("count", " 0");
                                count = 0;
                            } else {
                                Map<Long, Integer> map = new HashMap<Long, Integer>();
                                while (cursor.moveToNext()) {
                                    long id = cursor.getLong(cursor
                                            .getColumnIndex("audio_id"));
                                    // Example: rows (audio 5, _ID 1), (audio 7, _ID 2), (audio 5,
                                    // _ID 3) delete only _ID 3, so the count is 1. The map value
                                    // just marks an audio id as seen.
                                    if (map.containsKey(id)) {
                                        int colidx = cursor
                                                .getColumnIndex(MediaStore.Audio.Playlists.Members._ID);
                                        long mid = cursor.getLong(colidx);
                                        // Counts the rows the provider reports deleted, not the
                                        // duplicates seen.
                                        delCount += resolver.delete(memberUri,
                                                MediaStore.Audio.Playlists.Members._ID + " = ? ",
                                                new String[]{Long.toString(mid)});
                                    } else {
                                        map.put(id, 1);
                                    }
                                }
                                count = delCount;
                                cursor.close();
                                Log.e("count", " " + delCount);
                            }
                            return count;
                        }

                        @Override
                        protected final void onPostExecute(Integer result) {
                            super.onPostExecute(result);
                            // The removed count is formatted into the dup_removed string.
                            String message = PlaylistTrackActivity.this.getString(R.string.dup_removed, result);
                            ToastHelper.show(PlaylistTrackActivity.this, message, Toast.LENGTH_LONG);
                            final Intent updateIntent = new Intent(
                                    "Main1.UPDATE_PLAYLIST_TRACK");
                            // This broadcast reaches the activity's own UpdateReceiver, which
                            // reloads the list.
                            PlaylistTrackActivity.this.sendBroadcast(updateIntent);
                            PlaylistUtils.notifyPlaylistChanged(PlaylistTrackActivity.this);
                        }
                    };
                    task.execute();
                    break;
                case R.id.playall:
                    playAll();
                    break;
                case R.id.shuffle_all:
                    // Mode 3 is the value the albumart-free play view in onclick also uses.
                    playTracks(adapter.getTracks(), 3);
                    break;
                case R.id.play:
                    playTracks(adapter.getTracks(), 0);
                    break;
                case R.id.play_next:
                    enqueueTracks(adapter.getTracks(), 1, 1);
                    break;
                case R.id.add_to_queue:
                    enqueueTracks(adapter.getTracks(), 2, 2);
                    break;
                case R.id.add_to_playlist:
                    addSelectedToPlaylist();
                    break;
                default:
                    return super.onOptionsItemSelected(item);
            }
            // Items that break out of the switch, such as add song and home, are reported handled.
            return true;
        }
        return true;
    }

    private void launchAddTracks() {
        Intent intent = new Intent(this, AddTracksToPlaylistActivity.class);
        // A null playlistId is passed on as it is.
        intent.putExtra("playlist_id", playlistId);
        ActivityLauncher.startActivitySafely(this, intent, R.string.no_app_found);
    }

    // Stores the order string under playlist_song_sort_order in MusicUtils, then restarts the same
    // loader id to rebuild the list.
    private void sortTracks(final String sortOrder) {
        // set prefSortOrder
        MusicUtils.getInstance(this).putString("playlist_song_sort_order",
                sortOrder);
        // refresh list
        getSupportLoaderManager()
                .restartLoader(loaderId, null, this);
    }
}
