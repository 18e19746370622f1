/*
 * Generic admin client that sends JSON to arbitrary paths under BASE_URL and hands back the parsed
 * JSON rather than typed results. post injects the credential as both key and devKey into the body
 * and runs postSync on its own two-thread pool, while get appends the URL-encoded key to the query
 * and runs getRaw. Both report (ok, resp, error, httpCode) on the main thread. httpCode comes from
 * ApiException, or is 0 for other failures. url adds the sharecode parameter to every request.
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 云控台「管理员前端」API 客户端。
 *
 * 认证：POST 时在 JSON body 里带 {@code key} 与 {@code devKey}（同一凭证）；GET 时 key 拼到查询串。
 * 全部带 ?sharecode= 查询串；HttpURLConnection + SDK 自带 org.json，无第三方依赖。
 * 异步方法在线程池跑、回主线程回调。
 */
public final class CloudAdminApi {

    public static final String SHARE_CODE = "YOUR_SHARE_CODE";
    public static final String BASE_URL = "https://cloud.example";

    /** HTTP 非 2xx 时抛出，携带后端 HTTP 状态码（供调用方区分 401 失效 / 403 无权限）。 */
    public static final class ApiException extends Exception {
        /**
         * The status that fell outside 200–299; post and get forward it to the callback as
         * httpCode.
         */
        public final int code;
        public ApiException(int code, String message) { super(message); this.code = code; }
    }

    /**
     * Longer than the account client's 8 and 12 second timeouts; a timeout reaches the callback
     * with httpCode 0 because it is not an ApiException.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 15000;
    private static final java.nio.charset.Charset UTF8 = java.nio.charset.Charset.forName("UTF-8");

    /**
     * A pool separate from CloudAccountApi's, so admin requests do not queue behind account
     * requests.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(2);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private CloudAdminApi() {}

    /**
     * httpCode is 200 on every success, whatever the actual 2xx status, and 0 when the failure was
     * not an ApiException, such as I/O errors, timeouts or unparsable JSON.
     */
    public interface Callback {
        void onResult(boolean ok, JSONObject resp, String error, int httpCode);
    }

    /**
     * 异步 POST 到 path，body 合并 key 后发送。
     * 主线程回调(ok, 解析后的业务 JSON, 错误信息, HTTP码)。
     * HTTP 2xx 即成功（resp 为响应 JSON）；非 2xx → error=后端 {error}、httpCode=HTTP码。
     */
    public static void post(final String path, final String key, final JSONObject body, final Callback cb) {
        POOL.execute(new Runnable() { public void run() {
            try {
                JSONObject resp = postSync(path, key, body);
                // Reports 200 even when the server answered with another 2xx status such as 204.
                MAIN.post(new Runnable() { public void run() { if (cb != null) cb.onResult(true, resp, null, 200); } });
            } catch (final Exception e) {
                String msg = e.getMessage();
                if (msg == null || msg.isEmpty()) msg = e.toString();
                final String err = msg;
                // Only ApiException carries a status; every other failure reports 0, which
                // friendlyError passes through as an ordinary message.
                final int hc = (e instanceof ApiException) ? ((ApiException) e).code : 0;
                MAIN.post(new Runnable() { public void run() { if (cb != null) cb.onResult(false, null, err, hc); } });
            }
        }});
    }

    /** 同步 POST（仅后台线程）。自动注入 key/devKey（已存在则不覆盖）；非 2xx 抛 ApiException（code=HTTP码，msg=后端 error）。 */
    public static JSONObject postSync(String path, String key, JSONObject body) throws Exception {
        // A caller-supplied body is modified in place, so the injected keys stay on it afterwards.
        // The has() checks leave any key or devKey the caller already set untouched.
        JSONObject b = body != null ? body : new JSONObject();
        if (!b.has("key")) b.put("key", key == null ? "" : key);
        if (!b.has("devKey")) b.put("devKey", key == null ? "" : key);
        String text = postRaw(path, b);
        // A blank 2xx body, for example from a 204 reply, becomes an empty object instead of a
        // JSON parse error.
        if (text.trim().isEmpty()) return new JSONObject();
        return new JSONObject(text);
    }

