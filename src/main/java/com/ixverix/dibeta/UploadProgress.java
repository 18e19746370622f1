/*
 * Shows a non-cancelable dialog and a matching status-bar notification that track one upload's
 * percentage. show() builds both at once on the calling thread, while update(), done() and fail()
 * post their work to the main looper, so they can be called from any thread. A watchdog runnable
 * reposts itself every 4 s and swaps the stage text for a waiting message once the percentage has
 * stayed the same for over 12 s. The showing flag, cleared by closeAfter or dismiss, ends the
 * lifecycle: after that, queued updates and the watchdog do nothing.
 */
package com.ixverix.dibeta;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;

/**
 * 文件上传进度显示窗口：
 * 给上传流程一个"看得见的进度"，让用户知道是"在干活、还没好"而不是"死了"。
 *
 * - 每次上传各自独立一个 UploadProgress。
 * - 不可取消。
 * - 看门狗：超过一定时间进度没有变化，就换成等待文案，
 *   避免长时间用户盯着同一个百分比。
 */
public final class UploadProgress {

    private final Activity act;
    private final String what;
    /**
     * Used only to build the MB text and its description.
     */
    private final long totalBytes;

    private TextView tvStage;
    private ProgressBar bar;
    private TextView tvPct;
    private TextView tvMb;
    private AlertDialog dlg;

    // 进度通知使用独立的低重要度渠道。
    private static final String CHANNEL = "ym_upload_progress";
    /**
     * A fixed id, so every notifyBar call from any instance replaces one and the same
     * notification.
     */
    private static final int NOTIFY_ID = 0x5A18;
    /**
     * Starts at -1 so the first update, even to 0, counts as a change and refreshes lastChangeAt.
     */
    private volatile int lastPct = -1;
    /**
     * Set at construction, so the watchdog also measures from creation when no progress ever
     * arrives.
     */
    private volatile long lastChangeAt = System.currentTimeMillis();
    private volatile boolean showing = true;
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * The contains check stops the message from being rewritten on every tick. Each update
     * rewrites the stage text even when the percentage stays the same, but lastChangeAt is kept,
     * so the watchdog puts the message back within 4 s. With no change from the start, the 4, 8
     * and 12 s checks are not over 12000 ms, so the message first shows at 16 s.
     */
    private final Runnable watchdog = new Runnable() {
        @Override public void run() {
            if (!showing) return;
            if (tvStage != null && System.currentTimeMillis() - lastChangeAt > 12000
                    && !tvStage.getText().toString().contains("网络较慢")) {
                tvStage.setText("网络较慢，正在重试，请耐心等待…");
            }
            main.postDelayed(this, 4000);
        }
    };

    /**
     * Private, so construction goes only through show and build always runs.
     */
    private UploadProgress(Activity act, String what, long totalBytes) {
        this.act = act;
        this.what = what;
        this.totalBytes = totalBytes;
    }

    /** 显示进度窗并启动看门狗。返回实例以便 update()/done()/fail()。 */
    public static UploadProgress show(Activity act, String what, long totalBytes) {
        UploadProgress p = new UploadProgress(act, what, totalBytes);
        p.build();
        return p;
    }

