/*
 * Lists the stored equalizer presets in a single-choice list and hands the id of a tapped preset
 * to PlaybackHelper. A background task first makes sure the default presets exist. It then reads
 * ids and names from one cursor in the same order, so presetIds and the adapter's rows share
 * positions. Once the list is filled, the saved preset is checked; until then the list has no rows
 * to tap.
 */
package us.syvitro.marine.activities;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import mobilevalley.mp3player.mp3cutter.ringtonemaker.R;
import us.syvitro.marine.database.EqualizerDb;
import us.syvitro.marine.helpers.ActivityThemeUtils;
import us.syvitro.marine.helpers.PlaybackHelper;
import us.syvitro.utils.MusicUtils;

/**
 * The equalizer presets of EqualizerDb, the one in use checked. Choosing one has the music
 * service apply it to the playing session and remember it.
 */
public class EqualizerActivity extends AppCompatActivity {

    /**
     * Preset ids by list position, filled by the background task in cursor order. A tap's position
     * indexes it directly, so it must stay aligned with the names given to the adapter.
     */
    private final List<Long> presetIds = new ArrayList<Long>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final MusicUtils settings = MusicUtils.getInstance(this);
        // The theme must be set before super.onCreate so the window and action bar are built with
        // it. "1" in base_theme picks the dark theme; any other value picks the light one.
        setTheme("1".equals(settings.getString("base_theme", "0")) ? R.style.AppTheme_Dark
                : R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setTitle(R.string.equalizer);
        ActivityThemeUtils.applyTheme(this, getSupportActionBar(), null);

        final ListView list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PlaybackHelper.setEqualizerPreset(presetIds.get(position));
            }
        });
        // On the serial executor, after MainActivity's PresetLoaderTask: the presets are seeded
        // once (here when this screen opens first) and then read.
        new AsyncTask<Void, Void, List<String>>() {
            @Override
            protected List<String> doInBackground(Void... params) {
                EqualizerDb db = EqualizerDb.getInstance(EqualizerActivity.this);
                PlayQueueActivity.loadDefaultPresets(db);
                List<String> names = new ArrayList<String>();
                Cursor c = db.getPresets();
                try {
                    while (c.moveToNext()) {
                        // getColumnIndexOrThrow throws if a column is missing instead of reading
                        // column -1.
                        presetIds.add(c.getLong(c.getColumnIndexOrThrow(EqualizerDb.ID)));
                        names.add(c.getString(c.getColumnIndexOrThrow(EqualizerDb.NAME)));
                    }
                } finally {
                    // Closed in finally so an exception while reading does not leave the cursor
                    // open.
                    c.close();
                }
                return names;
            }

            @Override
            protected void onPostExecute(List<String> names) {
                list.setAdapter(new ArrayAdapter<String>(EqualizerActivity.this,
                        android.R.layout.simple_list_item_single_choice, names));
                // indexOf gives -1 when the saved preset is not among the rows, and then no row is
                // checked.
                int current = presetIds.indexOf(settings.getEqualizerPreset());
                if (current >= 0) {
                    list.setItemChecked(current, true);
                }
            }
        }.execute();
        // The list is shown at once and stays empty until onPostExecute sets the adapter.
        setContentView(list);
    }
}
