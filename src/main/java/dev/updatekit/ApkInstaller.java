package dev.updatekit;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.ixverix.dibeta.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

final class ApkInstaller {
    private static final String TAG = "ApkInstaller";

    /**
     * Swaps the five-character ".part" suffix for ".apk" in the same directory, e.g. dir/v42.part
     * gives dir/v42.apk; the file is neither renamed nor checked to exist.
     */
    static File completedFile(File partial) throws IOException {
        String name = partial.getName();
        if (!name.endsWith(".part")) throw new IOException("下载临时文件格式错误");
        return new File(partial.getParentFile(), name.substring(0, name.length() - 5) + ".apk");
    }

    /**
     * On API 28+ getLongVersionCode also carries the major version bits; older devices only have
     * the int versionCode.
     */
    private static long code(PackageInfo info) {
        if (Build.VERSION.SDK_INT >= 28) return info.getLongVersionCode();
        return info.versionCode;
    }

    /**
     * Compares signer sets ignoring order and duplicates; null or empty on either side counts as a
     * mismatch, so two unsigned packages never match.
     */
    private static boolean same(Signature[] a, Signature[] b) {
        return a != null && b != null && a.length > 0 && b.length > 0
            && new HashSet<>(Arrays.asList(a)).equals(new HashSet<>(Arrays.asList(b)));
    }

    /** API 28+ understands key rotation; older devices have only the plain signatures. */
    private static boolean compatibleSigner(PackageInfo old, PackageInfo archive) {
        if (Build.VERSION.SDK_INT >= 28) {
            if (old.signingInfo == null || archive.signingInfo == null) return false;
            Signature[] oldSigners = old.signingInfo.getApkContentsSigners();
            if (same(oldSigners, archive.signingInfo.getApkContentsSigners())) return true;
            // Rotation is only considered when both sides have exactly one signer; the installed
            // signer must then appear in the archive's signing certificate history.
            if (oldSigners == null || oldSigners.length != 1
                || old.signingInfo.hasMultipleSigners() || archive.signingInfo.hasMultipleSigners()) return false;
            Signature[] lineage = archive.signingInfo.getSigningCertificateHistory();
            return lineage != null && java.util.Arrays.asList(lineage).contains(oldSigners[0]);
        }
        // Before API 28 only an exact match of the plain signature sets passes.
        return same(old.signatures, archive.signatures);
    }

    /** 三种安装方案：严格校验 → 宽松校验 → FileProvider 兜底 */
    static Intent prepare(Activity activity, File apk, long expected) throws Exception {
        // 方案1：严格校验（当前安全方案）
        try {
            // A SecurityException here means the APK was parsed and rejected on identity, version
            // or signer, so it is rethrown instead of retried under looser checks.
            Intent intent = prepareStrict(activity, apk, expected);
            Log.i(TAG, "安装方案1（严格校验）成功");
            return intent;
        } catch (SecurityException e) {
            Log.w(TAG, "安装包校验未通过: " + e.getMessage());
            throw e;
        } catch (Exception e) {
            // Other failures (unparsable file, splits, minSdk, provider setup) are only logged so
            // that plan 2 runs.
            Log.w(TAG, "安装方案1失败: " + e.getMessage());
        }
        
        // 方案2：宽松校验（放宽部分校验，但仍有基本安全）
        try {
            Intent intent = prepareLenient(activity, apk, expected);
            Log.i(TAG, "安装方案2（宽松校验）成功");
            return intent;
        } catch (SecurityException e) {
            Log.w(TAG, "安装包校验未通过: " + e.getMessage());
            throw e;
        } catch (Exception e) {
            Log.w(TAG, "安装方案2失败: " + e.getMessage());
        }
        
        // 方案3：兜底 FileProvider，旧系统上失败时复制到内部缓存目录并使用 file:// URI
        try {
            // Plan 3 checks no package data, and its exceptions are only logged.
            Intent intent = prepareFallback(activity, apk);
            Log.i(TAG, "安装方案3（兜底Provider）成功");
            return intent;
        } catch (Exception e) {
            Log.w(TAG, "安装方案3失败: " + e.getMessage());
        }
        
        // Reached only when all three plans failed without a SecurityException.
        throw new IOException("所有安装方案均失败，请尝试手动下载后安装");
    }
    
