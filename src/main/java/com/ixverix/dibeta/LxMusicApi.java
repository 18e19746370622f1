/*
 * Loads every enabled music-source script from LxSourceStore into its own LxEngine, then sends
 * searches and play-URL requests to those engines. reload rebuilds the shared loaded and
 * loadErrors lists under the object's lock. A script that fails with a syntax-like message is sent
 * once to a remote transpile service and then retried. search and musicUrl snapshot the loaded
 * list under that lock, do their work on a cached thread pool, wait up to four seconds for each
 * engine callback, and post the outcome to the main looper. Nothing can be searched until reload
 * has run, and shutdown stops the pool.
 */
package com.ixverix.dibeta;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

public class LxMusicApi {
    /**
     * Receives the merged song list and the joined error text, or null when no source failed; it
     * is posted to the main looper, except when no source matches, where it runs on the caller's
     * thread.
     */
    public interface SearchCb { void on(List<Song> songs, String err); }
    /**
     * Receives either a URL with a null error or a null URL with a message, always posted to the
     * main looper.
     */
    public interface StrCb { void on(String url, String err); }

    /**
     * One script that loaded: its store item, the engine that ran it, its declared metadata, and
     * flags derived from the declared actions.
     */
    public static class LoadedSource {
        public LxSourceStore.Item item;
        public LxEngine engine;
        public LxEngine.Meta meta;
        /**
         * Source keys in declaration order; the source filter matches against them and search
         * addresses the first one when no filter is given.
         */
        public final List<String> sources = new ArrayList<>();
        /**
         * Set when any declared source lists the search action, or when the engine reports a
         * request handler.
         */
        public boolean hasSearch;
        public boolean hasMusicUrl;
    }

    private final Context ctx;
    private final LxSourceStore store;
    /**
     * Guarded by this object's monitor; only reload changes it, and other methods read copies.
     */
    private final List<LoadedSource> loaded = new ArrayList<>();
    /**
     * One "name：message" entry for each enabled item that failed, with the message cut to 160
     * characters.
     */
    private final List<String> loadErrors = new ArrayList<>();
    /**
     * Unbounded cached pool that runs searches and URL lookups off the caller's thread.
     */
    private final java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors.newCachedThreadPool();

    /**
     * Keeping the application context instead of the passed one avoids holding on to a short-lived
     * context such as an Activity.
     */
    public LxMusicApi(Context c) { this.ctx = c.getApplicationContext(); this.store = new LxSourceStore(ctx); }

    public LxSourceStore getStore() { return store; }

