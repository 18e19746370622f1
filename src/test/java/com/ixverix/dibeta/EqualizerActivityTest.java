package com.ixverix.dibeta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EqualizerActivityTest {

    @Test
    public void presetFromPlayerEntryIsSavedForThePlayer() {
        Application app = RuntimeEnvironment.getApplication();
        LocalMusicPlayerActivity player = Robolectric.buildActivity(LocalMusicPlayerActivity.class).setup().get();
        ((View) Screens.byText(player.getWindow().getDecorView(), "⑤ 音效均衡器（十段可调）").getParent()).performClick();
        Intent open = shadowOf(player).getNextStartedActivity();
        assertEquals(EqualizerActivity.class.getName(), open.getComponent().getClassName());

        EqualizerActivity a = Robolectric.buildActivity(EqualizerActivity.class, open).setup().get();
        View root = a.getWindow().getDecorView();
        Screens.byText(root, "摇滚").performClick();
        // What MusicPlayerHub.init hands the engine on the next start.
        assertTrue(PlayerPrefs.graphicEqOn(app));
        assertArrayEquals(EqPresets.curve(2), PlayerPrefs.eqCurve(app));
        assertTrue(Screens.byText(root, "+5.0 dB") != null);   // 31Hz band of 摇滚

        Screens.byText(root, "十段均衡器：已开启（点此关闭）").performClick();
        assertTrue(!PlayerPrefs.graphicEqOn(app));
    }
}
