/*
 * Resolves the recent ids from PlaybackStatsDb, asked with limit 0, through TrackQuery.byIds. The
 * list keeps the ids' order, minus missing or blacklisted tracks.
 */
package us.syvitro.loaders;

import android.content.Context;

import java.util.List;

import us.syvitro.marine.database.PlaybackStatsDb;
import us.syvitro.models.TrackItem;

/**
 * The recently played tracks, the last played first.
 */
public class HistoryTracksLoader extends BaseLoader<List<TrackItem>> {

    public HistoryTracksLoader(Context context) {
        super(context);
    }

    @Override
    public List<TrackItem> loadInBackground() {
        return TrackQuery.byIds(getContext(),
                PlaybackStatsDb.getInstance(getContext()).getRecentIds(0));
    }
}
