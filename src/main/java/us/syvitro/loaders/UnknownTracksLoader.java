/*
 * Queries the media table for rows whose artist is null or equals MediaStore.UNKNOWN_STRING, with
 * no music-flag filter. The rows are sorted by the saved track order and filtered by the blacklist
 * in TrackQuery.
 */
package us.syvitro.loaders;

import android.content.Context;
import android.provider.MediaStore;

import java.util.List;

import us.syvitro.models.TrackItem;
import us.syvitro.utils.MusicUtils;

/**
 * The tracks whose artist is unknown, sorted by "album_song_sort_order".
 */
public class UnknownTracksLoader extends BaseLoader<List<TrackItem>> {

    public UnknownTracksLoader(Context context) {
        super(context);
    }

    @Override
    public List<TrackItem> loadInBackground() {
        // The OR needs no brackets because it is the whole where clause.
        return TrackQuery.query(getContext(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ARTIST + " IS NULL OR "
                        + MediaStore.Audio.Media.ARTIST + " = ?",
                new String[] {MediaStore.UNKNOWN_STRING},
                MusicUtils.getInstance(getContext()).getString("album_song_sort_order",
                        MediaStore.Audio.Media.TITLE_KEY));
    }
}
