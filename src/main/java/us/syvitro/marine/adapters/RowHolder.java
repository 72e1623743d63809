/*
 * Holds the views of one track row and binds the row's texts, selection, playing mark and art in
 * one call. loadArt is static, so the header row uses the same loading path.
 */
package us.syvitro.marine.adapters;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import mobilevalley.mp3player.mp3cutter.ringtonemaker.R;
import us.syvitro.marine.artwork.ArtworkManager;
import us.syvitro.utils.ThemeManager;

/**
 * A plain row of the browse lists: art, title, subtitle and a menu button.
 */
final class RowHolder extends RecyclerView.ViewHolder {
    final View container;
    final ImageView art;
    final TextView title;
    final TextView subtitle;
    final View menu;

    RowHolder(ViewGroup parent) {
        // Inflates the row layout without attaching, since RecyclerView adds the view itself.
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_track, parent, false));
        container = itemView.findViewById(R.id.track_container);
        art = (ImageView) itemView.findViewById(R.id.track_art);
        title = (TextView) itemView.findViewById(R.id.track_title);
        subtitle = (TextView) itemView.findViewById(R.id.track_subtitle);
        menu = itemView.findViewById(R.id.track_menu);
    }

    /** Shows the texts, the selection and the playing mark; loads the art unless paused. */
    void bind(String titleText, String subtitleText, boolean selected, boolean playing,
            String artKey, boolean loadArt) {
        title.setText(titleText);
        subtitle.setText(subtitleText);
        // Every visual property is set on each bind, both ways, because holders are recycled and
        // would otherwise keep the previous row's bold text, colour or background.
        title.setTypeface(null, playing ? Typeface.BOLD : Typeface.NORMAL);
        // A row that is not playing takes the subtitle's current colour, so both texts share one
        // colour.
        title.setTextColor(playing ? ThemeManager.getInstance().getAccentColor()
                : subtitle.getCurrentTextColor());
        container.setBackgroundColor(selected ? 0x33888888 : Color.TRANSPARENT);
        // Resetting to the default art before the load keeps a recycled row from showing the old
        // picture. With loadArt false, the default stays until the next bind.
        art.setImageResource(R.drawable.default_artwork_small);
        if (loadArt) {
            loadArt(art, artKey);
        }
    }

    /** Shows the picture of key in the view once it is loaded. */
    static void loadArt(final ImageView view, String key) {
        // The manager tags the view with the key and drops a result whose key no longer matches,
        // so fast scrolling does not show stale art. On failure the default image stays.
        ArtworkManager.getInstance(view.getContext()).loadArtwork(view, key,
                new ArtworkManager.ArtworkCallback() {
                    @Override
                    public void onArtworkLoaded(Bitmap bitmap, Palette.Swatch swatch) {
                        view.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onArtworkFailed() {
                    }

                    @Override
                    public void onLoadStarted() {
                    }
                });
    }
}
