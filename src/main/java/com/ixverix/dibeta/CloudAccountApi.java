/*
 * Client for the cloud account backend. Each public operation builds a small JSON body and POSTs
 * it through postRaw to BASE_URL plus the path, with url appending the sharecode query. The reply
 * is then parsed into plain mutable result objects, mostly through parseAccount and parseQuota.
 * The *Sync methods block and throw, so they run off the main thread. Each async wrapper hands an
 * Invoker to async, which runs it on a shared two-thread pool and reports success or an error
 * message to the Callback on the main looper. Null string arguments are sent as empty strings, and
 * non-2xx replies become ApiException carrying the HTTP status.
 */
package com.ixverix.dibeta;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 云端「登录账号」API 客户端（极简 HttpURLConnection + org.json，无第三方依赖）。
 *
 * 接口：
 *   POST /api/account/register   { username, password }
 *   POST /api/account/login      { username, password }
 *   POST /api/account/logout     { token }
 *   POST /api/account/me         { token }
 *   POST /api/account/quota      { token, action }   // action 为空时不发送
 *   POST /api/account/backup     { token, payload }
 *   POST /api/account/restore    { token }
 *   POST /api/account/uid        { token, uid }
 *   POST /api/account/recovery/set|question|reset
 *
 * *Sync 方法同步阻塞执行；异步方法在线程池中执行、回主线程回调。
 * 全部带 ?sharecode= 查询串。
 */
public final class CloudAccountApi {

    /**
     * url concatenates this as the sharecode query value on every request without URL-encoding it.
     */
    public static final String SHARE_CODE = "YOUR_SHARE_CODE";
    /**
     * Each endpoint path, which begins with a slash, is appended directly to this prefix with no
     * separator added.
     */
    public static final String BASE_URL = "https://cloud.example";

    /**
     * async calls this on the main thread with either ok=true, data set and a null error, or
     * ok=false, null data and a non-empty message; a null callback is skipped.
     */
    public interface Callback<T> { void onResult(boolean ok, T data, String error); }

    /** HTTP 非 2xx 时抛出，携带后端 HTTP 状态码（供调用方据此区分）。 */
    public static final class ApiException extends Exception {
        /**
         * The status that fell outside 200–299 in postRaw; async drops it and forwards only the
         * message, so callers of the async methods cannot see it.
         */
        public final int code;
        public ApiException(int code, String message) { super(message); this.code = code; }
    }

    /**
     * A connect or read timeout surfaces as an exception from postRaw, which async turns into
     * ok=false with the exception's message.
     */
    private static final int CONNECT_TIMEOUT_MS = 8000;
    private static final int READ_TIMEOUT_MS = 12000;
    private static final java.nio.charset.Charset UTF8 = java.nio.charset.Charset.forName("UTF-8");

    /**
     * Shared by every async call, so at most two requests run at once and later calls queue; two
     * slow requests delay any third one.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(2);
    /**
     * Posting through this handler puts every callback on the main thread, so callbacks may update
     * UI directly.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private CloudAccountApi() {}

    // ======================================================================
    // 数据结构
    // ======================================================================

    /** 额度快照。 */
    public static final class Quota {
        /**
         * Both flags start false, the same fallback parseQuota uses when the field is absent.
         */
        public boolean unlimited;
        public boolean allowed;
        /**
         * The defaults of 40 for dailyLimit and remaining match parseQuota's fallbacks, so a
         * missing quota object and missing fields read the same.
         */
        public int dailyLimit = 40;
        public int used;
        public int remaining = 40;
        public String date = "";
    }

    /** 账号资料。 */
    public static final class Account {
        public String username = "";
        /**
         * Timestamps are copied as longs from the reply and are 0 when absent; their unit depends
         * on the server.
         */
        public long createdAt, lastLoginAt;
        public boolean disabled, unlimited, hasBackup;
        public int dailyLimit = 40;
        public String note = "";
        public long backupAt;
        /**
         * Defaults to "user" both here and in parseAccount, and CloudAccountStore.isStaff treats
         * every value except patron, developer and admin as non-staff.
         */
        public String role = "user";                 // "user" | "patron" | "developer" | "admin"
        public String uid = "";                      // 自定义UID
        /**
         * 0 when the server omits the field, because parseAccount falls back to 0.
         */
        public int uploadLimitMB;                    // 上传总容量上限（MB）
        public boolean hasRecovery;                  // 是否设有密保（安全问题+答案）
        /**
         * Never null after parsing: parseQuota returns a default Quota when the nested object is
         * missing.
         */
        public Quota quota = new Quota();
    }

    /**
     * Reply of recoveryQuestion: the question stored for a username and the account's uid, each
     * empty when the server omits it.
     */
    public static final class RecoveryQuestion {
        public String question = "";
        public String uid = "";
    }

