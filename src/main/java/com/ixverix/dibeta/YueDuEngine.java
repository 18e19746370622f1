/*
 * Keeps a list of book-source rule objects in a JSON array file under app storage, and uses each
 * source's search, table-of-contents and content rules to fetch pages with OkHttp and extract
 * books, chapters and text with jsoup or a small JSON path walker. The import methods merge
 * incoming sources into that file by URL key, and the reading methods run as a chain: search
 * yields Book.bookUrl, chapters fetches it to yield Chapter.url, and content fetches that. Rule
 * strings become jsoup CSS through toCss, and "##"-separated stages run in order. The vars map is
 * shared state: search fills it and every later fetch on the same engine substitutes it into URLs.
 * cloudSearch is separate, querying one fixed JSON endpoint over HttpURLConnection.
 */
package com.ixverix.dibeta;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONTokener;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * 阅读(Legado)书源兼容引擎 · 轻量版。
 *
 * 支持的书源 JSON 规则：
 *   • searchUrl + ruleSearch   搜索
 *   • ruleToc                  目录
 *   • ruleContent              正文
 * 选择器做了常用语法的近似映射：
 *   class.xxx yyy  → .xxx.yyy   id.xxx → #xxx   tag.a → a
 * 这是"兼容而非替代"：复杂 JS 规则不执行。
 */
public final class YueDuEngine {
    private static final String TAG = "YueDuEngine";

    private final Context ctx;
    private final File storeDir;
    private final OkHttpClient client;
    /**
     * Placeholder values keyed without braces and substituted as {{key}} by fillVars. Entries
     * persist for the engine's lifetime, so values set by one search also apply to later chapters
     * and content URLs.
     */
    private final Map<String, String> vars = new LinkedHashMap<>();

    public static final class Source {
        public String name = "";
        public String url = "";
        public String bookSourceUrl = "";
        public String searchUrl = "";
        public String loginUrl = "";
        /**
         * The full rule object, which search, chapters and content read through optString without
         * a null check. fromJson always sets it, but a Source built by hand must set it too.
         */
        public org.json.JSONObject json;
    }
    public static final class Book {
        public String title = "", author = "", bookUrl = "", cover = "", intro = "", kind = "";
    }
    public static final class Chapter {
        public String title = "", url = "";
    }

