/*
 * Shows backup progress in two places at once: a non-cancellable dialog with a stage label, a bar
 * out of 100 and a percentage label, and a notification that keeps replacing itself under one id.
 * show must run on the main thread because build creates views directly, while update, done and
 * fail post their work to the main looper. A watchdog re-posts itself every four seconds and
 * rewrites the stage label after a long stall. lastPct, lastChangeAt and showing are shared by the
 * posted updates, the watchdog and the close path.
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
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;

/**
 * 云备份进度（应用内进度对话框 + 通知栏进度 + 防卡死看门狗 + 无障碍描述）。
 *
 *  - 通知栏：NotificationCompat 通知，进行中时 setProgress 显示百分比；完成/失败后切换为最终结果。
 *  - 应用内：不可取消的对话框，用 ProgressBar(horizontal) 展示百分比 + 当前阶段文字。
 *  - 看门狗：每 4s 检查一次，若超过 12s 百分比无变化，
 *    在阶段文字上提示"网络较慢，正在重试…"，避免用户以为卡死。
 *  - 无障碍：给阶段与百分比文字设 contentDescription，随进度同步刷新。
 *
 * 所有 UI 操作必须在主线程；公开 update()/done()/fail() 内部用 main.post 保证安全。
 */
public final class BackupProgress {

    private static final String CH_ID = "ym_backup_progress";
    /**
     * With one fixed id, each notifyBar call replaces the previous notification instead of adding
     * another.
     */
    private static final int NOTIFY_ID = 23063;

    private final Activity act;
    private final Handler main = new Handler(Looper.getMainLooper());

    private AlertDialog dlg;          // 应用内进度对话框（百分比 + 阶段文字）
    private ProgressBar bar;
    private TextView tvStage, tvPct;

    /**
     * This starts at -1 so the first update, even one to 0, counts as a change and refreshes
     * lastChangeAt.
     */
    private volatile int lastPct = -1;
    /**
     * Because this is set at construction, the watchdog measures idle time from creation until the
     * first change.
     */
    private volatile long lastChangeAt = System.currentTimeMillis();
    private volatile boolean showing = true;

    private BackupProgress(Activity act) { this.act = act; }

    /** 在指定 Activity 上显示进度对话框 + 通知栏进度。 */
    public static BackupProgress show(Activity act, String title) {
        BackupProgress p = new BackupProgress(act);
        p.build(title);
        return p;
    }

