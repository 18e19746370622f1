/*
 * Deletes the app's cache, transit, transcoding, image-cache and log files in two modes: a silent
 * boot pass that mostly removes only stale items, and a deep pass that reports progress to a
 * callback and returns per-category totals. Each instance owns one Result and a deletedFiles
 * counter; every cleanup step sums the bytes returned by the shared helpers, adds them to the
 * Result under a category, then resets deletedFiles so the next step counts from zero. The helpers
 * route each single delete through deleteFile, which skips share_vault paths, counts successes and
 * sleeps briefly every BATCH deletions. The deletion loops mostly check timeout() against
 * startedAt, which both static entry points set before running any step. calcClearableBytes only
 * measures sizes and deletes nothing.
 */
package com.ixverix.dibeta;

import android.content.Context;
import android.os.Environment;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 缓存管理器。
 *
 * 整条清理链带硬超时 {@link #MAX_DURATION_MS}，到点即安全中断；每删除 {@link #BATCH} 个文件短暂让出一次 CPU；
 * 清理中的异常不向上抛，外层 try/catch 统一兜底。
 *
 * 清理：内部缓存、代码缓存、外部缓存、外部中转、音频转码中间产物、Glide 缓存、日志、临时文件。
 * ★ 不碰 share_vault。
 */
public final class CacheManager {

    /** 整条清理链硬超时（毫秒）。到点即返回，避免线程长时间卡住 */
    private static final long MAX_DURATION_MS = 90_000L;
    /** 每删多少个文件让出一次 CPU */
    private static final int BATCH = 40;
    /** 每次让步的休眠时长（毫秒） */
    private static final long YIELD_MS = 6L;
    /** 「最近修改」新鲜度阈值 */
    private static final long FRESH_MS = 10 * 60 * 1000L;
    /** 诊断包目录至少保留的最新份数 */
    private static final int KEEP_DIAG_ZIP = 3;

    private static final String TAG = "CacheManager";
    private final Context ctx;
    private final Progress cb;

    public interface Progress { void onProgress(int percent, String stage, long bytesFreed); }

    /** 计算各处可清理体积（只估算） */
    public static long calcClearableBytes(Context ctx) {
        // The whole estimate sits in one try, so any exception turns the result into 0. Sizes are
        // summed without applying the freshness or keep-newest rules the cleaners use.
        try {
            long total = 0;
            Context c = ctx.getApplicationContext();
            File ext = c.getExternalFilesDir(null);
            total += dirSize(c.getCacheDir(), false);
            File ec = c.getExternalCacheDir();
            if (ec != null) total += dirSize(ec, true);
            if (ext != null) {
                // Names that do not exist add 0, because dirSize returns 0 for a missing
                // directory.
                String[] transit = {"apks_install", "install", "installer", "updates",
                        "rebuilt", "share", "qrcodes", "audio_preview", "export"};
                for (String d : transit) total += dirSize(new File(ext, d), true);
                File[] fb = ext.listFiles();
                // listFiles returns null for an unreadable or non-directory path, hence the guard.
                if (fb != null) for (File f : fb)
                    if (f.isDirectory() && f.getName().startsWith("apks_fallback_"))
                        total += dirSize(f, true);
            }
            // 导出中间产物
            File export = exportRoot(c);
            if (export != null) {
                File[] subs = export.listFiles();
                if (subs != null) for (File s : subs)
                    if (s.isDirectory() && (s.getName().endsWith("_转码")
                            || s.getName().equals("格式转换存档")))
                        total += dirSize(s, true);
            }
            // publicLogDir returns null if reading external storage throws.
            File pub = publicLogDir();
            if (pub != null) {
                File[] logs = pub.listFiles();
                if (logs != null) for (File f : logs)
                    if (f.isFile() && f.getName().startsWith("moonlight_log_")
                            && f.getName().endsWith(".txt"))
                        total += f.length();
            }
            return total;
        } catch (Exception e) { return 0; }
    }

    /**
     * Accumulates totals across steps. The LinkedHashMap keeps categories in the order steps first
     * reported them.
     */
    public static class Result {
        public long bytesFreed = 0;
        public int filesDeleted = 0;
        public final Map<String, Long> byCategory = new LinkedHashMap<>();
        public final List<String> notes = new ArrayList<>();
        public void add(String cat, long bytes, int files) {
            // Repeated categories are summed, not overwritten: an earlier 1024 bytes plus
            // add("历史日志", 2048, 3) gives 3072, and filesDeleted grows by 3.
            byCategory.put(cat, (byCategory.containsKey(cat) ? byCategory.get(cat) : 0L) + bytes);
            bytesFreed += bytes;
            filesDeleted += files;
        }
    }

    private final Result result = new Result();

    private CacheManager(Context c, Progress cb) {
        // Only the application context is stored, not the one passed in.
        this.ctx = c.getApplicationContext();
        this.cb = cb;
    }

    /**
     * 启动期静默清理（有硬超时保护）：
     * <p> 覆盖范围：内部缓存 / 外部中转（过期规则）/ 音频转码中间产物 / 图片缓存(Glide) / 历史日志(含手机根目录遗留日志)。
     */
    public static void cleanupOnBoot(Context c) {
        try {
            // With a null callback, report() returns at once, so the boot pass is silent.
            CacheManager cm = new CacheManager(c.getApplicationContext(), null);
            // Must be set before any step: left at 0, the current time minus 0 would exceed
            // MAX_DURATION_MS and every timeout() check would stop work at once.
            cm.startedAt = System.currentTimeMillis();
            cm.cleanLegacyPublicLogs();   // 手机根目录遗留日志
            cm.cleanInternalCacheOnBoot(); // 顶层只删残留临时文件，子目录按规则清理
            cm.cleanExternalTransit(false);   // 过期规则，保留最近修改的文件
            cm.cleanExportIntermediate(); // 残留转码产物（过期规则）
            cm.cleanGlideDiskCache();     // 图片磁盘缓存
            cm.cleanLogs(false);          // 内部历史日志
            // Integer division truncates, so 5000 bytes is logged as 4 KB.
            CrashHandler.log("ACTION", "Cache", "启动残留清理完成，释放约 " + (cm.result.bytesFreed / 1024) + " KB，" + cm.result.filesDeleted + " 个文件");
        } catch (Throwable t) {
            CrashHandler.logError("Cache", "cleanupOnBoot 失败", t);
        }
    }

    /**
     * Runs the full eight-step chain synchronously on the calling thread and returns what was
     * freed.
     */
    public static Result deepClean(Context c, Progress cb) {
        try {
            CacheManager cm = new CacheManager(c, cb);
            cm.startedAt = System.currentTimeMillis();
            cm.run();
            return cm.result;
        } catch (Throwable t) {
            CrashHandler.logError("Cache", "deepClean 异常", t);
            Result r = new Result();
            r.notes.add("清理过程中发生异常（已安全中断）：" + t.getMessage());
            return r;
        }
    }

    // ★ 整条链路的起始时间，配合 timeout 做硬超时
    private long startedAt = 0L;

    private void run() {
        // Eight steps, each followed by report(), which converts step/total into a percentage.
        int total = 8; int step = 0;
        long totalEst = Math.max(1, calcClearableBytes(ctx));

        cleanInternalCacheDeep(); step++;     // 内部缓存深度清理
        report(step, total, "内部缓存", totalEst);

        // keepDir=true empties the code cache directory but leaves the directory itself.
        long code = wipeQuiet(ctx.getCodeCacheDir(), true);   // 清空代码缓存目录内容
        // wipeQuiet increments deletedFiles through deleteFile, so the counter is read here and
        // then zeroed for the next category.
        result.add("代码缓存", code, deletedFiles); deletedFiles = 0;
        step++; report(step, total, "代码缓存", totalEst);

        File ecache = ctx.getExternalCacheDir();
        if (ecache != null) {
            long v = wipeQuiet(ecache, true);
            result.add("外部缓存", v, deletedFiles); deletedFiles = 0;
        }
        step++; report(step, total, "外部缓存", totalEst);

        cleanExternalTransit(true); step++;   // 深度清理：外部中转目录全部清空
        report(step, total, "安装与下载中转", totalEst);

        cleanExportIntermediate(); step++;    // 音频转码中间产物
        report(step, total, "音频转码中间产物", totalEst);

        cleanGlideDiskCache(); step++;    // Glide 磁盘缓存
        report(step, total, "图片缓存", totalEst);

        // Both calls add to the "历史日志" category, so their bytes merge into one entry.
        cleanLogs(true); cleanLegacyPublicLogs(); step++;  // 历史日志（含遗留根目录）
        report(step, total, "历史日志", totalEst);

        cleanMiscTemp(); step++;       // 其它临时文件
        report(step, total, "其它临时文件", totalEst);

        CrashHandler.log("ACTION", "Cache", "彻底清理完成：释放约 " + (result.bytesFreed / 1024 / 1024) + " MB，" + result.filesDeleted + " 个文件");
        // Only this call sends 100; report() caps at 99, so the callback sees 100 once, after
        // every step.
        if (cb != null) cb.onProgress(100, "完成", result.bytesFreed);
    }

    /**
     * 启动期内部缓存清理：
     *  - 顶层文件只删残留临时文件（compress_/batch_/enc_/installer_/pcm_/saf_/temp_ 前缀，
     *    .zip/.apks/.tmp/.part 后缀）；
     *  - incoming / audio_preview / share / share_tmp / diag_bundle 子目录只删过期子项；
     *  - 其余子目录清空内容，保留目录本身。
     */
    private void cleanInternalCacheOnBoot() {
        File root = ctx.getCacheDir();
        File[] kids = root.listFiles();
        if (kids == null) return;
        long freed = 0;
        for (File f : kids) {
            // On timeout the remaining children are skipped, but what was freed so far is still
            // recorded below.
            if (timeout()) break;
            String name = f.getName();
            // apps_cache.json 保留
            if (f.isFile() && name.equals("apps_cache.json")) continue;
            if (f.isDirectory()) {
                // 这些子目录只删过期子项；其余子目录清空内容但保留目录
                boolean isClearDir =
                        name.equals("incoming") || name.equals("audio_preview")
                        || name.equals("share")       || name.equals("share_tmp")
                        || name.equals("diag_bundle");
                // Stale-only directories keep anything modified within FRESH_MS; other directories
                // lose all their contents.
                freed += isClearDir
                        ? wipeStaleChildren(f, name)
                        : wipeQuiet(f, true);
            } else {
                // 顶层仅删残留临时文件
                String lower = name.toLowerCase();
                if (lower.startsWith("compress_") || lower.startsWith("batch_")
                        || lower.startsWith("enc_") || lower.startsWith("installer_")
                        || lower.startsWith("pcm_") || lower.startsWith("saf_")
                        || lower.startsWith("temp_")
                        || lower.endsWith(".zip") || lower.endsWith(".apks")
                        || lower.endsWith(".tmp") || lower.endsWith(".part")) {
                    freed += deleteFile(f);
                }
            }
        }
        result.add("内部缓存", freed, deletedFiles); deletedFiles = 0;
    }

    /** 深度清理（内部缓存）：除 apps_cache.json 外顶层文件全删；指定子目录只删过期子项，其余子目录清空内容 */
    private void cleanInternalCacheDeep() {
        File root = ctx.getCacheDir();
        File[] kids = root.listFiles();
        if (kids == null) return;
        long freed = 0;
        for (File f : kids) {
            if (timeout()) break;          // 硬超时熔断
            String name = f.getName();
            // apps_cache.json 保留
            if (f.isFile() && name.equals("apps_cache.json")) continue;
            if (f.isDirectory()) {
                // 这些子目录只删过期子项；其余子目录清空内容但保留目录
                boolean isClearDir =
                        name.equals("incoming")  || name.equals("audio_preview")
                        || name.equals("share")     || name.equals("share_tmp")
                        || name.equals("diag_bundle");
                freed += isClearDir
                        ? wipeStaleChildren(f, name)
                        : wipeQuiet(f, true);
            } else {
                freed += deleteFile(f);
            }
        }
        result.add("内部缓存", freed, deletedFiles); deletedFiles = 0;
    }

    /**
     * 外部中转文件清理。
     * @param isDeep  深度清理传 true：清空各中转子目录（install/updates/share 等）；
     *                启动期传 false：按过期规则 wipeStaleChildren 保留最近修改的文件。
     */
    private void cleanExternalTransit(boolean isDeep) {
        File ext = ctx.getExternalFilesDir(null);
        if (ext == null) return;

        // 安装中转 / 下载中转 / 分享中转
        String[] dirs = {"install", "installer", "updates", "share", "qrcodes", "export", "audio_preview"};
        for (String d : dirs) {
            if (timeout()) break;
            File dir = new File(ext, d);
            // A missing directory is skipped entirely, so it gets no byCategory entry rather than
            // a zero.
            if (!dir.exists()) continue;
            long v = isDeep
                    ? wipeQuiet(dir, true)                    // 清空，不删目录
                    : wipeStaleChildren(dir, "中转/" + d);   // 启动期：只删过期子项
            result.add("中转/" + d, v, deletedFiles); deletedFiles = 0;
        }
        // 重建包只保留最新一份
        File rebuiltRoot = new File(ext, "rebuilt");
        // Runs in both modes: with three children under rebuilt, the two oldest by lastModified
        // are removed.
        long rebuilt = wipeKeepNewest(rebuiltRoot, 1);
        result.add("重建包(rebuilt)", rebuilt, deletedFiles); deletedFiles = 0;
        // 分包安装中转只删过期子项
        File apksRoot = new File(ext, "apks_install");
        // apks_install is always cleaned by age only, even in deep mode.
        long apks = wipeStaleChildren(apksRoot, "apks_install");
        result.add("分包安装中转", apks, deletedFiles); deletedFiles = 0;
        // 过期的 apks_fallback_* 临时目录也清掉
        File[] roots = ext.listFiles();
        if (roots != null) {
            long fb = 0;
            for (File d : roots) {
                if (timeout()) break;
                // A fallback directory is emptied only when its own lastModified is older than
                // FRESH_MS; the directory itself stays.
                if (d.isDirectory() && d.getName().startsWith("apks_fallback_") && !isFresh(d)) {
                    fb += wipeQuiet(d, true);
                }
            }
            // A second add to "分包安装中转" merges with the apks_install total above.
            result.add("分包安装中转", fb, deletedFiles); deletedFiles = 0;
        }
    }

    /**
     * 清理「导出目录」根下残留的音频转码中间产物：
     * 「*_转码」目录与「格式转换存档」目录，最近修改过的跳过。
     */
    private void cleanExportIntermediate() {
        File root = exportRoot(ctx);
        if (root == null) return;
        File[] subs = root.listFiles();
        if (subs == null) return;
        long freed = 0;
        for (File d : subs) {
            if (timeout()) break;   // 硬超时熔断
            if (!d.isDirectory()) continue;
            String name = d.getName();
            // Only directories whose names end in "_转码" or equal "格式转换存档" count as intermediates;
            // everything else under the export root is left alone.
            boolean isIntermediate = name.endsWith("_转码")
                    || name.equals("格式转换存档");
            if (!isIntermediate) continue;
            if (isFresh(d)) continue;   // 最近修改过的保留
            freed += wipeQuiet(d, true);
        }
        result.add("音频转码中间产物", freed, deletedFiles); deletedFiles = 0;
    }

    /** 清理 Glide 磁盘缓存：先逐文件清空 cacheDir 下的缓存子目录，再调用 Glide.clearDiskCache() */
    private void cleanGlideDiskCache() {
        long freed = 0;
        try {
            File cacheRoot = ctx.getCacheDir();
            // Glide 默认磁盘缓存子目录名
            String[] glideDirs = {"image_manager_disk_cache", "glide"};
            for (String gd : glideDirs) {
                File dir = new File(cacheRoot, gd);
                // Only this manual wipe is counted in freed; whatever Glide's own clear removes
                // afterwards is not measured.
                if (dir.exists()) freed += wipeQuiet(dir, true);
            }
            // Glide requires clearDiskCache to run off the main thread and throws otherwise; the
            // catch below still records the bytes the manual wipe freed.
            Glide.get(ctx).clearDiskCache();
            result.add("图片缓存", freed, deletedFiles); deletedFiles = 0;
        } catch (Throwable ignored) {
            // 失败时仍记录已删除的部分
            result.add("图片缓存", freed, deletedFiles); deletedFiles = 0;
        }
    }

    /**
     * 历史日志清理。
     * @param deepClean true=同时删除 crash_last.log（深度清理用）
     */
    private void cleanLogs(boolean deepClean) {
        File logsDir = CrashHandler.getLogsDir(ctx);
        long freed = 0;

        File exportDir = new File(logsDir, "export");
        // Keeps the five newest entries of the export log directory by lastModified.
        if (exportDir.exists()) freed += wipeKeepNewest(exportDir, 5);

        File crash = new File(logsDir, "crash_last.log");
        if (deepClean && crash.exists()) freed += deleteFile(crash);
        // 顶层按名单清理：runtime.N.log 与 moonlight_log_*.txt
        File[] kids = logsDir.listFiles();
        if (kids != null) {
            for (File f : kids) {
                String n = f.getName();
                // The regex needs a numeric middle part: "runtime.3.log" matches, "runtime.log"
                // does not.
                if (n.matches("runtime\\.\\d+\\.log")) freed += deleteFile(f);
                if (n.startsWith("moonlight_log_") && n.endsWith(".txt")) freed += deleteFile(f);
            }
        }
        // 诊断包 zip 只保留最新几份
        File extDir = ctx.getExternalFilesDir(null);
        if (extDir != null) {
            File diag = new File(extDir, "日志");
            if (diag.exists()) {
                File[] zips = diag.listFiles((d, n) -> n.startsWith("月明导出诊断_") && n.endsWith(".zip"));
                // Nothing is deleted until there are more than KEEP_DIAG_ZIP matching zips.
                if (zips != null && zips.length > KEEP_DIAG_ZIP) {
                    // Sorted newest first, so indices from KEEP_DIAG_ZIP onward are the oldest;
                    // with five zips, the two oldest go.
                    Arrays.sort(zips, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
                    for (int i = KEEP_DIAG_ZIP; i < zips.length; i++) freed += deleteFile(zips[i]);
                }
            }
        }
        result.add("历史日志", freed, deletedFiles); deletedFiles = 0;
    }

    /**
     * 清理旧版遗留在手机根目录 /月明导出/日志收集/ 下的 moonlight_log_*.txt。
     */
    private void cleanLegacyPublicLogs() {
        File dir = publicLogDir();
        if (dir == null) return;
        File[] kids = dir.listFiles();
        if (kids == null) return;
        long freed = 0;
        for (File f : kids) {
            if (timeout()) break;   // 硬超时熔断
            if (!f.isFile()) continue;
            String n = f.getName();
            if (!n.startsWith("moonlight_log_") || !n.endsWith(".txt")) continue;
            freed += deleteFile(f);
        }
        result.add("历史日志", freed, deletedFiles); deletedFiles = 0;
        // Runs after this pass even when the loop above stopped on timeout.
        CrashHandler.purgeLegacyPublicLogs(ctx);
    }

    /**
     * Deep-only step that empties both audio_preview directories with no freshness check, unlike
     * the boot pass.
     */
    private void cleanMiscTemp() {
        // 清空内部与外部的 audio_preview 目录
        long freed = 0;
        File cacheAudio = new File(ctx.getCacheDir(), "audio_preview");
        if (cacheAudio.exists()) freed += wipeQuiet(cacheAudio, true);
        File extRoot = ctx.getExternalFilesDir(null);
        if (extRoot != null) {
            File extAudio = new File(extRoot, "audio_preview");
            if (extAudio.exists()) freed += wipeQuiet(extAudio, true);
        }
        result.add("试听/分享临时", freed, deletedFiles); deletedFiles = 0;
    }

    // ━━━━━━━━━━━━━━━━━━━━━━━━━━━━ 清理工具（安全删除）━━━━━━━━━━━━━━━━━━━━━━━━━━━━

    private int deletedFiles = 0;
    /** 累计删除数，达到 BATCH 的倍数时让出一次 CPU */
    private int processed = 0;

    /** 清理一个文件或目录；keepDir=true 时不删除目录本身。任意小失败不中断。★硬超时护栏 */
    private long wipeQuiet(File dir, boolean keepDir) {
        // Recurses depth-first: children are wiped with keepDir=false, so nested directories are
        // deleted after their contents. If timeout interrupts the loop, the directory is still
        // non-empty, its delete fails and deleteFile falls back to deleteOnExit.
        if (dir == null || !dir.exists()) return 0;
        long freed = 0;
        if (dir.isDirectory()) {
            File[] kids = dir.listFiles();
            if (kids != null) {
                for (File f : kids) {
                    if (timeout()) break;
                    freed += wipeQuiet(f, false);
                }
            }
            // Deleting a directory counts toward deletedFiles but adds 0 bytes, since deleteFile
            // measures only files.
            if (!keepDir) freed += deleteFile(dir);
        } else {
            freed += deleteFile(dir);
        }
        return freed;
    }

    /**
     * 仅清理「过期」的子项，保留最近 FRESH_MS 内修改过的子项；
     * 用于避免误删正在下载/解压的文件。
     */
    private long wipeStaleChildren(File dir, String label) {
        // Freshness is judged from each child's own lastModified, not from files nested below it;
        // a stale child is removed in full.
        if (dir == null || !dir.exists()) return 0;
        long freed = 0;
        File[] kids = dir.listFiles();
        if (kids == null) return 0;
        for (File f : kids) {
            if (timeout()) break;        // ★ 硬超时：到点直接返回
            if (isFresh(f)) continue;
            freed += wipeQuiet(f, false);
        }
        return freed;
    }

    /** 只保留最新 keep 个子目录/文件，修剪旧的 */
    private long wipeKeepNewest(File dir, int keep) {
        if (dir == null || !dir.exists()) return 0;
        File[] kids = dir.listFiles();
        // With keep or fewer children there is nothing to prune.
        if (kids == null || kids.length <= keep) return 0;
        Arrays.sort(kids, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        long freed = 0;
        for (int i = keep; i < kids.length; i++) {
            if (timeout()) break;   // 超时直接截断
            freed += wipeQuiet(kids[i], false);
        }
        return freed;
    }

    /** 判定是否「分享保险箱」路径：不属于缓存，不加入任何清理范围。 */
    private static boolean isProtectedShareVault(File f) {
        if (f == null) return false;
        try {
            String p = f.getAbsolutePath();
            // Matches a whole path segment: ".../share_vault/a.txt" is protected,
            // ".../share_vault_old" is not. Because deleteFile checks this, wipeQuiet still
            // descends into share_vault but deletes nothing there.
            return p.contains("/share_vault/") || p.endsWith("/share_vault");
        } catch (Throwable ignored) { return false; }
    }

    /** 单文件安全删除：失败不中断，改为标记退出时删除。
     *  ★ 每删除 BATCH 个文件短暂休眠一次，让出 CPU。
     *  ★ share_vault 保持不删。 */
    private long deleteFile(File f) {
        if (f == null || !f.exists()) return 0;
        // 分享保险箱不是缓存，不碰它
        if (isProtectedShareVault(f)) return 0;
        // The length is read before deleting, since a deleted file reports 0.
        long len = f.isFile() ? f.length() : 0;
        boolean deleted = false;
        try { deleted = f.delete(); } catch (Exception ignored) {}
        if (deleted) {
            deletedFiles++;
            processed++;
            // With BATCH 40, the 40th, 80th and later successful deletes each sleep YIELD_MS;
            // processed is never reset, so the count spans the whole run.
            if (processed % BATCH == 0) sleepBriefly();
            return len;
        }
        // 删不了则标记退出时删除，本轮不重试（保持非阻塞）
        try { f.deleteOnExit(); } catch (Exception ignored) {}
        return 0;
    }

    /** 短暂休眠，让出 CPU */
    private void sleepBriefly() {
        // Restores the interrupt flag so callers can still observe the interruption.
        try { Thread.sleep(YIELD_MS); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
    }

    /** ★ 是否已超过整条链的硬超时 */
    private boolean timeout() {
        // Strictly greater than MAX_DURATION_MS, measured from startedAt.
        return (System.currentTimeMillis() - startedAt) > MAX_DURATION_MS;
    }

    private boolean isFresh(File f) {
        // A child modified five minutes ago gives 300000 < 600000 and is fresh; a missing file is
        // never fresh.
        return f != null && f.exists() && System.currentTimeMillis() - f.lastModified() < FRESH_MS;
    }

    private void report(int step, int total, String stage, long totalEst) {
        if (cb == null) return;
        // Step 3 of 8 gives 300 / 8 = 37; step 8 gives 100, capped to 99 so only run()'s final
        // call reports completion.
        int pct = (int) Math.min(99, step * 100L / total);
        cb.onProgress(pct, stage, result.bytesFreed);
    }

    private static long dirSize(File d, boolean countFiles) {
        if (d == null || !d.exists()) return 0;
        long s = 0;
        File[] kids = d.listFiles();
        if (kids == null) return 0;
        // Sums file lengths recursively; directories contribute only their contents.
        for (File f : kids) s += f.isDirectory() ? dirSize(f, countFiles) : f.length();
        return s;
    }

    /** 旧版公开日志目录（/月明导出/日志收集），仅用于清理遗留 */
    private static File publicLogDir() {
        try {
            return new File(Environment.getExternalStorageDirectory(),
                    "月明导出" + File.separator + "日志收集");
        } catch (Exception e) { return null; }
    }

    /** 导出根目录（未设置或为 content:// 时回退默认公开目录） */
    private static File exportRoot(Context ctx) {
        String path;
        // Any preference read failure falls back to an empty path and then to the default
        // directory.
        try { path = ctx.getSharedPreferences("moonlight_prefs", Context.MODE_PRIVATE).getString("export_path", ""); }
        catch (Exception e) { path = ""; }
        if (path == null || path.isEmpty() || path.startsWith("content://")) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/月明导出";
        }
        File f = new File(path);
        return f.exists() && f.isDirectory() ? f : f;
    }
}