    public YueDuEngine(Context c) {
        // The application context lets a long-lived engine avoid holding a short-lived component's
        // context.
        this.ctx = c.getApplicationContext();
        this.storeDir = new File(ctx.getFilesDir(), "yuedu_sources");
        if (!storeDir.exists()) storeDir.mkdirs();
        // Used only by fetch, which loads source pages; cloudGet uses HttpURLConnection with its
        // own timeouts.
        this.client = new OkHttpClient.Builder()
                .connectTimeout(12, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .followRedirects(true).followSslRedirects(true)
                .build();
    }

    // ── 书源管理 ──────────────────────────────────────────
    public List<Source> listSources() {
        // Any failure (missing file, bad JSON, a non-object entry) ends the loop silently, so the
        // result holds only the sources parsed before the failure; importJson relies on this to
        // detect a partial read.
        List<Source> out = new ArrayList<>();
        File f = new File(storeDir, "sources.json");
        try {
            JSONArray arr = new JSONArray(read(f));
            for (int i = 0; i < arr.length(); i++) {
                out.add(fromJson(arr.getJSONObject(i)));
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /**
     * Errors are swallowed, so a caller cannot tell whether the file was written.
     */
    public void saveSources(List<Source> sources) {
        try {
            writeSources(sources);
        } catch (Throwable ignored) {}
    }

    private void writeSources(List<Source> sources) throws Exception {
        JSONArray arr = new JSONArray();
        for (Source s : sources) {
            // Each object is copied by serializing and reparsing, so the written array shares no
            // objects with the caller's list; a source without json is stored as an empty object.
            arr.put(s.json == null ? new org.json.JSONObject() : new org.json.JSONObject(s.json.toString()));
        }
        // The whole file is replaced, so the list passed in must contain every source to keep.
        write(new File(storeDir, "sources.json"), arr.toString());
    }

    /** 导入内置精选书源（首次安装 gz 解压后导入，返回导入条数） */
    public int importBuiltin() {
        // The marker makes a repeat call return -1, which is distinct from the 0 returned on
        // failure.
        File marker = new File(storeDir, ".builtin_v1");
        if (marker.exists()) return -1;
        int n = 0;
        try {
            java.io.InputStream in = ctx.getAssets().open("yuedu_builtin.json.gz");
            java.util.zip.GZIPInputStream gz = new java.util.zip.GZIPInputStream(in);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[16384]; int r;
            while ((r = gz.read(buf)) > 0) bos.write(buf, 0, r);
            gz.close(); in.close();
            n = importJson(new String(bos.toByteArray(), StandardCharsets.UTF_8));
            // The marker is created once the asset is read and importJson has returned, even if
            // nothing was imported, because importJson catches its own errors.
            new FileOutputStream(marker).close();
            Log.i(TAG, "内置书源导入完成: " + n);
        } catch (Throwable t) { Log.w(TAG, "importBuiltin: " + t.getMessage()); }
        return n;
    }

    /** 从用户选取的 Uri 导入 */
    public int importUri(Uri uri) {
        int n = 0;
        try {
            java.io.InputStream in = ctx.getContentResolver().openInputStream(uri);
            if (in == null) return 0;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[16384]; int r;
            while ((r = in.read(buf)) > 0) bos.write(buf, 0, r);
            in.close();
            // 尝试识别 gz（文件名）
            String name = "";
            try {
                android.database.Cursor c = ctx.getContentResolver().query(uri, null, null, null, null);
                if (c != null) try {
                    if (c.moveToFirst()) {
                        int idx = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                        if (idx >= 0) name = c.getString(idx);
                    }
                } finally { c.close(); }
            } catch (Throwable ignored) {}
            String txt;
            if (name.toLowerCase().endsWith(".gz")) {
                java.util.zip.GZIPInputStream gz = new java.util.zip.GZIPInputStream(
                        new java.io.ByteArrayInputStream(bos.toByteArray()));
                ByteArrayOutputStream out2 = new ByteArrayOutputStream();
                byte[] b2 = new byte[16384]; int r2;
                while ((r2 = gz.read(b2)) > 0) out2.write(b2, 0, r2);
                gz.close();
                // Trimming strips leading whitespace before JSONTokener reads the first value.
                txt = new String(out2.toByteArray(), StandardCharsets.UTF_8).trim();
            } else {
                txt = new String(bos.toByteArray(), StandardCharsets.UTF_8).trim();
            }
            n = importJson(txt);
        } catch (Throwable t) { Log.w(TAG, "importUri: " + t.getMessage()); }
        return n;
    }

    public int importJson(String jsonText) {
        int n = 0;
        try {
            // The text is parsed before the store is touched, so malformed input throws and
            // returns 0 with the file unchanged.
            Object obj = new JSONTokener(jsonText).nextValue();
            List<Source> cur = listSources();
            // An existing sources file that is not read in full is left untouched.
            File store = new File(storeDir, "sources.json");
            // The raw array length is compared with the number of sources listSources managed to
            // parse. For example, if the file has 5 entries and the third is not an object,
            // listSources returns 2, so 5 != 2 and the import stops without rewriting the file.
            if (store.length() > 0 && new JSONArray(read(store)).length() != cur.size()) return 0;
            // Both URLs of every existing source are recorded, so an incoming key that matches
            // either one is skipped. Keys added during the loop also drop duplicates within the
            // incoming batch.
            java.util.Set<String> seen = new java.util.HashSet<>();
            for (Source s : cur) {
                if (!s.bookSourceUrl.isEmpty()) seen.add(s.bookSourceUrl);
                if (!s.url.isEmpty()) seen.add(s.url);
            }
            // A single top-level object is treated as a one-element batch.
            JSONArray arr = (obj instanceof JSONArray) ? (JSONArray) obj : new JSONArray().put(obj);
            for (int i = 0; i < arr.length(); i++) {
                org.json.JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                Source s = fromJson(o);
                if (s.bookSourceUrl.isEmpty() && s.url.isEmpty()) continue;
                // bookSourceUrl is the identity key and url the fallback; sources with neither are
                // skipped above.
                String key = s.bookSourceUrl.isEmpty() ? s.url : s.bookSourceUrl;
                if (seen.contains(key)) continue;
                seen.add(key);
                cur.add(s); n++;
            }
            // The file is written once for the whole batch, and it is rewritten even when no new
            // source was added.
            writeSources(cur);
        } catch (Throwable t) { n = 0; Log.w(TAG, "importJson: " + t.getMessage()); }
        return n;
    }

    /**
     * Keeps a reference to o rather than a copy. name falls back from bookSourceName to name to a
     * default, and url falls back to bookSourceUrl, so a source with only bookSourceUrl gets the
     * same value in both fields.
     */
    private static Source fromJson(org.json.JSONObject o) {
        Source s = new Source();
        s.json = o;
        s.name = o.optString("bookSourceName", o.optString("name", "未命名书源"));
        s.bookSourceUrl = o.optString("bookSourceUrl", "");
        s.url = o.optString("url", s.bookSourceUrl);
        s.searchUrl = o.optString("searchUrl", "");
        s.loginUrl = o.optString("loginUrl", "");
        return s;
    }

    // ── 云端搜索 ───────────────────────────────────────────
    public List<Book> cloudSearch(String kw, int page) {
        // Returns an empty list on any error or when the response lacks "ok": true. Only entries
        // with a non-empty title are kept, and kind carries the response's sourceName.
        List<Book> out = new ArrayList<>();
        try {
            String url = "https://books.example/api/book/search"
                    + "?q=" + enc(kw) + "&page=" + page + "&limit=10"
                    + "&sharecode=" + "YOUR_SHARECODE";
            String json = cloudGet(url);
            org.json.JSONObject root = new org.json.JSONObject(json);
            if (root.optBoolean("ok", false)) {
                JSONArray arr = root.optJSONArray("books");
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        org.json.JSONObject b = arr.optJSONObject(i);
                        if (b == null) continue;
                        Book bk = new Book();
                        bk.title = b.optString("title", "");
                        bk.author = b.optString("author", "");
                        bk.bookUrl = b.optString("bookUrl", "");
                        bk.cover = b.optString("cover", "");
                        bk.intro = b.optString("intro", "");
                        bk.kind = b.optString("sourceName", "");
                        if (!bk.title.isEmpty()) out.add(bk);
                    }
                }
            }
        } catch (Throwable t) { Log.w(TAG, "cloudSearch: " + t.getMessage()); }
        return out;
    }
    /**
     * Returns the body whatever the status code, reading the error stream for codes of 400 or
     * more, so the caller's JSON parse decides whether the reply is usable. The connection is
     * released in finally even when reading throws.
     */
    private String cloudGet(String url) throws Exception {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000); conn.setReadTimeout(20000);
            conn.setUseCaches(false);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) IxveRix");
            int code = conn.getResponseCode();
            java.io.InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            if (in != null) {
                while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
                in.close();
            }
            return new String(bos.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    // ── 网络 ───────────────────────────────────────────────
    private String fetch(String urlRaw, String charset) {
        // The URL goes through fillVars again here, so {{...}} placeholders in book and chapter
        // URLs are filled from vars. The status code is not checked. An empty charset means UTF-8,
        // and an unknown charset name throws. Every failure is rethrown unchecked with its
        // message, and each public caller catches it.
        try {
            Request.Builder b = new Request.Builder().url(fillVars(urlRaw))
                    .header("User-Agent", "Mozilla/5.0 (Linux; Android 12) AppleWebKit/537.36 Chrome/120 Mobile Safari/537.36");
            okhttp3.Call call = client.newCall(b.build());
            Response resp = call.execute();
            ResponseBody body = resp.body();
            byte[] bytes = body == null ? new byte[0] : body.bytes();
            resp.close();
            java.nio.charset.Charset cs = (charset == null || charset.isEmpty())
                    ? StandardCharsets.UTF_8 : java.nio.charset.Charset.forName(charset);
            return new String(bytes, cs);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }
    private String fetch(String urlRaw) { return fetch(urlRaw, null); }

    // ── 搜索 ───────────────────────────────────────────────
    public List<Book> search(Source s, String kw, int page) {
        List<Book> out = new ArrayList<>();
        try {
            if (s.searchUrl.isEmpty()) return out;
            // The raw keyword and page are kept in vars for later fetches. The search URL itself
            // gets the URL-encoded keyword first, e.g. "a b" becomes "a+b", so fillVars only fills
            // any other placeholders.
            vars.put("key", kw); vars.put("page", String.valueOf(page));
            String u = fillVars(s.searchUrl.replace("{{key}}", enc(kw))
                    .replace("{{page}}", String.valueOf(page)));
            String base = s.bookSourceUrl.isEmpty() ? s.url : s.bookSourceUrl;
            // A relative search URL is resolved against bookSourceUrl, or url when that is empty.
            u = absUrl(u, base);
            String charset = s.json.optString("bookSourceCharset", "");
            String html = fetch(u, charset);
            // 用 ruleSearch 配方
            org.json.JSONObject rs = s.json.optJSONObject("ruleSearch");
            if (rs != null) {
                // bookList wins over searchList. The nodes are either HTML elements or jsonitem
                // wrappers when the rule is a JSON path, and ruleText and ruleAttr handle both
                // kinds.
                List<Element> nodes = selectList(html, firstNonEmpty(rs.optString("bookList", ""), rs.optString("searchList", "")));
                for (Element el : nodes) {
                    Book b = new Book();
                    b.title = ruleText(el, firstNonEmpty(rs.optString("name", ""), rs.optString("bookName", "")));
                    b.author = ruleText(el, rs.optString("author", ""));
                    b.bookUrl = ruleAttr(el, rs.optString("bookUrl", ""), "href");
                    b.cover = ruleAttr(el, rs.optString("cover", ""), "src");
                    b.intro = ruleText(el, rs.optString("intro", ""));
                    b.kind = ruleText(el, rs.optString("kind", ""));
                    // Entries without a title are dropped. Relative book and cover links are
                    // resolved against the search page URL.
                    if (!b.title.isEmpty()) {
                        b.bookUrl = absUrl(b.bookUrl, u);
                        b.cover = absUrl(b.cover, u);
                        out.add(b);
                    }
                }
            }
        } catch (Throwable t) { Log.w(TAG, "search: " + t.getMessage()); }
        return out;
    }

    // ── 目录 ───────────────────────────────────────────────
    public List<Chapter> chapters(Source s, Book b) {
        List<Chapter> out = new ArrayList<>();
        try {
            org.json.JSONObject rt = s.json.optJSONObject("ruleToc");
            if (rt == null) return out;
            // bookUrl is fetched as given; search has already made it absolute.
            String u = fillVars(b.bookUrl);
            String html = fetch(u, s.json.optString("bookSourceCharset", ""));
            List<Element> nodes = selectList(html, firstNonEmpty(rt.optString("chapterList", ""), rt.optString("chapterListUrl", "")));
            String nameRule = firstNonEmpty(rt.optString("chapterName", ""), rt.optString("chapterTitle", ""));
            String urlRule = firstNonEmpty(rt.optString("chapterUrl", ""), rt.optString("chapterUrlNext", ""));
            for (Element el : nodes) {
                Chapter c = new Chapter();
                c.title = ruleText(el, nameRule);
                c.url = ruleAttr(el, urlRule, "href");
                // When the URL rule yields nothing, the link is read from the element the name
                // rule matches, which covers the case where one anchor holds both the title and
                // the href.
                if (c.url.isEmpty()) c.url = ruleAttr(el, nameRule, "href");
                if (!c.title.isEmpty()) {
                    // Chapter links are resolved against the table-of-contents page.
                    c.url = absUrl(c.url, u);
                    out.add(c);
                }
            }
        } catch (Throwable t) { Log.w(TAG, "chapters: " + t.getMessage()); }
        return out;
    }

    // ── 正文 ───────────────────────────────────────────────
    public String content(Source s, Chapter c) {
        try {
            org.json.JSONObject rc = s.json.optJSONObject("ruleContent");
            if (rc == null) return "";
            String u = fillVars(c.url);
            String html = fetch(u, s.json.optString("bookSourceCharset", ""));
            // The chapter URL serves as the base for absolute attribute values and for the jsoup
            // parse.
            String body = evalOnHtml(html, firstNonEmpty(rc.optString("content", ""), rc.optString("contentText", "")), u);
            return cleanContent(body);
        } catch (Throwable t) {
            // A failure comes back as readable text rather than an exception, so the reader shows
            // it in place of the chapter.
            return "正文读取失败：" + t.getMessage();
        }
    }
    /**
     * Each stage works on the previous stage's output string, reparsing it as HTML. A stage
     * containing "@@" replaces regex matches; any other stage is a selector. For example,
     * "id.content##ad\\d+@@" first takes the html of #content, then deletes every match of ad\d+.
     * A selector that matches nothing empties the result for the later stages.
     */
    private String evalOnHtml(String html, String ruleMixed, String baseUrl) {
        if (ruleMixed == null || ruleMixed.isEmpty()) return "";
        // "a##b##c" → 多阶段
        String[] stages = ruleMixed.split("##");
        String cur = html;
        for (String st : stages) {
            st = st.trim(); if (st.isEmpty()) continue;
            // "@@" 正则替换
            if (st.contains("@@")) {
                String[] parts = st.split("@@", 2);
                cur = cur.replaceAll(parts[0], parts.length > 1 ? parts[1] : "");
                continue;
            }
            // 选择器 + 输出方式（>text / >html，默认 html）+ 属性
            String sel = st; String mode = "html"; String attr = null;
            // Only a trailing "text" or "html" after the last '>' is an output mode. In "div>p"
            // the tail "p" is neither, so the selector keeps its child combinator.
            int gt = sel.lastIndexOf('>');
            if (gt > 0) {
                String tail = sel.substring(gt + 1).trim();
                if (tail.equalsIgnoreCase("text") || tail.equalsIgnoreCase("html")) {
                    mode = tail.toLowerCase();
                    sel = sel.substring(0, gt).trim();
                }
            }
            // Text after the last '@' becomes an attribute name and is removed from the selector.
            int at = sel.lastIndexOf('@');
            if (at > 0) {
                attr = sel.substring(at + 1).trim();
                sel = sel.substring(0, at).trim();
            }
            Element root = Jsoup.parse(cur, baseUrl == null ? "https://example.com/" : baseUrl);
            Element el = selectFirst(root, sel);
            if (el == null) { cur = ""; continue; }
            // Attribute values are resolved to absolute URLs, since they are usually links or
            // image sources.
            if (attr != null) cur = absUrl(el.attr(attr), baseUrl);
            else if ("text".equals(mode)) cur = el.text();
            else cur = el.html();
        }
        return cur;
    }

    // ── 选择器解析 ─────────────────────────────────────────
    private List<Element> selectList(String html, String rule) {
        List<Element> out = new ArrayList<>();
        if (rule == null || rule.isEmpty()) return out;
        String css = rule.trim();
        // Json 规则：以 $. / $[ / @Json: 开头
        if (css.startsWith("$.") || css.startsWith("$[") || css.startsWith("@Json:")) {
            String json = html; // html 当 json 处理
            String path = css.startsWith("@Json:") ? css.substring(6) : css;
            Object root = parseMaybeJson(json);
            Object sub = jsonPath(root, path);
            if (sub instanceof JSONArray) {
                JSONArray a = (JSONArray) sub;
                for (int i = 0; i < a.length(); i++) {
                    Object item = a.opt(i);
                    out.add(new Element("jsonitem").attr("_json", item == null ? "" : item.toString()));
                }
            }
            return out;
        }
        css = toCss(css);
        // The base URL given here does not matter, because callers resolve links themselves
        // through absUrl.
        Element doc = Jsoup.parse(html, "https://example.com/");
        for (Element e : doc.select(css)) out.add(e);
        return out;
    }
    private String ruleText(Element root, String rule) {
        if (rule == null || rule.isEmpty()) return "";
        if (root.tagName().equals("jsonitem")) {
            Object v = jsonPath(parseMaybeJson(root.attr("_json")), rule.startsWith("$.") || rule.startsWith("$[") ? rule : ("$." + rule));
            return v == null ? "" : String.valueOf(v);
        }
        String cur = "";
        for (String st : rule.split("##")) {
            st = st.trim(); if (st.isEmpty()) continue;
            // "@@xxx" 从当前结果中删除匹配的正则
            if (st.startsWith("@@")) { cur = cur.replaceAll(st.substring(2), ""); continue; }
            String sel = st; String mod = "text";
            if (sel.endsWith(">text") || sel.endsWith(">html")) {
                mod = sel.substring(sel.lastIndexOf('>') + 1);
                sel = sel.substring(0, sel.lastIndexOf('>')).trim();
            }
            int at = sel.lastIndexOf('@');
            String attr = at > 0 ? sel.substring(at + 1).trim() : null;
            if (at > 0) sel = sel.substring(0, at).trim();
            Element el = sel.isEmpty() ? root : root.selectFirst(toCss(sel));
            if (el == null) continue;
            if (attr != null) cur = el.attr(attr);
            else if ("html".equals(mod)) cur = el.html();
            else cur = el.text();
        }
        return cur.trim();
    }
    private String ruleAttr(Element root, String rule, String attrDefault) {
        if (rule == null || rule.isEmpty()) return "";
        if (root.tagName().equals("jsonitem")) {
            Object v = jsonPath(parseMaybeJson(root.attr("_json")), rule.startsWith("$.") || rule.startsWith("$[") ? rule : ("$." + rule));
            return v == null ? "" : String.valueOf(v);
        }
        int at = rule.lastIndexOf('@');
        String sel = at >= 0 ? rule.substring(0, at).trim() : rule;
        String attr = at >= 0 ? rule.substring(at + 1).trim() : attrDefault;
        Element el = sel.isEmpty() ? root : root.selectFirst(toCss(sel));
        if (el == null) return "";
        return el.attr(attr);
    }
    /**
     * An empty selector means the element itself.
     */
    private Element selectFirst(Element root, String sel) {
        if (sel == null || sel.isEmpty()) return root;
        return root.selectFirst(toCss(sel));
    }
    // legado 选择规则 → jsoup CSS
    private String toCss(String s) {
        if (s == null) return "";
        s = s.trim();
        if (s.startsWith("@XPath:")) s = s.substring(7);
        // 简化处理 //a[@class='xxx yyy']/text() 这类 XPath 常见写法
        if (s.startsWith("//") || s.startsWith("/")) {
            Matcher m = Pattern.compile("//([A-Za-z0-9]+)?\\[@class=['\"]([^'\"]+)['\"]\\]").matcher(s);
            if (m.find()) return "." + m.group(2).trim().replace(' ', '.');
            m = Pattern.compile("//([A-Za-z0-9]+)?\\[@id=['\"]([^'\"]+)['\"]\\]").matcher(s);
            if (m.find()) return "#" + m.group(2);
            m = Pattern.compile("//([A-Za-z0-9]+)").matcher(s);
            if (m.find()) return m.group(1);
            return "";
        }
        StringBuilder sb = new StringBuilder();
        String[] segs = s.split(">");
        for (int i = 0; i < segs.length; i++) {
            String seg = segs[i].trim();
            if (seg.startsWith("class.")) {
                String v = seg.substring(6).trim().replace(' ', '.');
                sb.append('.').append(v);
            } else if (seg.startsWith("id.")) {
                sb.append('#').append(seg.substring(3).trim());
            } else if (seg.startsWith("tag.")) {
                sb.append(seg.substring(4).trim());
            } else {
                sb.append(seg);
            }
            if (i < segs.length - 1) sb.append('>');
        }
        return sb.toString();
    }

    // ── JSON path ──────────────────────────────────────────
    private Object jsonPath(Object root, String path) {
        if (root == null || path == null) return null;
        String p = path.trim();
        if (p.startsWith("@Json:")) p = p.substring(6);
        boolean recursive = p.contains("$..");
        p = p.replaceFirst("^\\$(\\.\\.|\\.)?", "");
        if (p.isEmpty()) return root;
        if (recursive) {
            String last = p.substring(p.lastIndexOf('.') + 1);
            return deepFind(root, last);
        }
        Object cur = root;
        for (String seg : p.split("\\.")) {
            if (seg.isEmpty()) continue;
            // [idx]
            Matcher m = Pattern.compile("([^\\[]*)\\[(\\d+)\\]").matcher(seg);
            if (m.matches()) {
                if (!m.group(1).isEmpty()) cur = member(cur, m.group(1));
                // The index is applied only to an array; an out-of-range index gives null and ends
                // the walk.
                if (cur instanceof JSONArray) cur = ((JSONArray) cur).opt(Integer.parseInt(m.group(2)));
            } else {
                cur = member(cur, seg);
            }
            if (cur == null) return null;
        }
        return cur;
    }
    /**
     * Searches depth-first, checking an object's own key before its children. Returns null when
     * the key is absent everywhere.
     */
    private Object deepFind(Object o, String key) {
        if (o instanceof org.json.JSONObject) {
            org.json.JSONObject jo = (org.json.JSONObject) o;
            if (jo.has(key)) return jo.opt(key);
            java.util.Iterator<String> it = jo.keys();
            while (it.hasNext()) {
                Object v = deepFind(jo.opt(it.next()), key);
                if (v != null) return v;
            }
        } else if (o instanceof JSONArray) {
            org.json.JSONArray a = (org.json.JSONArray) o;
            for (int i = 0; i < a.length(); i++) {
                Object v = deepFind(a.opt(i), key);
                if (v != null) return v;
            }
        }
        return null;
    }
    /**
     * On an array this maps the lookup over every element and drops misses, so looking up "t" in
     * [{"t":1},{"x":2},{"t":3}] gives [1,3], and null when no element has it. Non-JSON values have
     * no members.
     */
    private Object member(Object o, String name) {
        if (o instanceof org.json.JSONObject) return ((org.json.JSONObject) o).opt(name);
        if (o instanceof org.json.JSONArray) {
            org.json.JSONArray a = (org.json.JSONArray) o;
            List<Object> out = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) {
                Object v = member(a.opt(i), name);
                if (v != null) out.add(v);
            }
            return out.isEmpty() ? null : new JSONArray(out);
        }
        return null;
    }
    /**
     * When parsing fails, the raw string is returned, which member then treats as having no
     * members.
     */
    private Object parseMaybeJson(String s) {
        try { return new JSONTokener(s).nextValue(); } catch (Throwable t) { return s; }
    }

    // ── 工具 ───────────────────────────────────────────────
    private String fillVars(String u) {
        if (u == null) return "";
        for (Map.Entry<String,String> e : vars.entrySet())
            u = u.replace("{{" + e.getKey() + "}}", e.getValue());
        return u;
    }
    private static String enc(String s) {
        // Uses form encoding, so spaces become "+", and null encodes as empty.
        try { return java.net.URLEncoder.encode(s == null ? "" : s, "UTF-8"); }
        catch (Exception e) { return ""; }
    }
    private static String firstNonEmpty(String a, String b) {
        return (a != null && !a.isEmpty()) ? a : (b == null ? "" : b);
    }
    /**
     * Anything starting with "http" is kept as is. Otherwise the path is resolved with
     * java.net.URL, so "c2.html" against a base ending in "/book/7/c1.html" becomes
     * "/book/7/c2.html" on the same host. On a resolution error, the input comes back unchanged.
     */
    private static String absUrl(String url, String base) {
        if (url == null || url.isEmpty()) return "";
        if (url.startsWith("http")) return url;
        try { return new URL(new URL(base), url).toString(); }
        catch (Exception e) { return url; }
    }
    /**
     * Script and style blocks go first so their contents do not survive tag stripping. br and
     * closing p tags become newlines before all other tags are removed. The common entities that
     * jsoup's html() emits are then decoded.
     */
    private static String cleanContent(String html) {
        if (html == null) return "";
        return html.replaceAll("(?i)<script[\\s\\S]*?</script>","")
                .replaceAll("(?i)<style[\\s\\S]*?</style>","")
                .replaceAll("<br\\s*/?>","\n").replaceAll("</p>","\n")
                .replaceAll("<[^>]+>","").replace("&nbsp;"," ")
                .replace("&amp;","&").replace("&lt;","<").replace("&gt;",">")
                .trim();
    }
    /**
     * Throws when the file is missing; listSources and importJson depend on their own catch blocks
     * for that case.
     */
    private static String read(File f) throws Exception {
        java.io.FileInputStream in = new java.io.FileInputStream(f);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192]; int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        in.close();
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }
    /**
     * Truncates and replaces the file's whole content.
     */
    private static void write(File f, String s) throws Exception {
        FileOutputStream out = new FileOutputStream(f);
        out.write(s.getBytes(StandardCharsets.UTF_8));
        out.close();
    }
}