    private void build(String title) {
        // ── 应用内进度对话框 ──
        LinearLayout layout = new LinearLayout(act);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(20);
        layout.setPadding(pad, pad, pad, pad);

        tvStage = new TextView(act);
        tvStage.setText(title);
        tvStage.setTextSize(15);
        tvStage.setTextColor(0xFFE8EDFF);
        tvStage.setFocusable(true);
        tvStage.setContentDescription(title);
        layout.addView(tvStage);

        bar = new ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setProgress(0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(16);
        bar.setLayoutParams(lp);
        layout.addView(bar);

        tvPct = new TextView(act);
        tvPct.setText("0%");
        tvPct.setTextSize(13);
        tvPct.setTextColor(0xFF9FB0E0);
        tvPct.setPadding(0, dp(8), 0, 0);
        layout.addView(tvPct);

        // If the dialog cannot be created or shown, dlg stays null and the notification and
        // watchdog still run; closeAfter and dismiss check for null.
        try {
            AlertDialog.Builder b = new AlertDialog.Builder(act);
            b.setTitle(title);
            b.setView(layout);
            b.setCancelable(false); // 进度不可被取消
            dlg = b.create();
            dlg.show();
        } catch (Throwable ignored) { dlg = null; }

        // ── 通知栏进度 ──
        notifyBar(title, 0, false);

        // 看门狗
        main.postDelayed(watchdog, 4000);
    }

    private final Runnable watchdog = new Runnable() {
        @Override public void run() {
            if (!showing) return;
            long idle = System.currentTimeMillis() - lastChangeAt;
            // 超过 12s 无百分比变化（卡在阶段间）→ 提示网络较慢/重试中，避免卡死感
            if (tvStage != null && idle > 12000 && !tvStage.getText().toString().contains("网络较慢")) {
                tvStage.setText("网络较慢，正在重试，请耐心等待…");
            }
            // The watchdog keeps re-posting itself until it is removed; an early return on showing
            // false also ends the chain.
            main.postDelayed(this, 4000);
        }
    };

    /** 更新进度（百分比、阶段文字、通知栏、无障碍描述）。线程安全。 */
    public void update(final int pct, final String stage) {
        main.post(() -> {
            if (!showing) return;
            // The value is clamped to 0..100 and never drops below the last value: 130 becomes
            // 100, and 30 after 40 stays 40 without refreshing lastChangeAt, so the watchdog still
            // sees a stall.
            int p = pct < 0 ? 0 : (pct > 100 ? 100 : pct);
            if (p < lastPct) p = lastPct; // 进度单调不倒退
            if (p != lastPct) { lastPct = p; lastChangeAt = System.currentTimeMillis(); }

            if (bar != null) bar.setProgress(p);
            if (tvPct != null) {
                tvPct.setText(p + "%");
                tvPct.setContentDescription("当前进度 " + p + "%");
            }
            String s = (stage == null || stage.isEmpty()) ? "正在处理…" : stage;
            if (tvStage != null) {
                tvStage.setText(s + "（" + p + "%）");
                tvStage.setContentDescription(s + "，当前进度 " + p + "%");
            }
            notifyBar(s, p, false);
        });
    }

    /** 标记完成（对话框收起 + 通知栏切换为最终结果）。 */
    public void done(final String finalMsg) {
        main.post(() -> {
            // This runs after any earlier posted updates, since they share the main-thread queue.
            // The stage label gets the final message without a percentage suffix.
            updateNow(100, finalMsg);
            notifyBar(finalMsg, 100, true);
            closeAfter(900);
        });
    }

    /** 标记失败（对话框收起 + 通知栏切换为最终结果）。 */
    public void fail(final String err) {
        main.post(() -> {
            // A percentage of -1 makes notifyBar choose the failure title and drop both the
            // percentage text and the bar. The dialog keeps its last stage until it closes 400 ms
            // later.
            notifyBar(err, -1, true);
            closeAfter(400);
        });
    }

    private void updateNow(int p, String s) {
        if (bar != null) bar.setProgress(p);
        if (tvPct != null) tvPct.setText(p + "%");
        if (tvStage != null) tvStage.setText(s);
        lastPct = p; lastChangeAt = System.currentTimeMillis();
    }

    private void closeAfter(long ms) {
        main.postDelayed(() -> {
            // Clearing showing first makes queued update runnables and the next watchdog tick
            // return without effect.
            showing = false;
            main.removeCallbacks(watchdog);
            try { if (dlg != null && dlg.isShowing()) dlg.dismiss(); } catch (Throwable ignored) {}
        }, ms);
    }

    /**
     * This is the same teardown as closeAfter but immediate; the notification is left as it was.
     */
    public void dismiss() {
        showing = false;
        main.removeCallbacks(watchdog);
        try { if (dlg != null && dlg.isShowing()) dlg.dismiss(); } catch (Throwable ignored) {}
    }

    // ── 通知栏进度 ──
    private void notifyBar(String text, int pct, boolean finished) {
        try {
            ensureChannel(act);
            PendingIntent pi = PendingIntent.getActivity(act, 0,
                    new Intent(act, MainActivity.class),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder nb = new NotificationCompat.Builder(act, CH_ID)
                    .setSmallIcon(android.R.drawable.stat_sys_upload)
                    .setContentTitle(finished ? (pct < 0 ? "云备份失败" : "云备份完成") : "云备份进行中")
                    .setContentText(text + (pct >= 0 ? " · " + pct + "%" : ""))
                    .setContentIntent(pi)
                    .setOngoing(!finished)
                    .setAutoCancel(finished);
            // The bar appears only while running; a finished call turns the same notification into
            // a dismissible, auto-cancelling result.
            if (pct >= 0 && !finished) nb.setProgress(100, pct, false);
            NotificationManager nm = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(NOTIFY_ID, nb.build());
        } catch (Throwable ignored) {}
    }

    private static void ensureChannel(Context ctx) {
        // Notification channels exist only from Android 8. The channel is created once with low
        // importance, and later calls return as soon as it is found.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm == null || nm.getNotificationChannel(CH_ID) != null) return;
                NotificationChannel c = new NotificationChannel(
                        CH_ID, "月明云备份", NotificationManager.IMPORTANCE_LOW);
                nm.createNotificationChannel(c);
            } catch (Throwable ignored) {}
        }
    }

    private int dp(int v) {
        // For example, 20 dp at density 2.625 is 52.5, plus 0.5 gives 53.0, so the result is 53
        // pixels rather than the truncated 52.
        return (int) (v * act.getResources().getDisplayMetrics().density + 0.5f);
    }
}