    private void build() {
        String title = "正在上传 " + what;
        LinearLayout l = new LinearLayout(act);
        l.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(20);
        l.setPadding(pad, pad, pad, pad);

        tvStage = new TextView(act);
        tvStage.setText(title);
        tvStage.setTextSize(15);
        tvStage.setTextColor(0xFFE8EDFF);
        tvStage.setFocusable(true); A11y.name(tvStage, title);
        l.addView(tvStage);

        // The horizontal style gives a determinate bar, and a max of 100 makes the progress value
        // equal the percentage.
        bar = new ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100); bar.setProgress(0);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-1, -2);
        blp.topMargin = dp(16); bar.setLayoutParams(blp);
        l.addView(bar);

        tvPct = new TextView(act);
        tvPct.setText("0%"); tvPct.setTextSize(13); tvPct.setTextColor(0xFF9FB0E0);
        tvPct.setPadding(0, dp(8), 0, 0); l.addView(tvPct);

        tvMb = new TextView(act);
        tvMb.setText(mbText(0)); tvMb.setTextSize(13); tvMb.setTextColor(0xFF9FB0E0);
        tvMb.setPadding(0, dp(4), 0, 0); tvMb.setFocusable(true); l.addView(tvMb);

        // If the dialog fails, dlg stays null, which the checks in closeAfter and dismiss handle;
        // the watchdog and the notification still start.
        try {
            AlertDialog.Builder b = new AlertDialog.Builder(act);
            b.setTitle(title); b.setView(l); b.setCancelable(false);
            dlg = b.create(); dlg.show();
        } catch (Throwable t) { dlg = null; /* 弹窗失败不影响上传本身 */ }

        main.postDelayed(watchdog, 4000);
        // 上传一开始就先亮一个通知栏进度条，让用户息屏后/离开 App 后也能知道还在传。
        notifyBar("正在上传 " + what, 0, false);
    }

    /** 更新进度(0..100)。 */
    public void update(final int pct) {
        main.post(() -> {
            if (!showing) return;
            // Clamps to 0..100, then lifts any value below the last shown one: 130 becomes 100,
            // and 40 after 55 stays 55.
            int p = Math.max(0, Math.min(100, pct));
            if (p < lastPct) p = lastPct; // 进度只进不退
            // Only a real change resets the watchdog timer, so repeated equal values let the
            // waiting message appear.
            if (p != lastPct) { lastPct = p; lastChangeAt = System.currentTimeMillis(); }
            if (bar != null) bar.setProgress(p);
            if (tvPct != null) {
                tvPct.setText(p + "%");
                tvPct.setContentDescription("当前进度 " + p + "%");
            }
            if (tvMb != null) {
                tvMb.setText(mbText(p));
                // Integer division truncates: 5,242,880 bytes at 30% is 1,572,864, which reads as
                // 1 MB of 5 MB.
                tvMb.setContentDescription("已上传 " + (totalBytes * p / 100) / 1048576L
                        + " MB，共 " + totalBytes / 1048576L + " MB");
            }
            if (tvStage != null) {
                String s = "正在上传 " + what + "（" + p + "%）";
                tvStage.setText(s);
                tvStage.setContentDescription(s);
            }
            notifyBar("正在上传 " + what, p, false); // 通知栏也跟进（静默更新，不弹）
        });
    }

    /** 成功结束：显示"完成"，然后短暂延迟自动关闭。 */
    public void done(final String message) {
        main.post(() -> {
            // updateNow skips the showing check and leaves the stage text and descriptions
            // untouched; the finished notification then carries the message and 100%.
            updateNow(100);
            notifyBar(message, 100, true);
            closeAfter(900);
        });
    }

    /** 失败结束：通知栏显示失败原因，然后延迟关闭。 */
    public void fail(final String message) {
        main.post(() -> {
            // 失败保持当前进度条位置，不强制清零，只改通知文案
            notifyBar(message, -1, true);
            closeAfter(400);
        });
    }

    private void updateNow(int p) {
        if (bar != null) bar.setProgress(p);
        if (tvPct != null) tvPct.setText(p + "%");
        if (tvMb != null) tvMb.setText(mbText(p));
        lastPct = p; lastChangeAt = System.currentTimeMillis();
    }

    private String mbText(int p) {
        return "已上传 " + (totalBytes * p / 100) / 1048576L + " MB / 共 " + totalBytes / 1048576L + " MB";
    }

    /**
     * The final state stays visible for ms milliseconds before the dialog closes; the finished
     * notification is left for the user to swipe away.
     */
    private void closeAfter(long ms) {
        main.postDelayed(() -> {
            showing = false;
            main.removeCallbacks(watchdog);
            try { if (dlg != null && dlg.isShowing()) dlg.dismiss(); } catch (Throwable ignore) {}
        }, ms);
    }

    /** 立即关闭。 */
    public void dismiss() {
        // Leaves the notification as last posted.
        showing = false; main.removeCallbacks(watchdog);
        try { if (dlg != null && dlg.isShowing()) dlg.dismiss(); } catch (Throwable ignore) {}
    }

    // ---------- 通知栏进度条：息屏/切走 App 后也让用户看得见还在传 ----------
    /** @param finished true=终态(完成或失败)，通知可滑走；false=进行中，只更新同一条进度通知。 */
    private void notifyBar(String text, int pct, boolean finished) {
        try {
            ensureChannel(act);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, and tapping opens
            // MainActivity. FLAG_IMMUTABLE is required when targeting API 31 or later.
            PendingIntent open = PendingIntent.getActivity(act, 0,
                    new Intent(act, MainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder nb = new NotificationCompat.Builder(act, CHANNEL)
                    .setSmallIcon(finished ? android.R.drawable.stat_sys_upload_done : android.R.drawable.stat_sys_upload)
                    .setContentTitle(finished ? "文件上传" : "文件上传中")
                    .setContentText(text + (pct >= 0 ? " · " + pct + "%" : ""))
                    .setContentIntent(open)
                    .setOngoing(!finished)
                    .setAutoCancel(finished);
            // The bar appears only while the upload runs with a known percentage; finished
            // notifications show text only.
            if (pct >= 0 && !finished) nb.setProgress(100, pct, false);
            NotificationManager nm = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(NOTIFY_ID, nb.build());
        } catch (Throwable ignore) {}
    }

    private static void ensureChannel(Context ctx) {
        // Channels exist from API 26; below that, NotificationCompat ignores the channel id.
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                // Created once at low importance; later calls find the channel and skip.
                if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
                    nm.createNotificationChannel(new NotificationChannel(CHANNEL,
                            "云帆文件上传", NotificationManager.IMPORTANCE_LOW));
                }
            } catch (Throwable ignore) {}
        }
    }

    /**
     * Rounds to the nearest pixel: 20 dp at density 2.75 is 55 + 0.5, which truncates to 55.
     */
    private int dp(int v) { return (int) (v * act.getResources().getDisplayMetrics().density + .5f); }
}
