/*
 * Draws a 48dp crescent indicator whose tilt, shape and halo follow one progress value, anim, from
 * 0 (collapsed) to 1 (expanded). A separate ripple value drives a one-time expanding ring.
 * setExpanded drives both values with ValueAnimators, or jumps to the end values when animation is
 * disabled or turned off system-wide. onDraw reads the values on every invalidate. The view is not
 * focusable, clickable or exposed to accessibility.
 */
package com.ixverix.dibeta;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.OvershootInterpolator;

/**
 * 月牙指示图标（48dp）。
 *
 * 设计：
 *   - 收起时旋转 -30°，展开时 0°
 *   - 暗色内圆随展开平移，改变月牙形状
 *   - 外圈光晕随展开渐显
 *   - 展开时一次性脉冲环
 */
public final class MoonIndicatorView extends View {

    private static final long DUR_OPEN = 300L;
    private static final long DUR_CLOSE = 240L;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    private boolean expanded = false;
    /**
     * The overshoot interpolator can carry it slightly outside 0..1.
     */
    private float anim = 0f;          // 0..1
    private float ripple = 0f;        // 展开瞬间脉冲
    private ValueAnimator animator;

    public MoonIndicatorView(Context ctx) {
        super(ctx);
        setFocusable(false);
        setClickable(false);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    public void setExpanded(boolean e) { setExpanded(e, true); }

    public void setExpanded(boolean e, boolean animated) {
        // A repeated call with the same state returns early and leaves any running animation
        // alone.
        if (expanded == e) return;
        expanded = e;
        // Cancelling stops the old updates from overwriting anim. The new animation starts from
        // the current anim, so a reversal mid-way does not jump.
        if (animator != null) animator.cancel();
        if (!animated || !animatorOn()) {
            anim = e ? 1f : 0f;
            ripple = e ? 1f : 0f;
            invalidate();
            return;
        }
        float from = anim, to = e ? 1f : 0f;
        // Collapsing sets ripple to 1, which hides the ring because it is drawn only while ripple
        // is strictly between 0 and 1.
        ripple = e ? 0f : 1f;
        ValueAnimator va = ValueAnimator.ofFloat(from, to);
        va.setDuration(e ? DUR_OPEN : DUR_CLOSE);
        va.setInterpolator(new OvershootInterpolator(1.2f));
        va.addUpdateListener(a -> { anim = (Float)a.getAnimatedValue(); invalidate(); });
        va.start();
        animator = va;
        // ripple 脉冲与展开动画同时独立跑
        if (e) {
            ValueAnimator vr = ValueAnimator.ofFloat(0f, 1f);
            vr.setDuration(DUR_OPEN);
            vr.addUpdateListener(a -> { ripple = (Float)a.getAnimatedValue(); invalidate(); });
            vr.start();
        }
    }

    /** 系统动画时长缩放为 0 时返回 false；读取不到设置时视为开启。 */
    private boolean animatorOn() {
        try {
            float scale = android.provider.Settings.Global.getFloat(
                getContext().getContentResolver(),
                android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
            return scale != 0f;
        } catch (Exception e) { return true; }
    }

    @Override protected void onMeasure(int ws, int hs) {
        // The measure specs are ignored; the size is fixed at 48dp in pixels.
        int s = (int)(48 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(s, s);
    }

    @Override protected void onDraw(Canvas c) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = 8 * getResources().getDisplayMetrics().density;

        // 背景 halo（回弹动画可能让 anim 略小于 0，透明度不能为负）
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(6));
        // Halo alpha grows to 20 at anim 1; the clamp covers overshoot below 0.
        paint.setColor(Color.argb(Math.max(0, (int)(20 * anim)), 180, 210, 255));
        c.drawCircle(cx, cy, r + dp(3), paint);

        // 外圈 ripple
        if (ripple > 0f && ripple < 1f) {
            float rr = r + dp(8) * ripple;
            // The ring grows and fades: at ripple 0.5 its radius is r + 4dp and its alpha is 9.
            paint.setColor(Color.argb((int)(18 * (1f - ripple)), 200, 225, 255));
            paint.setStrokeWidth(dp(2));
            c.drawCircle(cx, cy, rr, paint);
        }

        // 画月牙：亮圆上叠一个暗色圆
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#E8EEF8"));
        // Example: anim 0 gives -30°, anim 0.5 gives -15°, anim 1 gives 0°.
        float tilt = (1f - anim) * (-30f);  // 收起倾斜 -30°
        c.save();
        c.rotate(tilt, cx, cy);
        oval.set(cx - r, cy - r, cx + r, cy + r);
        c.drawCircle(cx, cy, r, paint);
        // 内圆（暗底）切出月牙形
        paint.setColor(Color.parseColor("#1B2233"));
        // The dark disc's center sits at cx - 0.7r when anim is 0 and at cx + 0.2r when anim is 1.
        // Because its radius is 1.02r, it leaves a lit sliver on the right or on the left.
        float crescentInset = (1f - anim) * (r * 0.9f);
        c.drawCircle(cx - crescentInset + r * 0.2f, cy, r * 1.02f, paint);
        c.restore();

        // 描边
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1.2f));
        paint.setColor(Color.argb(120, 220, 232, 255));
        c.drawCircle(cx, cy, r, paint);
    }

    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }
}
