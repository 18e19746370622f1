/*
 * Wraps a small JSON HTTP API for karaoke search, author listings, single-link parsing, playback
 * diagnosis and capability lookup. Each public method builds a query path, runs the request on a
 * shared three-thread pool, and reports back through Cb on the Android main thread via done or
 * doneErr. getJson fetches and parses each response. Replies without "ok": true become errors,
 * except in caps, which hands over the raw object. parseTrack and parsePage turn response objects
 * into the plain Track and Page holders, using empty strings, zero and false for missing keys.
 */
package com.ixverix.dibeta;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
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

/**
 * Karaoke 资源库接口：请求 /api/karaoke/*（search/author/parse/diagnose/caps），
 * 每个请求附带 sharecode，结果在主线程回调。
 */
public final class KaraokeApi {

    private static final String BASE = "https://karaoke-api.example";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * At most three requests run at once; further calls wait in the pool's queue.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(3);
    /**
     * Bound to the main looper, so posted callbacks run on the UI thread whichever pool thread
     * finished the request.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private KaraokeApi() {}

    /** 主线程回调。 */
    public interface Cb<T> { void on(boolean ok, T data, String error); }

    /** 一段可试听/下载的资源。 */
    public static final class Track {
        public String id = "", title = "", author = "", platform = "", platformLabel = "";
        public String cover = "", duration = "", description = "", tags = "";
        public String pageUrl = "", previewUrl = "", downloadUrl = "", parseInput = "";
        public String sourceLabel = "", url = "", desc = "";
        public long play, favorites, pubdate;
        public boolean isEntry = false, canPreview = false, canDownload = false, compliant = false;
        public String bvid = "";
    }

    /** 搜索/作者页分页结果。 */
    public static final class Page {
        public String keyword = "", platform = "", sort = "";
        public int page, numResults, numPages;
        public boolean hasMore = false, degraded = false;
        public String note = "", compliance = "", liveSource = "";
        public List<Track> items = new ArrayList<>();
        public List<Track> entries = new ArrayList<>();
    }

    /** 单视频解析结果。 */
    public static final class Work {
        public String input = "", shareId = "", link = "", title = "", author = "";
        public String cover = "", audioUrl = "", downloadUrl = "", officialEntry = "";
        public String note = "", compliance = "";
        public boolean canDownload = false, degraded = false, viaOpenApi = false;
    }

    /** 诊断结果。 */
    public static final class Diagnose {
        public String bvid = "", winner = "", title = "", author = "", note = "";
        public List<DiagRow> rows = new ArrayList<>();
    }
    public static final class DiagRow {
        public String id = "", label = "", note = "";
        public int http, ttfbMs;
        public boolean ok = false;
    }

    private static String url(String p) {
        // Appends the sharecode parameter with '&' when the path already has a query, else with
        // '?'. So "/api/karaoke/caps" gets "?sharecode=…", while
        // "/api/karaoke/author?name=x&page=1" gets "&sharecode=…".
        return BASE + p + (p.indexOf('?') >= 0 ? '&' : '?') + "sharecode=SHARECODE_PLACEHOLDER";
    }

