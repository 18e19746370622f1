package com.ixverix.dibeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.StubBackend;
import okhttp3.OkHttpClient;

@RunWith(RobolectricTestRunner.class)
public class VideoParserTest {

    @Before
    public void startBackend() {
        StubBackend.ensureStarted();
    }

    @Test
    public void bilibiliShareLinkParsesAndItsClipDownloadsInChunks() throws Exception {
        VideoParser.Result r = new VideoParser(null).parse("【晚霞下的城市延时摄影-哔哩哔哩】 https://b23.tv/xK3mP9q", null);
        assertEquals("bilibili", r.platform);
        assertEquals("晚霞下的城市延时摄影", r.title);
        assertFalse(r.recordId.isEmpty());
        // The screen's bilibili path: 4 ranged parts from the cloud copy, the proxy as backup.
        String saved = new BiliDownloader(new OkHttpClient()).downloadBili(RuntimeEnvironment.getApplication(),
                CosmosApi.videoParseFetchUrl(r.recordId, "video", true), CosmosApi.videoParseProxyUrl(r.videoUrl, true),
                r.referer, r.userAgent, r.title, (done, total, pct) -> {});
        assertTrue(saved, saved.startsWith("Movies/月明解析/晚霞下的城市延时摄影") && saved.endsWith(".mp4"));
    }

    @Test
    public void skippingTheCloudResultFallsBackToTheDouyinPageWithoutWatermark() throws Exception {
        VideoParser.Result r = new VideoParser(null).parse("海边的清晨 https://v.douyin.com/iRk2Bf5/ 复制此链接", null, "parsevideo", "云端聚合解析");
        assertEquals("抖音原生解析", r.providerName);
        assertEquals("阿泽去远方", r.author);
        assertTrue(r.videoUrl, r.videoUrl.contains("/play/") && !r.videoUrl.contains("playwm"));
    }

    @Test
    public void anUnknownLinkIsReportedAsNotSupported() {
        try {
            new VideoParser(null).parse("看看这个 https://video.example.org/watch?v=42", null);
            fail("parsed an unknown link");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("不支持"));
        }
    }
}
