package com.ixverix.dibeta;

import android.app.Activity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 上传云端前打包安装包（在后台线程调用）：单 APK 应用复制一份 base.apk；
 * 分包应用把 base.apk 与全部分包原样打成一个 .apks（SplitApkMerger.packRawSplitsToZip）。
 * 产物放在应用缓存 cloud_upload/ 下，文件名即上传名。
 */
public final class CloudUploadPrep {

    private static final String MIME_APK = "application/vnd.android.package-archive";
    private static final String MIME_APKS = "application/zip";

    private CloudUploadPrep() {}

    public static final class Result {
        public String name;
        public File file;
        public String mime;
    }

    /** mode：打包方式，0 = 按上面的规则（调用方只用这一种）。 */
    public static Result prepare(Activity a, String pkg, String sourceApk, List<String> splitDirs,
                                 String desiredName, int mode) throws Exception {
        File base = sourceApk == null || sourceApk.isEmpty() ? null : new File(sourceApk);
        if (base == null || !base.isFile() || base.length() <= 0) throw new Exception("找不到该应用的安装包");
        List<File> splits = new ArrayList<>();
        if (splitDirs != null) for (String p : splitDirs) {
            File f = p == null ? null : new File(p);
            if (f != null && f.isFile() && f.length() > 0) splits.add(f);
        }
        // The name from the naming settings is kept as it is (suffix case included, e.g. ".aPK").
        String name = desiredName == null || desiredName.trim().isEmpty() ? pkg + ".apk" : desiredName.trim();
        name = name.replaceAll("[\\\\/:*?\"<>|]", "_");
        File dir = new File(a.getCacheDir(), "cloud_upload");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new Exception("无法创建缓存目录");

        Result r = new Result();
        if (splits.isEmpty()) {
            r.name = name;
            r.file = new File(dir, r.name);
            r.mime = MIME_APK;
            copy(base, r.file);
        } else {
            String stem = name.toLowerCase(Locale.ROOT).endsWith(".apk") ? name.substring(0, name.length() - 4) : name;
            r.name = stem + ".apks";
            r.file = new File(dir, r.name);
            r.mime = MIME_APKS;
            SplitApkMerger.Result z = SplitApkMerger.packRawSplitsToZip(base, splits, r.file, null);
            if (!z.ok) throw new Exception(z.message);
        }
        return r;
    }

    private static void copy(File from, File to) throws Exception {
        try (InputStream in = new FileInputStream(from); OutputStream os = new FileOutputStream(to)) {
            byte[] buf = new byte[256 * 1024]; int n;
            while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
        } catch (Exception e) {
            to.delete();
            throw new Exception("复制安装包失败：" + e.getMessage());
        }
    }
}
