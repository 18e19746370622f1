/*
 * Wraps a remote IPTV backend's JSON-over-HTTP endpoints for an Android app. Each public
 * asynchronous method starts its own named worker thread, builds a query string or JSON body,
 * calls getJson or postJson, maps the reply onto the plain holder classes, and delivers the
 * outcome through cb on the main looper. url appends the fixed share code to every request path.
 * Read calls use GET; add, delete, toggle and import use POST with an admin key sent both as a
 * header and as a key query parameter. proxyM3u8 and livePlayUrl only build strings and make no
 * network call. Nothing is shared across calls except the constant base, share code and
 * main-thread Handler.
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
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * IPTV VOD 原生客户端（HTTP+JSON）— 连接后台 /api/iptv/*。
 * 所有网络在后台线程，回调经主线程。附带读写后台（新增/删除/启停/批量导入）。
 */
public final class IptvApi {

  /* ───── 回调 ───── */
  public interface CB<T> { void on(boolean ok, T data, String err); }

  /* ───── 数据类 ───── */
  public static final class Source {
    /**
     * Every field starts non-null, so UI code can read a Source without null checks; sources()
     * overwrites each one from the reply or falls back to these same defaults.
     */
    public String id = "", name = "", base = "", verdict = "", detail = "", addedAt = "";
    /**
     * This default equals the fallback sources() uses when an item has no group, so a parsed and a
     * fresh Source agree.
     */
    public String group = "自定义源";        // 分组字段
    public String protocol = "maccms";     // 协议字段
    /**
     * enabled defaults to true, and sources() uses true when the JSON omits it; total stays 0 when
     * the backend sends no count.
     */
    public boolean enabled = true, builtin = false; public long total = 0;
  }
  public static final class Caps { public String notice = "", protocol = ""; }
  /**
   * page is set from the reply, falling back to the pg the caller asked for; pagecount falls back
   * to 1, so a reply with no paging fields reads as a single page.
   */
  public static final class SearchPage {
    public String sourceName = "", wd = "", notice = ""; public boolean special = false;
    public int page = 1, pagecount = 1; public long total = 0;
    public List<Vod> items = new ArrayList<>();
  }
  /**
   * search() fills the list fields and lineSummary but leaves lines empty, while detail() fills
   * lines with episodes and leaves type, remarks, time and lineSummary empty.
   */
  public static final class Vod {
    public String id = "", name = "", type = "", remarks = "", time = "", cover = "", desc = "";
    public List<Line> lines = new ArrayList<>();
    public String lineSummary = ""; // "默认(6集) / 高清(4集)"
  }
  public static final class Line { public String name = ""; public List<Ep> episodes = new ArrayList<>(); }
  public static final class Ep { public String name = "", url = ""; }

  private static final String BASE = "https://iptv-backend.example";
  private static final String SHARE = "SHARE_CODE_PLACEHOLDER";
  /**
   * Bound to the main looper, so every callback runs on the UI thread whichever worker thread
   * finished the request.
   */
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  private IptvApi() {}

  /**
   * Chooses '&' when the path already carries a query and '?' otherwise: "/api/iptv/caps" becomes
   * BASE + "/api/iptv/caps?sharecode=" + SHARE, while "/api/iptv/search?id=a" becomes
   * "...search?id=a&sharecode=" + SHARE.
   */
  private static String url(String path) {
    return BASE + path + (path.indexOf('?') >= 0 ? '&' : '?') + "sharecode=" + SHARE;
  }

