/*
 * Runs four decorative glass effects as Drawables, all driven by one shared Choreographer frame
 * callback. Each attach method creates an effect and either adds it to the view's overlay or
 * returns it for use as a background. It then registers the effect in the shared target list
 * through track and calls start. On each frame the callback computes the milliseconds since the
 * first frame after the last start. It calls tick on every target whose view is attached and
 * visible, then asks that view to redraw, and each draw maps that time onto its own period.
 * configure(MODE_OFF) stops the loop and empties the list; pause only lets the next frame end the
 * loop, and resume restarts it with the targets kept.
 */
package com.ixverix.dibeta;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.Choreographer;
import android.view.View;

import java.util.ArrayList;

/**
 * 动态玻璃：轻量动画系统。
 *
 * <p>用 {@link Choreographer} 帧回调驱动所有已挂载的效果。
 *
 * <p>提供四个效果（均为 {@link Drawable}）：
 * <ul>
 *   <li>扫光 {@link #attachSweep(View)} —— 划入 overlay。</li>
 *   <li>AmbientAurora {@link #attachAurora(View)} —— 返回可作为 View 背景的 drawable。</li>
 *   <li>气泡呼吸 {@link #attachBreathe(View)} —— 划入 overlay。</li>
 *   <li>流动 {@link #attachWaterFlow(View)} —— 返回可作为 View 背景的 drawable。</li>
 * </ul>
 */
public final class GlassAnim {

    /**
     * Within this class only the comparison with MODE_OFF matters, so STD and ULT behave alike
     * here.
     */
    public static final int MODE_OFF = 0;
    public static final int MODE_STD = 1;
    public static final int MODE_ULT = 2;

    private GlassAnim() {}

    private static int sMode = MODE_OFF;
    /**
     * Read on every frame and passed to tick, so a change takes effect at the next frame for each
     * view that is ticked.
     */
    private static boolean sFrozen = false;
    private static boolean sPaused = false;
    /**
     * Shared by the frame callback, the attach methods, clearAll and the attach-state listeners;
     * every access locks on the list itself.
     */
    private static final ArrayList<AnimTarget> sTargets = new ArrayList<AnimTarget>();
    /**
     * True from start until stop, or until a frame finds the mode off or paused; it keeps start
     * from posting the callback twice.
     */
    private static boolean sRunning = false;
    /**
     * Zero means the next frame records its own time as the origin, so effect time restarts at 0
     * after every start.
     */
    private static long sStartNanos = 0L;
    /**
     * Bumped by clearAll; attach listeners created under an older value refuse to re-add their
     * target.
     */
    private static int sGeneration = 0;

    /** 配置并启停动画；档位越界时夹到 MODE_OFF..MODE_ULT。 */
    public static void configure(int mode) {
        // Example: configure(5) runs as MODE_ULT and configure(-1) as MODE_OFF.
        if (mode < MODE_OFF) mode = MODE_OFF;
        if (mode > MODE_ULT) mode = MODE_ULT;
        sMode = mode;
        // Turning off removes the frame callback and removes every tracked drawable from its
        // overlay, so effects must be attached again after a later non-off configure.
        if (sMode == MODE_OFF) {
            stop();
            clearAll();
        } else {
            start();
        }
    }

    /** 冻结当前帧：各效果停在固定时间点。 */
    public static void setFrozen(boolean f) {
        // Only stored here; the next ticked frame passes it to each effect, which then uses a
        // fixed time instead of elapsed time.
        sFrozen = f;
    }

    public static void pause() {
        // The callback is not removed here; the next frame sees the flag, clears sRunning and does
        // not repost.
        sPaused = true;
    }

    public static void resume() {
        sPaused = false;
        // start posts only when sRunning is false; if resume comes before the pending frame has
        // run, that frame simply continues the loop.
        if (sMode != MODE_OFF) start();
    }

    public static int mode() {
        return sMode;
    }

    // ------------------------------------------------------------
    // 扫光 SweepDrawable
    // ------------------------------------------------------------

