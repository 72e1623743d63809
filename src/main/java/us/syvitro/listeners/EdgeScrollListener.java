/*
 * Checks the scroll direction against whether the list can still move that way, so an edge is
 * reported only while scrolling toward it. A dy of 0 reports nothing.
 */
package us.syvitro.listeners;

import android.support.v7.widget.RecyclerView;

/**
 * Reports when a scrolled list reaches its top or its bottom.
 */
public abstract class EdgeScrollListener extends RecyclerView.OnScrollListener {

    public abstract void onTopEdge();

    public abstract void onBottomEdge();

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (dy < 0 && !recyclerView.canScrollVertically(-1)) {
            onTopEdge();
        } else if (dy > 0 && !recyclerView.canScrollVertically(1)) {
            onBottomEdge();
        }
    }
}
