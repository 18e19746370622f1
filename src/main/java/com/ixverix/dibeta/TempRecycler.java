/*
 * Keeps an Android app's cache and temporary folders from growing by deleting entries older than a
 * configurable age. The work runs on a background timer or a one-off thread. Each sweep walks the
 * internal and external cache, a fixed set of temporary folders under the external files
 * directory, capped history folders and temporary folders under an export directory. Entries go
 * through `consider` or `wipe`, both of which skip protected paths, leased paths and recently
 * modified files. A separate full pass ignores the age limit and runs at most once every 20 hours,
 * only while no lease is active.
 */
package com.ixverix.dibeta;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * 统一缓存/临时文件回收器。
 *
 * <p>按自动清理时间（默认 10 分钟，可调整）回收：内部/外部 {@code cache}（内部 cache 下的
 * {@code incoming} 逐项判定，{@code apk_cache} 跳过）、{@code files} 下各临时子目录、
 * {@code files} 根下 {@code apks_fallback_*}、{@code files/rebuilt} 与 {@code files/logs}
 * （仅保留最新 1 个）、{@code files/日志} 诊断 zip（仅保留最新 3 个），以及导出目录下的
 * {@code *_转码} 临时目录与 {@code 格式转换存档}。</p>
 *
 * <p>近 10 分钟内修改过的条目、被租约保护的路径，以及受保护的文件
 * （{@code share_vault} 目录及其后代、{@code apps_cache.json}、{@code *.keystore}）不回收。
 * 详见 {@link #isProtected(File)}。</p>
 *
 * <p>该回收任务采用独立后台定时器 + 租约机制，长任务可通过 {@link #lease(File,long)}
 * 登记租约获得保护。</p>
 */
public final class TempRecycler {

    // ===== 目录/后缀常量 =====
    /** 兼容转码临时工作目录后缀 */
    private static final String TRANSCODE_SUFFIX = "_转码";
    /** 转码存档目录，仅清理其残留 */
    private static final String AUDIO_ARCHIVE_DIR = "格式转换存档";
    /** 诊断日志（留存 zip，只保留最新 N 个） */
    private static final String LOG_DIR = "日志";

    // ===== 偏好键 =====
    private static final String PREF = "moonlight_prefs";
    /** 自动清理时间（毫秒）；缺省 = 使用默认 10 分钟 */
    public static final String KEY_TTL = "temp_recycle_ttl_ms";
    /** 是否启用（默认开） */
    public static final String KEY_ENABLED = "temp_recycle_enabled";
    /** 上次全量清理时间戳（毫秒），每 20 小时一次 */
    public static final String KEY_LAST_FULL = "temp_recycle_last_full_ms";

    /** 默认自动清理时间：10 分钟 */
    public static final long TTL_DEFAULT = 10L * 60L * 1000L;
    /** 近期活跃保护：近 10 分钟内修改过的文件绝不回收（防误删进行中的下载/转码） */
    public static final long FRESH_MS = 10L * 60L * 1000L;
    /** 全量深度清理间隔：20 小时 */
    public static final long FULL_INTERVAL_MS = 20L * 60L * 60L * 1000L;

    // 预设档位（毫秒）
    public static final long TTL_5M = 5L * 60L * 1000L;
    /**
     * The presets all lie inside the 5-minute to 24-hour range that `ttlMs` and `setTtlMs` clamp
     * to, so storing any of them keeps its value unchanged.
     */
    public static final long TTL_10M = 10L * 60L * 1000L;
    public static final long TTL_1H = 60L * 60L * 1000L;
    public static final long TTL_24H = 24L * 60L * 60L * 1000L;

    /**
     * One shared instance, so every caller of `get()` uses the same lease table and the same
     * timer.
     */
    private static final TempRecycler INSTANCE = new TempRecycler();

    public static TempRecycler get() { return INSTANCE; }

    /** 回收结果统计 */
    public static final class Result {
        /**
         * Counters accumulate across passes through `add`. `bytes` counts only files that were
         * actually deleted.
         */
        public long bytes;   // 释放字节数
        public int files;    // 删除文件数
        public int dirs;     // 删除目录数
        /**
         * A null argument adds nothing, so merging a missing result leaves the totals unchanged.
         */
        public void add(Result o) {
            if (o == null) return;
            bytes += o.bytes; files += o.files; dirs += o.dirs;
        }
        public String describe() {
            // Integer division truncates the byte count; for example, 2047 bytes is shown as 1 KB.
            return "释放约 " + (bytes / 1024) + " KB，文件 " + files + " 个，空目录 " + dirs + " 个";
        }
    }

    // ===== 租约：长任务进行中的绝对保护 =====
    /** path -> 到期时间戳（过期自动失效，防止任务崩溃泄漏租约导致永不回收） */
    private final ConcurrentHashMap<String, Long> leases = new ConcurrentHashMap<>();
    /** 后台定时器 */
    private ScheduledExecutorService timer;
    /**
     * Set only after scheduling succeeds, so if setup throws, a later `start` call tries again.
     */
    private volatile boolean timerStarted = false;

    private TempRecycler() {}

    /** 启动后台定时回收（应用进程存活期间持续生效） */
    public synchronized void start(final Context ctx) {
        // `synchronized` plus this flag makes repeated calls no-ops, including the ones
        // `sweepAsync` makes.
        if (timerStarted || ctx == null) return;
        // The timer task captures the application context, not whatever Context the caller passed
        // in.
        final Context app = ctx.getApplicationContext();
        try {
            timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "temp-recycler-timer");
                    // A daemon thread does not keep the process's JVM alive on its own.
                    t.setDaemon(true);
                    return t;
                }
            });
            // 启动 60 秒后首次扫描，之后每轮结束 5 分钟后再扫描一次
            timer.scheduleWithFixedDelay(new Runnable() {
                @Override public void run() {
                    // Catching everything here matters: with `scheduleWithFixedDelay`, a run that
                    // throws cancels all later runs.
                    try { sweep(app); } catch (Throwable ignored) {}
                }
            }, 60, 300, TimeUnit.SECONDS);
            timerStarted = true;
        } catch (Throwable ignored) {}
    }

    // ===== 配置 =====
    /** 当前自动清理时间（毫秒） */
    public static long ttlMs(Context ctx) {
        try {
            long v = ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .getLong(KEY_TTL, TTL_DEFAULT);
            // Out-of-range stored values are clamped on read; for example, a stored 60000 (1
            // minute) is returned as 300000.
            if (v < 5 * 60 * 1000) v = 5 * 60 * 1000;       // 下限 5 分钟
            if (v > 24 * 60 * 60 * 1000) v = 24 * 60 * 60 * 1000; // 上限 24 小时
            return v;
        } catch (Throwable e) { return TTL_DEFAULT; }
    }

    public static void setTtlMs(Context ctx, long ttlMs) {
        try {
            // 钳制到 5 分钟~24 小时范围
            long v = Math.max(5 * 60 * 1000, Math.min(24 * 60 * 60 * 1000, ttlMs));
            ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .edit().putLong(KEY_TTL, v).apply();
        } catch (Throwable ignored) {}
    }

    public static boolean enabled(Context ctx) {
        // Recycling counts as enabled when the key is absent, and also when reading preferences
        // fails.
        try { return ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getBoolean(KEY_ENABLED, true); } catch (Throwable e) { return true; }
    }

    public static void setEnabled(Context ctx, boolean on) {
        try { ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_ENABLED, on).apply(); } catch (Throwable ignored) {}
    }

    // ===== 租约 API =====
    /** 登记一个租约：path 在 timeoutMs 内被绝对保护，不会被回收 */
    public void lease(File path, long timeoutMs) {
        if (path == null) return;
        try {
            // The canonical path is the key, so different spellings of the same file match later
            // in `leased` and `release`.
            String key = path.getCanonicalPath();
            // Expiry is at least one second ahead; `timeoutMs` of 0 gives now + 1000. Leasing the
            // same path again overwrites the earlier expiry.
            leases.put(key, System.currentTimeMillis() + Math.max(1000, timeoutMs));
        } catch (Throwable ignored) {}
    }

    /** 释放一个租约（建议 finally 中调用，避免泄漏；即使忘记也会按到期自动失效） */
    public void release(File path) {
        if (path == null) return;
        // Removes the entry whether or not it has already expired.
        try { leases.remove(path.getCanonicalPath()); } catch (Throwable ignored) {}
    }

    /** 该路径本身是否被未过期的租约保护 */
    public boolean leased(File f) {
        if (f == null) return false;
        try {
            String key = f.getCanonicalPath();
            Long exp = leases.get(key);
            if (exp == null) return false;
            if (System.currentTimeMillis() < exp) return true;
            // Expired leases are dropped lazily here, at the moment a protected path is checked.
            leases.remove(key); // 已过期，自动清理
        } catch (Throwable ignored) {}
        return false;
    }

    /** 当前是否有任意未过期租约（有租约时跳过全量深度轮，绝不误伤进行中任务） */
    public boolean hasActiveLease() {
        long now = System.currentTimeMillis();
        // Only counts unexpired entries; expired ones are left in the map for `leased` to remove.
        for (Map.Entry<String, Long> e : leases.entrySet()) {
            if (e.getValue() != null && e.getValue() > now) return true;
        }
        return false;
    }

    /** 在后台线程执行一轮回收；返回是否已启动该线程 */
    public boolean sweepAsync(final Context ctx) {
        // `sweep` checks the enabled flag again, so turning it off between the two checks still
        // stops the work.
        if (ctx == null || !enabled(ctx.getApplicationContext())) return false;
        // 顺带确保后台定时器已起（幂等）
        try { start(ctx); } catch (Throwable ignored) {}
        try {
            // A new thread is started on every call, and nothing here serializes it with a sweep
            // already running on the timer thread.
            new Thread(new Runnable() { @Override public void run() {
                try { sweep(ctx.getApplicationContext()); } catch (Throwable ignored) {}
            } }, "temp-recycler").start();
            return true;
        } catch (Throwable t) { return false; }
    }

    /** 阻塞执行一轮回收：含 TTL 过期轮 + 每 20 小时一次的全量深度轮（可从后台线程调用）*/
    public boolean sweep(Context ctx) {
        if (ctx == null) return false;
        Context app = ctx.getApplicationContext();
        if (!enabled(app)) return false;
        try {
            long ttl = ttlMs(app);
            // The age-limited pass always runs first; the full pass below adds to the same
            // `Result`.
            Result r = sweepInternal(app, ttl, false);
            // 全量深度打扫：无视 TTL 回收全部缓存（仍尊重租约）
            long last = lastFull(app);
            long now = System.currentTimeMillis();
            // `lastFull` defaults to 0, so the first sweep on a new install runs the full pass
            // unless some lease is active. If a lease blocks it, the timestamp is not updated and
            // the next sweep tries again.
            if (now - last > FULL_INTERVAL_MS && !hasActiveLease()) {
                r.add(sweepInternal(app, 0, true));
                markFull(app, now);
            }
            // Logs only when something was deleted, so empty sweeps leave no entry.
            if (r.files > 0 || r.dirs > 0) {
                CrashHandler.log("ACTION", "Cache", "统一回收：释放约 " + (r.bytes / 1024) + " KB，"
                    + "文件 " + r.files + " 个，目录 " + r.dirs + " 个，TTL=" + (ttl / 60000) + " 分钟");
            }
            return true;
        } catch (Throwable e) {
            try { CrashHandler.logError("Cache", "统一回收异常", e); } catch (Throwable ig) {}
            // Returns true even after a failure; false means only a null context or recycling is
            // disabled.
            return true;
        }
    }

    /** 手动触发一轮「全量」清理：无视 TTL 回收全部缓存，仍尊重租约与必保文件 */
    public Result sweepFull(Context ctx) {
        if (ctx == null) return new Result();
        Context app = ctx.getApplicationContext();
        // Does not check the enabled flag or `hasActiveLease`. Per-path leases are still honored
        // inside `consider` and `wipe`.
        Result r = sweepInternal(app, 0, true);
        try { markFull(app, System.currentTimeMillis()); } catch (Throwable ignored) {}
        return r;
    }

    private static long lastFull(Context ctx) {
        // A missing timestamp reads as 0, which always looks more than 20 hours old.
        try { return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getLong(KEY_LAST_FULL, 0); }
        catch (Throwable e) { return 0; }
    }
    private static void markFull(Context ctx, long t) {
        try { ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putLong(KEY_LAST_FULL, t).apply(); }
        catch (Throwable ignored) {}
    }

    /** 核心一轮回收。forceWipe=true 深度轮：额外清理图片缓存并剥掉各临时目录下的空目录（仍尊重租约与保护文件）。*/
    private Result sweepInternal(Context ctx, long ttl, boolean forceWipe) {
        Result total = new Result();
        // With a ttl of 0, `cutoff` is now, so every entry not caught by the `fresh` check counts
        // as stale.
        long cutoff = System.currentTimeMillis() - ttl;
        // 近期活跃保护：进行中的下载分片 .part / 安装临时目录正在被高频写入，
        // mtime 始终很新，必须保护，防止回收器在下载/融合途中把半成品删掉。
        long fresh = System.currentTimeMillis() - FRESH_MS;

        // ===== 1) 应用内部 cache/ =====
        File cacheDir = new File(ctx.getCacheDir(), "");
        // Because `fresh` is fixed at 10 minutes, the 5-minute preset still cannot delete anything
        // younger than 10 minutes. For example, a file 7 minutes old is stale but kept as fresh.
        sweepChildren(cacheDir, cutoff, fresh, true, total);

        // ===== 2) 外部缓存 Android/data/<pkg>/cache =====
        File extCache = ctx.getExternalCacheDir();
        if (extCache != null) {
            // The external cache gets no special handling for `incoming`, `apk_cache` or
            // `apps_cache.json`.
            sweepChildren(extCache, cutoff, fresh, false, total);
        }

        // ===== 3) 应用私有外部存储 Android/data/<pkg>/files/ 下各临时子目录 =====
        File extFiles = ctx.getExternalFilesDir(null);
        if (extFiles != null) {
            // 3a) 各临时目录兜底回收
            String[] tempDirs = {
                "apks_install", "install", "installer",  // 安装临时解压产物
                "updates",                                // 更新下载包目录
                "share",                                  // 传输临时目录
                "audio_preview",                          // 预览音频
                "qrcodes",                                // 分享二维码
                "export"                                  // 导出临时目录
            };
            for (String d : tempDirs) {
                // Missing folders are skipped inside `sweepChildren`.
                sweepChildren(new File(extFiles, d), cutoff, fresh, false, total);
            }
            // 3b) apks_fallback_* 目录 → 整个删掉
            File[] roots = extFiles.listFiles();
            if (roots != null) {
                for (File f : roots) {
                    if (f.isDirectory() && f.getName().startsWith("apks_fallback_")) {
                        // Each fallback folder is judged by its own modification time and then
                        // wiped as a whole.
                        consider(f, cutoff, fresh, total);
                    }
                }
            }
            // 3c) 重构 Apk（rebuilt/ 残留版本）→ 仅保留最新 1 个，其余删除
            keepNewest(new File(extFiles, "rebuilt"), cutoff, fresh, 1, total);
            // 3d) 日志（files/logs/ 残留）→ 仅保留最新 1 个
            keepNewest(new File(extFiles, "logs"), cutoff, fresh, 1, total);
            // 3e) 诊断日志（files/日志/）→ 仅保留最新 3 个 zip
            keepNewestZip(new File(extFiles, LOG_DIR), 3, cutoff, fresh, total);
        }

        // ===== 4) 导出目录下的「格式转换存档」+ *_转码 临时残留 =====
        // 只清临时/存档，导出目录下其余内容保留不动。保护文件永不删。
        File exp = exportDir(ctx);
        // A null or non-directory export path skips this step without error.
        if (exp != null && exp.isDirectory()) {
            File[] expChildren = exp.listFiles();
            if (expChildren != null) {
                for (File f : expChildren) {
                    if (f.isDirectory()) {
                        String n = f.getName();
                        // Only directories whose name ends with the transcode suffix or equals the
                        // archive name are touched; other export content stays.
                        if (n.endsWith(TRANSCODE_SUFFIX) || n.equals(AUDIO_ARCHIVE_DIR)) {
                            consider(f, cutoff, fresh, total);
                        }
                    }
                }
            }
        }

        // ===== 5) 全量深度打扫：图片缓存 + 空目录 =====
        if (forceWipe) {
            try {
                File gl = new File(ctx.getCacheDir(), "image_manager_disk_cache");
                // Goes straight to `wipe`, so the folder's own age is not checked; only fresh or
                // leased files inside survive.
                if (gl.exists()) wipe(gl, cutoff, fresh, total);
                File glide = new File(ctx.getCacheDir(), "glide");
                if (glide.exists()) wipe(glide, cutoff, fresh, total);
            } catch (Throwable ignored) {}
            if (extFiles != null) {
                String[] tempDirs = {
                    "apks_install", "install", "installer", "updates", "share",
                    "audio_preview", "qrcodes", "export"
                };
                // Runs again on folders `sweepChildren` already pruned, catching folders emptied
                // by the wipes in this pass.
                for (String d : tempDirs) pruneEmpty(new File(extFiles, d), total);
            }
        }

        return total;
    }

    /** 导出目录：用户设置的文件路径，未设置或为 content:// 时用默认的 /sdcard/月明导出 */
    private static File exportDir(Context ctx) {
        try {
            String p = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("export_path", "");
            if (p == null || p.isEmpty() || p.startsWith("content://")) {
                return new File(Environment.getExternalStorageDirectory(), "月明导出");
            }
            return new File(p);
        } catch (Throwable e) { return null; }
    }

    /** 遍历某目录的一级子项，逐个判定是否整删 */
    private void sweepChildren(File dir, long cutoff, long fresh, boolean internalCache, Result total) {
        // Missing or non-directory targets are silently skipped, which lets callers pass fixed
        // names unchecked.
        if (dir == null || !dir.exists() || !dir.isDirectory()) return;
        File[] kids = dir.listFiles();
        if (kids == null) return;
        for (File f : kids) {
            if (isProtected(f)) continue;
            if (internalCache && f.isFile() && f.getName().equals("apps_cache.json")) continue;
            // incoming/ 子目录：不整删，进去逐项判定。保护文件永不删。
            if (internalCache && f.isDirectory() && f.getName().equals("incoming")) {
                File[] inner = f.listFiles();
                if (inner != null) {
                    for (File e : inner) { if (!isProtected(e)) consider(e, cutoff, fresh, total); }
                }
                continue;
            }
            // apk_cache/ 子目录：整个跳过，不回收
            if (internalCache && f.isDirectory() && f.getName().equals("apk_cache")) {
                // Nothing under `apk_cache` is deleted here, although `pruneEmpty` below still
                // descends into it.
                continue;
            }
            consider(f, cutoff, fresh, total);
        }
        // 整个临时目录读完后，把它内部已空的子目录也剥掉（防空目录堆积）
        pruneEmpty(dir, total);
    }

    /** 若某条目过期（或为 .part/.tmp 残留）、不在近期活跃期且未被租约保护，则递归删除 */
    private void consider(File f, long cutoff, long fresh, Result total) {
        if (f == null || !f.exists() || isProtected(f)) return;
        if (leased(f)) return; // 被租约绝对保护
        // Checks run in order: protected, leased, fresh, then stale. A fresh entry is kept even if
        // it is a `.part` or `.tmp` file.
        long lm = f.lastModified();
        boolean stale = lm < cutoff;            // 文件自身过期
        boolean isFresh = lm >= fresh;           // 文件近期活跃（绝不动）
        if (isFresh) return;                     // 近期活跃的一律保护（如进行中的 .part 下载）
        // `.part` and `.tmp` files are removed once past the fresh window even if not stale; for
        // example, with a 1-hour ttl, a `.part` file 15 minutes old is deleted.
        if (stale || f.getName().endsWith(".part") || f.getName().endsWith(".tmp")) {
            wipe(f, cutoff, fresh, total);
        }
    }

    /** 递归删除。近期活跃的文件与被租约保护的条目保留；目录清空后删除自身 */
    private void wipe(File f, long cutoff, long fresh, Result total) {
        // Inside a directory chosen for deletion, children are not checked against `cutoff`. Only
        // protected, leased or fresh files are kept.
        if (f == null || !f.exists() || isProtected(f)) return;
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids != null) {
                for (File k : kids) {
                    if (isProtected(k)) continue;
                    if (leased(k)) continue; // 被租约保护（如下载分片 .part），绝不动
                    long klm = k.lastModified();
                    // Fresh subdirectories are still entered, because only files are skipped by
                    // the age check; old files inside a recently touched folder are removed.
                    if (klm >= fresh && k.isFile()) continue; // 近期活跃的文件（下载分片/进行中临时）保护，绝不动
                    wipe(k, cutoff, fresh, total);
                }
            }
            // 空了就删目录本身
            File[] rest = f.listFiles();
            if (rest == null || rest.length == 0) {
                if (f.delete()) total.dirs++;
            }
        } else {
            // Size is read before deletion, because it cannot be read once the file is gone.
            long sz = f.length();
            if (f.delete()) { total.files++; total.bytes += sz; }
        }
    }

    /** 递归剥掉目录内已空的子目录；自身为空且不是根级目录时也删除 */
    private void pruneEmpty(File dir, Result total) {
        if (dir == null || !dir.isDirectory() || isProtected(dir)) return;
        File[] kids = dir.listFiles();
        if (kids == null) return;
        for (File k : kids) {
            // Depth-first, so inner folders are removed first and their parent can then be empty
            // on the re-list below.
            if (k.isDirectory()) pruneEmpty(k, total);
        }
        // 若整个 dir 自身也空了（且不是根级目录），删掉以减少空目录堆积
        File[] rest = dir.listFiles();
        if (rest != null && rest.length == 0) {
            // pruneEmpty checks isProtected, isRootLike and leases, not mtime. An empty
            // fresh directory can still be deleted here. Empty folders inside the
            // skipped apk_cache and the incoming folder itself are removed this way too.
            if (!isRootLike(dir) && !leased(dir) && dir.delete()) total.dirs++;
        }
    }

    /** 是否根级目录（cache、files、Android/data 本身），这类目录不删 */
    private boolean isRootLike(File dir) {
        try {
            // Canonical path, so symlinked or relative spellings are compared by their real
            // location. For example, a path ending in `/cache` returns true, `.../cache/x` returns
            // false, and `.../files/updates` falls through to false.
            String p = dir.getCanonicalPath();
            if (p.endsWith("/cache") || p.endsWith("/files")) return true;
            if (p.contains("/cache/")) return false; // 子目录可删
            if (p.endsWith("Android/data")) return true;
            return false;
        } catch (Throwable e) { return false; }
    }

    /** 按修改时间倒序，仅保留最新 keep 个子项，其余按过期条件删除 */
    private void keepNewest(File dir, long cutoff, long fresh, int keep, Result total) {
        if (dir == null || !dir.exists() || !dir.isDirectory()) return;
        File[] kids = dir.listFiles();
        // With at most `keep` entries there is nothing to trim, and the empty-folder pruning below
        // is skipped too.
        if (kids == null || kids.length <= keep) return;
        Arrays.sort(kids, new Comparator<File>() {
            @Override public int compare(File a, File b) {
                // Arguments are reversed so the newest entry sorts first.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        // Entries past the newest `keep` still go through `consider`, so an old-enough version is
        // needed before deletion; with `keep` 1 and three entries, the two older ones are
        // candidates.
        for (int i = keep; i < kids.length; i++) consider(kids[i], cutoff, fresh, total);
        // 顺带剥掉已空的子目录
        pruneEmpty(dir, total);
    }

    /** 保留最新 keep 个 日志 zip（名字以 月明导出诊断_ 开头），其余按过期条件删除 */
    private void keepNewestZip(File dir, int keep, long cutoff, long fresh, Result total) {
        if (dir == null || !dir.exists() || !dir.isDirectory()) return;
        File[] kids = dir.listFiles();
        if (kids == null) return;
        List<File> zips = new ArrayList<File>();
        for (File f : kids) {
            // Only files with this prefix and a `.zip` ending count toward the limit; anything
            // else in the folder is ignored.
            if (f.isFile() && f.getName().startsWith("月明导出诊断_") && f.getName().endsWith(".zip")) {
                zips.add(f);
            }
        }
        if (zips.size() <= keep) return;
        File[] arr = zips.toArray(new File[0]);
        Arrays.sort(arr, new Comparator<File>() {
            @Override public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        // Unlike `keepNewest`, no empty-folder pruning follows here.
        for (int i = keep; i < arr.length; i++) consider(arr[i], cutoff, fresh, total);
    }

    /** 永久保护：路径含 share_vault 的目录及其后代、apps_cache.json、*.keystore 永不回收。 */
    private static boolean isProtected(File f) {
        if (f == null) return false;
        try {
            // Uses the absolute path without resolving links, so protection depends on the path as
            // it was built.
            String p = f.getAbsolutePath();
            if (p.contains("/share_vault/") || p.endsWith("/share_vault")) return true;
            // Matches any path containing `/share_vault`, including segments that only start with
            // it, such as `/a/share_vault_old/b`.
            if (p.contains("/share_vault")) return true; // 其它含 share_vault 的位置统一保留
            String n = f.getName();
            if (n.equals("apps_cache.json")) return true;
            // Any name ending in `.keystore` is kept, wherever the file sits.
            if (n.endsWith(".keystore")) return true;
            return false;
        } catch (Throwable e) { return false; }
    }
}
