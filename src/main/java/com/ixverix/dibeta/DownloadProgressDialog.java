/*
 * Builds a download progress dialog out of views created in code, and updates it as a download
 * runs. show() must run first because it creates the dialog and every view the other methods
 * touch. progress, indeterminate, diag, done and fail may be called from any thread: each posts
 * its work to the main-thread Handler and drops it unless the dialog is still showing. The cancel
 * button sets a volatile flag that the download code can poll through isCancelled, then runs the
 * registered callback. dismiss clears the shared dialog field at once, so any updates queued after
 * it are ignored.
 */
package com.ixverix.dibeta;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/**
 * 显示 0-100% 下载进度（数值进度条 + 百分比文字）。
 * 「后台下载」收起对话框，「取消下载」触发取消回调；给 talkback 播报进度。
 */
public final class DownloadProgressDialog {
    private final Activity act;
    private AlertDialog dialog;
    private ProgressBar bar;
    private TextView tvPct;
    private TextView tvState;
    private TextView tvTitle;
    /**
     * Every UI change goes through this main-looper Handler, which lets a download worker thread
     * report progress directly.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    public DownloadProgressDialog(Activity act) { this.act = act; }

    public void show(final String title) {
        // Both values are reset on each show so a cancel from an earlier run does not carry over.
        // With -1, the first progress call (bucket 0) is announced.
        cancelled = false;
        lastAnnounced = -1;
        // A dialog left over from an earlier show is closed before a new one is built, so at most
        // one is tracked.
        if (dialog != null) { try { if (dialog.isShowing()) dialog.dismiss(); } catch (Throwable ig) {} dialog = null; }
        // dp rounds to the nearest pixel; for example, 18 dp at density 2.0 gives 36 px.
        int pad = dp(18);
        LinearLayout box = new LinearLayout(act);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(pad, dp(18), pad, dp(8));

        tvTitle = new TextView(act);
        tvTitle.setText(title);
        tvTitle.setTextSize(16f);
        tvTitle.setTextColor(0xFFE8EDFF);
        tvTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        tvTitle.setContentDescription(title);
        box.addView(tvTitle);

        tvPct = new TextView(act);
        tvPct.setText("0%");
        tvPct.setTextSize(30f);
        tvPct.setTextColor(0xFF7DD3FC);
        tvPct.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        tvPct.setGravity(Gravity.CENTER);
        tvPct.setPadding(0, dp(12), 0, dp(8));
        tvPct.setContentDescription("下载进度 0%");
        box.addView(tvPct, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        bar = new ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setProgress(0);
        bar.setIndeterminate(false);
        bar.setContentDescription("下载进度条");
        box.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        tvState = new TextView(act);
        tvState.setText("正在建立连接…");
        tvState.setTextSize(13f);
        tvState.setTextColor(0xFF9FB0E0);
        tvState.setPadding(0, dp(10), 0, dp(4));
        tvState.setContentDescription("正在建立连接");
        box.addView(tvState);

        // 下载通道诊断区：有诊断信息时才显示。
        tvDiag = new TextView(act);
        tvDiag.setTextSize(12f);
        tvDiag.setTextColor(0xFF86EFAC);
        tvDiag.setContentDescription("下载通道诊断信息");
        GradientDrawable diagBg = new GradientDrawable();
        diagBg.setColor(0xFF141C3A);
        diagBg.setCornerRadius(dp(8));
        diagBg.setStroke(1, 0xFF26315C);
        tvDiag.setBackground(diagBg);
        tvDiag.setPadding(dp(10), dp(8), dp(10), dp(8));
        // The text view and its scroll container both start hidden, and diag() reveals them when
        // the first line arrives.
        tvDiag.setVisibility(android.view.View.GONE);
        ScrollView diagScroll = new ScrollView(act);
        diagScroll.addView(tvDiag);
        // The diagnostics area has a fixed height of 120 dp, so long output scrolls inside it
        // instead of stretching the dialog.
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(120));
        dlp.setMargins(0, dp(6), 0, 0);
        diagScroll.setVisibility(android.view.View.GONE);
        box.addView(diagScroll, dlp);
        // No field holds this ScrollView, so the tag is how findDiagScroll locates it later
        // through the window's view tree.
        diagScroll.setTag("diagScroll");

        // Because the dialog is not cancelable, Back and outside taps do nothing and only the two
        // buttons close it. The positive button has an empty listener, so it only performs
        // AlertDialog's default close while the download continues.
        AlertDialog.Builder b = new AlertDialog.Builder(act)
                .setTitle("下载中")
                .setView(box)
                .setCancelable(false)
                .setPositiveButton("后台下载", (d, w) -> {})
                .setNegativeButton("取消下载", (d, w) -> {
                    // The flag is set before the callback runs, so the callback and any polling
                    // thread both see it. Exceptions from the callback are swallowed.
                    cancelled = true;
                    if (onCancel != null) { try { onCancel.run(); } catch (Throwable ig) {} }
                });
        dialog = b.create();
        dialog.show();
        // AlertDialog creates its buttons only when it is shown, so getButton would return null
        // before show().
        styleButtons();
    }

    private void styleButtons() {
        if (dialog == null) return;
        try {
            Button bPos = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button bNeg = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            // Both buttons get a minimum height of 48 dp so they are large enough to tap.
            if (bPos != null) { bPos.setMinHeight(dp(48)); bPos.setContentDescription("后台下载，收起对话框但继续下载"); }
            if (bNeg != null) { bNeg.setMinHeight(dp(48)); bNeg.setContentDescription("取消下载"); }
        } catch (Throwable ig) {}
    }

    /** 设置取消回调（用户点取消时调用）。 */
    public void setCancelCallback(final CancelCb cb) {
        // A null callback becomes a no-op. Calling this again replaces the earlier callback.
        this.onCancel = () -> { if (cb != null) cb.onCancel(); };
    }
    public interface CancelCb { void onCancel(); }
    private Runnable onCancel = null;
    private TextView tvDiag;
    /**
     * This is volatile because the main thread writes it from the button, while the download
     * thread may read it through isCancelled.
     */
    private volatile boolean cancelled = false;
    /**
     * Holds the last announced 10% bucket. It is only touched on the main thread.
     */
    private int lastAnnounced = -1;
    public boolean isCancelled() { return cancelled; }

