/*
 * Shows a three-button rating dialog. Rate opens this app's own store page through StoreHelper,
 * using the package name of the given activity. Write to us starts a mail composer addressed to
 * email. Later gets no action here.
 */
package us.syvitro;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import us.syvitro.m.StoreHelper;

/**
 * Asks the user to rate the app on its store page or to write to the developer.
 */
public final class RateHelper {

    private RateHelper() {
    }

    /**
     * Returns the dialog already shown, so the caller can dismiss it.
     */
    public static MaterialDialog showRateDialog(final Activity activity, final String email) {
        return new MaterialDialog.Builder(activity)
                .title("Rate this app")
                .content("If you enjoy the app, please rate it. If something is wrong, write to us.")
                .positiveText("Rate")
                .neutralText("Write to us")
                .negativeText("Later")
                .onAny(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if (which == DialogAction.POSITIVE) {
                            StoreHelper.openStorePage(activity, activity.getPackageName());
                        } else if (which == DialogAction.NEUTRAL) {
                            // ACTION_SENDTO with a mailto URI offers only mail apps, with email as
                            // the recipient.
                            Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
                            mail.putExtra(Intent.EXTRA_SUBJECT, "Feedback for");
                            try {
                                // With no mail app the exception is only printed; the user sees no
                                // message.
                                activity.startActivity(mail);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                })
                .show();
    }
}
