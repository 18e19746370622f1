/*
 * Static helpers that each take an Android Bitmap and return an edited version: a text or image
 * watermark at one of nine grid positions, a blurred, pixelated or solid-filled region, or a crop.
 * Every method except cropTo draws onto a mutable ARGB_8888 copy through a Canvas. The region
 * methods first pass the caller's Rect through safeRect, and opacity and size ratios go through
 * clamp01. No state is shared between calls. When src is null or the region is unusable, several
 * methods hand back src itself, so callers should not assume the result is a distinct bitmap.
 */
package com.ixverix.dibeta;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

/**
 * 本地图像处理工具。
 *
 * 功能：
 * - 文本水印（位置/透明度/颜色）
 * - 图片水印（位置/透明度/缩放比例）
 * - 指定矩形区域模糊
 * - 马赛克/像素化（简单稳定）
 * - 实色覆盖与裁剪
 */
public final class WatermarkBitmapUtils {

    /**
     * Private constructor: the class has only static members and is never instantiated.
     */
    private WatermarkBitmapUtils() {}

    /** 水印位置 */
    public static final int POS_TOP_LEFT = 0;
    /**
     * Values 0 to 8 follow a row-major 3x3 grid, row*3 + column, so BOTTOM_CENTER is 2*3+1 = 7;
     * the switches below only test equality.
     */
    public static final int POS_TOP_CENTER = 1;
    public static final int POS_TOP_RIGHT = 2;
    public static final int POS_MIDDLE_LEFT = 3;
    public static final int POS_CENTER = 4;
    public static final int POS_MIDDLE_RIGHT = 5;
    public static final int POS_BOTTOM_LEFT = 6;
    public static final int POS_BOTTOM_CENTER = 7;
    public static final int POS_BOTTOM_RIGHT = 8;

    /**
     * 文本水印。
     *
     * @param src 原图
     * @param text 水印文字
     * @param position 位置（见 POS_*，未知值按居中处理）
     * @param opacity 透明度 0~1
     * @param textColor 文字颜色
     */
    public static Bitmap addTextWatermark(Bitmap src, String text, int position, float opacity, int textColor) {
        // A null source yields null, not an empty bitmap.
        if (src == null) return null;
        // Empty text still returns a fresh mutable copy, so a non-null src always produces a new
        // bitmap here.
        if (text == null || text.isEmpty()) return src.copy(Bitmap.Config.ARGB_8888, true);

        Bitmap result = src.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);

        // Text size scales at 36 px per 800 px of width with a floor of 28: width 1600 gives 72,
        // width 400 gives 18, raised to 28.
        float baseTextSize = Math.max(28f, (result.getWidth() / 800f) * 36f);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(baseTextSize);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setColor(textColor);
        // setColor also sets alpha from textColor, so opacity must be applied after it; opacity
        // 0.5 gives (int) 127.5 = 127.
        paint.setAlpha((int) (clamp01(opacity) * 255f));

        // Margin is 0.6 of the text size, e.g. 43.2 px for 72 px text.
        float margin = baseTextSize * 0.6f;
        float x;
        float y;

        float textWidth = paint.measureText(text);
        // y is the text baseline, so top rows add one text height below the margin and bottom rows
        // put the baseline at height minus margin. A text wider than the bitmap gets a negative x
        // and is clipped, since nothing wraps.
        switch (position) {
            case POS_TOP_LEFT:
                x = margin;
                y = margin + baseTextSize;
                break;
            case POS_TOP_CENTER:
                x = (result.getWidth() - textWidth) / 2f;
                y = margin + baseTextSize;
                break;
            case POS_TOP_RIGHT:
                x = result.getWidth() - textWidth - margin;
                y = margin + baseTextSize;
                break;
            case POS_MIDDLE_LEFT:
                x = margin;
                y = result.getHeight() / 2f + baseTextSize / 2f;
                break;
            case POS_MIDDLE_RIGHT:
                x = result.getWidth() - textWidth - margin;
                y = result.getHeight() / 2f + baseTextSize / 2f;
                break;
            case POS_CENTER:
            // Java matches case labels regardless of their order, so the default sharing the
            // centre branch in the middle of the switch still catches every unknown position.
            default:
                x = (result.getWidth() - textWidth) / 2f;
                y = result.getHeight() / 2f + baseTextSize / 2f;
                break;
            case POS_BOTTOM_LEFT:
                x = margin;
                y = result.getHeight() - margin;
                break;
            case POS_BOTTOM_CENTER:
                x = (result.getWidth() - textWidth) / 2f;
                y = result.getHeight() - margin;
                break;
            case POS_BOTTOM_RIGHT:
                x = result.getWidth() - textWidth - margin;
                y = result.getHeight() - margin;
                break;
        }

