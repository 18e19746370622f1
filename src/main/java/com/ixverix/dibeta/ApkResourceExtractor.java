/*
 * Copies entries out of an APK's zip into folders under an output root. extract copies the entries
 * whose lowercased name ends with one of a Kind's extensions into a flat per-kind folder,
 * extractAll runs extract once per Kind in enum order, and extractFullTree recreates every entry
 * at its relative path. Each call opens and closes its own ZipFile and keeps no state between
 * calls. Failures inside the zip work are caught into the returned Result instead of being thrown.
 * uniqueFile and safePrefix shape the output names.
 */
package com.ixverix.dibeta;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * APK 资源提取器 —— 通过 ZipFile 流式扫描，按扩展名分类导出到统一目录：
 *
 *   {appName}_图片/
 *   {appName}_视频/
 *   {appName}_音频/
 *   {appName}_字体/
 *   ...
 */
public final class ApkResourceExtractor {

    /**
     * Only static members are used, so no instance is ever created.
     */
    private ApkResourceExtractor() {}

    /** 抽取结果，便于 UI 直接展示。 */
    public static final class Result {
        /**
         * ok becomes true only after every entry is processed, while count and bytes grow per
         * file, so a failed run can still report partial totals for files already written.
         */
        public boolean ok = false;
        public String error = "";
        public int count = 0;
        public long bytes = 0;
        public File outDir;
        public String typeLabel = "";
    }

    /* ── 按扩展名归类的资源类型枚举 ─────────────────────────────── */
    public enum Kind {
        /**
         * Matching is by name suffix only, so every entry ending in, say, ".webp" lands in IMAGE,
         * and extractAll writes a file into each kind whose list contains a matching suffix.
         */
        IMAGE    (new String[]{ ".png", ".jpg", ".jpeg", ".webp", ".gif", ".bmp" }, "图片",     "图片"),
        AUDIO    (new String[]{ ".mp3", ".ogg", ".wav", ".m4a", ".aac", ".flac", ".mid" }, "音频", "音频"),
        VIDEO    (new String[]{ ".mp4", ".webm", ".mov", ".mkv", ".avi" },                              "视频",     "视频"),
        FONT     (new String[]{ ".ttf", ".otf", ".ttc", ".woff", ".woff2" }, "字体",     "字体"),
        WEB      (new String[]{ ".html", ".htm", ".js", ".css", ".json", ".xml" },                      "网页",     "网页文件"),
        SO       (new String[]{ ".so" },                                                                  "SO库",     "SO 动态库"),
        DATABASE (new String[]{ ".db", ".sqlite", ".sqlite3", ".realm" },                                 "数据库",   "数据库文件"),
        THEME    (new String[]{ ".arsc" },                                                                "主题资源", "主题资源表"),
        ARCHIVE  (new String[]{ ".zip", ".rar", ".7z" },                                                  "压缩包",   "压缩包"),
        DEX      (new String[]{ ".dex" },                                                                 "代码DEX",  "代码 DEX 文件"),
        CERT     (new String[]{ ".rsa", ".dsa", ".ec", ".sf", ".mf" },                                   "签名证书", "签名证书与摘要文件"),
        CONFIG   (new String[]{ ".properties", ".cfg", ".ini", ".conf", ".config", ".plist", ".yaml", ".yml", ".toml" }, "配置文件", "配置文件"),
        DOC      (new String[]{ ".pdf", ".doc", ".docx", ".xls", ".xlsx", ".ppt", ".pptx", ".txt", ".md" }, "文档文件", "文档/文本文件"),
        IMAGE2   (new String[]{ ".svg", ".ico", ".tiff", ".tif", ".apng", ".avif" }, "图片2", "其它图片格式");

        public final String dir;       // 输出子目录名
        public final String label;     // UI 标签
        /**
         * These must stay lowercase because extract compares them against the lowercased entry
         * name.
         */
        public final String[] exts;    // 匹配的扩展名（小写）

