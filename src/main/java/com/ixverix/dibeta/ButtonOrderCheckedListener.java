/*
 * Relays a checkbox toggle to MainActivity.onButtonOrderChecked, passing the selection set, key,
 * entry list, checkbox, title, container and summary captured at construction along with the
 * toggled button and its new checked state.
 */
package com.ixverix.dibeta;

import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

public final class ButtonOrderCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final MainActivity activity;
    /**
     * A raw HashSet held by reference, so the handler gets this same instance on every toggle and
     * any changes it makes carry over to later calls.
     */
    public final HashSet selected;
    public final String key;
    public final ArrayList entries;
    public final CheckBox checkBox;
    public final String title;
    public final LinearLayout container;
    public final TextView summary;

    public ButtonOrderCheckedListener(MainActivity activity, HashSet selected, String key, ArrayList entries, CheckBox checkBox, String title, LinearLayout container, TextView summary) {
        this.activity = activity;
        this.selected = selected;
        this.key = key;
        this.entries = entries;
        this.checkBox = checkBox;
        this.title = title;
        this.container = container;
        this.summary = summary;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        this.activity.onButtonOrderChecked(this.selected, this.key, this.entries, this.checkBox, this.title, this.container, this.summary, compoundButton, isChecked);
    }
}
