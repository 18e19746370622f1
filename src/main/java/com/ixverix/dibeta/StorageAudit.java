/*
 * Sizes up the app's storage by grouping its directories into categories (clear directly, keep by
 * default, protected) and deletes the categories that are chosen. scan builds one Item per
 * category from the Context directories, measures each through dirStat and statRec, subtracts the
 * share vault from the app data, then totals the bytes per kind into a Snapshot. clean runs scan,
 * empties the selected items through wipe and wipeOne, and calls the CrashHandler and ShareVault
 * housekeeping. It then scans again and copies each item's freed amounts and note onto the fresh
 * snapshot by key.
 */
package com.ixverix.dibeta;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 存储分层管家：按分类统计应用占用，并按分类清理。
 * 分类：
 *  ① 可直接清（K_CLEARABLE）：内部缓存、代码缓存、外部缓存、网页缓存、图片缓存、安装 / 转码 / 试听临时文件、历史日志。
 *  ② 默认不清（K_KEEP）：你导出的成品，以及账号 / 消息 / 设置数据；只有明确要求时才清。
 *  ③ 保护（K_PROTECTED）：分享保险仓，这里从不清理，只在专项入口处理。
 */
public final class StorageAudit {

    /** 一项存储占用分类：key 可标识，kind 决定「可直接清 / 默认不清 / 保护」。 */
    public static final class Item {
        public final String key, name, desc;
        public final int kind;            // K_CLEARABLE 可直接清 / K_KEEP 默认不清 / K_PROTECTED 保护
        public final File[] roots;        // 该项名下的目录/文件
        /**
         * For the app_data item this is reduced by the share vault's size after measuring, so it
         * can be smaller than the sum of its roots.
         */
        public long bytes;                // 全部占用
        public long clearableBytes;       // 可直接清的部分（仅 K_CLEARABLE 项等于 bytes）
        /**
         * The number of regular files found by dirStat; directories are not counted, and unlike
         * bytes it is not reduced for the share vault.
         */
        public int files;
        /** 清理后填充：本次清理释放的字节 */
        public long freedBytes;
        public int freedFiles;
        public String note;               // 清理结果说明（如「已释放 …」「未选择」）
        /** 排除名单：各根目录顶层下这些名字的子目录不计入统计 */
        public String[] excludeNames;

        /** 是否会真正被一键清理覆盖 */
        public boolean safe() { return kind == K_CLEARABLE; }
        /**
         * Roots may be missing on disk, and dirStat and wipe skip any that are null or missing, so
         * an item can legitimately measure 0.
         */
        Item(String key, String name, String desc, int kind, File... roots) {
            this.key = key; this.name = name; this.desc = desc; this.kind = kind; this.roots = roots;
        }
    }

    /**
     * Snapshot totals use a switch whose default branch puts any kind other than 0 or 1 into
     * protectedBytes.
     */
    public static final int K_CLEARABLE = 0;
    public static final int K_KEEP = 1;
    public static final int K_PROTECTED = 2;

    /** 一次完整的扫描/清理快照 */
    public static final class Snapshot {
        /**
         * scan relies on insertion order: it sets excludeNames through the last element right
         * after adding an item, and clean matches items across two scans by key.
         */
        public final List<Item> items = new ArrayList<>();
        /** 应用总占用（字节） */
        public long totalBytes;
        /** 一键清理覆盖的部分（临时缓存，可直接清） */
        public long clearableBytes;
        /** 默认不清的部分（导出的成品、应用数据） */
        public long keepBytes;
        /** 保护项占用 */
        public long protectedBytes;
        /** 最近一次清理实际释放（字节），由 {@link StorageAudit#clean} 填充 */
        public long freedBytes;
        public int freedFiles;
    }

    private StorageAudit() {}

