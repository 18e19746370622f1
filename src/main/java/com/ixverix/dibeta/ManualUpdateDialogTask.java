/*
 * When run, calls MainActivity.showManualUpdateChoices with the names and keys arrays, the success
 * and failure callbacks, and a raw map captured at construction.
 */
package com.ixverix.dibeta;

import java.util.Map;

public final class ManualUpdateDialogTask implements Runnable {
    public final MainActivity activity;
    public final String[] names;
    public final String[] keys;
    public final Runnable onSuccess;
    public final Runnable onFailure;
    /**
     * The map is shared by reference, so its contents are read when run executes, not copied here.
     */
    public final Map map;

    public ManualUpdateDialogTask(MainActivity activity, String[] names, String[] keys, Runnable onSuccess, Runnable onFailure, Map map) {
        this.activity = activity;
        this.names = names;
        this.keys = keys;
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
        this.map = map;
    }

    @Override
    public final void run() {
        this.activity.showManualUpdateChoices(this.names, this.keys, this.onSuccess, this.onFailure, this.map);
    }
}
