/*
 * Binds one digit key's index and text to the static MainActivity.onNumpadDigit, called on each
 * click with the shared builder, action and key view.
 */
package com.ixverix.dibeta;

import android.view.View;
import android.widget.TextView;

public final class NumpadClickListener implements View.OnClickListener {
    public final StringBuilder builder;
    /**
     * index and text are per-key copies, while the builder is one shared instance, so input from
     * all keys using it accumulates in one place.
     */
    public final int index;
    public final String text;
    public final Runnable action;
    public final TextView keyView;

    public NumpadClickListener(StringBuilder builder, int index, String text, Runnable action, TextView keyView) {
        this.builder = builder;
        this.index = index;
        this.text = text;
        this.action = action;
        this.keyView = keyView;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.onNumpadDigit(this.builder, this.index, this.text, this.action, this.keyView, view);
    }
}
