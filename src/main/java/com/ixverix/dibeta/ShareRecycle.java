/*
 * Tracks and deletes three groups of share-related files: the ShareVault directory,
 * cache/apk_cache, and several temporary share folders in the cache and external files storage.
 * scan walks every group twice through statRoots and statRec, once counting all files and once
 * counting only files older than the protection cutoff, and sums the results into a Report. clean
 * and the two autoSweep methods go through wipeRoots and wipeOne, which delete files under each
 * root but never the root itself. The cutoff is now minus keepMs, which is read from preferences
 * along with the auto switch, and sLastAutoSweep is process-wide state that throttles automatic
 * sweeps.
 */
package com.ixverix.dibeta;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 分享资源回收中心：统一接管 ShareVault 副本、apk_cache 读取缓存与分享临时中转文件的回收。
 *
 * ShareVault 里是分享时自动复制的应用安装包（保险仓）；apk_cache（cache/apk_cache）是
 * 分享预热用的安装包读取缓存。
 *
 * 本类把这些资源按“分组”建模，提供统一的：扫描占用 → 自动回收（按用户开关 +
 * 保护期）→ 手动选择清理。清理动作本身只删缓存/副本，从不影响已经分享出去的文件。
 */
public final class ShareRecycle {

    /**
     * Both the auto switch and the protection period are stored in this preferences file, always
     * opened through the application context.
     */
    private static final String PREF = "moonlight_prefs";
    /** 自动回收开关（默认开：回收的是分享中转缓存，不影响已发出去的文件）。 */
    public static final String KEY_AUTO = "share_recycle_auto";
    /** 保护时长：文件最后一次改动距今不到这么久就不自动回收（保证刚分享的不丢、QQ 读完）。 */
    public static final String KEY_KEEP_MS = "share_recycle_keep_ms";

    /**
     * Protection periods in milliseconds. keepMs and setKeepMs clamp any value into the KEEP_6H to
     * KEEP_7D range, and keepLabel maps values onto these four steps.
     */
    public static final long KEEP_6H = 6L * 3600_000L;
    public static final long KEEP_1D = 24L * 3600_000L;
    public static final long KEEP_3D = 3L * 24L * 3600_000L;
    public static final long KEEP_7D = 7L * 24L * 3600_000L;
    public static final long KEEP_DEFAULT = KEEP_1D;

    /**
     * Group keys; clean compares each Group.key against the strings in its keys set.
     */
    public static final String G_VAULT = "vault";
    public static final String G_APKCACHE = "apkcache";
    public static final String G_TEMP = "temp";

    /** 自动回收节流：进程内两次自动回收之间至少间隔这么久，避免频繁扫描。 */
    public static final long AUTO_SWEEP_INTERVAL_MS = 30L * 60_000L; // 30 分钟
    /**
     * Time of the last automatic sweep in this process. It is volatile so every thread sees the
     * latest write, and its initial 0 lets the first autoSweep run at once.
     */
    private static volatile long sLastAutoSweep = 0L;

    private ShareRecycle() {
    }

    // ---------- 开关 / 保护期 ----------

