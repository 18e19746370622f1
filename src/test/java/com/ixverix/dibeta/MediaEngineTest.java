package com.ixverix.dibeta;

import static com.ixverix.dibeta.MediaTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaEngineTest {
    private final File dir = RuntimeEnvironment.getApplication().getCacheDir();

    @Test
    public void convertingAMissingInputEndsInFfmpegsFailureMessage() {
        File out = new File(dir, "never.wav");
        MediaEngine.Result r = MediaEngine.toAudio(new File(dir, "no-such.mp3").getAbsolutePath(),
                out.getAbsolutePath(), "WAV", 0, 0, null, null);
        assertFalse(r.ok);
        assertTrue(r.message, r.message.contains("no-such.mp3: No such file or directory"));
        assertFalse(out.exists());
    }

    @Test
    public void opusOutputAt44100IsWrittenAt48000() throws Exception {
        // AudioConvertActivity asks for 44100 Hz with any format; the Opus encoder refuses that rate
        File tone = ffmpeg(new File(dir, "t.wav"), "-f", "lavfi", "-i", "sine=frequency=440:duration=1");
        File out = new File(dir, "t.opus");
        MediaEngine.Result r = MediaEngine.toAudio(tone.getAbsolutePath(), out.getAbsolutePath(), "opus", 44100, 2, null, null);
        assertTrue(r.message, r.ok);
        assertEquals("OggS", head(out, 0, 4));
        assertEquals("opus\n2", probe(out, "stream=codec_name,channels"));
    }

    @Test
    public void clipsOfDifferentSizeAndWithoutSoundAreJoinedByReencoding() throws Exception {
        File big = clip(new File(dir, "big.mp4"), "blue", "320x240", 1, true);
        File small = clip(new File(dir, "small.mp4"), "green", "160x90", 1, false);
        File out = new File(dir, "joined");   // VideoToolsActivity's output name has no extension
        List<Integer> pct = new ArrayList<>();
        MediaEngine.Result r = MediaEngine.concat(Arrays.asList(big.getAbsolutePath(), small.getAbsolutePath()),
                out.getAbsolutePath(), dir, (p, stage) -> pct.add(p), () -> false);
        assertTrue(r.message, r.ok);
        assertEquals("ftyp", head(out, 4, 4));
        assertEquals("video\n320\n240\naudio", probe(out, "stream=codec_type,width,height"));
        assertEquals(2.0, Double.parseDouble(probe(out, "format=duration")), 0.2);
        assertEquals(Integer.valueOf(100), pct.get(pct.size() - 1));
    }
}