    /** 把所有启用的本地音源脚本载入引擎 */
    public synchronized void reload() {
        // Clearing first drops any source that was disabled or broke since the last reload.
        loaded.clear();
        loadErrors.clear();
        for (LxSourceStore.Item it : store.list()) {
            if (!it.enabled) continue;
            String script = store.scriptOf(it);
            if (script == null) { loadErrors.add(it.name + "：脚本内容为空"); continue; }
            // 每个音源一个独立引擎实例（互不串改）
            LxEngine eng = new LxEngine();
            LxEngine.Meta meta = null;
            Throwable loadErr = null;
            try {
                // load returns the script's metadata; both a thrown error and a null return count
                // as failure below.
                meta = eng.load(script);
            } catch (Throwable t) {
                loadErr = t;
            }
            // Rhino 报语法类错误时，交给服务器转译后重试一次
            if (meta == null) {
                // The retry depends on a substring match against the error message, e.g. any
                // message containing "syntax error" qualifies; an empty message never does.
                String msg = loadErr == null || loadErr.getMessage() == null ? "" : loadErr.getMessage();
                boolean looksCompat = msg.contains("formal parameter") || msg.contains("syntax error")
                        || msg.contains("before") || msg.contains("property id") || msg.contains("statement");
                if (looksCompat) {
                    try {
                        String fixed = transpileOnServer(script);
                        // A null or empty transpile result keeps the original error and skips the
                        // retry.
                        if (fixed != null && !fixed.isEmpty()) {
                            // A fresh engine means nothing defined by the failed first load is
                            // carried into the retry.
                            eng = new LxEngine();
                            meta = eng.load(fixed);
                            loadErr = null;
                        }
                    } catch (Throwable t2) {
                        loadErr = t2; // 转译或重试失败，记下这次的错误
                    }
                }
            }
            if (meta != null) {
                LoadedSource ls = new LoadedSource();
                ls.item = it; ls.engine = eng; ls.meta = meta;
                for (LxEngine.SourceInfo si : meta.sources) {
                    ls.sources.add(si.key);
                    if (si.actions.contains("search")) ls.hasSearch = true;
                    if (si.actions.contains("musicUrl")) ls.hasMusicUrl = true;
                }
                // A script that installs a request handler without declaring search is still
                // offered to search.
                if (!ls.hasSearch && eng.hasRequestHandler()) ls.hasSearch = true;
                loaded.add(ls);
            } else {
                // Uses the exception message, falls back to toString when the message is empty,
                // and to generic text when no exception was recorded, for example when load
                // returned null.
                String err = loadErr == null ? "加载失败" : (loadErr.getMessage() == null || loadErr.getMessage().isEmpty() ? loadErr.toString() : loadErr.getMessage());
                // A 300-character message keeps only its first 160 characters.
                if (err.length() > 160) err = err.substring(0, 160);
                loadErrors.add(it.name + "：" + err);
            }
        }
    }

    /** 把音源脚本交给转译服务，转成 Rhino 能加载的代码 */
    private static String transpileOnServer(String code) throws Exception {
        // Sends the script in field codeB64 as Base64 of its UTF-8 bytes, without line wrapping,
        // and expects ok, codeB64 or code, and error back.
        org.json.JSONObject body = new org.json.JSONObject();
        body.put("codeB64", android.util.Base64.encodeToString(code.getBytes(java.nio.charset.StandardCharsets.UTF_8), android.util.Base64.NO_WRAP));
        String resp = httpPostJson("https://transpile.example/api/music/transpile?sharecode=SHARE_CODE_PLACEHOLDER", body.toString());
        // A body that is not JSON throws here, and reload records that as the load error.
        org.json.JSONObject j = new org.json.JSONObject(resp);
        if (!j.optBoolean("ok", false)) throw new Exception(j.optString("error", "转译失败"));
        String b64 = j.optString("codeB64", "");
        // codeB64 takes precedence over plain code; with neither, the empty string returned makes
        // reload skip the retry.
        if (!b64.isEmpty()) return new String(android.util.Base64.decode(b64, android.util.Base64.NO_WRAP), java.nio.charset.StandardCharsets.UTF_8);
        return j.optString("code", "");
    }

    /**
     * Posts with a 10 s connect and 30 s read timeout and returns the body as UTF-8 whatever the
     * status, so error bodies still reach the JSON parse in transpileOnServer.
     */
    private static String httpPostJson(String urlStr, String json) throws Exception {
        java.net.HttpURLConnection conn = null;
        try {
            java.net.URL u = new java.net.URL(urlStr);
            conn = (java.net.HttpURLConnection) u.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10000); conn.setReadTimeout(30000);
            conn.setUseCaches(false); conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            java.io.OutputStream os = conn.getOutputStream();
            os.write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            os.flush(); os.close();
            int code = conn.getResponseCode();
            // getErrorStream may be null, in which case an empty string is returned.
            java.io.InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
            if (in != null) { byte[] t = new byte[8192]; int n; while ((n = in.read(t)) > 0) bo.write(t, 0, n); in.close(); }
            return new String(bo.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
        } finally { if (conn != null) conn.disconnect(); }
    }

