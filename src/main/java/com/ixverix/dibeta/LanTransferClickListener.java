/*
 * Forwards a click to MainActivity.cycleLanQrValidity with the option labels, an int array, an
 * icon and a label captured at construction.
 */
package com.ixverix.dibeta;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public final class LanTransferClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final String[] options;
    /**
     * Held by reference, so an index the handler writes into it persists to the next click.
     */
    public final int[] selected;
    public final ImageView icon;
    public final TextView label;

    public LanTransferClickListener(MainActivity activity, String[] options, int[] selected, ImageView icon, TextView label) {
        this.activity = activity;
        this.options = options;
        this.selected = selected;
        this.icon = icon;
        this.label = label;
    }

    @Override
    public final void onClick(View view) {
        this.activity.cycleLanQrValidity(this.options, this.selected, this.icon, this.label, view);
    }
}
