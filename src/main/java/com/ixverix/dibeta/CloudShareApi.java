/*
 * Uploads files to a sharing server, lists, renames and deletes shares, and caches the account's
 * share limits in SharedPreferences. Every public network call except refreshLimitsSync runs on a
 * two-thread pool. Results go through ok or fail, which post to a main-thread Handler, so Callback
 * and Progress always run on the UI thread. upload picks one of three paths: files whose name or
 * mime looks like text or markup are gzipped to a temp file and posted whole by uploadGz; other
 * files of 8 MiB or more go through uploadChunked (init, then one request per chunk, then
 * complete); everything else is posted whole by uploadEncoded. Chunked sessions are kept in the
 * static RESUME map, keyed by a file fingerprint, so a failed upload of the same unchanged file
 * can resume within the same process.
 */
package com.ixverix.dibeta;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 云分享 API 客户端。
 * 全部用 HttpURLConnection + ExecutorService，回调通过主线程投递。
 */
public final class CloudShareApi {

    /** 服务端地址。 */
    public static final String BASE_URL = "https://cloudshare.example";
    /** 分享口令：随每次请求自动携带（写入 sharecode=）。 */
    public static final String SHARE_CODE = "YOUR_SHARE_CODE";
    /** 前端分享展示页。 */
    public static final String WEB_SHARE_URL = BASE_URL + "/share?sharecode=" + SHARE_CODE;

    /** 客户端单文件体积上限（2GB）。 */
    public static final long MAX_FILE_BYTES = 2147483648L; // 2GB

    /**
     * Name of the SharedPreferences file for the limits cache. refreshLimits and refreshLimitsSync
     * write it, and the limitsSay*, limitsRole, accountUploadLimitMB, freeMaxBytes and freeDaily
     * getters read it.
     */
    private static final String LIMITS_PREF = "ymdc_share_limits_v1";
    private static final int CONNECT_TIMEOUT_MS = 10000;
    /**
     * Applies to uploads, chunk posts, list, rename and delete; the two limits requests set their
     * own 15-second read timeout instead.
     */
    private static final int READ_TIMEOUT_MS = 60000;
    /**
     * The comparison in uploadEncoded is >=, so a non-gzipped file of exactly 8,388,608 bytes is
     * chunked and one byte less is posted whole.
     */
    private static final long CHUNK_THRESHOLD = 8388608L;  // 8MB 起用分片
    /**
     * Only a proposal sent to init; the chunk size the server returns in its init reply is the one
     * used to slice the file.
     */
    private static final int CHUNK_SIZE = 4194304;         // 4MB
    /**
     * Counts retries after the first try, so postChunk makes up to 4 attempts per chunk.
     */
    private static final int CHUNK_RETRY = 3;

    /**
     * Fingerprint to server uploadId. It is set right after a successful init and removed only
     * after complete succeeds, so any failure in between leaves the id for the next attempt. Being
     * a static in-memory map, it does not survive a process restart.
     */
    private static final ConcurrentHashMap<String, String> RESUME = new ConcurrentHashMap<>();
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * With two threads, at most two requests run at once and the rest queue; limit refreshes share
     * this pool with uploads, so a long chunked upload holds one thread for its whole duration.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(2);
    /**
     * Every callback and progress update is posted through this Handler, so listeners run on the
     * main thread whatever thread did the work.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** WAF 敏感文件：按扩展名或 MIME 判定。 */
    private static boolean isWafSensitive(String name, String mime) {
        // Null name or mime becomes an empty string, which matches none of the checks below.
        // Lowercasing with Locale.US avoids locale-specific case rules such as the Turkish dotless
        // i.
        String n = name == null ? "" : name.toLowerCase(Locale.US);
        String m = mime == null ? "" : mime.toLowerCase(Locale.US);
        // Matching is by suffix of the lowercased name, so "INDEX.HTML" matches but
        // "data.json.bak" does not.
        String[] exts = new String[]{".html",".htm",".xhtml",".shtml",".xml",".svg",".xsd",".xsl",".js",".mjs",".css",".json",".vue",".jsp",".asp",".php"};
        for (String e : exts) if (n.endsWith(e)) return true;
        if (m.startsWith("text/")) return true;
        return m.equals("application/javascript") || m.equals("application/xml")
            || m.equals("application/xhtml+xml") || m.equals("image/svg+xml")
            || m.equals("application/json") || m.equals("application/x-javascript");
    }

    /** 主线程回调。 */
    public interface Callback<T> {
        /**
         * On success ok is true, data is set and error is null; on failure ok is false, data is
         * null and error holds the message built in fail.
         */
        void onResult(boolean ok, T data, String error);
    }

    /** 上传进度（主线程）。 */
    public interface Progress {
        /**
         * Percent values come from bytes or chunks sent (0 to 100), plus a fixed 96 or 97 posted
         * after all data has been sent and while the server reply is awaited.
         */
        void onProgress(int percent);
    }

    private CloudShareApi() {}

    /** 拼完整接口 URL（带 sharecode）。 */
    private static String url(String path) {
        // Picks '?' or '&' depending on whether the path already has a query. For example,
        // "/api/share/list?cid=a" becomes BASE_URL + "/api/share/list?cid=a&sharecode=" +
        // SHARE_CODE. The code is appended as is here, while the limits requests URL-encode it.
        return BASE_URL + path + (path.indexOf('?') >= 0 ? '&' : '?') + "sharecode=" + SHARE_CODE;
    }

