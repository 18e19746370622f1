package com.ixverix.dibeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class KaraokeApiTest {

    @Before
    public void startBackend() {
        StubBackend.ensureStarted();
    }

    @Test
    public void aSharedWorkParsesAndItsAudioDownloadsThroughTheProxy() throws Exception {
        Await<KaraokeApi.Work> p = new Await<>();
        KaraokeApi.parse("我在全民K歌唱了《晴天》 https://kg.qq.com/node/play?s=Q1w2E3r4T5y6&shareuid=abc", "", p::set);
        KaraokeApi.Work w = p.ok();
        assertEquals("晴天（翻唱）", w.title);
        assertEquals("练歌的小林", w.author);
        assertTrue(w.canDownload);
        // As QuanminKgeActivity downloads it: through the cloud proxy, which adds the site's Referer.
        String path = new VideoDownloader(null).downloadMusic(RuntimeEnvironment.getApplication(),
                CosmosApi.videoParseProxyUrl(w.downloadUrl, true), "https://kg.qq.com/", "", w.title, (d, t, pct) -> {});
        assertTrue(path, path.startsWith("Music/月明解析/晴天（翻唱）") && path.endsWith(".mp3"));
    }

    @Test
    public void aLinkFromAnotherSiteIsRefused() {
        Await<KaraokeApi.Work> p = new Await<>();
        KaraokeApi.parse("https://www.example.org/song/1", "", p::set);
        assertFalse(p.get().ok);
        assertEquals("不是全民K歌作品链接", p.error);
    }
}
