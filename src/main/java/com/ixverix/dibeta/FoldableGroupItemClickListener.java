/*
 * Sends a click on one item to MainActivity.onFoldableGroupItemClick, passing the key, names,
 * index array, the item's own index and position, two lists, a container and a Runnable array set
 * at construction.
 */
package com.ixverix.dibeta;

import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

public final class FoldableGroupItemClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final String key;
    public final String[] names;
    public final int[] indexes;
    /**
     * index and position are per-item copies, while the indexes and callbacks arrays are shared
     * and read by the handler at click time.
     */
    public final int index;
    public final List items;
    public final int position;
    public final LinearLayout container;
    public final List others;
    public final Runnable[] callbacks;

    public FoldableGroupItemClickListener(MainActivity activity, String key, String[] names, int[] indexes, int index, List items, int position, LinearLayout container, List others, Runnable[] callbacks) {
        this.activity = activity;
        this.key = key;
        this.names = names;
        this.indexes = indexes;
        this.index = index;
        this.items = items;
        this.position = position;
        this.container = container;
        this.others = others;
        this.callbacks = callbacks;
    }

    @Override
    public final void onClick(View view) {
        this.activity.onFoldableGroupItemClick(this.key, this.names, this.indexes, this.index, this.items, this.position, this.container, this.others, this.callbacks, view);
    }
}
