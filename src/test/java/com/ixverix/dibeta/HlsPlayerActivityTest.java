package com.ixverix.dibeta;

import static com.ixverix.dibeta.MediaTestSupport.ffmpeg;
import static com.ixverix.dibeta.Screens.byText;
import static com.ixverix.dibeta.Screens.find;
import static com.ixverix.dibeta.Screens.startingWith;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;

import androidx.media3.exoplayer.ExoPlayer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HlsPlayerActivityTest {

    @Test
    public void servedPlaylistPlaysWithItsDuration() throws Exception {
        // 4 s of test picture and tone in 1 s MPEG-TS segments, under a master playlist of one variant.
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "hls");
        dir.mkdirs();
        ffmpeg(new File(dir, "index.m3u8"), "-f", "lavfi", "-i", "testsrc=s=160x120:r=25:d=4", "-f", "lavfi",
                "-i", "sine=frequency=440:duration=4", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-g", "25", "-c:a", "aac",
                "-f", "hls", "-hls_time", "1", "-hls_list_size", "0", "-master_pl_name", "master.m3u8");
        HttpServer srv = MediaTestSupport.serveDir(dir);
        ActivityController<HlsPlayerActivity> c = Robolectric.buildActivity(HlsPlayerActivity.class).setup();
        try {
            View root = c.get().getWindow().getDecorView();
            find(root, EditText.class).setText("http://127.0.0.1:" + srv.getAddress().getPort() + "/master.m3u8");
            byText(root, "播放").performClick();
            Screens.waitUntil(() -> startingWith(root, "播放中，时长 ") != null, 30000);

            Field f = HlsPlayerActivity.class.getDeclaredField("player");
            f.setAccessible(true);
            assertEquals(4000, ((ExoPlayer) f.get(c.get())).getDuration(), 300);
        } finally {
            c.destroy();
            srv.stop(0);
        }
    }
}
