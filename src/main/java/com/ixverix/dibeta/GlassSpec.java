/*
 * Holds one process-wide liquid-glass configuration in static fields: four tuning values (alpha,
 * blur, chroma, glow), plus dark and enabled flags. Each setter and a completed load bump a
 * version counter, so code holding an earlier version() can tell the settings changed. load and
 * save mirror the fields to a private SharedPreferences file. The derived helpers turn the fields
 * into packed ARGB colours, and contrastRatio estimates text legibility, which ensureLegible
 * raises by stepping alpha upward.
 */
package com.ixverix.dibeta;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 液态玻璃 (Liquid Glass) 配置中心。
 *
 * 四个参数独立可调 (对标 CSS 的 rgba + backdrop-filter)，可持久化：
 *   alpha (透明度) — 玻璃填充透明度，0 全透 → 0.7      ↔ rgba(...,A)
 *   blur  (模糊)   — 背景模糊半径，0 无模糊 → 40        ↔ backdrop-filter: blur()
 *   chroma(著色)   — 色彩倍数，1 无染 → 2.4             ↔ saturate()
 *   glow  (高光)   — 高光强度，0 → 1 最亮
 *
 * ensureLegible 按估算的对比度自动提升 alpha。
 */
public final class GlassSpec {

    /**
     * load and save both use this file name and the keys below, so renaming any of them leaves
     * earlier saved settings unread.
     */
    public static final String PREF = "glass_v2";
    public static final String KEY_ALPHA = "alpha";
    public static final String KEY_BLUR  = "blur";
    public static final String KEY_CHROMA = "chroma";
    public static final String KEY_GLOW = "glow";
    public static final String KEY_DARK = "dark";
    public static final String KEY_ENABLED = "enabled";

    // 预设值 {alpha, blur, chroma, glow}
    public static final float[] PRESET_MOON = new float[]{ 0.18f, 18f, 1.65f, 0.60f };   // 月光 ≈ 默认
    /**
     * Each preset is passed through preset(), so its values are clamped to the ranges below before
     * use.
     */
    public static final float[] PRESET_IOS  = new float[]{ 0.10f, 8f,   2.05f, 0.92f };  // iOS 风格
    public static final float[] PRESET_ECO  = new float[]{ 0.34f, 4f,   1.12f, 0.24f };  // 低模糊 (省电)
    public static final float[] PRESET_A11Y = new float[]{ 0.62f, 26f,  1.00f, 0.18f };  // 无障碍 (对比优先)

    // 取值范围
    public static final float ALPHA_MIN = 0f,  ALPHA_MAX = 0.7f;    // 0-70%
    public static final float BLUR_MIN = 0f,   BLUR_MAX  = 40f;      // 0-40px
    public static final float CHROMA_MIN = 1f, CHROMA_MAX = 2.4f;    // 倍数
    public static final float GLOW_MIN = 0f,   GLOW_MAX  = 1f;       // 高光强度

    // 当前值 (默认为月光预设)
    private static float sAlpha = 0.18f;
    private static float sBlur  = 18f;
    private static float sChroma = 1.65f;
    private static float sGlow  = 0.60f;
    private static boolean sDark = true;
    private static boolean sEnabled = false; // 默认关闭玻璃效果
    /**
     * Starts at 1 and only ever increments; save does not change it.
     */
    private static volatile int sVersion = 1;

    private GlassSpec() {}

    // ── 设置 ──
    public static void set(float alpha, float blur, float chroma, float glow) {
        // Out-of-range values are pinned rather than rejected, e.g. an alpha of 0.9 is stored as
        // 0.7.
        sAlpha  = clamp(alpha,  ALPHA_MIN,  ALPHA_MAX);
        sBlur   = clamp(blur,   BLUR_MIN,   BLUR_MAX);
        sChroma = clamp(chroma, CHROMA_MIN, CHROMA_MAX);
        sGlow   = clamp(glow,   GLOW_MIN,   GLOW_MAX);
        sVersion++;
    }
    public static void preset(float[] p) {
        // A null array or one with fewer than four entries is ignored, and the version does not
        // change.
        if (p != null && p.length >= 4) set(p[0], p[1], p[2], p[3]);
    }
    public static void setDark(boolean dark) { sDark = dark; sVersion++; }
    public static void setEnabled(boolean on) { sEnabled = on; sVersion++; }

    public static boolean isEnabled() { return sEnabled; }
    public static boolean isDark() { return sDark; }
    public static int version() { return sVersion; }
    public static float alpha()  { return sAlpha; }
    public static float blurPx() { return sBlur; }
    /**
     * Math.round rounds halves up, so a blur of 18.5 gives 19.
     */
    public static int   blurRadiusInt() { return Math.round(sBlur); }
    public static float chroma() { return sChroma; }
    public static float glow()   { return sGlow; }

