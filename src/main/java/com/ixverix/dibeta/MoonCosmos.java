/*
 * Keeps an on/off flag and a theme index in private preferences and, when enabled, adds a
 * full-size MoonView as the lowest child of a FrameLayout so it draws behind the activity. colors
 * maps a theme to three gradient stops plus a moon color and a second color. The view, the card
 * gradient and accent all read this table, so they match. Themes are masked with & 3 wherever they
 * select colors or a view, keeping any int within the four entries. MoonView generates its stars
 * once per view from a fixed seed, so their layout repeats across redraws and across views of the
 * same theme.
 */
package com.ixverix.dibeta;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Random;

/**
 * Moon-sky background layer with four selectable themes, drawn locally behind an activity's content
 * when enabled.
 */
public final class MoonCosmos {
    private static final String SP = "moon_cosmos_pref";
    private static final String K_ON = "enabled";
    private static final String K_THEME = "theme";

    /**
     * Index order matches the colors cases 0–3 and THEME_DESC.
     */
    public static final String[] THEME_NAMES = {"月夜", "星河", "深空", "极光"};
    public static final String[] THEME_DESC = {
        "深蓝夜幕，一轮明月与稀疏星点",
        "紫蓝星河，密集星辰与光晕",
        "墨黑深空，冷色星点与远方星云",
        "青紫极光，流动的浪漫光带",
    };

    private MoonCosmos() {}

    public static boolean isOn(Context ctx) {
        // Any failure reading preferences reads as off, so decorate does nothing.
        try { return prefs(ctx).getBoolean(K_ON, false); } catch (Throwable t) { return false; }
    }

    public static void setOn(Context ctx, boolean on) {
        try { prefs(ctx).edit().putBoolean(K_ON, on).apply(); } catch (Throwable ignore) {}
    }

    public static int theme(Context ctx) {
        try { return prefs(ctx).getInt(K_THEME, 0); } catch (Throwable t) { return 0; }
    }

    public static void setTheme(Context ctx, int idx) {
        // Masking wraps values: 4 stores 0, 5 stores 1, -1 stores 3.
        try { prefs(ctx).edit().putInt(K_THEME, idx & 3).apply(); } catch (Throwable ignore) {}
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(SP, Context.MODE_PRIVATE);
    }

    /** Returns {background gradient colors, {moon/accent color, secondary color}} for a theme. */
    private static int[][] colors(int theme) {
        // The first array holds the top, middle and bottom background stops; the second holds the
        // moon color first.
        switch (theme & 3) {
            case 1: // starry sea
                return new int[][]{{0xFF0A0E2A, 0xFF2A1B5E, 0xFF4B2C8C}, {0xFFB9C6FF, 0xFFFFD9F0}};
            case 2: // deep space
                return new int[][]{{0xFF04060F, 0xFF0A1430, 0xFF12204A}, {0xFF8FA8E8, 0xFF6FE0D0}};
            case 3: // aurora
                return new int[][]{{0xFF061826, 0xFF123A46, 0xFF2A3E7C}, {0xFF7CF5D2, 0xFFB8A6FF}};
            case 0:
            default: // cosmos moon
                return new int[][]{{0xFF080D24, 0xFF162554, 0xFF2C3E7E}, {0xFFFFF3C4, 0xFFCFE0FF}};
        }
    }

    /** Put the moon-sky layer behind the current activity root if enabled. Safe to call repeatedly. */
    public static void decorate(Activity activity, ViewGroup root) {
        // When disabled, or given a null argument, it returns before touching any view.
        if (activity == null || root == null || !isOn(activity)) return;
        try {
            int theme = theme(activity);
            if (root instanceof FrameLayout) {
                // The tag lookup makes repeated calls add the layer at most once per container.
                if (root.findViewWithTag("moon_cosmos_layer") != null) return;
                MoonView v = new MoonView(activity, theme);
                v.setTag("moon_cosmos_layer");
                ((FrameLayout) root).addView(v, 0, new FrameLayout.LayoutParams(-1, -1));
            } else {
                // A root of another type gets the layer in the activity's content frame instead;
                // if that is not a FrameLayout, no layer is added.
                View content = activity.findViewById(android.R.id.content);
                if (!(content instanceof FrameLayout)) return;
                FrameLayout fl = (FrameLayout) content;
                if (fl.findViewWithTag("moon_cosmos_layer") != null) return;
                MoonView v = new MoonView(activity, theme);
                v.setTag("moon_cosmos_layer");
                fl.addView(v, 0, new FrameLayout.LayoutParams(-1, -1));
            }

            // Clears root's own background so the layer behind it shows through.
            root.setBackgroundColor(Color.TRANSPARENT);
            root.setWillNotDraw(false);
        } catch (Throwable ignore) {}
    }

