/*
 * Renders a View into a bitmap through its drawing cache and saves it as a PNG in a Pictures
 * subfolder. It returns a user-facing status string rather than throwing. On API 29 and above the
 * image is inserted through MediaStore with a relative path; below that it is written directly
 * under external storage.
 */
package com.ixverix.dibeta;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** 截图工具：对指定 View 截图并保存到系统相册。 */
public final class ScreenCaptureUtil {
    private ScreenCaptureUtil() {}

    /**
     * 对 view 截图。
     * @return 成功时返回保存成功文字（含文件名）；失败返回错误描述。
     */
    public static String capture(Activity activity, View view, String label) {
        try {
            if (view == null) return "\u622a\u56fe\u5931\u8d25\uff1a\u9875\u9762\u672a\u5c31\u7eea";
            view.setDrawingCacheEnabled(true);
            view.buildDrawingCache();
            Bitmap bmp = view.getDrawingCache();
            // When no cache bitmap is produced, caching is switched off again before returning, so
            // the view is not left with it enabled.
            if (bmp == null) { view.setDrawingCacheEnabled(false); return "\u622a\u56fe\u5931\u8d25"; }
            // Copies the cached bitmap so the saved image does not depend on the view's cache,
            // which is turned off on the next line.
            Bitmap shot = Bitmap.createBitmap(bmp);
            view.setDrawingCacheEnabled(false);

            // Example: label "report" at currentTimeMillis 123456 gives "report_123456.png"; a
            // null or empty label uses the fixed prefix instead.
            String name = (label == null || label.isEmpty() ? "\u622a\u56fe" : label) + "_" + System.currentTimeMillis() + ".png";
            OutputStream out = null;
            try {
                // A null uri from insert or a null stream ends in a failure string with nothing
                // written.
                if (Build.VERSION.SDK_INT >= 29) {
                    ContentValues cv = new ContentValues();
                    cv.put(MediaStore.Images.Media.DISPLAY_NAME, name);
                    cv.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                    cv.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/\u6708\u660e\u5bfc\u51fa");
                    Uri uri = activity.getContentResolver().insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                    if (uri == null) return "\u622a\u56fe\u4fdd\u5b58\u5931\u8d25";
                    out = activity.getContentResolver().openOutputStream(uri);
                } else {
                    File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + "/\u6708\u660e\u5bfc\u51fa");
                    if (!dir.exists()) dir.mkdirs();
                    out = new FileOutputStream(new File(dir, name));
                }
                if (out == null) return "\u622a\u56fe\u4fdd\u5b58\u5931\u8d25";
                // PNG is lossless, so compress ignores the quality value 100.
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                return "\u5df2\u4fdd\u5b58\u622a\u56fe\u5230\u76f8\u518c\uff1a" + name;
            } finally {
                // Closes the stream on every return path inside, including failures after it was
                // opened.
                if (out != null) try { out.close(); } catch (Throwable ignored) {}
            }
        } catch (Throwable t) {
            // Any Throwable, including I/O or permission errors, becomes a failure string. It
            // carries the message or, when that is null, the exception's simple class name.
            String m = t.getMessage();
            return "\u622a\u56fe\u5931\u8d25\uff1a" + (m == null ? t.getClass().getSimpleName() : m);
        }
    }
}
