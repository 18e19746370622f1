package com.ixverix.dibeta;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文档文件的进出：读出内容 URI 的显示名、把内容复制进应用缓存（保留扩展名，阅读器按它选解析器），
 * 把 UTF-8 文字写到公共「下载/&lt;文件夹&gt;」。
 */
public final class DocFiles {

    private DocFiles() {}

    /** 内容 URI 的显示名；取不到时用路径最后一段，都没有返回 null。 */
    public static String displayName(Context ctx, Uri uri) {
        if (uri == null) return null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor c = ctx.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    String n = c.getString(0);
                    if (n != null && !n.trim().isEmpty()) return n.trim();
                }
            } catch (Throwable ignored) {}
        }
        String last = uri.getLastPathSegment();
        if (last == null || last.isEmpty()) return null;
        // Some providers put a whole path ("primary:Download/a.docx") in the last segment.
        int cut = Math.max(last.lastIndexOf('/'), last.lastIndexOf(':'));
        return cut >= 0 && cut < last.length() - 1 ? last.substring(cut + 1) : last;
    }

    /**
     * 把 uri 的内容复制到 cache/&lt;subDir&gt;/，失败返回 null。缓存文件名取显示名，
     * 显示名没有扩展名时按 MIME 类型补上。
     */
    public static File copyToCache(Context ctx, Uri uri, String subDir) {
        if (ctx == null || uri == null) return null;
        File dir = new File(ctx.getCacheDir(), subDir == null ? "docs" : subDir);
        if (!dir.isDirectory() && !dir.mkdirs()) return null;
        String name = safeName(displayName(ctx, uri));
        if (name.indexOf('.') < 0) {
            String ext = null;
            try {
                String mime = ctx.getContentResolver().getType(uri);
                if (mime != null) ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
            } catch (Throwable ignored) {}
            if (ext != null && !ext.isEmpty()) name = name + "." + ext;
        }
        File out = new File(dir, name);
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            if (in == null) return null;
            try (OutputStream os = new FileOutputStream(out)) {
                byte[] buf = new byte[64 * 1024]; int n;
                while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
            }
            return out;
        } catch (Throwable t) {
            out.delete();
            return null;
        }
    }

    /**
     * 把 text 以 UTF-8 写到公共「下载/folder/fileName」（同名覆盖），返回保存路径；
     * 公共目录不可写时（分区存储）改走 MediaStore 下载集合；都失败返回 null。
     */
    public static String saveText(Context ctx, String text, String fileName, String folder) {
        if (ctx == null || text == null) return null;
        String name = safeName(fileName);
        String sub = folder == null || folder.isEmpty() ? "文档编辑" : folder;
        byte[] bytes;
        try { bytes = text.getBytes("UTF-8"); } catch (Exception e) { return null; }
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), sub);
        File out = new File(dir, name);
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) throw new Exception("mkdirs");
            try (OutputStream os = new FileOutputStream(out)) { os.write(bytes); }
            try { MediaScannerConnection.scanFile(ctx, new String[]{out.getAbsolutePath()}, null, null); } catch (Throwable ignored) {}
            return out.getAbsolutePath();
        } catch (Throwable direct) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null;
        }
        try {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            cv.put(MediaStore.MediaColumns.MIME_TYPE, mimeOf(name));
            cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + sub);
            Uri u = ctx.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
            if (u == null) return null;
            try (OutputStream os = ctx.getContentResolver().openOutputStream(u)) {
                if (os == null) return null;
                os.write(bytes);
            }
            return out.getAbsolutePath();
        } catch (Throwable t) {
            return null;
        }
    }

    /** 去掉路径分隔符与系统不接受的字符；空名给一个时间戳名。 */
    private static String safeName(String n) {
        String s = n == null ? "" : n.replaceAll("[\\\\/:*?\"<>|\\u0000-\\u001f]", "_").trim();
        if (s.isEmpty() || s.equals(".") || s.equals("..")) s = "doc_" + System.currentTimeMillis();
        return s;
    }

    private static String mimeOf(String name) {
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(java.util.Locale.ROOT);
        String m = ext.isEmpty() ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return m == null ? "text/plain" : m;
    }
}
