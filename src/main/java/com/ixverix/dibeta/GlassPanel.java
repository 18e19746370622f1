package com.ixverix.dibeta;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import java.util.ArrayList;

/**
 * GlassPanel — builds a multi-layer "specular glass" Drawable.
 *
 * Layer stack (bottom → top):
 *
 *   ┌─ Outer hairline border      (1dp rim)
 *   ├─ Radial colour glow         (LEVEL_STD and up, only when a glow colour is given)
 *   ├─ Wider, fainter outer halo  (LEVEL_ULT only, only when a glow colour is given)
 *   ├─ Core glass body            (vertical gradient: top highlight → fill → bottom tail, inner hairline)
 *   └─ Interior star-strip        (LEVEL_STD and up, 7 faint stars along the top rim)
 */
public final class GlassPanel {

    /**
     * Builders test the level with >=, so these values must stay ascending in the order of layers
     * added. HIGH (0) adds the fewest layers and ULT (2) the most.
     */
    public static final int LEVEL_ULT  = 2;
    public static final int LEVEL_STD  = 1;
    public static final int LEVEL_HIGH = 0;

    /**
     * Starts at 0 (LEVEL_HIGH) until configure runs. Only drawables built after a configure call
     * pick up the new level or theme.
     */
    private static int sLevel;
    private static boolean sDark = true;

    private GlassPanel() {}

    public static void configure(int level, boolean dark) {
        // Clamps to 0..2 so every stored level matches one of the LEVEL_* constants. For example,
        // 5 becomes LEVEL_ULT and -1 becomes LEVEL_HIGH.
        sLevel = level < LEVEL_HIGH ? LEVEL_HIGH : (level > LEVEL_ULT ? LEVEL_ULT : level);
        sDark = dark;
    }

    public static int level() { return sLevel; }
    public static boolean isDark() { return sDark; }

    /* ─── Palette ──────────────────────────────────────────────────────── */

    // Glass fill — translucent. Two tiers:
    //   STRONG → for list rows / cards where the glass needs to read clearly
    //   SOFT   → for hero panels / pill buttons where the underlying bg should glow through
    public static final int GLASS_FILL_STRONG  = 0x1E_FFFFFF;
    /**
     * Alpha bytes: 0x1E ≈ 12%, 0x14 ≈ 8%, 0x0F ≈ 6%. These are fixed white values; the builders
     * take their colours from the theme-aware helpers below.
     */
    public static final int GLASS_FILL         = 0x14_FFFFFF;
    public static final int GLASS_FILL_SOFT    = 0x0F_FFFFFF;
    public static final int GLASS_BORDER       = 0x33_FFFFFF; // 20%
    public static final int GLASS_HIGHLIGHT    = 0x26_FFFFFF;
    public static final int GLASS_ACCENT_FILL   = 0x66_0284C7;  // blue tint fill (40%)
    public static final int GLASS_ACCENT_BORDER = 0x80_38BDF8;

    // Star pixel colour (sprinkled into interior)
    private static final int STAR_COLOR       = 0x1A_FFFFFF;

    /* ─── Radius ───────────────────────────────────────────────────────── */

    public static final int RADIUS_BUTTON  = 12;
    public static final int RADIUS_BAR     = 14;
    public static final int RADIUS_CARD    = 18;
    public static final int RADIUS_DIALOG  = 20;
    public static final int RADIUS_LARGE   = 24;
    public static final int RADIUS_FLOAT   = 32;
    /**
     * Far larger than any half-height. GradientDrawable limits corner radii to half the shorter
     * side, so the ends become full semicircles.
     */
    public static final int RADIUS_PILL    = 999;

    /* ═══════════════════════════════════════════════════════════════════
     * Public entry points
     * ═══════════════════════════════════════════════════════════════════ */

    /** Default glass panel — STRONG tier with accent glow. */
    public static Drawable panel(Context ctx, int radiusDp) {
        return buildGlass(radiusDp, fillStrong(), glowAccent(ctx));
    }

    /** SOFT tier — for hero panels where the page behind should glow through. */
    public static Drawable panelSoft(Context ctx, int radiusDp) {
        return buildGlass(radiusDp, fillSoft(), 0);
    }

    /** STRONG tier — explicit alias of panel(). Use for list rows / cards. */
    public static Drawable panelStrong(Context ctx, int radiusDp) {
        return buildGlass(radiusDp, fillStrong(), glowAccent(ctx));
    }