    /** 扫一遍所有分类并填好各 bytes（只读、不改动）。 */
    public static Snapshot scan(Context context) {
        Context ctx = context.getApplicationContext();
        Snapshot s = new Snapshot();
        // The parent of the files directory is the app's data root; the legacy WebView folder and
        // the databases, shared_prefs and files folders are resolved against it.
        File dataDir = ctx.getFilesDir().getParentFile(); // /data/user/0/<pkg>
        File cache = ctx.getCacheDir();
        File codeCache = ctx.getCodeCacheDir();
        // Both external directories can be null when external storage is unavailable, so every
        // item built from them is guarded and then left out.
        File extFiles = ctx.getExternalFilesDir(null);
        File extCache = ctx.getExternalCacheDir();
        File pubExports = publicExportDir(ctx);

        // ===== 可直接清：运行时临时缓存 =====
        // cache 下由其它分类单独统计的子目录在这里排除，避免重复计算。
        String[] excludeTransfer = {"WebView", "org.chromium.android_webview", "image_manager_disk_cache", "glide", "audio_preview", "media"};
        s.items.add(new Item("internal_cache", "应用内部缓存", "运行时临时文件（试听、压缩、分包暂存等），删了会自动重建，最安全。", K_CLEARABLE, cache));
        // The item just added is internal_cache; each of these names is measured by the webview,
        // image_cache or media_temp item instead, so skipping them avoids counting the same bytes
        // twice.
        s.items.get(s.items.size() - 1).excludeNames = excludeTransfer;
        s.items.add(new Item("code_cache", "代码缓存", "系统为 ART/渲染生成的代码缓存，删了会自动重建。", K_CLEARABLE, codeCache));
        if (extCache != null) s.items.add(new Item("external_cache", "外部缓存", "外部存储上的缓存分区，系统「清除缓存」清的就是这块。", K_CLEARABLE, extCache));

        // ===== 可直接清（缓存）：内置网页缓存 —— cache 下的 WebView 目录，以及数据目录下的 app_webview（或 app_webview_apk）=====
        File dataRoot = dataDir;
        // Returns app_webview if it exists, otherwise app_webview_apk if that exists, otherwise
        // the missing app_webview path, which is then measured as 0.
        File webviewLegacy = firstExisting(
                new File(dataRoot, "app_webview"),
                new File(dataRoot, "app_webview_apk"));
        s.items.add(new Item("webview", "网页缓存", "内置浏览器/网页后台留下的缓存（app_webview、WebView、缓存图片等）。",
                K_CLEARABLE, new File(cache, "WebView"), new File(cache, "org.chromium.android_webview"), webviewLegacy));
        // Glide 图片缓存也在 cache 下面，已从内部缓存项里排除，不重复算
        s.items.add(new Item("image_cache", "图片缓存", "Glide 图片磁盘缓存（应用图标、封面、二维码），删了会重新下载。",
                K_CLEARABLE, new File(cache, "image_manager_disk_cache"), new File(cache, "glide")));

        // ===== 可直接清（临时）：安装 / 转码 / 试听 临时 =====
        // 常见临时目录 + 外部 files 下按名字匹配的临时子目录
        List<File> mediaTempRoots = new ArrayList<>();
        // addIf keeps only existing paths, so media_temp is added only when at least one of these
        // folders is present.
        addIf(mediaTempRoots, new File(cache, "audio_preview"));
        addIf(mediaTempRoots, new File(cache, "media"));
        if (extFiles != null) {
            // 固定名字的临时目录
            String[] named = {"audio_preview", "export", "share", "qrcodes", "install", "installer", "updates", "rebuilt"};
            for (String n : named) addIf(mediaTempRoots, new File(extFiles, n));
            // files 下的 apks_fallback_* 、*_转码 与「格式转换存档」目录
            File[] kids = extFiles.listFiles();
            if (kids != null) {
                for (File k : kids) {
                    // Only direct children of the external files directory are checked, for
                    // example a folder named apks_fallback_3 or one ending in _转码.
                    if (k.isDirectory() && (k.getName().startsWith("apks_fallback_") || k.getName().endsWith("_转码") || k.getName().equals("格式转换存档"))) {
                        addIf(mediaTempRoots, k);
                    }
                }
            }
            addIf(mediaTempRoots, new File(extFiles, "video_edit"));
        }
        if (!mediaTempRoots.isEmpty()) s.items.add(new Item("media_temp", "安装 / 转码 / 试听临时",
                "安装包中转、音频转码中间产物、试听缓存、二维码、重建包等中间文件。",
                K_CLEARABLE, mediaTempRoots.toArray(new File[0])));

        // ===== 可直接清（日志）：历史日志 =====
        List<File> logRoots = new ArrayList<>();
        // 日志目录下的 export 子目录
        try {
            // Any failure while resolving the logs directory is swallowed, leaving the item to be
            // built from the remaining log folders.
            File logsRoot = CrashHandler.getLogsDir(ctx);
            addIf(logRoots, new File(logsRoot, "export"));
        } catch (Throwable ignore) {}
        // 外部/files/日志 也一并清理
        if (extFiles != null) addIf(logRoots, new File(extFiles, "日志"));
        // 公开导出目录里的「日志收集」也算历史日志
        File pubLogAuto = new File(Environment.getExternalStorageDirectory(), "月明导出/日志收集");
        addIf(logRoots, pubLogAuto);
        if (!logRoots.isEmpty()) s.items.add(new Item("logs", "历史日志", "旧版本每几秒自动写的时间戳日志、崩溃日志、手动导出的旧日志包（历史最大泄漏源）。",
                K_CLEARABLE, logRoots.toArray(new File[0])));

        // ===== 默认不清：导出的安装包 / 压缩 / 转码好的音视频 =====
        List<File> expRoots = new ArrayList<>();
        addIf(expRoots, pubExports);
        if (extFiles != null) addIf(expRoots, new File(extFiles, "导出"));
        if (!expRoots.isEmpty()) s.items.add(new Item("user_exports", "我导出的成品",
                "你导出的安装包 / 压缩包 / 转换好的音视频 / 备份文件。这是你的劳动成果，默认不删。",
                K_KEEP, expRoots.toArray(new File[0])));
        // When the public log folder exists directly inside the export folder, it is excluded from
        // user_exports so that it counts only under logs. With a custom export_path the parent no
        // longer matches and the condition is false.
        if (!expRoots.isEmpty() && logRoots.contains(pubLogAuto) && pubLogAuto.getParentFile().equals(pubExports))
            s.items.get(s.items.size() - 1).excludeNames = new String[]{"日志收集"};
        // ===== 默认不清：账号 / 消息 / 设置 / 凭证 —— 只有明确要求清理「不清项」时才会动 =====
        List<File> protRoots = new ArrayList<>();
        if (dataRoot != null) {
            addIf(protRoots, new File(dataRoot, "databases"));
            addIf(protRoots, new File(dataRoot, "shared_prefs"));
            addIf(protRoots, new File(dataRoot, "files"));
        }
        // Always added, even with no existing roots, in which case it measures 0.
        s.items.add(new Item("app_data", "账号 / 消息 / 设置数据",
                "登录态、云端账号、消息记录、门禁凭证、所有设置。清掉等于「清除数据」，需要重新登录与设置。",
                K_KEEP, protRoots.toArray(new File[0])));
        // ===== 保护：分享保险仓 =====
        // 一键清理不动它；由 {@link ShareVault} 的专项清理入口处理
        s.items.add(new Item("share_vault", "分享保险仓（专项清理）",
                "已分享出去的安装包副本。为保证「一键清理临时缓存」不误删正在分享的文件，本分类清理仍不碰它；请到上方「分享安装包 / 读取缓存」专项卡片里手动清掉或设置自动回收。",
                K_PROTECTED, ShareVault.dir(ctx)));

        // ===== 统计每段大小 =====
        long sharedVaultBytes = 0;
        for (Item it : s.items) {
            // Deduplication in dirStat works only within one item's roots; overlap between
            // different items is prevented only by the excludeNames lists.
            long[] v = dirStat(it.roots, it.excludeNames);
            it.bytes = v[0]; it.files = (int) v[1];
            // 只有可一键清的项才计入 clearable
            it.clearableBytes = (it.kind == K_CLEARABLE) ? it.bytes : 0;
            if (it.key.equals("share_vault")) sharedVaultBytes = it.bytes;
        }
        // 从应用数据里扣掉分享保险仓的字节，避免重复计算
        for (Item it : s.items) {
            // The vault's size is subtracted only when app_data is at least that large, so the
            // value never goes negative. For example 500 MB minus a 300 MB vault gives 200 MB,
            // while 100 MB stays 100 MB.
            if (it.key.equals("app_data") && it.bytes >= sharedVaultBytes) it.bytes -= sharedVaultBytes;
        }
        // 按分类累加进全局汇总
        for (Item it : s.items) {
            // The totals are summed after that subtraction, so totalBytes equals clearableBytes
            // plus keepBytes plus protectedBytes.
            s.totalBytes += it.bytes;
            switch (it.kind) {
                case K_CLEARABLE: s.clearableBytes += it.bytes; break;
                case K_KEEP: s.keepBytes += it.bytes; break;
                default: s.protectedBytes += it.bytes; break;
            }
        }
        return s;
    }

