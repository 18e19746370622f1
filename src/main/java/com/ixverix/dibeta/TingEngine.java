/*
 * Runs script-defined audiobook sources inside a Rhino interpreter and converts what their
 * JavaScript returns into plain Java models. load builds the interpreter and installs the
 * registerSource bridge, the host object and a console. It then evaluates each script, and the
 * scripts' registerSource calls fill the sources list. The call methods (search, detail, audio,
 * categoryPage and the rest) look up a function on a registered definition and convert its result
 * with jstr, jint and parseBooks. Host gives scripts HTTP through one shared OkHttpClient, jsoup
 * parsing wrapped in DomNode, preferences, a file cache and hashing and decoding helpers. Every
 * public engine method is synchronized, and load must run first, because callMethod returns null
 * while jsCtx or scope is null.
 */
package com.ixverix.dibeta;

import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * 听书引擎：用 Rhino 运行书源脚本。运行环境注入 host 对象与
 * registerSource(def)，脚本调用 registerSource 把定义填进本类的 sources 列表。
 *
 * 书源对象上的方法（调用时传参）：
 *   search(kw, page) -> {books, totalPage, currentPage, nextUrl}
 *   bookDetail(bookUrl, isFull) -> {intro, episodes:[{title,url}]}
 *   audio(episodeUrl) -> 播放地址
 *   categoryMenus()  可选
 *   categoryPage(url) 可选
 *   loginUrl / loginAltUrl  可选
 */
public final class TingEngine {
    private static final String TAG = "TingEngine";
    /**
     * The desktop agent is used when a request has no options, or has options whose desktop field
     * is not false; the mobile agent is used only when a script passes desktop false.
     */
    private static final String UA_DESKTOP =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";
    private static final String UA_MOBILE =
            "Mozilla/5.0 (Linux; Android 12) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

    /**
     * The application context; Host uses it to find the cache directory for writeCache and
     * readCache.
     */
    private final android.content.Context ctx;
    private final OkHttpClient client;
    private final File srcDir;
    /**
     * Backs Host.getPref and setPref, so values a script stores survive a reload of the scripts.
     */
    private final SharedPreferences prefs;
    /**
     * Filled only by RegisterFn while load evaluates scripts, and emptied by load and destroy;
     * sources() hands out copies, so callers never see it change under them.
     */
    private final List<SourceDef> sources = new ArrayList<>();

    /**
     * jsCtx and scope are set by load and cleared by destroy; callMethod returns null while either
     * is null.
     */
    private Context jsCtx;
    private Scriptable scope;

    /**
     * One Host for the life of the engine, so its cookie map and last status carry across script
     * reloads.
     */
    public final Host host;

