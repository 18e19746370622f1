package com.ixverix.dibeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import backend.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class VideoParseActivityTest {

    @Test
    public void foreignShareLinkIsOfferedButTheAppsOwnCopyIsNot() throws Exception {
        // The user's own parse server (the screen's "自建接口"), answering with a douyin direct link.
        String direct = "https://v26.douyinvod.com/obj/tos/8f2c.mp4";
        HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        srv.createContext("/video/share/url/parse", ex -> {
            byte[] b = ("{\"title\":\"海边日落\",\"video_url\":\"" + direct + "\"}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(b); }
        });
        srv.start();
        ActivityController<VideoParseActivity> c = null;
        try {
            Context app = RuntimeEnvironment.getApplication();
            app.getSharedPreferences(BaseActivity.PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putString("video_parse_server", "http://127.0.0.1:" + srv.getAddress().getPort()).commit();
            ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
            String share = "3.07 复制打开抖音，看看【海边日落】 https://v.douyin.com/iRk7Qp2/ 这条";
            cm.setPrimaryClip(ClipData.newPlainText("share", share));

            c = Robolectric.buildActivity(VideoParseActivity.class).setup();
            VideoParseActivity a = c.get();
            a.onWindowFocusChanged(true);
            AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
            assertNotNull("the foreign link is offered", offer);
            assertEquals("检测到抖音链接", shadowOf(offer).getTitle().toString());
            offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            EditText input = Screens.find(a.getWindow().getDecorView(), EditText.class);
            assertEquals(share.trim(), input.getText().toString());

            // The parse runs on; the result's "复制直链" puts the app's own copy in the clipboard.
            Screens.waitUntil(() -> Screens.byText(a.getWindow().getDecorView(), "复制直链") != null, 30000);
            Screens.byText(a.getWindow().getDecorView(), "复制直链").performClick();
            assertEquals(direct, cm.getPrimaryClip().getItemAt(0).getText().toString());
            a.onWindowFocusChanged(false);
            a.onWindowFocusChanged(true);
            ShadowLooper.idleMainLooper();
            assertSame("no offer for the app's own copy", offer, ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            if (c != null) c.destroy();
            srv.stop(0);
        }
    }

    @Test
    public void aBilibiliShareLinkIsParsedCountedAndItsClipSaved() throws Exception {
        StubBackend.ensureStarted();
        VideoParseActivity a = openWithClip("【晚霞下的城市延时摄影-哔哩哔哩】 https://b23.tv/xK3mP9q");
        View root = a.getWindow().getDecorView();
        Screens.waitUntil(() -> Screens.byText(root, "下载无水印视频") != null, 30000);
        assertNotNull(Screens.byText(root, "标题：晚霞下的城市延时摄影"));
        assertEquals(1, new ParseQuota(a).getUsed());

        // The bilibili path: first-connect race over the cloud channels, then a 4-part ranged download.
        Screens.byText(root, "下载无水印视频").performClick();
        Screens.waitUntil(() -> Screens.startingWith(root, "文件下载成功") != null
                || Screens.startingWith(root, "B站下载失败") != null, 60000);
        assertTrue(String.valueOf(Screens.startingWith(root, "B站下载失败")), Screens.startingWith(root, "文件下载成功") != null);
        String done = Screens.startingWith(root, "文件下载成功").getText().toString();
        assertTrue(done, done.startsWith("文件下载成功，该视频已保存至：Movies/月明解析/") && done.contains("晚霞下的城市延时摄影")
                && done.endsWith(".mp4"));
    }

    @Test
    public void anUnknownVideoLinkIsReportedAsNotSupportedAndNotCounted() throws Exception {
        StubBackend.ensureStarted();
        VideoParseActivity a = openWithClip("看看这个 https://video.example.org/watch?v=42");
        View root = a.getWindow().getDecorView();
        Screens.waitUntil(() -> Screens.startingWith(root, "解析失败") != null, 30000);
        String msg = Screens.startingWith(root, "解析失败").getText().toString();
        assertTrue(msg, msg.startsWith("解析失败，已自动重试3次：") && msg.contains("不支持"));
        assertEquals(0, new ParseQuota(a).getUsed());
    }

    @Test
    public void theChannelPickedOnTheChannelPageIsTheOneTheDownloadUses() throws Exception {
        StubBackend.ensureStarted();
        // Notes the host of each new connection of the app's HTTP clients (built with the default selector).
        List<String> hosts = Collections.synchronizedList(new ArrayList<>());
        ProxySelector old = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) { hosts.add(uri.getHost()); return List.of(Proxy.NO_PROXY); }
            @Override public void connectFailed(URI uri, SocketAddress sa, IOException e) {}
        });
        try {
            VideoParseActivity a = openWithClip("海边的清晨 https://v.douyin.com/iRk2Bf5/ 复制此链接");
            View root = a.getWindow().getDecorView();
            Screens.waitUntil(() -> Screens.byText(root, "切换下载源") != null, 30000);
            Screens.byText(root, "切换下载源").performClick();
            DownloadChannelActivity ch = Robolectric.buildActivity(DownloadChannelActivity.class,
                    shadowOf(a).getNextStartedActivity()).setup().get();
            View chRoot = ch.getWindow().getDecorView();
            // The page lists the parse record's channels and probes each; wait for every probe.
            Screens.waitUntil(() -> Screens.byText(chRoot, "使用通道四") != null && Screens.byText(chRoot, "测速中…") == null, 30000);
            Screens.byText(chRoot, "使用通道四").performClick();
            assertEquals("已选择通道四，回解析结果页点下载即生效", ShadowToast.getTextOfLatestToast());
            Screens.byText(chRoot, "← 返回").performClick();
            assertTrue(ch.isFinishing());

            // Back on the parse page, the download takes channel four (the platform's direct link),
            // not the default cloud fetch on cosmos-api.example.
            NetworkOptimizer.sharedPool().evictAll();
            hosts.clear();
            Screens.byText(root, "下载无水印视频").performClick();
            Screens.waitUntil(() -> Screens.startingWith(root, "文件下载成功") != null
                    || Screens.startingWith(root, "视频下载失败") != null, 60000);
            assertNotNull(Screens.startingWith(root, "文件下载成功"));
            assertTrue(hosts.toString(), hosts.contains("aweme.snssdk.com") && !hosts.contains("cosmos-api.example"));
        } finally {
            ProxySelector.setDefault(old);
        }
    }

    /** As WebSnifferActivity hands a link back: with the text, which it parses at once. */
    private static VideoParseActivity openWithClip(String clip) {
        return Robolectric.buildActivity(VideoParseActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                VideoParseActivity.class).putExtra("clip_text", clip)).setup().get();
    }
}
