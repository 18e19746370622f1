/*
 * Stand-in backend: the karaoke resource service of karaoke-api.example (KaraokeApi
 * /api/karaoke/*: search, author, parse, diagnose, caps) and the kg.qq.com work pages it reads.
 * A work page carries its data as window.__DATA__; its audio on kg.qq.com is served only with a
 * kg.qq.com Referer, like the site's. Tracks come from the sample clip catalogue.
 */
package backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class KaraokeStub {
    private static final String HOST = "karaoke-api.example";
    private static final String KG = "kg.qq.com";
    private static final int PAGE = 10;

    private KaraokeStub() {}

    static void register(StubBackend b) {
        Loopback.attach(b);
        b.openHosts(KG);
        b.route(KG, "GET", "/node/play", r -> {
            Clips.Clip c = Clips.byId("kg", r.query("s"));
            if (c == null) return Res.html(404, "<html><head><title>全民K歌</title></head><body>作品不存在或已被删除</body></html>");
            Map<String, Object> data = Json.map("shareid", c.id, "detail", Json.map("song_name", c.title, "nick", c.author,
                    "cover", "https://kg.qq.com/cover/" + c.id + ".jpg", "playurl", "https://kg.qq.com/audio/" + c.id + ".mp3",
                    "ugc_id", c.id));
            return Res.html(200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + Pages.esc(c.title)
                    + " - 全民K歌</title></head><body><script>window.__DATA__ = " + Json.GSON.toJson(data) + ";</script></body></html>");
        });
        b.route(KG, "GET", "/audio/*", r -> {
            if (!r.header("Referer").contains("kg.qq.com")) return Res.bytes(403, "text/plain", new byte[0]);
            Clips.Clip c = Clips.byId("kg", r.path.substring(7).replace(".mp3", ""));
            if (c == null) return Res.bytes(404, "text/plain", new byte[0]);
            return MediaFiles.serve(r, Clips.music(c), "audio/mpeg", c.id + ".mp3", false);
        });
        b.route(KG, "GET", "/cover/*", r -> {
            Clips.Clip c = Clips.byId("kg", r.path.substring(7).replace(".jpg", ""));
            if (c == null) return Res.bytes(404, "text/plain", new byte[0]);
            return MediaFiles.serve(r, Clips.cover(c), "image/jpeg", c.id + ".jpg", false);
        });

        b.route(HOST, "GET", "/api/karaoke/caps", r -> Json.map("ok", true, "platforms", List.of("kg", "bilibili"),
                "sorts", List.of("relevance", "play", "pubdate"), "parse", true, "download", true));
        b.route(HOST, "GET", "/api/karaoke/search", r -> {
            String q = r.query("q").trim();
            if (q.isEmpty()) return Json.map("ok", false, "error", "请输入搜索关键词");
            return page(r, q, tracks(r.query("platform"), t -> t.title.contains(q) || t.author.contains(q) || q.contains(t.title.replaceAll("（.*）", ""))));
        });
        b.route(HOST, "GET", "/api/karaoke/author", r -> {
            String name = r.query("name").trim();
            if (name.isEmpty()) return Json.map("ok", false, "error", "缺少作者名");
            return page(r, name, tracks("", t -> t.author.equals(name)));
        });
        b.route(HOST, "GET", "/api/karaoke/parse", KaraokeStub::parse);
        b.route(HOST, "GET", "/api/karaoke/diagnose", KaraokeStub::diagnose);
        b.route(HOST, "GET", "/api/karaoke/media", r -> {
            Clips.Clip c = key(r.query("id"));
            File f = Clips.music(c);
            return MediaFiles.serve(r, f, "audio/mpeg", c.title + ".mp3", !r.query("dl").isEmpty());
        });
    }

    private static Clips.Clip key(String k) {
        int u = k.indexOf('_');
        Clips.Clip c = u > 0 ? Clips.byId(k.substring(0, u), k.substring(u + 1)) : null;
        if (c == null) throw new ApiError(404, "资源不存在");
        return c;
    }

    private interface Match { boolean test(Clips.Clip c); }

    private static List<Clips.Clip> tracks(String platform, Match m) {
        List<Clips.Clip> l = new ArrayList<>();
        for (Clips.Clip c : Clips.ALL) {
            if (!c.platform.equals("kg") && !c.platform.equals("bilibili")) continue;
            if (!platform.isEmpty() && !platform.equals("all") && !platform.equals(c.platform)) continue;
            if (m.test(c)) l.add(c);
        }
        return l;
    }

    private static Object page(Req r, String keyword, List<Clips.Clip> all) {
        int page = 1;
        try { page = Math.max(1, Integer.parseInt(r.query("page"))); } catch (Exception ignored) {}
        String sort = r.query("sort").isEmpty() ? "relevance" : r.query("sort");
        if (sort.equals("play")) all.sort((a, b) -> Long.compare(plays(b), plays(a)));
        int pages = Math.max(1, (all.size() + PAGE - 1) / PAGE);
        List<Object> items = new ArrayList<>();
        for (int i = (page - 1) * PAGE; i < Math.min(all.size(), page * PAGE); i++) items.add(track(all.get(i)));
        return Json.map("ok", true, "keyword", keyword, "platform", r.query("platform"), "sort", sort, "page", page,
                "numResults", all.size(), "numPages", pages, "hasMore", page < pages, "degraded", false,
                "note", "", "compliance", "仅提供试听与个人学习使用", "liveSource", "catalogue", "items", items, "entries", List.of());
    }

    private static long plays(Clips.Clip c) { return 1000L + Math.abs(c.id.hashCode() % 9000); }

    private static Map<String, Object> track(Clips.Clip c) {
        String key = c.platform + "_" + c.id;
        boolean bili = c.platform.equals("bilibili");
        return Json.map("id", key, "title", c.title, "author", c.author, "platform", c.platform,
                "platformLabel", bili ? "B站" : "全民K歌", "duration", "0:05", "description", c.title, "tags", "伴奏",
                "cover", bili ? "https://i0.hdslb.com/bfs/archive/" + c.id + ".jpg" : "https://kg.qq.com/cover/" + c.id + ".jpg",
                "pageUrl", bili ? "https://www.bilibili.com/video/" + c.id : "https://kg.qq.com/node/play?s=" + c.id,
                "previewUrl", "/api/karaoke/media?id=" + key + (bili ? "&bvid=" + c.id : ""),
                "downloadUrl", "/api/karaoke/media?id=" + key + "&dl=1",
                "sourceLabel", bili ? "B站音频" : "全民K歌", "sortKeys", Json.map("play", plays(c), "favorites", plays(c) / 10, "pubdate", 1700000000L),
                "canPreview", true, "canDownload", true, "compliant", true, "isEntry", false);
    }

    /** Reads a kg.qq.com work page (shared link, or its share id) and hands out its audio link. */
    private static Object parse(Req r) throws Exception {
        String input = r.query("url").trim();
        if (input.isEmpty()) return Json.map("ok", false, "error", "请粘贴作品链接或分享口令");
        Matcher m = Pattern.compile("[?&]s=([0-9A-Za-z_-]+)").matcher(input);
        String shareId = m.find() ? m.group(1) : input.matches("[0-9A-Za-z_-]{6,}") ? input : "";
        if (shareId.isEmpty()) {
            if (!input.toLowerCase(Locale.ROOT).contains("kg.qq.com") && !input.contains("全民K歌")) {
                return Json.map("ok", false, "error", "不是全民K歌作品链接");
            }
            return Json.map("ok", false, "error", "链接里没有作品标识（s=）");
        }
        String link = "https://kg.qq.com/node/play?s=" + shareId;
        Loopback.Resp page = Loopback.get(link, null);
        if (page.code != 200) return Json.map("ok", false, "error", "作品不存在或已被删除");
        Matcher dm = Pattern.compile("window\\.__DATA__\\s*=\\s*(\\{.*?\\});</script>", Pattern.DOTALL).matcher(page.text());
        if (!dm.find()) return Json.map("ok", false, "error", "作品页没有数据");
        JsonObject data = JsonParser.parseString(dm.group(1)).getAsJsonObject().getAsJsonObject("detail");
        String audio = Json.str(data, "playurl");
        String author = r.query("author").isEmpty() ? Json.str(data, "nick") : r.query("author");
        return Json.map("ok", true, "input", input, "shareId", shareId, "link", link, "title", Json.str(data, "song_name"),
                "author", author, "cover", Json.str(data, "cover"), "audioUrl", audio, "downloadUrl", audio,
                "canDownload", !audio.isEmpty(), "degraded", false, "viaOpenApi", false,
                "officialEntry", link, "note", "作品音频来自作品页公开的播放地址，下载需带作品页来源。",
                "compliance", "仅供个人保存自己的作品或学习使用");
    }

    /** Probes a bilibili video's channels (web API, play URL, CDN) and names the first that works. */
    private static Object diagnose(Req r) {
        String bvid = r.query("bvid").trim();
        if (!bvid.matches("BV[0-9A-Za-z]{10}")) return Json.map("ok", false, "error", "BV 号格式不对");
        List<Object> rows = new ArrayList<>();
        String winner = "", title = "", author = "";
        Map<String, String> ref = new LinkedHashMap<>();
        ref.put("Referer", "https://www.bilibili.com");
        String[][] probes = {
            { "view", "B站视频信息接口", "https://api.bilibili.com/x/web-interface/view?bvid=" + bvid },
            { "cdn", "B站 CDN 直链", "" },
        };
        for (String[] p : probes) {
            String url = p[2];
            if (p[0].equals("cdn")) {
                Clips.Clip c = Clips.byId("bilibili", bvid);
                url = c == null ? "" : String.valueOf(VideoSites.mediaLinks(c).get("video"));
            }
            long t0 = System.currentTimeMillis();
            int http = 0;
            boolean ok = false;
            String note;
            try {
                if (url.isEmpty()) throw new ApiError(404, "没有可用直链");
                Map<String, String> h = new LinkedHashMap<>(ref);
                h.put("Range", "bytes=0-1023");
                Loopback.Resp resp = Loopback.get(url, h);
                http = resp.code;
                if (p[0].equals("view")) {
                    JsonObject o = JsonParser.parseString(resp.text()).getAsJsonObject();
                    ok = Json.lng(o, "code", -1) == 0;
                    if (ok) {
                        JsonObject d = o.getAsJsonObject("data");
                        title = Json.str(d, "title");
                        author = Json.str(d.getAsJsonObject("owner"), "name");
                    }
                    note = ok ? "视频信息正常" : Json.str(o, "message");
                } else {
                    ok = http == 206 || http == 200;
                    note = ok ? "可分段读取" : "HTTP " + http;
                }
            } catch (Exception e) {
                note = e.getMessage() == null ? e.toString() : e.getMessage();
            }
            rows.add(Json.map("id", p[0], "label", p[1], "http", http, "ttfbMs", System.currentTimeMillis() - t0, "ok", ok, "note", note));
            if (ok && p[0].equals("cdn") && winner.isEmpty()) winner = p[0];
        }
        return Json.map("ok", true, "bvid", bvid, "winner", winner, "title", title, "author", author,
                "note", winner.isEmpty() ? "所有通道都不可用" : "推荐使用：" + winner, "rows", rows);
    }
}
