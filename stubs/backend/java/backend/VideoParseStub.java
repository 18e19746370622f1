/*
 * Stand-in backend: the cloud video-parse service. videoparse.example's aggregate parser
 * (/api/videoparse/parse) follows a share link through the platform sites, finds the clip and
 * keeps a parse record; the record's copy is served under /vp/. On cosmos-api.example
 * (CosmosApi) the same records give /api/videoparse/fetch and /api/videoparse/channel, and
 * /api/videoparse/proxy relays a media URL with the platform's Referer (Range passed through).
 */
package backend;

import com.google.gson.JsonObject;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class VideoParseStub {
    private static final String PARSE_HOSTS = "videoparse.example cosmos-api.example";
    private static final String SC = "sharecode=YOUR_SHARE_CODE";

    static final class Record {
        String id, cid;
        Clips.Clip clip;
        long time;
    }

    private static final Map<String, Record> RECORDS = new LinkedHashMap<>();
    private static long seq = 1000;

    private VideoParseStub() {}

    static void register(StubBackend b) {
        Loopback.attach(b);
        b.route(PARSE_HOSTS, "POST", "/api/videoparse/parse", r -> parse(r.json()));
        b.route(PARSE_HOSTS, "GET", "/vp/*", r -> {
            String name = r.path.substring("/vp/".length());
            Record rec = record(name.replaceAll("\\.[a-z0-9]+$", ""));
            File f = Clips.of(rec.clip, name.endsWith(".jpg") ? "cover" : name.endsWith(".mp3") ? "music" : "video");
            return MediaFiles.serve(r, f, MediaFiles.mimeOf(f.getName()), safeName(rec.clip.title) + ext(f), r.query("play").isEmpty());
        });
        b.route("cosmos-api.example", "GET", "/api/videoparse/fetch", r -> {
            Record rec = record(r.query("id"));
            String kind = r.query("kind").isEmpty() ? "video" : r.query("kind");
            File f = Clips.of(rec.clip, kind);
            return MediaFiles.serve(r, f, MediaFiles.mimeOf(f.getName()), safeName(rec.clip.title) + ext(f), !r.query("dl").isEmpty());
        });
        b.route("cosmos-api.example", "GET", "/api/videoparse/channel", r -> {
            Record rec = record(r.query("id"));
            return Json.map("ok", true, "id", rec.id, "title", rec.clip.title, "channels", channels(rec));
        });
        b.route("cosmos-api.example", "GET", "/api/videoparse/proxy", VideoParseStub::proxy);
    }

    private static synchronized Record record(String id) {
        Record rec = RECORDS.get(id);
        if (rec == null) throw new ApiError(404, "解析记录不存在或已过期，请重新解析");
        return rec;
    }

    private static Object parse(JsonObject in) throws Exception {
        String input = Json.str(in, "input");
        if (input.trim().isEmpty()) throw new ApiError(400, "缺少要解析的链接");
        Clips.Clip c = VideoSites.resolve(input);
        if (c == null) {
            return Json.map("ok", false, "error", "云端所有源均未解析成功：暂不支持该链接",
                    "providers", List.of(Json.map("name", "平台原生", "ok", false), Json.map("name", "公共接口", "ok", false)));
        }
        Record rec = new Record();
        synchronized (VideoParseStub.class) {
            rec.id = "vp" + (++seq);
            rec.cid = Json.str(in, "cid");
            rec.clip = c;
            rec.time = System.currentTimeMillis();
            RECORDS.put(rec.id, rec);
        }
        Map<String, Object> links = VideoSites.mediaLinks(c);
        Map<String, Object> out = Json.map("ok", true, "id", rec.id, "platform", c.platform,
                "title", c.title, "author", c.author, "coverUrl", links.get("cover"),
                "videoUrl", links.get("video"), "musicUrl", links.get("music"), "mediaType", "video",
                "providerName", "云端聚合解析", "sourceLabel", "平台原生",
                "videoCandidates", List.of(links.get("video")),
                "downloadPath", "/vp/" + rec.id + ".mp4", "streamPath", "/vp/" + rec.id + ".mp4?play=1",
                "allFields", Json.map("duration", "4", "musicTitle", "", "musicAuthor", "", "avatar", ""),
                "providers", List.of(Json.map("name", "平台原生", "ok", true), Json.map("name", "公共接口", "ok", true)),
                "defaultConfigured", true, "downloadChannels", channels(rec));
        return out;
    }

    private static List<Object> channels(Record rec) {
        String base = "https://cosmos-api.example/api/videoparse/";
        String video = String.valueOf(VideoSites.mediaLinks(rec.clip).get("video"));
        List<Object> l = new ArrayList<>();
        l.add(Json.map("id", "auto_fetch", "name", "云端自动降级", "path", base + "fetch?id=" + rec.id + "&kind=video&dl=1&" + SC));
        l.add(Json.map("id", "cloud_proxy", "name", "云端代理", "path", base + "proxy?u=" + enc(video) + "&dl=1&" + SC));
        l.add(Json.map("id", "cloud_store", "name", "云端转存", "path", "https://videoparse.example/vp/" + rec.id + ".mp4?" + SC));
        l.add(Json.map("id", "direct_raw", "name", "平台直链", "url", video, "localOnly", "bilibili".equals(rec.clip.platform)));
        if (!String.valueOf(VideoSites.mediaLinks(rec.clip).get("music")).isEmpty()) {
            l.add(Json.map("id", "music", "name", "背景音乐", "path", base + "fetch?id=" + rec.id + "&kind=music&dl=1&" + SC));
        }
        return l;
    }

    /** Relays u with the Referer its platform asks for; Range and the partial answer pass through. */
    private static Object proxy(Req r) throws Exception {
        String u = r.query("u");
        if (!u.startsWith("http://") && !u.startsWith("https://")) throw new ApiError(400, "代理地址无效");
        String host = URI.create(u).getHost();
        host = host == null ? "" : host.toLowerCase(Locale.ROOT);
        Map<String, String> h = new LinkedHashMap<>();
        h.put("Range", r.header("Range"));
        h.put("User-Agent", r.header("User-Agent"));
        h.put("Referer", host.contains("bilivideo") || host.contains("hdslb") ? "https://www.bilibili.com"
                : host.contains("douyin") || host.contains("snssdk") ? "https://www.douyin.com/"
                : host.contains("kwaicdn") || host.contains("yximgs") ? "https://www.kuaishou.com/"
                : host.contains("xhscdn") ? "https://www.xiaohongshu.com/"
                : host.equals("kg.qq.com") ? "https://kg.qq.com/" : r.header("Referer"));
        Loopback.Resp up = Loopback.get(u, h);
        if (up.code >= 400) throw new ApiError(502, "源站返回 HTTP " + up.code);
        String type = up.header("content-type").isEmpty() ? "application/octet-stream" : up.header("content-type");
        Res res = Res.bytes(up.code, type, up.body);
        if (!up.header("content-range").isEmpty()) res.header("Content-Range", up.header("content-range"));
        res.header("Accept-Ranges", "bytes");
        if (!r.query("dl").isEmpty()) {
            String name = r.query("n").isEmpty() ? URI.create(u).getPath().replaceAll(".*/", "") : r.query("n");
            if (name.isEmpty()) name = "media";
            res.header("Content-Disposition", "attachment; filename=\"" + name.replaceAll("[^A-Za-z0-9._-]", "_")
                    + "\"; filename*=UTF-8''" + enc(name).replace("+", "%20"));
        }
        return res;
    }

    private static String ext(File f) {
        String n = f.getName();
        return n.substring(n.lastIndexOf('.'));
    }

    private static String safeName(String s) { return s.replaceAll("[\\\\/:*?\"<>|#\\s]+", "_"); }

    private static String enc(String s) {
        try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; }
    }
}
