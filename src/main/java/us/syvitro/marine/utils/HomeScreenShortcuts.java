package us.syvitro.marine.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;

import java.io.InputStream;

import mobilevalley.mp3player.mp3cutter.ringtonemaker.R;

/**
 * Pins a launcher shortcut that opens the list the activity shows now.
 */
public final class HomeScreenShortcuts {

    private HomeScreenShortcuts() {
    }

    /**
     * The shortcut's intent is the activity's own; its id is made of the content type and the id,
     * and its icon is the picture at imagePath when it can be read, else the app icon.
     */
    public static boolean addShortcut(Activity activity, String title, String imagePath, Long id,
            String mimeType) {
        Intent intent = new Intent(activity.getIntent());
        intent.setClass(activity, activity.getClass());
        intent.setAction(Intent.ACTION_VIEW);
        String label = title == null || title.isEmpty() ? activity.getString(R.string.app_name) : title;
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(activity, mimeType + "/" + id)
                .setShortLabel(label)
                .setIcon(icon(activity, imagePath))
                .setIntent(intent)
                .build();
        return ShortcutManagerCompat.requestPinShortcut(activity, shortcut, null);
    }

    private static IconCompat icon(Activity activity, String imagePath) {
        if (imagePath != null && imagePath.startsWith("content:")) {
            try {
                InputStream in = activity.getContentResolver().openInputStream(Uri.parse(imagePath));
                if (in != null) {
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    if (bitmap != null) {
                        return IconCompat.createWithBitmap(bitmap);
                    }
                }
            } catch (Exception e) {
                // no picture there: the app icon below
            }
        }
        return IconCompat.createWithResource(activity, R.drawable.ic_launcher_music_player);
    }
}
