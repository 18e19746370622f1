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

    @Test
    public void aPageDownloadGoesToTheBuiltInManagerWhenItIsTheChosenMethod() {
        InternalDownloadManager.setEngine(RuntimeEnvironment.getApplication(), InternalDownloadManager.ENGINE_INTERNAL);
        InnerBrowserActivity a = Robolectric.buildActivity(InnerBrowserActivity.class,
                new Intent().putExtra("url", "https://files.example/notes")).setup().get();
        WebView web = Screens.find(a.getWindow().getDecorView(), WebView.class);
        String apk = "application/vnd.android.package-archive";
        shadowOf(web).getDownloadListener().onDownloadStart("https://files.example/get?id=7", "Mozilla/5.0",
                "attachment; filename=\"notes-2.1.apk\"", apk, 4096);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(InternalDownloadManager.class.getName(), i.getComponent().getClassName());
        assertEquals("https://files.example/get?id=7", i.getStringExtra("url"));
        assertEquals("notes-2.1.apk", i.getStringExtra("name"));
        assertEquals(apk, i.getStringExtra("mime"));
    }
}
