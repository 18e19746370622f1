package com.ixverix.dibeta;

import static com.ixverix.dibeta.MediaTestSupport.*;
import static com.ixverix.dibeta.Screens.byText;
import static com.ixverix.dibeta.Screens.startingWith;
import static com.ixverix.dibeta.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PitchStudioActivityTest {

    @Test
    public void importedToneIsProbedAndExportedAsWavAndFlac() throws Exception {
        PitchStudioActivity a = Robolectric.buildActivity(PitchStudioActivity.class).setup().get();
        File tone = ffmpeg(new File(a.getCacheDir(), "tone.mp3"), "-f", "lavfi", "-i", "sine=frequency=440:duration=2");
        View root = a.getWindow().getDecorView();

        byText(root, "导入歌曲").performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contentUri(a, tone)));
        waitUntil(() -> startingWith(root, "已导入：") != null, 20000);
        // the engine's probe: 2 s, 44.1 kHz mono
        assertEquals("已导入：tone.mp3 · 0:02 · 44.1kHz 单声道", startingWith(root, "已导入：").getText().toString());

        File dir = new File(Environment.getExternalStorageDirectory(), "月明导出");
        String[][] jobs = {{"WAV", ".wav", "RIFF", "WAVE"}, {"FLAC", ".flac", "fLaC", null}};
        for (String[] job : jobs) {
            byText(root, job[0]).performClick();
            byText(root, "导出成品").performClick();
            waitUntil(() -> startingWith(root, "导出完成：") != null || startingWith(root, "导出失败") != null, 60000);
            TextView done = startingWith(root, "导出完成：");
            assertTrue(String.valueOf(startingWith(root, "导出失败")), done != null);
            String name = done.getText().toString().substring(5, done.getText().toString().lastIndexOf('（'));
            File out = new File(dir, name);
            assertTrue(name, name.endsWith(job[1]) && out.isFile());
            assertEquals(job[2], head(out, 0, 4));
            if (job[3] != null) assertEquals(job[3], head(out, 8, 4));
            assertEquals(2.0, Double.parseDouble(probe(out, "format=duration")), 0.2);
            done.setText("");
        }
    }

    @Test
    public void failedReimportKeepsTheLoadedSong() throws Exception {
        PitchStudioActivity a = Robolectric.buildActivity(PitchStudioActivity.class).setup().get();
        File tone = ffmpeg(new File(a.getCacheDir(), "tone.mp3"), "-f", "lavfi", "-i", "sine=frequency=440:duration=2");
        File other = ffmpeg(new File(a.getCacheDir(), "other.mp3"), "-f", "lavfi", "-i", "sine=frequency=220:duration=1");
        View root = a.getWindow().getDecorView();
        byText(root, "导入歌曲").performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contentUri(a, tone)));
        waitUntil(() -> startingWith(root, "导入完成") != null, 20000);

        // The second song's read breaks off after a few bytes.
        Uri broken = contentUri(a, other);
        shadowOf(a.getContentResolver()).registerInputStream(broken, new InputStream() {
            final InputStream head = new ByteArrayInputStream(new byte[]{'I', 'D', '3', 4});
            @Override public int read() throws IOException {
                int b = head.read();
                if (b < 0) throw new IOException("read broke off");
                return b;
            }
        });
        byText(root, "导入歌曲").performClick();
        pick = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(broken));
        waitUntil(() -> startingWith(root, "导入失败") != null, 20000);

        byText(root, "导出成品").performClick();
        waitUntil(() -> startingWith(root, "导出完成：") != null || startingWith(root, "导出失败") != null, 60000);
        TextView done = startingWith(root, "导出完成：");
        assertTrue(String.valueOf(startingWith(root, "导出失败")), done != null);
        String name = done.getText().toString().substring(5, done.getText().toString().lastIndexOf('（'));
        assertTrue(name, name.startsWith("tone"));
        File out = new File(new File(Environment.getExternalStorageDirectory(), "月明导出"), name);
        assertEquals(2.0, Double.parseDouble(probe(out, "format=duration")), 0.2);
    }
}
