/*
 * Builds glass backgrounds as a stack of eight drawables drawn over the same rounded rectangle,
 * base first. Their strength is scaled from GlassSpec values. Each named factory passes a variant
 * and a corner radius in dp to build, and the variant picks the alpha and glow multipliers. The
 * result is wrapped in GlassDrawable, which stores the variant and the GlassSpec version at build
 * time. isGlass uses it to recognise these backgrounds, and needsRefresh uses it to tell when one
 * was built under an older version.
 */
package com.ixverix.dibeta;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;

import java.util.ArrayList;
import java.util.List;

/**
 * 玻璃背景层：由多层 GradientDrawable 叠成的材质壳
 * （底色层 + 阴影层 + 顶高光 + 底带 + 边线 + 内边线 + 色差 sheen + 色差轮廓）。
 * 每层形状都是 0（矩形）+ 圆角；参数 glow/chroma/alpha/blurPx 来自 GlassSpec。
 */
public final class GlassLayer {

    /** 材质壳变体。 */
    public static final int PANEL = 0;     // 普通卡片/面板
    public static final int CARD = 1;      // 数据卡
    public static final int BUTTON = 2;    // 按钮
    public static final int PILL = 3;      // 圆角胶囊/控件
    public static final int INPUT = 4;     // 输入框
    public static final int ROW = 5;       // 列表行
    public static final int DIALOG = 6;    // 对话框
    public static final int BAR = 7;       // 底栏/状态栏

    /** 各变体的圆角（dp）。 */
    public static final int R_BAR = 14;
    public static final int R_BUTTON = 12;
    public static final int R_CARD = 18;
    public static final int R_DIALOG = 20;
    public static final int R_FLOAT = 32;
    public static final int R_LARGE = 24;
    public static final int R_PILL = 999;

    private GlassLayer() {}

    /** 标准面板，圆角 24dp。 */
    public static Drawable panel(Context ctx) { return build(ctx, PANEL, R_LARGE); }
    public static Drawable card(Context ctx) { return build(ctx, CARD, R_CARD); }
    public static Drawable button(Context ctx) { return build(ctx, BUTTON, R_BUTTON); }
    public static Drawable pill(Context ctx) { return build(ctx, PILL, R_PILL); }   // 用 999 保证胶囊，无论 view 实际高度
    /**
     * Input and row use a literal 14dp, the same value as R_BAR.
     */
    public static Drawable input(Context ctx) { return build(ctx, INPUT, 14); }
    public static Drawable row(Context ctx) { return build(ctx, ROW, 14); }
    public static Drawable dialog(Context ctx) { return build(ctx, DIALOG, R_DIALOG); }
    public static Drawable bar(Context ctx) { return build(ctx, BAR, R_BAR); }

    /** 漂浮元素（悬浮按钮/浮动导航等）：PANEL 材质 + 更大的圆角（32dp）。 */
    public static Drawable floating(Context ctx) { return build(ctx, PANEL, R_FLOAT); }

