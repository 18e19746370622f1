/*
 * Captures one row's index, label view, position, name and file at construction and, on each
 * click, passes them with the clicked view to MainActivity.onAudioFileAction.
 */
package com.ixverix.dibeta;

import android.view.View;
import android.widget.TextView;

import java.io.File;

public final class AudioFileListClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int index;
    public final TextView labelView;
    public final int position;
    public final String name;
    public final File file;

    public AudioFileListClickListener(MainActivity activity, int index, TextView labelView, int position, String name, File file) {
        this.activity = activity;
        this.index = index;
        this.labelView = labelView;
        this.position = position;
        this.name = name;
        this.file = file;
    }

    @Override
    public final void onClick(View view) {
        // The fields are final, so repeated clicks report the same row data and only the view
        // argument changes.
        this.activity.onAudioFileAction(this.index, this.labelView, this.position, this.name, this.file, view);
    }
}
