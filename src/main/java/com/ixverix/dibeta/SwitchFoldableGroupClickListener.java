/*
 * Sends a header click to MainActivity.onSwitchFoldableGroupHeaderClick with a Runnable array, a
 * boolean array, three containers, a label and a Supplier captured at construction.
 */
package com.ixverix.dibeta;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Supplier;

public final class SwitchFoldableGroupClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final Runnable[] callbacks;
    /**
     * flags and callbacks are shared arrays, so any state written into them is kept between
     * clicks.
     */
    public final boolean[] flags;
    public final LinearLayout container;
    public final TextView label;
    public final LinearLayout otherContainer;
    /**
     * A raw Supplier that is passed on uncalled; this class never invokes get, so any value it
     * yields comes from the handler's use at click time.
     */
    public final Supplier provider;
    public final LinearLayout thirdContainer;

    public SwitchFoldableGroupClickListener(MainActivity activity, Runnable[] callbacks, boolean[] flags, LinearLayout container, TextView label, LinearLayout otherContainer, Supplier provider, LinearLayout thirdContainer) {
        this.activity = activity;
        this.callbacks = callbacks;
        this.flags = flags;
        this.container = container;
        this.label = label;
        this.otherContainer = otherContainer;
        this.provider = provider;
        this.thirdContainer = thirdContainer;
    }

    @Override
    public final void onClick(View view) {
        this.activity.onSwitchFoldableGroupHeaderClick(this.callbacks, this.flags, this.container, this.label, this.otherContainer, this.provider, this.thirdContainer, view);
    }
}
