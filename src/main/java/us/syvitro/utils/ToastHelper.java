/*
 * Creates and shows a toast from a string resource or from text; showMessage just calls the text
 * overload.
 */
package us.syvitro.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows toasts.
 */
public final class ToastHelper {

    private ToastHelper() {
    }

    public static void show(Context context, int resId, int duration) {
        Toast.makeText(context, resId, duration).show();
    }

    public static void show(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }

    public static void showMessage(Context context, String message, int duration) {
        show(context, message, duration);
    }
}
