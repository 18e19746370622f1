/*
 * Collects read-only facts about one installed package through the caller's PackageManager and
 * flattens them into an ordered list of label/value rows for display. dump makes a single
 * getPackageInfo query covering components, permissions, metadata and signing data, then walks the
 * result in fixed sections: identity, installer, paths and flags, permissions, components,
 * signing, APK contents and instrumentation. Helper methods hash the APK file, scan its zip
 * entries, and read ApplicationInfo fields or constants by reflection; those reflective reads add
 * no row, or report "未知", when the field cannot be read. No state is kept between calls, and each
 * dump builds a fresh list.
 */
package com.ixverix.dibeta;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.InstrumentationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * 读取「任意已安装应用」的只读静态信息（等价于用户在 设置-应用-应用信息 能看到的那一屏）。
 *
 * <p>通过调用方 {@link Context} 的 {@link PackageManager} 查询：不需要 root，也不读取目标应用私有数据目录
 * （那部分需要 root）。{@link #dump} 返回的是纯字符串数据对象，便于渲染层展示。</p>
 */
public final class AppInfoDump {

    /**
     * The private constructor keeps the class static-only, so it cannot be instantiated.
     */
    private AppInfoDump() {}

    /** 一行：标签 + 值。值允许多行，渲染层按行展示。 */
    public static final class Row {
        public final String label;
        public final String value;
        /**
         * A null value is stored as an empty string, so renderers never need to handle a null
         * value; the label is stored as given.
         */
        public Row(String label, String value) { this.label = label; this.value = value == null ? "" : value; }
    }

    /** 采集指定包名的应用信息；读取中途出错时追加一行「读取失败」。 */
    public static List<Row> dump(Context ctx, String pkg) {
        // Rows are appended in display order; on failure the list keeps whatever rows were already
        // added, followed by one "读取失败" row.
        List<Row> out = new ArrayList<Row>();
        // A null context or package returns an empty list rather than an error row.
        if (ctx == null || pkg == null) return out;
        try {
            PackageManager pm = ctx.getPackageManager();

            // 签名 flag：API 28+ 用 GET_SIGNING_CERTIFICATES，之前用 GET_SIGNATURES
            int base = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
            // All flags are combined into one mask, so one query fills every array this method
            // later reads; a missing flag would leave the matching PackageInfo array null and
            // silently drop that section.
            int flagBase = base | PackageManager.GET_ACTIVITIES
                    | PackageManager.GET_PROVIDERS
                    | PackageManager.GET_SERVICES
                    | PackageManager.GET_RECEIVERS
                    | PackageManager.GET_INSTRUMENTATION
                    | PackageManager.GET_META_DATA
                    | PackageManager.GET_PERMISSIONS;
            // 先连同已卸载（保留数据）的包一起查询，失败再退回不带该 flag 的查询
            int flagWithUninstalled = flagBase | PackageManager.MATCH_UNINSTALLED_PACKAGES;

            PackageInfo info;
            try {
                // Any throwable from this first query, including an unknown package, triggers a
                // retry without MATCH_UNINSTALLED_PACKAGES; if the retry also throws, the outer
                // catch records the message.
                info = pm.getPackageInfo(pkg, flagWithUninstalled);
            } catch (Throwable ignored) {
                info = pm.getPackageInfo(pkg, flagBase);
            }
            // This guard ends the dump with a single "找不到该应用" row when the query returns no
            // PackageInfo.
            if (info == null) { out.add(new Row("结果", "找不到该应用")); return out; }
            ApplicationInfo ai = info.applicationInfo;

            // ── 基础身份 ──
            out.add(new Row("包名", info.packageName));
            // applicationInfo can be null, and then the label row is empty instead of calling
            // getApplicationLabel.
            out.add(new Row("应用名", ai != null ? String.valueOf(pm.getApplicationLabel(ai)) : ""));
            out.add(new Row("版本名", info.versionName));
            // This is the legacy int code; on P and later the long form is added as a separate row
            // after it.
            out.add(new Row("版本号", String.valueOf(info.versionCode)));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                out.add(new Row("版本代码(长)", String.valueOf(info.getLongVersionCode())));
            }
            // Zero or negative timestamps are treated as unknown and produce no row.
            if (info.firstInstallTime > 0) {
                out.add(new Row("首次安装时间", fmtTime(info.firstInstallTime)));
            }
            if (info.lastUpdateTime > 0) {
                out.add(new Row("最后更新时间", fmtTime(info.lastUpdateTime)));
            }

            // ── 安装来源（无记录时返回 null） ──
            try {
                // This lookup is wrapped on its own, so a failure here drops only the installer
                // row rather than aborting the whole dump.
                String installer = pm.getInstallerPackageName(pkg);
                out.add(new Row("安装来源", installer == null
                        ? "未知（侧载 / 系统预装）" : installer));
            } catch (Throwable ignored) {}

            // ── ApplicationInfo：路径、标志、SDK ──
            if (ai != null) {
                out.add(new Row("安装包路径(sourceDir)", ai.sourceDir));
                // The size and digest rows are inserted right after the path; this hashes the
                // entire APK, so it is the slowest step for large packages.
                out.addAll(apkFileInfo(ai.sourceDir));

                out.add(new Row("原生库路径(nativeLibraryDir)", ai.nativeLibraryDir));
                // reflectRow adds a row only when the public field exists and holds a non-null
                // value.
                reflectRow(out, ai, "baseCodePath", "基础 APK 路径(baseApk)");
                // splitCodePaths 通过反射读取
                try {
                    // getField sees only public fields; if the field is absent or not a String[],
                    // the split row is skipped.
                    String[] splits = (String[]) ApplicationInfo.class.getField("splitCodePaths").get(ai);
                    if (splits != null && splits.length > 0) {
                        out.add(new Row("分包路径(Split APKs)", join(splits)));
                    }
                } catch (Throwable ignored) {}
                // Only the path string is shown, with a note appended; nothing inside the
                // directory is read.
                out.add(new Row("数据目录(dataDir)", ai.dataDir + "（仅路径，内容需 root）"));
                // API level 24 is where deviceProtectedDataDir is available, so older platforms
                // skip this row.
                if (Build.VERSION.SDK_INT >= 24) {
                    out.add(new Row("设备加密数据目录", String.valueOf(ai.deviceProtectedDataDir)));
                }
                reflectRow(out, ai, "credentialEncryptedDataDir", "凭证加密数据目录");
                reflectRow(out, ai, "deviceEncryptedDataDir", "设备加密凭证目录");
                out.add(new Row("进程名(processName)", String.valueOf(ai.processName)));
                out.add(new Row("taskAffinity", String.valueOf(ai.taskAffinity)));
                out.add(new Row("UID", String.valueOf(ai.uid)));
                out.add(new Row("minSdk", String.valueOf(ai.minSdkVersion)));
                out.add(new Row("targetSdk", String.valueOf(ai.targetSdkVersion)));
                reflectRow(out, ai, "compileSdkVersion", "compileSdk");
                // Updated system apps count as system apps, because isSystem tests either flag.
                out.add(new Row("是否系统应用", isSystem(ai) ? "是" : "否"));
                out.add(new Row("是否启用", ai.enabled ? "是" : "否"));
                out.add(new Row("是否 debuggable", (ai.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? "是" : "否"));
                out.add(new Row("是否允许备份", (ai.flags & ApplicationInfo.FLAG_ALLOW_BACKUP) != 0 ? "是" : "否"));
                out.add(new Row("是否常驻内存", (ai.flags & ApplicationInfo.FLAG_PERSISTENT) != 0 ? "是" : "否"));
                out.add(new Row("是否多ABI(64位)", (ai.flags & ApplicationInfo.FLAG_MULTIARCH) != 0 ? "是" : "否"));
                // The flag constant is looked up reflectively, so the row is omitted where the
                // constant cannot be read.
                reflectFlagRow(out, ai, "FLAG_LARGE_HEAP", "是否 largeHeap");
                // Unlike reflectRow, reflectField returns "未知" on any failure, so these two ABI
                // rows are always present.
                out.add(new Row("主ABI(primaryCpuAbi)", reflectField(ai, "primaryCpuAbi")));
                out.add(new Row("辅助ABI(secondaryCpuAbi)", reflectField(ai, "secondaryCpuAbi")));
                if (ai.metaData != null) {
                    out.add(new Row("metaData 条数", String.valueOf(ai.metaData.size())));
                    Set<String> keys = ai.metaData.keySet();
                    StringBuilder sb = new StringBuilder();
                    for (String k : keys) {
                        // If reading a value throws, "?" is shown instead; each key becomes one
                        // "key = value" line.
                        Object v = "?"; try { v = ai.metaData.get(k); } catch (Exception ignored2) {}
                        if (sb.length() > 0) sb.append("\n");
                        sb.append(k).append(" = ").append(String.valueOf(v));
                    }
                    // An empty bundle still yields the count row ("0") but no detail row.
                    if (sb.length() > 0) out.add(new Row("metaData 明细", sb.toString()));
                }
            }

            // ── 申请权限（含授予状态 + protectionLevel） ──
            if (info.requestedPermissions != null) {
                out.add(new Row("申请权限数", String.valueOf(info.requestedPermissions.length)));
                StringBuilder sb = new StringBuilder();
                // The flags array runs parallel to requestedPermissions, so index i holds the
                // grant bits for permission i.
                final int[] grantFlags = info.requestedPermissionsFlags;
                for (int i = 0; i < info.requestedPermissions.length; i++) {
                    if (sb.length() > 0) sb.append("\n");
                    // A missing flags array, or one shorter than the name array, makes that
                    // permission read as not granted instead of throwing an index error.
                    boolean granted = grantFlags != null && i < grantFlags.length
                            && (grantFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0;
                    String full = info.requestedPermissions[i];
                    // 用 lastIndexOf 截短长包名前缀，显示于行内；保留原 full 用于 protectionLevel 查询
                    int d = full.lastIndexOf('.');
                    String shortName = d >= 0 ? full.substring(d + 1) : full;
                    sb.append(shortName).append(granted ? "（已授予）" : "（未授予）");
                    // The full name is required here, because the permission lookup is keyed by
                    // the complete name.
                    String prot = protectionOf(pm, full);
                    // Unknown or unreadable permissions return null from protectionOf, so they get
                    // no bracketed level.
                    if (prot != null && !prot.isEmpty()) sb.append(" [").append(prot).append("]");
                }
                out.add(new Row("权限清单（含保护级别）", sb.toString()));
            } else {
                // A null array is reported as a count of "0", with no list row.
                out.add(new Row("申请权限数", "0"));
            }

            // ── 四类组件 ──
            if (info.activities != null && info.activities.length > 0) {
                StringBuilder sb = new StringBuilder();
                for (ActivityInfo a : info.activities) {
                    if (sb.length() > 0) sb.append("\n");
                    sb.append(simple(a.name));
                    if (a.exported) sb.append("（导出）");
                    if (a.permission != null) sb.append(" permission=").append(simple(a.permission));
                    // launchMode is printed as its raw integer, and the default value 0 is
                    // omitted.
                    if (a.launchMode != 0) sb.append(" launchMode=").append(a.launchMode);
                }
                out.add(new Row("Activity(" + info.activities.length + ")", sb.toString()));
            }
            if (info.services != null && info.services.length > 0) {
                StringBuilder sb = new StringBuilder();
                for (ServiceInfo s : info.services) {
                    if (sb.length() > 0) sb.append("\n");
                    sb.append(simple(s.name));
                    if (s.exported) sb.append("（导出）");
                }
                out.add(new Row("Service(" + info.services.length + ")", sb.toString()));
            }
            if (info.receivers != null && info.receivers.length > 0) {
                StringBuilder sb = new StringBuilder();
                for (ActivityInfo r : info.receivers) {
                    if (sb.length() > 0) sb.append("\n");
                    sb.append(simple(r.name));
                    if (r.exported) sb.append("（导出）");
                }
                out.add(new Row("Receiver(" + info.receivers.length + ")", sb.toString()));
            }
            if (info.providers != null && info.providers.length > 0) {
                StringBuilder sb = new StringBuilder();
                for (ProviderInfo p : info.providers) {
                    if (sb.length() > 0) sb.append("\n");
                    sb.append(simple(p.name));
                    // The authority string is printed as stored, so several authorities appear
                    // exactly as the platform joins them.
                    if (p.authority != null) sb.append(" authorities=").append(p.authority);
                    if (p.exported) sb.append("（导出）");
                    if (p.readPermission != null) sb.append(" read=").append(simple(p.readPermission));
                    if (p.writePermission != null) sb.append(" write=").append(simple(p.writePermission));
                    if (p.grantUriPermissions) sb.append("（ grantUriPermissions）");
                }
                out.add(new Row("Provider(" + info.providers.length + ")", sb.toString()));
            }

            // ── 签名信息 ──
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && info.signingInfo != null) {
                out.add(new Row("签名方案",
                        "v1(APK签名块): " + info.signingInfo.hasMultipleSigners() +
                        "，含历史签名证书: " + info.signingInfo.hasPastSigningCertificates()));
            }

            // ── APK 内部结构（so / dex / resources.arsc / assets） ──
            if (ai != null && ai.sourceDir != null) {
                // The base APK is opened a second time, now as a zip, to count its entries; this
                // is separate from the hashing pass above.
                out.addAll(apkStructure(ai.sourceDir));
            }

            // ── 注册 instrumentation ──
            if (info.instrumentation != null && info.instrumentation.length > 0) {
                StringBuilder sb = new StringBuilder();
                for (InstrumentationInfo ii : info.instrumentation) {
                    if (sb.length() > 0) sb.append("\n");
                    sb.append(simple(ii.name)).append(" target=").append(simple(ii.targetPackage));
                }
                out.add(new Row("Instrumentation(" + info.instrumentation.length + ")", sb.toString()));
            }
        } catch (Throwable t) {
            // getMessage can be null, and String.valueOf then shows the text "null".
            out.add(new Row("读取失败", String.valueOf(t.getMessage())));
        }
        return out;
    }

    private static String fmtTime(long ms) {
        try {
            // A new formatter is created on each call, so no SimpleDateFormat, which is not
            // thread-safe, is shared; any failure falls back to the raw millisecond number.
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            return f.format(new Date(ms));
        } catch (Throwable t) { return String.valueOf(ms); }
    }

    /** 读 APK 文件大小 + MD5 + SHA-256（流式 byte[16KB]，避免一次读入 GB 级 OOM）。 */
    private static List<Row> apkFileInfo(String path) {
        List<Row> rows = new ArrayList<Row>();
        // A null path or a missing file yields no rows, not an error.
        if (path == null) return rows;
        try {
            File f = new File(path);
            if (!f.exists()) return rows;
            // The MB figure uses integer division and truncates; for example, 5,500,000 bytes
            // becomes 5,500,000 / 1024 / 1024 = 5 MB.
            rows.add(new Row("APK文件大小", f.length() + " 字节（" + (f.length() / 1024 / 1024) + " MB）"));
            java.io.InputStream in = new java.io.FileInputStream(f);
            java.security.MessageDigest md5 = java.security.MessageDigest.getInstance("MD5");
            java.security.MessageDigest sha = java.security.MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[16 * 1024];
            int n;
            // A single read pass feeds both digests from the same buffer; the loop stops when read
            // returns -1 at end of stream, or 0.
            while ((n = in.read(buf)) > 0) {
                md5.update(buf, 0, n);
                sha.update(buf, 0, n);
            }
            in.close();
            // digest() finalises each hash, which is why both are called only after the whole file
            // has been read.
            rows.add(new Row("APK文件MD5", hex(md5.digest())));
            rows.add(new Row("APK文件SHA-256", hex(sha.digest())));
        } catch (Throwable ignored) { /* 读取失败时不输出哈希 */ }
        return rows;
    }

    /** 读 APK 内部：dex 数 / so 列表（按 ABI 汇总） / resources.arsc 个数 / assets 文件数。
     *  打不开 sourceDir 时整体返回已收集的结果。 */
    private static List<Row> apkStructure(String sourceDir) {
        List<Row> rows = new ArrayList<Row>();
        if (sourceDir == null) return rows;
        try {
            // Entries are listed from the zip central directory, and no entry contents are
            // decompressed.
            java.util.zip.ZipFile z = new java.util.zip.ZipFile(new File(sourceDir));
            java.util.Enumeration<? extends java.util.zip.ZipEntry> en = z.entries();
            int dexCount = 0, soCount = 0, assetCount = 0, arscCount = 0, sigV1 = 0;
            // A TreeSet removes duplicate ABI names and keeps them sorted for the "支持 ABI" row.
            Set<String> abis = new TreeSet<String>();
            StringBuilder sos = new StringBuilder();
            while (en.hasMoreElements()) {
                java.util.zip.ZipEntry e = en.nextElement();
                String n = e.getName();
                // This counts classes.dex and numbered files such as classes2.dex; the second test
                // also covers the first.
                if (n.equals("classes.dex") || (n.startsWith("classes") && n.endsWith(".dex"))) dexCount++;
                if (n.startsWith("lib/")) {
                    // For "lib/arm64-v8a/libfoo.so" the split gives parts[1] = "arm64-v8a"; every
                    // entry under lib/ with at least two segments is counted as a native library,
                    // whatever its extension.
                    String[] parts = n.split("/");
                    if (parts.length >= 2) {
                        abis.add(parts[1]);
                        if (sos.length() > 0) sos.append("\n");
                        // Size is getSize() / 1024 in whole KB; an unknown size of -1 prints as 0
                        // KB after integer division.
                        sos.append(n).append(" (").append(e.getSize() / 1024).append(" KB)");
                        soCount++;
                    }
                }
                if (n.equals("resources.arsc")) arscCount++;
                if (n.startsWith("assets/")) assetCount++;
                // A signature file under META-INF sets a yes/no marker rather than a count, so
                // several signature files still give a single "有".
                if (n.startsWith("META-INF/") && (n.endsWith(".RSA") || n.endsWith(".DSA") || n.endsWith(".EC") || n.startsWith("META-INF/SIG-"))) {
                    sigV1 = 1;
                }
            }
            z.close();
            rows.add(new Row("DEX 数量", String.valueOf(dexCount)));
            rows.add(new Row("原生库 so 数量", String.valueOf(soCount)));
            if (!abis.isEmpty()) {
                rows.add(new Row("支持 ABI", joinSet(abis)));
            }
            if (sos.length() > 0) rows.add(new Row("so 清单", sos.toString()));
            rows.add(new Row("resources.arsc", arscCount > 0 ? "有（" + arscCount + "）" : "无"));
            rows.add(new Row("assets 文件数", String.valueOf(assetCount)));
            // When no META-INF signature file is found, the row reports the APK as signed with
            // v2/v3 only.
            rows.add(new Row("v1 签名块(META-INF)", sigV1 != 0 ? "有" : "无（仅 v2/v3）"));
        } catch (Throwable ignored) { /* 无法读取 APK 时不输出结构信息 */ }
        return rows;
    }

    /** 查询单条权限的 protectionLevel + group，返回人类可读标签。无法查或 null 返回 null。 */
    private static String protectionOf(PackageManager pm, String permName) {
        try {
            PermissionInfo pi = pm.getPermissionInfo(permName, 0);
            if (pi == null) return null;
            // Masking with PROTECTION_MASK_BASE drops modifier bits, so a level like
            // signature|privileged compares equal to plain signature.
            int p = pi.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE;
            String lvl = p == PermissionInfo.PROTECTION_DANGEROUS ? "危险"
                    : p == PermissionInfo.PROTECTION_SIGNATURE ? "签名"
                    : p == PermissionInfo.PROTECTION_SIGNATURE_OR_SYSTEM ? "签名或系统"
                    : p == PermissionInfo.PROTECTION_NORMAL ? "普通" : "级别" + p;
            String grp = pi.group;
            // The result is the level plus an optional short group name, for example "危险 · CAMERA"
            // for a permission with group "android.permission-group.CAMERA".
            return lvl + (grp != null ? " · " + simple(grp) : "");
        } catch (Throwable ignored) { return null; }
    }

    private static void reflectFlagRow(List<Row> out, ApplicationInfo ai, String fieldName, String label) {
        try {
            // The flag is a static constant, so it is read with a null receiver and then tested
            // against this app's flags.
            int v = ApplicationInfo.class.getField(fieldName).getInt(null);
            // getInt throws if the field is absent or not an int. In that case no row is
            // added.
            out.add(new Row(label, (ai.flags & v) != 0 ? "是" : "否"));
        } catch (Throwable ignored) {}
    }

    private static String reflectField(Object obj, String fieldName) {
        try {
            // getClass() is used, so public fields of the runtime class are found as well, but
            // only public ones.
            Object v = obj.getClass().getField(fieldName).get(obj);
            return v != null ? String.valueOf(v) : "未知";
        } catch (Throwable t) { return "未知"; }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        // Masking with 0xff turns a negative byte into 0-255, so each byte becomes two uppercase
        // hex digits; for example, byte -1 becomes "FF".
        for (byte x : b) sb.append(String.format("%02X", x & 0xff));
        return sb.toString();
    }

    private static String joinSet(Set<String> s) {
        StringBuilder sb = new StringBuilder();
        // Values are joined with ", " in the set's iteration order, which for the TreeSet above is
        // sorted.
        for (String x : s) { if (sb.length() > 0) sb.append(", "); sb.append(x); }
        return sb.toString();
    }

    private static void reflectRow(List<Row> out, ApplicationInfo ai, String fieldName, String label) {
        try {
            Object v = ApplicationInfo.class.getField(fieldName).get(ai);
            // A null field value adds no row, unlike reflectField, which reports "未知".
            if (v != null) out.add(new Row(label, String.valueOf(v)));
        } catch (Throwable ignored) {}
    }

    private static boolean isSystem(ApplicationInfo ai) {
        // The result is true if either the system flag or the updated-system flag is set.
        return (ai.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
    }

    /** 短名：去掉完整类名的包前缀，阅读更友好。 */
    private static String simple(String n) {
        if (n == null) return "";
        // Everything up to the last dot is removed, so "com.a.MainActivity" becomes "MainActivity"
        // and ".Foo" becomes "Foo"; a name with no dot is returned unchanged.
        int d = n.lastIndexOf('.');
        return d >= 0 ? n.substring(d + 1) : n;
    }

    private static String join(String[] arr) {
        if (arr == null) return "";
        StringBuilder sb = new StringBuilder();
        // Values are joined one per line, so each split APK path shows on its own line in the
        // rendered row.
        for (String s : arr) { if (sb.length() > 0) sb.append("\n"); sb.append(s); }
        return sb.toString();
    }
}
