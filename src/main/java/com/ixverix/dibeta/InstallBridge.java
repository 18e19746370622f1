package com.ixverix.dibeta;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import java.io.File;

/**
 * 把一个 APK 交给系统安装器。
 *
 * <p>Android 8 起本应用需要「安装未知应用」许可：没有时先带用户去系统设置页打开，回来再点安装。
 * APK 通过 FileProvider（authority 由调用方给出）以 content:// 交出，并授予读取权限。
 * 找不到安装器等失败以异常抛给调用方提示。</p>
 */
public final class InstallBridge {

    private static final String TAG = "InstallBridge";

    private InstallBridge() {}

    public static void launch(Context ctx, File apk, String authority) {
        if (Build.VERSION.SDK_INT >= 26 && !ApiHelper.canRequestPackageInstalls(ctx.getPackageManager())) {
            CrashHandler.log("ACTION", TAG, "缺少安装未知应用许可，转到系统设置：" + apk.getName());
            Intent set = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + ctx.getPackageName()));
            if (!(ctx instanceof Activity)) set.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(set);
            Toast.makeText(ctx, "请允许本应用「安装未知应用」，返回后再点一次安装", Toast.LENGTH_LONG).show();
            return;
        }
        Uri uri = androidx.core.content.FileProvider.getUriForFile(ctx, authority, apk);
        Intent it = new Intent(Intent.ACTION_VIEW);
        it.setDataAndType(uri, "application/vnd.android.package-archive");
        it.setClipData(ClipData.newRawUri(apk.getName(), uri));
        it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!(ctx instanceof Activity)) it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(it);
        CrashHandler.log("ACTION", TAG, "已交给系统安装器：" + apk.getName());
    }
}
