/*
 * Loads bitmaps for the artwork keys built by ShortcutUtils, reports them to callbacks with a
 * Palette swatch, and makes letter placeholder drawables. loadArtwork tags the view with the key
 * and runs load on AsyncTask's thread pool. Back on the main thread, it drops the result if the
 * view has since been tagged with another key. load picks the source by key prefix: a file's
 * embedded picture with MediaStore album art as fallback, album art by album id, or the first
 * album art among an artist's albums. One shared instance holds the application context.
 */
package us.syvitro.marine.artwork;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v7.graphics.Palette;
import android.widget.ImageView;

import java.io.InputStream;

import us.syvitro.utils.MusicUtils;
import us.syvitro.utils.ShortcutUtils;
import us.syvitro.utils.ThemeManager;

/**
 * Loads pictures by the keys of ShortcutUtils: MediaStore album art, the picture embedded in a
 * file, or an artist's album art. Loading runs in the background; the callback hears the result
 * on the main thread. It also makes the letter placeholders.
 */
public final class ArtworkManager {

    public interface ArtworkCallback {
        void onArtworkLoaded(Bitmap bitmap, Palette.Swatch swatch);

        void onArtworkFailed();

        void onLoadStarted();
    }

    static final Uri ALBUM_ART = Uri.parse("content://media/external/audio/albumart");

    private static ArtworkManager instance;
    /**
     * Static so the static getLetterDrawable can read it. updateAccentColor changes it for every
     * later placeholder.
     */
    private static int letterColor = ThemeManager.DEFAULT_ACCENT;

    private final Context context;
    private boolean letterPlaceholder;

    private ArtworkManager(Context context) {
        // The application context is kept so the long-lived instance holds no activity.
        this.context = context.getApplicationContext();
        // Read once here; later changes come only through setLetterPlaceholder.
        letterPlaceholder = MusicUtils.getInstance(context).getLetterPlaceholder();
    }

    public static synchronized ArtworkManager getInstance(Context context) {
        if (instance == null) {
            instance = new ArtworkManager(context);
        }
        return instance;
    }

    public boolean isLetterPlaceholderEnabled() {
        return letterPlaceholder;
    }

    public void setLetterPlaceholder(boolean enabled) {
        letterPlaceholder = enabled;
    }

    /** The colour of the letter placeholders. */
    public void updateAccentColor(int color) {
        letterColor = color;
    }

    /** The first letter of the title, white on the accent colour. */
    public static Drawable getLetterDrawable(String title) {
        // The title " beat" gives "B", and a null or blank title gives "?".
        String letter = title == null || title.trim().isEmpty() ? "?"
                : title.trim().substring(0, 1).toUpperCase();
        return new LetterDrawable(letter, letterColor);
    }

    /**
     * Loads the picture of key for the view; a later load for the same view wins. The callback
     * sets the view.
     */
    public void loadArtwork(final ImageView view, final String key, final ArtworkCallback callback) {
        // onLoadStarted runs on the caller's thread before any work starts.
        callback.onLoadStarted();
        if (view != null) {
            // The tag marks the latest request for this view, and an older task that finds another
            // key in the tag discards its result. Two requests for the same key both apply.
            view.setTag(key);
        }
        // The thread pool lets many rows load at once instead of queueing on AsyncTask's serial
        // executor.
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                return load(key);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // A null key or view skips the check. A null key always loads null and so fails.
                if (view != null && key != null && !key.equals(view.getTag())) {
                    return;
                }
                if (bitmap == null) {
                    callback.onArtworkFailed();
                } else {
                    Palette palette = Palette.from(bitmap).generate();
                    // The vibrant swatch is preferred, then the dominant one, which may itself be
                    // null.
                    Palette.Swatch swatch = palette.getVibrantSwatch();
                    callback.onArtworkLoaded(bitmap, swatch != null ? swatch : palette.getDominantSwatch());
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** The picture of key, or null. */
    public Bitmap load(String key) {
        if (key == null) {
            return null;
        }
        // Bad numbers, missing colons and query failures surface as RuntimeException and all end
        // as null, as does an unknown prefix.
        try {
            if (key.startsWith(ShortcutUtils.EMBEDDED)) {
                // An embedded key reads as prefix, album id, colon, path. With rest "12:/a.mp3"
                // the colon is at 2, the file's picture is tried first, and album 12 is the
                // fallback.
                String rest = key.substring(ShortcutUtils.EMBEDDED.length());
                int colon = rest.indexOf(':');
                Bitmap embedded = embedded(rest.substring(colon + 1));
                // Without a colon the whole rest is used as the path. If that gives no picture,
                // the fallback parse throws and the catch returns null.
                return embedded != null ? embedded : albumArt(Long.parseLong(rest.substring(0, colon)));
            } else if (key.startsWith(ShortcutUtils.ALBUM)) {
                return albumArt(Long.parseLong(key.substring(ShortcutUtils.ALBUM.length())));
            } else if (key.startsWith(ShortcutUtils.ARTIST)) {
                return artistArt(Long.parseLong(key.substring(ShortcutUtils.ARTIST.length())));
            }
        } catch (RuntimeException e) {
            return null;
        }
        return null;
    }

    private Bitmap albumArt(long albumId) {
        try {
            // Opens the album art URI with the id appended. A missing picture or any open or
            // decode error ends in null.
            InputStream in = context.getContentResolver().openInputStream(
                    ContentUris.withAppendedId(ALBUM_ART, albumId));
            if (in == null) {
                return null;
            }
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    private static Bitmap embedded(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            byte[] picture = retriever.getEmbeddedPicture();
            return picture == null ? null : BitmapFactory.decodeByteArray(picture, 0, picture.length);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Release runs on every path, and an error from it is ignored.
                retriever.release();
            } catch (Exception e) {
                // already released
            }
        }
    }

    /** The art of the first of the artist's albums that has one. */
    private Bitmap artistArt(long artistId) {
        // Asks MediaStore for the artist's album ids in the provider's default order. Each is
        // tried in turn, and the first album with art wins.
        Cursor c = context.getContentResolver().query(
                MediaStore.Audio.Artists.Albums.getContentUri("external", artistId),
                new String[] {MediaStore.Audio.Albums._ID}, null, null, null);
        if (c == null) {
            return null;
        }
        try {
            while (c.moveToNext()) {
                Bitmap art = albumArt(c.getLong(0));
                if (art != null) {
                    return art;
                }
            }
            return null;
        } finally {
            // The cursor is closed on every path, including the early return.
            c.close();
        }
    }

    /** A letter in a coloured square. */
    static final class LetterDrawable extends Drawable {
        private final String letter;
        private final int color;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        LetterDrawable(String letter, int color) {
            this.letter = letter;
            this.color = color;
        }

        @Override
        public void draw(Canvas canvas) {
            // Fills the bounds with the colour, then draws the letter in white at half the bounds'
            // height.
            Rect b = getBounds();
            paint.setColor(color);
            canvas.drawRect(b, paint);
            paint.setColor(0xFFFFFFFF);
            paint.setTextSize(b.height() / 2f);
            paint.setTextAlign(Paint.Align.CENTER);
            // Centres the text box vertically. Ascent is negative, so with an ascent of -40 and a
            // descent of 10 the baseline sits at centerY + 15.
            canvas.drawText(letter, b.exactCenterX(),
                    b.exactCenterY() - (paint.descent() + paint.ascent()) / 2, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }
    }
}
