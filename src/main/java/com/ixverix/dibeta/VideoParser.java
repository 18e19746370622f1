/*
 * Turns pasted share text into a Result holding a downloadable video or image-set address, plus
 * title, author, cover and the request headers needed to fetch it. parse pulls the first http(s)
 * link out of the text and guesses the platform from host substrings. It then tries channels in a
 * fixed order: the cloud aggregate service, the platform's own API or pages, the user's
 * self-hosted server, and the jiejing endpoint; the first result that passes gate is returned.
 * Each channel builds its Result through baseResult and throws when it finds neither a video nor
 * images, which hands control to the next channel. The skipProvider field is set at the start of
 * each parse call and read by gate to reject one named provider's result.
 */
package com.ixverix.dibeta;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * VideoParser —— 把"视频分享链接"变成"可下载的视频地址 + 标题/封面"。
 *
 * 多通道依次尝试：
 *   1) 云端聚合解析
 *   2) 平台原生解析（B 站官方接口、抖音/快手/小红书网页）
 *   3) 用户在设置里配置的自建接口
 *   4) jiejing 公共接口（通用兜底）
 */
public class VideoParser {

    /**
     * Endpoint for the last fallback channel; parseJiejing POSTs a JSON body carrying the share
     * URL here.
     */
    public static final String JIEJING_URL = "https://a.jiejing.fun/parse";
    // 云端聚合解析接口路径
    public static final String CLOUD_PARSE_PATH = "/api/videoparse/parse";
    /**
     * iPhone browser identity used to fetch the Douyin share page and the Xiaohongshu note page,
     * and stored on those Results for later downloads.
     */
    private static final String UA_MOBILE =
            "Mozilla/5.0 (iPhone; CPU iPhone OS 16_0 like Mac OS X) AppleWebKit/605.1.15 "
                    + "(KHTML, like Gecko) Version/16.0 Mobile/15E148 Safari/604.1";
    /**
     * Desktop browser identity used only for the Kuaishou work page and stored on the Kuaishou
     * Result.
     */
    private static final String UA_DESKTOP =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) "
                    + "Chrome/120.0.0.0 Safari/537.36";
    // Android 浏览器 UA，接口请求默认使用
    private static final String UA_WEB =
            "Mozilla/5.0 (Linux; Android 12) AppleWebKit/537.36 (KHTML, like Gecko) "
                    + "Chrome/120.0 Mobile Safari/537.36";

    /**
     * One client is shared by every request this parser makes, including redirect resolution; it
     * is fixed at construction.
     */
    private final OkHttpClient client;

    public VideoParser(OkHttpClient client) {
        // 未传入 client 时用优化过的 client
        this.client = client != null ? client : NetworkOptimizer.optimizedClient(15, 40);
    }

    /** 从一段混杂文案（含标题 + 链接 + 口令）里提取第一条 http(s) 链接，并去掉末尾标点 */
    public static String extractUrl(String text) {
        // Null gives an empty string, which parse rejects as having no link.
        if (text == null) return "";
        Matcher m = Pattern.compile("https?://[A-Za-z0-9\\-._~:/?#\\[\\]@!$&'()*+,;=%]+").matcher(text);
        if (m.find()) {
            String u = m.group();
            while (!u.isEmpty()) {
                char last = u.charAt(u.length() - 1);
                if (last == '。' || last == '，' || last == '、' || last == '；'
                        || last == '“' || last == '”' || last == '#' || last == '!') {
                    u = u.substring(0, u.length() - 1);
                } else break;
            }
            return u;
        }
        // With no http(s) match the trimmed input comes back as is, and parse then fails its
        // startsWith("http") check.
        return text.trim();
    }

    /** 识别分享链接所属平台 */
    public static String detectPlatform(String url) {
        // Matching is a case-insensitive substring search over the whole URL, checked in the order
        // below, so the first platform whose marker appears wins; null and unmatched URLs give
        // "other".
        String u = url == null ? "" : url.toLowerCase();
        if (u.contains("douyin.com") || u.contains("iesdouyin") || u.contains("365yg.com") || u.contains("douyinpic") || u.contains("douyinvod")) return "douyin";
        if (u.contains("kuaishou.com") || u.contains("kwimgs.com") || u.contains("yximgs.com") || u.contains("chenzhongtech") || u.contains("gifshow")) return "kuaishou";
        if (u.contains("xiaohongshu.com") || u.contains("xhslink.com") || u.contains("xhscdn")) return "xiaohongshu";
        if (u.contains("bilibili.com") || u.contains("b23.tv") || u.contains("bilivideo") || u.contains("hdslb")) return "bilibili";
        if (u.contains("weibo.com") || u.contains("weibo.cn")) return "weibo";
        if (u.contains("ixigua.com") || u.contains("toutiao.com")) return "xigua";
        return "other";
    }

    /**
     * Maps a key from detectPlatform to its display label; null and any unlisted key, including
     * "other", fall to the two fallback labels.
     */
    public static String platformLabel(String key) {
        if (key == null) return "未知平台";
        switch (key) {
            case "douyin": return "抖音";
            case "kuaishou": return "快手";
            case "xiaohongshu": return "小红书";
            case "bilibili": return "B站";
            case "weibo": return "微博";
            case "xigua": return "西瓜视频";
            default: return "其他平台";
        }
    }

    /**
     * Mutable bag filled by whichever channel succeeds; every string field starts empty and both
     * lists start empty.
     */
    public static class Result {
        /**
         * Platform key, either detected locally or reported by the cloud service; baseResult
         * derives platformLabel from it.
         */
        public String platform = "other";
        public String platformLabel = "未知平台";
        public String title = "";
        public String author = "";
        public String coverUrl = "";
        public String videoUrl = "";
        public String musicUrl = "";
        public List<String> imageUrls = new ArrayList<>();  // 图集
        /**
         * Name of the channel that produced this Result; gate compares it, as an exact string,
         * with the provider to skip.
         */
        public String providerName = "";
        // 解析源需要的请求头
        public String referer = "";
        /**
         * Headers a caller needs when fetching videoUrl, set per channel, e.g. the desktop UA for
         * Kuaishou; the cloud channel leaves both empty.
         */
        public String userAgent = "";
        // 云端聚合解析附加字段
        public String streamUrl = "";     // 云端稳定流（绝对化）
        public String downloadUrl = "";   // 云端下载地址（绝对化）
        public String mediaType = "video"; // video / image
        public String sourceLabel = "";
        public String providerDiag = "";  // 云端各源名称 + ✔/✘，以"；"分隔，供诊断显示
        /**
         * Cloud record id, copied from the response's id field.
         */
        public String recordId = "";
        public String rawProvidersJson = "";   // 各源原始返回
        /**
         * Raw JSON text of the cloud allFields value; musicTitle, musicAuthor, duration and avatar
         * are also lifted out of it when it is an object.
         */
        public String allFieldsJson = "";
        /**
         * Cloud-only lists filled from the string elements of videoCandidates and extraCovers;
         * non-string elements are dropped.
         */
        public List<String> videoCandidates = new ArrayList<>();
        public List<String> extraCovers = new ArrayList<>();
        /** 音乐信息 */
        public String musicTitle = "";    // 背景音乐标题
        public String musicAuthor = "";   // 音乐作者
        /** 其他元数据 */
        public String duration = "";      // 视频时长
        public String avatar = "";        // 作者头像
        /** 云端返回的源数量（聚合解析） */
        public int sourceCount = 0;
        /** 云端返回的 defaultConfigured 标志 */
        public boolean defaultConfigured = false;
        /** 下载通道映射 JSON（云端返回） */
        public String downloadChannelsJson = "";

        /**
         * An image set needs at least one image and no video URL; a Result that has both counts as
         * a video.
         */
        public boolean isImageSet() {
            return !imageUrls.isEmpty() && (videoUrl == null || videoUrl.isEmpty());
        }

        /**
         * True only when the cloud channel supplied a stream address, already made absolute by
         * absolutize.
         */
        public boolean hasCloudStream() {
            return streamUrl != null && !streamUrl.isEmpty();
        }
    }

    /** 解析入口 —— 默认走 parsevideo 接口模式，不跳过任何 provider。 */
    public Result parse(String input, String apiBase) throws Exception {
        // Delegates with mode "parsevideo" and no provider to skip, so a self-hosted base is
        // treated as a parse-server.
        return parse(input, apiBase, "parsevideo", null);
    }

    /**
     * Unchecked marker thrown by gate; extending RuntimeException lets it escape gate without a
     * throws clause and be caught apart from real failures in parse.
     */
    private static final class SkipProvider extends RuntimeException {
        SkipProvider() { super("skip"); }
    }

    // 结果来自被跳过的 provider 时抛出 SkipProvider，让下一个通道接管
    private Result gate(Result result) {
        // A null result passes through untouched, and so does any result when no provider is set
        // to be skipped.
        if (result != null && skipProvider != null && skipProvider.equals(result.providerName)) throw new SkipProvider();
        return result;
    }

    // 按"接口模式"分流：parsevideo 走 /video/share/url/parse 接口；
    // dytiktok 走 DouyinTikTok 的 /api/hybrid/video_data 接口。
    public Result parse(String input, String apiBase, String apiMode, String skipProvider) throws Exception {
        // Stored on the instance for gate to read, so it applies to every channel of this call and
        // stays set until the next parse call.
        this.skipProvider = skipProvider;
        String url = extractUrl(input);
        // Catches both an absent link and text where extractUrl fell back to returning the raw
        // input.
        if (url == null || url.isEmpty() || !url.startsWith("http"))
            throw new IllegalArgumentException("没找到链接，请先粘贴或输入视频分享链接");
        String platform = detectPlatform(url);

        // 顺序：云端聚合 → 平台原生 → 自建接口 → jiejing 公共接口；每一步都过 gate()。
        // 抛出的错误取第一个非跳过的失败原因。
        try { return gate(parseCloudAggregate(url, platform)); } catch (Exception ignored) {}

        // B 站官方接口，失败不计入错误
        if ("bilibili".equals(platform)) {
            // Any Bilibili failure, a skip included, is swallowed so that firstErr stays free for
            // a later channel's error.
            try { return gate(parseBilibili(url)); } catch (Exception ignored) {}
        }
        // Holds the first real failure from the remaining channels; SkipProvider has its own catch
        // clause, so only the final jiejing catch can store it here.
        Exception firstErr = null;
        // At most one of these three native branches runs, since platform has a single value;
        // Douyin's error is stored without a check because firstErr is still null at this point.
        if ("douyin".equals(platform))
            try { return gate(parseDouyinNative(url)); } catch (SkipProvider sp) { } catch (Exception e) { firstErr = e; }
        if ("kuaishou".equals(platform))
            try { return gate(parseKuaishouNative(url)); } catch (SkipProvider sp) { } catch (Exception e) { if (firstErr == null) firstErr = e; }
        if ("xiaohongshu".equals(platform))
            try { return gate(parseXiaohongshuNative(url)); } catch (SkipProvider sp) { } catch (Exception e) { if (firstErr == null) firstErr = e; }
        // 自建接口
        if (apiBase != null && !apiBase.trim().isEmpty()) {
            String base = apiBase.trim();
            try {
                // apiMode picks the protocol: exactly "dytiktok" uses the hybrid video_data API,
                // and every other value, including null, uses the parse-server path.
                return gate("dytiktok".equals(apiMode)
                        ? parseDouyinTikTokApi(base, url, platform)
                        : parseParseVideo(base, url, platform));
            } catch (SkipProvider sp) { } catch (Exception e) { if (firstErr == null) firstErr = e; }
        }
        // 公共接口兜底
        try { return gate(parseJiejing(url, platform)); } catch (Exception e) { if (firstErr == null) firstErr = e; }
        // The jiejing catch also catches SkipProvider, so it can land in firstErr; this check
        // keeps it from surfacing. Example: skipping the jiejing provider with no earlier errors
        // ends in the generic message below.
        if (firstErr != null && !(firstErr instanceof SkipProvider)) throw firstErr;
        throw new RuntimeException("解析失败：所有通道都没拿到视频，链接可能已失效或暂不支持");
    }

    // ===== B 站官方接口 =====
    private volatile String skipProvider;

    private Result parseBilibili(String url) throws Exception {
        String bvid = findBvid(url);
        // A b23.tv short link is resolved once; if the final URL has a BV id it is used, otherwise
        // that URL replaces url so the av search below runs on it.
        if (bvid == null && url.contains("b23.tv")) {
            String resolved = resolveRedirect(url);
            String resolvedBvid = findBvid(resolved);
            if (resolvedBvid != null) bvid = resolvedBvid; else url = resolved;
        }
        // Case-insensitive, so "AV170001" and "av170001" both match, giving the digits as group 1.
        Matcher am = Pattern.compile("(?i)av(\\d+)").matcher(url);
        // am.find() runs only when bvid is null, which is the only case in which am.group(1) is
        // read on the next line; the group is valid only because find succeeded here.
        if (bvid == null && !am.find())
            throw new RuntimeException("B站链接里没找到 BV 号");
        String idParam = bvid != null ? "bvid=" + bvid : "aid=" + am.group(1);

        // The view API supplies cid, title, cover and owner. A non-2xx status fails inside
        // httpGet, and a body whose code is missing or nonzero fails here.
        JsonObject view = JsonParser.parseString(httpGet("https://api.bilibili.com/x/web-interface/view?" + idParam, "https://www.bilibili.com")).getAsJsonObject();
        if (!view.has("code") || view.get("code").getAsInt() != 0)
            throw new RuntimeException("B站视频信息获取失败：" + optStr(view, "message"));
        JsonObject vd = view.getAsJsonObject("data");
        // For av links bvid is taken from the view data so the playurl request below can use it.
        if (bvid == null) bvid = optStr(vd, "bvid");
        long cid = vd.get("cid").getAsLong();
        String title = optStr(vd, "title");
        String cover = optStr(vd, "pic");
        String author = vd.has("owner") && vd.get("owner").isJsonObject() ? optStr(vd.getAsJsonObject("owner"), "name") : "";

        // fnval=0 时取 durl[0].url（mp4）
        JsonObject play = JsonParser.parseString(httpGet("https://api.bilibili.com/x/player/playurl?bvid=" + bvid + "&cid=" + cid + "&qn=64&platform=html5&high_quality=1&fnval=0", "https://www.bilibili.com")).getAsJsonObject();
        // Same code check as the view call; only the first durl entry is read.
        if (!play.has("code") || play.get("code").getAsInt() != 0)
            throw new RuntimeException("B站播放地址获取失败：" + optStr(play, "message"));
        JsonObject pd = play.getAsJsonObject("data");
        String videoUrl = "";
        if (pd.has("durl") && pd.getAsJsonArray("durl").size() > 0)
            videoUrl = optStr(pd.getAsJsonArray("durl").get(0).getAsJsonObject(), "url");

        // An empty or missing durl counts as failure, so parse moves on to the next channel.
        if (videoUrl.isEmpty()) throw new RuntimeException("B站没返回可下载的 mp4 地址");
        Result r = baseResult("bilibili");
        r.title = title;
        r.author = author;
        // Covers given without a scheme, such as "//i0.x.com/a.jpg", get "https:" prepended.
        r.coverUrl = cover.startsWith("http") ? cover : ("https:" + cover);
        r.videoUrl = videoUrl;
        r.providerName = "B站官方接口";
        r.referer = "https://www.bilibili.com";
        r.userAgent = UA_WEB;
        return r;
    }

    /**
     * A BV id is "BV" followed by exactly ten letters or digits; the first match in the string is
     * used, and the prefix is case-sensitive.
     */
    private static String findBvid(String s) {
        Matcher m = Pattern.compile("BV[0-9A-Za-z]{10}").matcher(s);
        return m.find() ? m.group() : null;
    }

    // ===== 抖音原生解析（短链 → 视频页 _ROUTER_DATA）=====
    private Result parseDouyinNative(String shareUrl) throws Exception {
        // Share links redirect to a long URL whose numeric id follows /video/.
        String resolvedUrl = resolveRedirect(shareUrl);
        Matcher im = Pattern.compile("/video/(\\d+)").matcher(resolvedUrl);
        if (!im.find()) throw new RuntimeException("抖音链接里没找到视频ID");
        // The page URL is rebuilt from the id alone on the iesdouyin share path, whatever host the
        // share link used.
        String videoPage = "https://www.iesdouyin.com/share/video/" + im.group(1) + "/?previous_page=app_code_link";
        String html = fetchRaw(videoPage, UA_MOBILE, "https://www.douyin.com/");
        // The data sits in an inline script object; extractWindowJson cuts it out by brace
        // matching.
        JsonObject router = extractWindowJson(html, "_ROUTER_DATA");
        if (router == null) throw new RuntimeException("抖音页面缺少 _ROUTER_DATA（可能需要验证）");
        JsonObject info = null;
        if (router.has("loaderData") && router.get("loaderData").isJsonObject()) {
            JsonObject loader = router.getAsJsonObject("loaderData");
            // Only loaderData keys starting with video_ are considered. The first whose
            // videoInfoRes.item_list is non-empty supplies item_list[0], in the key order Gson
            // keeps from the page.
            for (String key : loader.keySet()) {
                if (key.startsWith("video_") && loader.get(key).isJsonObject()) {
                    JsonObject page = loader.getAsJsonObject(key);
                    JsonObject vi = page.has("videoInfoRes") && page.get("videoInfoRes").isJsonObject() ? page.getAsJsonObject("videoInfoRes") : null;
                    if (vi != null && vi.has("item_list") && vi.getAsJsonArray("item_list").size() > 0) {
                        info = vi.getAsJsonArray("item_list").get(0).getAsJsonObject(); break;
                    }
                }
            }
        }
        if (info == null) throw new RuntimeException("抖音页面没带视频数据（可能需要验证或已改结构）");
        Result r = baseResult("douyin");
        r.title = optStr(info, "desc");
        if (info.has("author") && info.get("author").isJsonObject()) r.author = optStr(info.getAsJsonObject("author"), "nickname");
        if (info.has("video") && info.get("video").isJsonObject()) {
            JsonObject v = info.getAsJsonObject("video");
            // origin_cover is preferred and cover is the fallback; each reads its first url_list
            // entry.
            r.coverUrl = nestedUrl(v, "origin_cover");
            if (r.coverUrl.isEmpty()) r.coverUrl = nestedUrl(v, "cover");
            String play = nestedUrl(v, "play_addr");
            // Every "playwm" in the play address is rewritten to "play".
            if (!play.isEmpty()) r.videoUrl = play.replace("playwm", "play");
        }
        if (info.has("music") && info.get("music").isJsonObject()) r.musicUrl = nestedUrl(info.getAsJsonObject("music"), "play_url");
        // 图集
        if (info.has("images") && info.get("images").isJsonArray()) {
            // Each image object contributes its first url_list entry; entries without one are
            // skipped.
            for (JsonElement e : info.getAsJsonArray("images")) {
                if (e.isJsonObject()) { String u = urlListFirst(e.getAsJsonObject()); if (!u.isEmpty()) r.imageUrls.add(u); }
            }
        }
        // Succeeds with a video, an image set, or both.
        if (r.videoUrl.isEmpty() && r.imageUrls.isEmpty()) throw new RuntimeException("抖音原生没拿到视频");
        r.providerName = "抖音原生解析"; r.referer = "https://www.douyin.com/"; r.userAgent = UA_MOBILE;
        return r;
    }

    /** 快手原生：分享短链 → 解析 photoId → 从作品页内联 JSON 或页面文本里取 mp4 直链。
     * 拿不到可下载的 mp4 时抛出，由外层换下一个通道。 */
    private Result parseKuaishouNative(String shareUrl) throws Exception {
        String resolvedUrl = resolveRedirect(shareUrl);
        // 短链/作品页里的 photoId：/short-video/<photoId>、photoId=<id> 或 /photo/<id>
        Matcher im = Pattern.compile("(?:short-video/|photoId=|/photo/)([0-9A-Za-z]+)").matcher(resolvedUrl);
        // The id is the run of letters and digits after the first matched prefix, e.g.
        // ".../short-video/3x9abc?x=1" gives "3x9abc".
        String photoId = im.find() ? im.group(1) : null;
        if (photoId == null) throw new RuntimeException("快手链接里没找到作品ID");
        String pageUrl = "https://www.kuaishou.com/short-video/" + photoId;
        // fetchRaw does not check the status code, so an error page still comes back as HTML and
        // simply yields no data below.
        String html = fetchRaw(pageUrl, UA_DESKTOP, "https://www.kuaishou.com/");
        // 内联 JSON 里取 photoUrl / coverUrl（以转义的 \/ 形式出现）
        Result r = null;
        // Any JSON or type error in this block is swallowed so the regex fallback still runs.
        try {
            // __APOLLO_STATE__ 里找带 photoUrl（或 photoH265Url）的节点
            JsonObject root = extractWindowJson(html, "__APOLLO_STATE__");
            if (root != null) {
                // Depth-first search: a node with a non-empty photoUrl wins; otherwise the first
                // node with photoH265Url is used.
                JsonObject node = findObjectWith(root, "photoUrl");
                if (node == null) node = findObjectWith(root, "photoH265Url");
                if (node != null) {
                    r = baseResult("kuaishou");
                    String video = optStr(node, "photoUrl");
                    // Stream manifests are not accepted as downloads, so the choice falls through
                    // photoUrl, photoH265Url and photoH264Url until a value is non-empty and not
                    // .m3u8 or .mpd.
                    if (video.isEmpty() || video.contains(".m3u8") || video.contains(".mpd"))
                        video = optStr(node, "photoH265Url");
                    if (video.isEmpty() || video.contains(".m3u8") || video.contains(".mpd"))
                        video = optStr(node, "photoH264Url");
                    // unescapeJson turns escaped \/ into / in case the value kept its script
                    // escaping.
                    r.videoUrl = unescapeJson(video);
                    r.coverUrl = unescapeJson(optStr(node, "coverUrl"));
                    r.title = optStr(node, "caption");
                    if (node.has("author") && node.get("author").isJsonObject())
                        r.author = optStr(node.getAsJsonObject("author"), "name");
                }
            }
        } catch (Exception ignored) { }
        // 兜底：正则在页面文本里找 mp4 直链
        if (r == null || r.videoUrl.isEmpty() || r.videoUrl.contains(".m3u8") || r.videoUrl.contains(".mpd")) {
            // Runs when the JSON gave nothing usable. A found mp4 replaces the whole Result, so
            // the title becomes a generic label with the photo id and any author is dropped.
            String mp4 = regexFirstMp4(html);
            if (mp4 != null) {
                r = baseResult("kuaishou");
                r.videoUrl = mp4;
                r.coverUrl = regexFirstImg(html);
                r.title = "快手作品 " + photoId;
            }
        }
        // The final guard repeats the fallback test, so an empty or manifest-only result fails and
        // parse moves to the next channel.
        if (r == null || r.videoUrl.isEmpty() || r.videoUrl.contains(".m3u8") || r.videoUrl.contains(".mpd"))
            throw new RuntimeException("快手网页嗅探没拿到可下载的 mp4（可能触发风控）");
        r.providerName = "快手网页嗅探"; r.referer = "https://www.kuaishou.com/"; r.userAgent = UA_DESKTOP;
        return r;
    }

    private static String regexFirstMp4(String html) {
        if (html == null) return null;
        Matcher m = Pattern.compile("https?:\\\\?/\\\\?/[^\"'\\s<>]+?\\.mp4[^\"'\\s<>]*").matcher(html);
        String url = m.find() ? m.group() : null;
        if (url == null) {
            // 退：photoUrl/photoH265Url/photoH264Url 字段
            Matcher m2 = Pattern.compile("(?:photoUrl|photoH265Url|photoH264Url)\"?\\s*:\\s*\"(https?:[^\"]+?\\.mp4[^\"]*?)\"").matcher(html);
            // The field-based pattern runs only if the first found nothing; group 1 is the quoted
            // value after one of the three field names.
            if (m2.find()) url = m2.group(1);
        }
        return url == null ? null : unescapeJson(url);
    }

    /**
     * Uses the same scheme handling as regexFirstMp4 for the first jpg, jpeg, png or webp address,
     * and returns "" rather than null when none is found.
     */
    private static String regexFirstImg(String html) {
        if (html == null) return "";
        Matcher m = Pattern.compile("https?:\\\\?/\\\\?/[^\"'\\s<>]+?\\.(?:jpg|jpeg|png|webp)[^\"'\\s<>]*").matcher(html);
        return m.find() ? unescapeJson(m.group()) : "";
    }

    /**
     * Undoes only the \/ escape, then strips trailing backslashes, which a match can keep when it
     * stops at the quote of an escaped \" pair; e.g. "a.mp4?x=1\" becomes "a.mp4?x=1". Null gives
     * "".
     */
    private static String unescapeJson(String s) {
        if (s == null) return "";
        return s.replace("\\/", "/").replaceAll("\\\\+$", "");
    }

    /** 小红书原生：分享短链 → 解析笔记 id → 笔记页 __INITIAL_STATE__ 里拿 video/images。 */
    private Result parseXiaohongshuNative(String shareUrl) throws Exception {
        String resolvedUrl = resolveRedirect(shareUrl);
        // Note ids are hex runs after explore/, discovery/item/ or item/; the first match in the
        // resolved URL is used.
        Matcher im = Pattern.compile("(?:explore/|discovery/item/|item/)([0-9a-fA-F]+)").matcher(resolvedUrl);
        String noteId = im.find() ? im.group(1) : null;
        if (noteId == null) throw new RuntimeException("小红书链接里没找到笔记ID");
        // 用页面 __INITIAL_STATE__ 内联数据
        String html = fetchRaw("https://www.xiaohongshu.com/explore/" + noteId, UA_MOBILE, "https://www.xiaohongshu.com/");
        JsonObject initial = extractWindowJson(html, "__INITIAL_STATE__");
        if (initial == null) throw new RuntimeException("小红书页面缺少 __INITIAL_STATE__（可能需要登录/验证）");
        // note.noteMap 取第一条笔记
        JsonObject noteMap = null, note = null;
        if (initial.has("note") && initial.get("note").isJsonObject()) {
            JsonObject n = initial.getAsJsonObject("note");
            if (n.has("noteMap") && n.get("noteMap").isJsonObject()) noteMap = n.getAsJsonObject("noteMap");
        }
        // noteMap must be an object; its first value that is itself an object becomes the note, in
        // page key order.
        if (noteMap == null) throw new RuntimeException("小红书页面没有笔记数据");
        for (String k : noteMap.keySet()) {
            if (noteMap.get(k).isJsonObject()) { note = noteMap.getAsJsonObject(k); break; }
        }
        if (note == null) throw new RuntimeException("小红书笔记数据为空");
        Result r = baseResult("xiaohongshu");
        r.title = optStr(note, "title");
        if (note.has("user") && note.get("user").isJsonObject()) r.author = optStr(note.getAsJsonObject("user"), "nickname");
        // 视频：video.media.stream.<编码>[0].masterUrl，取第一个非空的
        try {
            // Cover comes from video.cover.url_list. Codec keys are tried in page order, and the
            // first array whose first element has a non-empty masterUrl supplies videoUrl.
            if (note.has("video") && note.get("video").isJsonObject()) {
                JsonObject v = note.getAsJsonObject("video");
                r.coverUrl = nestedUrl(v, "cover");
                JsonObject media = v.has("media") && v.get("media").isJsonObject() ? v.getAsJsonObject("media") : null;
                if (media != null && media.has("stream") && media.get("stream").isJsonObject()) {
                    JsonObject stream = media.getAsJsonObject("stream");
                    for (String codec : stream.keySet()) {
                        if (stream.get(codec).isJsonArray()) {
                            JsonArray arr = stream.getAsJsonArray(codec);
                            if (arr.size() > 0 && arr.get(0).isJsonObject()) {
                                String master = optStr(arr.get(0).getAsJsonObject(), "masterUrl");
                                if (!master.isEmpty()) { r.videoUrl = master; break; }
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) { }
        // 图集
        try {
            // urlDefault is preferred over url for each image; the surrounding catch keeps a
            // malformed list from losing a video already found.
            if (note.has("imageList") && note.get("imageList").isJsonArray()) {
                for (JsonElement e : note.getAsJsonArray("imageList")) {
                    if (e.isJsonObject()) {
                        JsonObject image = e.getAsJsonObject();
                        String u = optStr(image, "urlDefault"); if (u.isEmpty()) u = optStr(image, "url");
                        if (!u.isEmpty()) r.imageUrls.add(u);
                    }
                }
            }
        } catch (Exception ignored) { }
        if (r.videoUrl.isEmpty() && r.imageUrls.isEmpty()) throw new RuntimeException("小红书原生没拿到视频或图集（可能需要登录）");
        r.providerName = "小红书网页嗅探";
        r.referer = "https://www.xiaohongshu.com/";
        r.userAgent = UA_MOBILE;
        return r;
    }

    /**
     * Reads o[key].url_list[0]. It returns "" when o is null, when key is missing or not an
     * object, or when the list is empty.
     */
    private static String nestedUrl(JsonObject o, String key) {
        if (o == null || !o.has(key) || !o.get(key).isJsonObject()) return "";
        return urlListFirst(o.getAsJsonObject(key));
    }

    /**
     * Shared by the Douyin and DouyinTikTok readers for cover, play, music and image objects.
     */
    private static String urlListFirst(JsonObject o) {
        if (o == null || !o.has("url_list") || !o.get("url_list").isJsonArray()) return "";
        JsonArray a = o.getAsJsonArray("url_list");
        return a.size() > 0 ? a.get(0).getAsString() : "";
    }

    /** 从页面里 marker 之后提取第一个平衡的 JSON 对象。 */
    private static JsonObject extractWindowJson(String html, String marker) {
        // Only the first occurrence of marker counts, and the object starts at the first '{' after
        // it.
        int idx = html.indexOf(marker);
        if (idx < 0) return null;
        int start = html.indexOf('{', idx);
        if (start < 0) return null;
        // Braces are counted only outside double-quoted strings, and a backslash inside a string
        // skips the next character; e.g. in = {"a":"}{"} the braces in the string are ignored and
        // depth returns to 0 at the last brace.
        int depth = 0; boolean inStr = false, esc = false;
        for (int i = start; i < html.length(); i++) {
            char c = html.charAt(i);
            if (inStr) {
                if (esc) esc = false;
                else if (c == '\\') esc = true;
                else if (c == '"') inStr = false;
            } else if (c == '"') inStr = true;
            else if (c == '{') depth++;
            else if (c == '}') {
                depth--;
                // When the opening brace is closed the slice is parsed. A parse failure returns
                // null instead of throwing, and a page that never closes the object also ends in
                // null.
                if (depth == 0) {
                    String json = html.substring(start, i + 1);
                    try { return JsonParser.parseString(json).getAsJsonObject(); }
                    catch (Exception e) { return null; }
                }
            }
        }
        return null;
    }

    /** 递归找含指定非空字符串字段的对象。 */
    private static JsonObject findObjectWith(JsonElement el, String key) {
        // Array elements are searched in order, and the first hit anywhere inside one wins.
        if (el == null) return null;
        if (el.isJsonArray()) {
            for (JsonElement e : el.getAsJsonArray()) { JsonObject f = findObjectWith(e, key); if (f != null) return f; }
            return null;
        }
        if (!el.isJsonObject()) return null;
        JsonObject o = el.getAsJsonObject();
        // An object qualifies when key holds a primitive whose string form is non-empty, so
        // numbers count too; the object itself is checked before its children.
        if (o.has(key) && o.get(key).isJsonPrimitive()) {
            String s = o.get(key).getAsString();
            if (s != null && !s.isEmpty()) return o;
        }
        for (Map.Entry<String, JsonElement> en : o.entrySet()) {
            JsonObject f = findObjectWith(en.getValue(), key);
            if (f != null) return f;
        }
        return null;
    }

    /**
     * Unlike httpGet, the status code is not checked and the caller chooses the User-Agent; an
     * absent body gives "".
     */
    private String fetchRaw(String url, String ua, String referer) throws Exception {
        Request.Builder b = new Request.Builder().url(url).header("User-Agent", ua);
        if (referer != null && !referer.isEmpty()) b.header("Referer", referer);
        try (Response resp = client.newCall(b.build()).execute()) {
            ResponseBody rb = resp.body();
            return rb == null ? "" : rb.string();
        }
    }

    // ===== DouyinTikTok 自建服务（GET /api/hybrid/video_data）=====
    private Result parseDouyinTikTokApi(String apiBase, String shareUrl, String platform) throws Exception {
        // {base}/api/hybrid/video_data?url=...&cookie=
        String base = apiBase.endsWith("/") ? apiBase : apiBase + "/";
        String req = base + "api/hybrid/video_data?url=" + URLEncoder.encode(shareUrl, "UTF-8") + "&cookie=";
        JsonObject resp = JsonParser.parseString(httpGet(req, "")).getAsJsonObject();
        // A missing or non-primitive code becomes -1 and is rejected; both 200 and 0 count as
        // success.
        int code = resp.has("code") && resp.get("code").isJsonPrimitive() ? resp.get("code").getAsInt() : -1;
        if (code != 200 && code != 0)
            throw new RuntimeException("DouyinTikTok 接口返回 code=" + code + " " + optStr(resp, "message"));
        // Fields are read from data when it is an object, otherwise from the top level; video_data
        // gets the same fallback just below.
        JsonObject data = resp.has("data") && resp.get("data").isJsonObject() ? resp.getAsJsonObject("data") : resp;
        Result r = baseResult(platform);
        r.title = optStr(data, "desc");
        r.author = optStr(data, "nickname");
        JsonObject v = data.has("video_data") && data.get("video_data").isJsonObject() ? data.getAsJsonObject("video_data") : data;
        // cover and play_addr are url_list objects; a missing one yields "" through the null check
        // in urlListFirst.
        r.coverUrl = urlListFirst(v.has("cover") && v.get("cover").isJsonObject() ? v.getAsJsonObject("cover") : null);
        r.videoUrl = urlListFirst(v.has("play_addr") && v.get("play_addr").isJsonObject() ? v.getAsJsonObject("play_addr") : null);
        if (v.has("music") && v.get("music").isJsonObject())
            r.musicUrl = urlListFirst(v.getAsJsonObject("music").has("play_url") && v.getAsJsonObject("music").get("play_url").isJsonObject()
                    ? v.getAsJsonObject("music").getAsJsonObject("play_url") : null);
        // 图集
        if (v.has("images") && v.get("images").isJsonArray()) {
            // Images may be url_list objects or objects with a plain url field; entries that give
            // an empty string are skipped.
            for (JsonElement e : v.getAsJsonArray("images")) {
                if (e.isJsonObject()) {
                    String u = urlListFirst(e.getAsJsonObject());
                    if (u.isEmpty()) u = optStr(e.getAsJsonObject(), "url");
                    if (!u.isEmpty()) r.imageUrls.add(u);
                }
            }
        }
        if (r.videoUrl.isEmpty() && r.imageUrls.isEmpty()) throw new RuntimeException("DouyinTikTok 接口未返回视频地址");
        r.providerName = "自建 DouyinTikTok 服务";
        r.referer = "";
        r.userAgent = UA_WEB;
        return r;
    }

    // ===== 自建 parse-server（/video/share/url/parse）=====
    private Result parseParseVideo(String apiBase, String shareUrl, String platform) throws Exception {
        String base = apiBase.endsWith("/") ? apiBase : apiBase + "/";
        String req = base + "video/share/url/parse?url=" + URLEncoder.encode(shareUrl, "UTF-8");
        // No code field is checked; success depends only on getting a video or images, and the msg
        // field feeds the error text.
        JsonObject data = JsonParser.parseString(httpGet(req, "")).getAsJsonObject();
        Result r = baseResult(platform);
        JsonObject author = data.has("author") && data.get("author").isJsonObject() ? data.getAsJsonObject("author") : null;
        r.author = author != null ? optStr(author, "name") : "";
        r.title = optStr(data, "title");
        r.coverUrl = optStr(data, "cover_url");
        r.videoUrl = optStr(data, "video_url");
        r.musicUrl = optStr(data, "music_url");
        if (data.has("images") && data.get("images").isJsonArray()) {
            // Object entries need a non-empty url, while string entries are added as they are.
            for (JsonElement e : data.getAsJsonArray("images")) {
                if (e.isJsonObject()) {
                    String u = optStr(e.getAsJsonObject(), "url");
                    if (!u.isEmpty()) r.imageUrls.add(u);
                } else if (e.isJsonPrimitive()) {
                    r.imageUrls.add(e.getAsString());
                }
            }
        }
        if (r.videoUrl.isEmpty() && r.imageUrls.isEmpty())
            throw new RuntimeException("自建服务未返回视频：" + optStr(data, "msg"));
        r.providerName = "自建解析服务"; r.referer = ""; r.userAgent = UA_WEB;
        return r;
    }

    // ===== 通用公共接口 jiejing =====
    private Result parseJiejing(String shareUrl, String platform) throws Exception {
        // The request body is {"url": shareUrl} as JSON; the HTTP status is not checked, so the
        // body's code field decides success.
        JsonObject body = new JsonObject();
        body.addProperty("url", shareUrl);
        RequestBody rb = RequestBody.create(body.toString(), MediaType.parse("application/json; charset=utf-8"));
        Request req = new Request.Builder().url(JIEJING_URL).post(rb)
                .header("Content-Type", "application/json")
                .header("User-Agent", UA_WEB).build();
        String text;
        try (Response resp = client.newCall(req).execute()) {
            ResponseBody rbody = resp.body();
            text = rbody == null ? "" : rbody.string();
        }
        JsonObject json = JsonParser.parseString(text).getAsJsonObject();
        // Only code 0 passes; a missing or non-primitive code becomes -1.
        int code = json.has("code") && json.get("code").isJsonPrimitive() ? json.get("code").getAsInt() : -1;
        if (code != 0)
            throw new RuntimeException("解析接口返回：" + optStr(json, "msg"));
        // Payload fields come from body when it is an object, otherwise from the top level.
        JsonObject data = json.has("body") && json.get("body").isJsonObject() ? json.getAsJsonObject("body") : json;

        Result r = baseResult(platform);
        r.title = cleanTitle(optStr(data, "title"), r);

        // urls 数组按 URL 类型分类：video / image / music 各归各处，
        // 未知类型在还没有视频时当视频，stream(m3u8/mpd) 忽略。
        JsonArray urls = null;
        // A urls array under the payload takes precedence over one at the top level.
        if (json.has("urls") && json.get("urls").isJsonArray()) urls = json.getAsJsonArray("urls");
        if (data.has("urls") && data.get("urls").isJsonArray()) urls = data.getAsJsonArray("urls");
        r.coverUrl = optStr(data, "cover_url");
        r.musicUrl = optStr(data, "music_url");
        if (urls != null) {
            for (JsonElement e : urls) {
                String u = e.isJsonPrimitive() ? e.getAsString() : "";
                if (u.isEmpty() || !u.startsWith("http")) continue;
                String kind = classifyUrl(u);
                if ("video".equals(kind)) {
                    if (r.videoUrl.isEmpty()) r.videoUrl = u;
                } else if ("image".equals(kind)) {
                    r.imageUrls.add(u);
                } else if ("music".equals(kind)) {
                    // A music_url from the payload keeps priority over music-typed entries.
                    if (r.musicUrl.isEmpty()) r.musicUrl = u;
                } else if ("unknown".equals(kind) && r.videoUrl.isEmpty()) {
                    // 兜底：未知类型先当视频处理
                    r.videoUrl = u;
                }
            }
        }
        // images are appended after any image-typed urls, so the same address can appear twice.
        if (data.has("images") && data.get("images").isJsonArray()) {
            for (JsonElement e : data.getAsJsonArray("images")) {
                if (e.isJsonPrimitive()) r.imageUrls.add(e.getAsString());
                else if (e.isJsonObject()) r.imageUrls.add(optStr(e.getAsJsonObject(), "url"));
            }
        }
        if (r.videoUrl.isEmpty() && r.imageUrls.isEmpty())
            throw new RuntimeException("解析接口没返回视频地址");

        r.providerName = "jiejing 公共接口";
        // 响应里带 Referer/User-Agent 时沿用，否则用默认值
        r.referer = json.has("Referer") ? optStr(json, "Referer") : "";
        r.userAgent = json.has("User-Agent") ? optStr(json, "User-Agent") : UA_WEB;
        return r;
    }

    // 去掉标题末尾的"作者：xxx"，并把作者名写进结果
    private static String cleanTitle(String title, Result r) {
        if (title == null) return "";
        // Accepts a half- or full-width colon. With MULTILINE, $ ends at the first line end, so
        // the author is the rest of that line, and the title keeps only the text before the
        // marker. Example: "好看 作者：abc\n第二行" gives author "abc" and title "好看".
        Matcher m = Pattern.compile("作者[:：]\\s*(.+)$", Pattern.MULTILINE).matcher(title);
        if (m.find()) {
            r.author = m.group(1).trim();
            return title.substring(0, m.start()).trim();
        }
        return title.trim();
    }

    // ===== 云端聚合解析 =====
    private Result parseCloudAggregate(String inputUrl, String platformHint) throws Exception {
        // The body is {"input": inputUrl}, and the share-code query is fixed in the request URL.
        JsonObject body = new JsonObject();
        body.addProperty("input", inputUrl);
        RequestBody rb = RequestBody.create(body.toString(), MediaType.parse("application/json; charset=utf-8"));
        Request req = new Request.Builder().url("https://videoparse.example" + CLOUD_PARSE_PATH + "?sharecode=YOUR_SHARE_CODE").post(rb)
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .header("User-Agent", UA_WEB).build();
        String text;
        try (Response resp = client.newCall(req).execute()) {
            // A non-2xx response fails before its body is read.
            if (!resp.isSuccessful()) throw new RuntimeException("云端解析 HTTP " + resp.code());
            ResponseBody rbody = resp.body();
            text = rbody == null ? "" : rbody.string();
        }
        JsonObject data = JsonParser.parseString(text).getAsJsonObject();
        // ok must be present and true; otherwise the service's error text is used, or a generic
        // message when that text is empty.
        if (!data.has("ok") || !data.get("ok").getAsBoolean())
            throw new RuntimeException(optStr(data, "error").isEmpty() ? "云端所有源均未解析成功" : optStr(data, "error"));

        // A platform reported by the service overrides the local guess from detectPlatform.
        Result r = baseResult(!optStr(data, "platform").isEmpty() ? optStr(data, "platform") : platformHint);
        r.title = optStr(data, "title");
        r.author = optStr(data, "author");
        r.coverUrl = optStr(data, "coverUrl");
        r.videoUrl = optStr(data, "videoUrl");
        r.musicUrl = optStr(data, "musicUrl");
        r.mediaType = optStr(data, "mediaType").isEmpty() ? "video" : optStr(data, "mediaType");
        r.sourceLabel = optStr(data, "sourceLabel");
        r.providerName = optStr(data, "providerName").isEmpty() ? "云端聚合解析" : optStr(data, "providerName");
        r.recordId = optStr(data, "id");
        r.defaultConfigured = data.has("defaultConfigured") && data.get("defaultConfigured").getAsBoolean();
        // rawProviders and allFields are kept as their JSON text, whatever their type.
        if (data.has("rawProviders")) r.rawProvidersJson = data.get("rawProviders").toString();
        if (data.has("allFields")) r.allFieldsJson = data.get("allFields").toString();
        if (data.has("videoCandidates") && data.get("videoCandidates").isJsonArray())
            for (JsonElement e : data.getAsJsonArray("videoCandidates"))
                if (e.isJsonPrimitive()) r.videoCandidates.add(e.getAsString());
        if (data.has("extraCovers") && data.get("extraCovers").isJsonArray())
            for (JsonElement e : data.getAsJsonArray("extraCovers"))
                if (e.isJsonPrimitive()) r.extraCovers.add(e.getAsString());
        // 从 allFields 里把 musicTitle/musicAuthor/duration/avatar 补到顶层
        if (data.has("allFields") && data.get("allFields").isJsonObject()) {
            JsonObject af = data.getAsJsonObject("allFields");
            r.musicTitle = optStr(af, "musicTitle");
            r.musicAuthor = optStr(af, "musicAuthor");
            r.duration = optStr(af, "duration");
            r.avatar = optStr(af, "avatar");
        }
        // Non-string image entries are dropped.
        if (data.has("imageUrls") && data.get("imageUrls").isJsonArray())
            for (JsonElement e : data.getAsJsonArray("imageUrls")) if (e.isJsonPrimitive()) r.imageUrls.add(e.getAsString());
        // 云端稳定流/下载地址（相对路径或绝对都兼容：相对的补站域名）
        String rawStream = optStr(data, optStr(data, "streamUrl").isEmpty() ? "streamPath" : "streamUrl");
        String rawDown = optStr(data, optStr(data, "downloadUrl").isEmpty() ? "downloadPath" : "downloadUrl");
        if (!rawStream.isEmpty()) r.streamUrl = absolutize(rawStream);
        if (!rawDown.isEmpty()) r.downloadUrl = absolutize(rawDown);
        if (data.has("downloadChannels")) r.downloadChannelsJson = data.get("downloadChannels").toString();
        // 各源诊断（provider / ok）
        if (data.has("providers") && data.get("providers").isJsonArray()) {
            StringBuilder st = new StringBuilder();
            JsonArray pa = data.getAsJsonArray("providers");
            // sourceCount counts every array element, while the diag string lists only object
            // entries; e.g. providers a with ok true and b without ok give "a✔；b✘".
            r.sourceCount = pa.size();
            for (JsonElement e : pa) {
                if (!e.isJsonObject()) continue;
                JsonObject p = e.getAsJsonObject();
                String n = optStr(p, "name");
                if (st.length() > 0) st.append("；");
                st.append(n).append(p.has("ok") && p.get("ok").getAsBoolean() ? "✔" : "✘");
            }
            r.providerDiag = st.toString();
        }
        // A stream or download address alone is not enough; without a video or images this channel
        // fails and parse moves on.
        if (r.videoUrl.isEmpty() && r.imageUrls.isEmpty())
            throw new RuntimeException("云端解析未返回视频或图集");
        return r;
    }

    private static String absolutize(String pathOrUrl) {
        if (pathOrUrl == null || pathOrUrl.isEmpty()) return "";
        // Absolute http(s) addresses pass through unchanged.
        if (pathOrUrl.startsWith("http://") || pathOrUrl.startsWith("https://")) {
            return pathOrUrl;
        }
        // Example: "vp/s/1?x=2" becomes "/vp/s/1?x=2", gains "&sharecode=" because it already has
        // a query, then gets the cloud host prepended. A path outside /vp/ and /api/videoparse/
        // only gets the host.
        if (!pathOrUrl.startsWith("/")) pathOrUrl = "/" + pathOrUrl;
        // 云端 /vp/ 与 /api/videoparse/ 路径没带 sharecode 时补上
        if ((pathOrUrl.startsWith("/vp/") || pathOrUrl.startsWith("/api/videoparse/"))
                && pathOrUrl.indexOf("sharecode=") < 0) {
            char sep = pathOrUrl.indexOf('?') >= 0 ? '&' : '?';
            pathOrUrl = pathOrUrl + sep + "sharecode=YOUR_SHARE_CODE";
        }
        return "https://videoparse.example" + pathOrUrl;
    }

    // URL 类型细分：根据路径扩展名判断是 视频 / 流 / 图片 / 音频 / 未知
    public static String classifyUrl(String url) {
        if (url == null) return "unknown";
        String path;
        // The lowercase path excludes the query and fragment; if java.net.URL rejects the string,
        // everything before the first '?' is used instead.
        try { path = new URL(url).getPath().toLowerCase(); }
        catch (Exception e) { path = url.split("\\?")[0].toLowerCase(); }
        // 视频类：常见视频容器
        if (path.matches(".*\\.(mp4|mov|webm|m4v|mkv|avi|flv|ts)")) return "video";
        // Checks run in the order video, stream, image, music and match only at the end of the
        // path, so "/a.mp4/b" is not classed as video by this test.
        if (path.matches(".*\\.(m3u8|mpd)")) return "stream";
        // 图片类
        if (path.matches(".*\\.(jpe?g|png|webp|heic|gif|bmp|avif|jfif)")) return "image";
        // 音频类
        if (path.matches(".*\\.(mp3|m4a|aac|wav|flac|ogg|wma|amr)")) return "music";
        // 路径没扩展名时，带 clientCacheKey= 的链接按整串里的扩展名判断
        if (url.toLowerCase().contains("clientcachekey=")) {
            if (url.toLowerCase().contains(".mp4")) return "video";
            if (url.toLowerCase().contains(".jpg") || url.toLowerCase().contains(".jpeg") || url.toLowerCase().contains(".png") || url.toLowerCase().contains(".webp")) return "image";
        }
        return "unknown";
    }

    /**
     * Status-checked GET with the Android web UA, used for JSON APIs; a non-2xx status throws
     * "HTTP <code>".
     */
    private String httpGet(String url, String referer) throws Exception {
        Request.Builder b = new Request.Builder().url(url).header("User-Agent", UA_WEB);
        if (referer != null && !referer.isEmpty()) b.header("Referer", referer);
        try (Response resp = client.newCall(b.build()).execute()) {
            if (!resp.isSuccessful()) throw new RuntimeException("HTTP " + resp.code());
            ResponseBody rb = resp.body();
            return rb == null ? "" : rb.string();
        }
    }

    // 跟随重定向拿最终 URL（短链 → 长链）
    private String resolveRedirect(String url) throws Exception {
        // Only the URL matters, and the body is closed unread. When the client follows redirects,
        // resp.request() is the last hop, e.g. the long page URL a short link ends on.
        Request req = new Request.Builder().url(url).header("User-Agent", UA_WEB).build();
        try (Response resp = client.newCall(req).execute()) {
            return resp.request().url().toString();
        }
    }

    /**
     * Sets the platform key and its label; a null key becomes "other", whose label is the generic
     * other-platform one rather than Result's unknown-platform default.
     */
    private static Result baseResult(String platform) {
        Result r = new Result();
        r.platform = platform == null ? "other" : platform;
        r.platformLabel = platformLabel(r.platform);
        return r;
    }

    private static String optStr(JsonObject o, String key) {
        // Missing keys, JSON null and values without a string form, such as objects, all give ""
        // instead of throwing, so callers can chain isEmpty checks.
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) return "";
        try { return o.get(key).getAsString(); } catch (Exception e) { return ""; }
    }
}
