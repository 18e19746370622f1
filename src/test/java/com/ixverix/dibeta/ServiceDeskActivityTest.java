package com.ixverix.dibeta;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import java.io.File;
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
        Screens.waitUntil(() -> Screens.containing(root, "暂无官方公告") != null, 20000);

        Screens.containing(root, "创建应用并生成接入 ZIP").performClick();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> in = Screens.all(form.getWindow().getDecorView(), EditText.class);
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

        Screens.containing(root, "应用检查更新演示").performClick();
        AlertDialog check = ShadowAlertDialog.getLatestAlertDialog();
        in = Screens.all(check.getWindow().getDecorView(), EditText.class);
        in.get(0).setText(m.group(1));
        in.get(1).setText("0");
        check.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String res = waitForDialog("检查结果");
        assertTrue(res, res.startsWith("发现新版本：1.2.0（1）"));
    }

    /** Waits for the shown dialog with this title and returns its message. */
    private static String waitForDialog(String title) {
        Screens.waitUntil(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
        }, 20000);
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
