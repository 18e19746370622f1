package dev.updatekit;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.widget.Toast;

/**
 * Deploy side: a single static entry for the APP (each APP has its own application id and
 * signing key, so a fork only needs to modify the constants below). You may ignore this
 * class and directly call {@link AndroidUpdater#check}.
 */
public final class AppUpdates {
    // Modify these lines to deploy to your own server
    private static final String BASE_URL = "http://203.0.113.10:18880/"; // 记得改成自己的服务器地址
    private static final String APP_ID = "com.example.app"; // 记得改成你的包名com.example.yourapp
    private static final String CHANNEL = "stable";
    private static final String PUBLIC_KEY = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEA171mONxE1wMprsDZrxCVDZ+OQnXUu/Hj3BXU9donlpArFjjchP+wJgjbC0iRVW6lOKK4Xxsi4Bhgw4OYZG6GG/BGdtCjKjaNSul/dJQSrYZGSRA3w/3H9ZYDXWj3gOXiNLYWCZZ/nCvdj7bnruzHvEYZ15DQ02JLTsK8FtbPlNxO88POYnv2MeFy8DkS+3y7JpRZGYAHDQy+ent5DfUioQAVMM/D0pob95w7NWC5hSUy9AAPXmL4jwEylbfZhmdMDxqv8gDHjd4el+H0Da+yo7u4z0Amz8uDcO1qqfwreYYD+l5O4Rbm35fEileh3Ld76MsG3dgRcdQ1Hp1YWgwNU1ZHgWEbBYUTyQrCUMM8PAQnmsWvjNnDIdiXBBNZu0DgZcBTagpTI1+bQCMfn1/BTb9rXkEIBudDYb0AKObAsCCkHr+Xjhv5QiZ/bfLbIM93LvV/Y0lnwoZAN0To3wyLyWsN/SiQEVaaKD0WFFj7B5O7nR+RSwddZHDenct7UUKvAgMBAAE=";

    /** The server address: BASE_URL unless the system property dev.updatekit.base_url names another. */
    private static String baseUrl() {
        return System.getProperty("dev.updatekit.base_url", BASE_URL);
    }

    /** Check for updates against the installed version code. */
    public static void check(final Activity activity) {
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            long versionCode = Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
            AndroidUpdater.check(activity, baseUrl(), APP_ID, CHANNEL, PUBLIC_KEY, versionCode);
        } catch (Exception e) {
            String reason = e.getMessage();
            Toast.makeText(activity, "检查更新失败，稍后再试" + (reason == null ? "" : "（" + reason + "）"), Toast.LENGTH_SHORT).show();
        }
    }

    /** View announcements/changelogs. */
    public static void announcements(final Activity activity) {
        try {
            AndroidUpdater.announcements(activity, baseUrl(), APP_ID, CHANNEL, PUBLIC_KEY);
        } catch (Exception e) {
            String reason = e.getMessage();
            Toast.makeText(activity, "公告暂时打不开，稍后再试" + (reason == null ? "" : "（" + reason + "）"), Toast.LENGTH_SHORT).show();
        }
    }
}
