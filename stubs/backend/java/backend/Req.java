/* Stand-in backend: one request (host, method, path, query, headers, body). */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class Req {
    final HttpExchange ex;
    final String host;
    final String method;
    final String path;
    private final Map<String, String> query = new LinkedHashMap<>();
    private byte[] body;
    private JsonObject json;

    Req(HttpExchange ex) {
        this.ex = ex;
        this.host = StubBackend.hostOf(ex);
        this.method = ex.getRequestMethod().toUpperCase();
        this.path = ex.getRequestURI().getRawPath() == null ? "/" : decode(ex.getRequestURI().getRawPath());
        parseForm(ex.getRequestURI().getRawQuery(), query);
    }

    static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = decode(eq < 0 ? part : part.substring(0, eq));
            String v = eq < 0 ? "" : decode(part.substring(eq + 1));
            if (!into.containsKey(k)) into.put(k, v);
        }
    }

    static String decode(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    /** Query parameter, "" when absent. */
    String query(String k) {
        String v = query.get(k);
        return v == null ? "" : v;
    }

    /** Request header, "" when absent. */
    String header(String k) {
        String v = ex.getRequestHeaders().getFirst(k);
        return v == null ? "" : v;
    }

    InputStream bodyStream() {
        return ex.getRequestBody();
    }

    byte[] body() throws IOException {
        if (body == null) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            StubBackend.copy(bodyStream(), bo);
            body = bo.toByteArray();
        }
        return body;
    }

    /** Streams the whole body into a new temp file in dir. */
    File bodyToFile(File dir) throws IOException {
        File f = File.createTempFile("upload", ".part", dir);
        try (OutputStream out = new FileOutputStream(f)) {
            StubBackend.copy(bodyStream(), out);
        }
        return f;
    }

    /** JSON body; a missing or broken body is refused. */
    JsonObject json() throws IOException {
        if (json == null) {
            String text = new String(body(), StandardCharsets.UTF_8).trim();
            if (text.isEmpty()) throw new ApiError(400, "请求体为空");
            try {
                JsonElement e = JsonParser.parseString(text);
                if (!e.isJsonObject()) throw new ApiError(400, "请求体不是 JSON 对象");
                json = e.getAsJsonObject();
            } catch (ApiError e) {
                throw e;
            } catch (Exception e) {
                throw new ApiError(400, "请求体不是有效的 JSON");
            }
        }
        return json;
    }

    /** Form fields of an application/x-www-form-urlencoded body. */
    Map<String, String> form() throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        parseForm(new String(body(), StandardCharsets.UTF_8), m);
        return m;
    }

    /** Reads what is left of the body so that the client's upload completes before the answer. */
    void drain() {
        try {
            InputStream in = ex.getRequestBody();
            byte[] buf = new byte[64 * 1024];
            while (in.read(buf) > 0) { /* discard */ }
        } catch (IOException ignored) {
        }
    }

    /** The admin credential of a request: body key/devKey, else query key. */
    String credential() throws IOException {
        String k = "";
        if ("POST".equals(method)) {
            JsonObject o = json();
            k = Json.str(o, "key");
            if (k.isEmpty()) k = Json.str(o, "devKey");
        }
        if (k.isEmpty()) k = query("key");
        return k.trim();
    }
}
