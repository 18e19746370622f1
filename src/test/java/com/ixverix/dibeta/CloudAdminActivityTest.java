package com.ixverix.dibeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudAdminActivityTest {

    @Test
    public void lockedGateShowsNoCapabilityListOnlyTheWayToTheGatePage() throws Exception {
        // As in a fresh process: the gate reads this install's (empty) state when the page starts it.
        Field started = AccessGate.class.getDeclaredField("started");
        started.setAccessible(true);
        started.setBoolean(AccessGate.get(), false);

        CloudAdminActivity a = Robolectric.buildActivity(CloudAdminActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        assertFalse(AccessGate.get().isUnlocked());
        assertNull(MessageHubTest.withText(root, "已绑定 / 可绑定后台的能力"));
        assertNull(MediaTestSupport.startingWith(root, "· 云端账号与额度"));
        assertNotNull(MediaTestSupport.startingWith(root, "管理功能仅对已放行的账号开放"));

        MessageHubTest.withText(root, "验证身份").performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(InnerBrowserActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getStringExtra("url"), i.getStringExtra("url")
                .startsWith("https://gate.example/gate.html?sharecode=YOUR_SHARE_CODE&cid=" + AccessGate.get().cid()));
        assertFalse(AccessGate.get().cid().isEmpty());
    }
}