        canvas.drawText(text, x, y, paint);
        return result;
    }

    /**
     * 图片水印。
     *
     * @param src 原图
     * @param watermark 水印 Bitmap（可带透明背景 PNG）
     * @param position 位置（未知值按居中处理）
     * @param opacity 透明度 0~1
     * @param scaleRatio 水印缩放比例（相对原图宽度），例如 0.25 表示水印宽度为图片宽度 25%
     */
    public static Bitmap addImageWatermark(Bitmap src, Bitmap watermark, int position, float opacity, float scaleRatio) {
        if (src == null) return null;
        if (watermark == null) return src.copy(Bitmap.Config.ARGB_8888, true);

        Bitmap result = src.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);

        // 根据比例缩放水印（保持长宽比）
        float ratio = scaleRatio <= 0 ? 0.25f : scaleRatio;
        float targetW = result.getWidth() * clamp01(ratio);
        float scale = targetW / watermark.getWidth();
        float targetH = watermark.getHeight() * scale;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setAlpha((int) (clamp01(opacity) * 255f));

        // Margin is 15% of the scaled width (75 px in that example) and is used both horizontally
        // and vertically.
        float margin = targetW * 0.15f;
        float left;
        float top;
        switch (position) {
            case POS_TOP_LEFT:
                left = margin;
                top = margin;
                break;
            case POS_TOP_CENTER:
                left = (result.getWidth() - targetW) / 2f;
                top = margin;
                break;
            case POS_TOP_RIGHT:
                left = result.getWidth() - targetW - margin;
                top = margin;
                break;
            case POS_MIDDLE_LEFT:
                left = margin;
                top = (result.getHeight() - targetH) / 2f;
                break;
            case POS_MIDDLE_RIGHT:
                left = result.getWidth() - targetW - margin;
                top = (result.getHeight() - targetH) / 2f;
                break;
            case POS_CENTER:
            default:
                left = (result.getWidth() - targetW) / 2f;
                top = (result.getHeight() - targetH) / 2f;
                break;
            case POS_BOTTOM_LEFT:
                left = margin;
                top = result.getHeight() - targetH - margin;
                break;
            case POS_BOTTOM_CENTER:
                left = (result.getWidth() - targetW) / 2f;
                top = result.getHeight() - targetH - margin;
                break;
            case POS_BOTTOM_RIGHT:
                left = result.getWidth() - targetW - margin;
                top = result.getHeight() - targetH - margin;
                break;
        }

        // A null source rect stretches the whole watermark into the destination; the paint alpha
        // multiplies with the watermark's own transparency.
        canvas.drawBitmap(watermark, null, new RectF(left, top, left + targetW, top + targetH), paint);
        return result;
    }

    /**
     * 对指定矩形区域做“模糊打码”。
     */
    public static Bitmap blurRegion(Bitmap src, Rect rect, int radius) {
        // Nothing to blur returns src itself, not a copy.
        if (src == null || rect == null || rect.width() <= 0 || rect.height() <= 0) return src;
        Rect safe = safeRect(src, rect);
        // safeRect can collapse a rect lying fully outside the bitmap to zero size, which is
        // caught here.
        if (safe.width() <= 0 || safe.height() <= 0) return src;

        Bitmap out = src.copy(Bitmap.Config.ARGB_8888, true);
        // Radius is clamped to 4..48 and the shrink factor is r/4 with a minimum of 2: radius 20
        // shrinks a 400x200 region to 80x40, and filtered upscaling then smears the lost detail.
        int r = Math.max(4, Math.min(48, radius));

        // 使用“先缩小再放大”来模拟模糊：简单、稳定、无需原生库。
        int scaleDown = Math.max(2, r / 4);
        // The region is taken from out and later drawn back at the same offset, so only pixels
        // inside safe change.
        Bitmap sub = Bitmap.createBitmap(out, safe.left, safe.top, safe.width(), safe.height());

        Bitmap small = Bitmap.createScaledBitmap(sub, Math.max(2, sub.getWidth() / scaleDown), Math.max(2, sub.getHeight() / scaleDown), true);
        Bitmap blurred = Bitmap.createScaledBitmap(small, sub.getWidth(), sub.getHeight(), true);

        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(blurred, safe.left, safe.top, paint);

        // The identity checks keep small from being recycled when it is the same object as blurred
        // or sub.
        if (small != blurred && small != sub) small.recycle();
        sub.recycle();
        return out;
    }

    /**
     * 对指定矩形区域做“马赛克/像素化”。
     */
    public static Bitmap mosaicRegion(Bitmap src, Rect rect, int blockSize) {
        if (src == null || rect == null || rect.width() <= 0 || rect.height() <= 0) return src;
        Rect safe = safeRect(src, rect);

        Bitmap out = src.copy(Bitmap.Config.ARGB_8888, true);
        // Block size is clamped to 6..80. Each cell is filled with the pixel near its centre,
        // clamped to the region's last row and column: for a region 0..100 with block 30, the last
        // cell 90..100 samples x = min(105, 99) = 99.
        int block = Math.max(6, Math.min(80, blockSize));

        Canvas canvas = new Canvas(out);
        Paint paint = new Paint();

        for (int y = safe.top; y < safe.bottom; y += block) {
            for (int x = safe.left; x < safe.right; x += block) {
                int sx = Math.min(x + block / 2, safe.right - 1);
                int sy = Math.min(y + block / 2, safe.bottom - 1);
                // The sampled pixel always lies inside the current cell, which is not yet painted,
                // so colors come from the original pixels even though out is being modified.
                int color = out.getPixel(sx, sy);
                paint.setColor(color);
                canvas.drawRect(x, y, Math.min(x + block, safe.right), Math.min(y + block, safe.bottom), paint);
            }
        }

        return out;
    }

    /**
     * 在图片上用实色方块覆盖某个区域。
     */
    public static Bitmap solidCover(Bitmap src, Rect rect, int fillColor) {
        if (src == null || rect == null) return src;
        // An empty safe rect still returns a copy; drawRect simply paints nothing. A translucent
        // fillColor blends instead of hiding.
        Rect safe = safeRect(src, rect);

        Bitmap out = src.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint();
        paint.setColor(fillColor);
        canvas.drawRect(safe, paint);
        return out;
    }

    /**
     * 裁剪图片的某个矩形区域；区域为空时返回原图。
     */
    public static Bitmap cropTo(Bitmap src, Rect rect) {
        if (src == null || rect == null) return src;
        Rect safe = safeRect(src, rect);
        if (safe.width() <= 0 || safe.height() <= 0) return src;
        // Unlike the other methods, the result comes straight from createBitmap rather than a
        // mutable ARGB_8888 copy, and it may be src itself when the rect covers the whole image.
        return Bitmap.createBitmap(src, safe.left, safe.top, safe.width(), safe.height());
    }

    /**
     * Works on a copy, leaving the caller's Rect untouched. Each edge is clamped into the bitmap,
     * then reversed edges are swapped: for width 100, left -20 and right 150 become 0 and 100; top
     * 10 and bottom 5 become 5 and 10.
     */
    private static Rect safeRect(Bitmap src, Rect rect) {
        Rect out = new Rect(rect);
        out.left = Math.max(0, Math.min(src.getWidth(), out.left));
        out.right = Math.max(0, Math.min(src.getWidth(), out.right));
        out.top = Math.max(0, Math.min(src.getHeight(), out.top));
        out.bottom = Math.max(0, Math.min(src.getHeight(), out.bottom));
        if (out.left > out.right) {
            int t = out.left;
            out.left = out.right;
            out.right = t;
        }
        if (out.top > out.bottom) {
            int t = out.top;
            out.top = out.bottom;
            out.bottom = t;
        }
        return out;
    }

    /**
     * NaN fails both tests and is returned unchanged.
     */
    private static float clamp01(float v) {
        if (v < 0f) return 0f;
        if (v > 1f) return 1f;
        return v;
    }
}