    public TingEngine(android.content.Context context) {
        this.ctx = context.getApplicationContext();
        this.srcDir = new File(ctx.getFilesDir(), "ting_sources");
        if (!srcDir.exists()) srcDir.mkdirs();
        this.prefs = ctx.getSharedPreferences("ting_prefs", android.content.Context.MODE_PRIVATE);
        this.host = new Host();
        // All requests from scripts share this client: connect and write time out after 12
        // seconds, reads after 25, and redirects are followed, including between http and https.
        OkHttpClient.Builder b = new OkHttpClient.Builder()
                .connectTimeout(12, TimeUnit.SECONDS)
                .readTimeout(25, TimeUnit.SECONDS)
                .writeTimeout(12, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .retryOnConnectionFailure(true);
        this.client = b.build();
    }

    // ================= 解释器加载 =================
    public synchronized int load(List<String> scriptPaths) {
        sources.clear();
        if (jsCtx != null) { try { Context.exit(); } catch (Throwable ignored) {} jsCtx = null; }
        jsCtx = Context.enter();
        // Level -1 makes Rhino interpret scripts instead of compiling them to JVM bytecode, which
        // Android cannot load.
        jsCtx.setOptimizationLevel(-1);
        // Limits the Java classes scripts can reach by name to those visibleToScripts accepts;
        // Rhino throws SecurityException if a shutter is already set on this context, and that
        // shutter then stays in place.
        try { jsCtx.setClassShutter(TingEngine::visibleToScripts); } catch (SecurityException ignored) {}
        scope = jsCtx.initStandardObjects();
        // DomNode wraps the nodes it returns using a static scope, so that scope must point at the
        // new one before any script parses HTML.
        DomNode.setScope(scope);

        // registerSource is defined as a plain JS function that forwards to RegisterFn, and it
        // must exist before the scripts are evaluated, since they call it at top level.
        ScriptableObject.putProperty(scope, "__regFn", Context.javaToJS(new RegisterFn(), scope));
        jsCtx.evaluateString(scope, "function registerSource(def){ __regFn.registerSource(def); }",
                "bootstrap-reg", 1, null);
        ScriptableObject.putProperty(scope, "host", Context.javaToJS(host, scope));
        // console.log joins its arguments with spaces and writes them to the debug log.
        ScriptableObject.putProperty(scope, "console", Context.javaToJS(new Object() {
            public void log(Object... a) { StringBuilder sb = new StringBuilder();
                for (Object o : a) { sb.append(o).append(' '); } Log.d(TAG, "js: " + sb); }
        }, scope));

        for (String p : scriptPaths) {
            File f = new File(p);
            if (!f.exists()) continue;
            // Each file has its own try, so one broken script does not stop the scripts after it
            // from registering.
            try { String script = read(f); jsCtx.evaluateString(scope, script, f.getName(), 1, null); }
            catch (Throwable e) { Log.w(TAG, "加载脚本失败 " + f.getName() + ": " + e.getMessage()); }
        }
        return sources.size();
    }

    /**
     * Allows the engine and its nested classes (names with a "$" suffix) plus a fixed set of
     * java.lang types. For example "com.ixverix.dibeta.TingEngine$Host" passes and "java.io.File"
     * is refused.
     */
    private static boolean visibleToScripts(String className) {
        String own = TingEngine.class.getName();
        if (className.equals(own) || className.startsWith(own + "$")) return true;
        switch (className) {
            case "java.lang.Object":
            case "java.lang.String":
            case "java.lang.Boolean":
            case "java.lang.Number":
            case "java.lang.Integer":
            case "java.lang.Long":
            case "java.lang.Double":
                return true;
            default:
                return false;
        }
    }

    /**
     * After this, every call method returns empty results until load runs again, because
     * callMethod sees null jsCtx and scope.
     */
    public synchronized void destroy() {
        sources.clear(); scope = null;
        if (jsCtx != null) { try { Context.exit(); } catch (Throwable ignored) {} jsCtx = null; }
    }

    public synchronized List<SourceDef> sources() { return new ArrayList<>(sources); }

    // ================= 调用方法 =================
    public synchronized BookPage search(SourceDef s, String kw, int p) {
        BookPage r = new BookPage();
        Object v = callMethod(s, "search", kw, p);
        if (v == null || v instanceof Undefined) return r;
        if (v instanceof ScriptableObject) {
            ScriptableObject o = (ScriptableObject) v;
            r.totalPage = jint(o, "totalPage", 1);
            r.currentPage = jint(o, "currentPage", p);
            r.nextUrl = jstr(o, "nextUrl");
            r.books = parseBooks(o.get("books", o));
        }
        return r;
    }

    /**
     * Episodes keep script order; entries that are not objects are skipped, and a missing or
     * non-array episodes field leaves the list empty.
     */
    public synchronized Detail detail(SourceDef s, String bookUrl, boolean isFull) {
        Detail r = new Detail();
        Object v = callMethod(s, "bookDetail", bookUrl, isFull);
        if (v == null || v instanceof Undefined) return r;
        if (v instanceof ScriptableObject) {
            ScriptableObject o = (ScriptableObject) v;
            r.intro = jstr(o, "intro");
            Object eps = o.get("episodes", o);
            if (eps instanceof NativeArray) {
                NativeArray arr = (NativeArray) eps;
                for (int i = 0; i < arr.size(); i++) {
                    Object e = arr.get(i);
                    if (e instanceof ScriptableObject) {
                        Episode ep = new Episode();
                        ep.title = jstr(e, "title");
                        ep.url = jstr(e, "url");
                        r.episodes.add(ep);
                    }
                }
            }
        }
        return r;
    }

    /**
     * Any non-null result is turned into text with String.valueOf; null, undefined or a failed
     * call gives "".
     */
    public synchronized String audio(SourceDef s, String epUrl) {
        Object v = callMethod(s, "audio", epUrl);
        if (v == null || v instanceof Undefined) return "";
        return String.valueOf(v);
    }

    /**
     * Returns the raw JS value with no conversion, or null when the function is missing or throws,
     * so the caller must handle Rhino types.
     */
    public synchronized Object categoryMenus(SourceDef s) {
        return callMethod(s, "categoryMenus");
    }

    /**
     * Same conversion as search, except currentPage falls back to 1, since there is no requested
     * page number here.
     */
    public synchronized BookPage categoryPage(SourceDef s, String url) {
        BookPage r = new BookPage();
        Object v = callMethod(s, "categoryPage", url);
        if (v == null || v instanceof Undefined) return r;
        if (v instanceof ScriptableObject) {
            ScriptableObject o = (ScriptableObject) v;
            r.totalPage = jint(o, "totalPage", 1);
            r.currentPage = jint(o, "currentPage", 1);
            r.nextUrl = jstr(o, "nextUrl");
            r.books = parseBooks(o.get("books", o));
        }
        return r;
    }

    /**
     * True only when the definition has a non-empty loginUrl; loginAltUrl alone does not count.
     */
    public synchronized boolean hasLogin(SourceDef s) {
        if (!(s.raw instanceof ScriptableObject)) return false;
        ScriptableObject so = (ScriptableObject) s.raw;
        return !jstr(so, "loginUrl").isEmpty();
    }
    /**
     * With backup true but no loginAltUrl, the primary loginUrl is returned, so callers always get
     * the primary address when no alternative exists.
     */
    public synchronized String loginUrl(SourceDef s, boolean backup) {
        if (!(s.raw instanceof ScriptableObject)) return "";
        String k = backup ? "loginAltUrl" : "loginUrl";
        String u = jstr(s.raw, k);
        return u.isEmpty() ? jstr(s.raw, "loginUrl") : u;
    }

    /**
     * Calls the named function with the definition as this. host is copied onto the definition
     * before each call, so scripts can also reach it as this.host. A missing function, an engine
     * that is not loaded and a thrown error (which is logged) all give null, so callers treat all
     * three the same way.
     */
    private Object callMethod(SourceDef s, String field, Object... args) {
        if (jsCtx == null || scope == null || !(s.raw instanceof ScriptableObject)) return null;
        ScriptableObject def = (ScriptableObject) s.raw;
        Object fn = def.get(field, def);
        if (!(fn instanceof Function)) return null;
        Function f = (Function) fn;
        ScriptableObject.putProperty(def, "host", Context.javaToJS(host, scope));
        if (args == null) args = new Object[0];
        try { return f.call(jsCtx, scope, def, args); }
        catch (Throwable e) { Log.w(TAG, "调用 " + field + " 失败: " + e.getMessage()); return null; }
    }

    // ================= 数据模型 =================
    public static final class SourceDef {
        /**
         * The JS definition object passed to registerSource; every call method reads functions and
         * fields from it.
         */
        public Object raw;
        public String id = "", name = "", url = "", description = "", scriptFile = "";
    }
    public static final class BookPage {
        public List<Book> books = new ArrayList<>();
        public int totalPage = 1, currentPage = 1;
        public String nextUrl = "";
    }
    public static final class Detail {
        public String intro = "";
        public List<Episode> episodes = new ArrayList<>();
    }
    public static final class Episode { public String title = "", url = ""; }
    public static final class Book {
        public String coverUrl = "", bookUrl = "", title = "", artist = "", status = "", intro = "";
    }

    /**
     * Arguments that are not objects are ignored. A definition without an id gets the first 16 hex
     * digits of a random UUID with its dashes removed. Definitions that share an id are both
     * added.
     */
    public final class RegisterFn {
        public void registerSource(Object def) {
            if (!(def instanceof ScriptableObject)) return;
            SourceDef s = new SourceDef();
            s.raw = def;
            s.id = jstr(def, "id"); s.name = jstr(def, "name");
            s.url = jstr(def, "url"); s.description = jstr(def, "description");
            if (s.id.isEmpty()) s.id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            sources.add(s);
        }
    }

    /**
     * A non-array value gives an empty list, and array elements that are not objects are skipped;
     * missing book fields stay "".
     */
    private List<Book> parseBooks(Object v) {
        List<Book> list = new ArrayList<>();
        if (v instanceof NativeArray) {
            NativeArray arr = (NativeArray) v;
            for (int i = 0; i < arr.size(); i++) {
                Object b = arr.get(i);
                if (b instanceof ScriptableObject) {
                    Book bk = new Book();
                    bk.bookUrl = jstr(b, "bookUrl"); bk.coverUrl = jstr(b, "coverUrl");
                    bk.title = jstr(b, "title"); bk.artist = jstr(b, "artist");
                    bk.status = jstr(b, "status"); bk.intro = jstr(b, "intro");
                    list.add(bk);
                }
            }
        }
        return list;
    }

    /**
     * Missing, null or undefined fields give ""; any other value goes through String.valueOf.
     * Numbers can therefore arrive as text such as "3.0", which is why jint parses through Double.
     */
    static String jstr(Object o, String field) {
        if (!(o instanceof ScriptableObject)) return "";
        ScriptableObject so = (ScriptableObject) o;
        Object r = so.get(field, so);
        if (r == null || r instanceof Undefined) return "";
        return String.valueOf(r);
    }
    /**
     * Parses as a double and truncates toward zero, so "2.7" gives 2 and "3.0" gives 3. Empty or
     * unparseable text such as "abc" gives dflt.
     */
    static int jint(Object o, String field, int dflt) {
        String s = jstr(o, field);
        if (s.isEmpty()) return dflt;
        try { return (int) Double.parseDouble(s); } catch (Exception e) { return dflt; }
    }

    // ================= DOM 节点（jsoup） =================
    public static final class DomNode {
        private final Element el; private final String base; private static Scriptable SCOPE;
        DomNode(Element el, String base) { this.el = el; this.base = base; }
        /**
         * Scripts pass in a Rhino wrapper, so the DomNode is pulled out through a reflective
         * unwrap call. If that fails, the object itself is checked, and anything else gives null.
         */
        static DomNode unwrapDom(Scriptable thisObj) {
            try { java.lang.reflect.Method m = thisObj.getClass().getMethod("unwrap");
                Object o = m.invoke(thisObj); return o instanceof DomNode ? (DomNode) o : null; }
            catch (Throwable t) { Object o = thisObj; if (o instanceof DomNode) return (DomNode) o; return null; }
        }
        public Object select(String sel) {
            // Each match becomes a new DomNode in a JS array, wrapped with the static scope set by
            // load.
            NativeArray r = new NativeArray(0L);
            Elements es = el.select(sel);
            for (int i = 0; i < es.size(); i++)
                r.put(i, r, Context.javaToJS(new DomNode(es.get(i), base), currentScope()));
            return r;
        }
        public Object first(String sel) {
            Element f = el.selectFirst(sel);
            return Context.javaToJS(new DomNode(f != null ? f : new Element("none"), base), currentScope());
        }
        public String text() { return el == null ? "" : el.text(); }
        public String ownText() { return el == null ? "" : el.ownText(); }
        public String html() { return el == null ? "" : el.html(); }
        public String outerHtml() { return el == null ? "" : el.outerHtml(); }
        public boolean exists() { return el != null && el.tagName() != null && !"none".equals(el.tagName()); }
        public String attr(String n) { return el == null ? "" : el.attr(n); }
        /**
         * Falls back to the raw attribute when jsoup cannot resolve an absolute URL, for example
         * for a relative href with no usable base.
         */
        public String absUrl(String n) { if (el == null) return ""; String v = el.absUrl(n); return v.isEmpty() ? el.attr(n) : v; }
        public Object parent() {
            // At the root, the node returns itself, so repeated parent() calls stay on the top
            // element.
            if (el == null || el.parent() == null) return this;
            return Context.javaToJS(new DomNode(el.parent(), base), currentScope());
        }
        public Object children() {
            NativeArray r = new NativeArray(0L);
            if (el != null) { Elements kids = el.children();
                for (int i = 0; i < kids.size(); i++) r.put(i, r, Context.javaToJS(new DomNode(kids.get(i), base), currentScope())); }
            return r;
        }
        /**
         * Counts the element itself plus all of its descendants: <ul><li></li><li></li></ul> gives
         * 3.
         */
        public int size() { return el == null ? 0 : el.getAllElements().size(); }
        /**
         * Package-private helper behind Host.getStrings; it collects the text of each match in
         * document order.
         */
        List<String> texts(String sel) { List<String> out = new ArrayList<>();
            for (Element e : el.select(sel)) out.add(e.text()); return out; }
        /**
         * The scope is static and so shared by every engine; the most recent load decides which
         * scope new nodes are wrapped with.
         */
        static void setScope(Scriptable s) { SCOPE = s; }
        static Scriptable currentScope() { return SCOPE; }
    }

    /**
     * The methods scripts reach as host.*. Cookies are kept in memory, keyed by host name, and
     * lastStatus records the code of the most recent getString response.
     */
    public final class Host {
        private final Map<String, String> cookies = new LinkedHashMap<>();
        private int lastStatus = 200;
        /**
         * Volatile so that a cancel from another thread is seen by the thread running the script;
         * once it is set, getString and sniff throw "cancelled".
         */
        private volatile boolean cancelled = false;
        public void cancel() { cancelled = true; }

        public Object getJson(String urlStr) { return getJson(urlStr, null); }
        /**
         * The body goes through parseJsonToJs, so a body that is not JSON comes back as the
         * original string.
         */
        public Object getJson(String urlStr, Object options) {
            String s = getString(urlStr, options);
            return parseJsonToJs(s);
        }
        public String getString(String urlStr) { return getString(urlStr, null); }
        /**
         * Reads headers, body, method, referer, userAgent and desktop from options. User-Agent is
         * set before the custom headers, so a User-Agent in headers replaces it, and referer is
         * applied after them, so it wins over a Referer header.
         */
        public String getString(String urlStr, Object options) {
            if (cancelled) throw new RuntimeException("cancelled");
            String u = fixUrl(urlStr);
            Request.Builder rb = new Request.Builder().url(u);
            String ua = uaOf(options); rb.header("User-Agent", ua);
            String method = "GET"; String body = null;
            if (options instanceof ScriptableObject) {
                ScriptableObject o = (ScriptableObject) options;
                Object h = o.get("headers", o);
                if (h instanceof ScriptableObject) { ScriptableObject hh = (ScriptableObject) h;
                    for (Object key : hh.getIds()) { Object v = hh.get(String.valueOf(key), hh);
                        if (v != null && !(v instanceof Undefined)) rb.header(String.valueOf(key), String.valueOf(v)); } }
                body = jstr(o, "body");
                // Without an explicit method, a body means POST and no body means GET, so
                // {body:"{}"} is posted with a JSON content type. An explicit method is
                // upper-cased, so "put" becomes "PUT".
                method = jstr(o, "method").isEmpty() ? (body.isEmpty() ? "GET" : "POST") : jstr(o, "method").toUpperCase(Locale.US);
                String ref = jstr(o, "referer"); if (!ref.isEmpty()) rb.header("Referer", ref);
            }
            // An empty or missing body sends no request body at all; otherwise the body is always
            // labelled application/json in UTF-8.
            RequestBody reqBody = (body == null || body.isEmpty()) ? null
                    : RequestBody.create(body, MediaType.parse("application/json; charset=utf-8"));
            rb.method(method, reqBody);
            // HTTP error codes do not throw: a 404 page returns its body and sets lastStatus to
            // 404. Network failures become a RuntimeException carrying the message, which the
            // script sees as an error.
            try { Response resp = client.newCall(rb.build()).execute();
                ResponseBody b = resp.body();
                String text = b == null ? "" : b.string(); lastStatus = resp.code(); resp.close(); return text; }
            catch (Exception e) { throw new RuntimeException(e.getMessage() == null ? e.toString() : e.getMessage()); }
        }
        public String getHtml(String urlStr) { return getString(urlStr, null); }
        public String getHtml(String urlStr, Object options) { return getString(urlStr, options); }
        public Object fetch(String urlStr, Object options) {
            // Wraps getString's result with its status and address in one JS object.
            String body = getString(urlStr, options);
            NativeObject r = new NativeObject();
            // Status is the code of the response getString just received. The url is the requested
            // address after fixUrl, not the address after redirects.
            put(r, "body", body); put(r, "status", lastStatus); put(r, "url", fixUrl(urlStr));
            return r;
        }
        /**
         * An empty base falls back to a fixed https address; if parsing throws, an empty document
         * is returned, so scripts always receive a node.
         */
        public Object parseHtml(String html, String baseUrl) {
            try { if (baseUrl == null || baseUrl.isEmpty()) baseUrl = "https://example.com/";
                Document doc = Jsoup.parse(html == null ? "" : html, baseUrl);
                return Context.javaToJS(new DomNode(doc, baseUrl), scope);
            } catch (Exception e) { return Context.javaToJS(new DomNode(Jsoup.parse(""), "https://example.com/"), scope); }
        }
        /**
         * Fetches the text and, when options.parse is a function, returns that function's result
         * with the page text as its argument and the global scope as this; otherwise the raw text
         * is returned.
         */
        public Object render(String urlStr, Object options) {
            Object html = getString(urlStr, options);
            if (options instanceof ScriptableObject) {
                ScriptableObject o = (ScriptableObject) options;
                Object parse = o.get("parse", o);
                if (parse instanceof Function) {
                    return ((Function) parse).call(jsCtx, scope, scope, new Object[]{html});
                }
            }
            return html;
        }
        public String sniff(String urlStr) { return sniff(urlStr, null); }
        /**
         * Requests only bytes 0–1024 and returns the address after redirects, which is how scripts
         * resolve a final media URL. Any failure returns the input after fixUrl, so the caller
         * still gets an address.
         */
        public String sniff(String urlStr, Object options) {
            if (cancelled) throw new RuntimeException("cancelled");
            String u = fixUrl(urlStr);
            String ua = uaOf(options);
            Request.Builder rb = new Request.Builder().url(u).header("User-Agent", ua);
            rb.header("Range", "bytes=0-1024");
            if (options instanceof ScriptableObject) {
                ScriptableObject o = (ScriptableObject) options;
                Object h = o.get("headers", o);
                if (h instanceof ScriptableObject) { ScriptableObject hh = (ScriptableObject) h;
                    for (Object key : hh.getIds()) { Object v = hh.get(String.valueOf(key), hh);
                        if (v != null && !(v instanceof Undefined)) rb.header(String.valueOf(key), String.valueOf(v)); }
                }
            }
            try {
                Response resp = client.newCall(rb.build()).execute();
                String finalUrl = resp.request().url().toString();
                resp.close();
                return finalUrl;
            } catch (Exception e) { return fixUrl(urlStr); }
        }
        /**
         * Keyed by host name only, so every path on one host shares an entry; an invalid URL gives
         * "".
         */
        public String cookies(String urlStr) { try { String h = new URL(urlStr).getHost(); return cookies.getOrDefault(h, ""); }
            catch (Exception e) { return ""; } }
        public void setCookies(String urlStr, String c) { try { cookies.put(new URL(urlStr).getHost(), c); } catch (Exception ignored) {} }
        public String getPref(String key, String dflt) { return prefs.getString(key, dflt); }
        /**
         * Passing null removes the key instead of storing the text "null".
         */
        public void setPref(String key, String v) { if (v == null) prefs.edit().remove(key).apply(); else prefs.edit().putString(key, v).apply(); }
        /**
         * Hashing the key gives every key a fixed-length, filesystem-safe file name in the cache
         * directory.
         */
        private File cacheFile(String key) {
            return new File(ctx.getCacheDir(), "ting_" + md5(key) + ".txt");
        }
        public void writeCache(String key, String content) {
            try (FileOutputStream fos = new FileOutputStream(cacheFile(key))) {
                fos.write(content.getBytes(StandardCharsets.UTF_8)); } catch (Exception e) { Log.w(TAG, "写缓存失败: " + e.getMessage()); }
        }
        /**
         * A ttlSec of zero or less means the entry never expires. With a ttl of 60 and a file
         * written 90 seconds ago, 90000 ms exceeds 60000, so the result is null; missing or
         * unreadable files also give null.
         */
        public String readCache(String key, long ttlSec) {
            try { File f = cacheFile(key);
                if (!f.exists()) return null;
                if (ttlSec > 0 && System.currentTimeMillis() - f.lastModified() > ttlSec * 1000) return null;
                FileInputStream fis = new FileInputStream(f); byte[] buf = new byte[(int) f.length()];
                fis.read(buf); fis.close(); return new String(buf, StandardCharsets.UTF_8);
            } catch (Exception e) { return null; }
        }
        /**
         * Age in whole seconds since the file was last written, or -1 when there is no entry.
         */
        public long cacheAge(String key) { try { File f = cacheFile(key); return f.exists() ? (System.currentTimeMillis() - f.lastModified()) / 1000 : -1; } catch (Exception e) { return -1; } }
        public String uuid() { return UUID.randomUUID().toString(); }
        public String md5(String text) {
            try { MessageDigest md = MessageDigest.getInstance("MD5");
                byte[] d = md.digest(text.getBytes(StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();
                // Masking turns the signed byte into 0–255, so each byte gives exactly two
                // lowercase hex digits; -1 becomes "ff".
                for (byte b : d) sb.append(String.format("%02x", b & 0xff));
                return sb.toString(); } catch (Exception e) { return ""; }
        }
        public String base64Decode(String text) { try { return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8); } catch (Exception e) { return ""; } }
        /**
         * The key's UTF-8 bytes are used directly as the AES key, so they must be 16, 24 or 32
         * bytes long. A bad key, bad Base64 or a padding error all give "".
         */
        public String aesEcbDecrypt(String cipherB64, String key) {
            try {
                byte[] k = key.getBytes(StandardCharsets.UTF_8);
                SecretKeySpec spec = new SecretKeySpec(k, "AES");
                Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
                c.init(Cipher.DECRYPT_MODE, spec);
                byte[] enc = Base64.decode(cipherB64, Base64.DEFAULT);
                byte[] dec = c.doFinal(enc);
                return new String(dec, StandardCharsets.UTF_8);
            } catch (Exception e) { return ""; }
        }
        public String htmlDecode(String s) { if (s == null) return ""; return Parser.unescapeEntities(s, false); }
        public String userAgent(boolean desktop) { return desktop ? UA_DESKTOP : UA_MOBILE; }
        public String userAgent() { return UA_DESKTOP; }
        public String webViewUA() { return UA_MOBILE; }
        public void log(Object msg) { Log.d(TAG, "src: " + msg); }
        /**
         * An interruption becomes the same "cancelled" error that getString throws.
         */
        public void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException("cancelled"); } }
        public String finalUrl(String urlStr) { return sniff(urlStr); }
        /**
         * A plain substring test anywhere in the URL, so "…/play?f=a.mp3" also matches.
         */
        public boolean playsAnyDownload(String url) { return url != null && (url.contains(".m3u8") || url.contains(".mp3") || url.contains(".m4a")); }
        /**
         * Collects the text of each match under the given node into a JS array of strings; a value
         * that is not a DomNode gives an empty array.
         */
        public NativeArray getStrings(Scriptable dom, String sel) {
            NativeArray r = new NativeArray(0L);
            DomNode dn = DomNode.unwrapDom(dom);
            if (dn != null) { List<String> ts = dn.texts(sel); for (int i = 0; i < ts.size(); i++) r.put(i, r, ts.get(i)); }
            return r;
        }
        // 空实现
        public void progress(Object m) {}
        public void toast(Object m) {}
        public void status(Object m) {}

        /**
         * An explicit userAgent wins. Otherwise desktop set to false, as a boolean or as the
         * string "false", selects the mobile agent, and any other value, including none, selects
         * desktop.
         */
        private String uaOf(Object opts) {
            if (opts instanceof ScriptableObject) {
                ScriptableObject o = (ScriptableObject) opts;
                boolean desktop = !"false".equals(jstr(o, "desktop")) && !Boolean.FALSE.equals(o.get("desktop", o));
                Object ua = o.get("userAgent", o);
                if (ua != null && !(ua instanceof Undefined)) return String.valueOf(ua);
                return desktop ? UA_DESKTOP : UA_MOBILE;
            }
            return UA_DESKTOP;
        }
        private String fixUrl(String u) {
            if (u == null) return "https://example.com/";
            if (u.startsWith("//")) return "https:" + u;
            return u;
        }
    }