    /** Glass panel that sits ON the star background (adds extra radial glow). */
    public static Drawable floatingPanel(Context ctx, int radiusDp, int glowColor) {
        GradientDrawable core = coreGlass(radiusDp, fillStrong());
        LayerDrawable base = new LayerDrawable(new Drawable[] { core });
        // The halo is listed first so the core glass draws over it.
        if (sLevel >= LEVEL_STD && glowColor != 0) {
            GradientDrawable halo = radialGlow(glowColor, (int) dp(ctx, 160));
            return new LayerDrawable(new Drawable[] { halo, core });
        }
        return base;
    }

    /** Pill-shaped button. */
    public static Drawable pillButton(Context ctx, int radiusDp) {
        return buildGlass(RADIUS_PILL, fillSoft(), glowAccent(ctx));
    }

    /** Glowing circular FAB variant. */
    public static Drawable glassFab(Context ctx) {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(fillStrong());
        circle.setStroke((int) Math.max(1, dp(ctx, 1)), borderOuter());
        GradientDrawable glow = radialGlow(glowAccent(ctx), (int) dp(ctx, 90));
        return new LayerDrawable(new Drawable[] { glow, circle });
    }

    /**
     * Faint white glow painted as a RADIAL gradient from the top-right corner,
     * fading to transparent.
     *
     * Usage:
     *   LayerDrawable layers = new LayerDrawable(new Drawable[] { bgStars, moonGlow });
     *
     * @param base Optional drawable to stack this overlay on top of (null = standalone).
     * @return The glow alone, or a LayerDrawable with the glow on top of {@code base}.
     */
    public static Drawable moonGlowOverlay(Context ctx, Drawable base) {
        // Faint white at the corner dying to transparent
        int center = 0x14FFFFFF;
        int mid    = 0x08FFFFFF;
        int edge   = 0x00FFFFFF;

        GradientDrawable glow = new GradientDrawable();
        glow.setShape(GradientDrawable.OVAL);
        glow.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        glow.setColors(new int[] { center, mid, edge });
        // 光晕半径约 260dp
        glow.setGradientRadius(dp(ctx, 260));
        // Center at the top-right corner
        glow.setGradientCenter(1f, 0f);

        // base stays underneath, so the glow lightens it instead of being covered.
        if (base == null) return glow;
        return new LayerDrawable(new Drawable[] { base, glow });
    }

    /**
     * Renders bg_star_moon and, from LEVEL_STD up, adds a very subtle glow
     * from the top-right corner.
     *
     * Composition (bottom → top):
     *   base         (optional underlay e.g. solid color)
     *   bg_star_moon (drawn stars + moon)
     *   glow         (very faint white halo ~300dp from the top-right corner, fades to transparent)
     */
    public static Drawable starMoonOverlay(Context ctx, Drawable base) {
        Drawable moon = ctx.getResources().getDrawable(R.drawable.bg_star_moon);
        // The halo is added only from LEVEL_STD up; at LEVEL_HIGH the result is the moon drawable
        // alone, or base plus moon.
        if (sLevel >= LEVEL_STD) {
            // Alpha range kept low so multi-layer alpha stacking in cards does not turn grey.
            int center = 0x14FFFFFF;   // very faint core   (~8%)
            int feather = 0x06_FFFFFF; // fainter near edges (~2%)
            int edge   = 0x00FFFFFF;
            android.graphics.drawable.GradientDrawable halo = new android.graphics.drawable.GradientDrawable();
            halo.setShape(android.graphics.drawable.GradientDrawable.OVAL);
            halo.setGradientType(android.graphics.drawable.GradientDrawable.RADIAL_GRADIENT);
            halo.setColors(new int[] { center, feather, edge });
            halo.setGradientRadius(dp(ctx, 300));
            halo.setGradientCenter(1f, 0f);
            if (base == null) {
                return new LayerDrawable(new Drawable[] { moon, halo });
            }
            return new LayerDrawable(new Drawable[] { base, moon, halo });
        }
        if (base == null) return moon;
        return new LayerDrawable(new Drawable[] { base, moon });
    }

    /** Solid accent button (gradient wash). */
    public static Drawable accentButton(Context ctx, int radiusDp) {
        GradientDrawable btn = new GradientDrawable();
        btn.setShape(GradientDrawable.RECTANGLE);
        btn.setCornerRadius(dp(ctx, radiusDp));
        btn.setColors(new int[] { 0xE61477B8, 0xF20E6BA8, 0xFF084A73 });
        btn.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        btn.setStroke((int) Math.max(1, dp(ctx, 1)), GLASS_ACCENT_BORDER);
        return btn;
    }

