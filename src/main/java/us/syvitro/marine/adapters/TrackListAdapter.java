/*
 * Binds track rows for a RecyclerView and plugs them into the drag and swipe managers of the
 * advrecyclerview library. In queue mode, switched on by initialize, the playing row is the
 * service's queue position, removals are passed on to PlaybackHelper, and drags and swipes go to
 * the hosting PlayQueueActivity. Otherwise the playing row is matched by audio id. A
 * TrackAdapterListener, if set, takes precedence for drags, swipes and clicks. Clicks also go to
 * the ItemSelectionListener, which handles selection and the row menu. Row ids come from object
 * identity, so the managers can follow a row while it moves.
 */
package us.syvitro.marine.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionDefault;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionRemoveItem;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableSwipeableItemViewHolder;

import java.util.ArrayList;
import java.util.List;

import mobilevalley.mp3player.mp3cutter.ringtonemaker.R;
import us.syvitro.listeners.ItemSelectionListener;
import us.syvitro.marine.activities.PlayQueueActivity;
import us.syvitro.marine.artwork.ArtworkManager;
import us.syvitro.marine.helpers.PlaybackHelper;
import us.syvitro.models.TrackItem;
import us.syvitro.utils.ShortcutUtils;
import us.syvitro.utils.ThemeManager;

