/*
 * Holds the global choice between moon and liquid in a static field and persists it, together with
 * preset and step indices, through SharedPreferences. init has to run before isLiquid reflects the
 * saved choice. It reads the style, loads GlassSpec, follows the system dark mode and enables
 * GlassSpec only for liquid. applyPreset and setStep turn indices into values through the parallel
 * tables, push them into GlassSpec, record the indices, then call GlassSpec.save.
 */
package com.ixverix.dibeta;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

/**
 * 全局风格注册表（玻璃与月相的分水岭），持久化在私有偏好 glass_v2.style。
 */
public final class GlassMode {

    public static final int MODE_MOON = 0;
    public static final int MODE_LIQUID = 1;

    /**
     * Stays moon until init or setStyle runs.
     */
    private static int sStyle = MODE_MOON;

    private GlassMode() {}

    /** 预设参数组，与 PRESET_STEPS 一一对应。 */
    public static final float[][] PRESETS = {
        GlassSpec.PRESET_MOON,
        GlassSpec.PRESET_IOS,
        GlassSpec.PRESET_ECO,
        GlassSpec.PRESET_A11Y,
    };

    // 每个预设对应的档位编号（alpha·blur·chroma·glow），档位 0~4，数值递增。
    public static final int[][] PRESET_STEPS = {
        /*MOON*/  { 1, 2, 2, 2 },
        /*IOS*/   { 0, 1, 3, 3 },
        /*ECO*/   { 3, 1, 1, 1 },
        /*A11Y*/  { 4, 3, 0, 1 },
    };

    /**
     * Each step table has five entries, matching the 0..4 range that index and setStep clamp to.
     */
    public static final float[] ALPHA_STEPS = { 0.10f, 0.18f, 0.28f, 0.42f, 0.62f };
    /**
     * Blur step 0 is 0 px, which GlassBlur.applyBest and GlassDialog both treat as no blur.
     */
    public static final float[]   BLUR_STEPS = {  0f,   6f,  14f,  24f,  36f };
    public static final float[] CHROMA_STEPS = { 1.0f, 1.3f, 1.65f, 2.0f, 2.4f };
    public static final float[]   GLOW_STEPS = { 0.0f, 0.24f, 0.6f, 0.8f, 1.0f };

    // 预设：存 preset 编号，各项存当前档位编号。
    public static final String KEY_PRESET  = "preset_i";
    public static final String KEY_ALPHA_I = "alpha_i";
    public static final String KEY_BLUR_I  = "blur_i";
    public static final String KEY_CHROMA_I = "chroma_i";
    public static final String KEY_GLOW_I  = "glow_i";

    public static final String PREF = "glass_v2";
    public static final String KEY_STYLE = "style";

    public static void init(Context ctx) {
        if (ctx == null) return;
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            int v = sp.getInt(KEY_STYLE, MODE_MOON);
            // Only an exact MODE_LIQUID counts; any other stored int falls back to moon.
            sStyle = (v == MODE_LIQUID) ? MODE_LIQUID : MODE_MOON;
            GlassSpec.load(ctx);
            // 深浅色跟随系统 uiMode。
            GlassSpec.setDark(systemDark(ctx));
            GlassSpec.setEnabled(sStyle == MODE_LIQUID);
        } catch (Throwable ignored) {}
    }

    /** 系统是否处于深色模式（读取失败则默认深色）。 */
    private static boolean systemDark(Context ctx) {
        try {
            // The mask keeps only the night bits of uiMode, so both undefined and no give light
            // mode.
            int ui = ctx.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            return ui == Configuration.UI_MODE_NIGHT_YES;
        } catch (Throwable t) { return true; }
    }

    public static boolean isLiquid() { return sStyle == MODE_LIQUID; }

    public static int style() { return sStyle; }

    /** 当前档位编号，限制在 0~4；读取失败返回 fallback。 */
    public static int index(Context ctx, String key, int fallback) {
        if (ctx == null) return fallback;
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            // Stored values outside 0..4 are clamped, so 7 becomes 4; the fallback is returned
            // unclamped when ctx is null or the read fails.
            return clamp(sp.getInt(key, fallback), 0, 4);
        } catch (Throwable ignored) {}
        return fallback;
    }

    public static void setStyle(Context ctx, int style) {
        // The static style changes first, so it takes effect in this process even if the
        // preference write fails.
        sStyle = (style == MODE_LIQUID) ? MODE_LIQUID : MODE_MOON;
        try {
            ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putInt(KEY_STYLE, sStyle).apply();
        } catch (Throwable ignored) {}
        GlassSpec.setEnabled(sStyle == MODE_LIQUID);
        GlassSpec.save(ctx);
    }

    /** 按预设编号一键应用，各项档位由 {@link #PRESET_STEPS} 定义。 */
    public static void applyPreset(Context ctx, int id) {
        // Out-of-range ids are clamped, so -2 applies preset 0 and 9 applies the last one; the
        // clamped index is what gets saved.
        int i = clamp(id, 0, PRESETS.length - 1);
        GlassSpec.preset(PRESETS[i]);
        int[] s = PRESET_STEPS[i];
        try { ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                .putInt(KEY_PRESET, i)
                .putInt(KEY_ALPHA_I, s[0]).putInt(KEY_BLUR_I, s[1])
                .putInt(KEY_CHROMA_I, s[2]).putInt(KEY_GLOW_I, s[3])
                .apply(); } catch (Throwable ignored) {}
        GlassSpec.save(ctx);
    }

    /** 设置四个参数之一为指定档位（0~4）。 */
    public static void setStep(Context ctx, String key, int si) {
        // An unknown key returns before any state changes.
        int i = clamp(si, 0, 4);
        float v;
        if (KEY_ALPHA_I.equals(key))      v = ALPHA_STEPS[i];
        else if (KEY_BLUR_I.equals(key))  v = BLUR_STEPS[i];
        else if (KEY_CHROMA_I.equals(key)) v = CHROMA_STEPS[i];
        else if (KEY_GLOW_I.equals(key))  v = GLOW_STEPS[i];
        else return;
        // 调任一项 → 视为自定义配置，预设编号记为 -1。
        GlassSpec.set(KEY_ALPHA_I.equals(key) ? v : GlassSpec.alpha(),
                      KEY_BLUR_I.equals(key) ? v : GlassSpec.blurPx(),
                      KEY_CHROMA_I.equals(key) ? v : GlassSpec.chroma(),
                      KEY_GLOW_I.equals(key) ? v : GlassSpec.glow());
        // Only the changed key's index is written, along with preset -1. For example, setStep(ctx,
        // KEY_BLUR_I, 2) sets blurPx to 14 and keeps the current alpha, chroma and glow.
        try { ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                .putInt(key, i).putInt(KEY_PRESET, -1).apply(); } catch (Throwable ignored) {}
        GlassSpec.save(ctx);
    }

    public static String summary() { return GlassSpec.describe(); }

    private static int clamp(int v, int lo, int hi) {
        if (v < lo) return lo;
        if (v > hi) return hi;
        return v;
    }
}
