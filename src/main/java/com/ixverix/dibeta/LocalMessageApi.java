/*
 * Wraps a JSON-over-HTTP message board service: posting messages and follow-up comments, listing
 * them, and developer operations such as hiding, unhiding, deleting and exporting. Each public
 * call builds its request body or path on the caller's thread, then runs the blocking request on a
 * shared three-thread pool. There, request appends the share code, sends the call, and turns any
 * non-2xx status into an exception. Results are parsed into the plain Msg, Comment and Page
 * holders and returned through ok or fail, which post the Callback to the main looper, so callers
 * never do network work on their own thread.
 */
package com.ixverix.dibeta;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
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

import org.json.JSONArray;
import org.json.JSONObject;

public final class LocalMessageApi {

    /**
     * Built once at class load, in the same form url() produces for the /messages path.
     */
    public static final String BASE_URL = "https://messages.example";
    public static final String SHARE_CODE = "YOUR_SHARE_CODE";
    public static final String WEB_MESSAGES_URL = BASE_URL + "/messages?sharecode=" + SHARE_CODE;
    /**
     * The connect and read timeouts apply to each request; a stalled server ends up as an
     * exception passed to fail.
     */
    private static final int CONNECT_TIMEOUT_MS = 8000;
    private static final int READ_TIMEOUT_MS = 10000;
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Shared by every call in the class: at most three requests run at once and the rest wait in
     * the queue; this class never shuts the threads down.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(3);
    /**
     * Bound to the main looper, so every callback runs on the UI thread whichever pool thread
     * finished the request.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private LocalMessageApi() {}

    /**
     * On success ok is true, data holds the parsed result and err is null; on failure ok is false,
     * data is null and err holds a readable message.
     */
    public interface Callback<T> {
        void onResult(boolean ok, T data, String err);
    }

    /**
     * Mutable holder filled by parseMsg; fields missing from the JSON keep these defaults, so nick
     * and text are never null after parsing.
     */
    public static final class Msg {
        public long id;
        public String nick = "";
        public String text = "";
        public long time;
        public boolean hidden;
        /** 系统消息 */
        public boolean isSystem;
        /**
         * Filled in JSON array order by parseMsg; it starts empty, so a message without a comments
         * array has an empty list rather than null.
         */
        public List<Comment> comments = new ArrayList<Comment>();
        // 以下字段仅客户端本地用
        public transient int unread;          // 未读跟帖数
        public transient boolean sending;     // 正在发送
        public transient boolean failed;      // 发送失败
        public transient String localFullText;// 本端长消息完整原文
    }

    public static final class Comment {
        public long id;
        public String nick = "";
        public String text = "";
        public long time;
        public boolean byDev;
        public String clientId = "";
        /** 带图跟帖：null 表示纯文字 */
        public AttachApi.Attach attach;
    }

    /**
     * Result of list(): ok copies the response's own ok flag, because list does not reject a false
     * flag the way the post methods do.
     */
    public static final class Page {
        public boolean ok;
        public long serverTime;
        public int total;
        public List<Msg> messages = new ArrayList<Msg>();
    }

    /**
     * Chooses the separator by whether the path already has a query: "/api/messages" becomes
     * BASE_URL + "/api/messages?sharecode=" + SHARE_CODE, while "/api/export?key=abc" gets
     * "&sharecode=" instead.
     */
    private static String url(String path) {
        return BASE_URL + path + (path.indexOf('?') >= 0 ? "&" : "?")
                + "sharecode=" + SHARE_CODE;
    }

    /**
     * Reads the whole stream as UTF-8 and closes it; a null stream, which getErrorStream can
     * return, yields an empty body instead of an exception.
     */
    private static String readAll(InputStream in) throws Exception {
        if (in == null) return "";
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        try { in.close(); } catch (Exception ignored) {}
        return new String(bos.toByteArray(), UTF8);
    }

