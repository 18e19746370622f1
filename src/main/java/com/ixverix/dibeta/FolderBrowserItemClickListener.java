/*
 * Relays a click on one folder entry to MainActivity.onFolderBrowserItemClick, passing the entry
 * position, the names array, the folder, the dialog and the shared flags, containers and callbacks
 * captured in the constructor.
 */
package com.ixverix.dibeta;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

public final class FolderBrowserItemClickListener implements View.OnClickListener {
    public final MainActivity activity;
    /**
     * Copied per listener, so each entry reports its own position, while names and folder are
     * shared references fixed here.
     */
    public final int position;
    public final boolean[] flags;
    public final LinearLayout container;
    public final Runnable[] callbacks;
    public final Runnable onSelected;
    public final LinearLayout otherContainer;
    public final String[] names;
    public final File folder;
    /**
     * The dialog reference is fixed at construction, so the handler acts on the dialog that
     * existed when this entry's listener was built.
     */
    public final AlertDialog dialog;

    public FolderBrowserItemClickListener(MainActivity activity, int position, boolean[] flags, LinearLayout container, Runnable[] callbacks, Runnable onSelected, LinearLayout otherContainer, String[] names, File folder, AlertDialog dialog) {
        this.activity = activity;
        this.position = position;
        this.flags = flags;
        this.container = container;
        this.callbacks = callbacks;
        this.onSelected = onSelected;
        this.otherContainer = otherContainer;
        this.names = names;
        this.folder = folder;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        this.activity.onFolderBrowserItemClick(this.position, this.flags, this.container, this.callbacks, this.onSelected, this.otherContainer, this.names, this.folder, this.dialog, view);
    }
}
