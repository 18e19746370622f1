/*
 * Decides from an error message whether a failure looks like a connection problem and, if so,
 * shows a retry dialog on the main thread. Matching is a lowercase substring test, and a static
 * timestamp shared by all callers limits dialogs to one per 12 seconds across the process.
 */
package com.ixverix.dibeta;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** 检测到连接问题时给用户看的统一提示 */
public final class ServerStatusNotice {

    private static final long THROTTLE_MS = 12_000L;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static long lastShownAt;

    private ServerStatusNotice() {}

    /**
     * A null message counts as a connection problem; otherwise any listed substring matches, so
     * "HTTP 503 Service Unavailable" returns true.
     */
    public static boolean isConnectionProblem(String err) {
        if (err == null) return true;
        String e = err.toLowerCase();
        return e.contains("http 50") || e.contains("http 502") || e.contains("http 503") || e.contains("http 504")
                || e.contains("bad gateway") || e.contains("service unavailable")
                || e.contains("timeout") || e.contains("timed out") || e.contains("connect")
                || e.contains("unknownhost") || e.contains("failed")
                || e.contains("无法连接") || e.contains("连接") || e.contains("超时")
                || e.contains("socket") || e.contains("eof") || e.contains("ssl") || e.contains("handshake");
    }

    /** 在主线程弹窗（节流间隔内或 Activity 正在结束时不显示） */
    public static void showIfConnectionProblem(Context ctx, String err, Runnable retry) {
        if (ctx == null || !isConnectionProblem(err)) return;
        long now = System.currentTimeMillis();
        // This check runs before the throttle, so a call for a finishing Activity does not use up
        // the 12-second window.
        if (ctx instanceof Activity && ((Activity) ctx).isFinishing()) return;
        // lastShownAt starts at 0, so the first call always passes. It is checked and set together
        // when the dialog is scheduled, so the 12-second window counts from scheduling.
        synchronized (ServerStatusNotice.class) {
            if (now - lastShownAt < THROTTLE_MS) return;
            lastShownAt = now;
        }
        // Posting to the main looper lets callers on background threads use this method.
        MAIN.post(() -> {
            // Any Throwable while building or showing the dialog is swallowed, and the throttle
            // window has already been set.
            try {
                // The error details are added only when the message is under 160 characters.
                AlertDialog dlg = new AlertDialog.Builder(ctx)
                    .setTitle("服务器暂时无法连接")
                    .setMessage("云端服务可能正在维护或重启，暂时读取不到数据。\n\n"
                        + "这通常会在几秒内自动恢复，请稍后重试。\n\n"
                        + (err != null && err.length() < 160 ? "详情：" + err + "\n\n" : "")
                        + "如持续无法连接，可稍后再打开本应用。")
                    .setPositiveButton("重试", (d, w) -> {
                        // With a null retry, the button only closes the dialog.
                        if (retry != null) retry.run();
                    })
                    .setNegativeButton("稍后再说", null)
                    .create();
                dlg.setCanceledOnTouchOutside(true);
                dlg.show();
            } catch (Throwable ignored) {}
        });
    }
}
