/*
 * Draws a decorative night study scene, with a gradient sky, a two-row bookshelf, a desk and two
 * seated figures reaching toward a book, and animates a page turning in that book. A 2.6 s linear
 * ValueAnimator repeats while the view is attached, writing phase in 0..1 and invalidating, so
 * onDraw repaints the whole scene every frame. onDraw paints back to front, so later shapes cover
 * earlier ones. Every helper shares one Paint and sets the color, alpha or style it needs before
 * drawing. The background gradient is rebuilt in onSizeChanged because it spans the view height.
 */
package com.ixverix.dibeta;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * 书桌场景。
 *
 * 布局：
 *
 *   书架（书脊竖排，0.06H ~ 0.52H）
 *   ┌────────────────────────────────┐
 *   │  [书] [书] [书] ...  第一层     │ ~0.29H
 *   │  [书] [书] [书] ...  第二层     │ ~0.52H
 *   └────────────────────────────────┘
 *
 *   人(0.33W)  书  人(0.67W)
 *   坐姿剪影                           ~0.42H~0.74H
 *
 *   书桌横线
 *   ─────────────────────────────────  ~0.74H
 *
 * 动效：中央书本的翻页动画
 */
public class BookSceneView extends View {

    /* ---------- 颜色 ---------- */
    // 背景渐变（深夜书房）
    private static final int C_BG_TOP    = 0xFF0A0E16;   // 顶部近黑
    private static final int C_BG_BOT    = 0xFF151D2B;   // 底部深蓝

    // 书架
    private static final int C_SHELF     = 0xFF2A3140;   // 书架色
    // 书脊颜色（固定色盘）
    private static final int[] SPINE_COLORS = {
            0xFF5B6E8C, 0xFF8A6A5B, 0xFF6E8C6A,
            0xFF8C7A5B, 0xFF6A5B8C, 0xFF5B8C88
    };

    // 书桌
    private static final int C_DESK      = 0xFF3C3326;   // 木质书桌

    // 人物剪影
    private static final int C_COAT_BOY  = 0xFF6F9BE0;   // 蓝色外套
    private static final int C_COAT_GIRL = 0xFFD98CA0;   // 粉色毛衣
    private static final int C_SKIN      = 0xFFF0C9A0;   // 暖肤色
    private static final int C_HAIR_BOY  = 0xFF24262E;   // 深黑发
    private static final int C_HAIR_GIRL = 0xFF3A2A2E;   // 深棕发

    // 书本色彩
    private static final int C_BOOK      = 0xFFF3EAD2;   // 书页米色
    private static final int C_BOOK_EDGE = 0xFFB9AC8E;   // 书封、书脊与页边

    /* ---------- 状态 ---------- */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Created on the first attach and reused by later attaches.
     */
    private ValueAnimator anim;
    private float phase = 0f;
    /**
     * Stays null until the view has a non-zero size; onDraw then falls back to a solid fill.
     */
    private LinearGradient bgGrad;