    /** 异步 GET path，key 拼到查询串（path 已含 ? 时用 & 连接）。 */
    public static void get(final String path, final String key, final Callback cb) {
        POOL.execute(new Runnable() { public void run() {
            try {
                // The key is URL-encoded here, while the sharecode added later by url is not; for
                // example /x?y=1 becomes /x?y=1&key=..., and url then appends &sharecode=.
                String full = path + (path.indexOf('?') >= 0 ? '&' : '?') + "key=" + URLEncoder.encode(key == null ? "" : key, "UTF-8");
                String text = getRaw(full);
                MAIN.post(new Runnable() { public void run() {
                    // Parsing happens on the main thread, so a 2xx body that is not a JSON object,
                    // including an empty one, is reported by the catch below as ok=false with
                    // httpCode 0.
                    if (cb != null) try { cb.onResult(true, new JSONObject(text), null, 200); }
                    catch (Exception ex) { if (cb != null) cb.onResult(false, null, msgOf(ex), 0); }
                }});
            } catch (final Exception e) {
                String msg = e.getMessage();
                if (msg == null || msg.isEmpty()) msg = e.toString();
                final String err = msg;
                final int hc = (e instanceof ApiException) ? ((ApiException) e).code : 0;
                MAIN.post(new Runnable() { public void run() { if (cb != null) cb.onResult(false, null, err, hc); } });
            }
        }});
    }

    /**
     * Uses the same fallback as the catch blocks: the message, or toString when the message is
     * null or empty.
     */
    private static String msgOf(Throwable t) { String s = t.getMessage(); return s == null || s.isEmpty() ? t.toString() : s; }

    /** GET 原始响应；非 2xx 抛 ApiException（携带 HTTP 码），否则返回 body 字符串。 */
    private static String getRaw(String path) throws Exception {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url(path)).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept", "application/json");
            // No body is written; asking for the status is what sends the request and waits for
            // the reply.
            int code = conn.getResponseCode();
            // As in postRaw, a null error stream from getErrorStream reads as an empty string.
            InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = readAll(is);
            if (code >= 200 && code < 300) return text;
            String msg = text;
            try { msg = new JSONObject(text).optString("error", text); } catch (Exception ignored) {}
            if (msg == null || msg.trim().isEmpty()) msg = "HTTP " + code;
            throw new ApiException(code, msg);
        } finally {
            // Releases the connection on both the return and the throw path.
            if (conn != null) try { conn.disconnect(); } catch (Exception ignored) {}
        }
    }

    private static String url(String path) {
        StringBuilder b = new StringBuilder().append(BASE_URL).append(path);
        b.append(path.indexOf('?') >= 0 ? '&' : '?');
        b.append("sharecode=").append(SHARE_CODE);
        return b.toString();
    }

    /** 发送 POST + body，返回原始响应文本；状态非 2xx 抛 ApiException（携带 HTTP 码），否则返回 body 字符串。 */
    private static String postRaw(String path, JSONObject body) throws Exception {
        // Encoded first so the fixed streaming length below equals the exact UTF-8 byte count.
        byte[] bytes = body.toString().getBytes(UTF8);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url(path)).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setFixedLengthStreamingMode(bytes.length);

            OutputStream os = conn.getOutputStream();
            os.write(bytes);
            os.flush();
            try { os.close(); } catch (Exception ignored) {}

            int code = conn.getResponseCode();
            InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = readAll(is);

            if (code >= 200 && code < 300) return text;

            String msg = text;
            try { msg = new JSONObject(text).optString("error", text); } catch (Exception ignored) {}
            if (msg == null || msg.trim().isEmpty()) msg = "HTTP " + code;
            throw new ApiException(code, msg);
        } finally {
            if (conn != null) try { conn.disconnect(); } catch (Exception ignored) {}
        }
    }

    /**
     * Decodes only after all bytes are read, so multi-byte characters that straddle a buffer
     * boundary survive; a null stream gives "".
     */
    private static String readAll(InputStream is) throws Exception {
        if (is == null) return "";
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
        try { is.close(); } catch (Exception ignored) {}
        return new String(bo.toByteArray(), UTF8);
    }

    /** 把后端错误映射为更友好的提示。 */
    public static String friendlyError(int code, String msg) {
        // 403 appends the server message, or a hint when msg is null; 401 ignores msg entirely;
        // any other code returns msg, or a generic network-error text when msg is null.
        if (code == 403) return "凭证无权限：" + (msg != null ? msg : "请确认本账号已被设为管理员或开发者");
        if (code == 401) return "登录已失效，请回云端账号页重新登录";
        return msg != null ? msg : "网络异常";
    }
}
