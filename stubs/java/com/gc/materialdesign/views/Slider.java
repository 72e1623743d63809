/*
 * Stand-in for the seek slider of an outside Material Design view library that no registry serves.
 * It draws a track, the played part in the slider colour and a round thumb, and reports the value
 * the user drags or taps to.
 */
package com.gc.materialdesign.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class Slider extends View {

    public interface OnValueChangedListener {
        void onValueChanged(int value);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int max = 100;
    private int value;
    private int color = Color.parseColor("#FF4081");
    private int thumbVisibility = VISIBLE;
    private OnValueChangedListener listener;

    /**
     * The attributes in attrs, such as max, value and colour, are not read here, unlike the
     * library's Slider, which applies them.
     */
    public Slider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMax(int max) {
        this.max = Math.max(max, 0);
        invalidate();
    }

    public void setValue(int value) {
        this.value = Math.max(0, Math.min(value, max));
        invalidate();
    }

    public void setProgress(int progress) {
        setValue(progress);
    }

    public int getValue() {
        return value;
    }

    /** Shows or hides the thumb (View.VISIBLE or View.GONE). */
    public void c(int visibility) {
        thumbVisibility = visibility;
        invalidate();
    }

    /** The slider colour: the played part and the thumb. */
    @Override
    public void setBackgroundColor(int color) {
        this.color = color;
        invalidate();
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.listener = listener;
    }

    private float radius() {
        return getHeight() / 3f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = radius();
        float left = r;
        float right = getWidth() - r;
        float y = getHeight() / 2f;
        float x = max > 0 ? left + (right - left) * value / max : left;
        paint.setStrokeWidth(r / 2);
        paint.setColor(Color.GRAY);
        canvas.drawLine(left, y, right, y, paint);
        paint.setColor(color);
        canvas.drawLine(left, y, x, y, paint);
        if (thumbVisibility == VISIBLE) {
            canvas.drawCircle(x, y, r, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float r = radius();
        float width = getWidth() - 2 * r;
        if (width <= 0) {
            return false;
        }
        float fraction = Math.max(0f, Math.min(1f, (event.getX() - r) / width));
        setValue(Math.round(fraction * max));
        // The listener fires only when the finger lifts, unlike the library's Slider, which
        // reports each change while dragging.
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
            listener.onValueChanged(value);
        }
        return true;
    }
}
