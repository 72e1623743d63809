/* Badge library stand-in (see b_2): the badge drawable, a filled shape with short text in the top right corner. */
package a.a.a;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class d extends Drawable {

    /** The badge style: its shape and sizes in pixels for the given context. */
    public static class a_2 {
        final int shape;
        final float textSize;
        final int badgeColor = Color.RED;
        final int textColor = Color.WHITE;

        public a_2(Context context, int shape) {
            this.shape = shape;
            this.textSize = 9 * context.getResources().getDisplayMetrics().scaledDensity;
        }
    }

    private final a_2 style;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text = "";

    d(a_2 style) {
        this.style = style;
        paint.setTextSize(style.textSize);
        paint.setFakeBoldText(true);
    }

    /** Sets the badge text. */
    public void a(String text) {
        this.text = text == null ? "" : text;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (text.isEmpty()) {
            return;
        }
        Rect bounds = getBounds();
        float pad = style.textSize / 4;
        float width = paint.measureText(text) + 2 * pad;
        float height = style.textSize + pad;
        RectF box = new RectF(bounds.right - width, bounds.top, bounds.right, bounds.top + height);
        paint.setColor(style.badgeColor);
        canvas.drawRoundRect(box, height / 3, height / 3, paint);
        paint.setColor(style.textColor);
        canvas.drawText(text, box.left + pad, box.bottom - pad * 1.5f, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