    /**
     * Returns a copy so callers can iterate without the lock; the LoadedSource objects inside are
     * shared, not copied.
     */
    public synchronized List<LoadedSource> getLoaded() { return new ArrayList<>(loaded); }
    public synchronized List<String> getLoadErrors() { return new ArrayList<>(loadErrors); }

    /** 所有可用源 key（去重，不含 local）+ 显示名 */
    public synchronized List<String[]> siteList() {
        // The insertion-ordered map keeps first-seen order and merges keys repeated across
        // scripts, with the last name written winning; the empty key comes first as the all-sites
        // choice.
        Map<String, String> m = new LinkedHashMap<>(); // key -> name
        m.put("", "全部站点");
        for (LoadedSource ls : loaded) {
            if (ls.meta == null) continue;
            for (LxEngine.SourceInfo si : ls.meta.sources) {
                if ("local".equals(si.key)) continue;
                m.put(si.key, si.name);
            }
        }
        List<String[]> out = new ArrayList<>();
        for (Map.Entry<String, String> e : m.entrySet()) out.add(new String[]{e.getKey(), e.getValue()});
        return out;
    }

    /** 搜索：交给已载入的本地 LX 音源 */
    public void search(String keyword, String source, int page, SearchCb cb) {
        searchLocalSources(keyword, source, page, cb);
    }

