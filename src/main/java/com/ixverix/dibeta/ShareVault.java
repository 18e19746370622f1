/*
 * Copies an APK into the app's private files/share_vault directory under a name built from
 * package, version code and file name, and later deletes stale copies. stableName builds that
 * name; stage checks the source, copies it through copyVerified into a ".part" file, then renames
 * it onto the target. sweep deletes files older than KEEP_MS and every ".part" leftover, but
 * deletes nothing while the window opened by markActive is running. The window deadline is kept
 * both in a volatile static and in shared preferences so it survives a process restart. Most
 * failures are swallowed and reported as null, false or 0 instead of thrown.
 */
package com.ixverix.dibeta;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * 分享缓存库：把待分享的 APK 校验式拷贝到应用内部 files/share_vault/ 目录，
 * 用稳定文件名保存，供后续再次分享时复用。
 *
 *  - {@link #markActive(Context)} 打开 6 小时的粘性窗，窗口期内 {@link #sweep(Context)} 不清理。
 *  - 其余时间 {@link #sweep(Context)} 清理超过 7 天的库文件和残留的 .part 半成品。
 */
public final class ShareVault {
    private ShareVault() {}

    /**
     * sweep deletes files whose lastModified is earlier than now minus this value (604,800,000
     * ms).
     */
    public static final long KEEP_MS = 7L * 24 * 60 * 60 * 1000;          // 7 天
    public static final long ACTIVE_WINDOW_MS = 6L * 60 * 60 * 1000;      // 6h 粘性分享窗
    private static final String DIR_NAME = "share_vault";
    private static final String PREF_NAME = "moonlight_prefs";
    private static final String KEY_ACTIVE_UNTIL = "share_vault_active_until";

    /**
     * In-memory window deadline in epoch ms, 0 when none; markActive and active only ever raise
     * it, never lower it.
     */
    private static volatile long sActiveUntilMem = 0;

    /**
     * Going through the application context makes every caller hit the same prefs file whatever
     * Context it passes.
     */
    private static SharedPreferences p(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /** APK 库目录：App 内部 files/share_vault/，不存在时尝试创建。 */
    public static File dir(Context ctx) {
        File d = new File(ctx.getApplicationContext().getFilesDir(), DIR_NAME);
        // The mkdirs result is ignored here; stage checks exists again and gives up if the
        // directory is still missing.
        if (!d.exists()) try {
            d.mkdirs();
        } catch (Throwable ignored) {
        }
        return d;
    }

    /** 打开一个 6h 的"分享粘性"窗 —— 窗口期内 sweep 不清理库文件。 */
    public static void markActive(Context ctx) {
        // The window is only extended, never shortened: with 14:00 stored, a call at 09:00 writes
        // 15:00, while a call at 07:00 (13:00) leaves 14:00.
        long until = System.currentTimeMillis() + ACTIVE_WINDOW_MS;
        sActiveUntilMem = Math.max(sActiveUntilMem, until);
        try {
            if (until > p(ctx).getLong(KEY_ACTIVE_UNTIL, 0)) {
                // commit is synchronous, so the new deadline is on disk before markActive returns.
                p(ctx).edit().putLong(KEY_ACTIVE_UNTIL, until).commit();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Uses the later of the static and persisted deadlines, so a window opened before a restart
     * still blocks sweep.
     */
    public static boolean active(Context ctx) {
        long now = System.currentTimeMillis();
        if (now < sActiveUntilMem) return true;
        try {
            long persisted = p(ctx).getLong(KEY_ACTIVE_UNTIL, 0);
            if (persisted > sActiveUntilMem) sActiveUntilMem = persisted;
            return now < persisted;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** 给定文件是否位于 vault 目录内（或就是 vault 目录本身）。 */
    public static boolean isVaultFile(Context ctx, File f) {
        if (f == null) return false;
        try {
            // Canonical paths resolve ".." and symlinks before comparing; appending the separator
            // keeps a sibling such as share_vault2 from matching the prefix.
            String p = f.getCanonicalPath();
            String base = dir(ctx).getCanonicalPath();
            return p.equals(base) || p.startsWith(base + File.separator);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * 校验一个文件是存在、非空、可读的普通文件，**不**做任何复制。
     *  有效时返回 f 本身；否则返回 null。
     */
    public static File verify(File f) {
        try {
            // Zero-length files count as invalid, and any exception thrown by the checks also
            // yields null.
            if (f == null || !f.exists() || !f.isFile() || f.length() <= 0 || !f.canRead()) return null;
            return f;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * 由包名、版本号和文件名生成进 vault 的稳定文件名。
     *  文件名为空时用包名；路径分隔符和换行替换为下划线，补齐 .apk 后缀，最长保留末尾 120 个字符。
     */
    public static String stableName(String packageName, int versionCode, String fileName) {
        // Example: ("com.a.b", 42, "x/y.APK") gives fn "x_y.APK", which already ends in .apk
        // ignoring case, so the result is "com_a_b_42_x_y.APK"; a blank file name with a null
        // package gives "app_42_app.apk".
        String fn = (fileName == null || fileName.trim().isEmpty()) ? (packageName == null ? "app" : packageName) : fileName;
        fn = fn.replace('/', '_').replace('\\', '_').replace('\n', '_').replace('\r', '_');
        if (!fn.toLowerCase().endsWith(".apk")) fn = fn + ".apk";
        // Keeping the last 120 characters preserves the .apk suffix; the package prefix is added
        // afterwards, so the full name can be longer than 120.
        if (fn.length() > 120) fn = fn.substring(fn.length() - 120);
        String pn = packageName == null ? "app" : packageName.replace('.', '_');
        return pn + "_" + versionCode + "_" + fn;
    }

    /**
     * 把一份文件校验式拷贝到 vault。
     *  - 目标已存在且有效、长度一致，且源文件本身就在 vault 里 → 直接返回目标（不重复拷）。
     *  - 拷贝中断/截断：坏文件自动删，不留下"看起来有、实际坏"的中间产物。
     */
    public static File stage(Context ctx, String stableName, File source) {
        File src = verify(source);
        if (src == null) return null;
        File dir = dir(ctx);
        if (!dir.exists() && !dir.mkdirs()) return null;
        try {
            String name = (stableName == null || stableName.trim().isEmpty()) ? src.getName() : stableName;
            // Only slashes are replaced here, so a name that did not come from stableName can
            // still contain newlines.
            name = name.replace('/', '_').replace('\\', '_');
            File dst = new File(dir, name);
            // 已在库里且长度一致 → 不动，直接返回它
            if (verify(dst) != null && dst.length() == src.length() && isVaultFile(ctx, src)) return dst;

            // Writing to name.part first means dst is only ever replaced by a complete copy, and
            // sweep removes any .part that is left behind. The shortcut above applies only when
            // the source already lies inside the vault; a source from elsewhere is always copied
            // again.
            File tmp = new File(dir, name + ".part");
            if (tmp.exists()) { try { tmp.delete(); } catch (Throwable ignored) {} }
            if (!copyVerified(src, tmp)) return null;
            // The old target is deleted first because File.renameTo is not guaranteed to overwrite
            // an existing file on every platform.
            if (dst.exists()) { try { dst.delete(); } catch (Throwable ignored) {} }
            // Returns the result of verify, so a renamed file that turns out empty or unreadable
            // still yields null.
            if (tmp.renameTo(dst)) return verify(dst);
            // 改名失败 → 删半成品并告败。
            try { tmp.delete(); } catch (Throwable ignored) {}
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** 逐块拷贝并校验长度；最多 2 次尝试。 */
    private static boolean copyVerified(File src, File dst) {
        // Two attempts, each starting from a freshly deleted dst.
        for (int attempt = 0; attempt < 2; attempt++) {
            FileInputStream fis = null;
            FileOutputStream fos = null;
            try {
                if (dst.exists()) dst.delete();
                fis = new FileInputStream(src);
                fos = new FileOutputStream(dst);
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = fis.read(buf)) > 0) fos.write(buf, 0, n);
                fos.flush();
                // sync pushes the bytes to storage before the length check; a failing sync is
                // ignored.
                try { fos.getFD().sync(); } catch (Throwable ignored) {}
                try { fis.close(); } catch (Throwable ignored) {}
                try { fos.close(); } catch (Throwable ignored) {}
                // Nulling the streams stops the finally block from closing them a second time.
                fis = null; fos = null;
                // Success requires the copy's length to equal the source's, which must be
                // non-zero; the contents themselves are not compared.
                if (dst.exists() && dst.length() == src.length() && src.length() > 0) return true;
                // 长度对不上：删掉这次半成品，下一轮再试
                try { if (dst.exists()) dst.delete(); } catch (Throwable ignored) {}
            } catch (Throwable t) {
                try { if (dst.exists()) dst.delete(); } catch (Throwable ignored) {}
            } finally {
                try { if (fis != null) fis.close(); } catch (Throwable ignored) {}
                try { if (fos != null) fos.close(); } catch (Throwable ignored) {}
            }
        }
        // Reached only after both attempts fail; each failure path has already tried to delete
        // dst.
        return false;
    }

    /**
     * 清理 7 天外的库文件、所有 .part 半成品以及清空后的子目录；活跃窗期间一律不删。
     *
     * @return 本次删除的项数（含目录）
     */
    public static int sweep(Context ctx) {
        // While the window is active, sweep returns 0 without listing anything.
        if (active(ctx)) return 0;
        // Example: a file modified 8 days ago falls before the cutoff and is deleted, one modified
        // 6 days ago is kept unless its name ends in .part.
        long cutoff = System.currentTimeMillis() - KEEP_MS;
        return sweepDir(dir(ctx), cutoff, 0);
    }

    private static int sweepDir(File d, long cutoff, int depth) {
        // The vault directory is depth 0 and is itself never deleted; directories more than 3
        // levels below it return 0, so nothing inside them is touched.
        if (d == null || !d.isDirectory() || depth > 3) return 0;
        int n = 0;
        File[] kids = d.listFiles();
        if (kids == null) return 0;
        for (File f : kids) {
            if (f == null) continue;
            try {
                if (f.isDirectory()) {
                    n += sweepDir(f, cutoff, depth + 1);
                    File[] left = f.listFiles();
                    // A child directory is removed only if it is empty after its own sweep, and
                    // that deletion counts as one item in the total.
                    if (left == null || left.length == 0) {
                        if (f.delete()) n++;
                    }
                    continue;
                }
                if (f.lastModified() < cutoff || f.getName().endsWith(".part")) {
                    if (f.delete()) n++;
                }
            } catch (Throwable ignored) {}
        }
        return n;
    }

    /** 是否位于旧版 cache/share/ 目录下。 */
    public static boolean isLegacyCacheShare(Context ctx, File f) {
        if (f == null) return false;
        try {
            // Unlike isVaultFile, the share directory itself does not match; only paths below it
            // do.
            File base = new File(ctx.getApplicationContext().getCacheDir(), "share");
            String b = base.getCanonicalPath();
            String p = f.getCanonicalPath();
            return p.startsWith(b + File.separator);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** true → API 24 及以上，分享文件需通过 FileProvider。 */
    public static boolean needsProvider() {
        // Checks the SDK level only; the file itself is not examined.
        return Build.VERSION.SDK_INT >= 24;
    }
}
