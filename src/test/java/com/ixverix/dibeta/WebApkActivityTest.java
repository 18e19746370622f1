package com.ixverix.dibeta;

import static com.ixverix.dibeta.Screens.startingWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.time.Duration;
import java.util.jar.JarFile;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class WebApkActivityTest {

    @Test
    public void aBuildFromTheFormIsDownloadedAndHandedToTheInstaller() throws Exception {
        StubBackend.ensureStarted();
        MediaTestSupport.resetFileProviderRoots();
        WebApkActivity a = Robolectric.buildActivity(WebApkActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        EditText url = Screens.find(root, EditText.class);      // ① 目标网址
        url.setText("https://notes.example.org/");
        Screens.byText(root, "开始编译签名 APK").performClick();
        // The page polls the build's state every 800 ms on the main looper.
        waitFor(root, "编译完成，签名校验通过");
        String result = startingWith(root, "来源：网址").getText().toString();
        assertTrue(result, result.contains("包名：com.example.webapp\n版本：1.0（版本号 1）\n签名校验：v1=通过"));

        Screens.byText(root, "直接安装").performClick();
        waitFor(root, "已调起系统安装器（");
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        File[] apks = a.getExternalFilesDir("apks").listFiles();
        assertEquals(1, apks.length);
        try (JarFile jf = new JarFile(apks[0], true)) {
            assertNotNull(jf.getEntry("AndroidManifest.xml"));
            assertNotNull(jf.getEntry("META-INF/CERT.SF"));
        }
    }

    @Test
    public void afterDeletingOneOfTwoAppsOnlyTheOtherCardIsLeft() throws Exception {
        StubBackend.ensureStarted();
        String cid = new LocalMessageStore(RuntimeEnvironment.getApplication()).getClientId();
        for (String name : new String[] {"记账本", "天气"}) {
            Await<JSONObject> made = new Await<>();
            CosmosApi.webApkCreate(new JSONObject().put("url", "https://notes.example.org/").put("pkg", "com.example.webapp")
                    .put("appName", name).put("versionName", "1.0").put("cid", cid), made::set);
            made.ok();
        }
        View root = Robolectric.buildActivity(WebApkHistoryActivity.class).setup().get().getWindow().getDecorView();
        waitFor(root, "我生成过 2 个应用");
        Screens.byText(root, "删除").performClick();    // the newest card is first: 天气
        waitFor(root, "我生成过 1 个应用");
        assertEquals(1, Screens.all(root, Button.class).stream().filter(b -> "删除".contentEquals(b.getText())).count());
        assertNotNull(startingWith(root, "🌐 网址 · 记账本"));
        assertNull(startingWith(root, "🌐 网址 · 天气"));
    }

    private static void waitFor(View root, String prefix) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (startingWith(root, prefix) != null) return;
        }
        fail("no view starts with \"" + prefix + "\"; status: " + startingWith(root, "编译"));
    }
}
