package com.ixverix.dibeta;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InnerBrowserActivityTest {

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }

    @Test
    public void opensTheLocalPreviewPageItIsGiven() {
        // WebApkActivity's local preview hands over a file:// page.
        String url = "file://" + RuntimeEnvironment.getApplication().getCacheDir() + "/webapk_preview.html";
        InnerBrowserActivity a = Robolectric.buildActivity(InnerBrowserActivity.class,
                new Intent().putExtra("url", url)).setup().get();
        WebView web = find(a.getWindow().getDecorView(), WebView.class);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }
}
