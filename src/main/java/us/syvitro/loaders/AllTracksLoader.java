/*
 * Runs one TrackQuery over the media table, keeping the rows MediaStore flags as music. The sort
 * key comes from settings, title order by default, and blacklisted paths are dropped.
 */
package us.syvitro.loaders;

import android.content.Context;
import android.provider.MediaStore;

import java.util.List;

import us.syvitro.models.TrackItem;
import us.syvitro.utils.MusicUtils;

/**
 * All music tracks, sorted by "album_song_sort_order".
 */
public class AllTracksLoader extends BaseLoader<List<TrackItem>> {

    public AllTracksLoader(Context context) {
        super(context);
    }

    @Override
    public List<TrackItem> loadInBackground() {
        return TrackQuery.query(getContext(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media._ID, MediaStore.Audio.Media.IS_MUSIC + " != 0", null,
                MusicUtils.getInstance(getContext()).getString("album_song_sort_order",
                        MediaStore.Audio.Media.TITLE_KEY));
    }
}
