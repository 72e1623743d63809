/*
 * Backs a ViewPager with one ImageView per queued track and holds its own copy of the track list.
 * Each page starts with the default artwork. ArtworkManager then loads the artist image or the
 * album art, as the settings choose, and on failure a letter drawable is shown if that option is
 * enabled. One shared GestureDetector turns touches on any page into single-tap, double-tap and
 * vertical-swipe calls on the listener. Every change to the list calls notifyDataSetChanged, and
 * getItemPosition returns POSITION_NONE, so all pages are rebuilt in the new order.
 */
package us.syvitro.marine.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v7.graphics.Palette;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import mobilevalley.mp3player.mp3cutter.ringtonemaker.R;
import us.syvitro.marine.artwork.ArtworkManager;
import us.syvitro.models.TrackItem;
import us.syvitro.utils.MusicUtils;
import us.syvitro.utils.ShortcutUtils;

/**
 * One page of album art per queue entry. Taps and vertical swipes on the art go to the
 * listener: a swipe down is gesture 2, a swipe up gesture 3.
 */
public class ArtPagerAdapter extends PagerAdapter {

    /**
     * Each method's result is returned from the detector callback, marking the gesture as handled
     * or not.
     */
    public interface ArtPagerListener {
        boolean onArtGesture(int direction);

        boolean onArtDoubleTap();

        boolean onArtSingleTap();
    }

    public static final int TOP_TO_BOTTOM = 2;
    public static final int BOTTOM_TO_TOP = 3;
    /**
     * Minimum vertical travel for a swipe, in the units of the touch coordinates.
     */
    static final int SWIPE_DISTANCE = 100;

    private final Context context;
    private final ArtPagerListener listener;
    private final GestureDetector detector;
    private List<TrackItem> items;

    public ArtPagerAdapter(Context context, List<TrackItem> items, ArtPagerListener listener) {
        this.context = context;
        // Copied so that later changes to the caller's list do not reach the pager until setItems.
        this.items = new ArrayList<TrackItem>(items);
        this.listener = listener;
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event lets the view receive the rest of the gesture, so taps
                // and flings can be recognised.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return ArtPagerAdapter.this.listener.onArtSingleTap();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return ArtPagerAdapter.this.listener.onArtDoubleTap();
            }

            @Override
            public boolean onFling(MotionEvent start, MotionEvent end, float vx, float vy) {
                // Without a start event there is no distance to measure.
                if (start == null) {
                    return false;
                }
                float dx = end.getX() - start.getX();
                float dy = end.getY() - start.getY();
                // Only mostly vertical flings count: dy must be larger than dx in size and at
                // least 100. With dx 30 and dy 150 it is a swipe down; with dx 120 and dy 110 the
                // fling is ignored here.
                if (Math.abs(dy) <= Math.abs(dx) || Math.abs(dy) < SWIPE_DISTANCE) {
                    return false;
                }
                // A positive dy means the finger moved down the screen.
                return ArtPagerAdapter.this.listener.onArtGesture(dy > 0 ? TOP_TO_BOTTOM : BOTTOM_TO_TOP);
            }
        });
    }

    public void setItems(List<TrackItem> tracks) {
        items = new ArrayList<TrackItem>(tracks);
        notifyDataSetChanged();
    }

    public void moveItem(int from, int to) {
        if (from >= 0 && from < items.size() && to >= 0 && to < items.size()) {
            // Removes first, then inserts at the target: moving 0 to 2 in [A, B, C] gives [B, C,
            // A].
            items.add(to, items.remove(from));
            notifyDataSetChanged();
        }
    }

    public void removeItem(int position) {
        if (position >= 0 && position < items.size()) {
            items.remove(position);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page is reported as gone after a change, so the pager destroys and re-creates all
        // pages. That is needed because moveItem and removeItem change which track sits at each
        // position.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the page key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final ImageView view = new ImageView(context);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setImageResource(R.drawable.default_artwork_small);
        final TrackItem track = items.get(position);
        MusicUtils settings = MusicUtils.getInstance(context);
        // The same picture as the mini player: the artist's or the track's, by the settings.
        String key = settings.useArtistImagePlayingView()
                ? ShortcutUtils.getArtistImageKey(track.artistId, track.artist)
                : ShortcutUtils.getAlbumArtKey(settings.getAlbumArtSource(), track.albumId,
                        track.artist, track.album, track.path, track.trackNumber);
        final ArtworkManager artwork = ArtworkManager.getInstance(context);
        artwork.loadArtwork(view, key, new ArtworkManager.ArtworkCallback() {
            @Override
            public void onArtworkLoaded(Bitmap bitmap, Palette.Swatch swatch) {
                view.setImageBitmap(bitmap);
            }

            @Override
            public void onArtworkFailed() {
                if (artwork.isLetterPlaceholderEnabled()) {
                    view.setImageDrawable(ArtworkManager.getLetterDrawable(track.title));
                }
            }

            @Override
            public void onLoadStarted() {
            }
        });
        // Every page's touches go to the one shared detector.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });
        // The page must be added to the container here; destroyItem later removes the same view.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
