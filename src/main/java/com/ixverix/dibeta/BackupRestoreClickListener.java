/*
 * Forwards a click to MainActivity.runBackupRestore with the option labels, two int arrays and a
 * label view fixed at construction.
 */
package com.ixverix.dibeta;

import android.view.View;
import android.widget.TextView;

public final class BackupRestoreClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final String[] options;
    /**
     * The int arrays are held by reference, so values written into them elsewhere are seen at
     * click time rather than frozen here.
     */
    public final int[] selectedA;
    public final int[] selectedB;
    public final TextView label;

    public BackupRestoreClickListener(MainActivity activity, String[] options, int[] selectedA, int[] selectedB, TextView label) {
        this.activity = activity;
        this.options = options;
        this.selectedA = selectedA;
        this.selectedB = selectedB;
        this.label = label;
    }

    @Override
    public final void onClick(View view) {
        this.activity.runBackupRestore(this.options, this.selectedA, this.selectedB, this.label, view);
    }
}
