package com.ixverix.dibeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class CloudQrShareTest {

    @Test
    public void splitAppIsPackedIntoOneApksBeforeTheValidityChoice() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        File dir = new File(a.getFilesDir(), "app"); dir.mkdirs();
        File base = new File(dir, "base.apk"), split = new File(dir, "split_config.arm64_v8a.apk");
        Files.write(base.toPath(), new byte[]{'P', 'K', 1});
        Files.write(split.toPath(), new byte[]{'P', 'K', 2});
        PackageInfo pi = new PackageInfo();
        pi.packageName = "org.example.notes"; pi.versionName = "2.1";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        pi.applicationInfo.sourceDir = base.getAbsolutePath();
        pi.applicationInfo.splitSourceDirs = new String[]{split.getAbsolutePath()};
        shadowOf(a.getPackageManager()).installPackage(pi);

        CloudQrShare.start(a, "org.example.notes", "笔记", 7);
        Screens.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "二维码有效期".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 20000);
        assertEquals("二维码有效期", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));

        File[] made = new File(a.getCacheDir(), "cloud_upload").listFiles();
        assertEquals(1, made.length);
        assertTrue(made[0].getName(), made[0].getName().endsWith(".apks"));
        List<String> names = new ArrayList<>();
        try (ZipFile z = new ZipFile(made[0])) { Collections.list(z.entries()).forEach(e -> names.add(e.getName())); }
        assertTrue(names.toString(), names.contains("base.apk") && names.contains("split_config.arm64_v8a.apk"));
    }
}