    /** 执行清理：只清可直接清的项（或用户手选项）；返回清理后的最新快照（含各项释放量）。 */
    public static Snapshot clean(Context context, boolean includeKept, String onlyKey) {
        // Starting from a fresh scan means the roots reflect what is on disk now, not an earlier
        // snapshot held by the caller.
        Snapshot s = scan(context);
        long freedTotal = 0; int freedFilesTotal = 0;
        for (Item it : s.items) {
            if (it.kind == K_PROTECTED) { it.note = "已保护，未清理（分享稳定）"; continue; }
            // With onlyKey set, only that item is cleaned, and a K_KEEP item only when includeKept
            // is true; for example clean(ctx, false, "app_data") marks it 未选择. Without onlyKey,
            // every clearable item is cleaned, plus every K_KEEP item when includeKept is true.
            boolean toClean = (onlyKey != null) ? (it.key.equals(onlyKey) && (it.kind == K_CLEARABLE || includeKept)) : (it.kind == K_CLEARABLE || (includeKept && it.kind == K_KEEP));
            if (!toClean) { it.note = "未选择"; continue; }
            // Passing excludeNames keeps internal_cache from deleting subfolders owned by other
            // items; those are emptied only when their own item is selected.
            long[] freed = wipe(it.roots, it.key, it.excludeNames);
            freedTotal += freed[0]; freedFilesTotal += freed[1];
            it.freedBytes = freed[0]; it.freedFiles = (int) freed[1];
            it.note = "已释放 " + human(freed[0]) + "（" + freed[1] + " 个文件）";
        }
        // 顺带清理旧版公开目录里的日志，并整理分享保险仓
        try { CrashHandler.purgeLegacyPublicLogs(context.getApplicationContext()); } catch (Throwable ignored) {}
        try { ShareVault.sweep(context.getApplicationContext()); } catch (Throwable ignored) {}
        // 重扫给出清理后的最终数字
        Snapshot after = scan(context);
        after.freedBytes = freedTotal; after.freedFiles = freedFilesTotal;
        for (Item it : after.items) {
            for (Item old : s.items) {
                if (it.key.equals(old.key)) { it.freedBytes = old.freedBytes; it.freedFiles = old.freedFiles; it.note = old.note; break; }
            }
        }
        return after;
    }

