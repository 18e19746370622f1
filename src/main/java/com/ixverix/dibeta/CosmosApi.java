/*
 * Wraps a remote JSON service for an Android app, with calls for a social feed, friends, chat,
 * time capsules, live audio rooms, app packaging jobs, chunked media upload and video parsing.
 * Most public methods build a JSONObject body and hand the blocking HttpURLConnection work to the
 * shared three-thread POOL. They report back through Callback on the main thread, using done for
 * success and fail for errors. Every request path goes through url, or the equivalent downloadUrl,
 * which appends the sharecode query parameter. postJson, getJson and postJsonRaw do the transport
 * and turn the response into a JSONObject. Some endpoints parse that object into the plain holder
 * classes below, others pass it through raw, and the retry helpers read the "__http" field that
 * postJsonRaw adds.
 */
package com.ixverix.dibeta;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** HTTP client for the Cosmos API. */
public final class CosmosApi {
    /**
     * Every request and every public URL starts with this prefix, and paths are appended with no
     * separator added. All paths in this class therefore begin with "/".
     */
    private static final String BASE = "https://cosmos-api.example";
    /**
     * url and downloadUrl append this as the sharecode query parameter on every address they
     * build.
     */
    private static final String SHARE_CODE = "YOUR_SHARE_CODE";
    /**
     * Used both to encode request bodies and to decode responses. readAll decodes the whole
     * collected byte array at once, so a multi-byte character split across two 4096-byte reads
     * still decodes correctly.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Connect timeout shared by every request. postRaw and downloadToFile override only the read
     * timeout, to 60000 and 120000 ms.
     */
    private static final int CONNECT_TIMEOUT_MS = 8000;
    /**
     * Read timeout for JSON calls; it applies to each blocking read, not to the whole response.
     */
    private static final int READ_TIMEOUT_MS = 30000;
    /**
     * At most three requests run at once, and later submissions queue in order. The sleeps in
     * postWithRetry and webApkStatusRobust occupy one of these threads while they wait.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(3);
    /**
     * done and fail post through this handler, so every Callback runs on the main thread even
     * though the HTTP work runs on POOL.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * done calls this with ok true, the data and a null error; fail calls it with ok false, null
     * data and a message. The message can itself be null when an exception carried none.
     * capsulePick can report ok true with null data.
     */
    public interface Callback<T> {
        void onResult(boolean ok, T data, String error);
    }

    /**
     * Only static members, so instances are never created.
     */
    private CosmosApi() {}

    /**
     * Picks '?' or '&' depending on whether the path already has a query. "/api/x" becomes BASE +
     * "/api/x?sharecode=…" and "/api/x?id=5" becomes BASE + "/api/x?id=5&sharecode=…".
     */
    private static String url(String path) {
        StringBuilder sb = new StringBuilder(BASE);
        sb.append(path);
        sb.append(path.indexOf('?') >= 0 ? '&' : '?');
        sb.append("sharecode=").append(SHARE_CODE);
        return sb.toString();
    }

    /**
     * A null stream, which getErrorStream can return when there is no error body, yields "". The
     * loop stops as soon as read returns 0 or -1.
     */
    private static String readAll(InputStream in) throws Exception {
        if (in == null) return "";
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        // The content has already been copied out, so a failure while closing does not affect the
        // result.
        try { in.close(); } catch (Exception ignored) {}
        return new String(bos.toByteArray(), UTF8);
    }

