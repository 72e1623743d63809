/*
 * Builds the header row view and keeps its art and text views for the adapter's binding code to
 * fill. One click listener, passed in by the adapter, receives the clicks from the art, the play
 * button and the option button.
 */
package us.syvitro.marine.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import mobilevalley.mp3player.mp3cutter.ringtonemaker.R;

/**
 * The header row of the browse lists: its art, play and option views report their clicks to the
 * given listener.
 */
final class HeaderHolder extends RecyclerView.ViewHolder {
    final ImageView art;
    final TextView title;
    final TextView subtitle;
    final TextView count;

    HeaderHolder(ViewGroup parent, View.OnClickListener listener) {
        // Inflates against the parent to get its layout params without attaching, since
        // RecyclerView adds the view itself.
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_header, parent, false));
        art = (ImageView) itemView.findViewById(R.id.albumart);
        title = (TextView) itemView.findViewById(R.id.header_title);
        subtitle = (TextView) itemView.findViewById(R.id.header_subtitle);
        count = (TextView) itemView.findViewById(R.id.header_count);
        // All three views share one listener, so that listener has to tell them apart by the view
        // it is given.
        art.setOnClickListener(listener);
        itemView.findViewById(R.id.play).setOnClickListener(listener);
        itemView.findViewById(R.id.option).setOnClickListener(listener);
    }
}
