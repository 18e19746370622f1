/*
 * Builds the standard "download succeeded, saved to" message and delivers it as a screen-reader
 * announcement plus a long Toast on the UI thread. done formats the message, closes the progress
 * dialog with it and then announces it.
 */
package com.ixverix.dibeta;

import android.app.Activity;
import android.widget.Toast;

/**
 * 统一下载成功提示模板：
 * "文件下载成功，" + 文件标题 + "已保存至：" + 保存的路径
 * 在主线程播报给读屏（无障碍）并弹出 Toast。
 */
public final class DownloadNotice {
    private DownloadNotice() {}

    public static String build(String title, String saved) {
        String t = (title == null || title.isEmpty()) ? "该文件" : title;
        String s = (saved == null || saved.isEmpty()) ? "本地" : saved;
        return "文件下载成功，" + t + "已保存至：" + s;
    }

    /** 主线程：播报 + Toast */
    public static void announce(Activity a, String msg) {
        // An empty or missing message is dropped, so build's non-empty text always passes.
        if (a == null || msg == null || msg.isEmpty()) return;
        a.runOnUiThread(() -> {
            // Each output is guarded separately, so a failure in one still lets the other run.
            try { a.getWindow().getDecorView().announceForAccessibility(msg); } catch (Throwable ignored) {}
            try { Toast.makeText(a, msg, Toast.LENGTH_LONG).show(); } catch (Throwable ignored) {}
        });
    }

    /** 收口：结束进度弹窗 + 播报成功 */
    public static void done(Activity a, DownloadProgressDialog progress, String title, String saved) {
        String msg = build(title, saved);
        if (progress != null) progress.done(msg);
        announce(a, msg);
    }
}
