/*
 * Builds an export file name for an app package from settings read fresh from SharedPreferences on
 * every call. build starts from the label (or the package name), the version and the build number.
 * It overrides these with matching rename_data rows, then joins the parts chosen by
 * name_format_order with the separator. Last, it appends a per-package or global suffix and
 * replaces characters not allowed in file names with "_". A null context or any exception gives
 * the label plus ".APK".
 */
package com.ixverix.dibeta;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 导出命名总入口。按各项设置组装文件名；开关/数据都直接现读 SharedPreferences（"moonlight_prefs"）：
 *   · 改名数据 rename_data（包名|自定义名|后缀|版本前缀|版本后缀|版本号前缀|版本号后缀）
 *   · v前缀 v_prefix_mode（0不加/1v/2V）
 *   · 分隔符 name_separator
 *   · 组装格式顺序 name_format_order
 *   · 后缀大写 upper_a/upper_p/upper_k
 */
public final class ExportNameUtil {

    private static final String PREFS = "moonlight_prefs";
    private ExportNameUtil() {}

    /**
     * 生成导出文件名（主名+后缀由本方法组装）。
     */
    public static String build(Context ctx, String pkg, String label, String version, long buildVersion) {
        if (ctx == null) return fallback(pkg, label);
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // 默认值（下面会用改名数据覆盖）
            String name = label != null ? label : pkg;
            String ver = version != null ? version : "";
            String build = String.valueOf(buildVersion);

            // ---- 读取改名数据（匹配本包名的行） ----
            Map<String, String> rd = new HashMap<>();
            String rename = sp.getString("rename_data", "");
            if (rename != null && !rename.isEmpty()) {
                // Rows are split on ";" and columns on "|". A row applies only when its first
                // column equals pkg, and a later matching row overwrites keys set by an earlier
                // one.
                for (String row : rename.split(";")) {
                    if (row.isEmpty()) continue;
                    // The -1 limit keeps trailing empty columns, so "pkg|Foo|||||" still has 7
                    // columns and counts as the full format.
                    String[] c = row.split("\\|", -1);
                    // When rename data exists, a null pkg throws here, and the outer catch turns
                    // that into the fallback name.
                    if (c.length < 2 || !pkg.equals(c[0])) continue;
                    if (c.length >= 7) {
                        // 7列：pkg|自定义名|后缀|版本前缀|版本后缀|版本号前缀|版本号后缀
                        if (!c[1].isEmpty()) rd.put("name", c[1]);      // 自定义名（空=沿用原名）
                        if (!c[2].isEmpty()) rd.put("suffix", c[2]);    // 后缀（空=沿用全局默认后缀）
                        if (!c[3].isEmpty()) rd.put("verPrefix", c[3]); // 版本前缀
                        if (!c[4].isEmpty()) rd.put("verSuffix", c[4]);// 版本后缀
                        if (!c[5].isEmpty()) rd.put("buildPrefix", c[5]);// 版本号前缀
                        if (!c[6].isEmpty()) rd.put("buildSuffix", c[6]);// 版本号后缀
                    } else if (c.length >= 5) {
                        // 5列（旧格式）：第2列为自定义名，第5列为后缀
                        if (!c[1].isEmpty()) rd.put("name", c[1]);
                        // In the 5-column form the suffix is read from column 5, not column 3.
                        if (!c[4].isEmpty()) rd.put("suffix", c[4]);
                    }
                }
            }
            // 自定义名替换原名
            if (rd.containsKey("name")) name = rd.get("name");
            // 版本加 版本前缀/版本后缀
            if (rd.containsKey("verPrefix")) ver = rd.get("verPrefix") + ver;
            if (rd.containsKey("verSuffix")) ver = ver + rd.get("verSuffix");
            // 版本号加 版本号前缀/版本号后缀
            if (rd.containsKey("buildPrefix")) build = rd.get("buildPrefix") + build;
            if (rd.containsKey("buildSuffix")) build = build + rd.get("buildSuffix");

            // ---- v前缀模式：0=不加 / 1=v / 2=V（默认V） ----
            int vMode = 2;
            // A value stored under another type throws, so the mode drops back to 2, which means
            // "V".
            try { vMode = sp.getInt("v_prefix_mode", 2); }
            catch (Exception ignore) { vMode = 2; }
            String vPrefix = (vMode == 2) ? "V" : (vMode == 1) ? "v" : "";   // 0=不加, 1=v, 2=V

            // ---- 分隔符 + 组装格式顺序（默认值：分隔符_ / 顺序 名在前版本在后） ----
            String sep = sp.getString("name_separator", "_");
            if (sep == null || sep.isEmpty()) sep = "_";
            // Keys must match exactly after splitting on ",", so a key with spaces or an unknown
            // key produces no segment.
            String orderStr = sp.getString("name_format_order", "");
            List<String> order = (orderStr != null && !orderStr.isEmpty())
                    ? new ArrayList<>(Arrays.asList(orderStr.split(",")))
                    : new ArrayList<>(Arrays.asList("name","version"));

            // 按顺序拼主名，每段用 分隔符 连接
            StringBuilder sb = new StringBuilder();
            boolean first = true;
            // With default settings, label "Foo" and version "1.2" give the segments "Foo" and
            // "V1.2". They join as "Foo_V1.2", and the suffix makes "Foo_V1.2.APK".
            for (String key : order) {
                String val = null;
                if ("name".equals(key)) {
                    val = name;
                } else if ("package".equals(key)) {
                    val = pkg;
                } else if ("version".equals(key)) {
                    val = vPrefix + ver;
                } else if ("buildVersion".equals(key)) {
                    val = build;
                }
                // Empty or null segments are skipped before any separator is added, so separators
                // never double up.
                if (val == null || val.isEmpty()) continue;
                if (!first) sb.append(sep);
                sb.append(val);
                first = false;
            }
            // 兜底：一段都没组出来时用名称 / 包名，防止主名为空
            if (sb.length() == 0) sb.append(name != null ? name : pkg);
            // 后缀：有单独的自定义后缀用它，否则用全局默认后缀
            String suffix = rd.containsKey("suffix") ? rd.get("suffix") : buildSuffix(sp);
            // The replacement also runs over the suffix, so a custom suffix containing "/" or ":"
            // gets "_" as well.
            return (sb.toString() + suffix).replaceAll("[/\\\\:\"*?<>|]", "_");
        } catch (Exception e) {
            return fallback(pkg, label);
        }
    }

    private static String buildSuffix(SharedPreferences sp) {
        char[] sc = {'.', 'a', 'p', 'k'};
        try {
            // Each letter is uppercase unless its flag is false, so only upper_p false gives
            // ".ApK". A read error makes all three uppercase.
            if (sp.getBoolean("upper_a", true)) sc[1] = 'A';
            if (sp.getBoolean("upper_p", true)) sc[2] = 'P';
            if (sp.getBoolean("upper_k", true)) sc[3] = 'K';
        } catch (Exception ignore) {
            sc[1] = 'A'; sc[2] = 'P'; sc[3] = 'K';
        }
        return new String(sc);
    }

    /** 兜底文件名：原名.APK */
    private static String fallback(String pkg, String label) {
        String name = label != null ? label : pkg;
        // A null or blank name becomes "app", so the result is never just ".APK".
        if (name == null || name.trim().isEmpty()) name = "app";
        return name.replaceAll("[/\\\\:\"*?<>|]", "_") + ".APK";
    }
}
