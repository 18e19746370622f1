/*
 * Turns a base APK plus split APKs into one of three outputs: a single ZIP built by copying
 * entries from every input, a folder holding the untouched files, or a ZIP holding the untouched
 * files. The two untouched outputs also carry install.json and README.txt. Every public method
 * first checks that the base exists and is non-empty, filters the splits through validSplits, and
 * reports through a mutable Result. The optional Progress callback gets a total of valid splits
 * plus one. mergeToSingleApk reads the base before any split and records each written name in one
 * set, so later entries with the same name are dropped and split dex files get numbers above those
 * the base used.
 */
package com.ixverix.dibeta;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * 月明导出 · APKS splits 拆分包处理。
 *
 * <p>提供三种产出（详见 {@link #techReport()}）：</p>
 * <ol>
 *   <li><b>导出原始分包集合</b>：split 集合原样复制到目录 + install.json 描述安装顺序。</li>
 *   <li><b>打包原始分包</b>：base.apk 与全部分包原样放进一个 ZIP，附 install.json。</li>
 *   <li>实验性：<b>ZIP 层归并</b>成单一 .apk。签名会失效，二进制清单与资源表未处理，
 *       产物是“可继续加工的半成品”，并非可直接安装的成品 APK。</li>
 * </ol>
 */
public final class SplitApkMerger {

    private SplitApkMerger() {}

    /** 给用户的免责声明 + 技术报告（结构化）。 */
    public static String techReport() {
        // Fixed multi-section text; both raw exports write it unchanged as README.txt.
        StringBuilder sb = new StringBuilder();
        sb.append("月明导出 · APKS 完整包技术说明\n");
        sb.append("====================================\n\n");
        sb.append("一、现有实现\n");
        sb.append("   .apks / .sapk 本质是 ZIP 容器：base.apk + split_*.apk 原样放入，系统普通安装器无法直接解析，需要支持 split 的安装器。\n\n");
        sb.append("二、为什么「合并成单一可安装 APK」很难\n");
        sb.append("   1) 签名：合并改变 ZIP 字节 → v1/v2/v3 全失效；应用内无原私钥，      只能自有证书重签 → 签名不同，不能覆盖安装。\n");
        sb.append("   2) Android 11+ / targetSdk 30+ 强制 v2+ 签名，应用内无 apksigner。\n");
        sb.append("   3) 二进制 AndroidManifest.xml：isSplitRequired、splitNames、      requiredSplitTypes/splitTypes、<uses-split> 需清除，纯 Java 无 aapt2 改不了。\n");
        sb.append("   4) resources.arsc：各 split 的资源表需合并并重映射资源 ID，      这是 AntiSplit-M / SendApp 一类工具的核心难点。\n");
        sb.append("   5) dex：多 split 的 classesN.dex 需重新连续编号，且受 multidex 上限约束。\n");
        sb.append("   6) lib/<abi>/*.so 与同名 assets 存在覆盖冲突；.so 需保持 STORED 与页对齐。\n\n");
        sb.append("三、本原型做到 / 没做到\n");
        sb.append("   做到：ZIP 层条目合并（dex 重编号、lib/assets/res/kotlin 合并、         过滤签名块与 split 清单/资源表冲突）、原始分包集合导出、         install.json 安装顺序描述、明确的诊断与警告。\n");
        sb.append("   没做到：AXML 修补、resources.arsc 合并、v2/v3 重新签名。\n");
        sb.append("   因此合并产物是「可继续加工的半成品」，不承诺普通安装器可直接安装。\n\n");
        sb.append("四、真正可靠的落地路径\n");
        sb.append("   A（推荐）：应用内 PackageInstaller.Session 一次写入 base + 全部 split，     由系统原生安装，签名由系统校验，等价于「普通安装器能装」。\n");
        sb.append("   B：桌面端后处理 —— apktool 反编译、合并资源、aapt2 回编译、     apksigner 用自有证书重签，产出 standalone APK（可全新安装）。\n");
        sb.append("   C：保留 .apks 交给 SAI / Split APKs Installer 等支持分包的安装器。\n\n");
        sb.append("五、验证状态\n");
        sb.append("   本环境无真机 / 模拟器，未做实际安装验证；合并产物在各类厂商 split 布局上的   表现、二次签名后的覆盖安装行为，均需真机实测。\n");
        return sb.toString();
    }

    /** 限制说明（UI 用）。 */
    public static String limitationNotice() {
        StringBuilder sb = new StringBuilder();
        sb.append("完整包说明（请先看）\n\n");
        sb.append("· 提取完整 APK：把 base + 全部分包合并成一个 .apk 文件，体积会比分开打包更大，但已丢失原签名，且二进制清单与资源表需要在电脑端二次处理（aapt2 / apktool + 重新签名）才能被普通安装器安装；本功能产出的是可继续加工的半成品。\n\n");
        sb.append("· 不打包的完整 APK：保留原始 base.apk 与全部分包文件（不合并），附带 install.json 说明安装顺序，可用本应用「安装 APKS」或 SAI 等支持分包的安装器直接安装 —— 这是目前唯一稳定可装的方式。\n\n");
        sb.append("· 合并产物无法覆盖安装原应用（签名不同），只能作为全新安装。");
        return sb.toString();
    }

    /** 进度回调。 */
    public interface Progress {
        /**
         * done counts the base plus each split handled so far, and total is the number of valid
         * splits plus one, so the base alone reports 1 of total.
         */
        void on(int done, int total, String message);
    }

    /** 合并结果。 */
    public static final class Result {
        /**
         * ok becomes true only after the written output is found to exist and be non-empty.
         * mergedEntries counts ZIP entries in the merge but counts whole APK files in the two raw
         * exports.
         */
        public boolean ok;
        public String message;
        public File output;
        public int mergedEntries;
        public int skippedEntries;
        /**
         * Holds the highest dex number the merge handed out, which equals the dex count only when
         * the numbers have no gaps.
         */
        public int dexCount;
        public boolean signatureInvalid;   // 合并后签名失效
        public boolean manifestNeedsPatch; // 二进制 AXML 需重编译
        public boolean resourcesNeedMerge; // resources.arsc 需合并
        public final List<String> warnings = new ArrayList<String>();

        /**
         * Builds a fresh Result, so its three flags stay false and warnings stays empty even when
         * the caller had set them on another instance.
         */
        static Result fail(String msg) {
            Result r = new Result();
            r.ok = false;
            r.message = msg;
            return r;
        }
    }

    /**
     * ZIP 层条目归并（实验性，见 limitationNotice）。
     *
     * <p>合并顺序 base → split1 → split2 …，跳过签名块与 split 内的清单/资源表，
     * 同名条目保留先出现者；split 中的 dex 重新编号为 classesN.dex 系列。
     * 原为 STORED 的条目保持 STORED，其余按 DEFLATE（系统 ZipOutputStream 默认）。</p>
     */
    public static Result mergeToSingleApk(File baseApk, List<File> splits, File output, Progress progress) {
        // These flags describe any merged output; an early return or a catch replaces r through
        // fail, so failed merges carry false flags.
        Result r = new Result();
        r.signatureInvalid = true;
        r.manifestNeedsPatch = true;
        r.resourcesNeedMerge = true;
        if (baseApk == null || !baseApk.exists() || !baseApk.isFile() || baseApk.length() <= 0) {
            return Result.fail("base.apk 不存在或不可读");
        }
        List<File> list = validSplits(splits);
        // Progress total counts the base as one unit on top of the valid splits.
        int total = list.size() + 1;
        // 已输出条目名 → 维护唯一性（dex 重编号依赖 seen）
        Set<String> seen = new HashSet<String>();
        ZipOutputStream zos = null;
        ZipFile baseZip = null;
        try {
            if (output.getParentFile() != null) output.getParentFile().mkdirs();
            zos = new ZipOutputStream(new FileOutputStream(output));
            // 1) base
            baseZip = new ZipFile(baseApk);
            // Starts at 1, so a split dex always gets at least classes2.dex. Example: base has
            // classes.dex and classes3.dex, so dexMax ends at 3 and the first split dex becomes
            // classes4.dex.
            int dexMax = 1;
            Enumeration<? extends ZipEntry> bes = baseZip.entries();
            while (bes.hasMoreElements()) {
                ZipEntry e = bes.nextElement();
                // Directory entries are neither written nor counted as skipped.
                if (e.isDirectory()) continue;
                String name = e.getName();
                if (isSignatureEntry(name)) { r.skippedEntries++; continue; }
                if (seen.contains(name)) { r.skippedEntries++; continue; }
                copyEntry(baseZip, e, name, zos);
                seen.add(name);
                r.mergedEntries++;
                // Only dex files written from the base raise dexMax; skipped ones don't.
                if (isDex(name)) dexMax = Math.max(dexMax, dexNumber(name));
            }
            // Closed and nulled here so the finally block has nothing left to close for the base.
            closeQuietly(baseZip); baseZip = null;
            if (progress != null) progress.on(1, total, "已合并 base.apk");
            // 2) splits（同名条目保留先出现者）
            int done = 1;
            for (File f : list) {
                // Each split gets its own ZipFile, closed in the inner finally; an exception still
                // reaches the outer catch, which deletes the partial output.
                ZipFile z = new ZipFile(f);
                try {
                    Enumeration<? extends ZipEntry> es = z.entries();
                    while (es.hasMoreElements()) {
                        ZipEntry e = es.nextElement();
                        if (e.isDirectory()) continue;
                        String name = e.getName();
                        if (isSignatureEntry(name)) { r.skippedEntries++; continue; }
                        // split 内的清单/资源表一律跳过
                        if (isSplitExclusive(name)) { r.skippedEntries++; continue; }
                        if (isDex(name)) {
                            // Every split dex is renamed, even one whose own name is free.
                            // Incrementing first makes each split dex take a number past the last
                            // one used. nextFreeDex then moves further up past any name already
                            // written.
                            dexMax++;
                            dexMax = nextFreeDex(seen, dexMax);
                            name = dexMax == 1 ? "classes.dex" : "classes" + dexMax + ".dex";
                        }
                        // A renamed dex never hits this check, because nextFreeDex returned a free
                        // name; only other same-named entries are dropped here, keeping the
                        // earliest copy.
                        if (seen.contains(name)) { r.skippedEntries++; continue; }
                        copyEntry(z, e, name, zos);
                        seen.add(name);
                        r.mergedEntries++;
                    }
                } finally {
                    closeQuietly(z);
                }
                done++;
                if (progress != null) progress.on(done, total, "已合并 " + f.getName());
            }
            // Closing writes the ZIP central directory, so the length check below sees the
            // finished file; nulling stops the finally block from closing it again.
            zos.close();
            zos = null;
            r.dexCount = dexMax;
            r.output = output;
            r.ok = output.exists() && output.length() > 0;
            r.message = r.ok
                    ? ("合并完成：" + r.mergedEntries + " 个条目，跳过 " + r.skippedEntries
                            + " 个冲突条目，dex 累计 " + r.dexCount)
                    : "合并后文件为空";
            // The four warnings are added whether or not ok came out true.
            r.warnings.add("签名已失效：需用自有证书重新签名（v2/v3），且不能覆盖安装原应用");
            r.warnings.add("二进制 AndroidManifest.xml 的 isSplitRequired / splitNames 等属性未清除");
            r.warnings.add("各 split 的 resources.arsc 未合并，部分语言/密度/特性资源可能缺失");
            r.warnings.add("建议改用「不打包的完整 APK」+ 支持分包的 installer 安装");
        } catch (Exception e) {
            // 删除残缺产物
            try { if (output.exists()) output.delete(); } catch (Exception ignored) {}
            r = Result.fail("合并失败：" + e.getMessage());
        } finally {
            // Reached with zos still open only when an exception skipped the close above.
            closeQuietly(zos);
            closeQuietly(baseZip);
        }
        return r;
    }

    /**
     * 不打包的完整 APK：把原始 base.apk + 全部分包文件原样复制到目标目录，并写
     * install.json 描述安装顺序与 README.txt 技术说明。
     *
     * <p>不修改任何字节，不做签名处理。</p>
     */
    public static Result exportRawSplits(File baseApk, List<File> splits, File outDir, Progress progress) {
        Result r = new Result();
        if (baseApk == null || !baseApk.exists() || !baseApk.isFile() || baseApk.length() <= 0) {
            return Result.fail("base.apk 不存在或不可读");
        }
        List<File> list = validSplits(splits);
        try {
            // A folder that already exists is reused, and files with the same names in it are
            // overwritten.
            if (!outDir.exists()) {
                if (!outDir.mkdirs()) return Result.fail("无法创建导出目录");
            }
            // base.apk 复制
            File baseOut = new File(outDir, "base.apk");
            if (!copyFile(baseApk, baseOut)) return Result.fail("base.apk 复制失败");
            StringBuilder manifest = new StringBuilder();
            manifest.append("{\n");
            manifest.append("  \"format\": \"raw-split-bundle\",\n");
            manifest.append("  \"install_order\": [\n");
            manifest.append("    \"base.apk\"");
            // index counts every split tried and feeds the name prefix; idx counts APKs actually
            // copied, starting at 1 for the base.
            int index = 0;
            int idx = 1;
            for (File f : list) {
                String name = f.getName();
                // 防止与 base.apk 同名或重复
                name = uniqueName(outDir, name, index);
                index++;
                // A false result skips the split with a warning. An exception instead ends the
                // whole export in the catch below.
                if (!copyFile(f, new File(outDir, name))) {
                    r.warnings.add("分包复制失败（已跳过）：" + f.getName());
                    continue;
                }
                // install.json lists only the files that were copied, in copy order after the
                // base.
                manifest.append(",\n    \"").append(name).append("\"");
                idx++;
                if (progress != null) {
                    progress.on(idx, list.size() + 1, "已导出 " + name);
                }
            }
            manifest.append("\n  ],\n");
            manifest.append("  \"note\": \"用支持 split 的安装器按 install_order 顺序写入同一安装会话\"\n");
            manifest.append("}");
            writeText(new File(outDir, "install.json"), manifest.toString());
            writeText(new File(outDir, "README.txt"), techReport());

            r.ok = true;
            r.output = outDir;
            // Here the count is whole APK files, the base included.
            r.mergedEntries = idx;
            r.message = "已导出 " + idx + " 个原始 APK 到 " + outDir.getAbsolutePath();
            return r;
        } catch (Exception e) {
            return Result.fail("导出失败：" + e.getMessage());
        }
    }

    /**
     * 打成一个 ZIP 归档：base.apk + 全部分包原样放进 ZIP，附 install.json 与 README.txt。
     * 产物是 ZIP 容器，系统安装器无法直接解析，需要支持分包的安装器才能安装。
     */
    public static Result packRawSplitsToZip(File baseApk, List<File> splits, File outFile, Progress progress) {
        Result r = new Result();
        if (baseApk == null || !baseApk.exists() || !baseApk.isFile() || baseApk.length() <= 0) {
            return Result.fail("base.apk 不存在或不可读");
        }
        List<File> list = validSplits(splits);
        ZipOutputStream zos = null;
        try {
            if (outFile.getParentFile() != null) outFile.getParentFile().mkdirs();
            zos = new ZipOutputStream(new FileOutputStream(outFile));
            // install.json：描述安装顺序
            StringBuilder json = new StringBuilder();
            json.append("{\n  \"format\": \"raw-split-bundle\",\n");
            json.append("  \"install_order\": [\n    \"base.apk\"");
            // The base is written first, matching its position at the head of install_order.
            addWholeFile(zos, baseApk, "base.apk");
            int idx = 1;
            int index = 0;
            for (File f : list) {
                String name = f.getName();
                // Only an exact base.apk name is renamed, for example to split_0_base.apk at index
                // 0. Any other repeated name makes ZipOutputStream throw a duplicate-entry
                // ZipException, which fails the whole pack.
                if (name.equals("base.apk")) name = "split_" + index + "_" + name;
                json.append(",\n    \"").append(name).append("\"");
                addWholeFile(zos, f, name);
                idx++;
                index++;
                if (progress != null) progress.on(idx, list.size() + 1, "已打包 " + name);
            }
            json.append("\n  ],\n  \"note\": \"用支持 split 的安装器按 install_order 顺序写入同一安装会话\"\n}");
            // install.json and README.txt go in after all APKs, since the JSON text is finished
            // only after the loop.
            writeZipText(zos, "install.json", json.toString());
            writeZipText(zos, "README.txt", techReport());
            zos.close();
            zos = null;
            r.ok = outFile.exists() && outFile.length() > 0;
            r.output = outFile;
            r.mergedEntries = idx;
            r.message = r.ok ? ("已打包 " + idx + " 个原始 APK（未合并）") : "打包后文件为空";
        } catch (Exception e) {
            try { if (outFile.exists()) outFile.delete(); } catch (Exception ignored) {}
            r = Result.fail("打包失败：" + e.getMessage());
        } finally {
            closeQuietly(zos);
        }
        return r;
    }

    // ===== 内部工具 =====

    private static List<File> validSplits(List<File> splits) {
        // Keeps the caller's order and drops null, missing, non-file or empty entries; a null list
        // gives an empty list.
        List<File> list = new ArrayList<File>();
        if (splits != null) {
            for (File f : splits) {
                if (f != null && f.exists() && f.isFile() && f.length() > 0) list.add(f);
            }
        }
        return list;
    }

    /**
     * Matching is case-insensitive and covers only META-INF entries with those suffixes plus
     * MANIFEST.MF; other META-INF files are merged.
     */
    private static boolean isSignatureEntry(String name) {
        String u = name.toUpperCase();
        if (!u.startsWith("META-INF/")) return false;
        return u.endsWith(".SF") || u.endsWith(".RSA") || u.endsWith(".DSA") || u.endsWith(".EC")
                || u.equals("META-INF/MANIFEST.MF");
    }

    private static boolean isSplitExclusive(String name) {
        // split 的清单/资源表只属于 base；若在 split 内出现同名则一律跳过
        String u = name.toUpperCase();
        return u.equals("ANDROIDMANIFEST.XML") || u.equals("RESOURCES.ARSC");
    }

    /**
     * Only root-level names qualify, since a folder prefix breaks the startsWith test.
     */
    private static boolean isDex(String name) {
        String u = name.toUpperCase();
        return u.startsWith("CLASSES") && u.endsWith(".DEX");
    }

    private static int dexNumber(String name) {
        String u = name.toUpperCase();
        // Callers pass only names that passed isDex, so the name is at least classes.dex long and
        // the cut is in range. classes.dex gives an empty middle and thus 1, and a non-numeric
        // middle also falls back to 1.
        String mid = u.substring(7, u.length() - 4); // classes<N>.dex → N
        if (mid.isEmpty()) return 1;
        try { return Integer.parseInt(mid); } catch (Exception e) { return 1; }
    }

    /**
     * Returns the first n at or above start, with a minimum of 1, whose name is unused; n of 1
     * maps to classes.dex with no number.
     */
    private static int nextFreeDex(Set<String> seen, int start) {
        int n = Math.max(1, start);
        String candidate = n == 1 ? "classes.dex" : "classes" + n + ".dex";
        while (seen.contains(candidate)) { n++; candidate = n == 1 ? "classes.dex" : "classes" + n + ".dex"; }
        return n;
    }

    /**
     * 复制一个 ZipFile 内的条目到输出 ZIP。
     * 原为 STORED 的条目保持 STORED，其余按默认 DEFLATE。
     */
    private static void copyEntry(ZipFile zip, ZipEntry in, String outName, ZipOutputStream zos) throws Exception {
        // Without a method set, ZipOutputStream writes the entry as DEFLATED.
        ZipEntry out = new ZipEntry(outName);
        // 保留 STORED 条目的原始无压缩信息
        if (in.getMethod() == ZipEntry.STORED && in.getSize() >= 0 && in.getCrc() >= 0) {
            out.setMethod(ZipEntry.STORED);
            out.setSize(in.getSize());
            out.setCompressedSize(in.getSize());
            out.setCrc(in.getCrc());
        }
        if (in.getTime() >= 0) out.setTime(in.getTime());
        zos.putNextEntry(out);
        InputStream is = null;
        try {
            is = zip.getInputStream(in);
            // read returns -1 at the end of the stream, and with a non-empty buffer it never
            // returns 0, so the greater-than-zero test ends the loop.
            byte[] buf = new byte[65536];
            int n;
            while ((n = is.read(buf)) > 0) zos.write(buf, 0, n);
        } finally {
            closeQuietly(is);
        }
        zos.closeEntry();
    }

    private static void addWholeFile(ZipOutputStream zos, File f, String name) throws Exception {
        // No method is set, so each nested APK is stored DEFLATED inside the outer ZIP.
        ZipEntry e = new ZipEntry(name);
        zos.putNextEntry(e);
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            byte[] buf = new byte[65536];
            int n;
            while ((n = fis.read(buf)) > 0) zos.write(buf, 0, n);
        } finally {
            closeQuietly(fis);
        }
        zos.closeEntry();
    }

    private static void writeZipText(ZipOutputStream zos, String name, String text) throws Exception {
        ZipEntry e = new ZipEntry(name);
        zos.putNextEntry(e);
        // Text is encoded as UTF-8 so the Chinese report survives unchanged.
        zos.write(text.getBytes(Charset.forName("UTF-8")));
        zos.closeEntry();
    }

    private static void writeText(File f, String text) throws Exception {
        FileOutputStream fos = null;
        try {
            // Overwrites any existing file with the same name.
            fos = new FileOutputStream(f);
            fos.write(text.getBytes(Charset.forName("UTF-8")));
            fos.flush();
        } finally {
            closeQuietly(fos);
        }
    }

    private static boolean copyFile(File src, File dst) throws Exception {
        FileInputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            out.flush();
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
        // Success means the copy is non-empty and has exactly the source's length; a short copy
        // returns false instead of throwing.
        return dst.exists() && dst.length() == src.length() && src.length() > 0;
    }

    private static String uniqueName(File dir, String base, int index) {
        // Falls back to split.apk when the given name is null or empty.
        if (base == null || base.isEmpty()) base = "split.apk";
        File f = new File(dir, base);
        if (!f.exists()) return base;
        return index + "_" + base;
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        // Close errors are dropped so cleanup in a finally block never replaces the result or
        // exception already in progress.
        try { c.close(); } catch (Exception ignored) {}
    }

    private static void closeQuietly(ZipFile z) {
        if (z == null) return;
        try { z.close(); } catch (Exception ignored) {}
    }
}