    /** 清掉多目录里除排除名单子目录外的所有项（文件直接删、目录递归删整棵）；返回 [字节, 文件数]。 */
    private static long[] wipe(File[] roots, String groupKey, String[] excludeNames) {
        long bytes = 0; int files = 0;
        if (roots == null) return new long[]{0, 0};
        for (File root : roots) {
            if (root == null || !root.exists()) continue;
            // 只删根目录下的「直接孩子」，根目录本身保留
            File[] kids = root.listFiles();
            if (kids == null) continue;
            for (File k : kids) {
                if (excludeNames != null && k.isDirectory() && java.util.Arrays.asList(excludeNames).contains(k.getName())) continue;
                long[] r = wipeOne(k, /*keepRoot*/ false);
                bytes += r[0]; files += r[1];
            }
        }
        return new long[]{bytes, files};
    }

    /** 删除单个文件或整棵目录；返回 [删掉的字节数, 删掉的文件数]。 */
    private static long[] wipeOne(File f, boolean keepRoot) {
        if (f == null || !f.exists()) return new long[]{0, 0};
        // 即使混进可删名单的目录，分享保险仓里的文件也绝不删除
        if (isProtectedVault(f)) return new long[]{0, 0};
        // apps_cache.json 不在这里删除
        if (f.isFile() && f.getName().equals("apps_cache.json")) return new long[]{0, 0};
        long bytes = 0; int files = 0;
        if (f.isDirectory()) {
            File[] sub = f.listFiles();
            if (sub != null) for (File s : sub) { long[] r = wipeOne(s, false); bytes += r[0]; files += r[1]; }
            // The directory's result is ignored and adds no bytes; only files actually deleted
            // beneath it are counted.
            try { f.delete(); } catch (Throwable ignored) {}
        } else {
            // The size is read before deleting, because it can no longer be read from a deleted
            // file, and it is counted only if delete returns true.
            long sz = f.length();
            boolean del = false;
            try { del = f.delete(); } catch (Throwable ignored) {}
            if (del) { bytes += sz; files += 1; }
        }
        return new long[]{bytes, files};
    }

