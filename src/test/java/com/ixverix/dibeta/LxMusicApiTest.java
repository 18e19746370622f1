package com.ixverix.dibeta;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LxMusicApiTest {

    private static void write(File f, String s) throws Exception {
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(s.getBytes(StandardCharsets.UTF_8)); }
    }

    @Test
    public void reloadLoadsEnabledImportedSourcesAndReportsEmptyOnes() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File dir = new File(ctx.getFilesDir(), "lx_sources");
        dir.mkdirs();
        String script = "/**\n * @name 测试源\n */\n"
                + "lx.on(lx.EVENT_NAMES.request, function(e){ return null; });\n"
                + "lx.send(lx.EVENT_NAMES.inited, {sources:{kw:{name:'酷我',type:'music',actions:['search','musicUrl'],qualitys:['128k']}}});\n";
        write(new File(dir, "a.js"), script);
        write(new File(dir, "b.js"), script.replace("kw", "tx"));
        write(new File(dir, "index.json"), "["
                + "{\"name\":\"测试源\",\"file\":\"a.js\",\"enabled\":true},"
                + "{\"name\":\"停用源\",\"file\":\"b.js\",\"enabled\":false},"
                + "{\"name\":\"空源\",\"file\":\"gone.js\"}]");

        LxMusicApi api = new LxMusicApi(ctx);
        api.reload();

        assertEquals(1, api.getLoaded().size());
        assertEquals("测试源", api.getLoaded().get(0).item.name);
        assertEquals(Arrays.asList("kw"), api.getLoaded().get(0).sources);
        assertEquals(2, api.siteList().size());
        assertEquals("酷我", api.siteList().get(1)[1]);
        assertEquals(Arrays.asList("空源：脚本内容为空"), api.getLoadErrors());
    }

    @Test
    public void aSongFoundOnAllSitesPlaysThroughTheSiteThatFoundIt() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File dir = new File(ctx.getFilesDir(), "lx_sources");
        dir.mkdirs();
        write(new File(dir, "a.js"), "lx.on(lx.EVENT_NAMES.request, function(e){\n"
                + "  if (e.action === 'search') return Promise.resolve({list:[{id:'1',name:'歌'}]});\n"
                + "  return e.source === 'kw' ? Promise.resolve('http://127.0.0.1/1.mp3') : Promise.reject('no site');\n"
                + "});\n"
                + "lx.send(lx.EVENT_NAMES.inited, {sources:{kw:{name:'酷我',type:'music',actions:['search','musicUrl'],qualitys:['128k']}}});\n");
        write(new File(dir, "index.json"), "[{\"name\":\"源\",\"file\":\"a.js\",\"enabled\":true}]");
        LxMusicApi api = new LxMusicApi(ctx);
        api.reload();

        final List<LxMusicApi.Song>[] found = new List[1];
        api.search("歌", "", 1, (songs, err) -> found[0] = songs);   // "" = 全部站点
        Screens.waitUntil(() -> found[0] != null, 10000);
        assertEquals(1, found[0].size());
        final String[] url = new String[2];
        api.musicUrl(found[0].get(0), "128k", (u, err) -> { url[0] = u; url[1] = err; });
        Screens.waitUntil(() -> url[0] != null || url[1] != null, 10000);
        assertEquals("http://127.0.0.1/1.mp3", url[0]);
    }
}
