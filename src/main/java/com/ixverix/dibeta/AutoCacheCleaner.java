package com.ixverix.dibeta;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * 任务做完后的自动回收：按「缓存清理设置」里的保留时长，到点后让 TempRecycler 回收这次任务留下的临时文件。
 *
 * <p>TempRecycler 只回收超过保留时长的条目，所以回收排在任务结束后一个保留时长（再留 1 分钟余量）。
 * 连续完成多个任务时只保留最后一次排期；自动清理被关掉时不排期。</p>
 */
public final class AutoCacheCleaner {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Object TOKEN = new Object();

    private AutoCacheCleaner() {}

    public static void onTaskDone(Context ctx, String taskName) {
        if (ctx == null) return;
        final Context app = ctx.getApplicationContext();
        if (!TempRecycler.enabled(app)) return;
        long delay = TempRecycler.ttlMs(app) + 60_000L;
        MAIN.removeCallbacksAndMessages(TOKEN);
        MAIN.postAtTime(() -> TempRecycler.get().sweepAsync(app), TOKEN,
                android.os.SystemClock.uptimeMillis() + delay);
        CrashHandler.log("ACTION", "Cache", "任务完成：" + taskName + "，" + (delay / 60000) + " 分钟后回收临时文件");
    }
}
