/*
 * Abstract RecyclerView adapter that only gives subclasses a raw, initially empty items list to
 * fill.
 */
package us.syvitro.marine.adapters;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter whose rows are the entries of items.
 */
public abstract class ItemListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public List items = new ArrayList();
}
