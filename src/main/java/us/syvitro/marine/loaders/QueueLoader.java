package us.syvitro.marine.loaders;

import android.content.Context;

import java.util.ArrayList;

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
        data.queueItems = TrackQuery.byIds(getContext(), PlaybackHelper.getQueue());
        data.pagerItems = new ArrayList<TrackItem>(data.queueItems);
        return data;
    }
}
