package com.ixverix.dibeta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class IntercomApiTest {

    @Before
    public void startBackend() {
        StubBackend.ensureStarted();
    }

    @Test
    public void aClipSentToARoomReachesTheOtherMember() throws Exception {
        Await<RoomApi.Room> created = new Await<>();
        RoomApi.create("", "周末徒步", "owner-cid", "阿青", created::set);
        String no = created.ok().no;
        Await<RoomApi.Room> joined = new Await<>();
        RoomApi.join(no, "friend-cid", "小林", joined::set);
        assertEquals(2, joined.ok().memberCount);

        Await<IntercomApi.Page> base = new Await<>();
        IntercomApi.sinceRoom(0, "friend-cid", no, base::set);
        long cursor = base.ok().cursor;

        byte[] voice = "#!AMR\n0123456789".getBytes("UTF-8");
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "talk.3gp");
        Files.write(f.toPath(), voice);
        Await<Long> sent = new Await<>();
        IntercomApi.sendRoom(f, "owner-cid", "阿青", no, sent::set);
        assertTrue(sent.ok() > cursor);

        Await<IntercomApi.Page> got = new Await<>();
        IntercomApi.sinceRoom(cursor, "friend-cid", no, got::set);
        IntercomApi.Page p = got.ok();
        assertEquals(1, p.items.size());
        assertEquals("阿青", p.items.get(0).nick);
        assertArrayEquals(voice, Base64.getDecoder().decode(p.items.get(0).data));
    }

    @Test
    public void onlyTheOwnerMayDissolveARoom() {
        Await<RoomApi.Room> created = new Await<>();
        RoomApi.create("", "", "boss-cid", "房主", created::set);
        String no = created.ok().no;
        Await<Boolean> d = new Await<>();
        RoomApi.dissolve(no, "someone-else", d::set);
        assertFalse(d.get().ok);
        assertTrue(d.error, d.error.contains("403") && d.error.contains("只有房主"));
    }
}