    /** 判断文件是否属于分享保险仓（share_vault）。 */
    private static boolean isProtectedVault(File f) {
        if (f == null) return false;
        try {
            String p = f.getAbsolutePath();
            // Matches share_vault as a whole path segment, as in /x/share_vault/a.apk or
            // /x/share_vault, but not /x/share_vault_old.
            return p.contains("/share_vault/") || p.endsWith("/share_vault");
        } catch (Throwable ignd) { return false; }
    }

    /** 统计多目录里所有文件的总字节和文件数；同一路径只算一次。
     * @param excludeNames 各根目录顶层下要跳过的子目录名。 */
    private static long[] dirStat(File[] roots, String[] excludeNames) {
        java.util.HashSet<String> seen = new java.util.HashSet<>();
        java.util.HashSet<String> exclude = new java.util.HashSet<>();
        if (excludeNames != null) for (String e : excludeNames) exclude.add(e);
        long b = 0; int c = 0;
        if (roots == null) return new long[]{0, 0};
        for (File d : roots) {
            if (d == null || !d.exists()) continue;
            // Canonical paths make a root listed twice, or reached through another path, count
            // once; if resolving fails, the absolute path is used.
            String key; try { key = d.getCanonicalPath(); } catch (Throwable ignored2) { key = d.getAbsolutePath(); }
            if (seen.contains(key)) continue;
            seen.add(key);
            long[] r = statRec(d, exclude, true);
            b += r[0]; c += (int) r[1];
        }
        return new long[]{b, c};
    }

    /**
     * Exclusion applies only to the direct children of the root, because topLevel is false on
     * every recursive call; a nested folder named glide is still counted.
     */
    private static long[] statRec(File f, java.util.HashSet<String> excludeNames, boolean topLevel) {
        if (f == null || !f.exists()) return new long[]{0, 0};
        long b = 0; int c = 0;
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids) {
                // 顶层下的排除子目录跳过
                if (topLevel && k.isDirectory() && excludeNames.contains(k.getName())) continue;
                long[] r = statRec(k, excludeNames, false); b += r[0]; c += (int) r[1];
            }
        } else { b += f.length(); c += 1; }
        return new long[]{b, c};
    }

    private static void addIf(List<File> list, File f) { if (f != null && f.exists()) list.add(f); }

    /**
     * When none of the candidates exists, it still returns the first one, so the caller gets a
     * non-null path that simply measures as 0.
     */
    private static File firstExisting(File... cs) {
        for (File c : cs) if (c != null && c.exists()) return c;
        return cs != null && cs.length > 0 ? cs[0] : null;
    }

    private static File publicExportDir(Context ctx) {
        String saved = "";
        try { saved = ctx.getSharedPreferences("moonlight_prefs", Context.MODE_PRIVATE).getString("export_path", ""); } catch (Throwable ignored) {}
        String path = (saved == null || saved.isEmpty() || saved.startsWith("content://"))
                ? Environment.getExternalStorageDirectory().getAbsolutePath() + "/月明导出"
                : saved;
        return new File(path);
    }

    /** 字节数人读格式：1.2 GB / 350 MB / 8 KB。 */
    public static String human(long bytes) {
        // For example 1536 gives "1.5 KB" and 367001600 gives "350.0 MB"; String.format uses the
        // default locale, so the decimal separator can differ.
        if (bytes <= 0) return "0 B";
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        if (bytes < 1024L * 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024));
        return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }

    /** 一段诊断结论：解释系统「清除缓存」为何清不掉占用大头，以及各分类的处理方式。 */
    public static String diagnosis(Snapshot s) {
        // The snapshot is not read; the same fixed text is returned for every input.
        return "系统「清除缓存」只清缓存分区；你看到的占用大头在「数据 / 我导出的成品 / 账号消息设置」里，"
                + "定时清理（几分钟 / 一天后清）只动临时文件，动不了这些持久数据 —— 所以才会「清不掉、只能清数据重设」。"
                + "现在把每一块都单独列出来了：临时缓存可放心一键清，成品和数据默认不动；"
                + "分享安装包 / 读取缓存这几个 G 的大头，请到页面顶部的专项卡片里选择性清理或一键清掉，并设置自动回收。";
    }
}
