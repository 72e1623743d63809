/*
 * Builds and shows a two-button dialog that promotes one app. Both public methods share build and
 * differ only in the title. build wires the buttons through onAny, so the store page for
 * PROMOTED_PACKAGE opens before the callback learns which button was pressed. The callback may be
 * null, in which case only the Download action runs.
 */
package us.syvitro;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import us.syvitro.m.StoreHelper;
import us.syvitro.utils.DialogHelper;

/**
 * The promotion of the developer's app locker: Download opens its store page, Later closes. The
 * pressed button is handed to the callback.
 */
public final class PromoDialogs {

    /**
     * Package whose store page Download opens through StoreHelper.
     */
    static final String PROMOTED_PACKAGE = "com.tools.applock";

    private PromoDialogs() {
    }

    public static MaterialDialog show(Activity activity, String text,
            DialogHelper.ActionCallback callback) {
        // The dialog is built and displayed at once and returned, so the caller can keep it and
        // dismiss it.
        return build(activity, "New from us", text, callback).show();
    }

    /** The same promotion for users of the pro version. */
    public static MaterialDialog showForPro(Activity activity, String text,
            DialogHelper.ActionCallback callback) {
        return build(activity, "Thank you for going pro", text, callback).show();
    }

    private static MaterialDialog.Builder build(final Activity activity, String title, String text,
            final DialogHelper.ActionCallback callback) {
        return new MaterialDialog.Builder(activity)
                .title(title)
                .content(text)
                .positiveText("Download")
                .negativeText("Later")
                .onAny(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Only Download has an action of its own; Later reaches just the callback.
                        if (which == DialogAction.POSITIVE) {
                            StoreHelper.openStorePage(activity, PROMOTED_PACKAGE);
                        }
                        if (callback != null) {
                            callback.onAction(which);
                        }
                    }
                });
    }
}