    /** 下载进度变化时调用，percent 0-100，line 是状态文字。 */
    public void progress(final int percent, final String line) {
        ui.post(() -> {
            if (dialog == null || !dialog.isShowing()) return;
            // Out-of-range values are clamped: 150 becomes 100 and -5 becomes 0.
            int pct = Math.max(0, Math.min(100, percent));
            bar.setIndeterminate(false);
            bar.setProgress(pct);
            tvPct.setText(pct + "%");
            tvPct.setContentDescription("下载进度 " + pct + "%");
            // A null or empty line keeps the previous status text.
            if (line != null && !line.isEmpty()) {
                tvState.setText(line);
                tvState.setContentDescription(line);
            }
            // 只在变化时向 talkback 发声（10% 台阶后播一次），不刷着播。
            int bucket = pct / 10;
            // Announcements happen once per bucket. For example, 35% (bucket 3) is announced, 39%
            // is silent, and 40% is announced. Moving back to a lower bucket is announced again.
            if (bucket != lastAnnounced) {
                lastAnnounced = bucket;
                announce("下载进度 " + pct + "%");
            }
        });
    }

    /** 切到不确定模式（如正在建立连接/解析地址）。 */
    public void indeterminate(final String line) {
        ui.post(() -> {
            if (dialog == null || !dialog.isShowing()) return;
            // Only the bar switches to indeterminate; the percentage text keeps its last value.
            // Unlike progress, an empty string here does replace the status text.
            bar.setIndeterminate(true);
            if (line != null) { tvState.setText(line); tvState.setContentDescription(line); }
        });
    }