    /** Danger-tinted panel (red glass). */
    public static Drawable dangerPanel(Context ctx, int radiusDp) {
        GradientDrawable p = new GradientDrawable();
        p.setShape(GradientDrawable.RECTANGLE);
        p.setCornerRadius(dp(ctx, radiusDp));
        p.setColors(new int[] { 0x80F87171, 0x66DC2626, 0x4DB91C1C });
        p.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        p.setStroke((int) Math.max(1, dp(ctx, 1)), 0x80FCA5A5);
        // The red glow is layered below the panel only from LEVEL_STD up.
        if (sLevel >= LEVEL_STD) {
            GradientDrawable r = radialGlow(0x33EF4444, (int) dp(ctx, 100));
            return new LayerDrawable(new Drawable[] { r, p });
        }
        return p;
    }

    /** Tinted panel; the tint alpha is kept within 0x14..0x66 (0x33 when fully transparent). */
    public static Drawable tintedPanel(Context ctx, int radiusDp, int argb) {
        // Examples: 0x00FF0000 is treated as having no alpha and becomes 0x33FF0000. 0xFFFF0000 is
        // capped to 0x66FF0000, and an alpha of 0x05 is raised to 0x14.
        int a = (argb >>> 24) & 0xFF;
        if (a == 0) a = 0x33;
        else a = Math.max(0x14, Math.min(0x66, a));
        GradientDrawable inner = new GradientDrawable();
        inner.setShape(GradientDrawable.RECTANGLE);
        inner.setCornerRadius(dp(ctx, radiusDp));
        inner.setColor((argb & 0x00FFFFFF) | (a << 24));
        // Behind it: base glass
        Drawable base = panelSoft(ctx, radiusDp);
        return new LayerDrawable(new Drawable[] { base, inner });
    }

    /** Apply elevation shadow. Adds a soft outer drop shadow. */
    public static void applyShadow(View v, int dp) {
        if (v == null) return;
        v.setElevation(dp(v.getContext(), dp));
        // Translucent black shadow colours
        try {
            v.setOutlineSpotShadowColor(0x55_000000);
            v.setOutlineAmbientShadowColor(0x55_000000);
        } catch (Throwable ignored) {}
    }

    /* ═══════════════════════════════════════════════════════════════════
     * Layer stack assembly
     * ═══════════════════════════════════════════════════════════════════ */

    private static Drawable buildGlass(int radiusDp, int fillColor, int glowColor) {
        // List order is draw order, so the first entry is the bottom layer. The border goes first
        // and every later layer paints over it.
        ArrayList<Drawable> layers = new ArrayList<>();

        // Outermost hairline border
        GradientDrawable border = new GradientDrawable();
        border.setShape(GradientDrawable.RECTANGLE);
        // dp ignores its context, so null is accepted here.
        border.setCornerRadius(dp(null, radiusDp));
        border.setColor(0x00000000);
        // Math.max keeps the hairline at least 1px on screens where 1dp converts to less than one
        // pixel.
        border.setStroke((int) Math.max(1, dp(null, 1)), borderOuter());
        layers.add(border);

        // Radial glow behind the glass
        if (sLevel >= LEVEL_STD && glowColor != 0) {
            layers.add(radialGlow(glowColor, (int) dp(null, 120)));
        }
        // A second wider, fainter outer halo for ULT
        if (sLevel >= LEVEL_ULT && glowColor != 0) {
            // The halo alpha is forced to 0x18 before radialGlow takes 80% of it, so its centre
            // alpha is 0x13 (24 × 0.8 = 19.2, truncated).
            layers.add(radialGlow(withAlpha(glowColor, 0x18), (int) dp(null, 200)));
        }

        // Core glass body — gradient top-lightened, inner hairline
        GradientDrawable core = coreBody(radiusDp, fillColor);
        // The 1dp inset keeps the opaque core from covering the outer hairline, so the rim shows
        // around the body.
        layers.add(new InsetDrawable(core, (int) dp(null, 1)));

        // Star strip: only LEVEL_STD / ULT (HIGH 模式省掉这层绘制开销)
        if (sLevel >= LEVEL_STD) {
            Drawable stars = starStrip();
            // starStrip returns null when the bitmap can't be made; the panel is then built
            // without the star layer.
            if (stars != null) {
                // Inset arguments are left, top, right, bottom. The 26dp bottom inset confines the
                // strip to the top of the panel.
                layers.add(new InsetDrawable(stars,
                        (int) dp(null, 4),
                        (int) dp(null, 2),
                        (int) dp(null, 4),
                        (int) dp(null, 26)));
            }
        }

        return new LayerDrawable(layers.toArray(new Drawable[0]));
    }