    /** gzip 到临时文件。 */
    private static File gzipForUpload(File f) {
        File gz = null;
        FileOutputStream fos = null;
        GZIPOutputStream out = null;
        FileInputStream in = null;
        try {
            // The temp file goes in java.io.tmpdir; on success the caller owns it, and uploadGz
            // deletes it in its finally block.
            gz = File.createTempFile("ymwaf_", ".gz", new File(System.getProperty("java.io.tmpdir")));
            fos = new FileOutputStream(gz);
            out = new GZIPOutputStream(fos);
            in = new FileInputStream(f);
            byte[] buf = new byte[32 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            // finish() writes the last compressed block and the gzip trailer; only then is the
            // temp file length final, which upload checks before using the file.
            in.close(); out.finish(); out.close();
            return gz;
        } catch (Throwable t) {
            // Any failure closes whatever was opened and deletes the partial temp file. The null
            // return makes upload fall back to uploadEncoded with the original file.
            if (in != null) try { in.close(); } catch (Throwable ignored) {}
            if (out != null) try { out.close(); } catch (Throwable ignored) {}
            if (fos != null) try { fos.close(); } catch (Throwable ignored) {}
            if (gz != null) try { gz.delete(); } catch (Throwable ignored) {}
            return null; // gzip 失败则退回整传
        }
    }

    /** 完整分享链接。 */
    private static String fullUrl(String link) {
        // A null or empty link gives "", so fullUrl stays empty instead of becoming the bare
        // BASE_URL.
        if (link == null || link.isEmpty()) return "";
        // A relative link gets BASE_URL prefixed (for example "/s/abc" becomes BASE_URL +
        // "/s/abc"), then the result goes through ShareLinkDoctor.repair. The case-sensitive
        // "http" prefix also matches "https".
        return ShareLinkDoctor.repair(link.startsWith("http") ? link : (BASE_URL + link));
    }

    /** 交由 ShareLinkDoctor 修复链接。 */
    public static String ensureComplete(String link) {
        // Unlike fullUrl, this adds no BASE_URL prefix and does not special-case null or empty
        // input.
        return ShareLinkDoctor.repair(link);
    }

    /** 异步拉取分享限额并落 SharedPreferences。GET /api/share/limits。 */
    public static void refreshLimits(final Context context) {
        // A null context makes this a no-op. No callback exists, so callers learn the result only
        // by reading the cached getters later.
        if (context == null) return;
        POOL.execute(() -> {
            HttpURLConnection conn = null;
            try {
                // This request builds its own URL, with an encoded sharecode, rather than going
                // through url().
                conn = (HttpURLConnection) new URL(BASE_URL + "/api/share/limits?sharecode="
                        + URLEncoder.encode(SHARE_CODE, "UTF-8")).openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                conn.setReadTimeout(15000);
                // 携带云会话 token
                try {
                    // Sends the account token as x-share-token only when it is non-empty. Any
                    // error while reading it is swallowed, and the request goes out without the
                    // header.
                    String tok = new CloudAccountStore(context).getToken();
                    if (tok != null && !tok.isEmpty()) conn.setRequestProperty("x-share-token", tok);
                } catch (Throwable ignored) {}
                // Any status other than 200, or a body without ok:true, returns without writing,
                // so the getters keep earlier values or their defaults.
                if (conn.getResponseCode() != 200) return;
                JSONObject o = new JSONObject(readAll(conn.getInputStream()));
                if (!o.optBoolean("ok", false)) return;
                // If the free-tier fields are missing, the defaults are 104,857,600 bytes (100
                // MiB) and 20 uploads; the effective values fall back to those free values.
                long fmax = o.optLong("freeUserShareBytes", 100L * 1024 * 1024);
                int fday = o.optInt("freeUserDailyUploads", 20);
                long effMax = o.optLong("effectiveShareBytes", fmax);
                int effDaily = o.optInt("effectiveDailyUploads", fday);
                boolean unlimited = o.optBoolean("unlimited", false);
                boolean staff = o.optBoolean("staff", false);
                // Patron is true if either the patron flag is set or role equals "patron";
                // limitsSayPatron reads it back with the same either-or rule.
                boolean patron = o.optBoolean("patron", false) || "patron".equals(o.optString("role", ""));
                String roleStr = o.optString("role", "");
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so getters called right after this see the new values.
                context.getApplicationContext().getSharedPreferences(LIMITS_PREF, Context.MODE_PRIVATE)
                        .edit()
                        .putLong("share_bytes", effMax)
                        .putInt("daily", effDaily)
                        .putBoolean("unlimited", unlimited)
                        .putBoolean("staff", staff)
                        .putBoolean("patron", patron)
                        .putString("role", roleStr)
                        .putLong("effective_share_mb", o.optLong("effectiveShareMB", effMax / (1024 * 1024)))
                        .putLong("global_share_mb", fmax / (1024 * 1024))
                        .apply();
            } catch (Throwable ignored) {
                // 限额拉取失败: 沿用上次缓存/默认
            } finally {
                if (conn != null) conn.disconnect();
            }
        });
    }
    /** 同步拉限额并落缓存（阻塞，调用方须在工作线程）。 */
    public static void refreshLimitsSync(final Context context) {
        // Same request, parsing and cache keys as refreshLimits, but run on the caller's thread
        // and blocking for up to the connect and read timeouts. On Android's main thread, the
        // network call throws NetworkOnMainThreadException, which the catch below swallows
        // silently.
        if (context == null) return;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(BASE_URL + "/api/share/limits?sharecode="
                    + URLEncoder.encode(SHARE_CODE, "UTF-8")).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(15000);
            try {
                String tok = new CloudAccountStore(context).getToken();
                if (tok != null && !tok.isEmpty()) conn.setRequestProperty("x-share-token", tok);
            } catch (Throwable ignored) {}
            // Non-200 or ok:false leaves the cache untouched, exactly as in the async version.
            if (conn.getResponseCode() != 200) return;
            JSONObject o = new JSONObject(readAll(conn.getInputStream()));
            if (!o.optBoolean("ok", false)) return;
            long fmax = o.optLong("freeUserShareBytes", 100L * 1024 * 1024);
            int fday = o.optInt("freeUserDailyUploads", 20);
            long effMax = o.optLong("effectiveShareBytes", fmax);
            int effDaily = o.optInt("effectiveDailyUploads", fday);
            boolean unlimited = o.optBoolean("unlimited", false);
            boolean staff = o.optBoolean("staff", false);
            boolean patron = o.optBoolean("patron", false) || "patron".equals(o.optString("role", ""));
            String roleStr = o.optString("role", "");
            context.getApplicationContext().getSharedPreferences(LIMITS_PREF, Context.MODE_PRIVATE)
                    .edit()
                    .putLong("share_bytes", effMax)
                    .putInt("daily", effDaily)
                    .putBoolean("unlimited", unlimited)
                    .putBoolean("staff", staff)
                    .putBoolean("patron", patron)
                    .putString("role", roleStr)
                    .putLong("effective_share_mb", o.optLong("effectiveShareMB", effMax / (1024 * 1024)))
                    .putLong("global_share_mb", fmax / (1024 * 1024))
                    .apply();
        } catch (Throwable ignored) {
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** 是否无上限。 */
    public static boolean limitsSayUnlimited(final Context ctx) {
        // Each cached getter returns its default when the context is null or preferences cannot be
        // read, and also before any successful refresh has written the key.
        if (ctx == null) return false;
        try {
            return ctx.getApplicationContext().getSharedPreferences(LIMITS_PREF, Context.MODE_PRIVATE)
                    .getBoolean("unlimited", false);
        } catch (Throwable t) { return false; }
    }
    /** 是否官方身份。 */
    public static boolean limitsSayStaff(final Context ctx) {
        if (ctx == null) return false;
        try {
            return ctx.getApplicationContext().getSharedPreferences(LIMITS_PREF, Context.MODE_PRIVATE)
                    .getBoolean("staff", false);
        } catch (Throwable t) { return false; }
    }
    /** 是否赞助身份（patron 标志或 role=patron）。 */
    public static boolean limitsSayPatron(final Context ctx) {
        if (ctx == null) return false;
        try {
            SharedPreferences p = ctx.getApplicationContext().getSharedPreferences(LIMITS_PREF, Context.MODE_PRIVATE);
            // Either key on its own is enough to report patron status, matching how the refresh
            // methods decide the stored flag.
            return p.getBoolean("patron", false) || "patron".equals(p.getString("role", ""));
        } catch (Throwable t) { return false; }
    }
    /** 缓存的角色标签，没有则为 ""。 */
    public static String limitsRole(final Context ctx) {
        if (ctx == null) return "";
        try {
            return ctx.getApplicationContext().getSharedPreferences(LIMITS_PREF, Context.MODE_PRIVATE).getString("role", "");
        } catch (Throwable t) { return ""; }
    }
    /** 账号绑定的上传大小上限(MB)；0=用云端默认。 */
    public static long accountUploadLimitMB(final Context ctx) {
        if (ctx == null) return 0;
        try {
            SharedPreferences p = ctx.getApplicationContext().getSharedPreferences(LIMITS_PREF, Context.MODE_PRIVATE);
            // Both values are in MiB, written together by the refresh methods; eff reads as 0
            // until a refresh has succeeded.
            long eff = p.getLong("effective_share_mb", 0);
            long glb = p.getLong("global_share_mb", 100);
            // Returns the account value only when it is strictly larger: eff 500 and glb 100 gives
            // 500, eff 100 and glb 100 gives 0, and before any refresh eff 0 gives 0.
            return eff > glb ? eff : 0; // 仅当账号上限高于云端默认才返回
        } catch (Throwable t) { return 0; }
    }
    /** 缓存的单文件上限（默认 100MB）。 */

    public static long freeMaxBytes(final Context ctx) {
        // Returns the effective per-file limit in bytes (effectiveShareBytes), not the free-tier
        // value; the default 104,857,600 is 100 MiB.
        if (ctx == null) return 104857600L;
        try {
            return ctx.getApplicationContext().getSharedPreferences(LIMITS_PREF, Context.MODE_PRIVATE)
                    .getLong("share_bytes", 104857600L);
        } catch (Throwable t) { return 104857600L; }
    }

    /** 每日上传数缓存（默认 20）。 */
    public static int freeDaily(final Context ctx) {
        // Returns the effective daily upload count stored by the refresh methods, defaulting to
        // 20.
        if (ctx == null) return 20;
        try {
            return ctx.getApplicationContext().getSharedPreferences(LIMITS_PREF, Context.MODE_PRIVATE)
                    .getInt("daily", 20);
        } catch (Throwable t) { return 20; }
    }

    /**
     * Reads the whole stream into memory and decodes it as UTF-8. A null stream, such as
     * getErrorStream with no error body, gives "". The stream is closed after reading.
     */
    private static String readAll(InputStream in) throws Exception {
        if (in == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        try { in.close(); } catch (Exception ignored) {}
        return new String(out.toByteArray(), UTF8);
    }

    /**
     * The null check runs on the main thread when the post executes, so a null callback is allowed
     * and simply drops the result.
     */
    private static <T> void ok(final Callback<T> cb, final T data) {
        MAIN.post(() -> {
            if (cb != null) cb.onResult(true, data, null);
        });
    }

    private static <T> void fail(final Callback<T> cb, final Exception e) {
        // The message is the exception's message if present, else its toString (class name), and a
        // fixed text only when the exception itself is null.
        final String msg = e == null ? "未知错误" : (e.getMessage() == null ? e.toString() : e.getMessage());
        MAIN.post(() -> {
            if (cb != null) cb.onResult(false, null, msg);
        });
    }

    /**
     * Turns a server error body into readable text: for JSON with an "error" field, {"error":"too
     * big"} gives "too big"; for non-JSON bodies, or JSON without that field, the raw body is
     * returned.
     */
    private static String errFrom(String body) {
        try {
            JSONObject o = new JSONObject(body);
            return o.optString("error", body);
        } catch (Exception ignored) {
            return body;
        }
    }

    /** 上传文件：文件名（URL UTF-8 编码）、mime、days、clientId 随请求头发送。 */
    public static void upload(File file, String name, int days, String clientId, String mime,
                              Progress progress, Callback<ShareLink> cb) {
        // Convenience overload with no token and no admin key; see the full variant for how the
        // upload path is chosen.
        upload(file, name, days, clientId, mime, null, progress, cb);
    }

    /** 带 token 的变体。 */
    public static void upload(File file, String name, int days, String clientId, String mime,
                              String token, Progress progress, Callback<ShareLink> cb) {
        // Passes a null adminKey, so the X-Share-AdminKey header or init field stays empty.
        upload(file, name, days, clientId, mime, token, null, progress, cb);
    }

    /** 完整变体（带 token 与 adminKey）。 */
    public static void upload(File file, String name, int days, String clientId, String mime,
                              String token, String adminKey, Progress progress, Callback<ShareLink> cb) {
        // WAF 敏感文件先 gzip 压缩再整包上传
        if (file != null && file.isFile() && isWafSensitive(name, mime)) {
            // The gzip path is chosen from the caller-supplied name and mime, not from the file's
            // own name, and before any size check, so such files never go through chunking.
            File gz = gzipForUpload(file);
            // A temp file is used only if it exists and is non-empty; otherwise control falls
            // through to uploadEncoded, which may still chunk by size.
            if (gz != null && gz.exists() && gz.length() > 0) {
                uploadGz(gz, file, name, days, clientId, mime, token, adminKey, progress, cb);
                return;
            }
            // gzip 失败→退回普通上传
        }
        uploadEncoded(file, name, days, clientId, mime, token, adminKey, progress, cb);
    }

    /** 上传 gzip 临时文件，完成后删除临时文件。 */
    private static void uploadGz(final File gz, final File origin, final String name, int days,
                                final String clientId, final String mime, final String token, final String adminKey,
                                final Progress progress, final Callback<ShareLink> cb) {
        // The shared name falls back to the original file's name, not the random temp file name.
        final String fname = (name == null || name.isEmpty()) ? origin.getName() : name;
        POOL.execute(() -> {
            HttpURLConnection conn = null;
            FileInputStream in = null;
            try {
                int d = days;
                // Only 0, 3, 7, 30 and 365 days pass through; any other value, for example 14,
                // becomes 7.
                if (d != 0 && d != 3 && d != 7 && d != 30 && d != 365) d = 7;
                // Content length and progress both count compressed bytes, not the size of the
                // original file.
                final long total = gz.length();
                URL u = new URL(url("/api/share/upload"));
                conn = (HttpURLConnection) u.openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                conn.setReadTimeout(READ_TIMEOUT_MS);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                // Fixed-length streaming sends the body without buffering it in memory; the bytes
                // written must equal total exactly, or HttpURLConnection throws.
                conn.setFixedLengthStreamingMode(total);
                conn.setRequestProperty("Content-Type", "application/gzip");
                // URLEncoder form-encodes the name so non-ASCII text fits in a header; spaces
                // become '+', whereas uploadChunked rewrites them to %20.
                conn.setRequestProperty("X-Share-Name", URLEncoder.encode(fname, "UTF-8"));
                // X-Share-Mime carries the caller's mime; the compression is signalled only by
                // Content-Type application/gzip and X-Share-Encoding.
                conn.setRequestProperty("X-Share-Mime", mime == null || mime.isEmpty() ? "application/octet-stream" : mime);
                conn.setRequestProperty("X-Share-Encoding", "gzip");
                conn.setRequestProperty("X-Share-Days", String.valueOf(d));
                conn.setRequestProperty("X-Share-Client", clientId == null ? "" : clientId);
                if (token != null && !token.isEmpty()) conn.setRequestProperty("X-Share-Token", token);
                if (adminKey != null && !adminKey.isEmpty()) conn.setRequestProperty("X-Share-AdminKey", adminKey);
                OutputStream out = conn.getOutputStream();
                in = new FileInputStream(gz);
                byte[] buf = new byte[64 * 1024];
                long sent = 0;
                int lastPct = -1;
                int n;
                // A 64 KiB buffer is streamed until read returns -1; each chunk is written
                // straight to the connection.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    sent += n;
                    // Multiplying as long avoids int overflow on large byte counts; for example,
                    // 65,536 of 200,000 bytes gives 32. A post is made only when the integer
                    // percent changes, so there are at most 101 posts.
                    int pct = (int) (sent * 100L / total);
                    if (pct != lastPct) {
                        lastPct = pct;
                        if (progress != null) { final int fp = pct; MAIN.post(() -> progress.onProgress(fp)); }
                    }
                }
                in.close(); out.flush(); try { out.close(); } catch (Exception ignored) {}
                // Posted after the body is fully written and before getResponseCode blocks waiting
                // for the server.
                if (progress != null) MAIN.post(() -> progress.onProgress(96));
                int code = conn.getResponseCode();
                // Status 400 and above reads the error stream; anything else reads the normal
                // stream, and non-2xx codes then fail the check below.
                String body = readAll(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
                // Non-2xx becomes an exception whose message is "HTTP <code>：" plus the server
                // error text; the catch below hands it to fail.
                if (code < 200 || code >= 300) throw new RuntimeException("HTTP " + code + "：" + errFrom(body));
                JSONObject o = new JSONObject(body);
                ShareLink sl = new ShareLink();
                sl.token = o.optString("token", "");
                sl.link = o.optString("link", "");
                sl.name = o.optString("name", "");
                sl.size = o.optLong("size", 0);
                sl.mime = o.optString("mime", "");
                // If the reply has no days field, the normalized d is reported, not the value the
                // caller passed.
                sl.days = o.optInt("days", d);
                sl.createdAt = o.optLong("createdAt", 0);
                sl.expiresAt = o.optLong("expiresAt", 0);
                sl.delToken = o.optString("delToken", "");
                // Built by the same mapping that parseLink performs for the chunked path.
                sl.fullUrl = fullUrl(sl.link);
                ok(cb, sl);
            } catch (Exception e) {
                fail(cb, e);
            } finally {
                if (conn != null) try { conn.disconnect(); } catch (Exception ignored) {}
                if (in != null) try { in.close(); } catch (Exception ignored) {}
                // The temp gzip file is deleted whether the upload succeeded or failed, since it
                // was created only for this request.
                try { gz.delete(); } catch (Throwable ignored) {} // 删临时 gz
            }
        });
    }

    /** 普通上传。≥8MB 自动走分片。 */
    private static void uploadEncoded(final File file, final String name, final int days, final String clientId,
                              final String mime, final String token, final String adminKey,
                              final Progress progress,
                              final Callback<ShareLink> cb) {
        // ≥8MB 走分片上传（可续传）
        if (file != null && file.isFile() && file.length() >= CHUNK_THRESHOLD) {
            // Only existing regular files of at least CHUNK_THRESHOLD bytes are chunked; null or
            // missing files fall into the task below, which reports the error through the
            // callback.
            uploadChunked(file, name, days, clientId, mime, token, adminKey, progress, cb);
            return;
        }
        POOL.execute(() -> {
            HttpURLConnection conn = null;
            FileInputStream in = null;
            try {
                // Missing, non-regular and zero-length files are rejected before any connection
                // opens; the message reaches the caller through fail on the main thread.
                if (file == null || !file.exists() || !file.isFile() || file.length() <= 0) {
                    throw new RuntimeException("文件不存在或为空");
                }
                // MAX_FILE_BYTES is 2,147,483,648 bytes; a file of exactly that size passes,
                // because the test is strictly greater.
                if (file.length() > MAX_FILE_BYTES) {
                    throw new RuntimeException("文件超过服务端允许的最大体积，请联系管理员调整");
                }
                int d = days;
                // Same day normalization as the other upload paths: anything outside 0, 3, 7, 30
                // and 365 becomes 7.
                if (d != 0 && d != 3 && d != 7 && d != 30 && d != 365) d = 7;

                final long total = file.length();
                URL u = new URL(url("/api/share/upload"));
                conn = (HttpURLConnection) u.openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                conn.setReadTimeout(READ_TIMEOUT_MS);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                // Content length is the raw file size, because this path sends the file
                // unmodified.
                conn.setFixedLengthStreamingMode(total);
                conn.setRequestProperty("Content-Type", "application/octet-stream");

                // Falls back to the file's own name when the caller gives none; the result is
                // form-encoded into the header.
                String safeName = name == null || name.isEmpty() ? file.getName() : name;
                String encName = URLEncoder.encode(safeName, "UTF-8");
                conn.setRequestProperty("X-Share-Name", encName);
                conn.setRequestProperty("X-Share-Days", String.valueOf(d));
                conn.setRequestProperty("X-Share-Client", clientId == null ? "" : clientId);
                String m = mime == null || mime.isEmpty() ? "application/octet-stream" : mime;
                conn.setRequestProperty("X-Share-Mime", m);
                if (token != null && !token.isEmpty()) conn.setRequestProperty("X-Share-Token", token);
                if (adminKey != null && !adminKey.isEmpty()) conn.setRequestProperty("X-Share-AdminKey", adminKey);

                OutputStream out = conn.getOutputStream();
                in = new FileInputStream(file);
                byte[] buf = new byte[64 * 1024];
                long sent = 0;
                int lastPct = -1;
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    sent += n;
                    // Same integer percent as uploadGz, posted only on change, computed from raw
                    // file bytes here.
                    int pct = (int) (sent * 100L / total);
                    if (pct != lastPct) {
                        lastPct = pct;
                        if (progress != null) {
                            final int fp = pct;
                            MAIN.post(() -> progress.onProgress(fp));
                        }
                    }
                }
                in.close();
                out.flush();
                try { out.close(); } catch (Exception ignored) {}

                if (progress != null) MAIN.post(() -> progress.onProgress(96));

                int code = conn.getResponseCode();
                // Error bodies come from the error stream for 400 and above; errFrom below pulls
                // out the "error" field if the body is JSON.
                String body = readAll(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
                if (code < 200 || code >= 300) {
                    throw new RuntimeException("HTTP " + code + "：" + errFrom(body));
                }

                JSONObject o = new JSONObject(body);
                ShareLink sl = new ShareLink();
                sl.token = o.optString("token", "");
                sl.link = o.optString("link", "");
                sl.name = o.optString("name", "");
                sl.size = o.optLong("size", 0);
                sl.mime = o.optString("mime", "");
                sl.days = o.optInt("days", d);
                sl.createdAt = o.optLong("createdAt", 0);
                sl.expiresAt = o.optLong("expiresAt", 0);
                sl.delToken = o.optString("delToken", "");
                sl.fullUrl = fullUrl(sl.link);
                ok(cb, sl);
            } catch (Exception e) {
                fail(cb, e);
            } finally {
                if (conn != null) try { conn.disconnect(); } catch (Exception ignored) {}
                if (in != null) try { in.close(); } catch (Exception ignored) {}
            }
        });
    }

    // ===== 分片/续传：≥8MB 走分片 =====

    /** 文件指纹（作续传会话 key，同一文件同 size/mtime 复用 uploadId）。 */
    private static String fingerprint(File f) {
        // Path, size and mtime are joined by "|". Editing the file changes its size or
        // modification time and so the key, which keeps an old uploadId from being reused for
        // different content.
        return f.getAbsolutePath() + "|" + f.length() + "|" + f.lastModified();
    }

    /** JSON 小请求（init/complete）。 */
    private static JSONObject postJson(String path, JSONObject body) throws Exception {
        // Used for init and complete. It sends the JSON as UTF-8, returns the parsed reply, and
        // throws instead of calling back, leaving error reporting to uploadChunked.
        HttpURLConnection conn = null;
        try {
            byte[] b = body.toString().getBytes(UTF8);
            URL u = new URL(url(path));
            conn = (HttpURLConnection) u.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // The length is the UTF-8 byte count, not the character count, so names with
            // multi-byte characters still match the streamed body.
            conn.setFixedLengthStreamingMode(b.length);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream os = conn.getOutputStream();
            os.write(b);
            os.flush();
            try { os.close(); } catch (Exception ignored) {}
            int code = conn.getResponseCode();
            String rb = readAll(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
            // The "HTTP <code>：" message format is what uploadChunked searches for "404" when init
            // fails.
            if (code < 200 || code >= 300) throw new RuntimeException("HTTP " + code + "：" + errFrom(rb));
            return new JSONObject(rb);
        } finally {
            if (conn != null) try { conn.disconnect(); } catch (Exception ignored) {}
        }
    }

    /** 上传单分片，最多重试 3 次（线性退避），失败抛最后一次异常。 */
    private static void postChunk(String uploadId, int idx, byte[] data, int len) throws Exception {
        // Holds the most recent failure, rethrown once all attempts are used up.
        Exception last = null;
        // a runs 0 through CHUNK_RETRY inclusive, giving 4 attempts; the same bytes are resent
        // each time under the same uploadId and index.
        for (int a = 0; a <= CHUNK_RETRY; a++) {
            HttpURLConnection conn = null;
            try {
                URL u = new URL(url("/api/share/upload/chunk"));
                conn = (HttpURLConnection) u.openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                conn.setReadTimeout(READ_TIMEOUT_MS);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setFixedLengthStreamingMode(len);
                conn.setRequestProperty("Content-Type", "application/octet-stream");
                conn.setRequestProperty("X-Upload-Id", uploadId);
                conn.setRequestProperty("X-Chunk-Index", String.valueOf(idx));
                OutputStream os = conn.getOutputStream();
                os.write(data, 0, len);
                os.flush();
                try { os.close(); } catch (Exception ignored) {}
                int code = conn.getResponseCode();
                String rb = readAll(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
                if (code < 200 || code >= 300) throw new RuntimeException("HTTP " + code + "：" + errFrom(rb));
                // The first 2xx reply ends the method; the reply body is read but not used.
                return; // 成功
            } catch (Exception e) {
                last = e;
                if (a < CHUNK_RETRY) {
                    // Linear back-off of 300, 600 and 900 ms after the first three failures, with
                    // no sleep after the last one, so up to 1.8 s of waiting per chunk. An
                    // interrupt cuts a sleep short but does not stop the retries.
                    try { Thread.sleep(300L * (a + 1)); } catch (InterruptedException ignored) {}
                }
            } finally {
                if (conn != null) try { conn.disconnect(); } catch (Exception ignored) {}
            }
        }
        throw last == null ? new RuntimeException("分片上传失败") : last;
    }

    /** 从服务端返回的 JSON 构造 ShareLink。 */
    private static ShareLink parseLink(JSONObject o, int d) {
        // Same field mapping as the inline code in uploadGz and uploadEncoded; days falls back to
        // the normalized value d.
        ShareLink sl = new ShareLink();
        sl.token = o.optString("token", "");
        sl.link = o.optString("link", "");
        sl.name = o.optString("name", "");
        sl.size = o.optLong("size", 0);
        sl.mime = o.optString("mime", "");
        sl.days = o.optInt("days", d);
        sl.createdAt = o.optLong("createdAt", 0);
        sl.expiresAt = o.optLong("expiresAt", 0);
        sl.delToken = o.optString("delToken", "");
        sl.fullUrl = fullUrl(sl.link);
        return sl;
    }

    /** 分片上传（≥8MB）：init 复用/新建会话 → 串行上传缺失分片 → complete 合成。
     *  失败保留会话供续传。 */
    private static void uploadChunked(final File file, final String name, final int days, final String clientId,
                                      final String mime, final String token, final String adminKey,
                                      final Progress progress, final Callback<ShareLink> cb) {
        // The whole session (init, all chunks, complete) runs on one pool thread, so it blocks
        // that thread until the last chunk and complete finish.
        POOL.execute(() -> {
            try {
                if (file == null || !file.exists() || !file.isFile() || file.length() <= 0) {
                    throw new RuntimeException("文件不存在或为空");
                }
                if (file.length() > MAX_FILE_BYTES) {
                    throw new RuntimeException("文件超过服务端允许的最大体积，请联系管理员调整");
                }
                int d = days;
                if (d != 0 && d != 3 && d != 7 && d != 30 && d != 365) d = 7;
                final long total = file.length();
                // Ceiling division: 20,971,520 bytes with 4 MiB chunks gives 5, and one byte more
                // gives 6.
                int chunks = (int) ((total + CHUNK_SIZE - 1) / CHUNK_SIZE);
                String fkey = fingerprint(file);
                // Non-null only if an earlier attempt on the same unchanged file got past init in
                // this process.
                String uploadId = RESUME.get(fkey);

                JSONObject initBody = new JSONObject();
                // The name is form-encoded and then '+' is replaced by "%20", so "my file.mp4"
                // becomes "my%20file.mp4"; a literal '+' in the name was already encoded as "%2B"
                // and is left as is.
                initBody.put("name", URLEncoder.encode(name == null || name.isEmpty() ? file.getName() : name, "UTF-8").replace("+", "%20"));
                initBody.put("days", d);
                initBody.put("mime", mime == null || mime.isEmpty() ? "application/octet-stream" : mime);
                initBody.put("clientId", clientId == null ? "" : clientId);
                // In this path the token and admin key travel in the JSON body, whereas the
                // whole-file uploads send them as headers.
                initBody.put("token", token == null ? "" : token);
                initBody.put("adminKey", adminKey == null ? "" : adminKey);
                initBody.put("size", total);
                initBody.put("chunkSize", CHUNK_SIZE);
                initBody.put("chunks", chunks);
                // uploadId is sent only when resuming, so the server can reuse the session and
                // report which chunks it already holds.
                if (uploadId != null && !uploadId.isEmpty()) initBody.put("uploadId", uploadId);
                JSONObject si;
                try {
                    // The init reply must carry uploadId and may carry chunkSize, chunks and
                    // received.
                    si = postJson("/api/share/upload/init", initBody);
                } catch (Exception ie) {
                    // A null message is treated as empty, so such failures are rethrown unchanged.
                    String im = ie.getMessage() == null ? "" : ie.getMessage();
                    // 服务端没有分片接口时给出明确提示
                    if (!im.contains("404") && !im.contains("接口不存在")) throw ie;
                    // Reached only when the init error message contains "404" or the server's
                    // not-found text; it replaces the raw HTTP error with an upgrade hint.
                    throw new RuntimeException("服务端尚未升级分片上传，请联系管理员更新后重试");
                }
                // Whatever id the server returns replaces the one sent, so the server can start a
                // fresh session even when asked to resume.
                uploadId = si.optString("uploadId", "");
                if (uploadId.isEmpty()) throw new RuntimeException("服务端未返回上传会话编号");
                // 分片大小与片数以服务端返回为准
                int eff = si.optInt("chunkSize", CHUNK_SIZE);
                chunks = si.optInt("chunks", chunks);
                // Recorded before any chunk is sent, so a failure at any later step leaves the
                // session resumable.
                RESUME.put(fkey, uploadId);

                HashSet<Integer> have = new HashSet<>();
                JSONArray rec = si.optJSONArray("received");
                // received lists chunk indexes the server already holds; they are skipped in the
                // loop and counted as done for progress.
                if (rec != null) for (int i = 0; i < rec.length(); i++) have.add(rec.optInt(i, -1));
                int doneC = have.size();
                if (progress != null) {
                    // For example, 2 of 5 chunks already received gives 40. Math.max keeps a zero
                    // chunk count from dividing by zero.
                    final int fp0 = (int) (doneC * 100L / Math.max(1, chunks));
                    MAIN.post(() -> progress.onProgress(fp0));
                }

                // Opened read-only for random access, so each chunk can be read at its own offset
                // and skipped chunks cost nothing.
                RandomAccessFile raf = new RandomAccessFile(file, "r");
                try {
                    // A single buffer of eff bytes is reused for every chunk; postChunk sends only
                    // the first len bytes of it.
                    byte[] buf = new byte[eff];
                    for (int i = 0; i < chunks; i++) {
                        if (have.contains(i)) continue; // 已收分片跳过（续传）
                        // Computed as long, because chunk 600 × 4,194,304 is 2,516,582,400, which
                        // exceeds Integer.MAX_VALUE.
                        long off = (long) i * eff;
                        // The last chunk is short: for a 20,971,521-byte file, chunk 5 starts at
                        // 20,971,520 and wants 1 byte.
                        int want = (int) Math.min(eff, total - off);
                        raf.seek(off);
                        int read = 0;
                        // RandomAccessFile.read may return fewer bytes than asked, so reading
                        // loops until want is filled. If end of file comes first, for example
                        // because the file shrank, the shorter chunk is sent as read.
                        while (read < want) {
                            int r = raf.read(buf, read, want - read);
                            if (r < 0) break;
                            read += r;
                        }
                        // Chunks go one at a time in index order. A chunk that still fails after
                        // its retries throws out of the loop, leaving the rest unsent and the
                        // session in RESUME.
                        postChunk(uploadId, i, buf, read);
                        // Counts toward progress only after the server accepted the chunk, so the
                        // percent never gets ahead of confirmed data.
                        doneC++;
                        if (progress != null) {
                            final int fp = (int) (doneC * 100L / Math.max(1, chunks));
                            MAIN.post(() -> progress.onProgress(fp));
                        }
                    }
                } finally {
                    try { raf.close(); } catch (Exception ignored) {}
                }

                // Posted before complete, while the server assembles the chunks.
                if (progress != null) MAIN.post(() -> progress.onProgress(97));
                JSONObject done = postJson("/api/share/upload/complete", new JSONObject().put("uploadId", uploadId));
                // The session is forgotten only after complete succeeds; if complete fails, the
                // next upload of the same file sends the uploadId again.
                RESUME.remove(fkey);
                ShareLink sl = parseLink(done, d);
                ok(cb, sl);
            } catch (Exception e) {
                // A null message counts as empty, so it never matches a connection-drop marker and
                // the original exception is passed on.
                final String emsg = e.getMessage() == null ? "" : e.getMessage();
                // 连接被断开：已上传分片保留在会话中，提示稍后续传
                boolean connectionDropped = emsg.contains("Broken pipe") || emsg.contains("EPIPE")
                        || emsg.contains("Connection reset") || emsg.contains("recvfrom failed");
                // Drops are spotted by substrings of the exception message. In both branches
                // RESUME keeps the session; only the text shown to the user differs.
                if (connectionDropped) {
                    fail(cb, new RuntimeException("网络中断，已上传的分片已保留；请稍后重新点上传即可从断点续传，不用从头开始"));
                } else {
                    fail(cb, e);
                }
            }
        });
    }

    /** 我的上传列表（按 clientId 查询）。 */
    public static void list(String clientId, Callback<List<LinkItem>> cb) {
        // Fetches the shares recorded for clientId and delivers them as LinkItem objects through
        // the callback on the main thread.
        POOL.execute(() -> {
            HttpURLConnection conn = null;
            try {
                // A null clientId is sent as an empty cid; url() then appends sharecode with '&'
                // because the path already has a query.
                String q = "?cid=" + URLEncoder.encode(clientId == null ? "" : clientId, "UTF-8");
                URL u = new URL(url("/api/share/list" + q));
                conn = (HttpURLConnection) u.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                conn.setReadTimeout(READ_TIMEOUT_MS);
                conn.setUseCaches(false);
                conn.setRequestProperty("Accept", "application/json");

                int code = conn.getResponseCode();
                // The body is read from the error stream for 400 and above, so errFrom can pull
                // out the server's message.
                String body = readAll(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
                if (code < 200 || code >= 300) {
                    throw new RuntimeException("HTTP " + code + "：" + errFrom(body));
                }

                JSONObject o = new JSONObject(body);
                // A missing items array gives an empty list, not an error.
                JSONArray arr = o.optJSONArray("items");
                List<LinkItem> out = new ArrayList<>();
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject it = arr.optJSONObject(i);
                        // Non-object entries in the array are skipped instead of failing the whole
                        // list.
                        if (it == null) continue;
                        LinkItem li = new LinkItem();
                        li.token = it.optString("token", "");
                        li.name = it.optString("name", "");
                        li.size = it.optLong("size", 0);
                        li.mime = it.optString("mime", "");
                        li.days = it.optInt("days", 0);
                        li.createdAt = it.optLong("createdAt", 0);
                        li.expiresAt = it.optLong("expiresAt", 0);
                        li.remainMs = it.optLong("remainMs", 0);
                        li.downloads = it.optInt("downloads", 0);
                        li.delToken = it.optString("delToken", "");
                        // The share URL is built from "/s/" plus the token, not from a link field,
                        // and then repaired through fullUrl.
                        li.fullUrl = fullUrl("/s/" + li.token);
                        out.add(li);
                    }
                }
                ok(cb, out);
            } catch (Exception e) {
                fail(cb, e);
            } finally {
                if (conn != null) try { conn.disconnect(); } catch (Exception ignored) {}
            }
        });
    }

    /** 重命名分享。 */
    public static void rename(String token, String clientId, String delToken, String newName,
                              Callback<String> cb) {
        // Renames a share through a JSON POST and returns the name the server confirms.
        POOL.execute(() -> {
            HttpURLConnection conn = null;
            try {
                JSONObject body = new JSONObject();
                // token is put without a null guard; org.json's put removes the key when the value
                // is null, so a null token is simply left out of the body.
                body.put("token", token);
                body.put("clientId", clientId == null ? "" : clientId);
                body.put("delToken", delToken == null ? "" : delToken);
                body.put("name", newName == null ? "" : newName);
                byte[] data = body.toString().getBytes(UTF8);

                URL u = new URL(url("/api/share/rename"));
                conn = (HttpURLConnection) u.openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                conn.setReadTimeout(READ_TIMEOUT_MS);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setFixedLengthStreamingMode(data.length);

                OutputStream out = conn.getOutputStream();
                out.write(data);
                out.flush();
                try { out.close(); } catch (Exception ignored) {}

                int code = conn.getResponseCode();
                String resp = readAll(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
                if (code < 200 || code >= 300) {
                    throw new RuntimeException("HTTP " + code + "：" + errFrom(resp));
                }
                JSONObject o = new JSONObject(resp);
                // Delivers the name the server reports, falling back to the requested newName when
                // the reply has none.
                ok(cb, o.optString("name", newName));
            } catch (Exception e) {
                fail(cb, e);
            } finally {
                if (conn != null) try { conn.disconnect(); } catch (Exception ignored) {}
            }
        });
    }

    /** 删除单条。 */
    public static void delete(String token, String clientId, String delToken, Callback<Boolean> cb) {
        // Deletes a share through a JSON POST with the same token, clientId and delToken fields as
        // rename.
        POOL.execute(() -> {
            HttpURLConnection conn = null;
            try {
                JSONObject body = new JSONObject();
                body.put("token", token);
                body.put("clientId", clientId == null ? "" : clientId);
                body.put("delToken", delToken == null ? "" : delToken);
                byte[] data = body.toString().getBytes(UTF8);

                URL u = new URL(url("/api/share/delete"));
                conn = (HttpURLConnection) u.openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                conn.setReadTimeout(READ_TIMEOUT_MS);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setFixedLengthStreamingMode(data.length);

                OutputStream out = conn.getOutputStream();
                out.write(data);
                out.flush();
                try { out.close(); } catch (Exception ignored) {}

                int code = conn.getResponseCode();
                String resp = readAll(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
                if (code < 200 || code >= 300) {
                    throw new RuntimeException("HTTP " + code + "：" + errFrom(resp));
                }
                // The reply body is read but not parsed; any 2xx status counts as a successful
                // delete.
                ok(cb, Boolean.TRUE);
            } catch (Exception e) {
                fail(cb, e);
            } finally {
                if (conn != null) try { conn.disconnect(); } catch (Exception ignored) {}
            }
        });
    }

    // ===== 数据模型 =====

    public static final class ShareLink {
        /**
         * Filled from an upload reply. String fields start as "" and optString also gives "" when
         * a key is absent, so none of them is null after parsing.
         */
        public String token = "";
        public String link = "";
        public String name = "";
        public long size;
        public String mime = "";
        public String delToken = "";
        /**
         * The day count the server reports, falling back to the normalized value sent with the
         * upload.
         */
        public int days;
        /**
         * createdAt and expiresAt are copied from the server reply as is, and are 0 when absent.
         */
        public long createdAt;
        public long expiresAt;
        public String fullUrl = "";       // 完整分享链接
    }

    /**
     * One entry of the list reply. Unlike ShareLink it has remainMs and downloads but no link
     * field; fullUrl is built from the token.
     */
    public static final class LinkItem {
        public String token = "";
        public String name = "";
        public long size;
        public String mime = "";
        public String delToken = "";      // 删除凭证
        public int days;
        public long createdAt;
        public long expiresAt;
        /**
         * remainMs and downloads come straight from the list reply, and are 0 when absent.
         */
        public long remainMs;
        public int downloads;
        public String fullUrl = "";       // 完整分享链接
    }
}
