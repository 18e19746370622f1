/*
 * Routes a header click to MainActivity.onFoldableGroupHeaderClick with the state it needs
 * captured up front: a boolean array, a Runnable array, three containers, a selection callback, an
 * index array, an item list and a key.
 */
package com.ixverix.dibeta;

import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

public final class FoldableGroupClickListener implements View.OnClickListener {
    public final MainActivity activity;
    /**
     * flags, callbacks and indexes are arrays shared by reference, so the handler can update them
     * in place and later clicks on any listener holding them see the change.
     */
    public final boolean[] flags;
    public final Runnable[] callbacks;
    public final LinearLayout container;
    public final Runnable onSelected;
    public final int[] indexes;
    public final List items;
    public final LinearLayout otherContainer;
    public final String key;
    public final LinearLayout thirdContainer;

    public FoldableGroupClickListener(MainActivity activity, boolean[] flags, Runnable[] callbacks, LinearLayout container, Runnable onSelected, int[] indexes, List items, LinearLayout otherContainer, String key, LinearLayout thirdContainer) {
        this.activity = activity;
        this.flags = flags;
        this.callbacks = callbacks;
        this.container = container;
        this.onSelected = onSelected;
        this.indexes = indexes;
        this.items = items;
        this.otherContainer = otherContainer;
        this.key = key;
        this.thirdContainer = thirdContainer;
    }

    @Override
    public final void onClick(View view) {
        this.activity.onFoldableGroupHeaderClick(this.flags, this.callbacks, this.container, this.onSelected, this.indexes, this.items, this.otherContainer, this.key, this.thirdContainer, view);
    }
}