    private static GradientDrawable coreBody(int radiusDp, int fillColor) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.RECTANGLE);
        // Shrinks the radius by the same 1dp as the inset, so the core's corners follow the outer
        // border. The floor at 0 keeps a zero radius from going negative.
        g.setCornerRadius(dp(null, Math.max(0, radiusDp - 1)));
        int top    = highlightTop();
        int bot    = fillColor;
        // 透明度渐变：顶部高光 -> 中段全透 -> 下层显色
        int tail   = sDark ? 0x0FFFFFFF : 0x0A000000;
        // Stops: 0–40% fades the top highlight to clear, 40–50% ramps up to the fill, 50–80% holds
        // the fill, and 80–100% blends into the theme tail.
        g.setColors(new int[] { top, 0x00000000, bot, bot, tail },
                    new float[] { 0f, 0.40f, 0.50f, 0.80f, 1.0f });
        g.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        g.setStroke((int) Math.max(1, dp(null, 1)), borderInner());
        return g;
    }

    private static GradientDrawable coreGlass(int radiusDp, int fillColor) {
        return coreBody(radiusDp, fillColor);
    }

    private static GradientDrawable radialGlow(int color, int radiusPx) {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        // The centre keeps 80% of the input alpha, e.g. glowAccent's 0x33 gives 0x28 (51 × 0.8 =
        // 40.8, truncated). The mid stop is always 0x10, whatever the input.
        int argbCenter = withAlpha(color, (int) (((color >>> 24) & 0xFF) * 0.80f));
        int argbMid    = withAlpha(color, 0x10);
        int argbEdge   = 0x00000000;
        circle.setColors(new int[] { argbCenter, argbMid, argbEdge });
        // Keeps the gradient radius at 1px or more, even when the dp conversion truncates to 0.
        circle.setGradientRadius(Math.max(1, radiusPx));
        return circle;
    }

    /**
     * One bitmap is shared by every panel's star strip. It is rebuilt only when missing or
     * recycled.
     */
    private static Bitmap sStarStrip;

    private static Drawable starStrip() {
        try {
            if (sStarStrip == null || sStarStrip.isRecycled()) {
                // Draw a tiny 600×48 star canvas along the top rim.
                Bitmap bmp = Bitmap.createBitmap(600, 48, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(bmp);
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                int[][] stars = new int[][] {
                    {  40, 14, 2 },
                    { 120, 30, 1 },
                    { 210, 10, 2 },
                    { 300, 26, 1 },
                    { 380, 16, 1 },
                    { 460, 32, 2 },
                    { 540, 12, 1 },
                };
                for (int[] s : stars) {
                    p.setColor(STAR_COLOR & 0x1AFFFFFF);
                    c.drawCircle(s[0], s[1], s[2], p);
                }
                sStarStrip = bmp;
            }
            BitmapDrawable bd = new BitmapDrawable(Resources.getSystem(), sStarStrip);
            // FILL_HORIZONTAL stretches the 600px strip across the panel's full width while
            // keeping it pinned to the top.
            bd.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL);
            return bd;
        } catch (Throwable t) {
            return null;
        }
    }

    /* ═══════════════════════════════════════════════════════════════════
     * Theme-aware colour helpers
     * ═══════════════════════════════════════════════════════════════════ */

    // 极低透明度的填充，让背景星空纹理透出来。
    private static int fillStrong() { return sDark ? 0x1E_FFFFFF : 0x1E_000000; }
    private static int fillSoft()   { return sDark ? 0x0F_FFFFFF : 0x0F_000000; }

    /**
     * In the light theme these helpers switch to black with similar alpha, so the rim still reads
     * against a pale page.
     */
    private static int borderOuter()    { return sDark ? 0x3D_FFFFFF : 0x33_000000; }  // 24% 边框，保留存在感
    private static int borderInner()    { return sDark ? 0x1F_FFFFFF : 0x14_000000; }
    private static int highlightTop() { return sDark ? 0x26_FFFFFF : 0x14_000000; }
    private static int glowAccent(Context ctx) {
        // 低透明度的蓝色辅色光晕
        return 0x33_38BDF8;
    }

    /* ═══════════════════════════════════════════════════════════════════
     * Internal utils
     * ═══════════════════════════════════════════════════════════════════ */

    static float dp(Context ctx, int d) {
        try {
            DisplayMetrics m = Resources.getSystem().getDisplayMetrics();
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, d, m);
        } catch (Throwable t) {
            return d * 2f;
        }
    }

    /**
     * Replaces only the alpha byte, clamped to 0..255. For example, withAlpha(0x3338BDF8, 0x10)
     * gives 0x1038BDF8.
     */
    private static int withAlpha(int color, int alpha) {
        if (alpha < 0) alpha = 0;
        if (alpha > 255) alpha = 255;
        return (color & 0x00FFFFFF) | (alpha << 24);
    }
}
