/*
 * Handles the local-network runtime permission on API level 37 and above. needsLocalNetwork gates
 * the other methods, hasLocalNetwork checks the grant, requestLocalNetworkIfNeeded asks for it,
 * and statusText turns the state into a message for the user. Below API 37 the permission counts
 * as granted and nothing is requested.
 */
package com.ixverix.dibeta;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Android 17 (API 37) 本地网络权限适配。
 *
 * API 37 及以上检查并申请 android.permission.ACCESS_LOCAL_NETWORK；
 * 更低版本不检查也不申请。申请结果在 activity 的 onRequestPermissionsResult 中回调。
 */
public final class Android17Adapter {

    private static final String PERM_LOCAL_NETWORK = "android.permission.ACCESS_LOCAL_NETWORK";
    /**
     * Request code passed to requestPermissions; it is public so the activity can match it in
     * onRequestPermissionsResult.
     */
    public static final int REQ_LOCAL_NETWORK = 3701;

    private Android17Adapter() {}

    /** 当前设备是否需要 Android 17 本地网络权限适配（API ≥ 37）。 */
    public static boolean needsLocalNetwork() {
        return Build.VERSION.SDK_INT >= 37;
    }

    public static boolean hasLocalNetwork(Context context) {
        // A null context, or any error from the check, answers false, so unknown states count as
        // not granted.
        if (context == null) return false;
        if (!needsLocalNetwork()) return true; // 低于 API 37 无需该权限
        try {
            return context.checkSelfPermission(PERM_LOCAL_NETWORK)
                    == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable e) {
            return false;
        }
    }

    /** 未授权则弹出系统授权窗（结果在 activity 的 onRequestPermissionsResult 回调里）。 */
    public static void requestLocalNetworkIfNeeded(Activity activity) {
        // Does nothing for a null activity or below API 37; errors while checking or requesting
        // are swallowed, so the outcome is learned only from the permission callback.
        if (activity == null || !needsLocalNetwork()) return;
        try {
            if (activity.checkSelfPermission(PERM_LOCAL_NETWORK)
                    != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[]{PERM_LOCAL_NETWORK},
                        REQ_LOCAL_NETWORK);
            }
        } catch (Throwable ignored) {}
    }

    /** 给用户看的状态（提示当前是否已就绪）。 */
    public static String statusText(Context context) {
        if (!needsLocalNetwork()) {
            return "当前系统无需 Android 17 本地网络适配";
        }
        // There are three outcomes: not needed, granted, or not granted with a hint on where to
        // enable it in settings.
        if (hasLocalNetwork(context)) {
            return "Android 17 本地网络：已授权（内网穿透 / 局域网传输可用）";
        }
        return "Android 17 本地网络：未授权（请在 设置-应用-权限 中开启「附近的设备/本地网络」）";
    }
}
