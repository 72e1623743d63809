/*
 * Builds the library home list from fixed rows plus rows read from MediaStore, and each row
 * carries the Intent it starts when tapped. reload clears entries and refills them in a set order:
 * Albums, five smart lists, then genres, folders and playlists. It then installs a fresh adapter
 * over the same list. A receiver registered from onStart to onStop calls reload on playlist,
 * service-refresh and genre broadcasts. onStart also reloads once, so the rows are current each
 * time the fragment becomes visible.
 */
package us.syvitro.marine.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import us.syvitro.marine.activities.BrowseAlbumActivity;
import us.syvitro.marine.activities.BrowseTrackActivity;
import us.syvitro.marine.activities.PlaylistTrackActivity;
import us.syvitro.utils.MusicUtils;
import us.syvitro.utils.ThemeManager;

/**
 * The library home: one list whose rows open the albums, all songs and the smart lists, each
 * genre, each folder and each playlist.
 */
public class HomeFragment extends ThemeAwareFragment {

    /** A row: its text and the screen it opens. */
    static final class Entry {
        final String title;
        final Intent intent;

        Entry(String title, Intent intent) {
            this.title = title;
            this.intent = intent;
        }

        /**
         * ArrayAdapter shows each row by its toString, so the visible text is the title.
         */
        @Override
        public String toString() {
            return title;
        }
    }

    private ListView list;
    private ArrayAdapter<Entry> adapter;
    /**
     * Shared by the adapter and the click listener, so a tapped position indexes straight into it.
     */
    private final List<Entry> entries = new ArrayList<Entry>();
    /**
     * Read by getView for the first six rows, and set at view creation and by setAccentColor.
     */
    private int accentColor;

    private final BroadcastReceiver reloader = new BroadcastReceiver() {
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
                // The adapter wraps this same list, so row positions and entries stay in step.
                startActivity(entries.get(position).intent);
            }
        });
        accentColor = ThemeManager.getInstance().getAccentColor();
        // The divider is applied here because list now exists.
        refreshThemeColor();
        return list;
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter("Main1.UPDATE_PLAYLIST_INTENT");
        filter.addAction("MusicService.REFRESH");
        filter.addAction("refresh_genre");
        getActivity().registerReceiver(reloader, filter);
        reload();
    }

    @Override
    public void onStop() {
        // Paired with the registration in onStart, because unregistering a receiver that is not
        // registered throws.
        getActivity().unregisterReceiver(reloader);
        super.onStop();
    }

    /** Reads the genres, folders and playlists again and rebuilds the rows. */
    void reload() {
        Context context = getActivity();
        // Cleared first, so repeated broadcasts do not stack up duplicate rows.
        entries.clear();
        entries.add(new Entry("Albums", new Intent(context, BrowseAlbumActivity.class)));
        // Smart lists go to BrowseTrackActivity with negative playlist_id values from -1 to -5 and
        // their title as the playlist name, while real playlists below go to
        // PlaylistTrackActivity.
        entries.add(smartList(context, -1, "All songs"));
        entries.add(smartList(context, -2, "Recently played"));
        entries.add(smartList(context, -3, "Most played"));
        entries.add(smartList(context, -4, "Favourites"));
        entries.add(smartList(context, -5, "Unknown artist"));
        // Sorted by name, and a null cursor just leaves out the genre rows.
        Cursor c = context.getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME}, null,
                null, MediaStore.Audio.Genres.NAME);
        if (c != null) {
            while (c.moveToNext()) {
                // Column 0 is the id and column 1 is the name, as in the projection.
                entries.add(new Entry("Genre: " + c.getString(1),
                        new Intent(context, BrowseTrackActivity.class)
                                .putExtra("genre_id", c.getLong(0))
                                .putExtra("genre", c.getString(1))));
            }
            c.close();
        }
        // The map keeps insertion order, so folders appear in the path order of the query.
        for (Map.Entry<String, String> folder : folders(context).entrySet()) {
            entries.add(new Entry("Folder: " + folder.getValue(),
                    new Intent(context, BrowseTrackActivity.class)
                            .putExtra("folder_path", folder.getKey())
                            .putExtra("folder", folder.getValue())));
        }
        c = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME},
                null, null, MediaStore.Audio.Playlists.NAME);
        if (c != null) {
            while (c.moveToNext()) {
                entries.add(new Entry("Playlist: " + c.getString(1),
                        new Intent(context, PlaylistTrackActivity.class)
                                .putExtra("playlist_id", c.getLong(0))
                                .putExtra("playlist", c.getString(1))));
            }
            c.close();
        }
        // A new adapter is made on every reload and wraps entries directly.
        list.setAdapter(adapter = new ArrayAdapter<Entry>(context, android.R.layout.simple_list_item_1, entries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                // Positions 0 to 5 are Albums and the five smart lists, the rows added before any
                // query results.
                view.setTextColor(position < 6 ? accentColor : view.getTextColors().getDefaultColor());
                return view;
            }
        });
    }

    private static Entry smartList(Context context, long id, String title) {
        return new Entry(title, new Intent(context, BrowseTrackActivity.class)
                .putExtra("playlist_id", id).putExtra("playlist", title));
    }

    /** The folders that hold music (path to name), without the excluded ones. */
    private static Map<String, String> folders(Context context) {
        // A LinkedHashMap keeps the first-seen order and one entry per parent path, so a folder
        // with many tracks gives a single row.
        Map<String, String> folders = new LinkedHashMap<String, String>();
        // Only rows flagged as music, ordered by file path.
        Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Audio.Media.DATA}, MediaStore.Audio.Media.IS_MUSIC + " != 0",
                null, MediaStore.Audio.Media.DATA);
        if (c == null) {
            return folders;
        }
        MusicUtils settings = MusicUtils.getInstance(context);
        while (c.moveToNext()) {
            String path = c.getString(0);
            // A null path, or a file with no parent directory, is skipped.
            File parent = path == null ? null : new File(path).getParentFile();
            // The exclusion check is made on each file path, not on the folder.
            if (parent != null && !settings.isBlacklisted(path)) {
                // For example, /sdcard/Music/a.mp3 gives the key /sdcard/Music and the name Music.
                folders.put(parent.getPath(), parent.getName());
            }
        }
        c.close();
        return folders;
    }

    /** The dividers take the theme colour. */
    @Override
    public void refreshThemeColor() {
        // list is null before onCreateView, and the method then does nothing.
        if (list != null) {
            list.setDivider(new ColorDrawable(ThemeManager.getInstance().getPrimaryColor()));
            list.setDividerHeight(1);
        }
    }

    /** The first rows (albums, all songs, the smart lists) take the accent colour. */
    @Override
    public void setAccentColor(int color) {
        // Stored first, so the redraw that notifyDataSetChanged triggers picks up the new colour.
        accentColor = color;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
