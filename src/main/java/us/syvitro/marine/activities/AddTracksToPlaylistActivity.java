/*
 * Loads every music track with AllTracksLoader and shows each as a "title - artist" check row. On
 * the button press it collects the ids of the checked rows and passes them to
 * PlaylistUtils.addMembers. The tracks field and the list rows are filled together in
 * onLoadFinished, so a checked position is also the index of its track. The activity always
 * finishes after the button, whether or not anything was checked.
 */
package us.syvitro.marine.activities;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import mobilevalley.mp3player.mp3cutter.ringtonemaker.R;
import us.syvitro.loaders.AllTracksLoader;
import us.syvitro.marine.helpers.PlaylistUtils;
import us.syvitro.models.TrackItem;
import us.syvitro.utils.MusicUtils;

/**
 * All tracks with check boxes (PlaylistTrackActivity opens it with "playlist_id"): the checked
 * ones are added to the end of that playlist, whose screen then reloads.
 */
public class AddTracksToPlaylistActivity extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks<List<TrackItem>> {

    private long playlistId;
    private ListView list;
    private final List<TrackItem> tracks = new ArrayList<TrackItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that the views are built with it; "1" picks
        // the dark one.
        setTheme("1".equals(MusicUtils.getInstance(this).getString("base_theme", "0"))
                ? R.style.AppTheme_Dark : R.style.AppTheme);
        super.onCreate(savedInstanceState);
        // A missing extra reads as -1 and ends the screen at once.
        playlistId = getIntent().getLongExtra("playlist_id", -1L);
        // The smart lists (all tracks, history) take no members.
        if (playlistId < 0) {
            finish();
            return;
        }
        setTitle(R.string.add_tracks);
        setContentView(R.layout.activity_add_tracks);
        list = (ListView) findViewById(R.id.add_tracks_list);
        findViewById(R.id.btn_add_checked).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addChecked();
            }
        });
        getSupportLoaderManager().initLoader(0, null, this);
    }

    private void addChecked() {
        SparseBooleanArray checked = list.getCheckedItemPositions();
        List<Long> ids = new ArrayList<Long>();
        for (int i = 0; i < tracks.size(); i++) {
            // Unchecked or never-touched positions read false from the sparse array.
            if (checked.get(i)) {
                ids.add(tracks.get(i).id);
            }
        }
        if (!ids.isEmpty()) {
            // addMembers takes a primitive array, so the boxed ids are copied out one by one.
            long[] array = new long[ids.size()];
            for (int i = 0; i < array.length; i++) {
                array[i] = ids.get(i);
            }
            PlaylistUtils.addMembers(this, playlistId, array);
        }
        finish();
    }

    @Override
    public Loader<List<TrackItem>> onCreateLoader(int id, Bundle args) {
        return new AllTracksLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<List<TrackItem>> loader, List<TrackItem> data) {
        tracks.clear();
        // Replacing the contents keeps the same list object that addChecked reads.
        tracks.addAll(data);
        List<String> rows = new ArrayList<String>();
        for (TrackItem t : tracks) {
            rows.add(t.title + " - " + t.artist);
        }
        // A fresh adapter on every load, with rows in the same order as tracks.
        list.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_multiple_choice, rows));
    }

    @Override
    public void onLoaderReset(Loader<List<TrackItem>> loader) {
    }
}
