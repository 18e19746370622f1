package com.ixverix.dibeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WebApkAdminActivityTest {

    @Test
    public void withoutKeyNothingIsRequestedAndSavedKeyLoadsAtOnce() throws Exception {
        WebApkAdminActivity none = Robolectric.buildActivity(WebApkAdminActivity.class).setup().get();
        MessageHubTest.withText(none.getWindow().getDecorView(), "加载全部应用").performClick();
        assertEquals("请先填写管理密钥", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        new LocalMessageStore(RuntimeEnvironment.getApplication()).setDevKey("dev-key-1");
        WebApkAdminActivity a = Robolectric.buildActivity(WebApkAdminActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        for (int i = 0; i < 200 && IntercomRoomActivityTest.startingWith(root, "加载失败") == null; i++) { Thread.sleep(50); ShadowLooper.idleMainLooper(); }
        assertNotNull(IntercomRoomActivityTest.startingWith(root, "加载失败"));
    }
}
