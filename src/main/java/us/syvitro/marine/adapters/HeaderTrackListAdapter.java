/*
 * Shows a track list in a RecyclerView, with an optional header row in front of the tracks. Every
 * position the adapter sees or hands out is an adapter position, and offset() turns it into a
 * tracks index by subtracting one when the header is shown. Rows are bound through RowHolder and
 * the header through HeaderHolder, and both load their art by ShortcutUtils keys. The playing mark
 * follows playingId, which is read from PlaybackHelper at construction and on refreshNowPlaying.
 * Art loading can be paused during drags and resumed with a full rebind.
 */
package us.syvitro.marine.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import mobilevalley.mp3player.mp3cutter.ringtonemaker.R;
import us.syvitro.listeners.ItemSelectionListener;
import us.syvitro.marine.helpers.PlaybackHelper;
import us.syvitro.models.HeaderInfo;
import us.syvitro.models.TrackItem;
import us.syvitro.utils.ShortcutUtils;

/**
 * A track list with a header row at position 0. Positions given to the listener are adapter
 * positions; getTrack and removeTrack take them too.
 */
public class HeaderTrackListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    static final int HEADER = 0;
    static final int ROW = 1;

    /**
     * The list is kept by reference from the constructor, so whoever changes it must notify the
     * adapter.
     */
    public List<TrackItem> tracks;
    private final Context context;
    private final HeaderInfo header;
    private final long headerId;
    private final ItemSelectionListener listener;
    private View.OnClickListener clickListener;
    /**
     * Decides whether position 0 is the header. The setter does not notify, so the layout changes
     * only at the next refresh.
     */
    private boolean showHeader;
    private boolean paused;
    private long playingId = -1;

    public HeaderTrackListAdapter(Context context, List<TrackItem> tracks, HeaderInfo header, long id,
            ItemSelectionListener listener) {
        this.context = context;
        this.tracks = tracks;
        this.header = header;
        this.headerId = id;
        this.listener = listener;
        playingId = PlaybackHelper.getAudioId();
    }

    public void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    public void setShowHeader(boolean show) {
        showHeader = show;
    }

    /**
     * With the header shown and five tracks, getItemCount is 6 and adapter position 3 maps to
     * tracks.get(2).
     */
    private int offset() {
        return showHeader ? 1 : 0;
    }

    public TrackItem getTrack(int position) {
        return tracks.get(position - offset());
    }

    public List<TrackItem> getTracks() {
        return tracks;
    }

    public int getSelectedCount() {
        int count = 0;
        for (TrackItem t : tracks) {
            if (t.isSelected()) {
                count++;
            }
        }
        return count;
    }

    public void removeTrack(int position) {
        // Bounds are checked on the tracks index, so the header position or a stale position is
        // ignored, but notify gets the adapter position.
        int index = position - offset();
        if (index >= 0 && index < tracks.size()) {
            tracks.remove(index);
            notifyItemRemoved(position);
        }
    }

    public void clear() {
        tracks.clear();
        notifyDataSetChanged();
    }

    /** Art is not loaded while the list is dragged. */
    public void pauseLoading() {
        paused = true;
    }

    public void resumeLoading() {
        // Only a real pause leads to a rebind, so calling resume twice refreshes once. The rebind
        // lets rows that were bound while paused load their art.
        if (paused) {
            paused = false;
            notifyDataSetChanged();
        }
    }

    public void refreshNowPlaying(Context context) {
        playingId = PlaybackHelper.getAudioId();
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return showHeader && position == 0 ? HEADER : ROW;
    }

    /** The audio id of a row; the header's is -1. */
    @Override
    public long getItemId(int position) {
        return getItemViewType(position) == HEADER ? -1 : getTrack(position).id;
    }

    @Override
    public int getItemCount() {
        return tracks.size() + offset();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == HEADER ? new HeaderHolder(parent, clickListener) : new RowHolder(parent);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderHolder) {
            HeaderHolder h = (HeaderHolder) holder;
            h.title.setText(header.getTitle());
            h.subtitle.setText(header.getSubtitle());
            h.count.setText(header.getSongCount());
            // The default art is set before loading so a recycled header does not keep showing the
            // previous list's picture while the new one loads.
            h.art.setImageResource(R.drawable.default_artwork_small);
            TrackItem first = tracks.isEmpty() ? null : tracks.get(0);
            // When the header type is 3, the art key comes from headerId and the title. Otherwise
            // it comes from the first track's album fields, and an empty list keeps the default
            // art.
            if (header.getType() == 3) {
                RowHolder.loadArt(h.art, ShortcutUtils.getArtistImageKey(headerId, header.getTitle()));
            } else if (first != null) {
                RowHolder.loadArt(h.art, ShortcutUtils.getAlbumArtKey(0, first.albumId,
                        first.artist, first.album, first.path, first.trackNumber));
            }
            return;
        }
        final RowHolder row = (RowHolder) holder;
        final TrackItem track = getTrack(position);
        // A row counts as playing when its audio id equals playingId, so every copy of the playing
        // track is marked. Art is skipped while loading is paused.
        row.bind(track.title, track.artist, track.isSelected(), track.id == playingId,
                ShortcutUtils.getAlbumArtKey(0, track.albumId, track.artist, track.album,
                        track.path, track.trackNumber), !paused);
        row.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured at bind, so it stays
                // right after rows above are moved or removed.
                listener.onItemClick(row.getAdapterPosition());
            }
        });
        row.container.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return listener.onItemLongClick(row.getAdapterPosition());
            }
        });
        row.menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = row.getAdapterPosition();
                // NO_POSITION means the row is being removed or the data changed since layout, so
                // the click is dropped.
                if (pos != RecyclerView.NO_POSITION) {
                    listener.onMenuClick(v, getTrack(pos), pos);
                }
            }
        });
    }
}
