/*
 * Builds a pinned launcher shortcut from the calling activity's current intent, a label and an
 * icon, then asks ShortcutManagerCompat to pin it. The boolean the pin request returns is passed
 * straight back to the caller.
 */
package us.syvitro.marine.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;

import mobilevalley.mp3player.mp3cutter.ringtonemaker.R;
import us.syvitro.marine.artwork.ArtworkManager;

/**
 * Pins a launcher shortcut that opens the list the activity shows now.
 */
public final class HomeScreenShortcuts {

    private HomeScreenShortcuts() {
    }

    /**
     * The shortcut's intent is the activity's own; its id is made of the content type, the id and
     * the title, and its icon is the picture of the art key imagePath when there is one, else the
     * app icon.
     */
    public static boolean addShortcut(Activity activity, String title, String imagePath, Long id,
            String mimeType) {
        // The intent is copied so its extras carry over while the activity's own intent stays
        // untouched. Class and action are then overwritten, so the shortcut always relaunches this
        // same activity.
        Intent intent = new Intent(activity.getIntent());
        intent.setClass(activity, activity.getClass());
        intent.setAction(Intent.ACTION_VIEW);
        // The fallback label also goes into the shortcut id below, so untitled lists of one type
        // and id share an id.
        String label = title == null || title.isEmpty() ? activity.getString(R.string.app_name) : title;
        Bitmap art = ArtworkManager.getInstance(activity).load(imagePath);
        // The id joins the parts with slashes, e.g. "album", 7 and "Blue" give album/7/Blue, and a
        // null id becomes the text null.
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(activity,
                mimeType + "/" + id + "/" + label)
                .setShortLabel(label)
                .setIcon(art != null ? IconCompat.createWithBitmap(art) : IconCompat
                        .createWithResource(activity, R.drawable.ic_launcher_music_player))
                .setIntent(intent)
                .build();
        // No callback sender is passed, so the returned flag is all the caller learns.
        return ShortcutManagerCompat.requestPinShortcut(activity, shortcut, null);
    }
}