    /**
     * Returns the parsed body for any status instead of throwing on 4xx/5xx, adding "error":"HTTP
     * <code>" only when the server sent no error field. A 500 with an empty body becomes
     * {"error":"HTTP 500"}. It does throw on network failure or when the body is not a JSON
     * object.
     */
    private static JSONObject postJson(String path, JSONObject body) throws Exception {
        HttpURLConnection con = null;
        try {
            // The body is encoded before connecting so its exact byte count is known for
            // fixed-length streaming.
            byte[] payload = body.toString().getBytes(UTF8);
            con = (HttpURLConnection) new URL(url(path)).openConnection();
            con.setRequestMethod("POST");
            con.setConnectTimeout(CONNECT_TIMEOUT_MS);
            con.setReadTimeout(READ_TIMEOUT_MS);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            con.setRequestProperty("Accept", "application/json");
            // Sends a Content-Length of payload.length and streams the body without buffering it,
            // so exactly that many bytes must be written below.
            con.setFixedLengthStreamingMode(payload.length);
            OutputStream os = con.getOutputStream();
            os.write(payload);
            os.flush();
            try { os.close(); } catch (Exception ignored) {}
            // Completes the request and blocks until the status line arrives.
            int code = con.getResponseCode();
            // For 4xx/5xx statuses getInputStream throws, so the body is read from the error
            // stream instead.
            InputStream is = code >= 400 ? con.getErrorStream() : con.getInputStream();
            String text = readAll(is);
            // An empty body becomes an empty object, so callers see missing keys rather than a
            // parse exception.
            JSONObject json = new JSONObject(text.isEmpty() ? "{}" : text);
            if (code >= 400 && !json.has("error")) json.put("error", "HTTP " + code);
            return json;
        } finally {
            if (con != null) {
                try { con.disconnect(); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Unlike postJson, this adds no error field for 4xx/5xx statuses. It reports an HTML page as
     * ok:false instead of letting the JSON parser fail on it.
     */
    private static JSONObject getJson(String path) throws Exception {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url(path)).openConnection();
            con.setRequestMethod("GET");
            con.setConnectTimeout(CONNECT_TIMEOUT_MS);
            con.setReadTimeout(READ_TIMEOUT_MS);
            con.setUseCaches(false);
            con.setRequestProperty("Accept", "application/json");
            int code = con.getResponseCode();
            InputStream is = code >= 400 ? con.getErrorStream() : con.getInputStream();
            String text = readAll(is);
            // Trimming lets a page that begins with whitespace still be caught by the '<' test.
            String t = text == null ? "" : text.trim();
            // 服务端返回的是 HTML 网页时，给清晰提示而不是解析错误
            if (t.startsWith("<") || t.toLowerCase().contains("<!doctype") || t.toLowerCase().contains("<html")) {
                JSONObject hx = new JSONObject();
                String title = extractHtmlTitle(t);
                hx.put("ok", false);
                hx.put("error", "服务器返回网页（" + (title != null && !title.isEmpty() ? title : "访问被拦截") + "），请检查网络或重新获取链接");
                return hx;
            }
            // Only a top-level JSON object is accepted; a top-level array or other text throws and
            // reaches the caller's fail.
            return new JSONObject(text.isEmpty() ? "{}" : text);
        } finally {
            if (con != null) {
                try { con.disconnect(); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * 允许返回 HTTP 非 2xx 的 POST（不抛异常），并把 HTTP 状态码写进 "__http" 供调用方判断。
     */
    private static JSONObject postJsonRaw(String path, JSONObject body) throws Exception {
        // Behaves like postJson but always records the status code under "__http", including for
        // HTML pages, so the retry loops can tell transport failure from a business-level
        // ok:false.
        HttpURLConnection con = null;
        try {
            byte[] payload = body.toString().getBytes(UTF8);
            con = (HttpURLConnection) new URL(url(path)).openConnection();
            con.setRequestMethod("POST");
            con.setConnectTimeout(CONNECT_TIMEOUT_MS);
            con.setReadTimeout(READ_TIMEOUT_MS);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            con.setRequestProperty("Accept", "application/json");
            con.setFixedLengthStreamingMode(payload.length);
            OutputStream os = con.getOutputStream();
            os.write(payload);
            os.flush();
            try { os.close(); } catch (Exception ignored) {}
            int code = con.getResponseCode();
            InputStream is = code >= 400 ? con.getErrorStream() : con.getInputStream();
            String text = readAll(is);
            String t = text == null ? "" : text.trim();
            // 必须放在 new JSONObject(text) 之前：回了 HTML 不能再交给 org.json 解析
            if (t.startsWith("<") || t.toLowerCase().contains("<!doctype") || t.toLowerCase().contains("<html")) {
                String title = extractHtmlTitle(t);
                // Two known gateway page titles get tailored messages. Any other non-empty title
                // is appended in full-width brackets to the generic "page instead of data"
                // message.
                String m = "服务器返回了网页而非数据";
                if (title != null && !title.isEmpty()) m += "（" + title + "）";
                if ("WAF拦截页面".equals(title)) {
                    m = "内容被安全网关拦截：网页含脚本等特征，请升级到最新版（已改为加密传输）";
                } else if ("链接不完整".equals(title)) {
                    m = "访问凭证无效，请从官网首页重新获取下载链接";
                }
                JSONObject hx = new JSONObject();
                hx.put("ok", false);
                hx.put("error", m);
                // With an HTML page served as 200, postWithRetry treats the call as successful and
                // passes this ok:false object to the callback.
                hx.put("__http", code);
                return hx;
            }
            JSONObject json = new JSONObject(text.isEmpty() ? "{}" : text);
            // Every parsed response carries this extra key, so callers of postWithRetry and
            // webApkStatusRobust see "__http" in their data.
            json.put("__http", code);
            if (code >= 400 && !json.has("error")) json.put("error", "HTTP " + code);
            return json;
        } finally {
            if (con != null) {
                try { con.disconnect(); } catch (Exception ignored) {}
            }
        }
    }

    /** 提取 HTML 的 <title>，用来区分 WAF 拦截等网关错误页 */
    private static String extractHtmlTitle(String html) {
        // Matches the first title element lazily; DOTALL lets the title span line breaks and
        // CASE_INSENSITIVE accepts TITLE. "<title> Blocked </title>" gives "Blocked". It returns
        // "" when there is no match, never null, so callers can test isEmpty.
        try {
            Matcher m = Pattern.compile("<title[^>]*>(.*?)</title>",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html);
            if (m.find()) return m.group(1).trim();
        } catch (Exception ignored) {}
        return "";
    }

    /**
     * Delegates to getJson unchanged, so GET results carry no "__http" field.
     */
    private static JSONObject getJsonRaw(String path) throws Exception {
        return getJson(path);
    }

    /**
     * 最多重试 {@code attempts} 次整次 POST（建连 + 写入 + 读响应）。
     * 走 {@link #postJsonRaw} 以保留服务端 error + HTTP 码。
     */
    public static void postWithRetry(final String path, final JSONObject body, final int attempts,
                                     final Callback<JSONObject> cb) {
        // A status from 200 to 399 ends the loop and is delivered as success, even when the body
        // says ok:false. Any other status, a missing "__http" (read as 0) or an exception is
        // retried. With attempts of 0 or less the loop never runs and the generic failure message
        // is reported.
        POOL.execute(() -> {
            String lastErr = null;
            for (int i = 0; i < attempts; i++) {
                try {
                    JSONObject j = postJsonRaw(path, body);
                    int http = j.optInt("__http", 0);
                    boolean httpOk = http >= 200 && http < 400;
                    if (httpOk) {            // HTTP 成功：直接当真结果回传（含业务 ok:false，由调用方解析）
                        done(cb, j);
                        return;
                    }
                    // Keeps the most recent server error so the final failure explains the last
                    // attempt, not the first.
                    lastErr = j.optString("error", "HTTP " + http);
                } catch (Exception e) {
                    lastErr = e.getMessage();   // 传输层异常，重试
                }
                // Waits only between attempts, and the pause grows by 400 ms each time: attempts
                // of 3 waits 600 ms, then 1000 ms, and none after the last try.
                if (i < attempts - 1) {
                    // On interrupt the flag is restored, retrying stops, and the last error is
                    // reported.
                    try { Thread.sleep(600L + i * 400L); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); break; }
                }
            }
            // lastErr stays null when no attempt ran or an exception had no message, so a fixed
            // message is used instead.
            fail(cb, lastErr != null ? lastErr : "网络请求失败");
        });
    }

    /** WebApk 状态查询：先 POST 查询两次（间隔 500ms），仍不成功时退回 GET 查询。 */
    public static void webApkStatusRobust(final String jid, final Callback<JSONObject> cb) {
        // The body is built once and reused by both POST attempts.
        final JSONObject p = new JSONObject();
        try { p.put("jobId", jid); } catch (Exception ignored) {}
        POOL.execute(() -> {
            // Each POST attempt is followed by a 500 ms pause, including the second. Failed
            // statuses and exceptions are dropped silently here, so the GET fallback starts about
            // a second after the first try.
            for (int i = 0; i < 2; i++) {
                try {
                    JSONObject j = postJsonRaw("/api/webapk/status", p);
                    int http = j.optInt("__http", 0);
                    if (http >= 200 && http < 400) {
                        done(cb, j);
                        return;
                    }
                } catch (Exception ignored) {}
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException ie) {
                    // An interrupt ends the POST attempts early but still falls through to the GET
                    // fallback.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            try {
                // Whatever the GET returns is delivered as success, including an ok:false object
                // built from an HTML page; only an exception leads to fail.
                done(cb, getJsonRaw("/api/webapk/status?jobId=" + jid));
            } catch (Exception e) {
                fail(cb, e.getMessage());
            }
        });
    }

    /**
     * Throwables from the callback are swallowed, because an uncaught exception inside a
     * main-thread Handler task would end the app process.
     */
    private static <T> void done(final Callback<T> cb, final T data) {
        MAIN.post(() -> {
            try { cb.onResult(true, data, null); } catch (Throwable ignored) {}
        });
    }

    /**
     * Same main-thread delivery as done, with null data and the given message.
     */
    private static <T> void fail(final Callback<T> cb, final String err) {
        MAIN.post(() -> {
            try { cb.onResult(false, null, err); } catch (Throwable ignored) {}
        });
    }

    /**
     * Succeeds only when the body has ok set to true; a missing ok counts as failure. The server's
     * error text is used when present, else a generic "operation failed" message.
     */
    public static void call(String path, JSONObject body, final Callback<JSONObject> cb) {
        POOL.execute(() -> {
            try {
                JSONObject j = postJson(path, body);
                if (j.optBoolean("ok", false)) done(cb, j);
                else fail(cb, j.optString("error", "操作失败"));
            } catch (Exception e) {
                fail(cb, e.getMessage());
            }
        });
    }

    /**
     * Delivers any parsed body as success, including 4xx bodies and ok:false HTML results, so
     * callers must inspect the fields themselves.
     */
    public static void get(String path, final Callback<JSONObject> cb) {
        POOL.execute(() -> {
            try {
                done(cb, getJson(path));
            } catch (Exception e) {
                fail(cb, e.getMessage());
            }
        });
    }

    /**
     * Feed entry filled by parsePost. Strings default to "" and the comment list starts empty, so
     * neither is null after parsing.
     */
    public static final class Post {
        public long id;
        public String cid = "", nick = "", text = "", mood = "";
        public long time;
        public boolean mine, liked;
        public int likeCount;
        public List<Comment> comments = new ArrayList<>();
    }

    /**
     * Reply attached to a Post; parseComment fills every field.
     */
    public static final class Comment {
        public long id;
        public String cid = "", nick = "", text = "";
        public long time;
        public boolean mine;
    }

    /**
     * Result of feedList; the counters stay 0 when the response lacks them.
     */
    public static final class FeedPage {
        public long serverTime;
        public int total;
        public List<Post> items = new ArrayList<>();
    }

    /**
     * Filled by friendSearch, which never reads since, and by friendList, which does.
     */
    public static final class Friend {
        public String cid = "", nick = "", mood = "";
        public long since;
    }

    /**
     * Pending friend request. Only the inbox entries in friendList set nick; outbox entries leave
     * it "".
     */
    public static final class Request {
        public long id;
        public String cid = "", nick = "";
        public long time;
    }

    /**
     * The three lists are filled independently, so a missing array leaves its list empty without
     * affecting the others.
     */
    public static final class FriendList {
        public List<Friend> friends = new ArrayList<>();
        public List<Request> inbox = new ArrayList<>();
        public List<Request> outbox = new ArrayList<>();
    }

    /**
     * Message returned by chatSince.
     */
    public static final class ChatMsg {
        public long id;
        public String cid = "", nick = "", text = "";
        public long time;
        public boolean mine;
    }

    /**
     * One chatSince result: the server clock and the messages received.
     */
    public static final class ChatPage {
        public long serverTime;
        public List<ChatMsg> items = new ArrayList<>();
    }

    /**
     * Filled by capsuleList with id, text, times, delivered and pickedBy, and by capsulePick with
     * id, nick, text and times. Fields neither reads stay "", false or 0.
     */
    public static final class Capsule {
        public long id;
        public String nick = "", text = "";
        public long time, deliverAt;
        public boolean delivered;
        public int pickedBy;
    }

    /**
     * Result of capsuleList: the caller's own capsules plus counts reported by the server.
     */
    public static final class CapsulePage {
        public List<Capsule> mine = new ArrayList<>();
        public int poolCount;
        public long serverTime;
    }

    /**
     * Holder for a packaging result; the fields default to 0 or "".
     */
    public static final class WebApkResult {
        public int engine;
        public int size;
        public int splashMs;
        public int versionCode;
        public String fileName = "";
        public String md5 = "";
        public String packageName = "";
        public String versionName = "";
        public String badging = "";
        public String cert = "";
        public String downloadPath = "";
        public String verify = "";
    }

    /**
     * Missing numbers become 0, booleans false and strings "", so a partial object still yields a
     * usable Comment.
     */
    private static Comment parseComment(JSONObject c) {
        Comment x = new Comment();
        x.id = c.optLong("id");
        x.cid = c.optString("cid", "");
        x.nick = c.optString("nick", "");
        x.text = c.optString("text", "");
        x.time = c.optLong("time");
        x.mine = c.optBoolean("mine");
        return x;
    }

    /**
     * An absent comments array leaves an empty list, and entries that are not objects are skipped.
     * A null argument throws a NullPointerException, which the calling task reports through fail.
     */
    private static Post parsePost(JSONObject p) {
        Post x = new Post();
        x.id = p.optLong("id");
        x.cid = p.optString("cid", "");
        x.nick = p.optString("nick", "");
        x.text = p.optString("text", "");
        x.mood = p.optString("mood", "");
        x.time = p.optLong("time");
        x.mine = p.optBoolean("mine");
        x.liked = p.optBoolean("liked");
        x.likeCount = p.optInt("likeCount");
        JSONArray cs = p.optJSONArray("comments");
        if (cs != null) {
            for (int i = 0; i < cs.length(); i++) {
                JSONObject c = cs.optJSONObject(i);
                if (c != null) x.comments.add(parseComment(c));
            }
        }
        return x;
    }

    /**
     * Does not check ok, so an error body such as {"error":"HTTP 500"} is delivered as success:
     * serverTime 0, total 0 and no items.
     */
    public static void feedList(final String cid, final long since, final Callback<FeedPage> cb) {
        POOL.execute(() -> {
            try {
                JSONObject b = new JSONObject();
                b.put("cid", cid);
                b.put("since", since);
                // Same parse-and-skip pattern as parsePost: a missing items array gives an empty
                // page, and entries that are not objects are dropped.
                JSONObject j = postJson("/api/social/feed/list", b);
                FeedPage x = new FeedPage();
                x.serverTime = j.optLong("serverTime");
                x.total = j.optInt("total");
                JSONArray a = j.optJSONArray("items");
                if (a != null) {
                    for (int i = 0; i < a.length(); i++) {
                        JSONObject p = a.optJSONObject(i);
                        if (p != null) x.items.add(parsePost(p));
                    }
                }
                done(cb, x);
            } catch (Exception e) {
                fail(cb, e.getMessage());
            }
        });
    }

    public static void feedPost(final String cid, final String nick, final String text, final String mood, final Callback<Post> cb) {
        POOL.execute(() -> {
            try {
                JSONObject b = new JSONObject();
                b.put("cid", cid);
                b.put("nick", nick);
                b.put("text", text);
                b.put("mood", mood);
                JSONObject j = postJson("/api/social/feed/post", b);
                // If the response has no post object, optJSONObject returns null and parsePost
                // throws. The exception's message then goes to fail.
                done(cb, parsePost(j.optJSONObject("post")));
            } catch (Exception e) {
                fail(cb, e.getMessage());
            }
        });
    }

    public static void feedLike(final String cid, final long id, final Callback<JSONObject> cb) {
        POOL.execute(() -> {
            try {
                JSONObject b = new JSONObject();
                b.put("cid", cid);
                b.put("id", id);
                // Hands back the raw response as success whether or not the server set ok.
                done(cb, postJson("/api/social/feed/like", b));
            } catch (Exception e) {
                fail(cb, e.getMessage());
            }
        });
    }

    public static void feedComment(final String cid, final String nick, final long id, final String text, final Callback<Post> cb) {
        POOL.execute(() -> {
            try {
                JSONObject b = new JSONObject();
                b.put("cid", cid);
                b.put("nick", nick);
                b.put("id", id);
                b.put("text", text);
                JSONObject j = postJson("/api/social/feed/comment", b);
                // The response is expected to carry the updated post; a missing post object fails
                // the same way as in feedPost.
                done(cb, parsePost(j.optJSONObject("post")));
            } catch (Exception e) {
                fail(cb, e.getMessage());
            }
        });
    }

    public static void feedDelete(final String cid, final long id, final Callback<JSONObject> cb) {
        POOL.execute(() -> {
            try {
                JSONObject b = new JSONObject();
                b.put("cid", cid);
                b.put("id", id);
                // Raw response delivered as success; callers check ok themselves.
                done(cb, postJson("/api/social/feed/delete", b));
            } catch (Exception e) {
                fail(cb, e.getMessage());
            }
        });
    }

    public static void profileSet(final String cid, final String nick, final String mood, final Callback<JSONObject> cb) {
        POOL.execute(() -> {
            try {
                JSONObject b = new JSONObject();
                b.put("cid", cid);
                b.put("nick", nick);
                b.put("mood", mood);
                // Raw response delivered as success; callers check ok themselves.
                done(cb, postJson("/api/social/profile/set", b));
            } catch (Exception e) {
                fail(cb, e.getMessage());
            }
        });
    }

    public static void friendSearch(final String cid, final String keyword, final Callback<List<Friend>> cb) {
        POOL.execute(() -> {
            try {
                JSONObject b = new JSONObject();
                b.put("cid", cid);
                b.put("keyword", keyword);
                // The single-argument optString returns "" for a missing key, so absent fields
                // leave empty strings.
                JSONObject j = postJson("/api/social/friend/search", b);
                List<Friend> list = new ArrayList<>();
                JSONArray a = j.optJSONArray("items");
                if (a != null) {
                    for (int i = 0; i < a.length(); i++) {
                        JSONObject f = a.optJSONObject(i);
                        if (f != null) {
                            Friend x = new Friend();
                            x.cid = f.optString("cid");
                            x.nick = f.optString("nick");
                            x.mood = f.optString("mood");
                            list.add(x);
                        }
                    }
                }
                done(cb, list);
            } catch (Exception e) {
                fail(cb, e.getMessage());
            }
        });
    }

    public static void friendRequest(final String cid, final String nick, final String toCid, final Callback<JSONObject> cb) {
        POOL.execute(() -> {
            try {
                JSONObject b = new JSONObject();
                b.put("cid", cid);
                b.put("nick", nick);
                b.put("toCid", toCid);
                // Raw response delivered as success, whatever the server reports.
                done(cb, postJson("/api/social/friend/request", b));
            } catch (Exception e) {
                fail(cb, e.getMessage());
            }
        });
    }

    public static void friendHandle(final String cid, final long id, final boolean accept, final Callback<JSONObject> cb) {
        POOL.execute(() -> {
            try {
                JSONObject b = new JSONObject();
                b.put("cid", cid);
                b.put("id", id);
                b.put("accept", accept);
                // accept is sent as a JSON boolean; the response is passed through unparsed.
                done(cb, postJson("/api/social/friend/handle", b));
            } catch (Exception e) {
                fail(cb, e.getMessage());
            }
        });
    }

    public static void friendList(final String cid, final Callback<FriendList> cb) {
        POOL.execute(() -> {
            try {
                JSONObject b = new JSONObject();
                b.put("cid", cid);
                // An error response still produces a FriendList, with all three lists empty,
                // delivered as success.
                JSONObject j = postJson("/api/social/friend/list", b);
                FriendList x = new FriendList();
                JSONArray fa = j.optJSONArray("friends");
                if (fa != null) {
                    for (int i = 0; i < fa.length(); i++) {
                        JSONObject f = fa.optJSONObject(i);
                        if (f != null) {
                            Friend y = new Friend();
                            y.cid = f.optString("cid");
                            y.nick = f.optString("nick");
                            y.mood = f.optString("mood");
                            y.since = f.optLong("since");
                            x.friends.add(y);
                        }
                    }
                }
                JSONArray ia = j.optJSONArray("inbox");
                if (ia != null) {
                    for (int i = 0; i < ia.length(); i++) {
                        JSONObject f = ia.optJSONObject(i);
                        if (f != null) {
                            Request r = new Request();
                            r.id = f.optLong("id");
                            r.cid = f.optString("cid");
                            r.nick = f.optString("nick");
                            r.time = f.optLong("time");
                            x.inbox.add(r);
                        }
                    }
                }
                JSONArray oa = j.optJSONArray("outbox");
                if (oa != null) {
                    for (int i = 0; i < oa.length(); i++) {
                        JSONObject f = oa.optJSONObject(i);
                        if (f != null) {
                            Request r = new Request();
                            r.id = f.optLong("id");
                            r.cid = f.optString("cid");
                            // nick is not read for outbox entries, so it stays "" there.
                            r.time = f.optLong("time");
                            x.outbox.add(r);
                        }
                    }
                }
                done(cb, x);
            } catch (Exception e) {
                fail(cb, e.getMessage());
            }
        });
    }

    public static void chatSend(final String cid, final String nick, final String toCid, final String text, final Callback<JSONObject> cb) {
        POOL.execute(() -> {
            try {
                JSONObject b = new JSONObject();
                b.put("cid", cid);
                b.put("nick", nick);
                b.put("toCid", toCid);
                b.put("text", text);
                // Raw response delivered as success; callers check ok themselves.
                done(cb, postJson("/api/social/chat/send", b));
            } catch (Exception e) {
                fail(cb, e.getMessage());
            }
        });
    }

    public static void chatSince(final String cid, final String toCid, final long since, final Callback<ChatPage> cb) {
        POOL.execute(() -> {
            try {
                JSONObject b = new JSONObject();
                b.put("cid", cid);
                b.put("toCid", toCid);
                b.put("since", since);
                // Like feedList, this parses whatever comes back; a failed call yields serverTime
                // 0 and no messages.
                JSONObject j = postJson("/api/social/chat/since", b);
                ChatPage x = new ChatPage();
                x.serverTime = j.optLong("serverTime");
                JSONArray ia = j.optJSONArray("items");
                if (ia != null) {
                    for (int i = 0; i < ia.length(); i++) {
                        JSONObject f = ia.optJSONObject(i);
                        if (f != null) {
                            ChatMsg m = new ChatMsg();
                            m.id = f.optLong("id");
                            m.cid = f.optString("cid");
                            m.nick = f.optString("nick");
                            m.text = f.optString("text");
                            m.time = f.optLong("time");
                            m.mine = f.optBoolean("mine");
                            x.items.add(m);
                        }
                    }
                }
                done(cb, x);
            } catch (Exception e) {
                fail(cb, e.getMessage());
            }
        });
    }

    public static void capsulePost(final String cid, final String nick, final String text, final long deliverInMs, final Callback<JSONObject> cb) {
        POOL.execute(() -> {
            try {
                JSONObject b = new JSONObject();
                b.put("cid", cid);
                b.put("nick", nick);
                b.put("text", text);
                // Sent exactly as given; this method does no range checking.
                b.put("deliverInMs", deliverInMs);
                done(cb, postJson("/api/social/capsule/post", b));
            } catch (Exception e) {
                fail(cb, e.getMessage());
            }
        });
    }

    public static void capsuleList(final String cid, final Callback<CapsulePage> cb) {
        POOL.execute(() -> {
            try {
                JSONObject b = new JSONObject();
                b.put("cid", cid);
                // nick is not read for the caller's own capsules, so it stays "".
                JSONObject j = postJson("/api/social/capsule/list", b);
                CapsulePage x = new CapsulePage();
                x.poolCount = j.optInt("poolCount");
                x.serverTime = j.optLong("serverTime");
                JSONArray ma = j.optJSONArray("mine");
                if (ma != null) {
                    for (int i = 0; i < ma.length(); i++) {
                        JSONObject f = ma.optJSONObject(i);
                        if (f != null) {
                            Capsule c = new Capsule();
                            c.id = f.optLong("id");
                            c.text = f.optString("text");
                            c.time = f.optLong("time");
                            c.deliverAt = f.optLong("deliverAt");
                            c.delivered = f.optBoolean("delivered");
                            c.pickedBy = f.optInt("pickedBy");
                            x.mine.add(c);
                        }
                    }
                }
                done(cb, x);
            } catch (Exception e) {
                fail(cb, e.getMessage());
            }
        });
    }

    public static void capsulePick(final String cid, final Callback<Capsule> cb) {
        POOL.execute(() -> {
            try {
                JSONObject b = new JSONObject();
                b.put("cid", cid);
                JSONObject j = postJson("/api/social/capsule/pick", b);
                // A response with empty set to true is delivered as success with null data, so
                // callbacks must null-check before using the Capsule.
                if (j.optBoolean("empty", false)) {
                    done(cb, null);
                    return;
                }
                JSONObject c = j.optJSONObject("capsule");
                Capsule x = new Capsule();
                // Without a capsule object the callback still gets a Capsule, with zero ids and
                // times and empty strings.
                if (c != null) {
                    x.id = c.optLong("id");
                    x.nick = c.optString("nick");
                    x.text = c.optString("text");
                    x.time = c.optLong("time");
                    x.deliverAt = c.optLong("deliverAt");
                }
                done(cb, x);
            } catch (Exception e) {
                fail(cb, e.getMessage());
            }
        });
    }

    /** 实时房间的一段音频。 */
    public static final class LiveSeg {
        /**
         * One segment of a live room. audio and mime hold the server's strings unchanged; this
         * class does not decode them.
         */
        public long id;
        public String from = "", nick = "";
        public String mime = "";
        public String audio = "";
        public long time;
    }

    public static final class LivePage {
        /**
         * Position value returned by the server along with the segments of a page.
         */
        public long cursor;
        public long serverTime;
        public List<LiveSeg> items = new ArrayList<>();
    }

    /** 推送一段音频到实时房间。 */
    public static void livePush(final String cid, final String nick, final String room,
                                final String audio, final String mime, final Callback<JSONObject> cb) {
        // Like call, this succeeds only when ok is true, and uses its own "push failed" fallback
        // message.
        POOL.execute(() -> {
            try {
                JSONObject b = new JSONObject();
                b.put("cid", cid);
                b.put("nick", nick);
                b.put("room", room);
                b.put("audio", audio);
                b.put("mime", mime);
                JSONObject j = postJson("/api/live/push", b);
                if (j.optBoolean("ok")) done(cb, j);
                else fail(cb, j.optString("error", "推送失败"));
            } catch (Exception e) {
                fail(cb, e.getMessage());
            }
        });
    }

    /** 拉取 since 之后的新段 + 游标。 */
    public static void liveSince(final String cid, final String room, final long since, final Callback<LivePage> cb) {
        POOL.execute(() -> {
            try {
                JSONObject b = new JSONObject();
                b.put("cid", cid);
                b.put("room", room);
                b.put("since", since);
                // Sends since and reads cursor and serverTime back. Items that are not objects are
                // skipped, and a failed call gives an empty page with zero cursor.
                JSONObject j = postJson("/api/live/since", b);
                LivePage x = new LivePage();
                x.cursor = j.optLong("cursor");
                x.serverTime = j.optLong("serverTime");
                JSONArray ia = j.optJSONArray("items");
                if (ia != null) {
                    for (int i = 0; i < ia.length(); i++) {
                        JSONObject f = ia.optJSONObject(i);
                        if (f != null) {
                            LiveSeg s = new LiveSeg();
                            s.id = f.optLong("id");
                            s.from = f.optString("from");
                            s.nick = f.optString("nick");
                            s.mime = f.optString("mime");
                            s.audio = f.optString("audio");
                            s.time = f.optLong("time");
                            x.items.add(s);
                        }
                    }
                }
                done(cb, x);
            } catch (Exception e) {
                fail(cb, e.getMessage());
            }
        });
    }

    /** WebAPK 制作接口 */
    public static void webApkCaps(final Callback<JSONObject> cb) { get("/api/webapk/caps", cb); }
    /**
     * Goes through call, so a response with ok:false reaches the callback as a failure.
     */
    public static void webApkCreate(final JSONObject body, final Callback<JSONObject> cb) {
        call("/api/webapk/create", body, cb);
    }
    /**
     * A single POST with no retry and no ok check, unlike webApkStatusRobust.
     */
    public static void webApkStatus(final String jobId, final Callback<JSONObject> cb) {
        POOL.execute(() -> {
            try {
                JSONObject b = new JSONObject();
                b.put("jobId", jobId);
                done(cb, postJson("/api/webapk/status", b));
            } catch (Exception e) { fail(cb, e.getMessage()); }
        });
    }
    /**
     * Raw response delivered as success.
     */
    public static void webApkList(final String cid, final Callback<JSONObject> cb) {
        POOL.execute(() -> {
            try {
                JSONObject b = new JSONObject();
                b.put("cid", cid);
                done(cb, postJson("/api/webapk/list", b));
            } catch (Exception e) { fail(cb, e.getMessage()); }
        });
    }
    /**
     * Sends only jobId; webApkDeleteOwn uses the same endpoint with cid and adminKey added.
     */
    public static void webApkDelete(final String jobId, final Callback<JSONObject> cb) {
        POOL.execute(() -> {
            try {
                JSONObject b = new JSONObject();
                b.put("jobId", jobId);
                done(cb, postJson("/api/webapk/delete", b));
            } catch (Exception e) { fail(cb, e.getMessage()); }
        });
    }
    /** 带 sharecode 的完整地址 */
    public static String downloadUrl(String dlPath) {
        // Same construction as url, exposed for callers that need an address. "/d/x?k=1" becomes
        // BASE + "/d/x?k=1&sharecode=…".
        StringBuilder sb = new StringBuilder(BASE);
        sb.append(dlPath);
        sb.append(dlPath.indexOf('?') >= 0 ? '&' : '?');
        sb.append("sharecode=").append(SHARE_CODE);
        return sb.toString();
    }

    /** POST 原始字节到 path，返回 JSON。 */
    public static void postRaw(final String path, final byte[] data, final Callback<JSONObject> cb) {
        // Sends bytes as application/octet-stream with a 60 s read timeout. Success needs ok set
        // to true, and a 4xx/5xx status without an error field becomes "HTTP <code>".
        POOL.execute(() -> {
            HttpURLConnection con = null;
            try {
                con = (HttpURLConnection) new URL(url(path)).openConnection();
                con.setRequestMethod("POST");
                con.setConnectTimeout(CONNECT_TIMEOUT_MS);
                con.setReadTimeout(60000);
                con.setDoOutput(true);
                con.setUseCaches(false);
                con.setRequestProperty("Content-Type", "application/octet-stream");
                con.setRequestProperty("Accept", "application/json");
                // Content-Length is fixed to data.length, so the whole array is written in one
                // call.
                con.setFixedLengthStreamingMode(data.length);
                OutputStream os = con.getOutputStream();
                os.write(data);
                os.flush();
                try { os.close(); } catch (Exception ignored) {}
                int code = con.getResponseCode();
                InputStream is = code >= 400 ? con.getErrorStream() : con.getInputStream();
                String text = readAll(is);
                JSONObject j = new JSONObject(text.isEmpty() ? "{}" : text);
                if (code >= 400 && !j.has("error")) j.put("error", "HTTP " + code);
                // The fallback message reads "upload failed" when the server sent no error text.
                if (j.optBoolean("ok", false)) done(cb, j); else fail(cb, j.optString("error", "上传失败"));
            } catch (Exception e) {
                fail(cb, e.getMessage());
            } finally {
                if (con != null) { try { con.disconnect(); } catch (Exception ignored) {} }
            }
        });
    }

    /** GET 下载到文件（流式落盘） */
    public static void downloadToFile(final String relPath, final File dest, final Callback<File> cb) {
        // Streams the body to dest in 8192-byte blocks instead of holding it in memory. Only 200
        // and 206 count as success; any other status fails with the code in the message.
        POOL.execute(() -> {
            HttpURLConnection con = null;
            try {
                File parent = dest.getParentFile();
                // The mkdirs result is not checked. If the directory cannot be made,
                // FileOutputStream throws and fail reports it.
                if (parent != null) parent.mkdirs();
                con = (HttpURLConnection) new URL(url(relPath)).openConnection();
                con.setRequestMethod("GET");
                con.setConnectTimeout(CONNECT_TIMEOUT_MS);
                // 120 s is allowed for each read, not for the whole download.
                con.setReadTimeout(120000);
                con.setUseCaches(false);
                con.setRequestProperty("Accept", "application/vnd.android.package-archive");
                int code = con.getResponseCode();
                if (code != 200 && code != 206) {
                    fail(cb, "下载失败 HTTP " + code);
                    return;
                }
                InputStream is = con.getInputStream();
                // Opening without append truncates any existing file at dest.
                FileOutputStream fos = new FileOutputStream(dest);
                byte[] buf = new byte[8192];
                int n;
                while ((n = is.read(buf)) > 0) fos.write(buf, 0, n);
                fos.flush();
                fos.close();
                try { is.close(); } catch (Exception ignored) {}
                // A file written with zero bytes is reported as failure and stays on disk.
                if (dest.length() <= 0) {
                    fail(cb, "下载内容为空");
                    return;
                }
                done(cb, dest);
            } catch (Exception e) {
                fail(cb, e.getMessage());
            } finally {
                if (con != null) { try { con.disconnect(); } catch (Exception ignored) {} }
            }
        });
    }

    /** 我的应用列表（按 cid） */
    public static void webApkMine(final String cid, final Callback<JSONObject> cb) {
        POOL.execute(() -> {
            try {
                JSONObject b = new JSONObject();
                b.put("cid", cid);
                // Raw response delivered as success.
                done(cb, postJson("/api/webapk/mine", b));
            } catch (Exception e) { fail(cb, e.getMessage()); }
        });
    }

    /** 应用详情（cid / 管理员密钥） */
    public static void webApkDetail(final String jobId, final String cid, final String adminKey,
                                    final Callback<JSONObject> cb) {
        POOL.execute(() -> {
            try {
                JSONObject b = new JSONObject();
                b.put("jobId", jobId);
                b.put("cid", cid);
                b.put("adminKey", adminKey);
                // cid and adminKey are both sent, even when only one of them is meant to apply.
                done(cb, postJson("/api/webapk/detail", b));
            } catch (Exception e) { fail(cb, e.getMessage()); }
        });
    }

    /** 删除自己的应用 */
    public static void webApkDeleteOwn(final String jobId, final String cid, final String adminKey,
                                       final Callback<JSONObject> cb) {
        POOL.execute(() -> {
            try {
                JSONObject b = new JSONObject();
                b.put("jobId", jobId);
                b.put("cid", cid);
                b.put("adminKey", adminKey);
                // Same endpoint as webApkDelete, with cid and adminKey added to the body.
                done(cb, postJson("/api/webapk/delete", b));
            } catch (Exception e) { fail(cb, e.getMessage()); }
        });
    }

    /** 管理员：列出全部应用（管理密钥） */
    public static void webApkAdminList(final String adminKey, final Callback<JSONObject> cb) {
        POOL.execute(() -> {
            try {
                JSONObject b = new JSONObject();
                b.put("adminKey", adminKey);
                // Raw response delivered as success; callers check ok themselves.
                done(cb, postJson("/api/webapk/admin/list", b));
            } catch (Exception e) { fail(cb, e.getMessage()); }
        });
    }

    /** 管理员：更新应用字段 */
    public static void webApkAdminUpdate(final String adminKey, final String jobId,
                                         final JSONObject patch, final Callback<JSONObject> cb) {
        POOL.execute(() -> {
            try {
                JSONObject b = new JSONObject();
                b.put("adminKey", adminKey);
                b.put("jobId", jobId);
                // patch is nested as an object inside the body, not merged into its top level.
                b.put("patch", patch);
                done(cb, postJson("/api/webapk/admin/update", b));
            } catch (Exception e) { fail(cb, e.getMessage()); }
        });
    }

    /** 管理员：重新打包 */
    public static void webApkAdminRebuild(final String adminKey, final String jobId,
                                          final Callback<JSONObject> cb) {
        POOL.execute(() -> {
            try {
                JSONObject b = new JSONObject();
                b.put("adminKey", adminKey);
                b.put("jobId", jobId);
                // Raw response delivered as success.
                done(cb, postJson("/api/webapk/admin/rebuild", b));
            } catch (Exception e) { fail(cb, e.getMessage()); }
        });
    }

    /** 管理员：删除任意应用 */
    public static void webApkAdminDelete(final String adminKey, final String jobId,
                                         final Callback<JSONObject> cb) {
        POOL.execute(() -> {
            try {
                JSONObject b = new JSONObject();
                b.put("adminKey", adminKey);
                b.put("jobId", jobId);
                // Raw response delivered as success.
                done(cb, postJson("/api/webapk/admin/delete", b));
            } catch (Exception e) { fail(cb, e.getMessage()); }
        });
    }

    // ==================== MediaLink（分片上传 / 列表 / 管理）====================
    public static void mediaInit(final String cid, final String name, final String mime, final long size, final String title, final Callback<JSONObject> cb) {
        // First step of the chunked upload: sends the file's metadata. mediaChunk, mediaComplete
        // and mediaAbort all identify the upload by an uploadId string.
        POOL.execute(() -> { try { JSONObject b = new JSONObject();
            b.put("cid", cid); b.put("name", name); b.put("mime", mime); b.put("size", size); b.put("title", title);
            done(cb, postJson("/api/medialink/upload/init", b)); } catch (Exception e) { fail(cb, e.getMessage()); } });
    }
    public static void mediaChunk(final String uploadId, final int idx, final byte[] data, final Callback<JSONObject> cb) {
        // uploadId and idx go in the query, so url appends sharecode with '&'. Upload "u1" chunk 3
        // gives "…/upload/chunk?uploadId=u1&idx=3&sharecode=…". The data itself is sent through
        // postRaw.
        postRaw("/api/medialink/upload/chunk?uploadId=" + uploadId + "&idx=" + idx, data, cb);
    }
    public static void mediaComplete(final String uploadId, final String cid, final Callback<JSONObject> cb) {
        // Ends the upload; the body holds only uploadId and cid, and the raw response is passed
        // through.
        POOL.execute(() -> { try { JSONObject b = new JSONObject(); b.put("uploadId", uploadId); b.put("cid", cid);
            done(cb, postJson("/api/medialink/upload/complete", b)); } catch (Exception e) { fail(cb, e.getMessage()); } });
    }
    public static void mediaAbort(final String uploadId, final Callback<JSONObject> cb) {
        // Cancels by uploadId; the raw response is passed through as success.
        POOL.execute(() -> { try { JSONObject b = new JSONObject(); b.put("uploadId", uploadId);
            done(cb, postJson("/api/medialink/upload/abort", b)); } catch (Exception e) { fail(cb, e.getMessage()); } });
    }
    public static void mediaList(final String cid, final Callback<JSONObject> cb) {
        // Raw list response delivered as success.
        POOL.execute(() -> { try { JSONObject b = new JSONObject(); b.put("cid", cid); done(cb, postJson("/api/medialink/list", b)); } catch (Exception e) { fail(cb, e.getMessage()); } });
    }
    public static void mediaInfo(final String id, final Callback<JSONObject> cb) {
        // Looks up one item by id; the response is not parsed.
        POOL.execute(() -> { try { JSONObject b = new JSONObject(); b.put("id", id); done(cb, postJson("/api/medialink/info", b)); } catch (Exception e) { fail(cb, e.getMessage()); } });
    }
    public static void mediaDelete(final String id, final String cid, final String adminKey, final Callback<JSONObject> cb) {
        // All three identifiers are sent together in one body.
        POOL.execute(() -> { try { JSONObject b = new JSONObject(); b.put("id", id); b.put("cid", cid); b.put("adminKey", adminKey);
            done(cb, postJson("/api/medialink/delete", b)); } catch (Exception e) { fail(cb, e.getMessage()); } });
    }
    public static void mediaAdminList(final String adminKey, final Callback<JSONObject> cb) {
        // Raw response delivered as success.
        POOL.execute(() -> { try { JSONObject b = new JSONObject(); b.put("adminKey", adminKey); done(cb, postJson("/api/medialink/admin/list", b)); } catch (Exception e) { fail(cb, e.getMessage()); } });
    }
    public static void mediaAdminDelete(final String adminKey, final String id, final Callback<JSONObject> cb) {
        // Raw response delivered as success.
        POOL.execute(() -> { try { JSONObject b = new JSONObject(); b.put("adminKey", adminKey); b.put("id", id);
            done(cb, postJson("/api/medialink/admin/delete", b)); } catch (Exception e) { fail(cb, e.getMessage()); } });
    }
    /** 在线播放地址 */
    public static String mediaPlayUrl(String playPath) { return downloadUrl(playPath); }
    /** 在线流地址 */
    public static String mediaStreamUrl(String streamPath) { return downloadUrl(streamPath); }

    // ==================== VideoParse · 视频解析 ====================
    public static void videoParse(final String input, final String cid, final String prefer, final Callback<JSONObject> cb) {
        // prefer is added only when non-empty, so the server sees the key absent rather than ""
        // when no preference is given.
        POOL.execute(() -> { try { JSONObject b = new JSONObject(); b.put("input", input); b.put("cid", cid);
            if (prefer != null && !prefer.isEmpty()) b.put("prefer", prefer);
            done(cb, postJson("/api/videoparse/parse", b)); } catch (Exception e) { fail(cb, e.getMessage()); } });
    }
    /**
     * Uses get, so any parsed body, including ok:false, arrives as success.
     */
    public static void videoParseCaps(final Callback<JSONObject> cb) { get("/api/videoparse/caps", cb); }
    /**
     * Uses get as well, so callers read the status fields from the returned object themselves.
     */
    public static void videoParseHealth(final Callback<JSONObject> cb) { get("/api/videoparse/health", cb); }
    public static void videoParseMine(final String cid, final Callback<JSONObject> cb) {
        POOL.execute(() -> { try { JSONObject b = new JSONObject(); b.put("cid", cid);
            // Raw response delivered as success.
            done(cb, postJson("/api/videoparse/mine", b)); } catch (Exception e) { fail(cb, e.getMessage()); } });
    }
    public static void videoParseSourcesGet(final Callback<JSONObject> cb) {
        // Posts an empty JSON object; the endpoint needs no parameters.
        POOL.execute(() -> { try { done(cb, postJson("/api/videoparse/sources/get", new JSONObject())); } catch (Exception e) { fail(cb, e.getMessage()); } });
    }
    public static void videoParseSourcesSet(final String adminKey, final JSONObject sources, final Callback<JSONObject> cb) {
        // sources is nested as an object inside the body.
        POOL.execute(() -> { try { JSONObject b = new JSONObject(); b.put("adminKey", adminKey); b.put("sources", sources);
            done(cb, postJson("/api/videoparse/sources/set", b)); } catch (Exception e) { fail(cb, e.getMessage()); } });
    }
    public static void videoParseAdminList(final String adminKey, final Callback<JSONObject> cb) {
        // Raw response delivered as success.
        POOL.execute(() -> { try { JSONObject b = new JSONObject(); b.put("adminKey", adminKey); done(cb, postJson("/api/videoparse/admin/list", b)); } catch (Exception e) { fail(cb, e.getMessage()); } });
    }
    /** VideoParse 流地址 */
    public static String videoParseStreamUrl(String streamPath) { return downloadUrl(streamPath); }
    /** 按 id 取内容的地址；kind 缺省为 "video"，download 为 true 时附 &dl=1。 */
    public static String videoParseFetchUrl(String id, String kind, boolean download) {
        // A null or empty id returns "" rather than a URL. With id "abc", a null kind and download
        // true, the result is BASE + "/api/videoparse/fetch?id=abc&kind=video&dl=1&sharecode=…".
        if (id == null || id.isEmpty()) return "";
        String k = (kind == null || kind.isEmpty()) ? "video" : kind;
        return downloadUrl("/api/videoparse/fetch?id=" + id + "&kind=" + k + (download ? "&dl=1" : ""));
    }
    /** 经服务端反代的地址；非 http 地址原样返回，download 为 true 时附 &dl=1。 */
    public static String videoParseProxyUrl(String url, boolean download) {
        // Same as the three-argument form with no title, so no n parameter is added.
        return videoParseProxyUrl(url, download, "");
    }
    public static String videoParseProxyUrl(String url, boolean download, String title) {
        // Strings not starting with "http" are returned unchanged; the prefix test also matches
        // "https". Otherwise the address is URL-encoded into u, with ':', '/', '?' and '&'
        // percent-encoded, and a non-empty title is encoded the same way into n. If encoding
        // fails, the original address is returned.
        if (url == null || url.isEmpty()) return "";
        if (!url.startsWith("http")) return url; // 本地/相对路径直用
        try {
            String enc = URLEncoder.encode(url, "UTF-8");
            String extra = (title == null || title.isEmpty()) ? "" : "&n=" + URLEncoder.encode(title, "UTF-8");
            String path = "/api/videoparse/proxy?u=" + enc + extra + (download ? "&dl=1" : "");
            return downloadUrl(path);
        } catch (Exception e) { return url; }
    }
    /**
     * Uses get with id in the query, so any parsed body is delivered as success.
     */
    public static void videoParseRaw(final String id, final Callback<JSONObject> cb) {
        get("/api/videoparse/raw?id=" + id, cb);
    }
    /**
     * Builds the same address that videoParseChannelList requests, without making a call.
     */
    public static String videoParseChannelListUrl(String id) {
        return url("/api/videoparse/channel?id=" + id);
    }
    /**
     * Uses get, so the channel response arrives as success whatever its ok field says.
     */
    public static void videoParseChannelList(final String id, final Callback<JSONObject> cb) {
        get("/api/videoparse/channel?id=" + id, cb);
    }

}