  /**
   * A null input is encoded as an empty string, and any encoding exception also yields "", so
   * callers never get null; URLEncoder uses form encoding, so a space becomes '+'.
   */
  private static String enc(String s) {
    try { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); } catch (Exception e) { return ""; }
  }

  /**
   * Drains the stream in 8 KB chunks, closes it and decodes the bytes as UTF-8; a null stream,
   * which getErrorStream can return when there is no error body, yields "".
   */
  private static String readAll(InputStream in) throws Exception {
    if (in == null) return "";
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    byte[] b = new byte[8192]; int n;
    while ((n = in.read(b)) > 0) bo.write(b, 0, n);
    try { in.close(); } catch (Exception ignore) {}
    return new String(bo.toByteArray(), StandardCharsets.UTF_8);
  }

  /** GET /api/... → JSONObject；4xx/5xx 也尽量解析体内 error，timeout 8s conn/30s read */
  private static JSONObject getJson(String path) throws Exception {
    String u = url(path);
    HttpURLConnection c = null;
    try {
      c = (HttpURLConnection) new URL(u).openConnection();
      c.setRequestMethod("GET");
      c.setConnectTimeout(8000);
      c.setReadTimeout(30000);
      c.setUseCaches(false);
      c.setRequestProperty("Accept", "application/json");
      c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) IxveRix");
      // getResponseCode sends the request; for codes of 400 and up the error stream is read, so
      // the backend's JSON error body is still parsed.
      int code = c.getResponseCode();
      InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
      String body = readAll(is);
      // An empty body is parsed as "{}" so callers always get an object; a non-JSON body throws,
      // and the caller's catch turns that into a failed callback carrying the exception message.
      JSONObject o = new JSONObject(body.isEmpty() ? "{}" : body);
      // Guarantees an error text for HTTP failures: a 502 with an empty body yields {"error":"HTTP
      // 502"}, while an error field sent by the backend is kept as is.
      if (code >= 400 && !o.has("error")) o.put("error", "HTTP " + code);
      return o;
    } finally {
      // Runs on success and on exception alike, so the connection is released whether parsing
      // succeeded or not.
      if (c != null) try { c.disconnect(); } catch (Exception ignore) {}
    }
  }

  /** POST JSON body；加 x-admin-key 头 + ?key=；连接/超时：conn 8s / read 40s */
  private static JSONObject postJson(String path, JSONObject body, String adminKey) throws Exception {
    String u = url(path);
    // Appended after url(), so the key always follows '&': "/api/iptv/admin/add" becomes
    // "...add?sharecode=" + SHARE + "&key=" + encoded key; a null or empty key adds nothing.
    if (adminKey != null && !adminKey.isEmpty()) u += "&key=" + enc(adminKey);
    HttpURLConnection c = null;
    try {
      c = (HttpURLConnection) new URL(u).openConnection();
      c.setRequestMethod("POST");
      c.setConnectTimeout(8000);
      c.setReadTimeout(40000);
      c.setUseCaches(false);
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      c.setRequestProperty("x-admin-key", adminKey == null ? "" : adminKey);
      byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
      OutputStream os = c.getOutputStream();
      // The body must be fully written and closed before getResponseCode below, which completes
      // the exchange.
      os.write(payload); os.flush(); os.close();
      int code = c.getResponseCode();
      InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
      String resp = readAll(is);
      JSONObject o = new JSONObject(resp.isEmpty() ? "{}" : resp);
      if (code >= 400 && !o.has("error")) o.put("error", "HTTP " + code);
      return o;
    } finally {
      if (c != null) try { c.disconnect(); } catch (Exception ignore) {}
    }
  }

  /**
   * A null callback is simply dropped. The unchecked cast lets one helper serve every CB type, so
   * each caller must pass data matching its T. Any Throwable thrown by the callback is swallowed
   * inside the posted Runnable.
   */
  private static void cb(final CB<?> cb, final boolean ok, final Object data, final String err) {
    if (cb == null) return;
    MAIN.post(new Runnable() { @SuppressWarnings("unchecked")
         public void run() { try { ((CB<Object>) cb).on(ok, data, err); } catch (Throwable ig) {} } });
  }

  /**
   * Returns "" when the reply has no error field, so a failed callback can carry an empty message.
   */
  private static String errOf(JSONObject o) {
    if (o == null) return "空响应";
    String e = o.optString("error", "");
    return e.isEmpty() ? "" : e;
  }

  /* ───── 公开只读 ───── */

  public static void caps(final CB<Caps> cb) {
    // No "ok" check here: any parsed reply, including an HTTP error body, counts as success, and
    // missing fields stay "".
    new Thread(new Runnable() { public void run() {
      try {
        JSONObject o = getJson("/api/iptv/caps");
        Caps r = new Caps();
        r.notice = o.optString("notice", "");
        r.protocol = o.optString("protocol", "");
        cb(cb, true, r, "");
      } catch (Exception e) { cb(cb, false, null, e.getMessage()); }
    }}, "iptv-caps").start();
  }

  public static void sources(final CB<List<Source>> cb) {
    new Thread(new Runnable() { public void run() {
      try {
        JSONObject o = getJson("/api/iptv/sources");
        List<Source> list = new ArrayList<>();
        JSONArray arr = o.optJSONArray("items");
        // A reply without "items" gives an empty list reported as success; entries that are not
        // objects are skipped.
        if (arr != null) for (int i = 0; i < arr.length(); i++) {
          JSONObject s = arr.optJSONObject(i); if (s == null) continue;
          Source x = new Source();
          x.id = s.optString("id", "");
          x.name = s.optString("name", "");
          x.base = s.optString("base", "");
          x.verdict = s.optString("verdict", "");
          x.detail = s.optString("detail", "");
          x.enabled = s.optBoolean("enabled", true);
          x.total = s.optLong("total", 0);
          x.group = s.optString("group", "自定义源");
          x.protocol = s.optString("protocol", "maccms");
          x.builtin = s.optBoolean("builtin", false);
          try { x.addedAt = s.optString("addedAt", ""); } catch (Throwable ign) {}
          list.add(x);
        }
        cb(cb, true, list, "");
      } catch (Exception e) { cb(cb, false, null, e.getMessage()); }
    }}, "iptv-src").start();
  }

  public static void search(final String id, final String wd, final int pg, final CB<SearchPage> cb) {
    new Thread(new Runnable() { public void run() {
      try {
        // id and wd are URL-encoded, while pg is inserted as a plain integer.
        JSONObject o = getJson("/api/iptv/search?id=" + enc(id) + "&wd=" + enc(wd) + "&pg=" + pg);
        // When ok is false or absent, the error text comes from errOf and may be "".
        if (!o.optBoolean("ok", false)) { cb(cb, false, null, errOf(o)); return; }
        SearchPage p = new SearchPage();
        p.sourceName = o.optString("sourceName", "");
        p.wd = o.optString("wd", wd);
        p.notice = o.optString("notice", "");
        p.special = o.optBoolean("special", false);
        p.page = o.optInt("page", pg);
        p.pagecount = o.optInt("pagecount", 1);
        p.total = o.optLong("total", 0);
        JSONArray arr = o.optJSONArray("items");
        if (arr != null) for (int i = 0; i < arr.length(); i++) {
          JSONObject it = arr.optJSONObject(i); if (it == null) continue;
          Vod v = new Vod();
          v.id = it.optString("id", "");
          v.name = it.optString("name", "");
          v.type = it.optString("type", "");
          v.remarks = it.optString("remarks", "");
          v.time = it.optString("time", "");
          v.cover = it.optString("cover", "");
          v.desc = it.optString("desc", "");
          JSONArray pl = it.optJSONArray("playLines");
          StringBuilder sb = new StringBuilder();
          // The separator is added only before the second and later lines, and a missing count
          // prints as 0, e.g. a line named "A" with no count gives "A(0集)".
          if (pl != null) for (int k = 0; k < pl.length(); k++) {
            JSONObject L = pl.optJSONObject(k); if (L == null) continue;
            if (sb.length() > 0) sb.append(" / ");
            sb.append(L.optString("name", "")).append("(").append(L.optInt("count", 0)).append("集)");
          }
          v.lineSummary = sb.toString();
          p.items.add(v);
        }
        cb(cb, true, p, "");
      } catch (Exception e) { cb(cb, false, null, e.getMessage()); }
    }}, "iptv-search").start();
  }

  public static void detail(final String id, final String vid, final CB<Vod> cb) {
    new Thread(new Runnable() { public void run() {
      try {
        JSONObject o = getJson("/api/iptv/detail?id=" + enc(id) + "&vid=" + enc(vid));
        if (!o.optBoolean("ok", false)) { cb(cb, false, null, errOf(o)); return; }
        Vod v = new Vod();
        // Falls back to the requested vid when the reply has no id.
        v.id = o.optString("id", vid);
        v.name = o.optString("name", "");
        v.cover = o.optString("cover", "");
        v.desc = o.optString("desc", "");
        JSONArray arr = o.optJSONArray("lines");
        // Lines and their episodes are read in reply order; non-object entries at either level are
        // skipped, so a Line may end up with no episodes.
        if (arr != null) for (int i = 0; i < arr.length(); i++) {
          JSONObject L = arr.optJSONObject(i); if (L == null) continue;
          Line line = new Line();
          line.name = L.optString("name", "");
          JSONArray eps = L.optJSONArray("episodes");
          if (eps != null) for (int j = 0; j < eps.length(); j++) {
            JSONObject e = eps.optJSONObject(j); if (e == null) continue;
            Ep ep = new Ep();
            ep.name = e.optString("name", "");
            ep.url = e.optString("url", "");
            line.episodes.add(ep);
          }
          v.lines.add(line);
        }
        cb(cb, true, v, "");
      } catch (Exception e) { cb(cb, false, null, e.getMessage()); }
    }}, "iptv-detail").start();
  }

  public static void play(final String u, final CB<String> cb) {
    new Thread(new Runnable() { public void run() {
      try {
        JSONObject o = getJson("/api/iptv/play?u=" + enc(u));
        if (!o.optBoolean("ok", false)) { cb(cb, false, null, errOf(o)); return; }
        // ok true with no m3u8 field still reports success with an empty string.
        cb(cb, true, o.optString("m3u8", ""), "");
      } catch (Exception e) { cb(cb, false, null, e.getMessage()); }
    }}, "iptv-play").start();
  }

  /** 同步：组装 m3u8 代理 URL */
  public static String proxyM3u8(String m3u8Url) {
    // The path has no query of its own, so "?u=" starts the query and the share code is added
    // last; with no I/O, this can be called on the main thread.
    return BASE + "/api/iptv/m3u8?u=" + enc(m3u8Url) + "&sharecode=" + SHARE;
  }

  public static final class LiveChannel {
    public String name = "", url = "", group = "", playlist = "";
  }

  public static void liveChannels(final CB<List<LiveChannel>> cb) {
    new Thread(new Runnable() { public void run() {
      try {
        JSONObject o = getJson("/api/iptv/live/channels");
        List<LiveChannel> list = new ArrayList<>();
        JSONArray arr = o.optJSONArray("channels");
        if (arr != null) for (int i = 0; i < arr.length(); i++) {
          JSONObject c = arr.optJSONObject(i); if (c == null) continue;
          LiveChannel ch = new LiveChannel();
          ch.name = c.optString("name", "");
          ch.url = c.optString("url", "");
          ch.group = c.optString("group", "");
          ch.playlist = c.optString("playlist", "");
          // Channels with an empty url are dropped, so the list can be shorter than the JSON
          // array.
          if (!ch.url.isEmpty()) list.add(ch);
        }
        // Success follows the reply's ok flag, but the parsed list is delivered even when ok is
        // false, together with errOf's text.
        cb(cb, o.optBoolean("ok", false), list, errOf(o));
      } catch (Exception e) { cb(cb, false, null, e.getMessage()); }
    }}, "iptv-live-list").start();
  }

  /** 同步：组装直播代理播放 URL */
  public static String livePlayUrl(String remoteUrl) {
    // Same layout as proxyM3u8, but for the live play path; it is also synchronous.
    return BASE + "/api/iptv/live/play?u=" + enc(remoteUrl) + "&sharecode=" + SHARE;
  }

  /* ───── 读写后台 ───── */

  /** POST /admin/add {name,base} → 回调返回 "verdict：detail" 字符串 */
  public static void addSource(final String name, final String base, final String adminKey, final CB<String> cb) {
    new Thread(new Runnable() { public void run() {
      try {
        JSONObject b = new JSONObject();
        // Null name or base is sent as an empty string rather than left out.
        b.put("name", name == null ? "" : name);
        b.put("base", base == null ? "" : base);
        JSONObject o = postJson("/api/iptv/admin/add", b, adminKey);
        // Falls back to a fixed failure text when the backend sent no error message.
        if (!o.optBoolean("ok", false)) { cb(cb, false, null, errOf(o).isEmpty() ? "添加失败" : errOf(o)); return; }
        JSONObject v = o.optJSONObject("verify");
        String verdict = v == null ? "" : v.optString("verdict", "");
        String detail = v == null ? "" : v.optString("detail", "");
        // Joins verdict and detail with a full-width colon; a reply with no verify object yields
        // just "：".
        cb(cb, true, verdict + "：" + detail, "");
      } catch (Exception e) { cb(cb, false, null, e.getMessage()); }
    }}, "iptv-add").start();
  }

  public static void delSource(final String id, final String adminKey, final CB<Void> cb) {
    new Thread(new Runnable() { public void run() {
      try {
        JSONObject b = new JSONObject();
        b.put("id", id);
        JSONObject o = postJson("/api/iptv/admin/del", b, adminKey);
        // ok and the error text are passed straight through; data is always null.
        cb(cb, o.optBoolean("ok", false), null, errOf(o));
      } catch (Exception e) { cb(cb, false, null, e.getMessage()); }
    }}, "iptv-del").start();
  }

  /** POST /admin/del {id, enabled} 启停开关 */
  public static void toggleSource(final String id, final boolean enabled, final String adminKey, final CB<Void> cb) {
    new Thread(new Runnable() { public void run() {
      try {
        JSONObject b = new JSONObject();
        b.put("id", id);
        // The body carries both id and enabled; the reply is handled exactly as in delSource.
        b.put("enabled", enabled);
        JSONObject o = postJson("/api/iptv/admin/del", b, adminKey);
        cb(cb, o.optBoolean("ok", false), null, errOf(o));
      } catch (Exception e) { cb(cb, false, null, e.getMessage()); }
    }}, "iptv-toggle").start();
  }

  /** POST /admin/import {lines:[...]} — text 按行拆分，trim，跳过空 */
  public static void importSources(final String text, final String adminKey, final CB<String> cb) {
    new Thread(new Runnable() { public void run() {
      try {
        JSONObject b = new JSONObject();
        JSONArray lines = new JSONArray();
        // Splits on LF or CRLF, trims each piece and skips blanks: "a\r\n\r\n  b " gives
        // ["a","b"].
        String[] parts = (text == null ? "" : text).split("\\r?\\n");
        for (String p : parts) { String t = p.trim(); if (!t.isEmpty()) lines.put(t); }
        b.put("lines", lines);
        JSONObject o = postJson("/api/iptv/admin/import", b, adminKey);
        if (!o.optBoolean("ok", false)) { cb(cb, false, null, errOf(o)); return; }
        JSONObject c = o.optJSONObject("counts");
        // The counts object is sent back as its JSON text; with no counts and 5 sources the result
        // is "已导入；当前源数：5".
        String s = c == null ? "已导入" : c.toString();
        cb(cb, true, s + "；当前源数：" + o.optInt("sources", 0), "");
      } catch (Exception e) { cb(cb, false, null, e.getMessage()); }
    }}, "iptv-import").start();
  }
}
