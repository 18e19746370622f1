package com.ixverix.dibeta;

import static com.ixverix.dibeta.MediaTestSupport.*;
import static com.ixverix.dibeta.Screens.byText;
import static com.ixverix.dibeta.Screens.find;
import static com.ixverix.dibeta.Screens.waitUntil;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.GridView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AudioConvertActivityTest {

    @Test
    public void presetToneIsConvertedToWavAndFlac() throws Exception {
        File tone = ffmpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "tone.mp3"),
                "-f", "lavfi", "-i", "sine=frequency=440:duration=2");
        // as VideoToolsActivity.continueConvert starts it
        Intent it = new Intent(RuntimeEnvironment.getApplication(), AudioConvertActivity.class)
                .putStringArrayListExtra("preset_files", new ArrayList<>(Arrays.asList(tone.getAbsolutePath())));
        Robolectric.buildActivity(AudioConvertActivity.class, it).setup();

        AlertDialog formats = ShadowAlertDialog.getLatestAlertDialog();
        GridView grid = find(formats.getWindow().getDecorView(), GridView.class);
        for (int i = 0; i < grid.getCount(); i++) {
            if (Arrays.asList("WAV", "FLAC").contains(grid.getItemAtPosition(i))) grid.performItemClick(null, i, i);
        }
        formats.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> byText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "直接分享文件") != null, 60000);

        File dir = Environment.getExternalStorageDirectory();
        File wav = new File(dir, "tone_格式转换来自月明导出.wav"), flac = new File(dir, "tone_格式转换来自月明导出.flac");
        assertEquals("RIFF", head(wav, 0, 4));
        assertEquals("WAVE", head(wav, 8, 4));
        assertEquals("fLaC", head(flac, 0, 4));
        for (File f : new File[]{wav, flac}) assertEquals(2.0, Double.parseDouble(probe(f, "format=duration")), 0.2);
    }
}
