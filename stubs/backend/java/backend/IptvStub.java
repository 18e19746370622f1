/*
 * Stand-in backend: the IPTV/VOD aggregator of iptv-backend.example (IptvApi /api/iptv/*). It
 * keeps a list of MacCMS-style sources (admins add, remove, switch and import them; an added
 * source is checked by asking it for its list), searches and reads a source's catalogue through
 * its API, and relays HLS playlists and live streams. One demo MacCMS source with a few titles
 * (HLS cut by ffmpeg from the sample clips) is served on iptv-demo.example, since the stand-in
 * cannot reach any other site.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class IptvStub {
    private static final String HOST = "iptv-backend.example";
    /** The demo source is a site of its own (not behind the app's gateway). */
    private static final String DEMO_HOST = "iptv-demo.example";
    private static final String DEMO = "https://" + DEMO_HOST + "/api.php/provide/vod/";

    static final class Source {
        String id, name, base, verdict = "", detail = "", group = "自定义源", protocol = "maccms";
        boolean enabled = true, builtin;
        long total, addedAt;
    }

    private static final Map<String, Source> SOURCES = new LinkedHashMap<>();
    private static long seq;

    private static final String[][] DEMO_VODS = {
        // id, name, type, year, clip index, episodes, desc
        { "101", "星河纪录：城市的夜", "纪录片", "2023", "0", "3", "延时摄影记录城市从黄昏到深夜的变化。" },
        { "102", "家常菜一百道", "综艺", "2022", "1", "4", "每集一道家常菜，三分钟学会。" },
        { "103", "海边的日子", "电视剧", "2024", "2", "2", "一个关于海边小镇的故事。" },
    };

    private IptvStub() {}

    static void register(StubBackend b) {
        Loopback.attach(b);
        Store s = b.store;
        synchronized (SOURCES) {
            if (SOURCES.isEmpty()) {
                Source d = new Source();
                d.id = "s1"; d.name = "演示片库"; d.base = DEMO; d.builtin = true; d.group = "内置源";
                d.verdict = "可用"; d.detail = "共 " + DEMO_VODS.length + " 部"; d.total = DEMO_VODS.length;
                d.addedAt = System.currentTimeMillis();
                SOURCES.put(d.id, d);
                seq = 1;
            }
        }
        b.route(HOST, "GET", "/api/iptv/caps", r -> Json.map("ok", true, "protocol", "maccms",
                "notice", "片源来自管理员添加的采集接口，仅供学习测试"));
        b.route(HOST, "GET", "/api/iptv/sources", r -> {
            synchronized (SOURCES) {
                List<Object> l = new ArrayList<>();
                for (Source x : SOURCES.values()) l.add(json(x));
                return Json.map("ok", true, "items", l);
            }
        });
        b.route(HOST, "GET", "/api/iptv/search", r -> search(r));
        b.route(HOST, "GET", "/api/iptv/detail", r -> detail(r));
        b.route(HOST, "GET", "/api/iptv/play", r -> {
            String u = r.query("u");
            if (!u.startsWith("http")) return Json.map("ok", false, "error", "播放地址无效");
            return Json.map("ok", true, "m3u8", u.contains(".m3u8") ? "https://" + HOST + "/api/iptv/m3u8?u=" + enc(u) + "&sharecode=" + enc(r.query("sharecode")) : u);
        });
        b.route(HOST, "GET", "/api/iptv/m3u8", r -> relay(r, true));
        b.route(HOST, "GET", "/api/iptv/live/play", r -> relay(r, false));
        b.route(HOST, "GET", "/api/iptv/live/channels", r -> {
            List<Object> l = new ArrayList<>();
            for (String[] v : DEMO_VODS) {
                l.add(Json.map("name", "演示直播 " + v[0], "group", "演示", "playlist", "演示频道",
                        "url", "https://" + DEMO_HOST + "/hls/" + v[4] + "/index.m3u8"));
            }
            return Json.map("ok", true, "channels", l);
        });
        b.route(HOST, "POST", "/api/iptv/admin/add", r -> {
            JsonObject in = r.json();
            admin(s, r);
            return add(Json.str(in, "name"), Json.str(in, "base"));
        });
        b.route(HOST, "POST", "/api/iptv/admin/del", r -> {
            JsonObject in = r.json();
            admin(s, r);
            synchronized (SOURCES) {
                Source x = SOURCES.get(Json.str(in, "id"));
                if (x == null) throw new ApiError(404, "源不存在");
                if (in.has("enabled")) {
                    x.enabled = Json.bool(in, "enabled");
                    return Json.map("ok", true, "item", json(x));
                }
                if (x.builtin) throw new ApiError(403, "内置源不能删除，可停用");
                SOURCES.remove(x.id);
                return Json.map("ok", true);
            }
        });
        b.route(HOST, "POST", "/api/iptv/admin/import", r -> {
            JsonObject in = r.json();
            admin(s, r);
            int added = 0, dup = 0, bad = 0;
            JsonArray lines = in.has("lines") && in.get("lines").isJsonArray() ? in.getAsJsonArray("lines") : new JsonArray();
            for (JsonElement e : lines) {
                String line = e.isJsonPrimitive() ? e.getAsString().trim() : "";
                int c = Math.max(line.lastIndexOf(','), line.lastIndexOf('，'));
                String name = c > 0 ? line.substring(0, c).trim() : "";
                String base = c > 0 ? line.substring(c + 1).trim() : line;
                try { add(name, base); added++; }
                catch (ApiError ae) { if (ae.code == 409) dup++; else bad++; }
            }
            synchronized (SOURCES) {
                return Json.map("ok", true, "counts", Json.map("added", added, "duplicate", dup, "invalid", bad), "sources", SOURCES.size());
            }
        });

        // ---- the demo MacCMS source and its media
        b.openHosts(DEMO_HOST);
        b.route(DEMO_HOST, "GET", "/api.php/provide/vod/*", IptvStub::maccms);
        b.route(DEMO_HOST, "GET", "/hls/*", r -> {
            String[] p = r.path.substring("/hls/".length()).split("/");
            if (p.length != 2 || !p[0].matches("\\d") || !p[1].matches("[a-z0-9]+\\.(m3u8|ts|jpg)")) throw new ApiError(404, "文件不存在");
            File f = new File(hls(Integer.parseInt(p[0])), p[1]);
            if (!f.isFile()) throw new ApiError(404, "文件不存在");
            String mime = p[1].endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : p[1].endsWith(".jpg") ? "image/jpeg" : "video/mp2t";
            return MediaFiles.serve(r, f, mime, p[1], false);
        });
    }

    private static void admin(Store s, Req r) {
        String key = r.header("x-admin-key");
        if (key.isEmpty()) key = r.query("key");
        if (key.isEmpty()) throw new ApiError(401, "缺少管理密钥");
        synchronized (s) { if (s.credOrNull(key) == null) throw new ApiError(403, "管理密钥无效或已失效"); }
    }

    private static Map<String, Object> json(Source x) {
        return Json.map("id", x.id, "name", x.name, "base", x.base, "verdict", x.verdict, "detail", x.detail,
                "enabled", x.enabled, "total", x.total, "group", x.group, "protocol", x.protocol,
                "builtin", x.builtin, "addedAt", String.valueOf(x.addedAt));
    }

    /** Adds a source after asking it for its list; its verdict and count come from that answer. */
    private static Object add(String name, String base) {
        base = base == null ? "" : base.trim();
        if (!base.startsWith("http://") && !base.startsWith("https://")) throw new ApiError(400, "接口地址需以 http:// 或 https:// 开头");
        synchronized (SOURCES) {
            for (Source x : SOURCES.values()) if (x.base.equals(base)) throw new ApiError(409, "该源已存在：" + x.name);
        }
        Source x = new Source();
        x.base = base;
        x.name = name == null || name.trim().isEmpty() ? URI.create(base).getHost() : Store.clip(name, 40);
        try {
            JsonObject o = api(base, "ac=list");
            x.total = Json.lng(o, "total", 0);
            x.verdict = "可用";
            x.detail = "共 " + x.total + " 部";
        } catch (Exception e) {
            x.verdict = "不可用";
            x.detail = e.getMessage() == null ? e.toString() : e.getMessage();
            x.enabled = false;
        }
        x.addedAt = System.currentTimeMillis();
        synchronized (SOURCES) {
            x.id = "s" + (++seq);
            SOURCES.put(x.id, x);
        }
        return Json.map("ok", true, "item", json(x), "verify", Json.map("verdict", x.verdict, "detail", x.detail));
    }

    /** One MacCMS API call of a source (the stand-in reaches only the hosts it serves). */
    private static JsonObject api(String base, String query) throws Exception {
        Loopback.Resp resp = Loopback.get(base + (base.contains("?") ? "&" : "?") + query, null);
        if (resp.code != 200) throw new ApiError(502, "源站返回 HTTP " + resp.code);
        JsonObject o;
        try { o = JsonParser.parseString(resp.text()).getAsJsonObject(); }
        catch (Exception e) { throw new ApiError(502, "源站返回的不是采集接口数据"); }
        if (Json.lng(o, "code", 0) != 1) throw new ApiError(502, "源站返回：" + Json.str(o, "msg"));
        return o;
    }

    private static Source source(String id) {
        synchronized (SOURCES) {
            Source x = id.isEmpty() ? null : SOURCES.get(id);
            if (x == null && id.isEmpty()) for (Source y : SOURCES.values()) if (y.enabled) { x = y; break; }
            if (x == null) throw new ApiError(404, "源不存在");
            if (!x.enabled) throw new ApiError(403, "该源已停用");
            return x;
        }
    }

    private static Object search(Req r) throws Exception {
        Source x = source(r.query("id"));
        String wd = r.query("wd").trim();
        int pg = Math.max(1, parseInt(r.query("pg"), 1));
        JsonObject o = api(x.base, "ac=detail&wd=" + enc(wd) + "&pg=" + pg);
        List<Object> items = new ArrayList<>();
        for (JsonElement e : arr(o, "list")) {
            JsonObject v = e.getAsJsonObject();
            List<Object> lines = new ArrayList<>();
            for (Map.Entry<String, List<String[]>> l : lines(v).entrySet()) lines.add(Json.map("name", l.getKey(), "count", l.getValue().size()));
            items.add(Json.map("id", Json.str(v, "vod_id"), "name", Json.str(v, "vod_name"), "type", Json.str(v, "type_name"),
                    "remarks", Json.str(v, "vod_remarks"), "time", Json.str(v, "vod_time"), "cover", Json.str(v, "vod_pic"),
                    "desc", Json.str(v, "vod_content"), "playLines", lines));
        }
        return Json.map("ok", true, "sourceName", x.name, "wd", wd, "notice", "", "special", false,
                "page", Json.lng(o, "page", pg), "pagecount", Json.lng(o, "pagecount", 1), "total", Json.lng(o, "total", items.size()), "items", items);
    }

    private static Object detail(Req r) throws Exception {
        Source x = source(r.query("id"));
        JsonObject o = api(x.base, "ac=detail&ids=" + enc(r.query("vid")));
        JsonArray list = arr(o, "list");
        if (list.size() == 0) return Json.map("ok", false, "error", "影片不存在");
        JsonObject v = list.get(0).getAsJsonObject();
        List<Object> lines = new ArrayList<>();
        for (Map.Entry<String, List<String[]>> l : lines(v).entrySet()) {
            List<Object> eps = new ArrayList<>();
            for (String[] ep : l.getValue()) eps.add(Json.map("name", ep[0], "url", ep[1]));
            lines.add(Json.map("name", l.getKey(), "episodes", eps));
        }
        return Json.map("ok", true, "id", Json.str(v, "vod_id"), "name", Json.str(v, "vod_name"),
                "cover", Json.str(v, "vod_pic"), "desc", Json.str(v, "vod_content"), "lines", lines);
    }

    /** MacCMS play lines: vod_play_from "a$$$b", vod_play_url "ep$url#ep$url$$$...". */
    private static Map<String, List<String[]>> lines(JsonObject v) {
        Map<String, List<String[]>> m = new LinkedHashMap<>();
        String[] from = Json.str(v, "vod_play_from").split("\\$\\$\\$");
        String[] urls = Json.str(v, "vod_play_url").split("\\$\\$\\$");
        for (int i = 0; i < from.length && i < urls.length; i++) {
            List<String[]> eps = new ArrayList<>();
            for (String ep : urls[i].split("#")) {
                int d = ep.indexOf('$');
                if (d > 0) eps.add(new String[] { ep.substring(0, d), ep.substring(d + 1) });
            }
            m.put(from[i], eps);
        }
        return m;
    }

    /** Relays a playlist (its entries made absolute and sent through this relay) or a stream. */
    private static Object relay(Req r, boolean playlist) throws Exception {
        String u = r.query("u");
        if (!u.startsWith("http")) throw new ApiError(400, "地址无效");
        Map<String, String> h = new LinkedHashMap<>();
        h.put("Range", r.header("Range"));
        Loopback.Resp up = Loopback.get(u, h);
        if (up.code >= 400) throw new ApiError(502, "源站返回 HTTP " + up.code);
        String text = up.text();
        if (playlist || text.startsWith("#EXTM3U")) {
            StringBuilder sb = new StringBuilder();
            String self = "https://" + HOST + (playlist ? "/api/iptv/m3u8" : "/api/iptv/live/play");
            for (String line : text.split("\n")) {
                String t = line.trim();
                if (!t.isEmpty() && !t.startsWith("#")) {
                    String abs = URI.create(u).resolve(t).toString();
                    t = (t.endsWith(".m3u8") || abs.contains(".m3u8") ? self : "https://" + HOST + "/api/iptv/live/play")
                            + "?u=" + enc(abs) + "&sharecode=" + enc(r.query("sharecode"));
                }
                sb.append(t).append('\n');
            }
            return Res.bytes(200, "application/vnd.apple.mpegurl", sb.toString().getBytes(StandardCharsets.UTF_8));
        }
        Res res = Res.bytes(up.code, up.header("content-type").isEmpty() ? "video/mp2t" : up.header("content-type"), up.body);
        if (!up.header("content-range").isEmpty()) res.header("Content-Range", up.header("content-range"));
        return res;
    }

    // ------------------------------------------------------------------ the demo source

    private static Object maccms(Req r) throws Exception {
        String wd = r.query("wd").trim(), ids = r.query("ids").trim();
        int pg = Math.max(1, parseInt(r.query("pg"), 1));
        List<Object> list = new ArrayList<>();
        for (String[] v : DEMO_VODS) {
            if (!ids.isEmpty() && !("," + ids + ",").contains("," + v[0] + ",")) continue;
            if (!wd.isEmpty() && !v[1].contains(wd)) continue;
            StringBuilder eps = new StringBuilder();
            int n = Integer.parseInt(v[5]);
            for (int i = 1; i <= n; i++) {
                if (i > 1) eps.append('#');
                eps.append("第").append(i).append("集$https://").append(DEMO_HOST).append("/hls/").append(v[4]).append("/index.m3u8");
            }
            list.add(Json.map("vod_id", v[0], "vod_name", v[1], "type_name", v[2], "vod_year", v[3],
                    "vod_remarks", "全" + n + "集", "vod_time", v[3] + "-06-01 12:00:00",
                    "vod_pic", "https://" + DEMO_HOST + "/hls/" + v[4] + "/cover.jpg", "vod_content", v[6],
                    "vod_play_from", "演示线路", "vod_play_url", eps.toString()));
        }
        if ("list".equals(r.query("ac"))) {
            List<Object> brief = new ArrayList<>();
            for (Object o : list) {
                @SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>) o;
                brief.add(Json.map("vod_id", m.get("vod_id"), "vod_name", m.get("vod_name"), "type_name", m.get("type_name")));
            }
            list = brief;
        }
        return Json.map("code", 1, "msg", "数据列表", "page", pg, "pagecount", 1, "limit", "20", "total", list.size(), "list", list);
    }

    /** The demo HLS of a sample clip (cut by ffmpeg once), with its cover. */
    private static synchronized File hls(int clip) throws Exception {
        File d = new File(new File(Loopback.dataDir(), "iptv"), String.valueOf(clip));
        File idx = new File(d, "index.m3u8");
        if (idx.isFile()) return d;
        d.mkdirs();
        Clips.Clip c = Clips.ALL.get(clip);
        MediaFiles.ffmpeg("-i", Clips.video(c).getAbsolutePath(), "-c", "copy", "-f", "hls", "-hls_time", "2",
                "-hls_playlist_type", "vod", "-hls_segment_filename", new File(d, "seg%d.ts").getAbsolutePath(),
                new File(d, "tmp.m3u8").getAbsolutePath());
        Files.copy(Clips.cover(c).toPath(), new File(d, "cover.jpg").toPath());
        if (!new File(d, "tmp.m3u8").renameTo(idx)) throw new ApiError(500, "无法保存演示片源");
        return d;
    }

    private static JsonArray arr(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
    }

    private static int parseInt(String s, int d) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return d; }
    }

    private static String enc(String s) {
        try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; }
    }
}