    /**
     * 构造玻璃材质壳。
     * 每层都是 Drawable（形状 0 = 矩形），由调用方在自己的 view 上 setBackground。
     */
    public static Drawable build(Context ctx, int variant, int radiusDp) {
        float a = GlassSpec.alpha(), glow = GlassSpec.glow(), chroma = GlassSpec.chroma();
        boolean dk = GlassSpec.isDark();

        // —— 材质参数按变体调 ——
        float alphaScale, glowScale;
        // PANEL, CARD and any unknown variant take the default 1.0 scales, so card() differs from
        // panel() only in corner radius.
        switch (variant) {
            case BUTTON:  alphaScale = 1.35f; glowScale = 0.85f; break;
            case PILL:    alphaScale = 0.90f; glowScale = 1.00f; break;
            case INPUT:   alphaScale = 1.55f; glowScale = 0.70f; break;
            case ROW:     alphaScale = 0.72f; glowScale = 0.65f; break;
            case DIALOG:  alphaScale = 1.25f; glowScale = 1.15f; break;
            case BAR:     alphaScale = 1.10f; glowScale = 0.90f; break;
            default:      alphaScale = 1.00f; glowScale = 1.00f; break;
        }

        // 本层透明度封顶 0.85，底下的内容必须能透出来。
        float layerAlpha = clampf(a * alphaScale, 0f, 0.85f);
        // Scaled glow stays within 0..1: glow 1.0 with DIALOG gives 1.15, which is clamped to 1.
        float g = clampf(glow * glowScale, 0f, 1f);

        // 底色：深色模式用白色薄层提亮，浅色模式用深蓝灰薄层压暗。
        int base = dk ? 0xFFFFFF : 0x121826;

        // —— 1) 底色层 ——
        int[] keyColors = new int[]{
            argb(1.05f * layerAlpha, base),
            argb(0.72f * layerAlpha, base),
        };
        // The top stop is 1.05x layerAlpha and the bottom is 0.72x, so at the 0.85 cap they come
        // to 0.8925 and 0.612; argb would clamp anything above 1.
        List<Drawable> items = new ArrayList<>();
        GradientDrawable key = new GradientDrawable();
        key.setShape(GradientDrawable.RECTANGLE);
        // All layers share this dp-converted corner radius so their edges line up; only the inner
        // outline uses one dp less.
        key.setCornerRadius(dp(ctx, radiusDp));
        key.setColors(keyColors);
        key.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        items.add(key);

        // —— 2) 阴影层：强度随模糊半径增加，封顶 0.09 ——
        float shadeAlpha = clampf(GlassSpec.blurPx() / 40f * 0.05f + 0.02f, 0f, 0.09f);
        // Unlike the base layer, this gradient grows toward the bottom, from 70% of shadeAlpha up
        // to the full value.
        int[] shadeColors = new int[]{
            argb(0.70f * shadeAlpha, base),
            argb(shadeAlpha, base),
        };
        GradientDrawable shade = new GradientDrawable();
        shade.setShape(GradientDrawable.RECTANGLE);
        shade.setCornerRadius(dp(ctx, radiusDp));
        shade.setColors(shadeColors);
        shade.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        items.add(shade);
        // —— 3) 顶高光 ——
        GradientDrawable hi = new GradientDrawable();
        hi.setShape(GradientDrawable.RECTANGLE);
        hi.setCornerRadius(dp(ctx, radiusDp));
        // argb keeps only the low 24 bits of 0xFFFFFFFF, so the highlight's alpha comes from glow
        // alone and fades to transparent.
        hi.setColors(new int[]{ argb(0.30f * g, 0xFFFFFFFF), 0x00000000 });
        hi.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        ClipDrawable hiClip = new ClipDrawable(hi, Gravity.TOP, ClipDrawable.VERTICAL);
        // Level 4000 out of the ClipDrawable maximum of 10000 shows the top 40% of the gradient's
        // height.
        hiClip.setLevel(4000);
        items.add(hiClip);

        // —— 4) 底部轻微反光 ——
        GradientDrawable lo = new GradientDrawable();
        lo.setShape(GradientDrawable.RECTANGLE);
        lo.setCornerRadius(dp(ctx, radiusDp));
        lo.setColors(new int[]{ 0x00000000, argb(0.10f * g, 0xFFFFFFFF) });
        lo.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        ClipDrawable loClip = new ClipDrawable(lo, Gravity.BOTTOM, ClipDrawable.VERTICAL);
        // Level 2000 keeps the bottom 20%, the part where the gradient reaches 10% of glow.
        loClip.setLevel(2000);
        items.add(loClip);

        // —— 5) 边线 ——
        GradientDrawable border = new GradientDrawable();
        border.setShape(GradientDrawable.RECTANGLE);
        border.setCornerRadius(dp(ctx, radiusDp));
        border.setColor(0x00000000);
        // The stroke is at least 1 px even when 1dp truncates to 0; its alpha runs from 0.16 at
        // glow 0 to 0.38 at glow 1.
        border.setStroke(Math.max(1, (int) dp(ctx, 1)), argb(0.16f + g * 0.22f, 0xFFFFFFFF));
        items.add(border);

        // —— 6) 内边线 ——
        GradientDrawable inner = new GradientDrawable();
        inner.setShape(GradientDrawable.RECTANGLE);
        // A radius one dp smaller plus the 1 px inset keeps this outline just inside the outer
        // one; a radiusDp of 0 stays at 0.
        inner.setCornerRadius(dp(ctx, Math.max(0, radiusDp - 1)));
        inner.setColor(0x00000000);
        inner.setStroke(Math.max(1, (int) dp(ctx, 1)), argb(0.06f * g, 0xFFFFFFFF));
        items.add(new InsetDrawable(inner, 1, 1, 1, 1));

        // —— 7) 色差 sheen：强度随 chroma 增加 ——
        int[] tintColors = new int[]{
            0x00000000,
            argb(0.05f * clampf((chroma - 1f) / 1.4f, 0f, 1f) * (0.5f + 0.5f * g), 0xFF38BDF8),  // 天蓝
            argb(0.045f * clampf((chroma - 1f) / 1.4f, 0f, 1f) * (0.5f + 0.5f * g), 0xFFF472B6),  // 粉
            0x00000000,
        };
        // The chroma factor maps chroma 1.0 to 0 and 2.4 to 1. For chroma 1.65 it is about 0.464,
        // and with glow 0.6 the blue stop's alpha is 0.05*0.464*0.8 ≈ 0.0186.
        GradientDrawable sheen = new GradientDrawable();
        sheen.setShape(GradientDrawable.RECTANGLE);
        sheen.setCornerRadius(dp(ctx, radiusDp));
        sheen.setColors(tintColors);
        sheen.setOrientation(GradientDrawable.Orientation.TL_BR);
        items.add(sheen);

        // —— 8) 色差 tint 轮廓 ——
        GradientDrawable tint = new GradientDrawable();
        tint.setShape(GradientDrawable.RECTANGLE);
        tint.setCornerRadius(dp(ctx, radiusDp));
        tint.setColor(0x00000000);
        // The same chroma factor drives this outline without glow, so at chroma 1.0 or below it is
        // fully transparent.
        tint.setStroke(Math.max(1, (int) dp(ctx, 1)), argb(0.05f * clampf((chroma - 1f) / 1.4f, 0f, 1f), 0xFF7DD3FC));
        items.add(new InsetDrawable(tint, 1, 1, 1, 1));

        // 转数组为 LayerDrawable（调用方在 setBackground 时生效）
        Drawable[] ds = items.toArray(new Drawable[0]);
        return new GlassDrawable(ds, variant, GlassSpec.version());
    }