    /**
     * Performs one blocking HTTP call and returns the response body; it must run off the main
     * thread, which every caller here ensures by submitting to POOL.
     */
    private static String request(String path, String method, String jsonBody) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url(path)).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(true);
            // 越过缓存拿实时状态
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setRequestProperty("Pragma", "no-cache");
            conn.setRequestProperty("Accept", "application/json");
            // Only POST calls pass a body; GET calls pass null and send no output stream or
            // content type.
            if (jsonBody != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                byte[] bytes = jsonBody.getBytes(UTF8);
                // Fixing the length lets the connection stream the bytes with a Content-Length
                // header instead of buffering the whole body first.
                conn.setFixedLengthStreamingMode(bytes.length);
                OutputStream os = conn.getOutputStream();
                os.write(bytes);
                os.flush();
                try { os.close(); } catch (Exception ignored) {}
            }
            // getResponseCode completes the exchange and waits for the status; timeouts from here
            // on become exceptions in the caller's catch.
            int code = conn.getResponseCode();
            // Statuses of 400 and up read the error stream, because getInputStream throws for them
            // and the server's error text would be lost.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String body = readAll(in);
            // Any status outside 200 to 299 is a failure, including redirects that were not
            // followed. The message prefers the JSON "error" field and falls back to the raw body,
            // so a 403 with body {"error":"x"} becomes "HTTP 403" followed by x.
            if (code < 200 || code >= 300) {
                String msg = body;
                try { msg = new JSONObject(body).optString("error", body); } catch (Exception ignored) {}
                throw new RuntimeException("HTTP " + code + "：" + msg);
            }
            return body;
        } finally {
            // Runs on success and on every exception, so the connection is released whichever path
            // was taken.
            try { conn.disconnect(); } catch (Exception ignored) {}
        }
    }

    /**
     * Posts instead of calling directly, so the callback lands on the UI thread; a null callback
     * makes the call a no-op.
     */
    private static <T> void ok(final Callback<T> cb, final T data) {
        MAIN.post(new Runnable() {
            public void run() { if (cb != null) cb.onResult(true, data, null); }
        });
    }

    /**
     * The error string is computed before posting, so the Runnable captures only a String; a null
     * exception or one without a message still yields non-null text.
     */
    private static <T> void fail(final Callback<T> cb, final Exception e) {
        final String err = e == null ? "未知错误"
                : (e.getMessage() != null ? e.getMessage() : e.toString());
        MAIN.post(new Runnable() {
            public void run() { if (cb != null) cb.onResult(false, null, err); }
        });
    }

    /**
     * A null object yields an empty Comment with id 0; this happens when an entry in a comments
     * array is not a JSON object.
     */
    private static Comment parseComment(JSONObject o) {
        Comment c = new Comment();
        if (o == null) return c;
        c.id = o.optLong("id");
        c.nick = o.optString("nick", "");
        c.text = o.optString("text", "");
        c.time = o.optLong("time");
        c.byDev = o.optBoolean("byDev", false);
        c.clientId = o.optString("clientId", "");
        c.attach = AttachApi.attachFromJson(o.optJSONObject("attach"));
        return c;
    }

    /**
     * Leaves the transient client-only fields alone, so they keep their defaults on every freshly
     * parsed message.
     */
    private static Msg parseMsg(JSONObject o) {
        Msg m = new Msg();
        if (o == null) return m;
        m.id = o.optLong("id");
        m.nick = o.optString("nick", "");
        m.text = o.optString("text", "");
        m.time = o.optLong("time");
        m.isSystem = o.optBoolean("isSystem", false);
        m.hidden = o.optBoolean("hidden", false);
        JSONArray arr = o.optJSONArray("comments");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                m.comments.add(parseComment(arr.optJSONObject(i)));
            }
        }
        return m;
    }

    /**
     * Public entry points to the same parsers, for JSON obtained elsewhere.
     */
    public static Msg msgFromJson(JSONObject o) { return parseMsg(o); }
    public static Comment commentFromJson(JSONObject o) { return parseComment(o); }

    /**
     * Fetches all messages in one GET. A false ok flag in the body still reaches the callback as
     * success with page.ok false, while HTTP or parse errors go to fail.
     */
    public static void list(final Callback<Page> cb) {
        POOL.execute(new Runnable() {
            public void run() {
                try {
                    String body = request("/api/messages", "GET", null);
                    JSONObject o = new JSONObject(body);
                    Page page = new Page();
                    page.ok = o.optBoolean("ok", false);
                    page.serverTime = o.optLong("serverTime");
                    page.total = o.optInt("total");
                    JSONArray arr = o.optJSONArray("messages");
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            page.messages.add(parseMsg(arr.optJSONObject(i)));
                        }
                    }
                    ok(cb, page);
                } catch (Exception e) { fail(cb, e); }
            }
        });
    }

    /**
     * The body is built on the caller's thread, so a JSON error reaches fail without using the
     * pool; null strings are sent as empty, and devKey is left out when null or empty.
     */
    public static void postMessage(String nick, String text, String clientId, String devKey,
                                   final Callback<Msg> cb) {
        final String json;
        try {
            JSONObject o = new JSONObject();
            o.put("nick", nick == null ? "" : nick);
            o.put("text", text == null ? "" : text);
            o.put("clientId", clientId == null ? "" : clientId);
            if (devKey != null && devKey.length() > 0) o.put("devKey", devKey);
            json = o.toString();
        } catch (Exception e) { fail(cb, e); return; }
        POOL.execute(new Runnable() {
            public void run() {
                try {
                    JSONObject o = new JSONObject(request("/api/messages", "POST", json));
                    // A 2xx response whose ok flag is not true still counts as failure, using the
                    // server's error text or a fixed default.
                    if (!o.optBoolean("ok", false)) {
                        throw new RuntimeException(o.optString("error", "发送失败"));
                    }
                    ok(cb, parseMsg(o.optJSONObject("message")));
                } catch (Exception e) { fail(cb, e); }
            }
        });
    }

    /**
     * Same flow as postMessage, against the comment endpoint, and returns the parsed "comment"
     * object; msgId names the parent message.
     */
    public static void postComment(final long msgId, String nick, String text,
                                   String clientId, String devKey,
                                   final Callback<Comment> cb) {
        final String json;
        try {
            JSONObject o = new JSONObject();
            o.put("msgId", msgId);
            o.put("nick", nick == null ? "" : nick);
            o.put("text", text == null ? "" : text);
            o.put("clientId", clientId == null ? "" : clientId);
            if (devKey != null && devKey.length() > 0) o.put("devKey", devKey);
            json = o.toString();
        } catch (Exception e) { fail(cb, e); return; }
        POOL.execute(new Runnable() {
            public void run() {
                try {
                    JSONObject o = new JSONObject(request("/api/comment", "POST", json));
                    if (!o.optBoolean("ok", false)) {
                        throw new RuntimeException(o.optString("error", "评论失败"));
                    }
                    ok(cb, parseComment(o.optJSONObject("comment")));
                } catch (Exception e) { fail(cb, e); }
            }
        });
    }

    /**
     * Unlike the post methods, devKey is always sent, as an empty string when it is null.
     */
    public static void hideMessage(final long msgId, String devKey,
                                   final Callback<Boolean> cb) {
        final String json;
        try {
            JSONObject o = new JSONObject();
            o.put("msgId", msgId);
            o.put("devKey", devKey == null ? "" : devKey);
            json = o.toString();
        } catch (Exception e) { fail(cb, e); return; }
        POOL.execute(new Runnable() {
            public void run() {
                try {
                    JSONObject o = new JSONObject(request("/api/admin/hide", "POST", json));
                    if (!o.optBoolean("ok", false)) {
                        throw new RuntimeException(o.optString("error", "隐藏失败"));
                    }
                    ok(cb, Boolean.TRUE);
                } catch (Exception e) { fail(cb, e); }
            }
        });
    }

    /** 开发者：查看已隐藏消息列表 */
    public static void listHidden(String devKey, final Callback<List<Msg>> cb) {
        // The key is URL-encoded into the query, so characters such as & or spaces cannot break
        // the path before url() appends the share code.
        final String path = "/api/admin/hidden?key=" + encode(devKey == null ? "" : devKey);
        POOL.execute(new Runnable() {
            public void run() {
                try {
                    JSONObject o = new JSONObject(request(path, "GET", null));
                    List<Msg> list = new ArrayList<Msg>();
                    JSONArray arr = o.optJSONArray("messages");
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) list.add(parseMsg(arr.optJSONObject(i)));
                    }
                    ok(cb, list);
                } catch (Exception e) { fail(cb, e); }
            }
        });
    }

    /**
     * Shared tail for the developer and recall operations: the caller builds the body, and success
     * means a 2xx response with ok true, reported as Boolean.TRUE.
     */
    private static void adminPost(final String path, final JSONObject o,
                                  final Callback<Boolean> cb) {
        // Serialised before submitting, so later changes the caller makes to o do not affect what
        // is sent.
        final String json = o.toString();
        POOL.execute(new Runnable() {
            public void run() {
                try {
                    JSONObject r = new JSONObject(request(path, "POST", json));
                    if (!r.optBoolean("ok", false)) {
                        throw new RuntimeException(r.optString("error", "操作失败"));
                    }
                    ok(cb, Boolean.TRUE);
                } catch (Exception e) { fail(cb, e); }
            }
        });
    }

    /** 开发者：取消隐藏 */
    public static void unhideMessage(long msgId, String devKey, Callback<Boolean> cb) {
        // Any JSONException while building the body goes to fail, so the callback still fires
        // once.
        try {
            JSONObject o = new JSONObject();
            o.put("msgId", msgId);
            o.put("devKey", devKey == null ? "" : devKey);
            adminPost("/api/admin/unhide", o, cb);
        } catch (Exception e) { fail(cb, e); }
    }

    /** 开发者：删除消息 */
    public static void deleteMessage(long msgId, String devKey, Callback<Boolean> cb) {
        try {
            JSONObject o = new JSONObject();
            // deleteMessage and deleteComment use one endpoint and differ only by kind and the
            // extra commentId.
            o.put("kind", "message");
            o.put("msgId", msgId);
            o.put("devKey", devKey == null ? "" : devKey);
            adminPost("/api/admin/delete", o, cb);
        } catch (Exception e) { fail(cb, e); }
    }

    /** 开发者：删除某条跟帖 */
    public static void deleteComment(long msgId, long commentId, String devKey,
                                     Callback<Boolean> cb) {
        try {
            JSONObject o = new JSONObject();
            o.put("kind", "comment");
            o.put("msgId", msgId);
            o.put("commentId", commentId);
            o.put("devKey", devKey == null ? "" : devKey);
            adminPost("/api/admin/delete", o, cb);
        } catch (Exception e) { fail(cb, e); }
    }

    /** 撤回自己的跟帖（按 clientId 校验，非开发者专用） */
    public static void recallComment(long msgId, long commentId, String clientId,
                                     Callback<Boolean> cb) {
        // Reuses adminPost, so success and failure follow the same ok-flag rule as the developer
        // operations.
        try {
            JSONObject o = new JSONObject();
            o.put("msgId", msgId);
            o.put("commentId", commentId);
            o.put("clientId", clientId == null ? "" : clientId);
            adminPost("/api/comment/recall", o, cb);
        } catch (Exception e) { fail(cb, e); }
    }

    /** 验证开发者密钥是否有效（服务端密码门控）。
     *  用需要密钥的只读接口 /api/export 探测：200 = 有效，HTTP 错误 = 无效。 */
    public static void verifyAdmin(String devKey, final Callback<Boolean> cb) {
        // Only the outcome matters: a 2xx response reports TRUE and the body is discarded, while
        // any exception, whether an HTTP error, a timeout or a network failure, reports failure.
        final String path = "/api/export?key=" + encode(devKey == null ? "" : devKey);
        POOL.execute(new Runnable() {
            public void run() {
                try {
                    request(path, "GET", null);
                    ok(cb, Boolean.TRUE);
                } catch (Exception e) { fail(cb, e); }
            }
        });
    }

    /** 开发者：导出整站留言快照 JSON */
    public static void exportBackup(String devKey, final Callback<String> cb) {
        // Same request as verifyAdmin, but the raw body is returned unparsed.
        final String path = "/api/export?key=" + encode(devKey == null ? "" : devKey);
        POOL.execute(new Runnable() {
            public void run() {
                try { ok(cb, request(path, "GET", null)); }
                catch (Exception e) { fail(cb, e); }
            }
        });
    }

    /**
     * Falls back to the unencoded string if encoding throws, so the request is still attempted.
     */
    private static String encode(String s) {
        try { return URLEncoder.encode(s, "UTF-8"); }
        catch (Exception e) { return s; }
    }
}
