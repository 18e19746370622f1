package com.ixverix.dibeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class IptvApiTest {

    @Before
    public void startBackend() {
        StubBackend.ensureStarted();
    }

    @Test
    public void anAddedSourceIsCheckedListedAndSearchable() {
        Await<String> add = new Await<>();
        IptvApi.addSource("我的片库", "https://iptv-demo.example/api.php/provide/vod/?from=admin", StubBackend.devKey(), add::set);
        assertEquals("可用：共 3 部", add.ok());

        Await<List<IptvApi.Source>> src = new Await<>();
        IptvApi.sources(src::set);
        IptvApi.Source mine = null;
        for (IptvApi.Source x : src.ok()) if (x.name.equals("我的片库")) mine = x;
        assertTrue(mine != null && mine.enabled && mine.total == 3);

        Await<IptvApi.SearchPage> found = new Await<>();
        IptvApi.search(mine.id, "家常菜", 1, found::set);
        IptvApi.SearchPage page = found.ok();
        assertEquals(1, page.items.size());
        assertEquals("演示线路(4集)", page.items.get(0).lineSummary);
    }

    @Test
    public void addingWithoutAValidAdminKeyIsRefused() {
        Await<String> add = new Await<>();
        IptvApi.addSource("x", "https://iptv-demo.example/api.php/provide/vod/?k=2", "not-a-key", add::set);
        assertFalse(add.get().ok);
        assertEquals("管理密钥无效或已失效", add.error);
    }
}