    private static String enc(String s) {
        // Null becomes an empty parameter value. Form encoding turns "a b" into "a+b". The ""
        // fallback is only reached if the charset name is rejected.
        try { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); } catch (Exception e) { return ""; }
    }

    private static String readAll(InputStream in) throws Exception {
        // getErrorStream can return null, and that case reads as an empty body.
        if (in == null) return "";
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // Copies the stream in 4 KB chunks, then decodes the whole body as UTF-8 at once, so
        // multibyte characters split across chunk boundaries stay intact.
        byte[] b = new byte[4096]; int n;
        while ((n = in.read(b)) > 0) bo.write(b, 0, n);
        try { in.close(); } catch (Exception ignored) {}
        return new String(bo.toByteArray(), UTF8);
    }

    /** GET JSON；HTTP >= 400 时读错误流，缺少 error 字段则补上。 */
    private static JSONObject getJson(String path) throws Exception {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url(path)).openConnection();
            c.setRequestMethod("GET");
            // Connecting gives up after 8 s and each read after 30 s without data. Caching is off,
            // so repeated identical queries still reach the server.
            c.setConnectTimeout(8000); c.setReadTimeout(30000); c.setUseCaches(false);
            c.setRequestProperty("Accept", "application/json");
            int code = c.getResponseCode();
            // For error statuses the body is on the error stream; getInputStream would throw there
            // instead.
            String txt = readAll(code >= 400 ? c.getErrorStream() : c.getInputStream());
            // An empty body parses as {}, so a bodiless 502 becomes {"error":"HTTP 502"}; lacking
            // ok, it reaches the callback as "HTTP 502". A non-JSON body throws here, and the
            // caller forwards the exception message.
            JSONObject j = new JSONObject(txt.isEmpty() ? "{}" : txt);
            if (code >= 400 && !j.has("error")) j.put("error", "HTTP " + code);
            return j;
        } finally {
            // Runs after success and after any throw. Failures from disconnect are swallowed so
            // they cannot replace the real result or exception.
            if (c != null) try { c.disconnect(); } catch (Exception ignored) {}
        }
    }

    // ——— JSON 取值 ———
    private static String s(JSONObject j, String k) { return j.optString(k, ""); }
    /**
     * These helpers never return null for missing keys: they yield "", 0 or false.
     */
    private static long l(JSONObject j, String k) { return j.optLong(k, 0L); }
    private static boolean b(JSONObject j, String k) { return j.optBoolean(k, false); }

    /**
     * Copies every known key. previewUrl and downloadUrl are passed through abs so they can be
     * fetched directly.
     */
    private static Track parseTrack(JSONObject o) {
        Track t = new Track();
        t.id = s(o, "id"); t.title = s(o, "title"); t.author = s(o, "author");
        t.platform = s(o, "platform"); t.platformLabel = s(o, "platformLabel");
        t.cover = s(o, "cover"); t.duration = s(o, "duration"); t.description = s(o, "description");
        t.tags = s(o, "tags"); t.pageUrl = s(o, "pageUrl");
        t.previewUrl = abs(s(o, "previewUrl"));
        t.downloadUrl = abs(s(o, "downloadUrl"));
        t.parseInput = s(o, "parseInput");
        t.sourceLabel = s(o, "sourceLabel"); t.url = s(o, "url"); t.desc = s(o, "desc");
        JSONObject sk = o.optJSONObject("sortKeys");
        // Sort keys live in a nested object. If it is absent, play, favorites and pubdate stay 0.
        if (sk != null) { t.play = l(sk, "play"); t.favorites = l(sk, "favorites"); t.pubdate = l(sk, "pubdate"); }
        t.isEntry = b(o, "isEntry"); t.canPreview = b(o, "canPreview");
        t.canDownload = b(o, "canDownload"); t.compliant = b(o, "compliant");
        // keep original relative from server
        String pv = s(o, "previewUrl");
        int i = pv.indexOf("bvid=");
        // Takes the text after the first "bvid=" up to the next '&', so "/p?bvid=BV1x&part=2"
        // yields "BV1x". Without the marker, bvid stays empty.
        if (i >= 0) t.bvid = pv.substring(i + 5).split("&")[0];
        return t;
    }

    /** 相对路径拼接 BASE + sharecode；绝对 URL 直通。 */
    private static String abs(String u) {
        if (u == null || u.isEmpty()) return "";
        // Anything starting with "http" (both http and https) is returned unchanged and gets no
        // sharecode.
        if (u.startsWith("http")) return u;
        // Relative paths follow the same '?'/'&' rule as url(), so "/dl?id=7" becomes BASE +
        // "/dl?id=7&sharecode=…".
        return BASE + u + (u.indexOf('?') >= 0 ? "&" : "?") + "sharecode=SHARECODE_PLACEHOLDER";
    }

    private static Page parsePage(JSONObject j) {
        Page p = new Page();
        p.keyword = s(j, "keyword"); p.platform = s(j, "platform"); p.sort = s(j, "sort");
        // page falls back to 1 when absent; the counts fall back to 0.
        p.page = j.optInt("page", 1); p.numResults = j.optInt("numResults", 0);
        p.numPages = j.optInt("numPages", 0); p.hasMore = b(j, "hasMore");
        p.degraded = b(j, "degraded"); p.note = s(j, "note"); p.compliance = s(j, "compliance");
        p.liveSource = s(j, "liveSource");
        JSONArray items = j.optJSONArray("items");
        // Non-object array elements are skipped rather than failing the whole page. items and
        // entries are parsed the same way into separate lists.
        if (items != null) for (int i = 0; i < items.length(); i++) { JSONObject o = items.optJSONObject(i); if (o != null) p.items.add(parseTrack(o)); }
        JSONArray entries = j.optJSONArray("entries");
        if (entries != null) for (int i = 0; i < entries.length(); i++) { JSONObject o = entries.optJSONObject(i); if (o != null) p.entries.add(parseTrack(o)); }
        return p;
    }

    // ——— 业务方法 ———

    public static void search(final String q, final String platform, final String sort,
                              final int page, final Cb<Page> cb) {
        // All text parameters are encoded. page is an int and is inserted as is.
        final String path = "/api/karaoke/search?q=" + enc(q) + "&platform=" + enc(platform)
                + "&sort=" + enc(sort) + "&page=" + page;
        // Network I/O runs on the pool, and the callback is always delivered on the main thread
        // via done or doneErr.
        POOL.execute(() -> {
            try {
                JSONObject r = getJson(path);
                // Only an explicit "ok": true counts as success. Otherwise the server's error
                // text, or the "HTTP n" text added by getJson, is passed on.
                if (!r.optBoolean("ok", false)) { doneErr(cb, s(r, "error")); return; }
                done(cb, parsePage(r));
            } catch (Exception e) { doneErr(cb, e.getMessage()); }
        });
    }

    /**
     * Same flow as search, against the author listing, and the result has the same Page shape.
     */
    public static void author(String name, int page, Cb<Page> cb) {
        final String path = "/api/karaoke/author?name=" + enc(name) + "&page=" + page;
        POOL.execute(() -> {
            try {
                JSONObject r = getJson(path);
                if (!r.optBoolean("ok", false)) { doneErr(cb, s(r, "error")); return; }
                done(cb, parsePage(r));
            } catch (Exception e) { doneErr(cb, e.getMessage()); }
        });
    }

    public static void parse(String url, String author, Cb<Work> cb) {
        final String path = "/api/karaoke/parse?url=" + enc(url) + "&author=" + enc(author);
        POOL.execute(() -> {
            try {
                JSONObject r = getJson(path);
                if (!r.optBoolean("ok", false)) { doneErr(cb, s(r, "error")); return; }
                Work w = new Work();
                w.input = s(r, "input"); w.shareId = s(r, "shareId"); w.link = s(r, "link");
                w.title = s(r, "title"); w.author = s(r, "author"); w.cover = s(r, "cover");
                w.audioUrl = s(r, "audioUrl");
                // Only downloadUrl goes through abs; audioUrl is kept exactly as the server sent
                // it.
                w.downloadUrl = abs(s(r, "downloadUrl"));
                w.officialEntry = s(r, "officialEntry"); w.note = s(r, "note");
                w.compliance = s(r, "compliance"); w.canDownload = b(r, "canDownload");
                w.degraded = b(r, "degraded"); w.viaOpenApi = b(r, "viaOpenApi");
                done(cb, w);
            } catch (Exception e) { doneErr(cb, e.getMessage()); }
        });
    }

    public static void diagnose(String bvid, Cb<Diagnose> cb) {
        final String path = "/api/karaoke/diagnose?bvid=" + enc(bvid);
        POOL.execute(() -> {
            try {
                JSONObject r = getJson(path);
                if (!r.optBoolean("ok", false)) { doneErr(cb, s(r, "error")); return; }
                Diagnose d = new Diagnose();
                d.bvid = s(r, "bvid"); d.winner = s(r, "winner"); d.title = s(r, "title");
                d.author = s(r, "author"); d.note = s(r, "note");
                JSONArray rows = r.optJSONArray("rows");
                // Rows that are not objects are skipped. Missing http and ttfbMs values read as 0.
                if (rows != null) for (int i = 0; i < rows.length(); i++) {
                    JSONObject o = rows.optJSONObject(i); if (o == null) continue;
                    DiagRow row = new DiagRow();
                    row.id = s(o, "id"); row.label = s(o, "label"); row.note = s(o, "note");
                    row.http = o.optInt("http", 0); row.ttfbMs = o.optInt("ttfbMs", 0);
                    row.ok = b(o, "ok");
                    d.rows.add(row);
                }
                done(cb, d);
            } catch (Exception e) { doneErr(cb, e.getMessage()); }
        });
    }

    public static void caps(Cb<JSONObject> cb) {
        POOL.execute(() -> {
            // No ok check here, so any parsed JSON, even an error object built by getJson, is
            // delivered with ok=true.
            try { done(cb, getJson("/api/karaoke/caps")); }
            catch (Exception e) { doneErr(cb, e.getMessage()); }
        });
    }

    private static <T> void done(final Cb<T> cb, final T data) {
        // Any Throwable from the callback is swallowed rather than propagating out of the posted
        // task on the main looper.
        MAIN.post(() -> { try { cb.on(true, data, null); } catch (Throwable ignored) {} });
    }
    private static <T> void doneErr(final Cb<T> cb, final String err) {
        // A null or empty message is replaced by a fixed default text, so failure callbacks always
        // receive a non-empty error.
        MAIN.post(() -> { try { cb.on(false, null, err == null || err.isEmpty() ? "请求失败" : err); } catch (Throwable ignored) {} });
    }
}