    /** 方案1：严格校验（当前方案） */
    private static Intent prepareStrict(Activity activity, File apk, long expected) throws Exception {
        if (!apk.isFile() || apk.length() == 0) throw new IOException("安装包不存在或为空，请重新下载");
        PackageManager pm = activity.getPackageManager();
        // The same flags are used for the archive and the installed package, so compatibleSigner
        // reads signingInfo on API 28+ and signatures below.
        int flags = Build.VERSION.SDK_INT >= 28
            ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        if (archive == null) throw new IOException("系统无法解析此 APK");
        if (!activity.getPackageName().equals(archive.packageName))
            throw new SecurityException("APK 包名与当前应用不同");
        // The release number must equal the archive's version code exactly; e.g. expected 42 with
        // an APK built as 41 is rejected.
        if (code(archive) != expected)
            throw new SecurityException("发布序号必须与 APK versionCode 相同");
        if (archive.splitNames != null && archive.splitNames.length > 0)
            throw new IOException("不支持拆分安装包");
        // ApplicationInfo.minSdkVersion only exists from API 24, hence the SDK guard before
        // reading it.
        if (Build.VERSION.SDK_INT >= 24 && archive.applicationInfo != null
            && archive.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT)
            throw new IOException("新版要求 Android API " + archive.applicationInfo.minSdkVersion + " 或更高");
        if (!compatibleSigner(pm.getPackageInfo(activity.getPackageName(), flags), archive))
            throw new SecurityException("签名不兼容");
        String authority = activity.getPackageName() + ".updatekit.files";
        ProviderInfo provider = pm.resolveContentProvider(authority, 0);
        // The provider must belong to this app's uid and grant URI permissions, or the installer
        // could not be given read access.
        if (provider == null || provider.applicationInfo == null
            || provider.applicationInfo.uid != activity.getApplicationInfo().uid || !provider.grantUriPermissions)
            throw new IOException("UpdateKit FileProvider 配置错误");
        // Throws unless the APK sits directly in cache/update-kit under a plain letters-digits
        // name.
        Uri uri = UpdateFileProvider.getUriForFile(activity, authority, apk);
        // Opening through the resolver proves the provider can serve the file; a stat size of -1
        // means unknown and is not compared.
        try (ParcelFileDescriptor fd = activity.getContentResolver().openFileDescriptor(uri, "r")) {
            if (fd == null || (fd.getStatSize() >= 0 && fd.getStatSize() != apk.length())) throw new IOException("FileProvider 无法读取完整 APK");
        }
        return buildInstallIntent(uri);
    }
    
    /** 方案2：宽松校验（放宽签名、minSdkVersion校验，但保留包名和 versionCode 检查） */
    private static Intent prepareLenient(Activity activity, File apk, long expected) throws Exception {
        // Plan 2 also rejects files under 1024 bytes.
        if (!apk.isFile() || apk.length() < 1024) throw new IOException("安装包不存在或过小");
        PackageManager pm = activity.getPackageManager();
        
        // 只解析基本信息，不验证签名
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        // A second parse with GET_SIGNATURES; the signatures it yields are not compared
        // afterwards.
        if (archive == null) {
            // 再试一次带签名标志
            archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        }
        if (archive == null) throw new IOException("系统仍无法解析此 APK");
        
        // 只检查包名和版本号（防止下载错误的应用或版本）
        if (!activity.getPackageName().equals(archive.packageName))
            throw new SecurityException("APK 包名不匹配");
        if (code(archive) != expected)
            throw new SecurityException("发布序号必须与 APK versionCode 相同");
        
        String authority = activity.getPackageName() + ".updatekit.files";
        // The provider registration is not checked here, but getUriForFile still enforces the
        // cache-directory path rule.
        Uri uri = UpdateFileProvider.getUriForFile(activity, authority, apk);
        return buildInstallIntent(uri);
    }
    
    /** 方案3：兜底 FileProvider，旧系统上失败时复制到内部缓存目录并使用 file:// URI */
    private static Intent prepareFallback(Activity activity, File apk) throws Exception {
        if (!apk.isFile() || apk.length() < 1024) throw new IOException("安装包不存在或过小");
        
        // 不使用自定义的 UpdateFileProvider，而是使用应用的 FileProvider
        String authority = activity.getPackageName() + ".fileprovider";
        
        // 尝试使用应用的 FileProvider
        Uri uri;
        try {
            // Uses the app's own provider class under the .fileprovider authority; on API 24+ a
            // failure here propagates.
            uri = FileProvider.getUriForFile(activity, authority, apk);
        } catch (Exception e) {
            // 如果 FileProvider 也失败，旧系统上就复制到内部缓存目录并直接用 file://
            if (Build.VERSION.SDK_INT >= 24) throw e;
            File tempFile = new File(activity.getCacheDir(), "update_fallback.apk");
            copyFile(apk, tempFile);
            tempFile.setReadable(true, false);
            uri = Uri.fromFile(tempFile);
        }
        
        return buildInstallIntent(uri);
    }
    
    /** 构建安装 Intent */
    private static Intent buildInstallIntent(Uri uri) {
        // This MIME type is what routes ACTION_VIEW to the package installer.
        Intent intent = new Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive");
        // Putting the URI in ClipData as well lets FLAG_GRANT_READ_URI_PERMISSION cover it through
        // the clip, not only the data field.
        intent.setClipData(ClipData.newRawUri("应用更新安装包", uri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
    
    /** 复制文件 */
    private static void copyFile(File src, File dst) throws IOException {
        try (FileInputStream fis = new FileInputStream(src);
             FileOutputStream fos = new FileOutputStream(dst)) {
            // Copies in 64 KiB chunks until read returns -1; both streams close even when a write
            // fails.
            byte[] buf = new byte[65536];
            int len;
            while ((len = fis.read(buf)) != -1) fos.write(buf, 0, len);
        }
    }
}
