package com.ixverix.dibeta;

import static com.ixverix.dibeta.MediaTestSupport.*;
import static com.ixverix.dibeta.Screens.byText;
import static com.ixverix.dibeta.Screens.startingWith;
import static com.ixverix.dibeta.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoToolsActivityTest {

    @Test
    public void twoClipsAreJoinedIntoOneFileOfBothLengths() throws Exception {
        VideoToolsActivity a = Robolectric.buildActivity(VideoToolsActivity.class).setup().get();
        File c1 = clip(new File(a.getCacheDir(), "one.mp4"), "blue", "320x240", 1, true);
        File c2 = clip(new File(a.getCacheDir(), "two.mp4"), "red", "320x240", 1.5, true);
        // file Uris: closing a provider's stream needs java.io opened to Robolectric under Java 17
        String name = join(a, Uri.fromFile(c1), Uri.fromFile(c2));

        // the result dialog comes up; the toast names the output, written to the storage root
        assertNotNull(name, byText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "保存到相册/本地"));
        File out = new File(Environment.getExternalStorageDirectory(), name);
        assertEquals("ftyp", head(out, 4, 4));
        assertEquals(2.5, Double.parseDouble(probe(out, "format=duration")), 0.2);
        assertEquals("video\naudio", probe(out, "stream=codec_type"));
    }

    @Test
    public void aClipThatCannotBeReadEndsInAMessage() throws Exception {
        VideoToolsActivity a = Robolectric.buildActivity(VideoToolsActivity.class).setup().get();
        assertEquals("有视频读不到", join(a, Uri.fromFile(new File(a.getCacheDir(), "gone.mp4"))));
    }

    /** Picks the clips for the join card, confirms, and returns the toast the job ends with. */
    private static String join(VideoToolsActivity a, Uri... clips) throws Exception {
        View root = a.getWindow().getDecorView();
        ((View) startingWith(root, "按选择顺序拼接").getParent()).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        ClipData picked = ClipData.newRawUri("", clips[0]);
        for (int i = 1; i < clips.length; i++) picked.addItem(new ClipData.Item(clips[i]));
        Intent data = new Intent();
        data.setClipData(picked);
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, data);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null, 60000);
        return ShadowToast.getTextOfLatestToast();
    }
}