    /** A soft gradient drawable for cards in the current moon-sky theme. */
    public static GradientDrawable gradient(Context ctx, int cornerDp) {
        int[][] c = colors(theme(ctx));
        // Uses the same three stops as the view but spaced evenly, since GradientDrawable here
        // takes no stop positions.
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{c[0][0], c[0][1], c[0][2]});
        float d = ctx.getResources().getDisplayMetrics().density;
        gd.setCornerRadius(cornerDp * d);
        return gd;
    }

    public static int accent(Context ctx) {
        // Accent is the theme's moon color.
        return colors(theme(ctx))[1][0];
    }

    public static final class MoonView extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float[] stars;
        /**
         * The fixed seed gives the same star layout for every view of a theme.
         */
        private final Random rnd = new Random(20261202L);
        private final int theme;

        public MoonView(Context ctx, int theme) {
            super(ctx);
            this.theme = theme & 3;
            // Star count grows with the theme: 70, 95, 120 and 145 for themes 0 to 3.
            int n = 70 + this.theme * 25;
            // Positions are stored as fractions of width and height, so stars scale with the view.
            // Radius is in dp from 0.6 to 2.4 and the alpha factor ranges from 0.3 to 1.0.
            stars = new float[n * 4]; // x, y, radius, alpha
            for (int i = 0; i < n; i++) {
                int k = i * 4;
                stars[k] = rnd.nextFloat();
                stars[k + 1] = rnd.nextFloat();
                stars[k + 2] = 0.6f + rnd.nextFloat() * 1.8f;
                stars[k + 3] = 0.3f + rnd.nextFloat() * 0.7f;
            }
            setWillNotDraw(false);
        }

        @Override protected void onDraw(Canvas c) {
            super.onDraw(c);
            int w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0) return;
            int[][] cc = colors(theme);

            // Stops at 0, 0.55 and 1 put the middle color a little below the vertical center.
            LinearGradient bg = new LinearGradient(0, 0, 0, h,
                new int[]{cc[0][0], cc[0][1], cc[0][2]},
                new float[]{0f, 0.55f, 1f},
                Shader.TileMode.CLAMP);
            p.setShader(bg);
            c.drawRect(0, 0, w, h, p);
            p.setShader(null);

            // Example: a 1080x2400 view gives a moon center (864, 384), radius 59.4 and a halo
            // radius of 297.
            float cx = w * 0.80f, cy = h * 0.16f, r = Math.min(w, h) * 0.055f;
            float halo = r * 5f;
            RadialGradient rg = new RadialGradient(cx, cy, halo,
                Color.argb(90, 255, 250, 220), Color.TRANSPARENT, Shader.TileMode.CLAMP);
            p.setShader(rg);
            c.drawCircle(cx, cy, halo, p);
            p.setShader(null);
            p.setColor(cc[1][0]);
            c.drawCircle(cx, cy, r, p);
            p.setColor(cc[0][0]);
            // The crescent comes from overpainting an offset disc, shifted right and up, in the
            // top background color.
            c.drawCircle(cx + r * 0.45f, cy - r * 0.25f, r * 0.92f, p);

            for (int i = 0; i < stars.length / 4; i++) {
                int k = i * 4;
                float sx = stars[k] * w, sy = stars[k + 1] * h;
                // Radius is converted from dp to pixels with the screen density on each draw.
                float sr = stars[k + 2] * getResources().getDisplayMetrics().density;
                // Example: an alpha factor of 0.5 gives alpha 110 out of a maximum of 220.
                int alpha = (int) (stars[k + 3] * 220);
                p.setColor(Color.argb(alpha, 255, 255, 255));
                c.drawCircle(sx, sy, sr, p);
            }
            p.setAlpha(255);

            // The aurora theme adds three translucent bands starting at 60%, 68% and 76% of the
            // height. Each fades diagonally to transparent.
            if (theme == 3) {
                for (int i = 0; i < 3; i++) {
                    float y = h * (0.60f + i * 0.08f);
                    LinearGradient lg = new LinearGradient(0, y, w, h * (0.75f + i * 0.08f),
                        Color.argb(38, 120, 245, 210), Color.TRANSPARENT, Shader.TileMode.CLAMP);
                    p.setShader(lg);
                    c.drawRect(0, y, w, h, p);
                    p.setShader(null);
                }
            }
        }
    }
}
