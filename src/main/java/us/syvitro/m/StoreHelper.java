package us.syvitro.m;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import us.syvitro.AppMessages;

/**
 * Opens an app's store page: the store app when there is one, the web page otherwise.
 */
public final class StoreHelper {

    private StoreHelper() {
    }

    public static void openStorePage(Context context, String packageName) {
        Intent market = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + packageName));
        // NEW_TASK lets the call start an activity from any Context, not only from an Activity.
        market.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(market);
        } catch (ActivityNotFoundException e) {
            Intent web = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(web);
            } catch (ActivityNotFoundException none) {
                // Nothing is thrown to the caller in any case.
                Toast.makeText(context, AppMessages.Errors.appNotFound, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