    /**
     * Unlike httpPostJson, a status of 400 or more throws with the code and up to 120 characters
     * of the body.
     */
    private static String httpGet(String urlStr) throws Exception {
        java.net.HttpURLConnection conn = null;
        try {
            java.net.URL u = new java.net.URL(urlStr);
            conn = (java.net.HttpURLConnection) u.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000); conn.setReadTimeout(25000);
            conn.setUseCaches(false);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) IxveRix");
            int code = conn.getResponseCode();
            java.io.InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
            if (in != null) { byte[] t = new byte[8192]; int n; while ((n = in.read(t)) > 0) bo.write(t, 0, n); in.close(); }
            String s = new String(bo.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
            if (code >= 400) throw new Exception("HTTP " + code + " " + s.substring(0, Math.min(120, s.length())));
            return s;
        } finally { if (conn != null) conn.disconnect(); }
    }

    /**
     * Picks targets under the lock, then queries each engine in turn on one pool thread and merges
     * their songs into a single list.
     */
    private void searchLocalSources(String keyword, String source, int page, SearchCb cb) {
        List<LoadedSource> targets = new ArrayList<>();
        synchronized (this) {
            for (LoadedSource ls : loaded) {
                if (!ls.hasSearch) continue;
                // A null or empty source selects every search-capable script; otherwise only
                // scripts that declare that exact key.
                if (source != null && !source.isEmpty()) {
                    boolean ok = false;
                    for (String s : ls.sources) if (s.equals(source)) { ok = true; break; }
                    if (!ok) continue;
                }
                targets.add(ls);
            }
        }
        // This early callback runs on the caller's thread, not on the main looper.
        if (targets.isEmpty()) { if (cb != null) cb.on(new ArrayList<>(), "没有已启用且支持搜索的音源，请先在插件市场导入音源"); return; }
        pool.execute(() -> {
            List<Song> all = new ArrayList<>();
            List<String> errs = new ArrayList<>();
            CountDownLatch latch = new CountDownLatch(targets.size());
            for (LoadedSource ls : targets) {
                try {
                    // 引擎调用以回调返回结果，这里同步等待
                    // 构造搜索 info
                    NativeObject info = new NativeObject();
                    // The keyword is set under both keyword and key so a script reading either
                    // name finds it.
                    info.put("keyword", info, keyword);
                    info.put("key", info, keyword);
                    info.put("page", info, page);
                    info.put("limit", info, 20);
                    String srcKey = source != null && !source.isEmpty() ? source : "";
                    info.put("source", info, srcKey);
                    // info.source stays empty when no filter was given, while the call itself goes
                    // to the script's first declared key, or to the empty key if it declares none.
                    if (srcKey.isEmpty() && !ls.sources.isEmpty()) srcKey = ls.sources.get(0);
                    // 用 callRaw 拿原始返回，再在本线程解析
                    final Object lock = new Object();
                    final String[] result = new String[2]; // [0]=songsJson, [1]=error
                    String finalKey = srcKey;
                    // The callback may run on another thread; the lock and notifyAll hand the pair
                    // back to the thread waiting below.
                    ls.engine.callRaw(finalKey, "search", info, (j, er) -> {
                        synchronized (lock) {
                            result[0] = j; result[1] = er;
                            lock.notifyAll();
                        }
                    });
                    // 等待结果（最多 4 秒）
                    synchronized (lock) {
                        // The null check skips waiting if the callback already ran inside callRaw;
                        // after 4 s without a reply both slots stay null and the source is
                        // reported as giving no reply.
                        if (result[0] == null && result[1] == null) lock.wait(4000);
                    }
                    if (result[1] == null && result[0] != null) {
                        // Songs without their own source get the key that was called.
                        parseSongs(result[0], finalKey, all);
                    } else {
                        String em = result[1] == null ? "无返回" : result[1];
                        errs.add(ls.item.name + "：" + em);
                    }
                } catch (Throwable t) {
                    errs.add(ls.item.name + "：" + t.getMessage());
                } finally { latch.countDown(); }
            }
            // Each target counts down in the loop's finally block, so the count is already zero
            // here and this returns at once.
            try { latch.await(6, java.util.concurrent.TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
            if (cb != null) {
                // Errors are joined with a full-width semicolon; null means every queried source
                // returned songs without an error.
                String joined = errs.isEmpty() ? null : String.join("；", errs);
                new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> cb.on(all, joined));
            }
        });
    }

    /**
     * Takes songs from the first array found under songs, data or list, or from a bare top-level
     * array; anything else adds nothing.
     */
    private void parseSongs(String json, String sourceKey, List<Song> out) {
        try {
            org.json.JSONObject obj = new org.json.JSONObject(json);
            // common shapes: {songs:[...]} | {data:[...]} | {list:[...]} | array
            org.json.JSONArray arr = obj.optJSONArray("songs");
            if (arr == null) arr = obj.optJSONArray("data");
            if (arr == null) arr = obj.optJSONArray("list");
            // An object holding none of those arrays adds nothing and does not fall through to the
            // array attempt.
            if (arr == null) return;
            for (int i = 0; i < arr.length(); i++) {
                org.json.JSONObject s = arr.optJSONObject(i);
                if (s == null) continue;
                Song song = Song.fromJson(s);
                if (song.source.isEmpty()) song.source = sourceKey;
                out.add(song);
            }
        } catch (Throwable t) {
            // try plain array
            try {
                // Reached when the text is not a JSON object, e.g. a top-level array; if this
                // parse also fails, the reply is dropped without an error.
                org.json.JSONArray arr = new org.json.JSONArray(json);
                for (int i = 0; i < arr.length(); i++) {
                    org.json.JSONObject s = arr.optJSONObject(i);
                    if (s == null) continue;
                    Song song = Song.fromJson(s);
                    if (song.source.isEmpty()) song.source = sourceKey;
                    out.add(song);
                }
            } catch (Throwable ignored) {}
        }
    }

    /** 获取播放直链：依次交给声明了 musicUrl 且包含该歌曲站点的音源，取第一个成功的结果 */
    public void musicUrl(Song song, String quality, StrCb cb) {
        // Tries scripts one at a time in load order and stops at the first reply that has text and
        // no error.
        pool.execute(() -> {
            List<LoadedSource> targets;
            synchronized (this) { targets = new ArrayList<>(loaded); }
            for (LoadedSource ls : targets) {
                if (!ls.hasMusicUrl) continue;
                // A song with an empty source is offered to every URL-capable script; otherwise
                // only scripts that declare its source key.
                if (!song.source.isEmpty() && !ls.sources.contains(song.source)) continue;
                final Object lock = new Object();
                final String[] res = new String[2]; // [0]=url, [1]=err
                // songmid falls back to the song id, and songmid_v to null, when raw lacks them.
                NativeObject info = LxEngine.musicInfo(song.id, song.name, song.artist, song.album,
                        song.raw.optString("songmid", song.id), song.raw.optString("songmid_v", null));
                // 把原始歌曲字段也放进去
                java.util.Iterator<String> it = song.raw.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    // Raw keys are copied after the standard fields, so a raw key overwrites any
                    // field musicInfo set under the same name.
                    try { info.put(k, info, song.raw.get(k)); } catch (Exception ignore) {}
                }
                try {
                    ls.engine.call(song.source, "musicUrl", quality, info, (j, er) -> {
                        synchronized (lock) { res[0] = j; res[1] = er; lock.notifyAll(); }
                    });
                    synchronized (lock) { if (res[0] == null && res[1] == null) lock.wait(4000); }
                } catch (Throwable t) { res[1] = t.getMessage(); }
                // A reply that normalizeUrl turns into null still ends the loop, and the callback
                // gets a null URL with a null error.
                if (res[0] != null && res[1] == null) {
                    String u = normalizeUrl(res[0]);
                    new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> cb.on(u, null));
                    return;
                }
            }
            // Reached when no script qualified or every qualifying script failed or timed out.
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> cb.on(null, "没有可用的音源能解析这首歌（或源已失效），请检查导入的音源"));
        });
    }

    /**
     * Trims the reply; a JSON object yields its url, else link, else mp3 field, so {"link":"L"}
     * gives L, and text still starting with { or [ gives null.
     */
    private static String normalizeUrl(String raw) {
        if (raw == null) return null;
        String u = raw.trim();
        if (u.startsWith("{")) {
            try {
                org.json.JSONObject j = new org.json.JSONObject(u);
                u = j.optString("url", j.optString("link", j.optString("mp3", u)));
            } catch (Throwable ignored) {}
        }
        if (u.startsWith("{") || u.startsWith("[")) return null;
        return u;
    }

    /**
     * Interrupts running lookups; once the pool has stopped, any later execute throws
     * RejectedExecutionException.
     */
    public void shutdown() { pool.shutdownNow(); }

    // ===== Song =====
    public static class Song {
        /**
         * Every text field starts empty, so a field that fromJson finds under none of its keys
         * stays as an empty string.
         */
        public String id = "", name = "", artist = "", album = "", source = "", duration = "", pic = "";
        public final List<String> qualitys = new ArrayList<>();
        public JSONObject raw = new JSONObject();
        /**
         * Each field takes the first key present among its alternatives, e.g.
         * {"title":"T","singer":"S"} gives name T, artist S and an empty id.
         */
        public static Song fromJson(JSONObject j) {
            Song s = new Song();
            s.id = j.optString("id", j.optString("songid", j.optString("songId", "")));
            s.name = j.optString("name", j.optString("title", ""));
            s.artist = j.optString("artist", j.optString("singer", j.optString("author", "")));
            s.album = j.optString("album", "");
            s.source = j.optString("source", j.optString("from", j.optString("platform", "")));
            s.duration = j.optString("duration", j.optString("length", ""));
            s.pic = j.optString("pic", j.optString("cover", j.optString("image", "")));
            org.json.JSONArray qArr = j.optJSONArray("qualitys");
            // Elements that are not strings are added in their optString form.
            if (qArr != null) for (int i = 0; i < qArr.length(); i++) s.qualitys.add(qArr.optString(i));
            // raw keeps the whole object, and musicUrl copies every key of it into the engine
            // request.
            s.raw = j;
            return s;
        }
    }
}
