/*
 * Draws a faint background ornament in one of three modes: nothing, a six-wedge circle, or three
 * zigzag lines with dots at their corners. The constructor sets the mode and the light or dark
 * colour set, and setMode switches the mode and redraws. One Paint and one Path are reused on
 * every draw, so each pass resets the style and colour before drawing. The view is never
 * clickable, focusable or announced.
 */
package com.ixverix.dibeta;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/**
 * 纯矢量绘制的抽象装饰图形，可在「扇形 / 起伏折线 / 关闭」间切换。
 * 仅作视觉装饰，无字无触摸，不参与无障碍。
 */
public final class DrawerDecorView extends View {
    private static final int MODE_OFF = 0;
    /**
     * Any mode value other than MODE_OFF and MODE_FAN draws the zigzag lines.
     */
    private static final int MODE_FAN = 1;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private int mode;
    /**
     * Set only in the constructor. It chooses between translucent white and translucent black.
     */
    private boolean dark;

    public DrawerDecorView(Context c, int mode, boolean dark) {
        super(c);
        this.mode = mode;
        this.dark = dark;
        // 纯装饰，不参与无障碍，也不抢焦点
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setClickable(false);
        setFocusable(false);
    }

    public void setMode(int m) { this.mode = m; invalidate(); }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mode == MODE_OFF) return;
        final int w = getWidth(), h = getHeight();
        // Nothing is drawn before layout, while the width or height is still zero.
        if (w <= 0 || h <= 0) return;
        if (mode == MODE_FAN) drawFan(canvas, w, h);
        else drawLine(canvas, w, h);
    }

    /** 六等分扇形 + 分割线 + 中心小圆。配色随明暗主题走。 */
    private void drawFan(Canvas canvas, int w, int h) {
        // The centre sits at 36% of the height and the radius is 30% of the smaller side. For
        // example, 400×300 gives cy=108 and r=90.
        final float cx = w / 2f, cy = h * 0.36f;
        final float r = Math.min(w, h) * 0.30f;
        final int n = 6;
        // 扇形配色：深色主题用不同透明度的白，浅色主题用不同透明度的黑
        final int[] cols = dark ? new int[]{
                0x14FFFFFF,
                0x10FFFFFF,
                0x18FFFFFF,
                0x0EFFFFFF,
                0x14FFFFFF,
                0x10FFFFFF}
                : new int[]{
                0x14000000,
                0x10000000,
                0x18000000,
                0x0E000000,
                0x14000000,
                0x10000000};
        // Each wedge spans 60°. The start angle of -90° puts the first wedge at 12 o'clock, and
        // the rest follow clockwise.
        final float seg = 360f / n;
        final RectF rect = new RectF(cx - r, cy - r, cx + r, cy + r);
        // 填充扇形
        for (int i = 0; i < n; i++) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(cols[i]);
            // Passing true for useCenter draws filled wedges instead of bare arcs.
            canvas.drawArc(rect, -90f + i * seg, seg, true, paint);
        }
        // 细线分割 + 中心小圆，克制不抢
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(dark ? 0x2AFFFFFF : 0x2A000000);
        paint.setStrokeWidth(2f);
        for (int i = 0; i < n; i++) {
            // The spokes use the same angles as the wedge edges, so they sit on the wedge borders.
            double ang = Math.toRadians(-90f + i * seg);
            float ax = cx + (float) (r * Math.cos(ang)), ay = cy + (float) (r * Math.sin(ang));
            canvas.drawLine(cx, cy, ax, ay, paint);
        }
        // The outer circle is drawn with the stroke style set above.
        canvas.drawCircle(cx, cy, r, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(dark ? 0x30FFFFFF : 0x30000000);
        // The filled centre dot has a radius of 12% of r.
        canvas.drawCircle(cx, cy, r * 0.12f, paint);
    }

    /** 起伏折线：三条错开的锯齿折线并标出节点。配色随明暗主题走。 */
    private void drawLine(Canvas canvas, int w, int h) {
        final int strokeCol = dark ? 0x22FFFFFF : 0x22000000;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.5f);
        paint.setColor(strokeCol);
        final int waves = 3;
        for (int wi = 0; wi < waves; wi++) {
            path.reset();
            // The three baselines sit at 20%, 48% and 76% of the height.
            final float baseY = h * (0.20f + wi * 0.28f);
            final float amp = h * 0.05f;
            path.moveTo(0, baseY);
            final int steps = 6;
            for (int s = 1; s <= steps; s++) {
                float x = w * s / (float) steps;
                // Odd steps dip by amp and even steps rise by amp. The (wi-1) term moves the first
                // wave up and the last wave down by 0.4·amp. For example, with h=200 (amp=10),
                // wave 0 at s=1 has y=40+10−4=46.
                float y = baseY + ((s % 2 == 0) ? -amp : amp) + (wi - 1) * amp * 0.4f;
                path.lineTo(x, y);
            }
            canvas.drawPath(path, paint);
            // 节点点
            paint.setStyle(Paint.Style.FILL);
            for (int s = 1; s <= steps; s++) {
                float x = w * s / (float) steps;
                // The same formula is repeated so each dot lands on a corner of the line. The
                // starting point at x=0 gets no dot.
                float y = baseY + ((s % 2 == 0) ? -amp : amp) + (wi - 1) * amp * 0.4f;
                canvas.drawCircle(x, y, 4f, paint);
            }
            // Switches back to stroke before the next wave's path is drawn.
            paint.setStyle(Paint.Style.STROKE);
        }
    }
}
