package com.ixverix.dibeta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class AccountBackupCloudTest {

    @Before
    public void startBackend() {
        StubBackend.ensureStarted();
    }

    @Test
    public void uploadedSettingsZipIsListedAndDownloadsBack() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        CloudAccountApiTest.registerAndLogin(CloudAccountApiTest.newUser());
        File zip = new File(ctx.getCacheDir(), "settings.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("moonlight_prefs.xml"));
            z.write("<map><string name=\"export_path\">/sdcard/导出</string></map>".getBytes("UTF-8"));
            z.closeEntry();
        }

        Await<CloudShareApi.ShareLink> up = new Await<>();
        AccountBackupCloud.upload(ctx, zip, null, up::set);
        CloudShareApi.ShareLink link = up.ok();
        assertEquals(0, link.days);

        Await<List<CloudShareApi.LinkItem>> list = new Await<>();
        AccountBackupCloud.listHistory(ctx, list::set);
        List<CloudShareApi.LinkItem> items = list.ok();
        assertEquals(1, items.size());
        assertEquals(link.name, items.get(0).name);

        Await<File> down = new Await<>();
        AccountBackupCloud.download(ctx, items.get(0), down::set);
        File restored = down.ok();
        assertTrue(restored.getPath().contains("云备份恢复"));
        assertArrayEquals(Files.readAllBytes(zip.toPath()), Files.readAllBytes(restored.toPath()));
    }

    @Test
    public void downloadCutOffPartWayLeavesNoBackupBehind() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        try (ServerSocket server = new ServerSocket(0)) {
            new Thread(() -> {
                // Answers with the first chunk of a longer body and then drops the connection.
                try (Socket s = server.accept(); OutputStream o = s.getOutputStream()) {
                    s.getInputStream().read(new byte[4096]);
                    o.write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
                            + "400\r\nPK\u0003\u0004").getBytes("ISO-8859-1"));
                    o.write(new byte[500]);
                    o.flush();
                } catch (Exception ignored) {}
            }).start();
            CloudShareApi.LinkItem item = new CloudShareApi.LinkItem();
            item.name = "cut_backup.zip";
            item.fullUrl = "http://127.0.0.1:" + server.getLocalPort() + "/s/cut";

            Await<File> down = new Await<>();
            AccountBackupCloud.download(ctx, item, down::set);
            assertFalse(down.get().ok);
        }
        assertFalse(new File(new File(ExportDirs.root(ctx), "云备份恢复"), "cut_backup.zip").exists());
    }
}
