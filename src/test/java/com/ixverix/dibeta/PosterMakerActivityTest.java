package com.ixverix.dibeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PosterMakerActivityTest {

    /** Idles the main looper until a toast starting with prefix shows (at most 10 s), and returns it. */
    static String awaitToast(String prefix) {
        Screens.waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(prefix), 10_000);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void saveToAlbumWritesPngIntoPicturesThroughMediaStore() throws Exception {
        PosterMakerActivity a = Robolectric.buildActivity(PosterMakerActivity.class).setup().get();
        ShadowContentResolver cr = shadowOf(a.getContentResolver());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The shadow resolver hands out <collection>/1 for the first insert.
        cr.registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), png);

        Screens.byText(a.getWindow().getDecorView(), "保存到相册").performClick();
        String toast = awaitToast("已保存到相册");

        assertTrue(toast, toast.matches("已保存到相册：Pictures/星河导出/海报封面/海报_\\d+\\.png"));
        ContentValues cv = cr.getInsertStatements().get(0).getContentValues();
        assertEquals("Pictures/星河导出/海报封面", cv.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("image/png", cv.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals(1, (int) cv.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        // The row is released to the gallery only after the bytes are written.
        assertEquals(0, (int) cr.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        Bitmap saved = BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
        assertNotNull(saved);
        assertEquals(1080, saved.getWidth());
        assertEquals(1920, saved.getHeight());
    }

    @Test
    public void titleSizeButtonShowsTheNewSize() {
        PosterMakerActivity a = Robolectric.buildActivity(PosterMakerActivity.class).setup().get();
        Screens.byText(a.getWindow().getDecorView(), "标题字号：96（点此切换）").performClick();
        assertNotNull(Screens.byText(a.getWindow().getDecorView(), "标题字号：120（点此切换）"));
    }
}
