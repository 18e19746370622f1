/*
 * Passes a click to MainActivity.onCacheTtlClick with a long array, a choice index, the
 * current-value view, the label views and the choice texts fixed at construction.
 */
package com.ixverix.dibeta;

import android.view.View;
import android.widget.TextView;

public final class CacheSettingsClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final long[] sizes;
    /**
     * The index is fixed per listener, while the sizes, labels and choices arrays are shared
     * references read by the handler at click time.
     */
    public final int index;
    public final TextView current;
    public final TextView[] labels;
    public final CharSequence[] choices;

    public CacheSettingsClickListener(MainActivity activity, long[] sizes, int index, TextView current, TextView[] labels, CharSequence[] choices) {
        this.activity = activity;
        this.sizes = sizes;
        this.index = index;
        this.current = current;
        this.labels = labels;
        this.choices = choices;
    }

    @Override
    public final void onClick(View view) {
        this.activity.onCacheTtlClick(this.sizes, this.index, this.current, this.labels, this.choices, view);
    }
}
