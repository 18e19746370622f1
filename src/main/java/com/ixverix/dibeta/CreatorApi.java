package com.ixverix.dibeta;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;

/**
 * 创作模块（问卷/官网/网页）的云端接口，与网页版共用作品数据。阻塞调用，放在后台线程。
 * POST /api/creator/&lt;action&gt;（JSON，action = list/create/save/status/results/delete），
 * GET /api/creator/get?id=，POST /api/creator/upload?name=（原始字节）→ {ok,url}。
 * 每个地址都带 sharecode；HTTP 出错时返回的 JSON 补上 error。
 */
public final class CreatorApi {

    private static final String BASE = "https://creator.example";
    private static final String SHARE_CODE = "YOUR_SHARE_CODE";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private CreatorApi() {}

    public static JSONObject post(String action, JSONObject p) throws Exception {
        return send("POST", "/api/creator/" + action, p.toString().getBytes(UTF8), "application/json; charset=utf-8");
    }

    public static JSONObject get(String id) throws Exception {
        return send("GET", "/api/creator/get?id=" + enc(id), null, null);
    }

    public static JSONObject upload(byte[] data, String fileName) throws Exception {
        return send("POST", "/api/creator/upload?name=" + enc(fileName), data, "application/octet-stream");
    }

    private static String url(String p) {
        return BASE + p + (p.indexOf('?') >= 0 ? '&' : '?') + "sharecode=" + SHARE_CODE;
    }

    private static String enc(String s) {
        try { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); } catch (Exception e) { return ""; }
    }

    private static JSONObject send(String method, String path, byte[] body, String type) throws Exception {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url(path)).openConnection();
            c.setRequestMethod(method);
            c.setConnectTimeout(8000);
            c.setReadTimeout(body != null && body.length > 1 << 20 ? 60000 : 30000);
            c.setUseCaches(false);
            c.setRequestProperty("Accept", "application/json");
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", type);
                c.setFixedLengthStreamingMode(body.length);
                try (OutputStream os = c.getOutputStream()) { os.write(body); }
            }
            int code = c.getResponseCode();
            String txt = TtsApi.readAll(code >= 400 ? c.getErrorStream() : c.getInputStream());
            JSONObject j = new JSONObject(txt.isEmpty() ? "{}" : txt);
            if (code >= 400 && !j.has("error")) j.put("error", "HTTP " + code);
            return j;
        } finally {
            if (c != null) try { c.disconnect(); } catch (Exception ignored) {}
        }
    }
}