    /** 把一行诊断信息追加到对话框诊断区，保留最近 12 行。 */
    public void diag(final String line) {
        ui.post(() -> {
            if (dialog == null || !dialog.isShowing() || line == null) return;
            String cur = tvDiag.getText().toString();
            String next = cur.isEmpty() ? line : (cur + "\n" + line);
            // The text is rejoined and only the last 12 lines are kept. For example, with 13 lines
            // the loop copies indexes 1 to 12 and leaves no trailing newline. A single argument
            // that contains newlines counts as several lines.
            String[] lines = next.split("\n");
            if (lines.length > 12) {
                StringBuilder sb = new StringBuilder();
                for (int i = lines.length - 12; i < lines.length; i++) sb.append(lines[i]).append(i < lines.length - 1 ? "\n" : "");
                next = sb.toString();
            }
            tvDiag.setText(next);
            // Newlines become commas in the spoken description so TalkBack reads it as one phrase.
            tvDiag.setContentDescription("下载通道诊断：" + next.replace("\n", "，"));
            tvDiag.setVisibility(android.view.View.VISIBLE);
            android.view.View sv = findDiagScroll();
            if (sv != null) sv.setVisibility(android.view.View.VISIBLE);
        });
    }
    /**
     * Returns null if the dialog, its window or the tagged view is missing, or if the lookup
     * throws.
     */
    private android.view.View findDiagScroll() {
        try {
            if (dialog == null) return null;
            android.view.View v = dialog.getWindow() != null ? dialog.getWindow().getDecorView() : null;
            if (v == null) return null;
            return v.findViewWithTag("diagScroll");
        } catch (Throwable t) { return null; }
    }

    /** 下载完成：进度拉满，标题与按钮改为完成状态。 */
    public void done(final String line) {
        ui.post(() -> {
            if (dialog == null || !dialog.isShowing()) return;
            bar.setIndeterminate(false);
            // The bar is forced to 100% whatever the last progress was. Hiding the negative button
            // leaves the relabelled positive button as the only way to close.
            bar.setProgress(100);
            tvPct.setText("100%");
            tvPct.setTextColor(0xFF86EFAC);
            tvState.setText(line);
            tvState.setContentDescription(line);
            dialog.setTitle("下载完成");
            try {
                Button bPos = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (bPos != null) { bPos.setText("完成"); bPos.setContentDescription("完成，关闭对话框"); }
                Button bNeg = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                if (bNeg != null) bNeg.setVisibility(android.view.View.GONE);
            } catch (Throwable ig) {}
        });
    }

    /** 下载失败：显示错误并提示。 */
    public void fail(final String line) {
        ui.post(() -> {
            if (dialog == null || !dialog.isShowing()) return;
            bar.setIndeterminate(false);
            // The bar keeps its last position and the percentage text is replaced by "!".
            tvPct.setText("!");
            tvPct.setTextColor(0xFFFCA5A5);
            tvState.setText(line);
            tvState.setContentDescription(line);
            dialog.setTitle("下载失败");
            try {
                Button bPos = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (bPos != null) { bPos.setText("关闭"); bPos.setContentDescription("关闭对话框"); }
                Button bNeg = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                if (bNeg != null) bNeg.setVisibility(android.view.View.GONE);
            } catch (Throwable ig) {}
            // A failure is always announced, unlike progress, which is limited to one announcement
            // per 10% step.
            announce("下载失败。" + line);
        });
    }

    public void dismiss() {
        // The field is cleared on the calling thread straight away, so updates posted later find
        // it null and return. The actual close is posted to the main thread.
        final AlertDialog d = dialog; dialog = null;
        if (d == null) return;
        // 投递到主线程再关窗口。
        ui.post(() -> { try { if (d.isShowing()) d.dismiss(); } catch (Throwable ig) {} });
    }

    /**
     * 立即关闭（调用方已在主线程时用）：同步关窗口，不经 Handler 延迟。
     */
    public void dismissNow() {
        // The caller must already be on the main thread, because the window is closed right here.
        final AlertDialog d = dialog; dialog = null;
        if (d == null) return;
        try { if (d.isShowing()) d.dismiss(); } catch (Throwable ig) {}
    }

    /** 对话框当前是否正显示（尚未关闭）。 */
    public boolean isShowing() { return dialog != null && dialog.isShowing(); }

    /**
     * 下载完成后通过 DownloadNotice 提示用户（对话框可能已收起）。
     */
    public void announceDone(final String text) {
        // This does not depend on the dialog, so it still works after the dialog has been closed
        // or replaced.
        DownloadNotice.announce(act, text);
    }

    private void announce(String text) {
        // Any failure to announce, such as a missing window, is ignored.
        try { act.getWindow().getDecorView().announceForAccessibility(text); } catch (Throwable ig) {}
    }

    private int dp(int v) { return (int)(v * act.getResources().getDisplayMetrics().density + 0.5f); }
}
