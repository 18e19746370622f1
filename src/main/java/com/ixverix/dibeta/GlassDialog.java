/*
 * Styles a full-screen dialog as glass, and only when both the liquid style and GlassSpec are
 * enabled. apply dims the window, sets blur-behind by reflection on SDK 31+, makes the window
 * background transparent, then lays a glass background on the decor view and runs GlassApplier
 * over it. A weak-keyed map records dialogs whose delayed second pass is already queued, so
 * repeated calls do not stack posts, and entries for dialogs that are no longer referenced drop
 * out.
 */
package com.ixverix.dibeta;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.WeakHashMap;

/**
 * 全屏对话框的玻璃化：窗口级压暗 + 背后模糊（Android 12+）+ 透明窗口背景 + 玻璃背景层。
 * 200ms 后再铺一次玻璃层，每个对话框只调度一次。
 */
public final class GlassDialog {

    private static final int FLAG_BLUR_BEHIND = 0x00000004;

    private static final WeakHashMap<Dialog, Boolean> sScheduled = new WeakHashMap<>();

    private GlassDialog() {}

    public static void onFullScreenDialog(Dialog d) {
        if (d == null || !GlassMode.isLiquid() || !GlassSpec.isEnabled()) return;
        try { apply(d); } catch (Throwable ignored) {}
    }

    private static void apply(final Dialog d) {
        final Window w = d.getWindow();
        if (w == null) return;

        WindowManager.LayoutParams wlp = w.getAttributes();
        // The dim is 55% of the glass alpha, held between 0.05 and 0.42: alpha 0.28 gives 0.154,
        // 0.62 gives 0.341, and 0.05 gives 0.0275, which is raised to 0.05.
        wlp.dimAmount = clamp(GlassSpec.alpha() * 0.55f, 0.05f, 0.42f);
        if (Build.VERSION.SDK_INT >= 31 && GlassSpec.blurPx() > 0f) {
            try {
                // blurPx is already in pixels, so it is used unscaled: 14 stays 14 px.
                int radiusPx = Math.round(GlassSpec.blurPx());
                java.lang.reflect.Method setter = WindowManager.LayoutParams.class
                        .getMethod("setBlurBehindRadius", new Class[]{ int.class });
                setter.invoke(wlp, radiusPx);
                w.addFlags(FLAG_BLUR_BEHIND);
            } catch (Throwable ignored) {}
        }
        // This runs even when the blur step is skipped or fails, so the dim amount still applies.
        w.setAttributes(wlp);
        w.setBackgroundDrawable(new ColorDrawable(0));

        final View decor = w.getDecorView();
        lay(d, decor);
        synchronized (sScheduled) {
            // The first lay runs on every call; only the delayed repeat is limited to once per
            // dialog.
            if (sScheduled.containsKey(d)) return;
            sScheduled.put(d, Boolean.TRUE);
        }
        decor.postDelayed(new Runnable() {
            @Override public void run() {
                try { lay(d, decor); } catch (Throwable ignored) {}
            }
        }, 200L);
    }

    private static void lay(Dialog d, View decor) {
        if (decor == null) return;
        decor.setBackground(GlassLayer.dialog(d.getContext()));
        GlassApplier.applyTree(decor);
    }

    private static float clamp(float v, float lo, float hi) {
        if (v < lo) return lo;
        if (v > hi) return hi;
        return v;
    }
}
