package com.ixverix.dibeta;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

/**
 * 通过 MediaStore 把成品写进系统相册（Pictures/…）或影片（Movies/…）。
 *
 * <p>Android 10 起走 RELATIVE_PATH + IS_PENDING，无需存储权限；更早的系统直接写公共目录再通知媒体扫描。
 * 返回值是「相对目录/文件名」，例如 "月明导出/水印/a.jpg"（不含 Pictures/ 或 Movies/ 前缀）。
 * 失败一律抛异常，由调用方提示。</p>
 */
public final class MediaStoreSaver {

    private MediaStoreSaver() {}

    /** 存一张图到 Pictures/relDir；name 可带可不带扩展名，缺了按格式补上。 */
    public static String saveBitmap(Context ctx, Bitmap bmp, String name, Bitmap.CompressFormat fmt,
                                    int quality, String relDir) throws IOException {
        if (bmp == null) throw new IOException("没有可保存的图片");
        String ext = fmt == Bitmap.CompressFormat.PNG ? "png" : fmt == Bitmap.CompressFormat.JPEG ? "jpg" : "webp";
        String mime = "jpg".equals(ext) ? "image/jpeg" : "image/" + ext;
        String low = name.toLowerCase(Locale.ROOT);
        String display = low.endsWith("." + ext) || ("jpg".equals(ext) && low.endsWith(".jpeg")) ? name : name + "." + ext;
        Writer w = os -> {
            if (!bmp.compress(fmt, quality, os)) throw new IOException("图片编码失败");
        };
        return save(ctx, Environment.DIRECTORY_PICTURES, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                display, mime, relDir, w);
    }

    /** 把一段视频字节存到 Movies/relDir，文件名原样使用。 */
    public static String saveBytesToMovies(Context ctx, byte[] data, String name, String mime,
                                           String relDir) throws IOException {
        if (data == null) throw new IOException("没有可保存的数据");
        return save(ctx, Environment.DIRECTORY_MOVIES, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                name, mime == null || mime.isEmpty() ? "video/mp4" : mime, relDir, os -> os.write(data));
    }

    private interface Writer { void write(OutputStream os) throws IOException; }

    private static String save(Context ctx, String top, Uri collection, String display, String mime,
                               String relDir, Writer w) throws IOException {
        String rel = relDir == null ? "" : relDir.replaceAll("^/+|/+$", "");
        if (Build.VERSION.SDK_INT >= 29) {
            ContentResolver cr = ctx.getContentResolver();
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.MediaColumns.DISPLAY_NAME, display);
            cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            cv.put(MediaStore.MediaColumns.RELATIVE_PATH, rel.isEmpty() ? top : top + "/" + rel);
            // Pending until the bytes are written, so the gallery never shows a half file.
            cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri uri = cr.insert(collection, cv);
            if (uri == null) throw new IOException("相册拒绝写入（MediaStore 无法新建条目）");
            try (OutputStream os = cr.openOutputStream(uri)) {
                if (os == null) throw new IOException("无法打开相册文件");
                w.write(os);
            } catch (IOException | RuntimeException e) {
                try { cr.delete(uri, null, null); } catch (Throwable ignored) { }
                throw e;
            }
            ContentValues done = new ContentValues();
            done.put(MediaStore.MediaColumns.IS_PENDING, 0);
            cr.update(uri, done, null, null);
        } else {
            File dir = new File(Environment.getExternalStoragePublicDirectory(top), rel);
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("无法创建目录：" + dir);
            File f = new File(dir, display);
            try (OutputStream os = new FileOutputStream(f)) {
                w.write(os);
            } catch (IOException | RuntimeException e) {
                f.delete();
                throw e;
            }
            MediaScannerConnection.scanFile(ctx.getApplicationContext(),
                    new String[]{f.getAbsolutePath()}, new String[]{mime}, null);
        }
        return rel.isEmpty() ? display : rel + "/" + display;
    }
}
