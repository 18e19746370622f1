package com.ixverix.dibeta;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MediaLinkActivityTest {

    @Test
    public void pickedSongStartsUploadAndAFailedUploadLetsYouPickAgain() throws Exception {
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp3", "audio/mpeg");
        MediaLinkActivity a = Robolectric.buildActivity(MediaLinkActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        View pick = MessageHubTest.withText(root, "选择文件并上传");
        pick.performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        File song = new File(a.getCacheDir(), "歌.mp3");
        try (FileOutputStream o = new FileOutputStream(song)) { o.write(new byte[3000]); }
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(song)));
        assertTrue(!pick.isEnabled());
        // The media-link backend is not reachable from here, so upload/init fails.
        for (int i = 0; i < 200 && IntercomRoomActivityTest.startingWith(root, "上传失败") == null; i++) { Thread.sleep(50); ShadowLooper.idleMainLooper(); }
        assertNotNull(IntercomRoomActivityTest.startingWith(root, "上传失败"));
        assertTrue(pick.isEnabled());
    }
}