    /** register / login 的返回。 */
    public static final class AuthResult {
        /**
         * Empty rather than null when the reply carries no token, so an empty check is enough
         * before saving a session.
         */
        public String token = "";
        public Account account = new Account();
    }

    /** backup / restore 的返回。 */
    public static final class BackupResult {
        /**
         * backup reads both values from the reply, while restore reads only updatedAt and computes
         * size locally; for example a payload of "中a" gives 3 + 1 = 4 bytes.
         */
        public long updatedAt, size;     // restore 时 size 按 payload 的 UTF-8 字节数计算
        public String payload = "";      // 仅 restore 有
    }

    /** quota 返回：额度 + 账号（含 dailyLimit / note）。 */
    public static final class QuotaResult {
        /**
         * Filled from the top-level quota object, separately from the quota nested inside account.
         */
        public Quota quota = new Quota();
        public Account account = new Account();
    }

    // ======================================================================
    // 异步 API（主线程回调，最常用）
    // ======================================================================

    public static void register(final String username, final String password, Callback<AuthResult> cb) {
        // Every async method follows this pattern: the matching Sync call is wrapped in an Invoker
        // so async can run it on the pool and report on the main thread.
        async(cb, new Invoker<AuthResult>() { public AuthResult call() throws Exception { return registerSync(username, password); } });
    }

    public static void login(final String username, final String password, Callback<AuthResult> cb) {
        async(cb, new Invoker<AuthResult>() { public AuthResult call() throws Exception { return loginSync(username, password); } });
    }

    public static void logout(final String token, Callback<Boolean> cb) {
        // logoutSync returns nothing, so success is reported as Boolean.TRUE; any exception
        // arrives as ok=false instead.
        async(cb, new Invoker<Boolean>() { public Boolean call() throws Exception { logoutSync(token); return Boolean.TRUE; } });
    }

    public static void me(final String token, Callback<Account> cb) {
        async(cb, new Invoker<Account>() { public Account call() throws Exception { return meSync(token); } });
    }

    /** 校验/查询额度；action 非空时一并提交。 */
    public static void quota(final String token, final String action, Callback<QuotaResult> cb) {
        // action is passed through unchanged, and quotaSync decides whether it is sent at all.
        async(cb, new Invoker<QuotaResult>() { public QuotaResult call() throws Exception { return quotaSync(token, action); } });
    }

    public static void backup(final String token, final String payload, Callback<BackupResult> cb) {
        async(cb, new Invoker<BackupResult>() { public BackupResult call() throws Exception { return backupSync(token, payload); } });
    }

    public static void restore(final String token, Callback<BackupResult> cb) {
        async(cb, new Invoker<BackupResult>() { public BackupResult call() throws Exception { return restoreSync(token); } });
    }

    /** 用户自设 UID（持 token）。 */
    public static void setUid(final String token, final String uid, Callback<Account> cb) {
        async(cb, new Invoker<Account>() { public Account call() throws Exception { return setUidSync(token, uid); } });
    }

    // ===== 密保 =====

    public static void setRecovery(final String token, final String question, final String answer, Callback<Boolean> cb) {
        // Built inline rather than through a Sync method, and the callback data is the reply's ok
        // field; a 2xx reply lacking ok=true still gives callback ok=true with data false.
        async(cb, new Invoker<Boolean>() { public Boolean call() throws Exception {
            JSONObject req = new JSONObject();
            req.put("token", token == null ? "" : token);
            req.put("question", question == null ? "" : question);
            req.put("answer", answer == null ? "" : answer);
            JSONObject r = new JSONObject(postRaw("/api/account/recovery/set", req));
            return r.optBoolean("ok", false);
        }});
    }

    /**
     * Sends only a username, not a token, so this works without a session; missing fields come
     * back as empty strings.
     */
    public static void recoveryQuestion(final String username, Callback<RecoveryQuestion> cb) {
        async(cb, new Invoker<RecoveryQuestion>() { public RecoveryQuestion call() throws Exception {
            JSONObject req = new JSONObject();
            req.put("username", username == null ? "" : username);
            JSONObject r = new JSONObject(postRaw("/api/account/recovery/question", req));
            RecoveryQuestion rq = new RecoveryQuestion();
            rq.question = r.optString("question", "");
            rq.uid = r.optString("uid", "");
            return rq;
        }});
    }

    /**
     * Sends the username, the recovery answer and the new password with no token; as in
     * setRecovery, data is the reply's ok field, defaulting to false.
     */
    public static void recoveryReset(final String username, final String answer, final String newPassword, Callback<Boolean> cb) {
        async(cb, new Invoker<Boolean>() { public Boolean call() throws Exception {
            JSONObject req = new JSONObject();
            req.put("username", username == null ? "" : username);
            req.put("answer", answer == null ? "" : answer);
            req.put("newPassword", newPassword == null ? "" : newPassword);
            JSONObject r = new JSONObject(postRaw("/api/account/recovery/reset", req));
            return r.optBoolean("ok", false);
        }});
    }

