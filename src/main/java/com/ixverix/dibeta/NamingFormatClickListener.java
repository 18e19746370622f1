/*
 * Forwards a click to MainActivity.onNamingSuffixCaseClick with a boolean array, an index, an
 * array of text views, a label, a raw list and an input field set at construction.
 */
package com.ixverix.dibeta;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

public final class NamingFormatClickListener implements View.OnClickListener {
    public final MainActivity activity;
    /**
     * The flags array is shared by reference, letting the handler keep toggle state between clicks
     * across listeners holding it.
     */
    public final boolean[] flags;
    public final int index;
    public final TextView[] views;
    public final TextView label;
    public final ArrayList list;
    public final EditText input;

    public NamingFormatClickListener(MainActivity activity, boolean[] flags, int index, TextView[] views, TextView label, ArrayList list, EditText input) {
        this.activity = activity;
        this.flags = flags;
        this.index = index;
        this.views = views;
        this.label = label;
        this.list = list;
        this.input = input;
    }

    @Override
    public final void onClick(View view) {
        this.activity.onNamingSuffixCaseClick(this.flags, this.index, this.views, this.label, this.list, this.input, view);
    }
}
