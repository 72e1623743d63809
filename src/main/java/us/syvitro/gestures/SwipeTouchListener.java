/*
 * Feeds every touch to a GestureDetector and maps its results to four overridable callbacks.
 * onDown claims the gesture so later events keep arriving, and a single tap calls onTap. A fling
 * is judged on its larger axis against SWIPE_DISTANCE pixels and SWIPE_VELOCITY pixels per second.
 * Only upward vertical flings count.
 */
package us.syvitro.gestures;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns touches into a tap, or a swipe up, right or left. Subclasses override the
 * callbacks they need.
 */
public class SwipeTouchListener implements View.OnTouchListener {

    static final int SWIPE_DISTANCE = 100;
    static final int SWIPE_VELOCITY = 100;

    private final GestureDetector detector;

    public SwipeTouchListener(Context context) {
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning false here would make the view drop the rest of the gesture, so no tap
                // or fling would be seen.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTap();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent start, MotionEvent end, float vx, float vy) {
                if (start == null) {
                    return false;
                }
                float dx = end.getX() - start.getX();
                float dy = end.getY() - start.getY();
                if (Math.abs(dx) > Math.abs(dy)) {
                    if (Math.abs(dx) < SWIPE_DISTANCE || Math.abs(vx) < SWIPE_VELOCITY) {
                        return false;
                    }
                    if (dx > 0) {
                        onSwipeRight();
                    } else {
                        onSwipeLeft();
                    }
                } else {
                    // Screen y grows downward, so an up swipe has dy below -100. A dy of -250 with
                    // vy -600 calls onSwipeUp, while a downward dy of 300 is ignored.
                    if (dy > -SWIPE_DISTANCE || Math.abs(vy) < SWIPE_VELOCITY) {
                        return false;
                    }
                    onSwipeUp();
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    public void onTap() {
    }

    public void onSwipeUp() {
    }

    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }
}
