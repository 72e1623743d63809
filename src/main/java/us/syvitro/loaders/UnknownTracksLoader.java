package us.syvitro.loaders;

import android.content.Context;
import android.provider.MediaStore;

import java.util.List;

import us.syvitro.models.TrackItem;

/**
 * The tracks whose artist is unknown.
 */
public class UnknownTracksLoader extends BaseLoader<List<TrackItem>> {

    public UnknownTracksLoader(Context context) {
        super(context);
    }

    @Override
    public List<TrackItem> loadInBackground() {
        return TrackQuery.query(getContext(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ARTIST + " IS NULL OR "
                        + MediaStore.Audio.Media.ARTIST + " = ?",
                new String[] {MediaStore.UNKNOWN_STRING}, MediaStore.Audio.Media.TITLE_KEY);
    }
}
