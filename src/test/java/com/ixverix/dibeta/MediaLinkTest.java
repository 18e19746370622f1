package com.ixverix.dibeta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class MediaLinkTest {

    @Before
    public void startBackend() {
        StubBackend.ensureStarted();
    }

    @Test
    public void aChunkedUploadIsListedForAdminsAndStreamsItsBytes() throws Exception {
        byte[] data = new byte[3 * 1024 * 1024 + 77];
        new Random(3).nextBytes(data);
        Await<JSONObject> init = new Await<>();
        CosmosApi.mediaInit("media-cid", "live.mp4", "video/mp4", data.length, "演出录像", init::set);
        JSONObject up = init.ok();
        String id = up.getString("uploadId");
        int chunk = up.getInt("chunkSize");
        for (int i = 0; i * chunk < data.length; i++) {
            Await<JSONObject> c = new Await<>();
            CosmosApi.mediaChunk(id, i, Arrays.copyOfRange(data, i * chunk, Math.min(data.length, (i + 1) * chunk)), c::set);
            c.ok();
        }
        Await<JSONObject> done = new Await<>();
        CosmosApi.mediaComplete(id, "media-cid", done::set);
        String streamPath = done.ok().getJSONObject("item").getString("streamPath");

        Await<JSONObject> list = new Await<>();
        CosmosApi.mediaAdminList(StubBackend.devKey(), list::set);
        assertEquals("演出录像", list.ok().getJSONArray("items").getJSONObject(0).getString("title"));

        HttpURLConnection c = (HttpURLConnection) new URL(CosmosApi.mediaStreamUrl(streamPath)).openConnection();
        c.setRequestProperty("Range", "bytes=100-");
        assertEquals(206, c.getResponseCode());
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) { in.transferTo(bo); }
        assertArrayEquals(Arrays.copyOfRange(data, 100, data.length), bo.toByteArray());
    }
}