    // ── 持久化 ──
    public static void load(Context ctx) {
        if (ctx == null) return;
        // If a read throws partway, the fields already read keep their new values and the version
        // is not bumped.
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            sEnabled = sp.getBoolean(KEY_ENABLED, false);
            // These fallbacks match PRESET_MOON and the field initialisers.
            sAlpha  = clamp(sp.getFloat(KEY_ALPHA,  0.18f), ALPHA_MIN, ALPHA_MAX);
            sBlur   = clamp(sp.getFloat(KEY_BLUR,   18f),   BLUR_MIN,  BLUR_MAX);
            sChroma = clamp(sp.getFloat(KEY_CHROMA, 1.65f), CHROMA_MIN, CHROMA_MAX);
            sGlow   = clamp(sp.getFloat(KEY_GLOW,   0.60f), GLOW_MIN,  GLOW_MAX);
            sDark   = sp.getBoolean(KEY_DARK, true);
            sVersion++;
        } catch (Throwable ignored) {}
    }
    public static void save(Context ctx) {
        if (ctx == null) return;
        try {
            // apply() returns at once and writes to disk in the background.
            ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_ENABLED, sEnabled)
                .putFloat(KEY_ALPHA, sAlpha)
                .putFloat(KEY_BLUR, sBlur)
                .putFloat(KEY_CHROMA, sChroma)
                .putFloat(KEY_GLOW, sGlow)
                .putBoolean(KEY_DARK, sDark)
                .apply();
        } catch (Throwable ignored) {}
    }

    // ── 便利输出: 玻璃填充色 / 文字色 ──
    public static int tintRgb() { return sDark ? 0xFFFFFF : 0x121826; }
    /**
     * Alpha is scaled to 0..255 and placed in the top byte, e.g. 0.18 gives round(45.9) = 46 =
     * 0x2E, so the dark fill is 0x2EFFFFFF.
     */
    public static int fillArgb() { int a = Math.round(alpha() * 255); return (a << 24) | tintRgb(); }
    public static int inkArgb() { return sDark ? 0xFFE8ECF2 : 0xFF151A24; }
    /** 备用填色 — 比 fillArgb 多 0.22 alpha，上限 0.85。 */
    public static int fallbackFillArgb() {
        // At alpha 0.7 the sum 0.92 is capped to 0.85, which gives round(216.75) = 217.
        float a = clamp(alpha() + 0.22f, 0f, 0.85f);
        int ai = Math.round(a * 255);
        return (ai << 24) | tintRgb();
    }

    // ── WCAG 2.1 可读性算法 ──
    /**
     * 估计当前配置下 ink 文字/玻璃背景的对比度。基于简化的 source-over blend，
     * 作为悲观下界（>=4.5:1 即保障）。
     */
    public static float contrastRatio() {
        // 背景底色 (深色 #0a0e1a，浅色 #eef2f8)
        float[] bg = sDark ? new float[]{0x0a, 0x0e, 0x1a} : new float[]{0xee, 0xf2, 0xf8};
        float[] ink = sDark ? new float[]{0xff, 0xff, 0xff} : new float[]{0x12, 0x18, 0x26};
        float[] inkText = sDark ? new float[]{0xe8, 0xec, 0xf2} : new float[]{0x15, 0x1a, 0x24};
        // simple over blend
        float aBg = Math.min(0.85f, sAlpha + sGlow * 0.03f);
        float[] over = new float[3];
        for (int i = 0; i < 3; i++) {
            // Each channel is a linear source-over mix of the backdrop toward the tint at opacity
            // aBg.
            float b = bg[i] * (1f - aBg) + ink[i] * aBg;
            over[i] = b;
        }
        float L1 = luminance(inkText);
        float L2 = luminance(over);
        // This is the WCAG ratio of the lighter to the darker luminance, each offset by 0.05,
        // which ranges from 1 to 21.
        float hi = Math.max(L1, L2), lo = Math.min(L1, L2);
        return (hi + 0.05f) / (lo + 0.05f);
    }

    public static boolean isLegible() { return contrastRatio() >= 4.5f; }

    /** 若当前对比度不足，自动提升 alpha 直至达标；最多调 40 次。 */
    public static void ensureLegible() {
        int tries = 0;
        // The post-increment caps the loop at 40 steps of 0.02. Starting from 0, the 0.7 ceiling
        // is passed after 35 steps, so the break can end the loop while the text is still below
        // 4.5:1. Each step goes through set, which bumps the version.
        while (!isLegible() && tries++ < 40) {
            float newAlpha = sAlpha + 0.02f;
            if (newAlpha > ALPHA_MAX) break;
            set(newAlpha, blurPx(), chroma(), glow());
        }
    }

    private static float luminance(float[] rgb) {
        float[] c = new float[3];
        for (int i = 0; i < 3; i++) {
            float v = rgb[i] / 255f;
            // This converts sRGB to linear light: a linear segment below 0.03928 and a 2.4 power
            // curve above it.
            c[i] = v <= 0.03928f ? v / 12.92f : (float) Math.pow((v + 0.055) / 1.055, 2.4);
        }
        return 0.2126f * c[0] + 0.7152f * c[1] + 0.0722f * c[2];
    }

    private static float clamp(float v, float lo, float hi) {
        // NaN would slip through both comparisons, so it is mapped to the lower bound.
        if (Float.isNaN(v)) return lo;
        return v < lo ? lo : (v > hi ? hi : v);
    }

    /** 调试用: 返回当前配置的文字描述。 */
    public static String describe() {
        // String.format uses the default locale, so the contrast value may print with a comma as
        // the decimal separator.
        return "GlassSpec{enabled=" + sEnabled + ", alpha=" + sAlpha + ", blur=" + sBlur
                + ", chroma=" + sChroma + ", glow=" + sGlow + ", dark=" + sDark
                + ", contrast=" + String.format("%.2f", contrastRatio()) + ":1}";
    }
}
