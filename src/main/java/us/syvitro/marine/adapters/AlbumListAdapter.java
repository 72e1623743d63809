/*
 * Feeds a RecyclerView with album rows from the inherited items list, optionally preceded by one
 * artist header. offset() is 1 when the header shows, and every mapping between adapter positions
 * and list indexes subtracts it. A tap opens BrowseTrackActivity unless some row is selected, in
 * which case the click listener decides; long presses always go to the listener. setPosition
 * records a scroll target that setQuery applies once the albums have arrived. pauseLoading and
 * resumeLoading set the last argument of each row's bind, and resuming rebinds every row.
 */
package us.syvitro.marine.adapters;

import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import mobilevalley.mp3player.mp3cutter.ringtonemaker.R;
import us.syvitro.listeners.ItemClickListener;
import us.syvitro.listeners.ItemMenuListener;
import us.syvitro.listeners.ItemSelectionListener;
import us.syvitro.loaders.TrackQuery;
import us.syvitro.marine.activities.BrowseTrackActivity;
import us.syvitro.marine.helpers.PlaybackHelper;
import us.syvitro.models.AlbumItem;
import us.syvitro.models.AlbumQuery;
import us.syvitro.models.TrackItem;
import us.syvitro.utils.ShortcutUtils;

/**
 * Album rows, with a header for one artist's albums. A tap opens the album's tracks, or, while
 * rows are selected, goes to the click listener. Positions are adapter positions.
 */
public class AlbumListAdapter extends ItemListAdapter {

    /**
     * View types; the header is only ever at adapter position 0.
     */
    static final int HEADER = 0;
    static final int ROW = 1;

    private final Context context;
    private AlbumQuery query;
    private ItemClickListener clickListener;
    private ItemMenuListener menuListener;
    private View.OnClickListener headerClickListener;
    private boolean headerEnabled;
    /**
     * While true, rows are bound with false as the last bind argument; resumeLoading clears it and
     * rebinds all rows.
     */
    private boolean paused;
    /**
     * Album index still to scroll to. It is reset to 0 once used, and 0 means no scroll.
     */
    private int position;
    /**
     * Id of the playing album, read at construction and in refreshNowPlaying; rows with this id
     * are bound as playing.
     */
    private long playingAlbumId = PlaybackHelper.getAlbumId();
    private RecyclerView list;

    /** The albums' track menus are the activity's: the listener is not called from album rows. */
    public AlbumListAdapter(Context context, List albums, AlbumQuery query,
            ItemSelectionListener listener) {
        this.context = context;
        this.items = albums;
        this.query = query;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView list) {
        // Kept for the deferred scroll in setQuery; while it is null, no scroll is done.
        this.list = list;
    }

    /** Takes the query of a finished load; the first load with albums scrolls to the position. */
    public void setQuery(AlbumQuery query) {
        this.query = query;
        notifyDataSetChanged();
        // The position is checked against the loaded items, so a setQuery that arrives before the
        // albums keeps it for a later call. For example, position 5 with a header scrolls to
        // adapter position 6.
        if (position > 0 && position < items.size() && list != null) {
            final int target = position + offset();
            position = 0;
            // Posted so the scroll runs after the RecyclerView has laid out the new data.
            list.post(new Runnable() {
                @Override
                public void run() {
                    list.scrollToPosition(target);
                }
            });
        }
    }

    public void setItemClickListener(ItemClickListener listener) {
        clickListener = listener;
    }

    public void setItemMenuListener(ItemMenuListener listener) {
        menuListener = listener;
    }

    public void setHeaderClickListener(View.OnClickListener listener) {
        headerClickListener = listener;
    }

    /** The album (from 0) to scroll to once albums are shown. */
    public void setPosition(int position) {
        this.position = position;
    }

    public void setHeaderEnabled(boolean enabled) {
        headerEnabled = enabled;
    }

    /** The header shows for one artist's albums only; null when there is none. */
    public AlbumQuery getHeader() {
        // Needs both the flag and a query for a real artist; an artist id of 0 or less means no
        // header.
        return headerEnabled && query != null && query.getArtistId() > 0 ? query : null;
    }

