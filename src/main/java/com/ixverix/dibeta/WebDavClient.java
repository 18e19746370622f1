/*
 * Talks to a WebDAV server through OkHttp with HTTP Basic auth, resolving every path against a
 * base URL that is forced to end in a slash. testConnection, upload, download and list each build
 * their request through req and run it with execute(), which blocks the calling thread. Each of
 * them catches exceptions and returns false or a list instead of throwing, so callers see only
 * success or failure.
 */
package com.ixverix.dibeta;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class WebDavClient {
    private final String baseUrl;
    private final String user;
    private final String pass;
    private final OkHttpClient client;
    /**
     * Group 1 captures the text inside an href element, optionally namespace-prefixed as in
     * D:href, when that text ends in ".zip" and contains no '<'.
     */
    private static final Pattern HREF_ZIP =
            Pattern.compile("<(?:[\\w.-]+:)?href>([^<]*\\.zip)</(?:[\\w.-]+:)?href>");

    public WebDavClient(String url, String user, String pass) {
        // 自动加斜杠,防止路径拼接成 baseUrl+filename 时缺少分隔符
        this.baseUrl = (url != null && !url.endsWith("/")) ? url + "/" : url;
        this.user = user;
        this.pass = pass;
        // Each instance has its own client: 15 s to connect, 60 s per read or write, and a retry
        // on connection failure.
        this.client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
    }

    /**
     * Built anew for each request. NO_WRAP keeps the Base64 text on one line, because a header
     * value cannot contain line breaks.
     */
    private String authHeader() {
        return "Basic " + Base64.encodeToString(
                (user + ":" + pass).getBytes(StandardCharsets.UTF_8),
                Base64.NO_WRAP);
    }

    /** 构造一个带认证的 Request.Builder,path 相对 baseUrl */
    private Request.Builder req(String path, String method) {
        return req(path, method, null);
    }

    /**
     * A null path means the base URL itself. Any other path is appended as given, so it must
     * already be relative and URL-encoded; a leading slash would give a double slash.
     */
    private Request.Builder req(String path, String method, RequestBody body) {
        String safe = path == null ? "" : path;
        String fullUrl = baseUrl + safe;
        return new Request.Builder()
                .url(fullUrl)
                .method(method, body)
                .header("Authorization", authHeader());
    }

    /** PROPFIND 根目录验证连通性 */
    public boolean testConnection() {
        try {
            // Depth 0 asks about the base collection only; any 2xx status counts as connected,
            // while other statuses and network errors count as not connected.
            Request r = req("", "PROPFIND").header("Depth", "0").build();
            try (Response resp = client.newCall(r).execute()) {
                return resp.isSuccessful();
            }
        } catch (Exception e) {
            return false;
        }
    }

    /** PUT 上传文件到 path */
    public boolean upload(String path, File file) {
        try {
            // The content type is always application/zip, whatever file is passed in.
            RequestBody body = RequestBody.create(file, MediaType.parse("application/zip"));
            // The body goes in with the method: OkHttp refuses a PUT built without one.
            Request r = req(path, "PUT", body)
                    .build();
            try (Response resp = client.newCall(r).execute()) {
                return resp.isSuccessful();
            }
        } catch (Exception e) {
            return false;
        }
    }

    /** GET 下载到 destFile */
    public boolean download(String path, File destFile) {
        try {
            Request r = req(path, "GET").build();
            try (Response resp = client.newCall(r).execute()) {
                if (!resp.isSuccessful()) return false;
                ResponseBody body = resp.body();
                if (body == null) return false;
                // Writes to a sibling ".part" file first, so destFile only appears once the whole
                // body has been copied.
                File tmp = new File(destFile.getPath() + ".part");
                try (InputStream in = body.byteStream();
                     FileOutputStream out = new FileOutputStream(tmp)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    out.flush();
                } catch (Exception e) {
                    // A failed copy deletes the partial file and rethrows, and the outer catch
                    // turns that into false.
                    tmp.delete();
                    throw e;
                }
                // Returns the rename result, so a fully downloaded file that cannot be moved still
                // gives false.
                return tmp.renameTo(destFile);
            }
        } catch (Exception e) {
            return false;
        }
    }

    /** PROPFIND 列出 .zip 文件的 href 列表 */
    public List<String> list(String path) {
        List<String> result = new ArrayList<>();
        try {
            // Depth 1 asks for the collection and its direct children.
            Request r = req(path, "PROPFIND").header("Depth", "1").build();
            try (Response resp = client.newCall(r).execute()) {
                // A non-2xx status or a missing body gives an empty list, not an error.
                if (!resp.isSuccessful()) return result;
                ResponseBody body = resp.body();
                if (body == null) return result;
                // 简单按行抽取 <href>...</href>(不引 XML 库)
                BufferedReader br = new BufferedReader(new InputStreamReader(body.byteStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = br.readLine()) != null) {
                    // Every <href> or namespace-prefixed <X:href> on the line whose value
                    // ends in ".zip" matches, even when several share one line.
                    Matcher m = HREF_ZIP.matcher(line);
                    while (m.find()) {
                        // Each href is added exactly as it appears in the response, without URL
                        // decoding.
                        result.add(m.group(1));
                    }
                }
                br.close();
            }
        } catch (Exception ignore) {
        }
        // An exception partway through reading still returns the hrefs collected up to that point.
        return result;
    }
}
