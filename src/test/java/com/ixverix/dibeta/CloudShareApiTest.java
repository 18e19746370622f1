package com.ixverix.dibeta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class CloudShareApiTest {

    @Before
    public void startBackend() {
        StubBackend.ensureStarted();
    }

    private static byte[] get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            return bo.toByteArray();
        }
    }

    @Test
    public void chunkedUploadGivesAWorkingLink() throws Exception {
        byte[] data = new byte[9 * 1024 * 1024 + 123];   // over 8 MB: the chunked path
        new Random(7).nextBytes(data);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        Files.write(f.toPath(), data);

        Await<CloudShareApi.ShareLink> up = new Await<>();
        CloudShareApi.upload(f, "我的 视频.mp4", 3, "share-test-client", "video/mp4", null, up::set);
        CloudShareApi.ShareLink link = up.ok();
        assertEquals("我的 视频.mp4", link.name);
        assertEquals(data.length, link.size);
        assertTrue(link.fullUrl, ShareLinkDoctor.tokenOf(link.fullUrl) != null);
        assertArrayEquals(data, get(link.fullUrl));
    }

    @Test
    public void uploadOverTheAccountsLimitIsRefusedWithTheLimitText() throws Exception {
        String user = CloudAccountApiTest.newUser();
        String token = CloudAccountApiTest.registerAndLogin(user);
        CloudAdminApi.postSync("/api/admin/account/set", StubBackend.devKey(),
                new JSONObject().put("ident", user).put("action", "uploadlimit").put("uploadLimitMB", 1));
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "big.bin");
        Files.write(f.toPath(), new byte[2 * 1024 * 1024]);

        Await<CloudShareApi.ShareLink> up = new Await<>();
        CloudShareApi.upload(f, "big.bin", 7, "limit-test-client", "application/octet-stream", token, null, up::set);
        assertFalse(up.get().ok);
        // CloudQrShare opens the upgrade dialog on these words.
        assertTrue(up.error, up.error.contains("413") && up.error.contains("超过") && up.error.contains("1 MB"));
    }
}
