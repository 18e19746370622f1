package com.ixverix.dibeta;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * 平滑进度动画：把"离散的真实进度回调"映射到一条每 ~100ms 前进 1% 的连续进度条。
 *
 * 关键细节：
 *  - 不做缓动算法，用"固定心率 + 区间追赶"；显示值永远不超过真实进度。
 *  - 每条 bar 缓存一个实例（只弱引用 bar），共用主线程 Handler 驱动 ticker，直到 complete、release 或 bar 被回收。
 *  - bar 为 null 时 {@link #of(ProgressBar)} 返回 null。
 *  - 为 bar 设置带 RangeInfo 的无障碍代理；显示值每跨入新的 5% 档位播报一次，完成时播报一次。
 */
public final class SmoothProgress {

    /**
     * Every ticker runs on the main thread, so setProgress, lastBucket and announcedDone are
     * touched only there.
     */
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    /** 每 tick 间隔（ms）；每 tick 最多前进 1%。 */
    private static final int TICK_MS = 100;

    /** {@link #complete()} 后为真：ticker 直接把进度推到 100 并停止。 */
    private volatile boolean done = false;
    /** 真实进度：已经通过 update / setActual 设到了多少。 */
    private volatile int actual = 0;
    /** 心率器当前已推到 ProgressBar 上的值。always {@code <= actual}。 */
    private volatile int shown = 0;
    /** 是否已经 release；为真则不再排后续 tick。 */
    private volatile boolean cancelled = false;

    private final WeakReference<ProgressBar> barRef;
    private final Runnable ticker;
    /** 上次播报到的 5% 档位，保证播报不重复。 */
    private int lastBucket = 0;
    /** 完成通知标志，保证只说一次"已完成"。 */
    private boolean announcedDone = false;

    /**
     * 确保进度条带上可达性代理（提供 RangeInfo）—— 已有代理则不覆盖。
     */
    private void ensureA11y(ProgressBar bar) {
        if (bar == null) return;
        try {
            // An existing delegate is kept, and then this bar gets no RangeInfo from here.
            if (bar.getAccessibilityDelegate() != null) return;
        } catch (Throwable ignored) { }
        bar.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View v, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(v, info);
                try {
                    info.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(
                            AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_INT,
                            0, 100, shown));
                    info.setFocusable(true);
                } catch (Throwable t) {
                    CrashHandler.log("WARN", "SmoothProgress", "RangeInfo 设置失败: " + t.getMessage());
                }
            }
        });
    }

    /**
     * 显示值跨入新的 5% 档位时播报一次（0 与 100 档除外），并发送内容变更事件。
     */
    private void maybeAnnounce() {
        // Rounds down to a 5% step, e.g. shown 37 gives 35. Jumping several steps at once
        // announces only the highest one reached.
        int bucket = (shown / 5) * 5;
        if (bucket <= lastBucket) return;
        lastBucket = bucket;
        if (bucket > 0 && bucket < 100) {
            announce("当前进度 " + bucket + "%");
            sendContentChanged();
        }
    }

    private void announce(String msg) {
        ProgressBar bar = barRef.get();
        if (bar == null) return;
        try {
            bar.announceForAccessibility(msg);
        } catch (Throwable ignored) { }
    }

    private void sendContentChanged() {
        ProgressBar bar = barRef.get();
        if (bar == null) return;
        try {
            bar.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        } catch (Throwable ignored) { }
    }

    /**
     * Keyed by bar identity. All access is guarded by synchronized (CACHE).
     */
    private static final WeakHashMap<ProgressBar, SmoothProgress> CACHE = new WeakHashMap<>();

    private SmoothProgress(ProgressBar bar) {
        this.barRef = new WeakReference<>(bar);
        // 为这条 ProgressBar 设置无障碍代理（已有则保留）。
        ensureA11y(bar);
        this.ticker = new Runnable() {
            @Override
            public void run() {
                // Checked before done, so release() stops the chain even after complete(); a bar
                // already collected (its screen closed without release) ends it too.
                ProgressBar bar = barRef.get();
                if (cancelled || bar == null) return;
                if (done) {
                    // 真到达 100%：一次性把剩余推到 100 并终止 ticker。
                    if (shown < 100) {
                        shown = 100;
                        bar.setProgress(shown);
                        maybeAnnounce();
                        if (!announcedDone) {
                            announcedDone = true;
                            // 完成播报：先发一条具体文本，再发一条 CONTENT_CHANGED。
                            announce("已完成 100%");
                            sendContentChanged();
                        }
                    }
                    // No repost, so the chain ends here.
                    return;
                }
                if (shown < actual) {
                    // 追赶：一次前进 1。
                    shown = Math.min(actual, shown + 1);
                    bar.setProgress(shown);
                    maybeAnnounce();
                }
                // 只负责填平真实进度之间的跳变，从不超过真实进度。
                HANDLER.postDelayed(this, TICK_MS);
            }
        };
    }

    /**
     * 获取（或创建并缓存）附加在某条 bar 上的 SmoothProgress。
     */
    public static SmoothProgress of(ProgressBar bar) {
        if (bar == null) return null;
        synchronized (CACHE) {
            SmoothProgress sp = CACHE.get(bar);
            if (sp == null) {
                sp = new SmoothProgress(bar);
                CACHE.put(bar, sp);
                // 只在第一次创建时启心率；之后都靠 of/update 更新同一条。
                sp.start();
            }
            return sp;
        }
    }

    /**
     * 把真实进度输送到心率上，越界值夹到 0..100。
     * 永远只能增，小于当前 actual 的值会被忽略 —— 防回调乱序时进度条往回跳。
     */
    public static void update(ProgressBar bar, int actualTarget) {
        SmoothProgress sp = of(bar);
        if (sp == null) return;
        if (actualTarget < 0) actualTarget = 0;
        if (actualTarget > 100) actualTarget = 100;
        // Values below the current actual are dropped, so shown <= actual still holds.
        if (actualTarget > sp.actual) sp.actual = actualTarget;
    }

    /** 宣布这条 bar 的真实进度已经走完 —— ticker 会把剩下一截直接推到 100 后停。 */
    public static void complete(ProgressBar bar) {
        SmoothProgress sp = of(bar);
        if (sp == null) return;
        sp.done = true;
        // Raising actual too keeps shown <= actual true when the done branch sets 100.
        sp.actual = 100;
        // 立即排一次 ticker，让它走到 done 分支推到 100。
        HANDLER.post(sp.ticker);
    }

    /** 解除缓存并停止 ticker。 */
    public static void release(ProgressBar bar) {
        synchronized (CACHE) {
            SmoothProgress sp = CACHE.remove(bar);
            // A tick already queued sees this flag and exits. The next of() for this bar builds a
            // fresh instance starting at 0.
            if (sp != null) sp.cancelled = true;
        }
    }

    public SmoothProgress start() {
        HANDLER.post(ticker);
        return this;
    }

    public SmoothProgress setActual(int v) {
        if (v < 0) v = 0;
        if (v > 100) v = 100;
        if (v > actual) actual = v;
        return this;
    }

    /** 宣布本次心率结束 —— ticker 会把剩下一截推到 100，然后不再排后续。可多次调用。 */
    public void complete() {
        done = true;
        actual = 100;
        // Posted even if the chain is still running. An extra tick in the done branch repeats
        // harmlessly.
        HANDLER.post(ticker);
    }

}
