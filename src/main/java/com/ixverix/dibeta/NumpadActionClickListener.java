/*
 * Holds one key's index and text with a shared StringBuilder, action and key view, and on click
 * calls the static MainActivity.onNumpadAction.
 */
package com.ixverix.dibeta;

import android.view.View;
import android.widget.TextView;

public final class NumpadActionClickListener implements View.OnClickListener {
    /**
     * A shared buffer, so edits made through it are seen by every key listener given the same
     * builder.
     */
    public final StringBuilder builder;
    public final int index;
    public final String text;
    public final Runnable action;
    public final TextView keyView;

    public NumpadActionClickListener(StringBuilder builder, int index, String text, Runnable action, TextView keyView) {
        this.builder = builder;
        this.index = index;
        this.text = text;
        this.action = action;
        this.keyView = keyView;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.onNumpadAction(this.builder, this.index, this.text, this.action, this.keyView, view);
    }
}
