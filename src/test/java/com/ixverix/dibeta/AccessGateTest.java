package com.ixverix.dibeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import backend.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class AccessGateTest {

    @Before
    public void startBackend() {
        StubBackend.ensureStarted();
    }

    /**
     * AccessGate is one object for the whole test JVM, while Robolectric gives every test a new
     * Application: the next start() binds it to this test's (its prefs, session and lifecycle).
     */
    static void gateForThisTest() throws Exception {
        Field started = AccessGate.class.getDeclaredField("started");
        started.setAccessible(true);
        started.setBoolean(AccessGate.get(), false);
    }

    @Test
    public void plainAccountStaysLockedAndTheAdminRoleUnlocks() throws Exception {
        gateForThisTest();
        String user = CloudAccountApiTest.newUser();
        CloudAccountApiTest.registerAndLogin(user);
        ActivityController<CloudAdminActivity> screen = Robolectric.buildActivity(CloudAdminActivity.class).setup();
        CloudAdminActivity a = screen.get();
        View root = a.getWindow().getDecorView();
        SharedPreferences gate = a.getSharedPreferences("ym_access_gate_prefs", Context.MODE_PRIVATE);
        Screens.waitUntil(() -> gate.getLong("cacheAt", 0) > 0, 30000);   // the gate's answer
        assertFalse(AccessGate.get().isUnlocked());
        assertFalse(Screens.texts(root).contains("我的管理权限"));

        CloudAdminApi.postSync("/api/admin/account/set", StubBackend.devKey(),
                new JSONObject().put("ident", user).put("action", "setadmin"));
        Screens.byText(root, "验证身份").performClick();
        assertEquals(InnerBrowserActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        screen.pause().resume();   // back from the gate page: the gate asks the server again

        Screens.waitUntil(() -> Screens.texts(root).contains("我的管理权限"), 30000);
        assertTrue(AccessGate.get().isUnlocked());
        assertEquals("admin", AccessGate.get().role());
        assertTrue(Screens.texts(root).contains("当前身份：admin"));
    }
}
