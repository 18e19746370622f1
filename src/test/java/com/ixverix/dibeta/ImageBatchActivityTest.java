package com.ixverix.dibeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class ImageBatchActivityTest {

    private static Uri image(File dir, String name) throws Exception {
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        File f = new File(dir, name);
        try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        return Uri.fromFile(f);
    }

    @Test
    public void batchCompressSavesEachImageAndLaterRecyclesStaleTemp() throws Exception {
        ImageBatchActivity a = Robolectric.buildActivity(ImageBatchActivity.class).setup().get();
        File src = a.getExternalFilesDir("src");
        Screens.byText(a.getWindow().getDecorView(), "选择图片（可多选）").performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent data = new Intent();
        ClipData clip = ClipData.newRawUri("a", image(src, "a.png"));
        clip.addItem(new ClipData.Item(image(src, "b.png")));
        data.setClipData(clip);
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, data);

        // A stale leftover in the cache that the post-task cleanup should recycle.
        File stale = new File(a.getCacheDir(), "old_preview.tmp");
        new FileOutputStream(stale).close();
        stale.setLastModified(System.currentTimeMillis() - 2 * 3600_000L);

        Screens.byText(a.getWindow().getDecorView(), "开始处理").performClick();
        // The progress dialog is an AlertDialog too; wait for the result dialog.
        Screens.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog), 10_000);
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        String msg = shadowOf(dlg).getMessage().toString();
        assertTrue(msg, msg.startsWith("处理完成：成功 2 张。"));
        File[] outs = new File(Environment.getExternalStorageDirectory(), "星河导出/图片批处理").listFiles();
        assertEquals(2, outs.length);
        ShadowContentResolver cr = shadowOf(a.getContentResolver());
        assertEquals(2, cr.getInsertStatements().size());
        assertEquals("Pictures/星河导出/图片批处理", cr.getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(cr.getInsertStatements().get(1).getContentValues()
                .getAsString(MediaStore.MediaColumns.DISPLAY_NAME).endsWith(".jpg"));

        // Nothing is swept right away; once the retention time (10 min by default) has passed,
        // the scheduled sweep removes the stale file.
        assertTrue(stale.exists());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(12));
        Screens.waitUntil(() -> !stale.exists(), 10_000);
        assertFalse(stale.exists());
    }

    @Test
    public void aBatchStillRunningWhenTheScreenRotatesReportsOnTheNewScreen() throws Exception {
        // GlobalInbox's page tracking is what hands MessageHub the page on top, as in the app.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(GlobalInbox.get());
        ActivityController<ImageBatchActivity> c = Robolectric.buildActivity(ImageBatchActivity.class).setup();
        ImageBatchActivity a = c.get();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        CountDownLatch rotated = new CountDownLatch(1);
        Uri u = Uri.parse("content://picker/a.png");
        // The image is read only once the screen has been recreated.
        shadowOf(a.getContentResolver()).registerInputStream(u, new ByteArrayInputStream(png.toByteArray()) {
            @Override public synchronized int read(byte[] b, int off, int len) {
                try { rotated.await(); } catch (InterruptedException e) { throw new RuntimeException(e); }
                return super.read(b, off, len);
            }
        });
        Screens.byText(a.getWindow().getDecorView(), "选择图片（可多选）").performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(u));
        Screens.byText(a.getWindow().getDecorView(), "开始处理").performClick();

        c.recreate();
        rotated.countDown();
        Screens.waitUntil(() -> Screens.startingWith(c.get().findViewById(android.R.id.content), "处理完成：成功 1 张") != null, 10_000);
    }
}
