package com.ixverix.dibeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WebSnifferActivityTest {

    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void mediaRequestOfThePageGoesBackToTheParsePage() {
        String page = "https://video.example.org/watch/42";
        String media = "https://cdn.example.org/v/42/720p.mp4?sig=abc";
        VideoParseActivity parse = Robolectric.buildActivity(VideoParseActivity.class).setup().get();
        ((EditText) Screens.find(parse.getWindow().getDecorView(), EditText.class)).setText("看这个 " + page);
        Screens.byText(parse.getWindow().getDecorView(), "网页嗅探（解析失败兜底）").performClick();
        Intent open = shadowOf(parse).getNextStartedActivity();
        assertEquals(page, open.getStringExtra("url"));

        WebSnifferActivity a = Robolectric.buildActivity(WebSnifferActivity.class, open).setup().get();
        View root = a.getWindow().getDecorView();
        WebView web = Screens.find(root, WebView.class);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request("https://cdn.example.org/app.js"));
        shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(media));
        shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(media));
        ShadowLooper.idleMainLooper();
        assertNotNull(Screens.byText(root, "已嗅探到 1 个媒体地址"));

        Screens.byText(root, "交给解析").performClick();
        Intent back = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoParseActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(media, back.getStringExtra("clip_text"));
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(a.isFinishing());
    }
}
