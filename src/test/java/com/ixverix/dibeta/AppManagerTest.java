package com.ixverix.dibeta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {

    /** Installs a package whose APK is a small real zip (manifest + classes.dex); returns the APK file. */
    static File install(String pkg, String label, boolean writeApk) throws Exception {
        File apk = new File(Files.createTempDirectory("apk").toFile(), "base.apk");
        if (writeApk) {
            try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(apk))) {
                z.putNextEntry(new ZipEntry("AndroidManifest.xml"));
                z.write(("<manifest package=\"" + pkg + "\"/>").getBytes("UTF-8"));
                z.putNextEntry(new ZipEntry("classes.dex"));
                z.write(new byte[]{'d', 'e', 'x', '\n', '0', '3', '5', 0, 1, 2, 3});
            }
        }
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionName = "1.2.3";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = label;
        pi.applicationInfo.sourceDir = apk.getPath();
        pi.applicationInfo.publicSourceDir = apk.getPath();
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
        return apk;
    }

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static View row(MainActivity a, String pkg) {
        ListView lv = a.listView;
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (((MainActivity.AppInfo) lv.getAdapter().getItem(i)).packageName.equals(pkg)) {
                return lv.getAdapter().getView(i, null, lv);
            }
        }
        throw new AssertionError("no row for " + pkg);
    }

    static void menuAction(MainActivity a, String pkg, int... ids) {
        row(a, pkg).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        for (int id : ids) d.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    static String toast() {
        String t = ShadowToast.getTextOfLatestToast();
        return t == null ? "" : t;
    }

    static File exportRoot() {
        return new File(Environment.getExternalStorageDirectory(), "月明导出");
    }

    @Test
    public void renamedAppExportsToExportFolderUnderThatName() throws Exception {
        File apk = install("org.example.notes", "Notes Demo", true);
        MainActivity a = start();
        menuAction(a, "org.example.notes", R.id.action_expand_ops, R.id.action_rename);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        Screens.all(rename.getWindow().getDecorView(), EditText.class).get(0).setText("Notes");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        menuAction(a, "org.example.notes", R.id.action_export_apk);
        File out = new File(exportRoot(), "Notes_V1.2.3.APK");
        Screens.waitUntil(() -> toast().startsWith("已导出"), 10000);
        assertEquals("已导出：" + out.getAbsolutePath(), toast());
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(out.toPath()));
    }

    @Test
    public void batchDialogExportsTheTwoPickedApps() throws Exception {
        install("org.example.alpha", "Alpha", true);
        install("org.example.beta", "Beta", true);
        install("org.example.gamma", "Gamma", true);
        MainActivity a = start();
        row(a, "org.example.alpha").performLongClick();
        row(a, "org.example.beta").performClick();
        assertEquals(View.VISIBLE, a.selectBar.getVisibility());
        a.selectBar.getChildAt(1).performClick();

        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Screens.texts(d.getWindow().getDecorView()).contains("已选 2/"));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.waitUntil(() -> toast().startsWith("批量导出完成"), 10000);
        assertTrue(toast(), toast().startsWith("批量导出完成：成功 2 个，失败 0 个"));
        assertTrue(new File(exportRoot(), "Alpha_V1.2.3.APK").isFile());
        assertTrue(new File(exportRoot(), "Beta_V1.2.3.APK").isFile());
        assertTrue(!new File(exportRoot(), "Gamma_V1.2.3.APK").exists());
    }

    @Test
    public void compressToZipHoldsTheApkUnderItsExportName() throws Exception {
        install("org.example.zipme", "ZipMe", true);
        MainActivity a = start();
        menuAction(a, "org.example.zipme", R.id.action_expand_ops, R.id.action_compress_apk);
        AlertDialog formats = (AlertDialog) ShadowDialog.getLatestDialog();
        formats.getListView().performItemClick(null, 0, 0);
        Screens.waitUntil(() -> toast().startsWith("已压缩"), 10000);
        File zip = new File(exportRoot(), "ZipMe_V1.2.3.zip");
        assertEquals("已压缩：" + zip.getAbsolutePath(), toast());
        try (ZipFile z = new ZipFile(zip)) {
            assertNotNull(z.getEntry("ZipMe_V1.2.3.APK"));
            assertEquals(1, z.size());
        }
    }

    @Test
    public void appInfoShowsPackageAndApkStructureRows() throws Exception {
        install("org.example.info", "InfoApp", true);
        MainActivity a = start();
        menuAction(a, "org.example.info", R.id.action_app_info);
        Screens.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && Screens.textList(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("DEX 数量"), 10000);
        List<String> t = Screens.textList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals("org.example.info", t.get(t.indexOf("包名") + 1));
        assertEquals("1", t.get(t.indexOf("DEX 数量") + 1));
    }

    @Test
    public void actionOnAppWhoseApkIsGoneReportsTheFailure() throws Exception {
        install("org.example.gone", "Gone", false);
        MainActivity a = start();
        menuAction(a, "org.example.gone", R.id.action_export_apk);
        assertEquals("导出 APK失败：安装包不存在（应用可能已卸载或移动）", toast());
        assertTrue(!new File(exportRoot(), "Gone_V1.2.3.APK").exists());
    }
}
