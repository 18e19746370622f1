/*
 * Forwards a click to MainActivity.onFolderBrowserUp with a boolean array, two containers, a
 * selection callback and a Runnable array captured at construction.
 */
package com.ixverix.dibeta;

import android.view.View;
import android.widget.LinearLayout;

public final class FolderBrowserClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final boolean[] flags;
    public final LinearLayout container;
    public final Runnable onSelected;
    /**
     * The Runnable array is held by reference, so callbacks stored into its slots after this
     * listener is built are still available to the handler.
     */
    public final Runnable[] callbacks;
    public final LinearLayout otherContainer;

    public FolderBrowserClickListener(MainActivity activity, boolean[] flags, LinearLayout container, Runnable onSelected, Runnable[] callbacks, LinearLayout otherContainer) {
        this.activity = activity;
        this.flags = flags;
        this.container = container;
        this.onSelected = onSelected;
        this.callbacks = callbacks;
        this.otherContainer = otherContainer;
    }

    @Override
    public final void onClick(View view) {
        this.activity.onFolderBrowserUp(this.flags, this.container, this.onSelected, this.callbacks, this.otherContainer, view);
    }
}
