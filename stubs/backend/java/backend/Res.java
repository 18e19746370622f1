/* Stand-in backend: one answer (status, content type, extra headers, body bytes or a file). */
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class Res {
    final int code;
    final String type;
    final byte[] body;
    final File file;
    final Map<String, String> headers = new LinkedHashMap<>();

    private Res(int code, String type, byte[] body, File file) {
        this.code = code; this.type = type; this.body = body; this.file = file;
    }

    static Res json(int code, Object value) {
        return new Res(code, "application/json; charset=utf-8", Json.GSON.toJson(value).getBytes(StandardCharsets.UTF_8), null);
    }

    static Res html(int code, String html) {
        return new Res(code, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8), null);
    }

    /** A stored file; attachment=false lets a browser show it inline. */
    static Res file(File f, String mime, String name, boolean attachment) {
        Res r = new Res(200, mime == null || mime.isEmpty() ? "application/octet-stream" : mime, null, f);
        String ascii = name.replaceAll("[^A-Za-z0-9._-]", "_");
        String enc;
        try { enc = URLEncoder.encode(name, "UTF-8").replace("+", "%20"); } catch (Exception e) { enc = ascii; }
        r.headers.put("Content-Disposition", (attachment ? "attachment" : "inline")
                + "; filename=\"" + ascii + "\"; filename*=UTF-8''" + enc);
        return r;
    }

    /** Raw bytes with a given status and type (partial content, redirects, generated media). */
    static Res bytes(int code, String type, byte[] body) {
        return new Res(code, type, body, null);
    }

    Res header(String k, String v) {
        headers.put(k, v);
        return this;
    }

    void send(HttpExchange ex, boolean head) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        for (Map.Entry<String, String> h : headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
        long len = file != null ? file.length() : body.length;
        if (head) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(len));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, len == 0 ? -1 : len);
        if (len == 0) return;
        try (OutputStream out = ex.getResponseBody()) {
            if (file != null) {
                try (InputStream in = new FileInputStream(file)) { StubBackend.copy(in, out); }
            } else {
                out.write(body);
            }
        }
    }
}