        Kind(String[] exts, String dir, String label) {
            this.exts = exts;
            this.dir = dir;
            this.label = label;
        }
    }

    /* ── 单类型提取 ────────────────────────────────────────── */

    /**
     * 提取某一类资源到统一目录。
     * @param apkPath    源 APK 的绝对路径
     * @param kind       资源类别
     * @param outputRoot 根输出目录，最终写入 outputRoot/{appName}_{kindDir}/
     * @param appName    应用名（用作目录前缀，自动处理非法字符）
     */
    public static Result extract(String apkPath, Kind kind, File outputRoot, String appName) {
        Result r = new Result();
        // The label is set before validation so even an early failure can be shown with its type.
        r.typeLabel = kind.label;

        if (apkPath == null || outputRoot == null) {
            r.error = "参数无效";
            return r;
        }

        ZipFile zf = null;
        try {
            File apk = new File(apkPath);
            if (!apk.exists()) { r.error = "安装包不存在"; return r; }
            zf = new ZipFile(apk);

            // For example, appName "My:App" with VIDEO gives the folder "My_App_视频"; an existing
            // folder is reused without being cleared.
            File outDir = new File(outputRoot, safePrefix(appName) + "_" + kind.dir);
            if (!outDir.exists() && !outDir.mkdirs()) {
                r.error = "无法创建输出目录";
                return r;
            }
            r.outDir = outDir;

            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry ze = entries.nextElement();
                if (ze.isDirectory()) continue;

                String name = ze.getName();
                // CERT 类型允许 META-INF 内的签名文件；其它类型跳过 META-INF 下的无关文件
                if (name.startsWith("META-INF/") && kind != Kind.CERT) continue;

                // The default-locale lowercase is what lets ".PNG" match ".png".
                String lower = name.toLowerCase();
                boolean matched = false;
                for (String ext : kind.exts) {
                    if (lower.endsWith(ext)) {
                        matched = true;
                        break;
                    }
                }
                if (!matched) continue;

                // 平铺文件名
                String safeFile = name.substring(name.lastIndexOf('/') + 1);

                // 对 SO 文件：按 ABI 子目录归档（armeabi-v7a, arm64-v8a, x86, x86_64）
                File targetDir = outDir;
                // For "lib/arm64-v8a/libfoo.so", segs[1] is "arm64-v8a"; any .so under a top-level
                // folder goes to a subfolder named after its second path segment, and a root-level
                // .so stays in outDir.
                if (kind == Kind.SO) {
                    String[] segs = name.split("/");
                    // 路径形如 lib/armeabi-v7a/libxxx.so，取第二段作 ABI 子目录
                    if (segs.length >= 2) {
                        File abiDir = new File(outDir, safePrefix(segs[1]));
                        // The mkdirs result is not checked; if it fails, the FileOutputStream
                        // below throws and the catch ends the whole run.
                        if (!abiDir.exists()) abiDir.mkdirs();
                        targetDir = abiDir;
                    }
                }

                // Flattening can map two entries to one name, so the second "icon.png" is written
                // as "icon_1.png" rather than overwriting the first.
                File outFile = uniqueFile(targetDir, safeFile);
                try (InputStream is = zf.getInputStream(ze);
                     FileOutputStream fos = new FileOutputStream(outFile)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = is.read(buf)) > 0) {
                        fos.write(buf, 0, n);
                        r.bytes += n;
                    }
                }
                // The count rises only after both streams have closed without error.
                r.count++;
            }
            r.ok = true;
        } catch (Throwable t) {
            // Any failure stops the loop; files already written stay on disk and the message falls
            // back to the exception's class name when it has none.
            r.error = (t.getMessage() == null) ? t.getClass().getSimpleName() : t.getMessage();
        } finally {
            if (zf != null) try { zf.close(); } catch (Exception ignored) {}
        }
        return r;
    }

    /**
     * 一次性把 APK 按 Kind 拆分导出（所有类型都跑一遍）。
     */
    public static List<Result> extractAll(Context ctx, String apkPath, File outputRoot, String appName) {
        // Each kind gets its own Result and reopens the APK, so a failure in one kind does not
        // stop the rest.
        List<Result> list = new ArrayList<>();
        for (Kind k : Kind.values()) {
            list.add(extract(apkPath, k, outputRoot, appName));
        }
        return list;
    }

    /**
     * 完整解包：逐条 entry 解压到 outputRoot/{appName}_完整解包/相对路径。
     */
    public static Result extractFullTree(String apkPath, File outputRoot, String appName) {
        Result r = new Result();
        r.typeLabel = "完整解包";
        if (apkPath == null || outputRoot == null) {
            r.error = "参数无效";
            return r;
        }
        ZipFile zf = null;
        try {
            File apk = new File(apkPath);
            if (!apk.exists()) {
                r.error = "安装包不存在";
                return r;
            }
            zf = new ZipFile(apk);
            File root = new File(outputRoot, safePrefix(appName) + "_完整解包");
            if (!root.exists() && !root.mkdirs()) {
                r.error = "无法创建输出目录";
                return r;
            }
            r.outDir = root;

            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry ze = entries.nextElement();
                String name = ze.getName();
                // Entry names come from the archive and may contain "..", so the target is checked
                // below before anything is written.
                File outFile = new File(root, name);
                String canon = outFile.getCanonicalPath();
                // Appending the separator in the check below keeps a sibling such as "x_完整解包2"
                // from passing the prefix test for "x_完整解包".
                String base = root.getCanonicalPath();
                // 跳过解压后会落到输出目录之外的 entry
                if (!canon.equals(base) && !canon.startsWith(base + File.separator)) {
                    continue;
                }
                if (ze.isDirectory()) {
                    // Directory entries only create folders and are not counted in count.
                    outFile.mkdirs();
                    continue;
                }
                File parent = outFile.getParentFile();
                if (parent != null && !parent.exists()) {
                    // Parents are created on demand because file entries can appear before their
                    // directory entries, or with none at all.
                    parent.mkdirs();
                }
                try (InputStream is = zf.getInputStream(ze);
                     FileOutputStream fos = new FileOutputStream(outFile)) {
                    byte[] buf = new byte[16384];
                    int n;
                    while ((n = is.read(buf)) > 0) {
                        fos.write(buf, 0, n);
                        r.bytes += n;
                    }
                }
                // As in extract, any exception ends the loop, leaving earlier files and partial
                // totals in place.
                r.count++;
            }
            r.ok = true;
        } catch (Throwable t) {
            r.error = (t.getMessage() == null) ? t.getClass().getSimpleName() : t.getMessage();
        } finally {
            if (zf != null) {
                try {
                    zf.close();
                } catch (Exception ignored) {
                }
            }
        }
        return r;
    }

    /* ── private helpers ─────────────────────────────────────── */

    private static File uniqueFile(File dir, String base) {
        // Probes names until one is free: "a.png" becomes "a_1.png", then "a_2.png". A dot at
        // index 0 is not treated as an extension, so ".nomedia" becomes ".nomedia_1".
        File f = new File(dir, base);
        if (!f.exists()) return f;
        int dot = base.lastIndexOf('.');
        String n = (dot > 0) ? base.substring(0, dot) : base;
        String x = (dot > 0) ? base.substring(dot) : "";
        int idx = 1;
        while (f.exists()) {
            f = new File(dir, n + "_" + idx + x);
            idx++;
        }
        return f;
    }

    private static String safePrefix(String s) {
        // A null or empty name falls back to "app"; otherwise each of \ / : * ? " < > | becomes
        // "_", so "a/b" gives "a_b" and cannot add a path level.
        if (s == null || s.length() == 0) return "app";
        return s.replaceAll("[\\\\/:*?\"<>|]", "_");
    }
}