    public static boolean autoEnabled(Context c) {
        // Any failure while reading falls back to auto recycling on, the same as the getBoolean
        // default.
        try {
            return c.getApplicationContext()
                    .getSharedPreferences(PREF, Context.MODE_PRIVATE)
                    .getBoolean(KEY_AUTO, true);
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * apply() writes asynchronously, and failures are swallowed so toggling the setting never
     * throws.
     */
    public static void setAuto(Context c, boolean on) {
        try {
            c.getApplicationContext()
                    .getSharedPreferences(PREF, Context.MODE_PRIVATE)
                    .edit().putBoolean(KEY_AUTO, on).apply();
        } catch (Throwable ignore) {
        }
    }

    /**
     * Returns the stored period after clamping: a stored 1 hour becomes 6 hours and 10 days
     * becomes 7 days. On failure it returns the 1 day default.
     */
    public static long keepMs(Context c) {
        try {
            long v = c.getApplicationContext()
                    .getSharedPreferences(PREF, Context.MODE_PRIVATE)
                    .getLong(KEY_KEEP_MS, KEEP_DEFAULT);
            // 限制在 6 小时到 7 天之间，避免误删刚发的文件。
            if (v < KEEP_6H) v = KEEP_6H;
            if (v > KEEP_7D) v = KEEP_7D;
            return v;
        } catch (Throwable t) {
            return KEEP_DEFAULT;
        }
    }

    /**
     * Clamps before storing, so the saved value already lies inside the range keepMs enforces on
     * read.
     */
    public static void setKeepMs(Context c, long ms) {
        long v = ms;
        if (v < KEEP_6H) v = KEEP_6H;
        if (v > KEEP_7D) v = KEEP_7D;
        try {
            c.getApplicationContext()
                    .getSharedPreferences(PREF, Context.MODE_PRIVATE)
                    .edit().putLong(KEY_KEEP_MS, v).apply();
        } catch (Throwable ignore) {
        }
    }

    /**
     * Rounds up to the next step: 12 hours gives "1 天", 2 days gives "3 天", and anything above 3
     * days gives "7 天".
     */
    public static String keepLabel(long ms) {
        if (ms <= KEEP_6H) return "6 小时";
        if (ms <= KEEP_1D) return "1 天";
        if (ms <= KEEP_3D) return "3 天";
        return "7 天";
    }

    // ---------- 各组参与清理的目录集合 ----------

    private static File[] vaultRoots(Context c) {
        return new File[]{ShareVault.dir(c.getApplicationContext())};
    }

    private static File[] apkCacheRoots(Context c) {
        Context a = c.getApplicationContext();
        return new File[]{new File(a.getCacheDir(), "apk_cache")};
    }

    /**
     * Three cache subfolders are always included. The two external folders are added only when
     * getExternalFilesDir returns non-null, which it can fail to do when external storage is
     * unavailable.
     */
    private static File[] tempRoots(Context c) {
        Context a = c.getApplicationContext();
        List<File> l = new ArrayList<>();
        l.add(new File(a.getCacheDir(), "share"));
        l.add(new File(a.getCacheDir(), "share_tmp"));
        l.add(new File(a.getCacheDir(), "incoming"));
        File ext = a.getExternalFilesDir(null);
        if (ext != null) {
            l.add(new File(ext, "share"));
            l.add(new File(ext, "qrcodes"));
        }
        return l.toArray(new File[0]);
    }

    /**
     * Builds fresh Group objects on each call, so counters filled by one scan never carry over
     * into the next scan or into clean.
     */
    private static Group[] defGroups(Context c) {
        return new Group[]{
                new Group(G_VAULT, "分享出去的安装包（保险仓副本）",
                        "每次分享到 QQ 等都会复制一份安装包进来，一个几百 MB，累积起来就是几个 G。"
                                + "这些是软件自动生成的副本，不是你手动导出的成品；清掉不影响已经发出去的文件。",
                        vaultRoots(c)),
                new Group(G_APKCACHE, "分享预热 / 读取缓存",
                        "为了分享秒发，软件会缓存应用安装包的读取副本（上限可达 4GB）。"
                                + "属于纯缓存，随时可清，下次会自动重建。",
                        apkCacheRoots(c)),
                new Group(G_TEMP, "分享 / 安装临时中转",
                        "分享、安装、二维码等过程中产生的临时文件。清掉不影响任何成品。",
                        tempRoots(c)),
        };
    }

    // ---------- 扫描 ----------

    public static final class Group {
        public final String key;
        public final String name;
        public final String desc;
        public final File[] roots;
        /**
         * bytes, files and reclaimableBytes are filled in only by scan; they stay zero on groups
         * that clean builds for deleting.
         */
        public long bytes;
        public int files;
        /** 距今超过保护期、可被自动回收的字节。 */
        public long reclaimableBytes;

        Group(String key, String name, String desc, File... roots) {
            this.key = key;
            this.name = name;
            this.desc = desc;
            this.roots = roots;
        }
    }

    public static final class Report {
        public long totalBytes;
        public int totalFiles;
        public long reclaimableBytes;
        public final List<Group> groups = new ArrayList<>();
        public boolean sharingActive;
        public long keepMs;
    }

    /**
     * The protection period is read once, so the totals and reclaimable figures of every group
     * share one cutoff. If ShareVault.active throws, sharingActive stays false.
     */
    public static Report scan(Context c) {
        Context a = c.getApplicationContext();
        Report r = new Report();
        r.keepMs = keepMs(a);
        try {
            r.sharingActive = ShareVault.active(a);
        } catch (Throwable ignore) {
        }
        final long now = System.currentTimeMillis();
        final long protectCutoff = now - r.keepMs;
        for (Group g : defGroups(a)) {
            long[] tot = statRoots(g.roots, 0, false);        // 全量
            // With a 1 day period, a file changed 3 hours ago counts toward bytes but not toward
            // reclaimableBytes.
            long[] rec = statRoots(g.roots, protectCutoff, true); // 仅过保护期的可回收
            g.bytes = tot[0];
            // The long file count is narrowed to int here.
            g.files = (int) tot[1];
            g.reclaimableBytes = rec[0];
            r.groups.add(g);
            r.totalBytes += g.bytes;
            r.totalFiles += g.files;
            r.reclaimableBytes += g.reclaimableBytes;
        }
        return r;
    }

    /** 统计目录集合内所有文件字节/个数；onlyOldBeyond=true 时只统计 lastModified<protectCutoff 的。 */
    private static long[] statRoots(File[] roots, long protectCutoff, boolean onlyOldBeyond) {
        long bytes = 0, files = 0;
        if (roots == null) return new long[]{0, 0};
        // 去重（避免多个根有重叠路径时被二次计入）：记录规范路径
        Set<String> seen = new HashSet<>();
        // If canonical resolution throws, the absolute path becomes the dedupe key instead.
        for (File root : roots) {
            if (root == null || !root.exists()) continue;
            String key;
            try {
                key = root.getCanonicalPath();
            } catch (Throwable t) {
                key = root.getAbsolutePath();
            }
            if (seen.contains(key)) continue;
            seen.add(key);
            long[] s = statRec(root, protectCutoff, onlyOldBeyond);
            bytes += s[0];
            files += s[1];
        }
        return new long[]{bytes, files};
    }

    /**
     * Recurses depth-first. Directories add only their files' sizes and counts, and a directory
     * whose listFiles returns null counts as empty.
     */
    private static long[] statRec(File f, long protectCutoff, boolean onlyOldBeyond) {
        if (f == null || !f.exists()) return new long[]{0, 0};
        if (f.isDirectory()) {
            long b = 0, cnt = 0;
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids) {
                long[] s = statRec(k, protectCutoff, onlyOldBeyond);
                b += s[0];
                cnt += s[1];
            }
            return new long[]{b, cnt};
        }
        // A file modified exactly at the cutoff is still treated as protected, because the
        // comparison uses >=.
        if (onlyOldBeyond && f.lastModified() >= protectCutoff) return new long[]{0, 0};
        return new long[]{f.length(), 1};
    }

    // ---------- 清理 ----------

    public static final class Result {
        public long freedBytes;
        public int freedFiles;
        public String note = "";
    }

    /**
     * 手动清理：keys 为要清的组键集合（空/null 表示全部）。
     * recentProtect=true 时保留“最后改动距今未过保护期”的文件（不影响刚分享）；
     * false 则全量删除所选组。
     */
    public static Result clean(Context c, Set<String> keys, boolean recentProtect) {
        Context a = c.getApplicationContext();
        Result r = new Result();
        // The cutoff is computed even when recentProtect is false; wipeOne then ignores it.
        long protectCutoff = System.currentTimeMillis() - keepMs(a);
        List<String> doneGroups = new ArrayList<>();
        for (Group g : defGroups(a)) {
            // A null or empty keys set selects every group, and unknown keys simply match nothing.
            if (keys != null && !keys.isEmpty() && !keys.contains(g.key)) continue;
            wipeRoots(g.roots, protectCutoff, recentProtect, r);
            // A group's name is listed in the note whether or not anything was freed in it.
            doneGroups.add(g.name);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("已清 ");
        for (int i = 0; i < doneGroups.size(); i++) {
            if (i > 0) sb.append("、");
            sb.append(doneGroups.get(i));
        }
        // For example, freeing 1536 bytes across two files appends "释放 1.5 KB（2 个文件）".
        sb.append("，释放 ").append(human(r.freedBytes)).append("（").append(r.freedFiles).append(" 个文件）");
        if (recentProtect) {
            sb.append("。刚分享、还在保护期内的文件已保留，分享不受影响。");
        } else {
            sb.append("。已按你的确认清掉全部副本，正在进行的分享可能需要重新选择文件。");
        }
        r.note = sb.toString();
        return r;
    }

    /** 自动回收（带节流）：用户开关 + 各组只删过保护期的文件。 */
    public static Result autoSweep(Context c) {
        long now = System.currentTimeMillis();
        // Inside the 30 minute window this returns an empty Result with zero freed and an empty
        // note.
        if (now - sLastAutoSweep < AUTO_SWEEP_INTERVAL_MS) return new Result();
        return autoSweepNow(c);
    }

    /** 自动回收（强制，不节流）。 */
    public static Result autoSweepNow(Context c) {
        // The timestamp is set before the switch check, so a sweep skipped because auto recycling
        // is off still restarts the 30 minute throttle.
        sLastAutoSweep = System.currentTimeMillis();
        if (!autoEnabled(c)) return new Result();
        // Automatic sweeps cover all groups and always keep files that are still inside the
        // protection period.
        Result r = clean(c, null, true);
        if (r.freedBytes > 0) {
            try {
                // Logs only when something was freed; the integer division rounds down, so 1.9 MB
                // is logged as 1 MB.
                CrashHandler.log("ACTION", "ShareRecycle", "自动回收分享安装包/读取缓存：释放 "
                        + (r.freedBytes / (1024 * 1024)) + " MB，" + r.freedFiles + " 个文件");
            } catch (Throwable ignore) {
            }
        }
        return r;
    }

    /** 清某组每个根下的所有文件（重叠的根只清一次）。 */
    private static void wipeRoots(File[] roots, long protectCutoff, boolean recentProtect, Result r) {
        if (roots == null) return;
        Set<String> seen = new HashSet<>();
        for (File root : roots) {
            if (root == null || !root.exists()) continue;
            String key;
            try {
                key = root.getCanonicalPath();
            } catch (Throwable t) {
                key = root.getAbsolutePath();
            }
            if (seen.contains(key)) continue;
            seen.add(key);
            // Only the root's children go to wipeOne, so the root directory itself is never
            // deleted. A root that cannot be listed is skipped.
            File[] kids = root.listFiles();
            if (kids == null) continue;
            for (File k : kids) wipeOne(k, protectCutoff, recentProtect, r, true);
        }
    }

    /** @param top true=根下直接子项，遇目录则清掉其内容（不删目录本身，保留缓存结构） */
    private static void wipeOne(File f, long protectCutoff, boolean recentProtect, Result r, boolean top) {
        if (f == null || !f.exists()) return;
        // Children are processed first, so a directory is already emptied by the time its own
        // delete runs.
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids) wipeOne(k, protectCutoff, recentProtect, r, false);
            // File.delete fails on a non-empty directory, so a nested folder that still holds
            // protected files stays in place. Top-level directories are always kept.
            if (!top) try {
                f.delete();
            } catch (Throwable ignore) {
            }
            return;
        }
        if (recentProtect && f.lastModified() >= protectCutoff) return; // 保护刚分享的
        // The length is read before deleting and counted only when delete returns true, so
        // freedBytes reflects only files that were actually removed.
        long len = f.length();
        boolean ok = false;
        try {
            ok = f.delete();
        } catch (Throwable ignore) {
        }
        if (ok) {
            r.freedBytes += len;
            r.freedFiles += 1;
        }
    }

