package com.ixverix.dibeta;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class CloudAdminActivityTest {

    @Before
    public void startBackend() {
        StubBackend.ensureStarted();
    }

    private static boolean unlimited(String token) {
        try { return CloudAccountApi.meSync(token).unlimited; } catch (Exception e) { throw new AssertionError(e); }
    }

    @Test
    public void itSendsTheTokenTheAccountDialogStored() throws Exception {
        AccessGateTest.gateForThisTest();
        String user = CloudAccountApiTest.newUser();
        Await<CloudAccountApi.AuthResult> reg = new Await<>();
        CloudAccountApi.register(user, "secret-1", reg::set);
        reg.ok();
        CloudAdminApi.postSync("/api/admin/account/set", StubBackend.devKey(),
                new JSONObject().put("ident", user).put("action", "setadmin"));

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.showAccountDialog();
        home.accountUser.setText(user);
        home.accountPass.setText("secret-1");
        Screens.byText(home.accountDialog.getWindow().getDecorView(), "登录").performClick();
        CloudAccountStore session = new CloudAccountStore(home);
        Screens.waitUntil(session::isLoggedIn, 30000);
        String token = session.getToken();

        CloudAdminActivity a = Robolectric.buildActivity(CloudAdminActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        // The identity line is the server's echo of the account the screen's token names.
        Screens.waitUntil(() -> Screens.texts(root).contains("当前账号：" + user), 30000);
        assertTrue(Screens.texts(root), Screens.texts(root).contains("身份：管理员，凭证：云端账号令牌"));

        // The screen's admin request, made with the token, changes the account on the server.
        Screens.find(root, EditText.class, e -> String.valueOf(e.getContentDescription()).startsWith("搜索账号")).setText(user);
        Screens.byText(root, "按关键字搜索").performClick();
        Screens.waitUntil(() -> Screens.texts(root).contains("账号已更新，共 1 个"), 30000);
        assertFalse(CloudAccountApi.meSync(token).unlimited);
        Screens.byText(root, "放行无限").performClick();
        Screens.waitUntil(() -> Screens.texts(root).contains("放行无限失败") || unlimited(token), 30000);
        assertTrue(Screens.texts(root), unlimited(token));
    }
}