    // ======================================================================
    // 同步 API（仅在后台线程调用）
    // ======================================================================

    public static AuthResult registerSync(String username, String password) throws Exception {
        // Throws on network failure, on a non-2xx status as ApiException, or on a 2xx body that is
        // not a JSON object, since the JSONObject constructor rejects it.
        JSONObject req = new JSONObject();
        req.put("username", username == null ? "" : username);
        req.put("password", password == null ? "" : password);
        JSONObject resp = new JSONObject(postRaw("/api/account/register", req));
        AuthResult out = new AuthResult();
        out.token = resp.optString("token", "");
        // parseAccount turns a missing account object into a default Account, so out.account is
        // never null.
        out.account = parseAccount(resp.optJSONObject("account"));
        return out;
    }

    /**
     * Same request shape and parsing as registerSync; only the endpoint differs.
     */
    public static AuthResult loginSync(String username, String password) throws Exception {
        JSONObject req = new JSONObject();
        req.put("username", username == null ? "" : username);
        req.put("password", password == null ? "" : password);
        JSONObject resp = new JSONObject(postRaw("/api/account/login", req));
        AuthResult out = new AuthResult();
        out.token = resp.optString("token", "");
        out.account = parseAccount(resp.optJSONObject("account"));
        return out;
    }

    public static void logoutSync(String token) throws Exception {
        JSONObject req = new JSONObject();
        req.put("token", token == null ? "" : token);
        // The reply body is ignored; only a non-2xx status or an I/O failure makes this throw.
        postRaw("/api/account/logout", req);
    }

    public static Account meSync(String token) throws Exception {
        JSONObject req = new JSONObject();
        req.put("token", token == null ? "" : token);
        JSONObject resp = new JSONObject(postRaw("/api/account/me", req));
        // A reply without an account object yields a default Account rather than null.
        return parseAccount(resp.optJSONObject("account"));
    }

    public static QuotaResult quotaSync(String token, String action) throws Exception {
        JSONObject req = new JSONObject();
        req.put("token", token == null ? "" : token);
        // A null or empty action is left out of the request entirely rather than sent as an empty
        // string.
        if (action != null && !action.isEmpty()) req.put("action", action);
        JSONObject resp = new JSONObject(postRaw("/api/account/quota", req));
        QuotaResult out = new QuotaResult();
        // Read from the top-level quota object; the account's own nested quota is parsed
        // separately by parseAccount, and the two may differ.
        out.quota = parseQuota(resp.optJSONObject("quota"));
        out.account = parseAccount(resp.optJSONObject("account"));
        return out;
    }

    public static BackupResult backupSync(String token, String payload) throws Exception {
        JSONObject req = new JSONObject();
        req.put("token", token == null ? "" : token);
        req.put("payload", payload == null ? "" : payload);
        JSONObject resp = new JSONObject(postRaw("/api/account/backup", req));
        BackupResult out = new BackupResult();
        // Both values come from the server and are 0 when absent; payload stays empty for a
        // backup.
        out.updatedAt = resp.optLong("updatedAt", 0);
        out.size = resp.optLong("size", 0);
        return out;
    }

    public static BackupResult restoreSync(String token) throws Exception {
        JSONObject req = new JSONObject();
        req.put("token", token == null ? "" : token);
        JSONObject resp = new JSONObject(postRaw("/api/account/restore", req));
        BackupResult out = new BackupResult();
        out.updatedAt = resp.optLong("updatedAt", 0);
        out.payload = resp.optString("payload", "");
        // size is derived locally here rather than read from the reply, using the UTF-8 byte
        // length of the decoded payload.
        out.size = out.payload.getBytes(UTF8).length;
        return out;
    }

    public static Account setUidSync(String token, String uid) throws Exception {
        JSONObject req = new JSONObject();
        req.put("token", token == null ? "" : token);
        req.put("uid", uid == null ? "" : uid);
        JSONObject resp = new JSONObject(postRaw("/api/account/uid", req));
        // The updated Account comes from the reply, with defaults when the account object is
        // missing.
        return parseAccount(resp.optJSONObject("account"));
    }

    // ======================================================================
    // 内部：线程池调度 + 主线程回调
    // ======================================================================

    private interface Invoker<T> { T call() throws Exception; }

