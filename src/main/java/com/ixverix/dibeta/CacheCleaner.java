/*
 * Deletes cached and temporary files from the app's cache, external cache, external files
 * directory and the configured export folder, through three public entry points. clearAudioCache
 * removes audio previews, clearAllTemp empties caches and totals the bytes freed, and
 * sweepStaleTransit removes only entries older than a cutoff while keeping a few newest logs and
 * archives. They share recursive helpers: clearDir and clearDirCount delete files but keep
 * directories, while deleteTree removes whole entries. clearDir, deleteTree and sweepChildren skip
 * any path under a share_vault directory, and both full and stale cleaning keep apps_cache.json
 * and the incoming directory in the cache root.
 */
package com.ixverix.dibeta;

import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * 缓存清理工具类
 * 负责处理应用临时文件、音频缓存以及特定后缀的转码文件
 */
public class CacheCleaner {
    private static final String AUDIO_CACHE_DIR = "audio_preview";
    /**
     * Export subfolders are matched against these two constants: the archive folder by exact name,
     * transcode folders by any name ending in the suffix.
     */
    private static final String AUDIO_ARCHIVE_DIR = "格式转换存档";
    private static final String TRANSCODE_SUFFIX = "_转码";

    // 常见的音频文件后缀列表
    private static final String[] AUDIO_EXTS = {
        ".mp3", ".ogg", ".wav", ".m4a", ".aac", ".flac", ".opus", ".mid", ".midi", ".imy", ".rtttl", ".rtx", ".amr",
        ".awb", ".3gp", ".mka", ".oga", ".spx", ".xmf", ".mxmf", ".wma"
    };

