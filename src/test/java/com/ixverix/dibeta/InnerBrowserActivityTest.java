package com.ixverix.dibeta;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InnerBrowserActivityTest {

    @Test
    public void opensTheLocalPreviewPageItIsGiven() {
        // WebApkActivity's local preview hands over a file:// page.
        String url = "file://" + RuntimeEnvironment.getApplication().getCacheDir() + "/webapk_preview.html";
        InnerBrowserActivity a = Robolectric.buildActivity(InnerBrowserActivity.class,
                new Intent().putExtra("url", url)).setup().get();
        WebView web = Screens.find(a.getWindow().getDecorView(), WebView.class);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }
}
