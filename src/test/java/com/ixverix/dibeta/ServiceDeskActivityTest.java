package com.ixverix.dibeta;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import backend.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class ServiceDeskActivityTest {

    @Before
    public void startBackend() {
        StubBackend.ensureStarted();
    }

    @Test
    public void createdAppGetsAnIntegrationZipAndItsUpdateIsFound() throws Exception {
        ServiceDeskActivity a = Robolectric.buildActivity(ServiceDeskActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        WebApkBuildTest.waitForText(root, "暂无官方公告");

        WebApkBuildTest.find(root, "创建应用并生成接入 ZIP").performClick();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> in = edits(form.getWindow().getDecorView());
        in.get(0).setText("天气小助手");
        in.get(1).setText("com.example.weather");
        in.get(2).setText("1.2.0");
        in.get(3).setText("首个版本");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        String msg = waitForDialog("生成完成");
        Matcher m = Pattern.compile("应用ID：(app_\\w+)[\\s\\S]*接入 ZIP：\\n(\\S+\\.zip)").matcher(msg);
        assertTrue(msg, m.find());
        try (ZipFile zip = new ZipFile(new File(m.group(2)))) {
            assertNotNull(zip.getEntry(m.group(1) + "/update-config.json"));
            assertNotNull(zip.getEntry(m.group(1) + "/android/UpdateChecker.java"));
        }

        WebApkBuildTest.find(root, "应用检查更新演示").performClick();
        AlertDialog check = ShadowAlertDialog.getLatestAlertDialog();
        in = edits(check.getWindow().getDecorView());
        in.get(0).setText(m.group(1));
        in.get(1).setText("0");
        check.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String res = waitForDialog("检查结果");
        assertTrue(res, res.startsWith("发现新版本：1.2.0（1）"));
    }

    private static String waitForDialog(String title) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()))) return String.valueOf(shadowOf(d).getMessage());
        }
        fail("no dialog \"" + title + "\"");
        return null;
    }

    private static List<EditText> edits(View v) {
        List<EditText> l = new ArrayList<>();
        if (v instanceof EditText) l.add((EditText) v);
        else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) l.addAll(edits(((ViewGroup) v).getChildAt(i)));
        return l;
    }
}