    /**
     * Uses binary units: 1536 gives "1.5 KB" and 5 GiB gives "5.00 GB"; zero and negative values
     * give "0 B".
     */
    public static String human(long b) {
        if (b <= 0) return "0 B";
        if (b < 1024) return b + " B";
        if (b < 1024 * 1024) return String.format("%.1f KB", b / 1024.0);
        if (b < 1024L * 1024 * 1024) return String.format("%.1f MB", b / (1024.0 * 1024));
        return String.format("%.2f GB", b / (1024.0 * 1024 * 1024));
    }

    /** 固定的诊断说明文案。 */
    public static String diagnosis() {
        // Returns fixed text that does not depend on device state or on any scan.
        return "之前清不掉的几个 G，其实是软件为了「分享稳定」自动复制的安装包副本"
                + "（files/share_vault）和分享预热读取缓存（apk_cache，上限可达 4GB）。"
                + "上一版为了保证 QQ 能异步读取，把这两处设成路径级硬保护，所有缓存清理都刻意绕开"
                + " —— 所以你把每个缓存都点一遍也清不掉。而且旧自动回收要求「全局不在分享活跃期」，"
                + "频繁分享会让它几乎永不触发，于是「分享出去的安装包没被自动回收」。"
                + "现在这一套新逻辑改成按每个文件自己的时间判断：刚分享、QQ 可能还在读的天然保留，"
                + "过期的历史副本自动回收；你也可以随时手动勾选或直接一键全清。";
    }
}
