/*
 * Stand-in backend: the server's own outgoing requests (the video-parse proxy, the aggregate
 * parser reading the platform pages, the karaoke parser reading kg.qq.com, IPTV source checks).
 * The stand-in reaches only the hosts it serves itself: the request goes over plain HTTP to this
 * server on 127.0.0.1 with the Host header of the URL. Any other host is refused, since this
 * machine has no way out.
 */
package backend;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class Loopback {
    private Loopback() {}

    static final class Resp {
        int code;
        String url;
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] body = new byte[0];

        String header(String k) {
            String v = headers.get(k.toLowerCase(Locale.ROOT));
            return v == null ? "" : v;
        }

        String text() { return new String(body, StandardCharsets.UTF_8); }
    }

    private static volatile StubBackend server;

    static void attach(StubBackend b) { server = b; }

    /** The data folder of the running server (generated media and uploads of part 2 live under it). */
    static java.io.File dataDir() { return server.store.dataDir; }

    static boolean served(String host) {
        StubBackend b = server;
        return b != null && b.hostNames().contains(host.toLowerCase(Locale.ROOT));
    }

    /** GET url with the given request headers, following up to 5 redirects. */
    static Resp get(String url, Map<String, String> headers) throws IOException {
        String cur = url;
        for (int hop = 0; hop < 6; hop++) {
            Resp r = once(cur, headers);
            if (r.code >= 300 && r.code < 400 && !r.header("location").isEmpty()) {
                cur = URI.create(cur).resolve(r.header("location")).toString();
                continue;
            }
            return r;
        }
        throw new IOException("重定向次数过多：" + url);
    }

    private static Resp once(String url, Map<String, String> headers) throws IOException {
        URI u;
        try { u = URI.create(url); } catch (Exception e) { throw new ApiError(400, "地址无效：" + url); }
        String host = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT);
        if (!served(host)) throw new ApiError(502, "源站无法访问：" + (host.isEmpty() ? url : host));
        String path = (u.getRawPath() == null || u.getRawPath().isEmpty() ? "/" : u.getRawPath())
                + (u.getRawQuery() == null ? "" : "?" + u.getRawQuery());
        try (Socket s = new Socket("127.0.0.1", 80)) {
            s.setSoTimeout(60000);
            StringBuilder req = new StringBuilder("GET ").append(path).append(" HTTP/1.1\r\n")
                    .append("Host: ").append(host).append("\r\nConnection: close\r\n");
            if (headers != null) for (Map.Entry<String, String> h : headers.entrySet()) {
                if (h.getValue() != null && !h.getValue().isEmpty()) req.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
            }
            req.append("\r\n");
            OutputStream out = s.getOutputStream();
            out.write(req.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
            InputStream in = new BufferedInputStream(s.getInputStream());
            Resp r = new Resp();
            r.url = url;
            String status = line(in);
            String[] parts = status.split(" ");
            if (parts.length < 2) throw new IOException("源站应答无效");
            r.code = Integer.parseInt(parts[1]);
            String h;
            while (!(h = line(in)).isEmpty()) {
                int c = h.indexOf(':');
                if (c > 0) r.headers.put(h.substring(0, c).trim().toLowerCase(Locale.ROOT), h.substring(c + 1).trim());
            }
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            String cl = r.header("content-length");
            if (!cl.isEmpty()) {
                long n = Long.parseLong(cl);
                byte[] buf = new byte[65536];
                while (n > 0) {
                    int k = in.read(buf, 0, (int) Math.min(buf.length, n));
                    if (k < 0) break;
                    bo.write(buf, 0, k);
                    n -= k;
                }
            } else {
                StubBackend.copy(in, bo);
            }
            r.body = bo.toByteArray();
            return r;
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') if (c != '\r') bo.write(c);
        return bo.toString("ISO-8859-1");
    }
}
