/*
 * Holds static rendering tweaks for activities and list views. attach sets window animations, puts
 * the decor view on a hardware layer for two seconds and clears the window background. The scroll
 * hook switches a list to a hardware layer while it flings and back to none when it stops. Every
 * step catches its own failures, so a caller never sees an exception.
 */
package com.ixverix.dibeta;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;

/**
 * 全局性能优化工具：窗口层优化与列表滚动时的图层切换。
 */
public final class PerformanceOptimizer {

    private static final String TAG = "PerfOpt";

    private PerformanceOptimizer() {}

    /**
     * 优化 Activity 窗口层（窗口动画 + 临时硬件层 + 降低过度绘制）
     */
    public static void attach(Activity activity) {
        // A null activity is ignored quietly, with nothing logged.
        if (activity == null) return;
        try {
            // 1. 窗口动画：系统淡入动画可加载时使用 Activity 默认动画，否则不用动画
            activity.getWindow().setWindowAnimations(
                AnimationUtils.loadAnimation(activity, android.R.anim.fade_in) != null
                    ? android.R.style.Animation_Activity : 0);
            
            // 2. 启动阶段临时使用硬件图层
            View decor = activity.getWindow().getDecorView();
            if (decor != null) {
                // The layer is dropped after 2000 ms by a task posted to the decor view itself,
                // and a failure in that task is ignored.
                decor.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                // 2 秒后撤销硬件图层
                decor.postDelayed(() -> {
                    try {
                        decor.setLayerType(View.LAYER_TYPE_NONE, null);
                    } catch (Exception ignored) {}
                }, 2000);
            }
            
            // 3. 移除不必要的窗口背景（减少过度绘制）
            Window w = activity.getWindow();
            if (w != null) {
                // With the window background removed, the activity's own views must paint the
                // whole screen.
                w.setBackgroundDrawable(null);
            }
        } catch (Throwable t) {
            // Any failure is logged as a warning, and the activity continues with whatever steps
            // already succeeded.
            Log.w(TAG, "attach: " + t.getMessage());
        }
    }

    /**
     * ListView 滚动优化钩子
     */
    public static void onScrollStateChanged(AbsListView view, int scrollState) {
        if (view == null) return;
        try {
            // SCROLL_STATE_TOUCH_SCROLL matches neither branch, so the layer set by the last fling
            // or idle state stays in place.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                // 快速滑动时使用硬件图层
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                view.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        } catch (Exception ignored) {}
    }

    /**
     * 内存紧张时的钩子，目前不做任何处理。
     */
    public static void onTrimMemory(int level) {
    }
}
