package com.ixverix.dibeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InternalDownloadManagerTest {

    /** A finished download of an APK, as the download pool records it, and the screen open on it. */
    private static InternalDownloadManager screenWithDownloadedApk(boolean mayInstall) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(mayInstall);
        // Where the pool puts it on a device: Download/星河导出 on the external storage.
        File dir = new File(Environment.getExternalStorageDirectory(), "Download/星河导出");
        dir.mkdirs();
        File apk = new File(dir, "tool.apk");
        try (FileOutputStream o = new FileOutputStream(apk)) { o.write(new byte[2048]); }
        InternalDownloadManager.Task t = new InternalDownloadManager.Task();
        t.id = "1"; t.url = "https://files.example/tool.apk"; t.name = "tool.apk";
        t.status = "done"; t.path = apk.getAbsolutePath();
        app.getSharedPreferences("ym_internal_downloads", Context.MODE_PRIVATE).edit()
                .putString("tasks", new JSONArray().put(t.toJson()).toString()).commit();
        return Robolectric.buildActivity(InternalDownloadManager.class).setup().get();
    }

    @Test
    public void openingDownloadedApkHandsItToInstallerThroughFileProvider() throws Exception {
        MediaTestSupport.resetFileProviderRoots();
        InternalDownloadManager a = screenWithDownloadedApk(true);
        Screens.byText(a.getWindow().getDecorView(), "打开/安装").performClick();
        Intent it = shadowOf(a).getNextStartedActivity();
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast(), it != null);
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals("application/vnd.android.package-archive", it.getType());
        assertEquals("content://com.ixverix.dibeta.fileprovider/external/Download/%E6%98%9F%E6%B2%B3%E5%AF%BC%E5%87%BA/tool.apk",
                it.getData().toString());
        assertTrue((it.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void withoutInstallPermissionUserIsSentToSettingsFirst() throws Exception {
        InternalDownloadManager a = screenWithDownloadedApk(false);
        Screens.byText(a.getWindow().getDecorView(), "打开/安装").performClick();
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, it.getAction());
        assertEquals("package:com.ixverix.dibeta", it.getDataString());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