    /** 标记：识别"这是我们自己造的背景"，并记录构造时的方案版本。 */
    public static final class GlassDrawable extends LayerDrawable {
        public final int version;
        public final int style;
        GlassDrawable(Drawable[] layers, int style, int version) {
            super(layers);
            this.style = style;
            this.version = version;
        }
    }

    public static boolean isGlass(Drawable d) { return d instanceof GlassDrawable; }

    /** 比对：方案版本变过 → 该换了。 */
    public static boolean needsRefresh(Drawable d) {
        // Anything that is not a GlassDrawable, null included, returns false, so only backgrounds
        // made by build can be reported stale.
        return d instanceof GlassDrawable && ((GlassDrawable) d).version != GlassSpec.version();
    }

    private static int argb(float alpha, int rgb) {
        // Alpha is clamped to 0..1, scaled to 0..255 and written into the top byte; 0.30 gives 77
        // (0x4D).
        int a = Math.round(clampf(alpha, 0f, 1f) * 255);
        return (a << 24) | (rgb & 0x00FFFFFF);
    }
    private static float clampf(float v, float lo, float hi) {
        // Both comparisons are false for NaN, so it is caught first and mapped to the lower bound.
        if (Float.isNaN(v) || v < lo) return lo;
        if (v > hi) return hi;
        return v;
    }
    private static float dp(Context ctx, int dp) {
        // Without a context a density of 2 is assumed, so 14dp becomes 28 px.
        if (ctx == null) return dp * 2f;     // 兜底
        return dp * ctx.getResources().getDisplayMetrics().density;
    }
}
