/*
 * Forwards a click on one option row to MainActivity.onFlatSelectItemClick, supplying the text,
 * option labels, int values array, row position, two raw lists and the container fixed at
 * construction.
 */
package com.ixverix.dibeta;

import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

public final class FlatSelectGroupClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final String text;
    public final String[] options;
    /**
     * Held by reference, so writes to this array by the handler or elsewhere are visible to every
     * listener built over the same array.
     */
    public final int[] values;
    public final int position;
    public final List items;
    public final LinearLayout container;
    public final List extraItems;

    public FlatSelectGroupClickListener(MainActivity activity, String text, String[] options, int[] values, int position, List items, LinearLayout container, List extraItems) {
        this.activity = activity;
        this.text = text;
        this.options = options;
        this.values = values;
        this.position = position;
        this.items = items;
        this.container = container;
        this.extraItems = extraItems;
    }

    @Override
    public final void onClick(View view) {
        this.activity.onFlatSelectItemClick(this.text, this.options, this.values, this.position, this.items, this.container, this.extraItems, view);
    }
}
