package dev.updatekit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import backend.StubBackend;

/** The update kit against the stand-in update server (stubs/backend, UpdateKitApi), with its key in the config. */
@RunWith(RobolectricTestRunner.class)
public class AndroidUpdaterTest {
    static final String SERVER = "http://127.0.0.1:18880/";
    private static final String APP = "com.ixverix.dibeta";
    private Activity activity;

    @Before
    public void setUp() {
        StubBackend.ensureStarted();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Waits (idling the main looper) for a value, e.g. a dialog the worker thread has shown. */
    static <T> T await(Supplier<T> value) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            T v = value.get();
            if (v != null) return v;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("nothing within 30 s");
        return null;
    }

    /** The latest shown dialog other than before. */
    static AlertDialog nextDialog(AlertDialog before) {
        return await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d != before && d.isShowing() ? d : null;
        });
    }

    private static String standInKey() throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs/backend/updatekit/public.txt")), StandardCharsets.US_ASCII).trim();
    }

    @Test
    public void newerReleaseIsDownloadedCheckedAndHandedToTheInstaller() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        AndroidUpdater.check(activity, UpdateTransport.config(SERVER, APP, "stable", standInKey()), 1);
        AlertDialog offer = nextDialog(null);
        assertEquals("发现新版本 1.1（正式版）", shadowOf(offer).getTitle().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent install = await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(APP + ".updatekit.files", install.getData().getAuthority());
        File handed = UpdateFileProvider.checkedFile(activity.getCacheDir(), install.getData().getLastPathSegment());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/backend/updatekit/package.apk")), Files.readAllBytes(handed.toPath()));
    }

    @Test
    public void announcementPageListsItsItemsAndOpensOne() throws Exception {
        AndroidUpdater.announcements(activity, UpdateTransport.config(SERVER, APP, "stable", standInKey()));
        AlertDialog board = nextDialog(null);
        assertEquals("公告栏 · 正式版 · 第 1 页", shadowOf(board).getTitle().toString());
        ArrayList<View> found = new ArrayList<>();
        board.getWindow().getDecorView().findViewsWithText(found, "公告标题列表", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        ListView list = (ListView) found.get(0);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("欢迎使用新版", list.getAdapter().getItem(0));
        assertEquals("服务器维护通知", list.getAdapter().getItem(1));

        list.performItemClick(null, 1, 1);
        AlertDialog detail = nextDialog(board);
        assertEquals("服务器维护通知", shadowOf(detail).getTitle().toString());
        found.clear();
        detail.getWindow().getDecorView().findViewsWithText(found, "本周六凌晨 2 点至 4 点维护", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
    }

    @Test
    public void envelopeSignedByAnotherKeyIsRefused() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        String otherKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
        AndroidUpdater.announcements(activity, UpdateTransport.config(SERVER, APP, "stable", otherKey));
        AlertDialog failed = nextDialog(null);
        assertEquals("公告加载失败", shadowOf(failed).getTitle().toString());
        assertTrue(shadowOf(failed).getMessage().toString(), shadowOf(failed).getMessage().toString().contains("公告签名无效"));
    }

    @Test
    public void anApkWithAnotherVersionCodeThanTheReleaseIsNotHandedOn() throws Exception {
        File dir = new File(activity.getCacheDir(), "update-kit");
        dir.mkdirs();
        File apk = new File(dir, "update-1.apk");
        Files.copy(Paths.get("stubs/backend/updatekit/package.apk"), apk.toPath());
        try {
            ApkInstaller.prepare(activity, apk, 3);   // the package's versionCode is 2
            fail("handed on");
        } catch (SecurityException expected) {
            assertEquals("发布序号必须与 APK versionCode 相同", expected.getMessage());
        }
    }
}
