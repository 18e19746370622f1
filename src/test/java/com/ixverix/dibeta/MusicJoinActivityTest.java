package com.ixverix.dibeta;

import static com.ixverix.dibeta.MediaTestSupport.*;
import static com.ixverix.dibeta.Screens.byText;
import static com.ixverix.dibeta.Screens.startingWith;
import static com.ixverix.dibeta.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MusicJoinActivityTest {

    @Test
    public void twoPickedClipsAreJoinedIntoOneMp4() throws Exception {
        MusicJoinActivity a = Robolectric.buildActivity(MusicJoinActivity.class).setup().get();
        File c1 = clip(new File(a.getCacheDir(), "one.mp4"), "blue", "320x240", 1, true);
        File c2 = clip(new File(a.getCacheDir(), "two.mp4"), "red", "320x240", 1.5, true);
        View root = a.getWindow().getDecorView();

        pickTwo(a, "系统文件选择器·视频（可多选）", c1, c2);

        byText(root, "★ 开始合成").performClick();
        waitUntil(() -> startingWith(root, "合成完成") != null || startingWith(root, "合成失败") != null, 60000);
        assertTrue(String.valueOf(startingWith(root, "合成失败")), startingWith(root, "合成完成") != null);
        String status = startingWith(root, "合成完成").getText().toString();
        File out = new File(status.substring(status.lastIndexOf('：') + 1));
        assertTrue(out.getName().endsWith(".mp4"));
        assertEquals("ftyp", head(out, 4, 4));
        assertEquals(2.5, Double.parseDouble(probe(out, "format=duration")), 0.2);
        assertEquals("video\naudio", probe(out, "stream=codec_type"));
    }

    @Test
    public void sequentialNamingNumbersEachRun() throws Exception {
        MusicJoinActivity a = Robolectric.buildActivity(MusicJoinActivity.class).setup().get();
        File s1 = ffmpeg(new File(a.getCacheDir(), "one.mp3"), "-f", "lavfi", "-i", "sine=frequency=440:duration=1");
        File s2 = ffmpeg(new File(a.getCacheDir(), "two.mp3"), "-f", "lavfi", "-i", "sine=frequency=220:duration=1");
        View root = a.getWindow().getDecorView();
        pickTwo(a, "系统文件选择器·音频（可多选）", s1, s2);
        byText(root, "切换输出命名方式（点一下换一种）").performClick();

        for (String expected : new String[]{"001.mp3", "002.mp3"}) {
            byText(root, "★ 开始合成").performClick();
            waitUntil(() -> startingWith(root, "合成完成") != null || startingWith(root, "合成失败") != null, 60000);
            TextView done = startingWith(root, "合成完成");
            assertTrue(String.valueOf(startingWith(root, "合成失败")), done != null);
            String status = done.getText().toString();
            assertEquals(expected, new File(status.substring(status.lastIndexOf('：') + 1)).getName());
            done.setText("");
        }
    }

    /** Picks two files through the screen's multi-select system picker and waits until both are listed. */
    private static void pickTwo(MusicJoinActivity a, String button, File f1, File f2) throws Exception {
        View root = a.getWindow().getDecorView();
        byText(root, button).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        ClipData picked = ClipData.newRawUri("", contentUri(a, f1));
        picked.addItem(new ClipData.Item(contentUri(a, f2)));
        Intent data = new Intent();
        data.setClipData(picked);
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, data);
        waitUntil(() -> startingWith(root, "已添加 2 个素材") != null, 20000);
    }
}
