/*
 * Loads the track rows of the service queue, querying TrackQuery in batches of at most 500 ids,
 * and gives the same tracks to both lists of QueueData.
 */
package us.syvitro.marine.loaders;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

import us.syvitro.loaders.BaseLoader;
import us.syvitro.loaders.TrackQuery;
import us.syvitro.marine.helpers.PlaybackHelper;
import us.syvitro.marine.models.QueueData;
import us.syvitro.models.TrackItem;

/**
 * The tracks of the service queue, in queue order, for the art pager and the queue list.
 */
public class QueueLoader extends BaseLoader<QueueData> {

    public QueueLoader(Context context) {
        super(context);
    }

    @Override
    public QueueData loadInBackground() {
        QueueData data = new QueueData();
        long[] ids = PlaybackHelper.getQueue();
        data.queueItems = new ArrayList<TrackItem>(ids.length);
        // Older SQLite takes at most 999 parameters a statement: a long queue is read in parts.
        for (int i = 0; i < ids.length; i += 500) {
            data.queueItems.addAll(TrackQuery.byIds(getContext(),
                    Arrays.copyOfRange(ids, i, Math.min(ids.length, i + 500)), true));
        }
        // A separate copy, so changes to one list leave the other intact.
        data.pagerItems = new ArrayList<TrackItem>(data.queueItems);
        return data;
    }
}
