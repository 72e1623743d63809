/*
 * Fetches the most played ids, capped by limit, from PlaybackStatsDb and resolves them with
 * TrackQuery.byIds, which keeps the id order and drops missing or blacklisted tracks.
 */
package us.syvitro.loaders;

import android.content.Context;

import java.util.List;

import us.syvitro.marine.database.PlaybackStatsDb;
import us.syvitro.models.TrackItem;

/**
 * The most played tracks, the most played first; at most limit of them (0: no limit).
 */
public class MostPlayedTracksLoader extends BaseLoader<List<TrackItem>> {

    private final int limit;

    public MostPlayedTracksLoader(Context context, int limit) {
        super(context);
        this.limit = limit;
    }

    @Override
    public List<TrackItem> loadInBackground() {
        return TrackQuery.byIds(getContext(),
                PlaybackStatsDb.getInstance(getContext()).getMostPlayedIds(limit));
    }
}
