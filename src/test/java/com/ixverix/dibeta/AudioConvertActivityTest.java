package com.ixverix.dibeta;

import static com.ixverix.dibeta.MediaTestSupport.*;
import static com.ixverix.dibeta.Screens.byText;
import static com.ixverix.dibeta.Screens.find;
import static com.ixverix.dibeta.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.GridView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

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

    /** 16-bit PCM, 1 s at 44100 Hz (48000 when at48k), two channels: a tone on the left, silence on the right. */
    private static byte[] toneLeft(boolean at48k) {
        int rate = at48k ? 48000 : 44100;
        ByteBuffer b = ByteBuffer.allocate(rate * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < rate; i++) b.putShort((short) (8000 * Math.sin(i * 2 * Math.PI * 440 / rate))).putShort((short) 0);
        return b.array();
    }

    /**
     * Converts a file to WAV at 44100 Hz (sample-rate button pressed once, channels kept) on a device
     * without the FFmpeg engine, whose media extractor describes the audio track as track and yields pcm.
     */
    private static File wavAt44100WithoutEngine(MediaFormat track, byte[] pcm) throws Exception {
        File src = new File(RuntimeEnvironment.getApplication().getCacheDir(), "st.m4a");
        Files.write(src.toPath(), pcm);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(src.getAbsolutePath()), track, pcm);
        Field ready = MediaEngine.class.getDeclaredField("ready");
        ready.setAccessible(true);
        Object was = ready.get(null);
        ready.set(null, false);
        try {
            Intent it = new Intent(RuntimeEnvironment.getApplication(), AudioConvertActivity.class)
                    .putStringArrayListExtra("preset_files", new ArrayList<>(Arrays.asList(src.getAbsolutePath())));
            Robolectric.buildActivity(AudioConvertActivity.class, it).setup();
            AlertDialog formats = ShadowAlertDialog.getLatestAlertDialog();
            GridView grid = find(formats.getWindow().getDecorView(), GridView.class);
            for (int i = 0; i < grid.getCount(); i++) if ("WAV".equals(grid.getItemAtPosition(i))) grid.performItemClick(null, i, i);
            ViewGroup form = (ViewGroup) grid.getParent();
            ((ViewGroup) form.getChildAt(form.indexOfChild(grid) + 1)).getChildAt(0).performClick();
            formats.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitUntil(() -> byText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "直接分享文件") != null, 60000);
        } finally {
            ready.set(null, was);
        }
        return new File(Environment.getExternalStorageDirectory(), "st_格式转换来自月明导出.wav");
    }

    @Test
    public void resamplingKeepsStereoChannelsApart() throws Exception {
        File wav = wavAt44100WithoutEngine(MediaFormat.createAudioFormat("audio/raw", 48000, 2), toneLeft(true));
        ByteBuffer tail = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        tail.position(tail.limit() - 4000);
        int left = 0, right = 0;
        while (tail.hasRemaining()) { left = Math.max(left, Math.abs(tail.getShort())); right = Math.max(right, Math.abs(tail.getShort())); }
        assertTrue("left " + left + ", right " + right, left > 7000 && right == 0);
    }

    @Test
    public void decoderOutputRateAndChannelsAreUsed() throws Exception {
        // as an HE-AAC v2 file: the container says 22050 Hz mono, the decoder gives 44100 Hz stereo
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(8192, 8192, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override public void process(ByteBuffer in, ByteBuffer out) { out.put(in); }
            @Override public void onConfigured(MediaFormat f, android.view.Surface s, android.media.MediaCrypto c, int flags) {
                f.setInteger(MediaFormat.KEY_SAMPLE_RATE, 44100);
                f.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
            }
        }));
        File wav = wavAt44100WithoutEngine(MediaFormat.createAudioFormat("audio/mp4a-latm", 22050, 1), toneLeft(false));
        assertEquals(44100 * 4, wav.length(), 44); // 1 s as decoded, with the WAV header
    }
}
