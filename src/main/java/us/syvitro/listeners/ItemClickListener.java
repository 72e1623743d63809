/*
 * Callbacks keyed by adapter position, with a separate event for deselection.
 */
package us.syvitro.listeners;

/**
 * Taps and long presses on the rows of an item list.
 */
public interface ItemClickListener {
    void onItemClick(int position);

    boolean onItemLongClick(int position);

    void onItemDeselected(int position);
}
