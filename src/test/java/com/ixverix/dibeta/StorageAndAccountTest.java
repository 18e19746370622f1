package com.ixverix.dibeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import backend.StubBackend;

/** MainActivity's storage manager (cache settings), account ID (account dialog) and cloud backup list. */
@RunWith(RobolectricTestRunner.class)
public class StorageAndAccountTest {

    private static File write(File f, long ageMs) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(new byte[4096]); }
        f.setLastModified(System.currentTimeMillis() - ageMs);
        return f;
    }

    /** The clickable view in the dialog whose text or content description starts with s, or null. */
    private static View find(Dialog d, String s) {
        return Screens.find(d.getWindow().getDecorView(), View.class, v -> v.isClickable()
                && ((v.getContentDescription() != null && v.getContentDescription().toString().startsWith(s))
                || (v instanceof TextView && ((TextView) v).getText().toString().startsWith(s))));
    }

    /** Clicks s in the dialog, once the dialog shows it (after a scan or a server reply). */
    private static void click(Dialog d, String s) {
        Screens.waitUntil(() -> find(d, s) != null, 15000);
        find(d, s).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void shows(Dialog d, String text) {
        Screens.waitUntil(() -> Screens.byText(d.getWindow().getDecorView(), text) != null, 15000);
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static Dialog openStorage(MainActivity a) {
        a.showCacheSettingsDialog();
        click(ShadowDialog.getLatestDialog(), "存储与缓存管理");
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void storageCleansTempAtOnceAndExportsOnlyAfterConfirming() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        File temp = write(new File(a.getCacheDir(), "preview.bin"), 0);
        File export = write(new File(a.getExternalFilesDir(null), "导出/Demo.apk"), 0);
        Dialog storage = openStorage(a);
        click(storage, "一键清理临时缓存");
        Screens.waitUntil(() -> !temp.exists(), 15000);
        assertTrue(export.exists());

        click(storage, "我导出的成品");
        assertNotNull("asks first", Screens.byText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确认清理"));
        assertTrue(export.exists());
        confirm();
        Screens.waitUntil(() -> !export.exists(), 15000);
    }

    @Test
    public void cleaningOnlyTheInternalCacheLeavesTheImageCache() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        File temp = write(new File(a.getCacheDir(), "preview.bin"), 0);
        File cover = write(new File(a.getCacheDir(), "image_manager_disk_cache/cover.0"), 0);
        click(openStorage(a), "应用内部缓存");
        Screens.waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("已释放"), 15000);
        assertFalse(temp.exists());
        assertTrue(cover.exists());
    }

    @Test
    public void expiredShareCopiesGoAtStartAndChosenGroupsFromTheCard() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File old = write(new File(ShareVault.dir(ctx), "old.apk"), 2 * ShareRecycle.KEEP_1D);
        File fresh = write(new File(ShareVault.dir(ctx), "fresh.apk"), 0);
        File qr = write(new File(ctx.getExternalFilesDir(null), "qrcodes/q.png"), 0);
        Field last = ShareRecycle.class.getDeclaredField("sLastAutoSweep");   // an earlier start in this JVM
        last.setAccessible(true);
        last.setLong(null, 0);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.waitUntil(() -> !old.exists(), 15000);
        assertTrue(fresh.exists());

        Dialog storage = openStorage(a);
        click(storage, "清理所选");                        // nothing chosen: clean() would take every group
        assertEquals("请先勾选要清理的类别", ShadowToast.getTextOfLatestToast());
        click(storage, "分享出去的安装包");
        click(storage, "清理所选");
        confirm();
        Screens.waitUntil(() -> !fresh.exists(), 15000);
        assertTrue(qr.exists());
        click(storage, "自动回收过期的分享副本开关");
        assertFalse(ShareRecycle.autoEnabled(a));
        click(storage, "7 天");
        assertEquals(ShareRecycle.KEEP_7D, ShareRecycle.keepMs(a));
    }

    @Test
    public void accountIdIsSetAndABadOneRefused() throws Exception {
        StubBackend.ensureStarted();
        String token = CloudAccountApiTest.registerAndLogin(CloudAccountApiTest.newUser());
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.showAccountDialog();
        Dialog d = ShadowDialog.getLatestDialog();
        EditText uid = Screens.find(d.getWindow().getDecorView(), EditText.class);
        uid.setText("a!");
        click(d, "设置账号 ID");
        Screens.waitUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("设置账号 ID 失败：账号 ID 需为"), 15000);
        String id = "id" + Long.toHexString(System.nanoTime());
        uid.setText(id);
        click(d, "设置账号 ID");
        Screens.waitUntil(() -> ("账号 ID 已设为：" + id).equals(ShadowToast.getTextOfLatestToast()), 15000);
        assertEquals(id, CloudAccountApi.meSync(token).uid);
    }

    private static List<CloudShareApi.LinkItem> cloudBackups(Context ctx) {
        Await<List<CloudShareApi.LinkItem>> list = new Await<>();
        AccountBackupCloud.listHistory(ctx, list::set);
        return list.ok();
    }

    /** Picks the item of the latest list dialog that reads text (null: the first one). */
    private static void pick(String text) {
        ListView lv = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int i = 0;
        while (text != null && !text.equals(lv.getAdapter().getItem(i).toString())) i++;
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
        ShadowLooper.idleMainLooper();
    }

    /** Opens the cloud restore list, picks the first backup and then the action. */
    private static void cloudAction(Dialog backup, String action) {
        Dialog before = ShadowDialog.getLatestDialog();
        click(backup, "开始备份或恢复");
        Screens.waitUntil(() -> ShadowDialog.getLatestDialog() != before, 15000);
        pick(null);
        pick(action);
    }

    @Test
    public void cloudBackupIsRenamedThenDeletedFromTheRestoreList() throws Exception {
        StubBackend.ensureStarted();
        CloudAccountApiTest.registerAndLogin(CloudAccountApiTest.newUser());
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        File zip = new File(a.getCacheDir(), "settings.zip");
        a.writeSettingsBackup(zip);
        Await<CloudShareApi.ShareLink> up = new Await<>();
        AccountBackupCloud.upload(a, zip, null, up::set);
        up.ok();

        a.showBackupRestoreDialog();
        Dialog backup = ShadowDialog.getLatestDialog();
        click(backup, "恢复");
        click(backup, "云端账号");
        cloudAction(backup, "重命名");
        Dialog rename = ShadowDialog.getLatestDialog();
        Screens.find(rename.getWindow().getDecorView(), EditText.class).setText("旧手机设置.zip");
        confirm();
        shows(backup, "已重命名为：旧手机设置.zip");
        assertEquals("旧手机设置.zip", cloudBackups(a).get(0).name);

        cloudAction(backup, "删除");
        shows(backup, "已删除云端备份：旧手机设置.zip");
        assertTrue(cloudBackups(a).isEmpty());
    }
}
