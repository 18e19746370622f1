package dev.updatekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class AppUpdatesTest {

    @Test
    public void builtInKeyReportsThatTheSignatureDoesNotVerify() {
        // The setting (pom.xml) points the kit at the stand-in, never at the fixed address.
        assertEquals(AndroidUpdaterTest.SERVER, System.getProperty("dev.updatekit.base_url"));
        StubBackend.ensureStarted();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppUpdates.check(activity);
        AlertDialog failed = AndroidUpdaterTest.nextDialog(null);
        assertEquals("更新未完成", shadowOf(failed).getTitle().toString());
        String message = shadowOf(failed).getMessage().toString();
        assertTrue(message, message.contains("发布签名无效") && message.contains("已尝试 1 条线路"));
    }
}
