/*
 * Calls platform methods that exist only on newer API levels through reflection, each guarded by
 * an SDK_INT check and a catch, and returns a fallback when the call is unavailable or fails.
 * Permission-style checks fall back to true, the version code falls back to the int field, and the
 * SeekBar step falls back to writing a private field directly.
 */
package com.ixverix.dibeta;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.widget.AbsSeekBar;
import android.widget.SeekBar;

import java.lang.reflect.Field;

/**
 * 可选 API 能力的反射调用；调用失败时退回默认值。
 *  - PackageInfo.getLongVersionCode()（API 28 起，低版本退回 versionCode）
 *  - PackageManager.canRequestPackageInstalls()（未知来源安装，API 26 起）
 *  - Environment.isExternalStorageManager()（全盘文件访问，API 30 起）
 *  - SeekBar.setKeyProgressIncrement()（键盘步进，失败时直接写字段）
 */
public class ApiHelper {

    public static long getLongVersionCode(PackageInfo info) {
        if (Build.VERSION.SDK_INT >= 28) {
            try {
                // The reflected result is unboxed from Long; on failure, control drops to the int
                // versionCode below.
                return (long) PackageInfo.class.getMethod("getLongVersionCode")
                        .invoke(info);
            } catch (Throwable ignored) {
                // 拿不到就退回 int
            }
        }
        // Below API 28, or after a failed call, the int field is widened to long.
        return info.versionCode;
    }

    public static boolean canRequestPackageInstalls(PackageManager pm) {
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                return (boolean) PackageManager.class
                        .getMethod("canRequestPackageInstalls")
                        .invoke(pm);
            } catch (Throwable ignored) {
                // Any failure, like an API level below 26, answers true, so callers proceed as if
                // installs are allowed.
                return true;
            }
        }
        return true;
    }

    public static boolean isExternalStorageManager(Context ctx) {
        if (Build.VERSION.SDK_INT >= 30) {
            try {
                return (boolean) Environment.class
                        .getMethod("isExternalStorageManager")
                        .invoke(null);
            } catch (Throwable ignored) {
                return true;
            }
        }
        return true;
    }

    public static void setSeekBarStepOne(SeekBar seekBar) {
        try {
            // First tries the public setter with a step of 1, returning if it succeeds.
            SeekBar.class.getMethod("setKeyProgressIncrement", int.class)
                    .invoke(seekBar, 1);
            return;
        } catch (Throwable ignored) {}
        try {
            // As a fallback, sets the private mKeyProgressIncrement field on AbsSeekBar; if that
            // also fails, the SeekBar is left unchanged.
            Field f = AbsSeekBar.class.getDeclaredField("mKeyProgressIncrement");
            f.setAccessible(true);
            f.set(seekBar, 1);
        } catch (Throwable ignored) {}
    }
}