    /**
     * 清理音频预览缓存
     * 涵盖位置：
     * 1. 内部缓存目录 (cacheDir/audio_preview)
     * 2. 外部缓存目录 (externalCache/audio_preview)
     * 3. 顶层缓存目录零碎文件 (cacheDir/*.mp3等)
     */
    public static void clearAudioCache(Context context) {
        try {
            // 1. 清理特定目录
            clearDir(new File(context.getCacheDir(), AUDIO_CACHE_DIR));

            // 2. 清理外部缓存目录 (如果非空)
            java.io.File externalCache = context.getExternalCacheDir();
            if (externalCache != null) {
                clearDir(new File(externalCache, AUDIO_CACHE_DIR));
            }

            // 3. 清理根目录零碎文件
            File[] files = context.getCacheDir().listFiles();
            // listFiles returns null when the cache path is not a readable directory, so the
            // loose-file pass is then skipped.
            if (files != null) {
                for (File f : files) {
                    if (f.isFile()) {
                        // Lowercasing makes the match case-insensitive, so "Song.MP3" becomes
                        // "song.mp3" and matches ".mp3"; only top-level files are checked, not
                        // subdirectories.
                        String name = f.getName().toLowerCase();
                        for (String ext : AUDIO_EXTS) {
                            if (name.endsWith(ext)) {
                                f.delete();
                                // Stops after the first matching extension so a file is deleted at
                                // most once.
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure aborts the remaining steps and is only logged; callers get no error.
            Log.e("CacheCleaner", "清理音频缓存失败", e);
        }
    }

    /**
     * 全面清理所有缓存数据
     */
    public static void clearAllTemp(Context context) {
        long start = System.currentTimeMillis();
        // Running byte total, increased only for files whose delete succeeded.
        long[] sizeFreed = {0};
        try {
            // 1. 清理内部缓存 (保留 apps_cache.json 与 incoming 目录)
            File cacheDir = context.getCacheDir();
            File[] files = cacheDir.listFiles();
            if (files != null) {
                for (File f : files) {
                    String name = f.getName();
                    // These two cache entries survive a full clean; every other top-level entry is
                    // emptied or deleted.
                    if (name.equals("apps_cache.json")) continue; 
                    if (f.isDirectory() && name.equals("incoming")) continue;

                    if (f.isDirectory()) {
                        sizeFreed[0] += clearDirCount(f);
                    } else {
                        // Length is read before deleting because a deleted file reports zero
                        // length.
                        long s = f.length();
                        if (f.delete()) sizeFreed[0] += s;
                    }
                }
            }

            // 2. 清理外部缓存
            java.io.File externalCache = context.getExternalCacheDir();
            if (externalCache != null) {
                // The external cache has no exclusions; all its files are removed and its
                // directories kept.
                sizeFreed[0] += clearDirCount(externalCache);
            }

            // 3. 清理用户选定的导出路径下的转码/存档目录
            android.content.SharedPreferences sp = context.getSharedPreferences("moonlight_prefs", Context.MODE_PRIVATE);
            String exportPath = sp.getString("export_path", "");
            if (exportPath == null || exportPath.isEmpty() || exportPath.startsWith("content://")) {
                exportPath = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/月明导出";
            }
            File exportDir = new File(exportPath);
            if (exportDir.exists() && exportDir.isDirectory()) {
                File[] exportFiles = exportDir.listFiles();
                if (exportFiles != null) {
                    for (File f : exportFiles) {
                        if (f.isDirectory()) {
                            String name = f.getName();
                            // Only the matching folders' files are removed; the folders themselves
                            // and other exported items stay.
                            if (name.endsWith(TRANSCODE_SUFFIX) || name.equals(AUDIO_ARCHIVE_DIR)) {
                                sizeFreed[0] += clearDirCount(f);
                            }
                        }
                    }
                }
            }

            // Integer division rounds down, so 1500 freed bytes are logged as 1 KB.
            CrashHandler.log("ACTION", "Cache", "全面清理完成，释放约 " + (sizeFreed[0]/1024) + " KB，耗时 " + (System.currentTimeMillis() - start) + "ms");
        } catch (Exception e) {
            CrashHandler.logError("Cache", "全面清理缓存失败", e);
        }
    }

    // 递归删除目录下的文件（保留目录本身），返回释放的字节数
    private static long clearDirCount(File dir) {
        // Recursively deletes files and returns the sum of lengths of those deleted; every
        // directory, including nested ones, is left in place.
        long total = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) total += clearDirCount(f);
                else {
                    long s = f.length();
                    if (f.delete()) total += s;
                }
            }
        }
        return total;
    }

    /**
     * 清理陈旧的中转临时文件
     * 物理删除那些早于给定时长的临时文件
     * @param context 用于访问沙盒目录
     * @param maxAgeMillis 仅清理早于该毫秒数的文件
     */
    public static void sweepStaleTransit(Context context, long maxAgeMillis) {
        try {
            // Entries with lastModified before the cutoff count as stale: with now at 10,000,000
            // and maxAgeMillis 3,600,000, the cutoff is 6,400,000. Only the internal cache root is
            // swept with the flag that protects apps_cache.json and incoming.
            long cutoff = System.currentTimeMillis() - maxAgeMillis;
            // 1) 内部缓存：榨取所有遗留的零碎文件
            sweepChildren(context.getCacheDir(), cutoff, true);
            java.io.File externalCache = context.getExternalCacheDir();
            if (externalCache != null) {
                sweepChildren(externalCache, cutoff, false);
            }
            java.io.File externalFiles = context.getExternalFilesDir(null);
            if (externalFiles != null) {
                // Each named subdirectory is swept one level deep; missing ones are ignored by
                // sweepChildren.
                sweepChildren(new File(externalFiles, "apks_install"), cutoff, false);
                sweepChildren(new File(externalFiles, "install"), cutoff, false);
                sweepChildren(new File(externalFiles, "installer"), cutoff, false);
                sweepChildren(new File(externalFiles, "updates"), cutoff, false);
                sweepChildren(new File(externalFiles, "share"), cutoff, false);
                sweepChildren(new File(externalFiles, "audio_preview"), cutoff, false);
                sweepChildren(new File(externalFiles, "qrcodes"), cutoff, false);
                sweepChildren(new File(externalFiles, "export"), cutoff, false);

                File[] appFilesEntries = externalFiles.listFiles();
                if (appFilesEntries != null) {
                    for (File entry : appFilesEntries) {
                        // Age is judged by the fallback directory's own timestamp, and a stale one
                        // is removed with all contents.
                        if (entry.isDirectory() && entry.getName().startsWith("apks_fallback_") && entry.lastModified() < cutoff) {
                            deleteTree(entry);
                        }
                    }
                }
                // The newest entry in each of these folders is kept even if stale; older ones are
                // deleted only past the cutoff.
                keepNewestThenSweep(new File(externalFiles, "rebuilt"), cutoff);
                keepNewestThenSweep(new File(externalFiles, "logs"), cutoff);
                // Keeps the three newest diagnostic zips regardless of age.
                keepNewestZip(new File(externalFiles, "日志"), 3);
            }
            CrashHandler.purgeLegacyPublicLogs(context);

            // Image cache folders are emptied unconditionally, not by age; the inner catch lets
            // the export sweep still run if this fails.
            try {
                File imageManagerCache = new File(context.getCacheDir(), "image_manager_disk_cache");
                if (imageManagerCache.exists()) {
                    clearDir(imageManagerCache);
                }
                File glideCache = new File(context.getCacheDir(), "glide");
                if (glideCache.exists()) {
                    clearDir(glideCache);
                }
            } catch (Exception ignored) {
            }

            // 2) Also scan the USER-CONFIGURED export path (may be on external storage)
            android.content.SharedPreferences sp = context.getSharedPreferences("moonlight_prefs", Context.MODE_PRIVATE);
            String exportPath = sp.getString("export_path", "");
            if (exportPath == null || exportPath.isEmpty() || exportPath.startsWith("content://")) {
                exportPath = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/月明导出";
            }
            File exportDir = new File(exportPath);
            if (exportDir.exists() && exportDir.isDirectory()) {
                File[] exportFiles = exportDir.listFiles();
                if (exportFiles != null) {
                    for (File f : exportFiles) {
                        if (f.isDirectory()) {
                            String name = f.getName();
                            // Staleness is judged by the folder's timestamp, but once selected
                            // clearDir removes all its files regardless of their own age and keeps
                            // the folder.
                            if ((name.endsWith(TRANSCODE_SUFFIX) || name.equals(AUDIO_ARCHIVE_DIR))
                                && f.lastModified() < cutoff) {
                                clearDir(f);
                            }
                        }
                    }
                }
            }

            CrashHandler.log("ACTION", "Cache", "陈旧中转清理完成 minAge=" + maxAgeMillis + "ms");
        } catch (Exception e) {
            CrashHandler.logError("Cache", "sweepStaleTransit failed", e);
        }
    }

    /**
     * 榨取父目录下所有早于 cutoff 的子项（文件直接删除，目录清空后删除）
     */
    private static void sweepChildren(File dir, long cutoff, boolean isCacheRoot) {
        // Missing or null directories are a no-op, so callers can pass paths that may not exist.
        if (dir == null || !dir.exists()) return;
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File c : children) {
            // Vault paths are skipped before any other rule applies.
            if (isProtectedShareVault(c)) continue;
            // Protection: never delete apps_cache.json
            if (isCacheRoot && c.isFile() && c.getName().equals("apps_cache.json")) continue;
            // The incoming directory itself is kept; only its stale direct children are deleted.
            if (isCacheRoot && c.isDirectory() && c.getName().equals("incoming")) {
                File[] incomingChildren = c.listFiles();
                if (incomingChildren != null) {
                    for (File ic : incomingChildren) {
                        if (ic.lastModified() < cutoff) {
                            deleteTree(ic);
                        }
                    }
                }
                continue;
            }
            // A directory's age here is its own lastModified, not that of files inside it.
            if (c.lastModified() < cutoff) {
                if (c.isDirectory()) deleteTree(c);
                else c.delete();
            }
        }
    }

    /**
     * Deletes all but the keep newest diagnostic zips; with five matches and keep 3, the two
     * oldest go.
     */
    private static void keepNewestZip(File dir, int keep) {
        if (dir == null || !dir.exists()) return;
        File[] files = dir.listFiles((d, name) -> name.startsWith("月明导出诊断_") && name.endsWith(".zip"));
        if (files == null || files.length <= keep) return;
        // Sorts newest first, so indices from keep onward are the oldest.
        java.util.Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (int i = keep; i < files.length; i++) {
            if (files[i].isFile()) files[i].delete();
        }
    }

    /**
     * Index 0 after the descending sort is the newest entry and is never deleted; with one entry
     * or none nothing happens.
     */
    private static void keepNewestThenSweep(File dir, long cutoff) {
        if (dir == null || !dir.exists()) return;
        File[] files = dir.listFiles();
        if (files == null || files.length <= 1) return;
        java.util.Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (int i = 1; i < files.length; i++) {
            File f = files[i];
            if (f.lastModified() < cutoff) {
                deleteTree(f);
            }
        }
    }

    /**
     * Deletes children before the parent because a non-empty directory cannot be deleted. A vault
     * found inside leaves its parent non-empty, so the parent's delete fails and stays.
     */
    private static void deleteTree(File f) {
        if (isProtectedShareVault(f)) return;
        File[] kids = f.isDirectory() ? f.listFiles() : null;
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    private static boolean isProtectedShareVault(File file) {
        if (file == null) return false;
        try {
            String p = file.getAbsolutePath();
            // "/x/share_vault" and "/x/share_vault/a" match, but "/x/share_vault2" matches neither
            // test.
            return p.contains("/share_vault/") || p.endsWith("/share_vault");
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Deletes files recursively but keeps every directory, and skips vault paths at each level.
     */
    private static void clearDir(File dir) {
        if (dir == null || !dir.exists()) return;
        if (isProtectedShareVault(dir)) return;
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (isProtectedShareVault(f)) continue;
            if (f.isDirectory()) clearDir(f);
            else f.delete();
        }
    }
}