/**
 * Track rows that can be dragged by their art and swiped away. In the play queue (after
 * initialize) a drag moves the track in the service queue and a swipe runs the configured song
 * (left) or album (right) action; in a playlist the TrackAdapterListener hears those events.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackHolder>
        implements DraggableItemAdapter<TrackListAdapter.TrackHolder>,
        SwipeableItemAdapter<TrackListAdapter.TrackHolder> {

    /**
     * Receives row events in place of the play queue activity. When set, it is preferred over both
     * the queue path and the plain click listener.
     */
    public interface TrackAdapterListener {
        void onTrackRemoved(int position);

        void onTrackDismissed(int position);

        void onItemClick(View v);

        void onTrackMoved(TrackItem track, int fromPosition, int toPosition);
    }

    private final Context context;
    private final ItemSelectionListener selectionListener;
    /**
     * Kept by reference from the constructor but copied in setItems, so only the constructor's
     * list is shared with the caller.
     */
    private List<TrackItem> items;
    private View.OnClickListener itemClickListener;
    private TrackAdapterListener trackListener;
    /**
     * Switched on by initialize and never switched off. It decides how the playing row is found
     * and whether removals reach the service queue.
     */
    private boolean queue;
    private long playingId = -1;

    public TrackListAdapter(Context context, List<TrackItem> items,
            ItemSelectionListener selectionListener) {
        this.context = context;
        this.items = items != null ? items : new ArrayList<TrackItem>();
        this.selectionListener = selectionListener;
        // Set here in the constructor because RecyclerView refuses this change once observers are
        // registered. The drag and swipe managers rely on stable ids.
        setHasStableIds(true);
    }

    /** Makes this the play queue's list: its rows mirror the service queue. */
    public void initialize() {
        queue = true;
    }

    public void setOnItemClickListener(View.OnClickListener listener) {
        itemClickListener = listener;
    }

    public void setTrackListener(TrackAdapterListener listener) {
        trackListener = listener;
    }

    public void setItems(List<TrackItem> tracks) {
        // Copies the given list, so later changes to the caller's list do not reach the adapter. A
        // null list gives an empty one.
        items = tracks != null ? new ArrayList<TrackItem>(tracks) : new ArrayList<TrackItem>();
        notifyDataSetChanged();
    }

    public List<TrackItem> getTracks() {
        return items;
    }

    public TrackItem getItem(int position) {
        return items.get(position);
    }

    /** The audio id of the row. */
    public long getEntryAt(int position) {
        return items.get(position).id;
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /** Removes the row; in the play queue also the entry of the service queue. */
    public void removeItem(int position) {
        if (position < 0 || position >= items.size()) {
            return;
        }
        // The row is removed first and the service entry at the same index second. This keeps the
        // two lists aligned only as long as they matched before.
        items.remove(position);
        notifyItemRemoved(position);
        if (queue) {
            PlaybackHelper.removeQueueItem(position);
        }
    }

    public void moveItem(TrackItem track, int from, int to) {
        if (from == to || from < 0 || from >= items.size() || to < 0 || to >= items.size()) {
            return;
        }
        // Removes, then inserts. Moving from 1 to 3 in [A, B, C, D] gives [A, C, D] and then [A,
        // C, D, B].
        items.add(to, items.remove(from));
        notifyItemMoved(from, to);
    }

    public int getSelectedCount() {
        int count = 0;
        for (TrackItem t : items) {
            if (t.isSelected()) {
                count++;
            }
        }
        return count;
    }

    public void selectAll() {
        for (TrackItem t : items) {
            t.setSelected(true);
        }
        // Selection lives on the TrackItem objects, so the whole list is rebound to show it.
        notifyDataSetChanged();
    }

    public void clearSelection() {
        for (TrackItem t : items) {
            t.setSelected(false);
        }
        notifyDataSetChanged();
    }

    /**
     * The list reached its top. Nothing to do: the loader hands over the whole list at once, so
     * there is nothing to load at an edge, and the drag manager scrolls at the edges itself.
     */
    public void handleTopEdge() {
    }

    /** The list reached its bottom. Nothing to do, as at the top. */
    public void handleBottomEdge() {
    }

    /** Marks the playing row. In the play queue the playing entry is the service's position. */
    public void highlightCurrent(Context context, RecyclerView view) {
        // Refreshes the id that non-queue rows compare against and rebinds every row, which also
        // re-reads the queue position in queue mode.
        playingId = PlaybackHelper.getAudioId();
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // The id is the TrackItem's identity hash, so the same object keeps its id through moves
        // and rebinds, whatever its audio id.
        return System.identityHashCode(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_track, parent, false));
    }

    @Override
    public void onBindViewHolder(final TrackHolder holder, int position) {
        final TrackItem track = items.get(position);
        holder.title.setText(track.title);
        holder.subtitle.setText(track.artist);
        // In the queue, the playing row is the service's queue position, so only that one entry is
        // marked even if the song appears twice. Elsewhere every row with the playing id is
        // marked.
        boolean playing = queue ? position == PlaybackHelper.getQueuePosition()
                : track.id == playingId;
        holder.title.setTypeface(null, playing ? Typeface.BOLD : Typeface.NORMAL);
        holder.title.setTextColor(playing ? ThemeManager.getInstance().getAccentColor()
                : holder.subtitle.getCurrentTextColor());
        holder.container.setBackgroundColor(track.isSelected() ? 0x33888888 : Color.TRANSPARENT);
        // Reset before loading so a recycled holder does not show the previous row's art. The
        // manager's key check drops late results for the old key.
        holder.art.setImageResource(R.drawable.default_artwork_small);
        ArtworkManager.getInstance(context).loadArtwork(holder.art,
                ShortcutUtils.getAlbumArtKey(0, track.albumId, track.artist, track.album,
                        track.path, track.trackNumber), new ArtworkManager.ArtworkCallback() {
                    @Override
                    public void onArtworkLoaded(Bitmap bitmap, Palette.Swatch swatch) {
                        holder.art.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onArtworkFailed() {
                    }

                    @Override
                    public void onLoadStarted() {
                    }
                });
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The track listener wins over the plain click listener, but the selection
                // listener hears the click in either case.
                if (trackListener != null) {
                    trackListener.onItemClick(holder.itemView);
                } else if (itemClickListener != null) {
                    itemClickListener.onClick(holder.itemView);
                }
                if (selectionListener != null) {
                    selectionListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        holder.container.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Without a selection listener, the long click is not consumed.
                return selectionListener != null
                        && selectionListener.onItemLongClick(holder.getAdapterPosition());
            }
        });
        holder.menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                // Skips clicks on a row that is being removed or not yet laid out.
                if (selectionListener != null && pos != RecyclerView.NO_POSITION) {
                    selectionListener.onMenuClick(v, items.get(pos), pos);
                }
            }
        });
    }

    // Dragging: by the art

    @Override
    public boolean onCheckCanStartDrag(TrackHolder holder, int position, int x, int y) {
        View art = holder.art;
        // The art's left edge moves with the swiped container, so the container's translation is
        // rounded and added. A translation of 10.6 and an art left of 16 give 27, and with a width
        // of 48 a drag starts for x from 27 up to 74.
        int left = (int) (holder.container.getTranslationX() + 0.5f) + art.getLeft();
        return x >= left && x < left + art.getWidth();
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(TrackHolder holder, int position) {
        // Null puts no limit on where the item can be dragged.
        return null;
    }

    @Override
    public void onMoveItem(int from, int to) {
        if (from == to) {
            return;
        }
        // The track is read before anything moves it. In the first two branches the move is handed
        // on, and this method leaves items unchanged.
        TrackItem track = items.get(from);
        if (trackListener != null) {
            trackListener.onTrackMoved(track, from, to);
        } else if (queue && context instanceof PlayQueueActivity) {
            ((PlayQueueActivity) context).moveQueueItem(track, from, to);
        } else {
            moveItem(track, from, to);
        }
    }

    @Override
    public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
        return true;
    }

    @Override
    public void onItemDragStarted(int position) {
    }

    @Override
    public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
    }

    // Swiping: left and right

    @Override
    public int onGetSwipeReactionType(TrackHolder holder, int position, int x, int y) {
        return SwipeableItemConstants.REACTION_CAN_SWIPE_BOTH_H;
    }

    @Override
    public void onSwipeItemStarted(TrackHolder holder, int position) {
    }

    @Override
    public void onSetSwipeBackground(TrackHolder holder, int position, int type) {
    }

    @Override
    public SwipeResultAction onSwipeItem(TrackHolder holder, final int position, final int result) {
        // Only a completed left or right swipe acts. Any other result returns the default action,
        // which leaves the row in place.
        if (result != SwipeableItemConstants.RESULT_SWIPED_LEFT
                && result != SwipeableItemConstants.RESULT_SWIPED_RIGHT) {
            return new SwipeResultActionDefault();
        }
        return new SwipeResultActionRemoveItem() {
            @Override
            protected void onPerformAction() {
                // Position and direction are captured when the swipe ends.
                onSwiped(position, result == SwipeableItemConstants.RESULT_SWIPED_LEFT);
            }
        };
    }

    void onSwiped(int position, boolean left) {
        // Through the track listener, a left swipe reports a removal and a right swipe a
        // dismissal. In the queue, left runs the activity's song action and right its album
        // action. With neither, nothing changes here.
        if (trackListener != null) {
            if (left) {
                trackListener.onTrackRemoved(position);
            } else {
                trackListener.onTrackDismissed(position);
            }
        } else if (queue && context instanceof PlayQueueActivity) {
            PlayQueueActivity activity = (PlayQueueActivity) context;
            if (left) {
                activity.handleSongAction(position);
            } else {
                activity.handleAlbumAction(position);
            }
            // Rebinds all rows so the swiped row is drawn again from the current list.
            notifyDataSetChanged();
        }
    }

    /**
     * Holder for the drag and swipe rows. The container is the part that slides on a swipe, and
     * the art is the drag handle checked in onCheckCanStartDrag.
     */
    public static final class TrackHolder extends AbstractDraggableSwipeableItemViewHolder {
        final View container;
        final ImageView art;
        final TextView title;
        final TextView subtitle;
        final View menu;

        TrackHolder(View view) {
            super(view);
            container = view.findViewById(R.id.track_container);
            art = (ImageView) view.findViewById(R.id.track_art);
            title = (TextView) view.findViewById(R.id.track_title);
            subtitle = (TextView) view.findViewById(R.id.track_subtitle);
            menu = view.findViewById(R.id.track_menu);
        }

        @Override
        public View getSwipeableContainerView() {
            return container;
        }
    }
}
