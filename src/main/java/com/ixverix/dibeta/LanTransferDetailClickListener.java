/*
 * Passes a click to MainActivity.toggleLanServer along with a container, option labels, an icon
 * and two text views fixed when the listener is built.
 */
package com.ixverix.dibeta;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class LanTransferDetailClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final LinearLayout container;
    public final String[] options;
    public final ImageView icon;
    public final TextView label1;
    public final TextView label2;

    public LanTransferDetailClickListener(MainActivity activity, LinearLayout container, String[] options, ImageView icon, TextView label1, TextView label2) {
        this.activity = activity;
        this.container = container;
        this.options = options;
        this.icon = icon;
        this.label1 = label1;
        this.label2 = label2;
    }

    @Override
    public final void onClick(View view) {
        // Every field is final and set only in the constructor, so each click hands the handler
        // the same view instances plus the clicked view.
        this.activity.toggleLanServer(this.container, this.options, this.icon, this.label1, this.label2, view);
    }
}
