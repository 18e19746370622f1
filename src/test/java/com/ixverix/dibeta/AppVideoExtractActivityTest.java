package com.ixverix.dibeta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class AppVideoExtractActivityTest {

    @Test
    public void exportWritesApkVideoIntoMoviesThroughMediaStore() throws Exception {
        AppVideoExtractActivity a = Robolectric.buildActivity(AppVideoExtractActivity.class).setup().get();
        byte[] video = new byte[64];
        System.arraycopy("\0\0\0\u0018ftypisom".getBytes(StandardCharsets.ISO_8859_1), 0, video, 0, 12);
        File apk = new File(a.getCacheDir(), "game.apk");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(apk))) {
            z.putNextEntry(new ZipEntry("res/raw/intro.mp4"));
            z.write(video);
            z.closeEntry();
        }
        PackageInfo pi = new PackageInfo();
        pi.packageName = "org.example.game";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        pi.applicationInfo.sourceDir = apk.getAbsolutePath();
        shadowOf(a.getPackageManager()).installPackage(pi);
        ShadowContentResolver cr = shadowOf(a.getContentResolver());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        cr.registerOutputStream(Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/1"), saved);

        View root = a.getWindow().getDecorView();
        Screens.find(root, EditText.class).setText("org.example.game");
        Screens.byText(root, "开始扫描").performClick();
        Screens.waitUntil(() -> Screens.byText(root, "导出") != null, 10_000);
        Screens.byText(root, "导出").performClick();
        String toast = PosterMakerActivityTest.awaitToast("已导出");

        assertEquals("已导出：月明导出/应用视频/intro.mp4", toast);
        ContentValues cv = cr.getInsertStatements().get(0).getContentValues();
        assertEquals("Movies/月明导出/应用视频", cv.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("video/mp4", cv.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertArrayEquals(video, saved.toByteArray());
    }
}
