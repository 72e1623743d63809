/*
 * Blurs the given art off the main thread and wraps the result in a crossfade from the drawable
 * shown now. blur shrinks the bitmap by SCALE and averages each pixel with its neighbours within
 * RADIUS.
 */
package us.syvitro.marine.loaders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;

import us.syvitro.loaders.BaseLoader;
import us.syvitro.marine.models.ArtworkData;

/**
 * Blurs the art for the player background and crossfades to it from the picture shown now.
 */
public class BlurLoader extends BaseLoader<ArtworkData> {

    /**
     * Each side shrinks by this factor: a 640 x 480 bitmap is blurred at 80 x 60, and a side below
     * 8 still keeps one pixel.
     */
    static final int SCALE = 8;
    /**
     * Half-width of the window: radius 2 averages a 5 x 5 square of 25 pixels.
     */
    static final int RADIUS = 2;

    private final Drawable current;
    private final Bitmap bitmap;

    public BlurLoader(Context context, Drawable current, Bitmap bitmap) {
        super(context);
        this.current = current;
        this.bitmap = bitmap;
    }

    @Override
    public ArtworkData loadInBackground() {
        if (bitmap == null) {
            return null;
        }
        Bitmap blurred = blur(bitmap);
        // When the current drawable is itself a crossfade from a prior load, its second layer, the
        // picture it fades to, becomes the start, so crossfades do not nest.
        Drawable from = current instanceof TransitionDrawable
                ? ((TransitionDrawable) current).getDrawable(1) : current;
        ArtworkData data = new ArtworkData();
        data.drawable = new TransitionDrawable(new Drawable[] {
                from != null ? from : new ColorDrawable(Color.TRANSPARENT),
                new BitmapDrawable(getContext().getResources(), blurred)
        });
        // The first layer fades out as the second fades in; TransitionDrawable shows its first
        // layer until startTransition is called on it.
        data.drawable.setCrossFadeEnabled(true);
        return data;
    }

    /** A box blur of a scaled-down copy. */
    public static Bitmap blur(Bitmap source) {
        int w = Math.max(1, source.getWidth() / SCALE);
        int h = Math.max(1, source.getHeight() / SCALE);
        Bitmap small = Bitmap.createScaledBitmap(source, w, h, true);
        int[] in = new int[w * h];
        int[] out = new int[w * h];
        small.getPixels(in, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int dy = -RADIUS; dy <= RADIUS; dy++) {
                    for (int dx = -RADIUS; dx <= RADIUS; dx++) {
                        // Coordinates are clamped, so border pixels reuse the edge row or column
                        // and n always reaches 25.
                        int sx = Math.max(0, Math.min(w - 1, x + dx));
                        int sy = Math.max(0, Math.min(h - 1, y + dy));
                        int c = in[sy * w + sx];
                        a += c >>> 24;
                        r += (c >> 16) & 0xFF;
                        g += (c >> 8) & 0xFF;
                        b += c & 0xFF;
                        n++;
                    }
                }
                out[y * w + x] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
        return Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888);
    }
}
