/*
 * Counts down to an absolute end time, reporting the remaining time every second and the firing at
 * the end through a Listener. start and restore set until and running, then post tick to the
 * main-looper Handler. tick reads and clears state under the object lock, calls the listener
 * outside it, and reposts itself every 1000 ms until it fires. cancel clears state and sends
 * onTick(0), while release stops the loop without any callback. Because until is an epoch
 * timestamp, a caller can save until() and hand it to restore after a restart.
 */
package com.ixverix.dibeta;

import android.os.Handler;
import android.os.Looper;

/**
 * 定时停播（Sleep Timer）。
 *
 * 【设计】
 *  · 以分钟为单位设置，到期时通过 {@link Listener#onFired()} 通知调用方。
 *  · 重启 App 时可以恢复原计时；见 {@link #restore(long)}。
 *
 * 【线程】
 *  · 状态读写方法 synchronized；每秒的 tick 在主线程执行，回调在锁外触发。
 *  · {@link #cancel()} 会在调用线程上回调 onTick(0)。
 */
public final class SleepTimer {

    /** 预设档位（分钟）。 */
    public static final int[] PRESETS      = { 5, 10, 15, 30, 45, 60, 90, 120, 180, 240, 480, 720, 1440 };
    /**
     * Index-aligned with PRESETS; both arrays have 13 entries.
     */
    public static final String[] PRESET_NAMES = {
            "5 分钟", "10 分钟", "15 分钟", "30 分钟", "45 分钟",
            "1 小时", "1.5 小时", "2 小时", "3 小时", "4 小时", "8 小时", "12 小时", "24 小时（最长）"
    };

    /** 最大支持 24 小时（1440 分钟）。 */
    public static final int MAX_MINUTES = 1440;
    /**
     * 86,400,000 ms.
     */
    public static final long MAX_MS = MAX_MINUTES * 60L * 1000;

    public interface Listener {
        /** 每秒回调一次，参数为剩余毫秒数（0 意味着已取消）。 */
        void onTick(long remainingMs);
        /** 到点触发。 */
        void onFired();
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private Listener listener;

    /** 作"结束时间戳"：0 表已结束。 */
    private long until = 0L;
    private boolean running = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long rem;
            boolean fire = false;
            synchronized (SleepTimer.this) {
                // A tick still queued after cancel or release returns here without calling the
                // listener.
                if (!running || until <= 0) return;
                rem = until - System.currentTimeMillis();
                // State is cleared before onFired runs, so isRunning() is already false inside the
                // callback.
                if (rem <= 0) {
                    fire = true;
                    running = false;
                    until = 0;
                }
            }
            if (listener != null) {
                if (fire) listener.onFired();
                else      listener.onTick(rem);
            }
            if (!fire) {
                // Every tick recomputes rem from the clock, so drift in the 1000 ms repost does
                // not build up.
                main.postDelayed(this, 1000);
            }
        }
    };

    public void setListener(Listener l) { this.listener = l; }

    /** 设置一个 N 分钟的定时停播器。N<=0 相当于取消。 */
    public synchronized void start(int minutes) {
        // Non-positive minutes go through cancel, which also sends onTick(0).
        if (minutes <= 0) { cancel(); return; }
        // Example: start(2000) gives min(86,400,000, 120,000,000), so the timer is capped at 24
        // hours.
        long ms = Math.min(MAX_MS, minutes * 60L * 1000);
        this.until = System.currentTimeMillis() + ms;
        this.running = true;
        // Removing before posting keeps a restart from running two tick chains at once.
        main.removeCallbacks(tick);
        main.post(tick);
    }

    /**
     * 恢复一个此前留下的定时器：未过期则继续倒数，已过期则直接清零、不触发回调。
     */
    public synchronized void restore(long until) {
        this.until = until;
        // An expired deadline calls neither onFired nor onTick.
        if (until <= System.currentTimeMillis()) {
            // 已超时：不启动
            this.running = false;
            this.until = 0;
            return;
        }
        this.running = true;
        main.removeCallbacks(tick);
        main.post(tick);
    }

    public synchronized void cancel() {
        this.until = 0;
        this.running = false;
        main.removeCallbacks(tick);
        // Unlike tick, this callback runs on the caller's thread while the lock is held.
        if (listener != null) listener.onTick(0);
    }

    public synchronized boolean isRunning() {
        return running && until > System.currentTimeMillis();
    }

    public synchronized long until() { return until; }

    public synchronized long remainingMs() {
        if (!isRunning()) return 0;
        return Math.max(0, until - System.currentTimeMillis());
    }

    /**
     * Minutes are rounded down: 5,430,000 ms is 90 minutes, so h=1 and m=30; 59,000 ms takes the
     * under-one-minute branch.
     */
    public String remainingText() {
        long ms = remainingMs();
        if (ms <= 0) return "未设置定时";
        long totalMin = ms / 60000;
        if (totalMin < 1) return "不到 1 分钟后停止播放";
        long h = totalMin / 60, m = totalMin % 60;
        if (h > 0) return "还有 " + h + " 小时" + (m > 0 ? " " + m + " 分" : "") + "停止播放";
        return "还有 " + totalMin + " 分钟停止播放";
    }

    /** 完整释放：停止计时且不再回调。 */
    public void release() {
        // Not synchronized, and until is left as it was, so until() still returns the old deadline
        // while isRunning() reports false.
        running = false;
        main.removeCallbacks(tick);
    }
}
