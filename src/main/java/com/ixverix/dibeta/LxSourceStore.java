package com.ixverix.dibeta;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * 已导入的 LX 自定义音源脚本。
 *
 * <p>存放在 files/lx_sources/：index.json 是按导入顺序排列的清单
 * [{"name":音源名,"file":脚本文件名,"enabled":是否启用}]，脚本本身是同目录下的 file。</p>
 */
public class LxSourceStore {

    public static class Item {
        public String name;
        public boolean enabled;
        /** 脚本文件名（相对 lx_sources 目录）。 */
        String file;
    }

    private final File dir;

    public LxSourceStore(Context ctx) {
        this.dir = new File(ctx.getFilesDir(), "lx_sources");
    }

    /** 按导入顺序列出全部音源；清单不存在或损坏时为空表。 */
    public List<Item> list() {
        List<Item> out = new ArrayList<>();
        try {
            String json = readText(new File(dir, "index.json"));
            if (json == null) return out;
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                Item it = new Item();
                it.file = o.optString("file", "");
                it.name = o.optString("name", it.file);
                // An entry without the flag counts as enabled, the state right after an import.
                it.enabled = o.optBoolean("enabled", true);
                out.add(it);
            }
        } catch (Throwable ignored) { }
        return out;
    }

    /** 音源的脚本内容；文件缺失、读不出或为空白时返回 null。 */
    public String scriptOf(Item it) {
        if (it == null || it.file == null || it.file.isEmpty()) return null;
        String s = readText(new File(dir, it.file));
        return s == null || s.trim().isEmpty() ? null : s;
    }

    private static String readText(File f) {
        if (!f.isFile()) return null;
        try (InputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            return new String(bo.toByteArray(), StandardCharsets.UTF_8);
        } catch (Throwable e) {
            return null;
        }
    }
}
