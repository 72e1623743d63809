/*
 * Reads the playing track's rating from the bound service in the background.
 */
package us.syvitro.marine.loaders;

import android.content.Context;

import us.syvitro.loaders.BaseLoader;
import us.syvitro.marine.helpers.PlaybackHelper;

/**
 * The stored rating of the playing track, from 0 to 5.
 */
public class RatingLoader extends BaseLoader<Float> {

    public RatingLoader(Context context) {
        super(context);
    }

    @Override
    public Float loadInBackground() {
        // Boxed to Float; 0 while no service is bound.
        return PlaybackHelper.getRating();
    }
}
