package com.ixverix.dibeta;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 云端配音（彩铃）接口：/api/tts/*（自动带 sharecode）。
 * 全部是阻塞调用，只能在后台线程里用。
 */
public final class TtsApi {

    private static final String BASE = "https://tts-api.example";
    private static final String SHARE_CODE = "YOUR_SHARE_CODE";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private TtsApi() {}

    /** 一个云端音色。 */
    public static final class Voice {
        public String id = "", name = "", tag = "";
    }

    /** 一首在线背景乐预设；preview 是试听文件的服务端路径。 */
    public static final class BgmPreset {
        public String id = "", name = "", preview = "";
    }

    /** 服务端相对路径 → 带 sharecode 的完整地址；http(s) 地址原样返回。 */
    public static String abs(String relPath) {
        if (relPath == null || relPath.isEmpty()) return "";
        if (relPath.startsWith("http")) return relPath;
        String p = relPath.startsWith("/") ? relPath : "/" + relPath;
        return BASE + p + (p.indexOf('?') >= 0 ? '&' : '?') + "sharecode=" + SHARE_CODE;
    }

    /** GET /api/tts/caps → {edgeTts, voices:[{id,name,tag}], bgmPresets:[{id,name,preview}]} */
    public static JSONObject caps() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(abs("/api/tts/caps")).openConnection();
        try {
            c.setRequestMethod("GET");
            c.setConnectTimeout(10000); c.setReadTimeout(20000);
            c.setUseCaches(false);
            c.setRequestProperty("Accept", "application/json");
            int code = c.getResponseCode();
            String text = readAll(code >= 400 ? c.getErrorStream() : c.getInputStream());
            // A server error is an exception here: without caps nothing on the page can work.
            if (code >= 400) throw new RuntimeException("HTTP " + code + errText(text));
            return new JSONObject(text.isEmpty() ? "{}" : text);
        } finally { try { c.disconnect(); } catch (Exception ignored) {} }
    }

    /** caps 里的音色，按服务端给出的顺序（彩铃页与音色选择页都以这个下标互传）。 */
    public static List<Voice> parseVoices(JSONObject caps) {
        List<Voice> out = new ArrayList<>();
        JSONArray a = caps == null ? null : caps.optJSONArray("voices");
        if (a == null) return out;
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            Voice v = new Voice();
            v.id = o.optString("id", "");
            v.name = o.optString("name", v.id);
            v.tag = o.optString("tag", "");
            // A voice without an id cannot be sent to synthesis, so it is not listed.
            if (!v.id.isEmpty()) out.add(v);
        }
        return out;
    }

    /** caps 里的在线背景乐预设。 */
    public static List<BgmPreset> parseBgmPresets(JSONObject caps) {
        List<BgmPreset> out = new ArrayList<>();
        JSONArray a = caps == null ? null : caps.optJSONArray("bgmPresets");
        if (a == null) return out;
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            BgmPreset p = new BgmPreset();
            p.id = o.optString("id", "");
            p.name = o.optString("name", p.id);
            p.preview = o.optString("preview", "");
            if (!p.id.isEmpty()) out.add(p);
        }
        return out;
    }

    /** POST /api/tts/synthesize → {ok,error,path,bytes}；HTTP 错误也尽量带回服务端 error。 */
    public static JSONObject synthesize(String jsonBody) throws Exception {
        byte[] payload = (jsonBody == null ? "{}" : jsonBody).getBytes(UTF8);
        HttpURLConnection c = (HttpURLConnection) new URL(abs("/api/tts/synthesize")).openConnection();
        try {
            c.setRequestMethod("POST");
            // Synthesis with background music mixing can take a while on the server.
            c.setConnectTimeout(15000); c.setReadTimeout(120000);
            c.setDoOutput(true); c.setUseCaches(false);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.setRequestProperty("Accept", "application/json");
            c.setFixedLengthStreamingMode(payload.length);
            OutputStream os = c.getOutputStream();
            os.write(payload); os.flush(); os.close();
            int code = c.getResponseCode();
            String text = readAll(code >= 400 ? c.getErrorStream() : c.getInputStream());
            JSONObject j = new JSONObject(text.isEmpty() ? "{}" : text);
            if (code >= 400 && !j.has("error")) j.put("error", "HTTP " + code);
            return j;
        } finally { try { c.disconnect(); } catch (Exception ignored) {} }
    }

    /** 读完整个流（UTF-8）；null 流读作 ""。 */
    public static String readAll(InputStream in) throws Exception {
        if (in == null) return "";
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[8192]; int n;
        while ((n = in.read(b)) > 0) bo.write(b, 0, n);
        try { in.close(); } catch (Exception ignored) {}
        return new String(bo.toByteArray(), UTF8);
    }

    private static String errText(String body) {
        try { String e = new JSONObject(body).optString("error", ""); return e.isEmpty() ? "" : "：" + e; }
        catch (Exception e) { return ""; }
    }
}
