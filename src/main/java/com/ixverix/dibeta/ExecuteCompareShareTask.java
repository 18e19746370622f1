/*
 * Carries one progress snapshot (message, current position, done and total counts) plus the views
 * to update, and when run passes them to the static MainActivity.showCompareShareProgress without
 * holding an activity.
 */
package com.ixverix.dibeta;

import android.widget.ProgressBar;
import android.widget.TextView;

public final class ExecuteCompareShareTask implements Runnable {
    public final TextView statusView;
    public final String message;
    public final ProgressBar progressBar;
    /**
     * current, done and total are fixed at construction, so showing a different step requires
     * building a new task with new values.
     */
    public final int current;
    public final TextView countView;
    public final int done;
    public final int total;

    public ExecuteCompareShareTask(TextView statusView, String message, ProgressBar progressBar, int current, TextView countView, int done, int total) {
        this.statusView = statusView;
        this.message = message;
        this.progressBar = progressBar;
        this.current = current;
        this.countView = countView;
        this.done = done;
        this.total = total;
    }

    @Override
    public final void run() {
        MainActivity.showCompareShareProgress(this.statusView, this.message, this.progressBar, this.current, this.countView, this.done, this.total);
    }
}
