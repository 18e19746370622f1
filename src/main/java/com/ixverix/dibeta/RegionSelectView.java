/*
 * Shows a bitmap scaled with FIT_CENTER and lets the user drag out one rectangle over it, dimming
 * everything outside the rectangle. Each touch recomputes where the bitmap sits inside the view,
 * clamps the finger to that area, and stretches the rectangle from the down point. On release or
 * cancel, a rectangle under 20 view pixels on either side is discarded; otherwise the listener
 * receives it converted to bitmap pixels. Until setSource is given a bitmap, touches fall through
 * to ImageView, and getRegionBitmap converts the current selection on demand.
 */
package com.ixverix.dibeta;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 图片预览控件：在图片上手动框选要处理的水印区域。
 * 拖动手指画框即选定；再次拖动会替换上一次的选区。坐标统一转成原图像素坐标。
 */
public class RegionSelectView extends ImageView {

    public interface OnRegionListener {
        /** 选定区域变化（传入的是 Bitmap 像素坐标） */
        void onRegionChanged(Rect bitmapRegion);
    }

    /**
     * Its width and height drive the view-to-bitmap mapping, so it must be the bitmap that is
     * displayed.
     */
    private Bitmap source;
    private OnRegionListener listener;
    /**
     * Null means no selection; coordinates are view pixels inside imageDrawRect.
     */
    private Rect viewRect;          // 控件坐标中的选框
    private float downX, downY;
    private boolean dragging = false;
    private Paint rectPaint;
    private Paint dimPaint;
    /**
     * Null until the view has a nonzero size; recomputed in onDraw and onTouchEvent.
     */
    private Rect imageDrawRect;     // 显示区内图片实际绘制矩形（控件坐标）

    public RegionSelectView(Context c) { super(c); init(); }
    public RegionSelectView(Context c, AttributeSet a) { super(c, a); init(); }

    private void init() {
        setScaleType(ScaleType.FIT_CENTER);
        setFocusable(true);
        setClickable(true);
        // 无障碍：TalkBack 会朗读这段话，说明怎么框选
        setContentDescription("图片预览。在图片上按住并拖动，框选需要处理的水印区域。");
        rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rectPaint.setColor(0xFF38BDF8);
        rectPaint.setStyle(Paint.Style.STROKE);
        rectPaint.setStrokeWidth(4f);
        dimPaint = new Paint();
        dimPaint.setColor(0x80000000);
    }

    /**
     * Resets the selection without notifying the listener.
     */
    public void setSource(Bitmap bmp) {
        this.source = bmp;
        setImageBitmap(bmp);
        viewRect = null;
        imageDrawRect = null;
        invalidate();
    }

    public void setOnRegionListener(OnRegionListener l) { this.listener = l; }

    /** 取消当前选区 */
    public void clearRegion() {
        viewRect = null;
        invalidate();
    }

    /**
     * Returns null when nothing is selected or before a draw or touch has computed imageDrawRect.
     */
    public Rect getRegionBitmap() {
        if (viewRect == null || viewRect.isEmpty() || imageDrawRect == null) return null;
        return toBitmapRect(viewRect);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (source == null) return;
        computeImageDrawRect();
        if (viewRect != null && !viewRect.isEmpty()) {
            // 选框外压暗，便于看清选中区域
            canvas.drawRect(0, 0, getWidth(), viewRect.top, dimPaint);
            canvas.drawRect(0, viewRect.bottom, getWidth(), getHeight(), dimPaint);
            canvas.drawRect(0, viewRect.top, viewRect.left, viewRect.bottom, dimPaint);
            canvas.drawRect(viewRect.right, viewRect.top, getWidth(), viewRect.bottom, dimPaint);
            canvas.drawRect(viewRect, rectPaint);
        }
    }

    /** 计算 FIT_CENTER 后图片实际显示矩形（控件坐标） */
    private void computeImageDrawRect() {
        if (source == null || getWidth() == 0 || getHeight() == 0) { imageDrawRect = null; return; }
        float vw = getWidth(), vh = getHeight();
        float iw = source.getWidth(), ih = source.getHeight();
        // For example, a 1000x800 view showing a 2000x1000 image gives scale min(0.5, 0.8) = 0.5.
        // The image is drawn 1000x500 with a margin of 150 on top and bottom, giving the rect
        // (0,150,1000,650).
        float scale = Math.min(vw / iw, vh / ih);
        float dw = iw * scale, dh = ih * scale;
        float mx = (vw - dw) / 2f, my = (vh - dh) / 2f;
        imageDrawRect = new Rect((int) mx, (int) my, (int) (mx + dw), (int) (my + dh));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (source == null) return super.onTouchEvent(event);
        computeImageDrawRect();
        if (imageDrawRect == null) return super.onTouchEvent(event);
        float x = event.getX(), y = event.getY();
        // 拖动位置限制在图片矩形内
        float clampedX = Math.max(imageDrawRect.left, Math.min(imageDrawRect.right, x));
        float clampedY = Math.max(imageDrawRect.top, Math.min(imageDrawRect.bottom, y));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                downX = clampedX;
                downY = clampedY;
                // Starts as a 1x1 rect so it is non-empty and drawn right away.
                viewRect = new Rect((int) downX, (int) downY, (int) downX + 1, (int) downY + 1);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging && viewRect != null) {
                    viewRect.left = (int) Math.min(downX, clampedX);
                    viewRect.top = (int) Math.min(downY, clampedY);
                    viewRect.right = (int) Math.max(downX, clampedX);
                    viewRect.bottom = (int) Math.max(downY, clampedY);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // A selection that is too small is cleared without notifying the listener, so the
                // previously reported region is not withdrawn.
                if (viewRect != null && (viewRect.width() < 20 || viewRect.height() < 20)) {
                    viewRect = null; // 拖动太小，忽略
                }
                if (viewRect != null && listener != null) listener.onRegionChanged(toBitmapRect(viewRect));
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Removes the image margin, then scales by bitmap size over drawn size. With the rect
     * (0,150,1000,650) above, view (100,200,300,400) maps to (200,100,600,500). Results are
     * clamped to the bitmap bounds because rounding and the truncated draw rect can land just
     * outside them.
     */
    private Rect toBitmapRect(Rect vr) {
        if (source == null || imageDrawRect == null) return null;
        float scaleX = (float) source.getWidth() / imageDrawRect.width();
        float scaleY = (float) source.getHeight() / imageDrawRect.height();
        Rect br = new Rect();
        br.left = Math.round((vr.left - imageDrawRect.left) * scaleX);
        br.top = Math.round((vr.top - imageDrawRect.top) * scaleY);
        br.right = Math.round((vr.right - imageDrawRect.left) * scaleX);
        br.bottom = Math.round((vr.bottom - imageDrawRect.top) * scaleY);
        // 限制在原图范围内
        br.left = Math.max(0, Math.min(source.getWidth(), br.left));
        br.right = Math.max(0, Math.min(source.getWidth(), br.right));
        br.top = Math.max(0, Math.min(source.getHeight(), br.top));
        br.bottom = Math.max(0, Math.min(source.getHeight(), br.bottom));
        return br;
    }
}
