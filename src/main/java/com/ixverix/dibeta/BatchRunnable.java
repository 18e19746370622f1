/*
 * Wraps a call to MainActivity.runBatchExport as a Runnable, so the export can be handed to a
 * thread or handler. The lists, index array, layouts, checked flags, labels, select-all box and
 * keys are fixed when it is built.
 */
package com.ixverix.dibeta;

import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.util.ArrayList;

public final class BatchRunnable implements Runnable {
    public final MainActivity activity;
    public final ArrayList names;
    public final ArrayList paths;
    public final int[] indices;
    public final LinearLayout[] layouts;
    public final boolean[] checked;
    public final String[] labels;
    public final CheckBox selectAllBox;
    public final String[] keys;

    /**
     * Keeps the references as given, so changes the caller makes to these arrays or lists before
     * run() executes are seen by the export.
     */
    public BatchRunnable(MainActivity activity, ArrayList names, ArrayList paths, int[] indices, LinearLayout[] layouts, boolean[] checked, String[] labels, CheckBox selectAllBox, String[] keys) {
        this.activity = activity;
        this.names = names;
        this.paths = paths;
        this.indices = indices;
        this.layouts = layouts;
        this.checked = checked;
        this.labels = labels;
        this.selectAllBox = selectAllBox;
        this.keys = keys;
    }

    @Override
    public final void run() {
        // Each run() call repeats the export with the same arguments, so running it twice calls
        // runBatchExport twice.
        activity.runBatchExport(names, paths, indices, layouts, checked, labels, selectAllBox, keys);
    }
}
