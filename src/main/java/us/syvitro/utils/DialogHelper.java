/*
 * Shows a popup menu, a support DialogFragment or a plain Dialog, and skips the cases where there
 * is nothing to show.
 */
package us.syvitro.utils;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.PopupMenu;

import com.afollestad.materialdialogs.DialogAction;

/**
 * Shows popups and dialogs.
 */
public final class DialogHelper {

    /** Receives the button a dialog was closed with. */
    public interface ActionCallback {
        void onAction(DialogAction action);
    }

    private DialogHelper() {
    }

    /** Shows the popup; returns whether it was shown. */
    public static boolean showPopup(Context context, PopupMenu popup) {
        // A null popup, or one whose menu has no items, is not shown, and false tells the caller
        // so. The context is not read.
        if (popup == null || popup.getMenu().size() == 0) {
            return false;
        }
        popup.show();
        return true;
    }

    public static void showDialog(FragmentActivity activity, DialogFragment dialog, String tag) {
        // The tag lets the fragment manager find the dialog again later.
        dialog.show(activity.getSupportFragmentManager(), tag);
    }

    public static void showDialog(Context context, Dialog dialog) {
        if (dialog != null) {
            dialog.show();
        }
    }
}
