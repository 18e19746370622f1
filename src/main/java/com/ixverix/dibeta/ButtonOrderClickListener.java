/*
 * Hands a click to MainActivity.onButtonOrderMoveUp together with an item list, row index,
 * selection set, key and the names and keys arrays fixed at construction.
 */
package com.ixverix.dibeta;

import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;

public final class ButtonOrderClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final ArrayList items;
    /**
     * The index is copied when the listener is built, so if the items list is reordered this
     * listener keeps the old index until it is rebuilt.
     */
    public final int index;
    public final HashSet selected;
    public final String key;
    public final String[] names;
    public final String[] keys;

    public ButtonOrderClickListener(MainActivity activity, ArrayList items, int index, HashSet selected, String key, String[] names, String[] keys) {
        this.activity = activity;
        this.items = items;
        this.index = index;
        this.selected = selected;
        this.key = key;
        this.names = names;
        this.keys = keys;
    }

    @Override
    public final void onClick(View view) {
        this.activity.onButtonOrderMoveUp(this.items, this.index, this.selected, this.key, this.names, this.keys, view);
    }
}
