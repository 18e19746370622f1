/*
 * Stand-in backend: the third-party video sites that VideoParser reads - bilibili's short links,
 * video pages and web API, the douyin, kuaishou and xiaohongshu share links and pages (with the
 * inline JSON the parser looks for), their media CDNs, and the public parser a.jiejing.fun. All
 * answers come from the clip catalogue ({@link Clips}); unknown ids get the sites' "not found"
 * answers. The bilibili CDN refuses requests without a bilibili Referer, like the real one.
 */
package backend;

import com.google.gson.JsonObject;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class VideoSites {
    static final String BILI_PAGES = "b23.tv www.bilibili.com api.bilibili.com";
    static final String BILI_CDN = "upos-sz-mirrorcos.bilivideo.com i0.hdslb.com";
    static final String DOUYIN = "v.douyin.com www.douyin.com www.iesdouyin.com aweme.snssdk.com p3-sign.douyinpic.com";
    static final String KUAISHOU = "v.kuaishou.com www.kuaishou.com v2.kwaicdn.com p2.a.yximgs.com";
    static final String XHS = "xhslink.com www.xiaohongshu.com sns-video-bd.xhscdn.com sns-webpic-qc.xhscdn.com";
    static final String JIEJING = "a.jiejing.fun";
    static final String ALL = BILI_PAGES + " " + BILI_CDN + " " + DOUYIN + " " + KUAISHOU + " " + XHS + " " + JIEJING;

    private VideoSites() {}

    static void register(StubBackend b) {
        Loopback.attach(b);
        b.openHosts(ALL);

        // ---- bilibili
        b.route("b23.tv", "GET", "/*", r -> {
            Clips.Clip c = Clips.byShortCode("bilibili", r.path.substring(1));
            if (c == null) return Res.html(404, page("出错啦", "短链接不存在或已失效"));
            return redirect("https://www.bilibili.com/video/" + c.id + "?share_source=copy_web");
        });
        b.route("www.bilibili.com", "GET", "/video/*", r -> {
            Clips.Clip c = Clips.byId("bilibili", r.path.substring("/video/".length()).replace("/", ""));
            if (c == null) return Res.html(404, page("视频去哪了呢？", "啊叻？视频不见了？"));
            return Res.html(200, page(c.title + "_哔哩哔哩_bilibili", c.title + " - UP主：" + c.author));
        });
        b.route("api.bilibili.com", "GET", "/x/web-interface/view", r -> {
            Clips.Clip c = Clips.byId("bilibili", r.query("bvid"));
            if (c == null) return Json.map("code", -404, "message", "啥都木有", "ttl", 1);
            return Json.map("code", 0, "message", "0", "ttl", 1, "data", Json.map(
                    "bvid", c.id, "cid", c.cid, "title", c.title, "duration", 4,
                    "pic", "http://i0.hdslb.com/bfs/archive/" + c.id + ".jpg",
                    "owner", Json.map("mid", Math.abs(c.author.hashCode()), "name", c.author)));
        });
        b.route("api.bilibili.com", "GET", "/x/player/playurl", r -> {
            Clips.Clip c = Clips.byId("bilibili", r.query("bvid"));
            if (c == null || !String.valueOf(c.cid).equals(r.query("cid"))) return Json.map("code", -400, "message", "请求错误", "ttl", 1);
            File v = Clips.video(c);
            String url = "https://upos-sz-mirrorcos.bilivideo.com/upgcxcode/" + c.cid + "/" + c.cid + "-1-64.mp4?platform=html5";
            return Json.map("code", 0, "message", "0", "ttl", 1, "data", Json.map("quality", 64, "format", "mp4",
                    "durl", List.of(Json.map("order", 1, "length", 4000, "size", v.length(), "url", url))));
        });
        b.route("upos-sz-mirrorcos.bilivideo.com", "GET", "/upgcxcode/*", r -> {
            if (!r.header("Referer").contains("bilibili.com")) return Res.bytes(403, "text/plain", new byte[0]);
            Matcher m = Pattern.compile("/upgcxcode/(\\d+)/").matcher(r.path);
            Clips.Clip c = null;
            if (m.find()) for (Clips.Clip x : Clips.ALL) if (String.valueOf(x.cid).equals(m.group(1))) c = x;
            if (c == null) return Res.bytes(404, "text/plain", new byte[0]);
            return MediaFiles.serve(r, Clips.video(c), "video/mp4", c.cid + ".mp4", false);
        });
        b.route("i0.hdslb.com", "GET", "/bfs/archive/*", r -> media(r, "bilibili", last(r.path).replace(".jpg", ""), "cover"));

        // ---- douyin
        b.route("v.douyin.com", "GET", "/*", r -> {
            Clips.Clip c = Clips.byShortCode("douyin", r.path.replace("/", ""));
            if (c == null) return Res.html(404, page("抖音", "链接已失效"));
            return redirect("https://www.iesdouyin.com/share/video/" + c.id + "/?region=CN&from=web_code_link");
        });
        b.route("www.iesdouyin.com www.douyin.com", "GET", "/*", r -> {
            Matcher m = Pattern.compile("/video/(\\d+)").matcher(r.path);
            Clips.Clip c = m.find() ? Clips.byId("douyin", m.group(1)) : null;
            if (c == null) return Res.html(404, page("抖音", "你要观看的视频不存在"));
            String play = "https://aweme.snssdk.com/aweme/v1/playwm/?video_id=" + c.id + "&ratio=720p&line=0";
            Map<String, Object> item = Json.map("aweme_id", c.id, "desc", c.title,
                    "author", Json.map("nickname", c.author),
                    "video", Json.map("play_addr", urls(play),
                            "cover", urls("https://p3-sign.douyinpic.com/obj/" + c.id + ".jpg"),
                            "origin_cover", urls("https://p3-sign.douyinpic.com/obj/" + c.id + ".jpg")),
                    "music", Json.map("play_url", urls("https://aweme.snssdk.com/aweme/v1/music/?id=" + c.id + ".mp3")));
            Map<String, Object> router = Json.map("loaderData", Json.map(
                    "video_layout", Json.map(),
                    "video_(id)/page", Json.map("videoInfoRes", Json.map("status_code", 0, "item_list", List.of(item)))));
            return Res.html(200, "<!DOCTYPE html><html><head><title>" + Pages.esc(c.title) + " - 抖音</title></head><body>"
                    + "<div id=\"root\"></div><script>window._ROUTER_DATA = " + Json.GSON.toJson(router) + "</script></body></html>");
        });
        b.route("aweme.snssdk.com", "GET", "/aweme/v1/*", r -> {
            String id = r.query(r.path.contains("/music/") ? "id" : "video_id").replace(".mp3", "");
            return media(r, "douyin", id, r.path.contains("/music/") ? "music" : "video");
        });
        b.route("p3-sign.douyinpic.com", "GET", "/obj/*", r -> media(r, "douyin", last(r.path).replace(".jpg", ""), "cover"));

        // ---- kuaishou
        b.route("v.kuaishou.com", "GET", "/*", r -> {
            Clips.Clip c = Clips.byShortCode("kuaishou", r.path.replace("/", ""));
            if (c == null) return Res.html(404, page("快手", "作品不存在"));
            return redirect("https://www.kuaishou.com/short-video/" + c.id + "?fid=0&cc=share_copylink");
        });
        b.route("www.kuaishou.com", "GET", "/short-video/*", r -> {
            Clips.Clip c = Clips.byId("kuaishou", last(r.path));
            if (c == null) return Res.html(404, page("快手", "作品不存在或已删除"));
            Map<String, Object> photo = Json.map("id", c.id, "caption", c.title, "duration", 4000,
                    "photoUrl", "https://v2.kwaicdn.com/upic/" + c.id + ".mp4",
                    "coverUrl", "https://p2.a.yximgs.com/upic/" + c.id + ".jpg",
                    "author", Json.map("name", c.author));
            Map<String, Object> apollo = Json.map("defaultClient", Json.map("VisionVideoDetailPhoto:" + c.id, photo));
            // The page escapes '/' as "\/", as the site's inline state does.
            return Res.html(200, "<!DOCTYPE html><html><head><title>" + Pages.esc(c.title) + "-快手</title></head><body>"
                    + "<script>window.__APOLLO_STATE__=" + Json.GSON.toJson(apollo).replace("/", "\\/") + ";</script></body></html>");
        });
        b.route("v2.kwaicdn.com p2.a.yximgs.com", "GET", "/upic/*", r -> {
            String f = last(r.path);
            return media(r, "kuaishou", f.replaceAll("\\.(mp4|jpg)$", ""), f.endsWith(".jpg") ? "cover" : "video");
        });

        // ---- xiaohongshu
        b.route("xhslink.com", "GET", "/*", r -> {
            Clips.Clip c = Clips.byShortCode("xiaohongshu", r.path.replace("/", ""));
            if (c == null) return Res.html(404, page("小红书", "链接已失效"));
            return redirect("https://www.xiaohongshu.com/discovery/item/" + c.id + "?app_platform=android&share_from_user_hidden=true");
        });
        b.route("www.xiaohongshu.com", "GET", "/*", r -> {
            Matcher m = Pattern.compile("(?:explore/|item/)([0-9a-fA-F]+)").matcher(r.path);
            Clips.Clip c = m.find() ? Clips.byId("xiaohongshu", m.group(1)) : null;
            if (c == null) return Res.html(404, page("小红书", "当前笔记暂时无法浏览"));
            Map<String, Object> note = Json.map("noteId", c.id, "type", "video", "title", c.title,
                    "user", Json.map("nickname", c.author),
                    "video", Json.map("cover", urls("https://sns-webpic-qc.xhscdn.com/" + c.id + ".jpg"),
                            "media", Json.map("stream", Json.map("h264", List.of(Json.map(
                                    "masterUrl", "https://sns-video-bd.xhscdn.com/stream/" + c.id + ".mp4"))))));
            Map<String, Object> state = Json.map("note", Json.map("noteMap", Json.map(c.id, note)));
            return Res.html(200, "<!DOCTYPE html><html><head><title>" + Pages.esc(c.title) + " - 小红书</title></head><body>"
                    + "<script>window.__INITIAL_STATE__=" + Json.GSON.toJson(state) + "</script></body></html>");
        });
        b.route("sns-video-bd.xhscdn.com", "GET", "/stream/*", r -> media(r, "xiaohongshu", last(r.path).replace(".mp4", ""), "video"));
        b.route("sns-webpic-qc.xhscdn.com", "GET", "/*", r -> media(r, "xiaohongshu", last(r.path).replace(".jpg", ""), "cover"));

        // ---- a.jiejing.fun: the public parser
        b.route(JIEJING, "POST", "/parse", r -> {
            JsonObject in = r.json();
            Clips.Clip c = resolve(Json.str(in, "url"));
            if (c == null) return Json.map("code", 400, "msg", "暂不支持该链接，请检查链接是否正确");
            Map<String, Object> links = mediaLinks(c);
            Map<String, Object> body = Json.map("title", c.title + " 作者：" + c.author,
                    "cover_url", links.get("cover"), "music_url", links.get("music"),
                    "urls", List.of(links.get("video")));
            Map<String, Object> out = Json.map("code", 0, "msg", "解析成功", "body", body);
            if ("bilibili".equals(c.platform)) out.put("Referer", "https://www.bilibili.com");
            return out;
        });
    }

    /** The catalogue clip a share link leads to (following the sites' redirects), or null. */
    static Clips.Clip resolve(String link) {
        String url = link == null ? "" : link.trim();
        Matcher m = Pattern.compile("https?://[^\\s，。]+").matcher(url);
        if (!m.find()) return null;
        url = m.group();
        Clips.Clip c = Clips.inLink(url);
        if (c != null) return c;
        try {
            return Clips.inLink(Loopback.get(url, null).url);
        } catch (Exception e) {
            return null;
        }
    }

    /** The platform media URLs of a clip, as the sites hand them out. */
    static Map<String, Object> mediaLinks(Clips.Clip c) {
        switch (c.platform) {
            case "bilibili":
                return Json.map("video", "https://upos-sz-mirrorcos.bilivideo.com/upgcxcode/" + c.cid + "/" + c.cid + "-1-64.mp4?platform=html5",
                        "cover", "https://i0.hdslb.com/bfs/archive/" + c.id + ".jpg", "music", "");
            case "douyin":
                return Json.map("video", "https://aweme.snssdk.com/aweme/v1/play/?video_id=" + c.id + "&ratio=720p&line=0",
                        "cover", "https://p3-sign.douyinpic.com/obj/" + c.id + ".jpg",
                        "music", "https://aweme.snssdk.com/aweme/v1/music/?id=" + c.id + ".mp3");
            case "kuaishou":
                return Json.map("video", "https://v2.kwaicdn.com/upic/" + c.id + ".mp4",
                        "cover", "https://p2.a.yximgs.com/upic/" + c.id + ".jpg", "music", "");
            default:
                return Json.map("video", "https://sns-video-bd.xhscdn.com/stream/" + c.id + ".mp4",
                        "cover", "https://sns-webpic-qc.xhscdn.com/" + c.id + ".jpg", "music", "");
        }
    }

    private static Object media(Req r, String platform, String id, String kind) throws Exception {
        Clips.Clip c = Clips.byId(platform, id);
        if (c == null) return Res.bytes(404, "text/plain", new byte[0]);
        File f = Clips.of(c, kind);
        return MediaFiles.serve(r, f, MediaFiles.mimeOf(f.getName()), f.getName(), false);
    }

    private static Map<String, Object> urls(String u) {
        return Json.map("uri", u, "url_list", List.of(u));
    }

    private static String last(String path) {
        String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return p.substring(p.lastIndexOf('/') + 1);
    }

    static Res redirect(String to) {
        return Res.html(302, "<a href=\"" + Pages.esc(to) + "\">Found</a>").header("Location", to);
    }

    private static String page(String title, String text) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + Pages.esc(title) + "</title></head><body><p>"
                + Pages.esc(text) + "</p></body></html>";
    }
}
