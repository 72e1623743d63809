/*
 * Callback that receives the anchor view and the album for the row's menu.
 */
package us.syvitro.listeners;

import android.view.View;

import us.syvitro.models.AlbumItem;

/**
 * The overflow menu of an album row.
 */
public interface ItemMenuListener {
    void showAlbumMenu(View view, AlbumItem item);
}
