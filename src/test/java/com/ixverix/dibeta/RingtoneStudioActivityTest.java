package com.ixverix.dibeta;

import static com.ixverix.dibeta.Screens.byText;
import static com.ixverix.dibeta.MediaTestSupport.probe;
import static com.ixverix.dibeta.Screens.startingWith;
import static com.ixverix.dibeta.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class RingtoneStudioActivityTest {

    @Test
    public void recommendedFeatureCardOpensItsScreen() {
        RingtoneStudioActivity a = Robolectric.buildActivity(RingtoneStudioActivity.class).setup().get();
        View card = (View) Screens.byText(a.getWindow().getDecorView(), "歌曲变调").getParent();
        card.performClick();
        assertEquals(PitchStudioActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void voiceAndMusicPickedFromTheCloudListsMakeARingtoneThatIsExported() throws Exception {
        StubBackend.ensureStarted();
        RingtoneStudioActivity a = Robolectric.buildActivity(RingtoneStudioActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        waitUntil(() -> startingWith(root, "云端配音引擎就绪") != null, 20000);

        // The voice picker lists the stand-in's voices, marks the current one and returns the tapped index.
        startingWith(root, "当前音色：").performClick();
        Activity voices = pick(a, VoicePickerActivity.class, "共 4 个音色，当前：清亮女声（slt）", "浑厚男声（rms）（男声）");
        assertEquals(3, shadowOf(voices).getResultIntent().getIntExtra("voiceIndex", -1));
        assertTrue(startingWith(root, "当前音色：").getText().toString().startsWith("当前音色：浑厚男声（rms）"));

        // The music picker lists the presets; "选用" hands back its id and name.
        startingWith(root, "🎵 在线背景音乐（3 首").performClick();
        pick(a, BgmPickerActivity.class, "共 3 首，当前未选用", "🎵 宁静长音");
        assertEquals("背景乐：在线「宁静长音」", startingWith(root, "背景乐：").getText().toString());

        byText(root, "生成彩铃").performClick();
        waitUntil(() -> startingWith(root, "彩铃已生成（") != null || startingWith(root, "合成失败") != null, 60000);
        assertTrue(String.valueOf(startingWith(root, "合成失败")), startingWith(root, "彩铃已生成（") != null);
        byText(root, "导出 MP3 并分享").performClick();
        waitUntil(() -> startingWith(root, "已导出：") != null, 30000);
        String msg = startingWith(root, "已导出：").getText().toString();
        File mp3 = new File(msg.substring("已导出：".length(), msg.indexOf("（")));
        assertEquals("mp3", probe(mp3, "stream=codec_name"));
        // 2.5 s of music before the voice and 2.5 s after it.
        assertTrue(probe(mp3, "format=duration"), Double.parseDouble(probe(mp3, "format=duration")) > 5.5);
    }

    /**
     * Opens the picker the studio asked for with the studio's own intent, waits for its list,
     * taps the row whose first view reads rowText (its last button for the music list), and hands
     * the result back to the studio.
     */
    private static Activity pick(RingtoneStudioActivity studio, Class<? extends Activity> type, String loaded, String rowText)
            throws Exception {
        Intent asked = shadowOf(studio).getNextStartedActivity();
        assertEquals(type.getName(), asked.getComponent().getClassName());
        Activity p = Robolectric.buildActivity(type, asked).setup().get();
        View root = p.getWindow().getDecorView();
        waitUntil(() -> startingWith(root, loaded) != null, 20000);
        View label = startingWith(root, rowText);
        ViewGroup row = (ViewGroup) label.getParent();
        row.getChildAt(type == BgmPickerActivity.class ? 2 : 0).performClick();
        assertTrue(p.isFinishing());
        shadowOf(studio).receiveResult(asked, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        return p;
    }
}
