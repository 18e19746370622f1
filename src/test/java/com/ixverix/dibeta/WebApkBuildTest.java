package com.ixverix.dibeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.util.jar.JarFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class WebApkBuildTest {

    @Before
    public void startBackend() {
        StubBackend.ensureStarted();
    }

    @Test
    public void aBuildYieldsASignedApkThatMyAppsLists() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String cid = new LocalMessageStore(app).getClientId();
        JSONObject body = new JSONObject().put("mode", "url").put("url", "https://shop.example.org/").put("pkg", "com.example.shop")
                .put("appName", "小店").put("versionName", "1.2").put("versionCode", 3).put("cid", cid)
                .put("permissions", new JSONArray().put("android.permission.INTERNET"));
        Await<JSONObject> created = new Await<>();
        CosmosApi.webApkCreate(body, created::set);
        String job = created.ok().getString("jobId");

        JSONObject st = null;
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            Await<JSONObject> s = new Await<>();
            CosmosApi.webApkStatus(job, s::set);
            st = s.ok();
            if (!"queued".equals(st.optString("state")) && !"running".equals(st.optString("state"))) break;
        }
        assertEquals(st.toString(), "done", st.getString("state"));
        JSONObject res = st.getJSONObject("result");
        assertEquals("通过", res.getJSONObject("verify").getString("v1"));
        assertTrue(res.getString("badging"), res.getString("badging").contains("name='com.example.shop' versionCode='3' versionName='1.2'"));

        File apk = new File(app.getCacheDir(), "webapk.apk");
        Await<File> dl = new Await<>();
        CosmosApi.downloadToFile(res.getString("downloadPath"), apk, dl::set);
        assertEquals(res.getLong("size"), dl.ok().length());
        try (JarFile jf = new JarFile(apk, true)) {
            assertNotNull(jf.getEntry("AndroidManifest.xml"));
            assertNotNull(jf.getEntry("META-INF/CERT.SF"));
        }

        WebApkHistoryActivity a = Robolectric.buildActivity(WebApkHistoryActivity.class).setup().get();
        Screens.waitUntil(() -> Screens.containing(a.getWindow().getDecorView(), "我生成过 1 个应用") != null, 20000);
    }
}
