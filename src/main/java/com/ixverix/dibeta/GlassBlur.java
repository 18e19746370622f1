/*
 * Turns on and off Android 12 blur for windows and views by looking up each platform method
 * through reflection. Errors are swallowed, and the boolean methods return false instead of
 * throwing. The window paths set either the window's own background blur radius or the layout
 * params' blur-behind radius plus a flag. applyBest chooses between them using the radius from
 * GlassSpec. setTranslucent clears the window background so the blur shows through, and no state
 * is kept between calls.
 */
package com.ixverix.dibeta;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * 系统背景模糊（Android 12+，全部经反射调用）。
 *
 * 调用顺序：先 setTranslucent（透明板）→ 再 applyBest（让系统模糊透上来）。
 */
public final class GlassBlur {

    private static final int FLAG_BLUR_BEHIND = 0x00000004;

    private GlassBlur() {}

    // ---- Android 12+ 系统级背景模糊 ----

    public static boolean supported() { return Build.VERSION.SDK_INT >= 31; }

    /** Window.setBackgroundBlurRadius —— Android 12 起的背板模糊。 */
    public static boolean windowBackground(Window w, float radiusPx) {
        // A null window or an SDK below 31 returns false before any reflection happens, so callers
        // can try this on any device.
        if (w == null || !supported()) return false;
        try {
            Class<?> wc = Window.class;
            java.lang.reflect.Method m = wc.getMethod("setBackgroundBlurRadius", int.class);
            // The setter takes an int, so the radius is rounded: 14.6f becomes 15 and 14.4f
            // becomes 14.
            m.invoke(w, Math.round(radiusPx));
            return true;
        } catch (Throwable t) { return false; }
    }

    public static void clearWindowBackground(Window w) {
        if (w == null || !supported()) return;
        try {
            Class<?> wc = Window.class;
            java.lang.reflect.Method m = wc.getMethod("setBackgroundBlurRadius", int.class);
            m.invoke(w, 0);
        } catch (Throwable ignored) {}
    }

    /**
     * LayoutParams.blurBehindRadius + FLAG_BLUR_BEHIND —— 模糊窗口身后的内容。
     */
    public static boolean windowBehind(Window w, float radiusPx) {
        if (w == null || !supported()) return false;
        try {
            WindowManager.LayoutParams p = w.getAttributes();
            Class<?> lc = WindowManager.LayoutParams.class;
            java.lang.reflect.Method f = lc.getMethod("setBlurBehindRadius", int.class);
            f.invoke(p, Math.round(radiusPx));
            // The attributes object is changed in place, so it has to be handed back through
            // setAttributes for the window to use the new radius.
            w.setAttributes(p);
            // The flag is added only after the radius is stored, so a failing setter jumps to the
            // catch, leaves the flag off and returns false.
            w.addFlags(FLAG_BLUR_BEHIND);
            return true;
        } catch (Throwable t) { return false; }
    }

    public static void clearWindowBehind(Window w) {
        if (w == null || !supported()) return;
        try {
            w.clearFlags(FLAG_BLUR_BEHIND);
            WindowManager.LayoutParams p = w.getAttributes();
            Class<?> lc = WindowManager.LayoutParams.class;
            lc.getField("blurBehindRadius").setInt(p, 0);
            w.setAttributes(p);
        } catch (Throwable ignored) {}
    }

    // ---- View 级模糊（RenderEffect，API 31+，反射调用，对编译期 minSdk<31 透明） ----

    /** 给指定 view 应用 RenderEffect 模糊（边缘 CLAMP）。 */
    public static boolean viewBlur(View v, float radiusPx) {
        if (v == null || !supported()) return false;
        try {
            Class<?> effectClass = Class.forName("android.graphics.RenderEffect");
            Class<?> tileModeClass = Class.forName("android.graphics.Shader$TileMode");
            Object clamp = null;
            // CLAMP is found by matching each enum constant's string form, so no TileMode type is
            // referenced directly; if nothing matches, the view is left untouched.
            Object[] constants = tileModeClass.getEnumConstants();
            if (constants != null) {
                for (Object c : constants) {
                    if ("CLAMP".equals(String.valueOf(c))) { clamp = c; break; }
                }
            }
            if (clamp == null) return false;
            // A negative radius becomes 0f, and the same value is used on both axes.
            float r = Math.max(0f, radiusPx);
            java.lang.reflect.Method create = effectClass.getMethod("createBlurEffect",
                    new Class[]{ float.class, float.class, tileModeClass });
            Object effect = create.invoke(null, r, r, clamp);
            Class<?> viewCls = View.class;
            java.lang.reflect.Method set = viewCls.getMethod("setRenderEffect", effectClass);
            set.invoke(v, effect);
            return true;
        } catch (Throwable t) { return false; }
    }

    public static void clearViewBlur(View v) {
        if (v == null || !supported()) return;
        try {
            Class<?> effectClass = Class.forName("android.graphics.RenderEffect");
            java.lang.reflect.Method set = View.class.getMethod("setRenderEffect", effectClass);
            // The cast makes invoke receive one null argument, which removes the effect, rather
            // than a null argument array.
            set.invoke(v, (Object) null);
        } catch (Throwable ignored) {}
    }

    // ---- capability probe（Android 12+，反射） ----

    /** WindowManager.isCrossWindowBlurEnabled() —— 跨窗口模糊是否开启；不可用或出错时返回 false。 */
    public static boolean isCrossWindowBlurEnabled(Context ctx) {
        if (ctx == null || !supported()) return false;
        try {
            Object wm = ctx.getSystemService(Context.WINDOW_SERVICE);
            if (wm == null) return false;
            java.lang.reflect.Method m = WindowManager.class.getMethod("isCrossWindowBlurEnabled");
            Object r = m.invoke(wm);
            return r instanceof Boolean && (Boolean) r;
        } catch (Throwable t) { return false; }
    }

    // ---- 通用 ----

    /**
     * 半径取自「玻璃方案」（见 GlassSpec.blurPx）。
     * hasContent 时先试 windowBehind，不成再用系统背板 windowBackground。
     */
    public static boolean applyBest(Window w, boolean hasContent) {
        // There is no supported() check here; below SDK 31 both helpers return false, and so does
        // this method.
        if (w == null) return false;
        float radius = GlassSpec.blurPx();              // 玻璃方案专用 token
        if (radius <= 0f) return false;                 // 关闭模糊
        // With content, blur-behind is tried first and the background radius is used only if that
        // fails; with hasContent false and radius 14, only windowBackground(w, 14) runs.
        if (hasContent && windowBehind(w, radius)) return true;
        return windowBackground(w, radius);
    }

    /** 把窗口背景设为透明，让系统模糊透上来。 */
    public static void setTranslucent(Window w) {
        if (w == null) return;
        try { w.setBackgroundDrawable(new ColorDrawable(0x00000000)); }
        catch (Throwable ignored) {}
    }

    public static boolean applyTo(Activity a, boolean hasContent) {
        return a == null ? false : applyBest(a.getWindow(), hasContent);
    }
}