    public BookSceneView(Context context) {
        super(context);
        // The view is purely visual, so it is hidden from accessibility and takes no focus or
        // clicks.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setFocusable(false);
        setClickable(false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        if (w > 0 && h > 0) {
            bgGrad = new LinearGradient(0,0,0,h, C_BG_TOP, C_BG_BOT, Shader.TileMode.CLAMP);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // On a re-attach the cancelled animator is started again rather than rebuilt.
        if (anim == null) {
            anim = ValueAnimator.ofFloat(0f, 1f);
            anim.setDuration(2600L);           // 慢节奏
            anim.setRepeatCount(ValueAnimator.INFINITE);
            anim.setRepeatMode(ValueAnimator.RESTART);
            anim.setInterpolator(new LinearInterpolator());
            anim.addUpdateListener(a -> { phase = (float) a.getAnimatedValue(); invalidate(); });
        }
        anim.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling stops update callbacks, so a detached view no longer invalidates itself every
        // frame.
        if (anim != null) anim.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;

        // 背景：深色渐变
        paint.setStyle(Paint.Style.FILL);
        // The shader is cleared afterwards so the later fills use plain colors.
        if (bgGrad != null) { paint.setShader(bgGrad); canvas.drawRect(0,0,w,h,paint); paint.setShader(null); }
        else { paint.setColor(C_BG_TOP); canvas.drawRect(0,0,w,h,paint); }

        // 书架（上半部分）
        drawBookshelf(canvas, w, h);

        // 书桌横线
        drawDesk(canvas, w, h);

        // 两人坐在桌前侧（左人/右人）
        drawPerson(canvas, w, h, w * 0.33f, false);  // 左人（女孩）
        // The book is drawn last so it lies over the arms reaching toward it.
        drawPerson(canvas, w, h, w * 0.67f, true);   // 右人（男孩）

        // 中央书本（翻页动画）
        drawBook(canvas, w, h);
    }

    /* ================= 书架 ================= */
    private void drawBookshelf(Canvas canvas, int w, int h) {
        // 层板颜色
        paint.setColor(C_SHELF);
        int shelfTop    = (int)(h * 0.06f);
        int shelfBottom = (int)(h * 0.52f);

        // 两层横板（分层视觉）
        int rows = 2;
        for (int row = 0; row < rows; row++) {
            // Planks sit at the midpoint and the bottom of the shelf band; with h = 1000, top 60
            // and bottom 520 give planks at 290 and 520.
            int plankY = shelfTop + (shelfBottom - shelfTop) * (row + 1) / rows;
            int plankH = (int)(h * 0.012f);
            // 横板
            canvas.drawRect(0, plankY - plankH, w, plankY, paint);
            // 书背（整排不同颜色）
            int bookH  = (int)(h * 0.11f);
            int bookY  = plankY - bookH;
            int bx     = (int)(w * 0.04f);
            // Starting the second row three colors later keeps its spines from repeating the first
            // row's palette.
            int bi = row * 3;
            while (bx < w * 0.96f) {
                // Width varies by 0 to 4 px, so bi = 1 adds 7 % 5 = 2.
                int bw = (int)(w * 0.022f) + (bi * 7 % 5);   // 书宽微变
                // The +1 keeps the modulus at least 1 on tiny views; with h = 1000 the base is 70
                // and bi = 3 adds 39 % 31 = 8, giving 78.
                int bh = (int)(h * 0.07f) + (bi * 13 % (int)(h * 0.03f + 1));
                paint.setColor(SPINE_COLORS[bi % SPINE_COLORS.length]);
                // Alpha is set after setColor because setColor also replaces alpha, and it is
                // reset to 255 afterwards so other shapes stay opaque.
                paint.setAlpha(150);
                // The spine's top works out to plankY - bh and its bottom rests on top of the
                // plank.
                canvas.drawRect(bx, bookY + bookH - bh, bx + bw, plankY - plankH, paint);
                paint.setAlpha(255);
                // The loop stops once the left edge passes 96% of the width, so the last spine can
                // reach slightly beyond that.
                bx += bw + (int)(w * 0.006f);
                bi++;
            }
            // 恢复层板颜色，供下一层横板使用
            paint.setColor(C_SHELF);
        }
    }

    /* ================= 书桌 ================= */
    private void drawDesk(Canvas canvas, int w, int h) {
        paint.setColor(C_DESK);
        // The desk top sits at 74% of the height, the same line the figures use as their seat
        // level.
        int deskY = (int)(h * 0.74f);
        int deskH = (int)(h * 0.035f);
        canvas.drawRect(0, deskY, w, deskY + deskH, paint);
        // 桌腿（两条）
        int legTop = deskY + deskH;
        int legBot = h;
        canvas.drawRect((int)(w*0.08f), legTop, (int)(w*0.10f), legBot, paint);
        canvas.drawRect((int)(w*0.90f), legTop, (int)(w*0.92f), legBot, paint);
    }

    /* ================= 坐姿人物剪影 ================= */
    private void drawPerson(Canvas canvas, int w, int h, float cx, boolean isRight) {
        // All body proportions scale with u; with h = 1000, u = 75, so the head has radius 75
        // around y = 500 and the torso runs from 567.5 to 740.
        float u = h * 0.075f;  // 基本单位（身体比例尺）
        float headCY = h * 0.50f;
        float seatY  = h * 0.74f;  // 坐在椅子/桌面高度

        // 躯干（圆角矩形上半身）
        paint.setColor(isRight ? C_COAT_BOY : C_COAT_GIRL);
        RectF torso = new RectF(cx - u*1.35f, headCY + u*0.9f, cx + u*1.35f, seatY);
        canvas.drawRoundRect(torso, u*0.6f, u*0.6f, paint);

        // 手（靠向桌面中央的手臂）
        paint.setColor(isRight ? C_COAT_BOY : C_COAT_GIRL);  // 手臂与躯干同色
        float armY = headCY + u*2.0f;
        // 手臂末端伸向画面中央的书本
        float armX = isRight ? w * 0.5f - 4 : w * 0.5f + 4;
        // 手臂：一根粗线
        paint.setStrokeWidth(h * 0.045f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The arm starts at the shoulder side facing the center and ends one stroke width above
        // the desk top.
        canvas.drawLine(cx + (isRight ? -u : u), armY, armX, seatY - h*0.045f, paint);
        // Reset to FILL because every later shape, including the book, is filled and would
        // otherwise be drawn as an outline.
        paint.setStyle(Paint.Style.FILL);

        // 头
        paint.setColor(C_SKIN);
        canvas.drawCircle(cx, headCY, u, paint);

        // 头发（上半头顶发型）
        paint.setColor(isRight ? C_HAIR_BOY : C_HAIR_GIRL);
        if (isRight) {
            // 小男孩：顶心发
            RectF hair = new RectF(cx - u*1.0f, headCY - u*1.15f, cx + u*1.0f, headCY + u*0.25f);
            // A 180 to 180 degree sweep with useCenter set fills the upper half of the oval as a
            // cap over the head.
            canvas.drawArc(hair, 180, 180, true, paint);
            // 两侧鬓发
            canvas.drawRect(cx - u*1.0f, headCY - u*0.2f, cx - u*0.75f, headCY + u*0.5f, paint);
            canvas.drawRect(cx + u*0.75f, headCY - u*0.2f, cx + u*1.0f, headCY + u*0.5f, paint);
        } else {
            // 小女孩：两侧辫子
            RectF capHair = new RectF(cx - u*1.06f, headCY - u*1.2f, cx + u*1.06f, headCY + u*0.4f);
            canvas.drawArc(capHair, 180, 180, true, paint);
            // 辫子（两侧下垂）
            RectF ponyL = new RectF(cx - u*1.15f, headCY - u*0.4f, cx - u*0.6f, armY);
            canvas.drawRoundRect(ponyL, u*0.3f, u*0.3f, paint);
            RectF ponyR = new RectF(cx + u*0.6f, headCY - u*0.4f, cx + u*1.15f, armY);
            canvas.drawRoundRect(ponyR, u*0.3f, u*0.3f, paint);
        }
    }

    /* ================= 中央书本（翻页动画） ================= */
    private void drawBook(Canvas canvas, int w, int h) {
        float bookCX  = w * 0.5f;
        float bookY   = h * 0.655f;  // 书在桌面上方
        float bookW   = w * 0.19f;
        float bookH   = h * 0.085f;

        // 书封
        paint.setColor(C_BOOK_EDGE);
        // The cover is shifted down by 10% of bookH so it shows below the pages as an edge.
        RectF bookRect = new RectF(bookCX - bookW, bookY + bookH*0.1f, bookCX + bookW, bookY + bookH*1.1f);
        canvas.drawRoundRect(bookRect, bookH*0.12f, bookH*0.12f, paint);

        // 书页（米色内页）
        paint.setColor(C_BOOK);
        // A small gap is left at the center on each side, and the spine drawn next covers it.
        canvas.drawRect(bookCX - bookW, bookY, bookCX - bookH*0.05f, bookY + bookH, paint);
        canvas.drawRect(bookCX + bookH*0.05f, bookY, bookCX + bookW, bookY + bookH, paint);

        // 书脊
        paint.setColor(C_BOOK_EDGE);
        canvas.drawRect(bookCX - bookH*0.06f, bookY, bookCX + bookH*0.06f, bookY + bookH, paint);

        // 翻页动画：cos ≥ 0 时右侧翻页，否则左侧翻页，页宽随 |cos| 变化
        float turnW = (bookW - bookH*0.1f) * (float)Math.abs(Math.cos(phase * Math.PI * 2));
        boolean rightPage = (Math.cos(phase * Math.PI * 2) >= 0);

        paint.setColor(0xFFFFF8E8);  // 翻页纸更白
        if (rightPage) {
            // 右页从书脊向右展开
            float px = bookCX + bookH*0.06f;
            canvas.drawRect(px, bookY + bookH*0.04f,
                    px + turnW, bookY + bookH*0.96f, paint);
            // 翻页边缘
            paint.setColor(C_BOOK_EDGE);
            // A 2 px strip of cover color marks the outer edge of the turning page.
            canvas.drawRect(px + turnW - 2, bookY + bookH*0.04f,
                    px + turnW, bookY + bookH*0.96f, paint);
        } else {
            // 左页翻
            float px  = bookCX - bookH*0.06f - turnW;
            canvas.drawRect(px, bookY + bookH*0.04f,
                    px + turnW, bookY + bookH*0.96f, paint);
            paint.setColor(C_BOOK_EDGE);
            // For the left page the edge strip is on its outer, left side.
            canvas.drawRect(px, bookY + bookH*0.04f,
                    px + 2, bookY + bookH*0.96f, paint);
        }
    }
}
