/*
 * Shows the service's play queue and lets the user jump to a row or act on it. reload fetches the
 * queue ids from PlaybackHelper, turns them into TrackItem objects through TrackQuery, and
 * rebuilds the adapter in refreshColors. refreshColors captures the playing position and the
 * accent colour at that moment. The receiver, registered from onStart to onStop, reloads on queue,
 * metadata and refresh broadcasts, so the highlight follows track changes. A tapped row position
 * is passed on as the queue position, so tracks must match the queue row for row.
 */
package us.syvitro.marine.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mobilevalley.mp3player.mp3cutter.ringtonemaker.R;
import us.syvitro.loaders.TrackQuery;
import us.syvitro.marine.activities.PlayQueueActivity;
import us.syvitro.marine.activities.SongMenuListener;
import us.syvitro.marine.helpers.PlaybackHelper;
import us.syvitro.models.TrackItem;
import us.syvitro.utils.DialogHelper;
import us.syvitro.utils.ThemeManager;

/**
 * The play queue as a list: a tap plays the row, a long press opens the row's menu
 * (SongMenuListener). The playing row is in the accent colour.
 */
public class NowPlayingFragment extends Fragment {

    private ListView list;
    private final List<TrackItem> tracks = new ArrayList<TrackItem>();

    private final BroadcastReceiver queueReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reload();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new ListView(getActivity());
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position is used directly as the queue index.
                PlaybackHelper.setQueuePosition(position);
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showMenu(view, position);
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
        return list;
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter("MusicService.QUEUE_CHANGED");
        filter.addAction("MusicService.META_CHANGED");
        filter.addAction("MusicService.REFRESH");
        getActivity().registerReceiver(queueReceiver, filter);
        reload();
    }

    @Override
    public void onStop() {
        getActivity().unregisterReceiver(queueReceiver);
        super.onStop();
    }

    void showMenu(View view, int position) {
        PopupMenu popup = new PopupMenu(getActivity(), view);
        Menu menu = popup.getMenu();
        // Each string id serves as both item id and title, so the listener can tell the items
        // apart by id.
        int[] items = {R.string.play, R.string.go_artist, R.string.go_album, R.string.add_to_playlist,
                R.string.share, R.string.delete, R.string.remove};
        for (int item : items) {
            menu.add(Menu.NONE, item, Menu.NONE, item);
        }
        // The host must be a PlayQueueActivity, or this cast throws.
        popup.setOnMenuItemClickListener(new SongMenuListener((PlayQueueActivity) getActivity(),
                tracks.get(position), position));
        DialogHelper.showPopup(getActivity(), popup);
    }

    /** Reads the service queue again. */
    void reload() {
        tracks.clear();
        tracks.addAll(TrackQuery.byIds(getActivity(), PlaybackHelper.getQueue(), true));
        // Redraws so the new rows and the current playing row appear.
        refreshColors();
    }

    /** Redraws the rows, the playing one in the accent colour. */
    public void refreshColors() {
        // Before onCreateView there is no list, and tracks still hold the reloaded queue.
        if (list == null) {
            return;
        }
        // Captured once per rebuild, so a later change of position shows only after the next
        // refreshColors.
        final int playing = PlaybackHelper.getQueuePosition();
        final int accent = ThemeManager.getInstance().getAccentColor();
        list.setAdapter(new ArrayAdapter<TrackItem>(getActivity(),
                android.R.layout.simple_list_item_2, android.R.id.text1, tracks) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                TextView title = (TextView) row.findViewById(android.R.id.text1);
                TextView artist = (TextView) row.findViewById(android.R.id.text2);
                TrackItem track = tracks.get(position);
                title.setText(track.title);
                artist.setText(track.artist);
                // Typeface and colour are both set on every row, because a recycled view may still
                // carry the bold accent look.
                title.setTypeface(null, position == playing ? Typeface.BOLD : Typeface.NORMAL);
                if (position == playing) {
                    title.setTextColor(accent);
                } else {
                    // Other rows take the artist line's colours instead of the accent.
                    title.setTextColor(artist.getTextColors());
                }
                return row;
            }
        });
    }
}
