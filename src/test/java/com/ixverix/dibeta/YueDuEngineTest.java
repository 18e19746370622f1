package com.ixverix.dibeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class YueDuEngineTest {

    @Before
    public void startBackend() {
        StubBackend.ensureStarted();
    }

    @Test
    public void cloudSearchFindsBooksByAuthor() {
        List<YueDuEngine.Book> books = new YueDuEngine(RuntimeEnvironment.getApplication()).cloudSearch("施耐庵", 1);
        assertEquals(1, books.size());
        assertEquals("水浒传", books.get(0).title);
        assertEquals("云端书库", books.get(0).kind);
        assertTrue(books.get(0).bookUrl, books.get(0).bookUrl.startsWith("https://books.example/book/shuihu"));
    }

    @Test
    public void importLeavesACutSourcesFileAsItWas() throws Exception {
        YueDuEngine engine = new YueDuEngine(RuntimeEnvironment.getApplication());
        File store = new File(RuntimeEnvironment.getApplication().getFilesDir(), "yuedu_sources/sources.json");
        String cut = "[{\"bookSourceName\":\"甲\",\"bookSourceUrl\":\"https://a.example\"},{\"bookSourceName\":\"乙\",\"bookSo";
        Files.write(store.toPath(), cut.getBytes(StandardCharsets.UTF_8));
        engine.importJson("{\"bookSourceName\":\"丙\",\"bookSourceUrl\":\"https://c.example\"}");
        assertEquals(cut, new String(Files.readAllBytes(store.toPath()), StandardCharsets.UTF_8));
    }
}