    /**
     * Runs invoker on POOL and posts one callback to the main thread. On failure the message is
     * the exception's message, or its toString when that is null or empty, so err is never empty.
     */
    private static <T> void async(final Callback<T> cb, final Invoker<T> invoker) {
        POOL.execute(new Runnable() {
            public void run() {
                try {
                    final T data = invoker.call();
                    // data is captured in a final local so the posted Runnable can read it once
                    // the main thread runs it.
                    MAIN.post(new Runnable() { public void run() { if (cb != null) cb.onResult(true, data, null); } });
                } catch (final Exception e) {
                    String msg = e.getMessage();
                    // For example, an exception thrown with no message is reported by its class
                    // name through toString.
                    if (msg == null || msg.isEmpty()) msg = e.toString();
                    final String err = msg;
                    MAIN.post(new Runnable() { public void run() { if (cb != null) cb.onResult(false, null, err); } });
                }
            }
        });
    }

    // ======================================================================
    // HTTP
    // ======================================================================

    private static String url(String path) {
        // Picks & when the path already has a query and ? otherwise; for example /api/account/me
        // becomes BASE_URL + /api/account/me?sharecode= followed by SHARE_CODE.
        StringBuilder b = new StringBuilder();
        b.append(BASE_URL).append(path);
        b.append(path.indexOf('?') >= 0 ? '&' : '?');
        b.append("sharecode=").append(SHARE_CODE);
        return b.toString();
    }

    /**
     * Sends body as UTF-8 JSON and returns the raw body text for 2xx. Otherwise it throws
     * ApiException with the server's error field, or else the raw text, or else "HTTP <code>" when
     * both are blank.
     */
    private static String postRaw(String path, JSONObject body) throws Exception {
        // Encoded before connecting so the exact byte count is known for fixed-length streaming.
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
            // Declares the exact body length up front; HttpURLConnection then requires exactly
            // bytes.length bytes to be written.
            conn.setFixedLengthStreamingMode(bytes.length);

            OutputStream os = conn.getOutputStream();
            os.write(bytes);
            os.flush();
            // Closing the stream finishes the request body, and any failure to close is ignored
            // because the response is read next.
            try { os.close(); } catch (Exception ignored) {}

            int code = conn.getResponseCode();
            // For 400 and above the body sits on the error stream. getErrorStream may return null,
            // which readAll turns into an empty string.
            InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = readAll(is);

            // Codes below 200 or from 300 to 399 are read from the normal input stream but still
            // fall through to the exception below.
            if (code >= 200 && code < 300) return text;

            String msg = text;
            // A non-JSON body keeps the raw text as the message, and a JSON body without error
            // falls back to it as well; for example {"error":"bad"} with status 401 throws
            // ApiException(401, "bad").
            try { msg = new JSONObject(text).optString("error", text); } catch (Exception ignored) {}
            // For example, an empty 500 body becomes the message "HTTP 500".
            if (msg == null || msg.trim().isEmpty()) msg = "HTTP " + code;
            throw new ApiException(code, msg);
        } finally {
            // Runs on both the success and the exception path, so the connection is released even
            // when the request throws.
            if (conn != null) { try { conn.disconnect(); } catch (Exception ignored) {} }
        }
    }

    /**
     * Collects raw bytes and decodes them once at the end, so a multi-byte UTF-8 character split
     * across two 4096-byte reads stays intact; a null stream yields an empty string.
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

    // ======================================================================
    // JSON 解析
    // ======================================================================

    private static Quota parseQuota(JSONObject q) {
        // A null object yields the class defaults: limit and remaining 40, used 0, flags false and
        // an empty date. The per-field fallbacks match those defaults.
        Quota out = new Quota();
        if (q == null) return out;
        out.unlimited = q.optBoolean("unlimited", false);
        out.allowed = q.optBoolean("allowed", false);
        out.dailyLimit = q.optInt("dailyLimit", 40);
        out.used = q.optInt("used", 0);
        out.remaining = q.optInt("remaining", 40);
        out.date = q.optString("date", "");
        return out;
    }

    /**
     * Each fallback mirrors Account's initial value, so a missing field and a missing object read
     * the same, and role falls back to "user".
     */
    private static Account parseAccount(JSONObject a) {
        Account out = new Account();
        if (a == null) return out;
        out.username = a.optString("username", "");
        out.createdAt = a.optLong("createdAt", 0);
        out.lastLoginAt = a.optLong("lastLoginAt", 0);
        out.disabled = a.optBoolean("disabled", false);
        out.unlimited = a.optBoolean("unlimited", false);
        out.hasBackup = a.optBoolean("hasBackup", false);
        out.dailyLimit = a.optInt("dailyLimit", 40);
        out.note = a.optString("note", "");
        out.backupAt = a.optLong("backupAt", 0);
        out.role = a.optString("role", "user");
        out.uid = a.optString("uid", "");
        out.uploadLimitMB = a.optInt("uploadLimitMB", 0);
        out.hasRecovery = a.optBoolean("hasRecovery", false);
        // The nested quota goes through parseQuota, so it defaults to a fresh Quota rather than
        // null.
        out.quota = parseQuota(a.optJSONObject("quota"));
        return out;
    }
}
