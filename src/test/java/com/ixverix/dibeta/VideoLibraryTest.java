package com.ixverix.dibeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoLibraryTest {

    private static void file(String rel, int size) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), rel);
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(new byte[size]); }
    }

    @Test
    public void scanFindsVideosOnStorageAndFiltersByFolderAndExtension() throws Exception {
        file("Movies/Trip.Clip.MP4", 4096);
        file("Movies/tiny.mp4", 100);          // under 1 KiB: not a playable video
        file(".thumbs/cover.mp4", 4096);        // hidden folder
        file("Movies/notes.txt", 4096);

        CountDownLatch done = new CountDownLatch(1);
        @SuppressWarnings("unchecked") List<VideoTrack>[] got = new List[1];
        VideoLibrary.scanAll(RuntimeEnvironment.getApplication(), new VideoLibrary.Callback() {
            @Override public void onProgress(int found) { }
            @Override public void onDone(List<VideoTrack> list) { got[0] = list; done.countDown(); }
        });
        done.await(10, TimeUnit.SECONDS);
        assertNotNull(got[0]);
        assertEquals(1, got[0].size());
        VideoTrack v = got[0].get(0);
        assertEquals("Trip.Clip", v.title);
        assertEquals("mp4", v.ext);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Movies").getAbsolutePath(), v.folder);
        assertEquals(4096, v.size);
        assertEquals(1, VideoLibrary.filter(got[0], "movies").size());
        assertEquals(1, VideoLibrary.filter(got[0], "MP4").size());
        assertEquals(0, VideoLibrary.filter(got[0], "txt").size());
    }
}
