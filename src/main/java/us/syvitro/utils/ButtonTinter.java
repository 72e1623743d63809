/*
 * Sets a background tint list on an image view through ViewCompat and does nothing for a null
 * view.
 */
package us.syvitro.utils;

import android.content.res.ColorStateList;
import android.support.v4.view.ViewCompat;
import android.widget.ImageView;

/**
 * Tints the background of image buttons.
 */
public final class ButtonTinter {

    private ButtonTinter() {
    }

    public static void tint(ImageView view, ColorStateList tint) {
        if (view != null) {
            ViewCompat.setBackgroundTintList(view, tint);
        }
    }
}
