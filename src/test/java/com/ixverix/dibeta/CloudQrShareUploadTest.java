package com.ixverix.dibeta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class CloudQrShareUploadTest {

    @Before
    public void startBackend() {
        StubBackend.ensureStarted();
    }

    private static String latestTitle() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? "" : String.valueOf(shadowOf(d).getTitle());
    }

    @Test
    public void uploadedAppGivesALinkThatDownloadsTheSameBytes() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        byte[] apk = new byte[300 * 1024];
        new Random(3).nextBytes(apk);
        File base = new File(a.getFilesDir(), "base.apk");
        Files.write(base.toPath(), apk);
        PackageInfo pi = new PackageInfo();
        pi.packageName = "org.example.notes"; pi.versionName = "2.1";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        pi.applicationInfo.sourceDir = base.getAbsolutePath();
        shadowOf(a.getPackageManager()).installPackage(pi);

        CloudQrShare.start(a, "org.example.notes", "笔记", 7);
        Screens.waitUntil(() -> "二维码有效期".equals(latestTitle()), 30000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.waitUntil(() -> "云端二维码已生成".equals(latestTitle()), 30000);
        assertEquals(1, UploadQuota.used(a, UploadQuota.CHANNEL_CLOUD));

        String link = null;
        for (View v : Screens.all(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView())) {
            if (v instanceof TextView && ((TextView) v).getText().toString().startsWith("https://")) link = ((TextView) v).getText().toString();
        }
        HttpURLConnection c = (HttpURLConnection) new URL(link).openConnection();
        assertEquals(link, 200, c.getResponseCode());
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) got.write(buf, 0, n);
        }
        assertArrayEquals(apk, got.toByteArray());
    }
}
