/*
 * Carries one progress snapshot (message, current position, done and total counts) plus the views
 * to update, and when run passes them to the static MainActivity.showBatchShareProgress; it holds
 * no activity reference.
 */
package com.ixverix.dibeta;

import android.widget.ProgressBar;
import android.widget.TextView;

public final class ExecuteBatchShareTask implements Runnable {
    public final TextView statusView;
    public final String message;
    public final ProgressBar progressBar;
    /**
     * Primitives are copied here, so each task reports the counts from the moment it was built.
     */
    public final int current;
    public final TextView countView;
    public final int done;
    public final int total;

    public ExecuteBatchShareTask(TextView statusView, String message, ProgressBar progressBar, int current, TextView countView, int done, int total) {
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
        MainActivity.showBatchShareProgress(this.statusView, this.message, this.progressBar, this.current, this.countView, this.done, this.total);
    }
}
