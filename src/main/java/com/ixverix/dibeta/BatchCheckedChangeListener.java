/*
 * Forwards every checked-state change of a compound button to MainActivity.onBatchCheckChanged,
 * along with the state arrays, item list, layouts and select-all box that were captured when the
 * listener was built.
 */
package com.ixverix.dibeta;

import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.util.ArrayList;

public final class BatchCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final MainActivity activity;
    public final boolean[] checkedStates;
    public final ArrayList items;
    public final boolean[] selectionStates;
    public final LinearLayout[] layouts;
    public final CheckBox selectAllBox;

    /**
     * Stores the array and list references as given, so the activity's handler reads and updates
     * the same arrays the caller holds.
     */
    public BatchCheckedChangeListener(MainActivity activity, boolean[] checkedStates, ArrayList items, boolean[] selectionStates, LinearLayout[] layouts, CheckBox selectAllBox) {
        this.activity = activity;
        this.checkedStates = checkedStates;
        this.items = items;
        this.selectionStates = selectionStates;
        this.layouts = layouts;
        this.selectAllBox = selectAllBox;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The button that fired is passed on, so one handler can tell which box changed; the
        // listener keeps no state between calls.
        activity.onBatchCheckChanged(checkedStates, items, selectionStates, layouts, selectAllBox, buttonView, isChecked);
    }
}
