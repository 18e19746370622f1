package com.ixverix.dibeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class WebApkAdminActivityTest {

    @Test
    public void withoutKeyNothingIsRequestedAndTheSavedKeyListsEveryUsersBuilds() throws Exception {
        WebApkAdminActivity none = Robolectric.buildActivity(WebApkAdminActivity.class).setup().get();
        Screens.byText(none.getWindow().getDecorView(), "加载全部应用").performClick();
        assertEquals("请先填写管理密钥", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        // A user's build, and the operator's developer key saved in the message centre.
        Await<JSONObject> made = new Await<>();
        CosmosApi.webApkCreate(new JSONObject().put("mode", "url").put("url", "https://books.example.org/").put("pkg", "org.example.ledger")
                .put("appName", "记账本").put("versionName", "2.0").put("versionCode", 2).put("cid", "someone-else")
                .put("permissions", new JSONArray().put("android.permission.INTERNET")), made::set);
        made.ok();
        Application app = RuntimeEnvironment.getApplication();
        new LocalMessageStore(app).setDevKey(StubBackend.devKey());

        WebApkAdminActivity a = Robolectric.buildActivity(WebApkAdminActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        Screens.waitUntil(() -> Screens.startingWith(root, "全部用户共 ") != null, 20000);
        View card = (View) Screens.byText(root, "🌐 网址 · 记账本").getParent();
        assertNotNull(Screens.startingWith(card, "org.example.ledger  ·  v2.0"));
        assertNotNull(Screens.containing(card, "用户 someone-else"));
    }
}
