package com.ixverix.dibeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VoicePickerActivityTest {

    @Test
    public void unreachableVoiceServiceIsReportedAndNoVoiceIsReturned() throws Exception {
        // As RingtoneStudioActivity opens it: the current voice index for the picker to mark.
        VoicePickerActivity a = Robolectric.buildActivity(VoicePickerActivity.class,
                new Intent().putExtra("voiceIndex", 2)).setup().get();
        View root = a.getWindow().getDecorView();
        for (int i = 0; i < 200 && IntercomRoomActivityTest.startingWith(root, "音色加载失败") == null; i++) { Thread.sleep(50); ShadowLooper.idleMainLooper(); }
        assertNotNull(IntercomRoomActivityTest.startingWith(root, "音色加载失败"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }
}
