/*
 * Forwards a click on a menu entry to MainActivity.onQuickActionClick with the entry name, a
 * dialog array, the AppInfo, an item list and the entry index captured at construction.
 */
package com.ixverix.dibeta;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

public final class QuickActionMenuClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final String name;
    /**
     * The array holder is passed by reference, so a dialog stored into it after construction is
     * what the handler sees.
     */
    public final AlertDialog[] dialogs;
    public final MainActivity.AppInfo info;
    public final ArrayList items;
    public final int index;

    public QuickActionMenuClickListener(MainActivity activity, String name, AlertDialog[] dialogs, MainActivity.AppInfo info, ArrayList items, int index) {
        this.activity = activity;
        this.name = name;
        this.dialogs = dialogs;
        this.info = info;
        this.items = items;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        this.activity.onQuickActionClick(this.name, this.dialogs, this.info, this.items, this.index, view);
    }
}