    /** 给 view 挂扫光（2.4s 周期）。关动画时不挂。 */
    public static void attachSweep(View v) {
        // Nothing is created while off, so configure must set a non-off mode before this call.
        if (v == null || sMode == MODE_OFF) return;
        SweepDrawable d = new SweepDrawable();
        v.getOverlay().add(d);
        synchronized (sTargets) {
            track(new AnimTarget(v, d, d, 0));
        }
        // No-op if the loop is already running.
        start();
    }

    // ------------------------------------------------------------
    // AmbientAurora / 流动背景（返回可叠加的 drawable）
    // ------------------------------------------------------------

    /** aurora 缓漂（12s 周期）极淡彩光；返回的 drawable 由调用方挂作背景。 */
    public static Drawable attachAurora(View host) {
        // Unlike attachSweep, there is no null or mode check. A null host is tracked but never
        // ticked, and while off the drawable keeps t = 0 because start returns early.
        AuroraDrawable d = new AuroraDrawable();
        synchronized (sTargets) {
            track(new AnimTarget(host, d, d, 1));
        }
        start();
        return d;
    }

    /** 气泡呼吸：顶部高光与光点轻微「呼吸」，划入 overlay。 */
    public static void attachBreathe(View v) {
        if (v == null || sMode == MODE_OFF) return;
        BreatheDrawable d = new BreatheDrawable();
        v.getOverlay().add(d);
        synchronized (sTargets) {
            track(new AnimTarget(v, d, d, 2));
        }
        start();
    }

    // ------------------------------------------------------------
    // 流动背景：原背景作底，流动底色作叠加层
    // ------------------------------------------------------------

    /**
     * 把流动水色叠在原背景上：背景 = LayerList(原背景, waterFlow)。
     * 无原背景时只有 waterFlow 一层。
     */
    public static void attachWaterFlowBackground(View host) {
        if (host == null) return;
        try {
            Drawable glass = host.getBackground();
            WaterFlowDrawable flow = new WaterFlowDrawable();
            Drawable layered;
            if (glass == null) {
                layered = new android.graphics.drawable.LayerDrawable(new Drawable[]{flow});
            } else {
                // Layer order puts the flow drawable on top of the existing background.
                layered = new android.graphics.drawable.LayerDrawable(new Drawable[]{glass, flow});
            }
            // Any exception from here on is swallowed by the catch below, with no report to the
            // caller.
            host.setBackground(layered);
            synchronized (sTargets) {
                // Only the flow layer is ticked; the host's per-frame invalidation redraws the
                // whole LayerDrawable.
                track(new AnimTarget(host, flow, flow, 3));
            }
            start();
        } catch (Throwable ignored) {
        }
    }

    /** 返回独立 drawable（极淡，调用方按需叠底）。 */
    public static Drawable attachWaterFlow(View host) {
        // Like attachAurora, this neither checks the mode nor installs the drawable; the caller
        // must set it as a background for the host's redraws to show it.
        WaterFlowDrawable d = new WaterFlowDrawable();
        synchronized (sTargets) {
            track(new AnimTarget(host, d, d, 3));
        }
        start();
        return d;
    }

    // ------------------------------------------------------------
    // 内部调度（Choreographer）
    // ------------------------------------------------------------

    private static final class AnimTarget {
        /**
         * May be null for attachAurora and attachWaterFlow; the frame loop then skips the target.
         */
        final View view;
        final Drawable drawable;
        final Ticker ticker;
        /**
         * Set by the attach methods: 0 sweep, 1 aurora, 2 breathe, 3 water flow.
         */
        final int kind;

        AnimTarget(View v, Drawable d, Ticker t, int kind) {
            this.view = v;
            this.drawable = d;
            this.ticker = t;
            this.kind = kind;
        }
    }

    /**
     * Receives the loop's elapsed time, which the callback passes in milliseconds, plus the frozen
     * flag; each implementation only stores a time for its next draw.
     */
    private interface Ticker {
        void tick(long nanos, boolean frozen);
    }

