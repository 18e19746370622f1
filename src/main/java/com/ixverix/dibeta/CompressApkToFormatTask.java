/*
 * Reports compression progress as a Runnable: run calls MainActivity.showCompressProgress with the
 * flags, dialog holder, progress bar, status and count views, AppInfo entry, message, counters and
 * format captured in the constructor.
 */
package com.ixverix.dibeta;

import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public final class CompressApkToFormatTask implements Runnable {
    public final MainActivity activity;
    /**
     * The boolean and AlertDialog arrays are passed by reference, so run sees what they hold when
     * it executes, not when the task was made.
     */
    public final boolean[] flags;
    public final AlertDialog[] dialogs;
    public final ProgressBar progressBar;
    public final int index;
    public final TextView statusView;
    public final MainActivity.AppInfo info;
    public final String message;
    public final TextView countView;
    /**
     * index, done and total are primitive copies, so a task queued earlier still reports its own
     * counts after later tasks are created.
     */
    public final int done;
    public final int total;
    public final String format;

    public CompressApkToFormatTask(MainActivity activity, boolean[] flags, AlertDialog[] dialogs, ProgressBar progressBar, int index, TextView statusView, MainActivity.AppInfo info, String message, TextView countView, int done, int total, String format) {
        this.activity = activity;
        this.flags = flags;
        this.dialogs = dialogs;
        this.progressBar = progressBar;
        this.index = index;
        this.statusView = statusView;
        this.info = info;
        this.message = message;
        this.countView = countView;
        this.done = done;
        this.total = total;
        this.format = format;
    }

    @Override
    public final void run() {
        this.activity.showCompressProgress(this.flags, this.dialogs, this.progressBar, this.index, this.statusView, this.info, this.message, this.countView, this.done, this.total, this.format);
    }
}
