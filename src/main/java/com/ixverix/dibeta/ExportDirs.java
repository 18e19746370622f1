package com.ixverix.dibeta;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;

import java.io.File;

/**
 * 统一计算"导出目录"——支持用户自定义根路径。
 *
 * 路径语义（SharedPreferences "export_path"）：
 *   ""（默认）              → /sdcard/月明导出
 *   "/sdcard/Music/xxx"     → 该绝对路径
 *   "content://..."         → SAF（不用于硬写文件，退回默认 /sdcard/月明导出）
 *
 * 自定义路径若落在 Android/data/ 目录下，统一重定向到 /sdcard/月明导出。
 *
 *   taskDir(ctx, subDir)      → {根}/{subDir}
 *   relativePath(ctx, subDir) → 相对 sdcard 的相对路径
 *   writable(ctx, subDir, handler, onFallback) → 带降级的可写目录：
 *     先写空文件测试；不可写 → 降级到 context.getExternalFilesDir 并通知。
 */
public final class ExportDirs {

    /** 默认导出根目录名 */
    public static final String DEFAULT_REL = "月明导出";

    private ExportDirs() {}

    /** 导出根目录（可能是用户自定义） */
    public static File root(Context ctx) {
        String p = "";
        try { p = ctx.getSharedPreferences("moonlight_prefs", Context.MODE_PRIVATE).getString("export_path", ""); } catch (Throwable ignored) {}
        if (p == null || p.isEmpty() || p.startsWith("content://")) {
            return new File(Environment.getExternalStorageDirectory(), DEFAULT_REL);
        }
        File f = new File(p);
        // 落在私有目录 → 重定向默认
        if (f.getAbsolutePath().contains("/Android/data/")) {
            return new File(Environment.getExternalStorageDirectory(), DEFAULT_REL);
        }
        return f;
    }

    /** 某任务的目录：{root}/{subDir}，不存在则创建 */
    public static File taskDir(Context ctx, String subDir) {
        File r = root(ctx);
        File d = (subDir == null || subDir.isEmpty()) ? r : new File(r, subDir);
        // The mkdirs result is ignored here; writable() checks whether the directory is really
        // usable.
        try { if (!d.exists()) d.mkdirs(); } catch (Throwable ignored) {}
        return d;
    }

    /** 某任务的相对路径（相对 sdcard） */
    public static String relativePath(Context ctx, String subDir) {
        File r = root(ctx);
        // 优先取规范路径再剥前缀，失败时退回绝对路径
        String base = Environment.getExternalStorageDirectory().getAbsolutePath();
        String rel;
        // The storage prefix is cut off only when the path lies under it, e.g. base /storage/emulated/0
        // with root /storage/emulated/0/月明导出 gives /月明导出. A path on another volume stays absolute.
        try { String c = r.getCanonicalPath(); rel = isUnder(c, base) ? c : r.getAbsolutePath(); }
        catch (Throwable t) { rel = r.getAbsolutePath(); }
        if (isUnder(rel, base)) {
            rel = rel.substring(base.length());
            while (rel.startsWith("/")) rel = rel.substring(1);   // 剥全部前导 "/"，防双斜杠
        }
        if (subDir != null && !subDir.isEmpty()) {
            // For example, 月明导出 plus apk gives 月明导出/apk. An empty root gives just apk.
            rel = (rel.isEmpty() ? "" : rel + "/") + subDir;
        }
        return rel;
    }

    private static boolean isUnder(String path, String base) {
        return path.equals(base) || path.startsWith(base.endsWith("/") ? base : base + "/");
    }

    /** 降级目录：{app ExternalFilesDir}/月明导出/{subDir}，不存在则创建 */
    public static File fallback(Context ctx, String subDir) {
        File fb = new File(ctx.getExternalFilesDir(null), DEFAULT_REL);
        if (subDir != null && !subDir.isEmpty()) fb = new File(fb, subDir);
        try { if (!fb.exists()) fb.mkdirs(); } catch (Throwable ignored) {}
        return fb;
    }

    /** 可写目录 + 降级：选中地址写前 probe，不通过则降级到 getExternalFilesDir 并提示 */
    public static File writable(Context ctx, String subDir, Handler uiHandler, Runnable onFallback) {
        // 1) 组好尝试地址（用 taskDir 的组法，保证路径规则一致）
        File d = taskDir(ctx, subDir);
        boolean ok = false;
        try {
            if (d.exists() && d.isDirectory()) {
                // The timestamped name avoids clashing with a real file. If the name already
                // exists, createNewFile returns false and the directory counts as unwritable.
                File probe = new File(d, ".w_" + System.currentTimeMillis());
                ok = probe.createNewFile();   // 写一个空文件测试可写
                probe.delete();
            }
        } catch (Throwable ignored) {}        // 写不了直接走降级
        // Every call that falls back posts onFallback again.
        if (ok) return d;

        // 2) 失败降级到 app 私有 getExternalFilesDir
        File fb = fallback(ctx, subDir);
        // 3) 提示一次（handler 或回调为 null 就跳过）
        if (uiHandler != null && onFallback != null) uiHandler.post(onFallback);
        return fb;
    }
}
