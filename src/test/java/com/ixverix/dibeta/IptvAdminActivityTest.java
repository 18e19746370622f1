package com.ixverix.dibeta;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class IptvAdminActivityTest {

    @Test
    public void opensWithAdminKeyAndReportsUnreachableSourceList() throws Exception {
        // As CloudAdminActivity opens it: the active credential under "key".
        IptvAdminActivity a = Robolectric.buildActivity(IptvAdminActivity.class,
                new Intent().putExtra("key", "dev-key-1")).setup().get();
        View root = a.getWindow().getDecorView();
        assertNotNull(IntercomRoomActivityTest.startingWith(root, "已带入管理凭证"));
        for (int i = 0; i < 200 && IntercomRoomActivityTest.startingWith(root, "加载失败") == null; i++) { Thread.sleep(50); ShadowLooper.idleMainLooper(); }
        assertNotNull(IntercomRoomActivityTest.startingWith(root, "加载失败"));
    }
}
