/*
 * Shows the blacklisted paths from the settings, sorted, each row with a remove button. Removing a
 * path drops it from the stored blacklist and from the adapter, then broadcasts a refresh. A text
 * view takes the list's place whenever it has no rows, including after the last path is removed.
 */
package us.syvitro.marine.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mobilevalley.mp3player.mp3cutter.ringtonemaker.R;
import us.syvitro.marine.helpers.ActivityThemeUtils;
import us.syvitro.utils.MusicUtils;

/**
 * The excluded paths (MainActivity opens it with "type" 2): the files and folders on the
 * blacklist, each with a button that takes it off, so its tracks show in the lists again.
 */
public class ExcludedPathActivity extends AppCompatActivity {

    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final MusicUtils settings = MusicUtils.getInstance(this);
        setTheme("1".equals(settings.getString("base_theme", "0")) ? R.style.AppTheme_Dark
                : R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setTitle(R.string.excluded_paths);
        ActivityThemeUtils.applyTheme(this, getSupportActionBar(), null);

        // Copied into a new list so that sorting and adapter removals change only this copy, not
        // the collection returned by the settings.
        List<String> paths = new ArrayList<String>(settings.getBlacklist());
        // Natural String order, so case matters: "B" sorts before "a".
        Collections.sort(paths);
        adapter = new ArrayAdapter<String>(this, R.layout.list_item_excluded_path, R.id.path,
                paths) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                final String path = getItem(position);
                // The listener is set again on every bind because rows are recycled, and the
                // captured path must be the one the row shows now.
                row.findViewById(R.id.remove).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        settings.removeFromBlacklist(path);
                        // ArrayAdapter.remove notifies the list itself, so the row disappears
                        // without a separate refresh.
                        adapter.remove(path);
                        // The open lists reload and show the path's tracks again.
                        sendBroadcast(new Intent("MusicService.REFRESH"));
                    }
                });
                return row;
            }
        };
        ListView list = new ListView(this);
        TextView empty = new TextView(this);
        empty.setText(R.string.no_excluded_paths);
        // These values are pixels, not dp.
        empty.setPadding(48, 48, 48, 48);
        list.setEmptyView(empty);
        list.setAdapter(adapter);
        FrameLayout frame = new FrameLayout(this);
        frame.addView(list);
        // Both views go in the frame so the empty view has a parent to be laid out in;
        // setEmptyView then switches which of the two is visible.
        frame.addView(empty);
        setContentView(frame);
    }
}
