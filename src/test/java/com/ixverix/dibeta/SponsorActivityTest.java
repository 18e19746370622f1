package com.ixverix.dibeta;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class SponsorActivityTest {

    @Test
    public void theListFetchedFromTheCloudReplacesTheCachedOne() throws Exception {
        StubBackend.ensureStarted();
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("ym_sponsor", Context.MODE_PRIVATE).edit()
                .putString("cache_json", "{\"ok\":true,\"sponsors\":[{\"name\":\"小林\",\"message\":\"加油\"}]}")
                .commit();
        SponsorActivity a = Robolectric.buildActivity(SponsorActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        // The cached list shows first; the stand-in's list (admin-backend.example/api/sponsor/list)
        // replaces it, and is empty until its operator fills it.
        Screens.waitUntil(() -> Screens.byText(root, "共 0 位赞赏者 · 已同步云端") != null, 20000);
        assertNull(Screens.byText(root, "小林 —— 加油"));
        assertTrue(app.getSharedPreferences("ym_sponsor", Context.MODE_PRIVATE).getString("cache_json", "").contains("\"sponsors\":[]"));
    }
}
