/*
 * Two public lists filled by QueueLoader; pagerItems starts as a copy of queueItems.
 */
package us.syvitro.marine.models;

import java.util.List;

import us.syvitro.models.TrackItem;

/**
 * The play queue as loaded for the art pager and the queue list.
 */
public class QueueData {
    public List<TrackItem> pagerItems;
    public List<TrackItem> queueItems;
}