    private int offset() {
        return getHeader() != null ? 1 : 0;
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public void pauseLoading() {
        paused = true;
    }

    public void resumeLoading() {
        if (paused) {
            paused = false;
            notifyDataSetChanged();
        }
    }

    public void refreshNowPlaying(Context context) {
        playingAlbumId = PlaybackHelper.getAlbumId();
        notifyDataSetChanged();
    }

    public TrackItem getItem(int adapterPosition) {
        // Subtracts the header offset: with a header, adapter position 1 is items[0].
        return (TrackItem) items.get(adapterPosition - offset());
    }

    public int getSelectedCount() {
        int count = 0;
        for (Object item : items) {
            if (((TrackItem) item).isSelected()) {
                count++;
            }
        }
        return count;
    }

    /** The tracks of the selected albums, each marked selected, without the blacklisted ones. */
    public List<TrackItem> getSelectedAlbumTracks() {
        List<TrackItem> tracks = new ArrayList<TrackItem>();
        for (Object item : items) {
            AlbumItem album = (AlbumItem) item;
            if (album.isSelected()) {
                // One MediaStore query per selected album, ordered by track number and run on the
                // calling thread.
                for (TrackItem t : TrackQuery.query(context,
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.ALBUM_ID + " = ?",
                        new String[] {String.valueOf(album.id)}, MediaStore.Audio.Media.TRACK)) {
                    t.setSelected(true);
                    tracks.add(t);
                }
            }
        }
        return tracks;
    }

    public void removeItem(int adapterPosition) {
        int index = adapterPosition - offset();
        // Out-of-range positions are ignored, including the header's position 0, which maps to
        // index -1.
        if (index >= 0 && index < items.size()) {
            items.remove(index);
            notifyItemRemoved(adapterPosition);
        }
    }

    @Override
    public long getItemId(int adapterPosition) {
        // The header gets id -1, and rows use their item's id.
        return getItemViewType(adapterPosition) == HEADER ? -1 : getItem(adapterPosition).id;
    }

    @Override
    public int getItemViewType(int adapterPosition) {
        return offset() == 1 && adapterPosition == 0 ? HEADER : ROW;
    }

    @Override
    public int getItemCount() {
        return items.size() + offset();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == HEADER ? new HeaderHolder(parent, headerClickListener) : new RowHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int adapterPosition) {
        if (holder instanceof HeaderHolder) {
            HeaderHolder h = (HeaderHolder) holder;
            h.title.setText(query.getArtistName());
            h.subtitle.setText(context.getString(R.string.all_songs_of) + " " + query.getArtistName());
            int albums = query.getAlbumCount();
            // The plural is built by hand: 1 gives "1 album", 3 gives "3 albums".
            h.count.setText(albums + (albums == 1 ? " album" : " albums"));
            // The default picture is set first so the header starts from it before loadArt.
            h.art.setImageResource(R.drawable.default_artwork_small);
            RowHolder.loadArt(h.art, ShortcutUtils.getArtistImageKey(query.getArtistId(),
                    query.getArtistName()));
            return;
        }
        final RowHolder row = (RowHolder) holder;
        final AlbumItem album = (AlbumItem) getItem(adapterPosition);
        // The subtitle reads like "Artist - 12 songs"; R.string.song is used only when the count
        // is exactly 1.
        row.bind(album.album, album.artist + " - " + album.songCount + " "
                        + context.getString(album.songCount == 1 ? R.string.song : R.string.songs),
                album.isSelected(), album.id == playingAlbumId,
                ShortcutUtils.getAlbumArtKey(0, album.id, album.artist, album.album, null, 0),
                !paused);
        row.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens, not captured at bind, so it stays
                // right after rows are removed or moved.
                int pos = row.getAdapterPosition();
                // While any row is selected, taps go to the click listener instead of opening the
                // album.
                if (getSelectedCount() == 0) {
                    openAlbum((AlbumItem) getItem(pos));
                } else if (clickListener != null) {
                    clickListener.onItemClick(pos);
                }
            }
        });
        row.container.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returns false, leaving the long press unconsumed, when no listener is set.
                return clickListener != null && clickListener.onItemLongClick(row.getAdapterPosition());
            }
        });
        row.menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuListener != null) {
                    menuListener.showAlbumMenu(v, (AlbumItem) getItem(row.getAdapterPosition()));
                }
            }
        });
    }

    /** Opens the album's tracks. */
    void openAlbum(AlbumItem album) {
        // BrowseTrackActivity receives the album's id, title and artist as extras.
        Intent intent = new Intent(context, BrowseTrackActivity.class);
        intent.putExtra("album_id", album.id);
        intent.putExtra("album", album.album);
        intent.putExtra("artist", album.artist);
        context.startActivity(intent);
    }
}
