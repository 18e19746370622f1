/*
 * Relays a checkbox change to MainActivity.onNamingFormatChecked with a raw list, formats and
 * labels arrays, an index, a preview view and an input field captured at construction, plus the
 * toggled button and its state.
 */
package com.ixverix.dibeta;

import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

public final class NamingFormatCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final MainActivity activity;
    public final ArrayList list;
    public final String[] formats;
    /**
     * The index is fixed per listener, while the list is shared, so the handler's edits to it
     * carry across toggles.
     */
    public final int index;
    public final String[] labels;
    public final TextView preview;
    public final EditText input;

    public NamingFormatCheckedListener(MainActivity activity, ArrayList list, String[] formats, int index, String[] labels, TextView preview, EditText input) {
        this.activity = activity;
        this.list = list;
        this.formats = formats;
        this.index = index;
        this.labels = labels;
        this.preview = preview;
        this.input = input;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        this.activity.onNamingFormatChecked(this.list, this.formats, this.index, this.labels, this.preview, this.input, compoundButton, isChecked);
    }
}