    private static void put(NativeObject o, String k, Object v) { ScriptableObject.putProperty(o, k, v); }

    /**
     * Reads the whole file in 8 KB chunks and decodes it as UTF-8.
     */
    private static String read(File f) throws Exception {
        FileInputStream fis = new FileInputStream(f);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192]; int n;
        while ((n = fis.read(buf)) > 0) bos.write(buf, 0, n);
        fis.close(); return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * 把 JSON 文本解析成 Rhino 的 NativeObject/NativeArray，其它值原样返回。
     * 空串返回 ""；解析失败返回原串，不抛异常。
     */
    private Object parseJsonToJs(String s) {
        if (s == null || s.trim().isEmpty()) return "";
        try {
            JSONTokener tk = new JSONTokener(s);
            Object v = tk.nextValue();
            if (v instanceof JSONObject) return toNative((JSONObject) v);
            if (v instanceof JSONArray) return toNative((JSONArray) v);
            // A top-level JSON null comes back as JSONObject.NULL, because only nested values pass
            // through conv.
            return v;
        } catch (Exception e) { return s; }
    }
    /**
     * Recurses through conv, so nested objects and arrays become Rhino objects at every depth.
     */
    private NativeObject toNative(JSONObject o) {
        NativeObject r = new NativeObject();
        Iterator<String> keys = o.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            Object val = o.opt(k);
            put(r, k, conv(val));
        }
        return r;
    }
    private NativeArray toNative(JSONArray a) {
        NativeArray r = new NativeArray(a.length());
        for (int i = 0; i < a.length(); i++) {
            r.put(i, r, conv(a.opt(i)));
        }
        return r;
    }
    /**
     * JSONObject.NULL becomes Java null, and objects and arrays recurse, so {"a":[1,null]} becomes
     * an object whose a is a two-element array holding 1 and null.
     */
    private Object conv(Object v) {
        if (v instanceof JSONObject) return toNative((JSONObject) v);
        if (v instanceof JSONArray) return toNative((JSONArray) v);
        if (v == JSONObject.NULL) return null;
        return v;
    }
}
