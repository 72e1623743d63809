/*
 * Turns a held press into repeated listener calls. A long press, by touch or by key, stamps
 * startTime and posts repeater, which calls the listener and reposts itself every INTERVAL ms
 * while the button stays pressed. A touch up or cancel, or a centre or enter key up, removes the
 * pending repeater and makes the final -1 call. A nonzero startTime is the shared mark that
 * repeats are running.
 */
package us.apps.Views;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageButton;

/**
 * An image button that, while held, calls its listener again and again: with count 0 at the
 * press, a rising count while held, and -1 at the release. The duration is the time held in ms.
 */
public class RepeatingImageButton extends ImageButton {

    public interface OnRepeatListener {
        void onRepeat(long duration, int repeatcount);
    }

    /**
     * Gap in ms between calls. Held 900 ms after the long press, the listener gets counts 0, 1, 2
     * and 3 at about 0, 260, 520 and 780 ms, then -1 with duration 900.
     */
    static final long INTERVAL = 260;

    private long startTime;
    private int repeatCount;
    private OnRepeatListener listener;

    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            doRepeat(false);
            if (isPressed()) {
                postDelayed(this, INTERVAL);
            }
        }
    };

    public RepeatingImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setLongClickable(true);
    }

    public void setRepeatListener(OnRepeatListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performLongClick() {
        startTime = SystemClock.elapsedRealtime();
        repeatCount = 0;
        post(repeater);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                && startTime != 0) {
            // A release (or a cancel) after repeats ends them; a short tap stays a click.
            removeCallbacks(repeater);
            doRepeat(true);
            startTime = 0;
            setPressed(false);
            // Returning true keeps this release from ImageButton, so a press that repeated does
            // not also count as a click.
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                && startTime != 0) {
            removeCallbacks(repeater);
            doRepeat(true);
            startTime = 0;
        }
        return super.onKeyUp(keyCode, event);
    }

    private void doRepeat(boolean last) {
        long now = SystemClock.elapsedRealtime();
        if (listener != null) {
            listener.onRepeat(now - startTime, last ? -1 : repeatCount++);
        }
    }
}
