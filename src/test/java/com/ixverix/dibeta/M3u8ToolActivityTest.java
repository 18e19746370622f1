package com.ixverix.dibeta;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class M3u8ToolActivityTest {

    @Test
    public void aStreamMergedToTsDecodesWithoutAacErrors() throws Exception {
        M3u8ToolActivity a = Robolectric.buildActivity(M3u8ToolActivity.class).setup().get();
        File hls = new File(a.getCacheDir(), "hls");
        hls.mkdirs();
        // A 3 s stream in 1 s segments, H.264 + AAC, as HLS servers send it.
        MediaTestSupport.ffmpeg(new File(hls, "index.m3u8"), "-f", "lavfi", "-i", "color=c=blue:s=160x120:r=25:d=3",
                "-f", "lavfi", "-i", "sine=frequency=440:duration=3", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-g", "25",
                "-c:a", "aac", "-f", "hls", "-hls_time", "1", "-hls_playlist_type", "vod");
        HttpServer srv = MediaTestSupport.serveDir(hls);
        try {
            View root = a.getWindow().getDecorView();
            Screens.find(root, EditText.class).setText("http://127.0.0.1:" + srv.getAddress().getPort() + "/index.m3u8");
            Screens.byText(root, "开始下载合并").performClick();    // the format starts at 合并为 TS
            TextView status = Screens.startingWith(root, "准备中");
            Screens.waitUntil(() -> Screens.byText(root, "开始下载合并").isEnabled(), 60000);
            String done = status.getText().toString();
            assertTrue(done, done.startsWith("完成，已保存到 "));
            String ts = done.substring("完成，已保存到 ".length(), done.lastIndexOf('（'));
            assertTrue(ts, ts.endsWith(".ts"));
            // -xerror: ffmpeg fails on the first error decoding the merged file's audio.
            MediaTestSupport.ffmpeg(new File(a.getCacheDir(), "audio.wav"), "-xerror", "-i", ts, "-map", "0:a");
        } finally {
            srv.stop(0);
        }
    }
}
