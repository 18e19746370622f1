package com.ixverix.dibeta;

import static com.ixverix.dibeta.Screens.startingWith;
import static com.ixverix.dibeta.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class MediaLinkActivityTest {

    private MediaLinkActivity a;
    private View root, pick;

    @Before
    public void open() {
        StubBackend.ensureStarted();
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp3", "audio/mpeg");
        a = Robolectric.buildActivity(MediaLinkActivity.class).setup().get();
        root = a.getWindow().getDecorView();
        pick = Screens.byText(root, "选择文件并上传");
    }

    /** Picks the file as the document chooser would hand it back. */
    private void choose(File f) {
        pick.performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    @Test
    public void anUploadedSongGetsAPlayPageAndIsListed() throws Exception {
        File song = new File(a.getCacheDir(), "晚风.mp3");
        try (FileOutputStream o = new FileOutputStream(song)) { o.write(new byte[3000]); }
        choose(song);
        assertFalse(pick.isEnabled());
        waitUntil(() -> startingWith(root, "共 1 条直链") != null, 20000);
        assertNotNull(startingWith(root, "上传完成：晚风"));
        String links = startingWith(root, "播放网址：").getText().toString();
        String play = links.substring("播放网址：".length(), links.indexOf('\n'));
        assertTrue(play, play.startsWith("https://cosmos-api.example/m/"));
        HttpURLConnection c = (HttpURLConnection) new URL(play).openConnection();
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<audio controls src=\"/api/medialink/stream/"));
        }
        assertTrue(pick.isEnabled());
    }

    @Test
    public void aRefusedUploadIsReportedAndLetsYouPickAgain() throws Exception {
        File empty = new File(a.getCacheDir(), "空.mp3");
        empty.createNewFile();
        choose(empty);
        waitUntil(() -> startingWith(root, "上传失败") != null, 20000);
        assertEquals("上传失败：文件大小无效", startingWith(root, "上传失败").getText().toString());
        assertTrue(pick.isEnabled());
    }
}