    // Adds the target and keeps it in the list only while its view is attached to a window.
    private static void track(final AnimTarget at) {
        final int gen;
        synchronized (sTargets) {
            sTargets.add(at);
            // The generation is captured under the same lock as the add, so a clearAll cannot slip
            // between them and leave the listener with a newer value for an already cleared
            // target.
            gen = sGeneration;
        }
        if (at.view == null) return;
        // The listener is never removed. Each detach drops the target, and each later attach
        // re-adds it for as long as the view lives, unless clearAll has changed the generation.
        at.view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                synchronized (sTargets) {
                    // The contains check keeps the same target from being listed twice.
                    if (gen != sGeneration || sTargets.contains(at)) return;
                    sTargets.add(at);
                }
                start();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                synchronized (sTargets) {
                    sTargets.remove(at);
                }
            }
        });
    }

    private static void clearAll() {
        synchronized (sTargets) {
            sGeneration++;
            for (AnimTarget t : sTargets) {
                try {
                    // A null view throws here and the catch skips it, so the loop still reaches
                    // clear.
                    t.view.getOverlay().remove(t.drawable);
                } catch (Throwable ignored) {
                }
            }
            sTargets.clear();
        }
    }

    private static void start() {
        // Does nothing when already running or when off.
        if (sRunning || sMode == MODE_OFF) return;
        sRunning = true;
        sStartNanos = 0L;
        Choreographer.getInstance().postFrameCallback(sCb);
    }

    private static void stop() {
        sRunning = false;
        Choreographer.getInstance().removeFrameCallback(sCb);
    }

    private static final Choreographer.FrameCallback sCb =
            new Choreographer.FrameCallback() {
                @Override
                public void doFrame(long frameTimeNanos) {
                    // Returning without reposting ends the loop until start or resume posts it
                    // again.
                    if (sMode == MODE_OFF || sPaused) {
                        sRunning = false;
                        return;
                    }
                    if (sStartNanos == 0L) sStartNanos = frameTimeNanos;
                    // Example: frames at 5.000 s and 5.750 s on the frame clock give t = 0 and t =
                    // 750 ms.
                    long t = (frameTimeNanos - sStartNanos) / 1000000L;
                    synchronized (sTargets) {
                        for (int i = 0; i < sTargets.size(); i++) {
                            AnimTarget at = sTargets.get(i);
                            // Only attached, visible views are ticked and redrawn; the others keep
                            // their last t. The null check covers attachAurora and
                            // attachWaterFlow, which accept a null host. Targets leave this list
                            // through clearAll or when their view is detached from its window.
                            if (at.view != null
                                    && at.view.getVisibility() == View.VISIBLE
                                    && at.view.getWindowToken() != null) {
                                at.ticker.tick(t, sFrozen);
                                at.view.postInvalidateOnAnimation();
                            }
                        }
                    }
                    // Reposting from inside doFrame keeps exactly one pending callback per frame
                    // while the mode is on and not paused.
                    Choreographer.getInstance().postFrameCallback(this);
                }
            };

    // ============================================================
    // 扫光：SweepDrawable
    // ============================================================

    static final class SweepDrawable extends android.graphics.drawable.Drawable implements Ticker {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Matrix mMatrix = new Matrix();
        /**
         * Rebuilt only when the bounds size changes.
         */
        private LinearGradient mGrad;
        private int mW = -1;
        private int mH = -1;
        private long t = 0L;

        private static final int[] COLORS = new int[]{
                0x00FFFFFF, 0x14FFFFFF, 0x00FFFFFF /* 极淡白扫光 */};
        private static final float[] POS = new float[]{0f, 0.5f, 1f};

        SweepDrawable() {
            // SRC_ATOP keeps the sweep only where the canvas already has pixels, so it lights the
            // view's drawn content rather than empty areas.
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        }

        @Override
        public void draw(Canvas canvas) {
            android.graphics.Rect b = getBounds();
            int w = b.width();
            int h = b.height();
            if (w <= 0 || h <= 0) return;
            if (w != mW || h != mH || mGrad == null) {
                mW = w;
                mH = h;
                // The gradient runs diagonally from (-w, 0) to (w, h), with its brightest stop at
                // the midpoint (0, h/2).
                mGrad = new LinearGradient(-w, 0, w, h, COLORS, POS, Shader.TileMode.CLAMP);
                mPaint.setShader(mGrad);
            }
            // 2.4s 周期反复扫过；冻结时停在半程（1200ms）
            long period = 2400L;
            // Example with w = 400: t = 600 gives p = 0.25 and tx = -200, and the frozen t = 1200
            // gives p = 0.5 and tx = 0. The band moves right by 2w per period and then jumps back.
            float p = (t % period) / (float) period;
            float tx = -w + (p * 2f * w);
            mMatrix.setTranslate(tx, 0);
            canvas.save();
            canvas.concat(mMatrix);
            // The rect spans -w to 2w so that it still covers the view after any translation
            // between -w and +w.
            canvas.drawRect(-w, 0, w * 2, h, mPaint);
            canvas.restore();
        }

        @Override
        public void tick(long nanos, boolean frozen) {
            t = frozen ? 1200L : nanos;
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void setAlpha(int a) {}

        @Override
        public void setColorFilter(ColorFilter cf) {}
    }

    // ============================================================
    // AmbientAurora：极淡彩光（12s 周期 sin 求 α）
    // ============================================================

    static final class AuroraDrawable extends Drawable implements Ticker {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private LinearGradient mGrad;
        private int mLastW = -1;
        private long t = 0L;

        private static final int[] COLORS = new int[]{
                // 极淡蓝 → 紫 → 淡紫
                0x140284C7, 0x1043388C, 0x0FF6E7FF};

        @Override
        public void draw(Canvas canvas) {
            android.graphics.Rect b = getBounds();
            int w = b.width();
            if (w <= 0) return;
            if (w != mLastW || mGrad == null) {
                mLastW = w;
                // With null positions, the three colours are spaced evenly at 0, 0.5 and 1 across
                // the width.
                mGrad = new LinearGradient(0, 0, w, 0, COLORS, null, Shader.TileMode.MIRROR);
                mPaint.setShader(mGrad);
            }
            // alpha 20..140：中值 80，振幅 60，周期 12000
            long period = 12000L;
            double phase = (t % period) / (double) period * 2.0 * Math.PI;
            float k = (float)Math.sin(phase);
            // Example: t = 3000 gives phase π/2, k = 1 and a = 140; t = 9000 gives k = -1 and a =
            // 20; t = 0 gives 80.
            int a = (int)(80 + k * 60);
            mPaint.setAlpha(a);
            // Fills the full bounds rect; only the width is checked for emptiness.
            canvas.drawRect(b, mPaint);
        }

        @Override
        public void tick(long nanos, boolean frozen) {
            t = frozen ? 3000L : nanos; // 3s 时间值 = 0.25 周期不动
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void setAlpha(int alpha) {}

        @Override
        public void setColorFilter(ColorFilter cf) {}
    }

    // ============================================================
    // 流动：水流色带（LinearGradient 按 sin 缓摆平移）
    // ============================================================

    static final class WaterFlowDrawable extends Drawable implements Ticker {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Matrix mMatrix = new Matrix();
        private LinearGradient mGrad;
        private int mLastW = -1;
        private long t = 0L;

        private static final int[] COLORS = new int[]{
                // 极淡水色：蓝 → 淡紫 → 蓝
                0x0A0284C7, 0x0AF6E7FF, 0x0A0284C7};

        @Override
        public void draw(Canvas canvas) {
            android.graphics.Rect b = getBounds();
            int w = b.width();
            if (w <= 0) return;
            if (w != mLastW || mGrad == null) {
                mLastW = w;
                mGrad = new LinearGradient(0, 0, w, 0, COLORS, null, Shader.TileMode.MIRROR);
                mPaint.setShader(mGrad);
            }
            // sin 缓摆偏移（8s 周期），振幅 w*0.15
            long period = 8000L;
            double phase = (t % period) / (double) period * 2.0 * Math.PI;
            // Example with w = 1000: t = 2000 gives phase π/2 and a 150 px shift right; t = 6000
            // gives 150 px left; the frozen t = 4000 gives phase π and almost no shift.
            float amp = (float)(Math.sin(phase) * w * 0.15);
            mMatrix.setTranslate(amp, 0);
            canvas.save();
            // The canvas translation moves the rect and its gradient together by amp.
            canvas.concat(mMatrix);
            canvas.drawRect(b, mPaint);
            canvas.restore();
        }

        @Override
        public void tick(long nanos, boolean frozen) {
            t = frozen ? 4000L : nanos;
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void setAlpha(int alpha) {}

        @Override
        public void setColorFilter(ColorFilter cf) {}
    }

    // ============================================================
    // 气泡呼吸：顶高光带缓摆（4s 周期）+ 星点淡闪（3s 周期）
    // ============================================================

    static final class BreatheDrawable extends Drawable implements Ticker {
        private final Paint mTopPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mStarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private static android.graphics.Bitmap sStars; // 2×2 星点位图（单例）
        private long t = 0L;

        // 星点：相对位置 x、y + 半径
        private static final float[][] DOTS = {
                {0.10f, 0.25f, 2.0f}, {0.25f, 0.15f, 1.5f}, {0.42f, 0.30f, 1.5f},
                {0.60f, 0.18f, 2.0f}, {0.75f, 0.28f, 1.5f}, {0.90f, 0.20f, 1.5f},
        };

        private static android.graphics.Bitmap stars() {
            if (sStars == null) {
                // 2×2 透明像素占位；星点由 drawCircle 画
                sStars = android.graphics.Bitmap.createBitmap(2, 2, android.graphics.Bitmap.Config.ARGB_8888);
            }
            return sStars;
        }

        @Override
        public void draw(Canvas canvas) {
            android.graphics.Rect b = getBounds();
            int w = b.width();
            int h = b.height();
            // Only the width is checked; a zero height collapses the highlight band and puts every
            // dot at y = 0.
            if (w <= 0) return;
            // 顶高光带 alpha 15..35 缓摆
            long period = 4000L;
            double phase = (t % period) / (double) period * 2.0 * Math.PI;
            float k = (float)(Math.sin(phase) * 0.5 + 0.5); // 0..1
            // The highlight covers the top 40% of the bounds, e.g. 48 px for h = 120.
            int htop = (int)(h * 0.4f);
            // Example: the frozen t = 2000 gives phase π, k = 0.5 and a = 25; t = 1000 gives k = 1
            // and a = 35.
            int a = (int)(15 + k * 20);
            // setColor also sets alpha to zero, so setAlpha must follow it on every draw.
            mTopPaint.setColor(0x00FFFFFF);
            mTopPaint.setAlpha(a);
            canvas.drawRect(0, 0, w, htop, mTopPaint);
            // 星点：6 个相位差 alpha 10..30 闪
            mStarPaint.setColor(0x00FFFFFF);
            for (int i = 0; i < DOTS.length; i++) {
                float[] d = DOTS[i];
                long ph = 3000L;
                // Each dot is offset by i × 1.3 rad, so the six dots peak at different moments of
                // the 3 s cycle; at t = 0, dot 0 has kk = 0.5 and alpha 20.
                double ang = (t % ph) / (double) ph * 2.0 * Math.PI + i * 1.3;
                float kk = (float)(Math.sin(ang) * 0.5 + 0.5);
                mStarPaint.setAlpha((int)(10 + kk * 20));
                // x and y are fractions of the bounds measured from the canvas origin, while the
                // radius is in raw pixels.
                canvas.drawCircle(d[0] * w, d[1] * h, d[2], mStarPaint);
            }
        }

        @Override
        public void tick(long nanos, boolean frozen) {
            t = frozen ? 2000L : nanos;
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void setAlpha(int alpha) {}

        @Override
        public void setColorFilter(ColorFilter cf) {}
    }
}
