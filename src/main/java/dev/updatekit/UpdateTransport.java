/*
 * Fetches update metadata and package files from an ordered list of base endpoints, moving to the
 * next endpoint whenever one attempt fails. The constructor builds that list once, and read,
 * download and networkSecurityXml all walk it in order. read collects a small response body with
 * size and time limits, then hands it to a Verify callback. download streams to a file while
 * hashing and rejects any result whose length or SHA-256 differs from what the caller expects.
 * Requests to the built-in HTTPS endpoint go through one lazily built socket factory shared by
 * every instance.
 */
package dev.updatekit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Platform-neutral transport. When the primary address is one of the built-in endpoints, the pinned HTTPS
 * endpoint is tried first and the built-in plain HTTP endpoints last.
 */
public final class UpdateTransport {
    private static final String API = "https://203.0.113.10:18443/api/v1/public/";
    private static final String HTTP = "http://203.0.113.10/updatekit/";
    /** Public certificate pinned for the built-in HTTPS endpoint. */
    private static final String CERTIFICATE = "-----BEGIN CERTIFICATE-----\nMIIEKDCCApCgAwIBAgIUESYxWXkNpobuZo+Vlv3GxnWoRrcwDQYJKoZIhvcNAQEL\nBQAwIjEgMB4GA1UEAwwXVXBkYXRlS2l0IFB1Ymxpc2hlciBBUEkwHhcNMjYxMDA5\nMTYwNDUxWhcNMzYxMDA3MTYwNDUxWjAiMSAwHgYDVQQDDBdVcGRhdGVLaXQgUHVi\nbGlzaGVyIEFQSTCCAaIwDQYJKoZIhvcNAQEBBQADggGPADCCAYoCggGBAJLicg5L\nc1dX3k0nI8lnJsUk+beKargGdatNR2xA9QXKRQq4J+zj8dLETtHLf+WGdKHgFWnh\nCQJ7R9dhzrvaRCtN4+EF0fDjBDuP5610rvHXV3XixaKCKAjdgl2vd/Up5PnUgZKL\nfUjZfGFnnc8Y1KKE1r6rbWvyHetQEmOjGSR457X744mfQU/6588LJ7UR/vO613Xg\nPE15Els42L5mmdz6Inb6dFJEC7Yydw5rMvS4RAuuOTka8L1KQzAfInPk/Zn/UBX7\ndlskq6j5wJTo5SA5sVQ7RAr/yimB0wuR1kFHpqHw2GfCls27lqlu++NRBQ6mnh13\n9AyMrzZjntRQBEW8dPuLuMSysiv2Fcnb8KvlNhVNhm3mfEEwFrwKhZBwd51C8D89\n6eeU3NCg8osnZ9zhBLDudtd0oxrcCqmFw64JKkjb273rm5bPOLvCpmyu7raLw/nJ\nZH5VtM+7lv6AjE4s32i1zBNqtis1QvyFjIoPKSBumood722oR9wegrBw6wIDAQAB\no1YwVDAPBgNVHREECDAGhwQmTLZwMBIGA1UdEwEB/wQIMAYBAf8CAQAwDgYDVR0P\nAQH/BAQDAgGmMB0GA1UdDgQWBBSAXphfI9BD+P1l0BwVDL587dtL+TANBgkqhkiG\n9w0BAQsFAAOCAYEAI2QBFUfHb7Blf9PwFl73jv9QSfNgQIctuDcVjhcoqAvBmOQw\nr1ymE7MXKsbQ0z1EKIzO0WTBrddCkgOYpkPVozTS/4oTQBzDKw2fPWxYyXrPM+S5\nd2rymEzh8K013KhlA/4TxTcEDMrgO1F7YUEX+5zyfTyAZJn+tLayBoiKkabDVNE/\nPLO4ew8v07z9m46NaY64cNo67n2E7BZY2keaC1ka31yz83aq68kzN87eGZGw8MyQ\nZNJEMIToML0MMMGXgedfFdBrchOix74VEZcNzgRZEiEJABstk72KbUCKTqzA0X7F\nlcEDNpP5SOKFM6lToKBjRt7DumlBvE0JMcDuOe8WJgu133SzJxpdXcTCPqXpUq/h\n97sqzW6e/FHGszvFJQ+7S3yOeebe7DQaVKOdWirlWBFfzuAN5CWOwPPZrxiJlbHR\nxdCjOJ0aj0YIEM+0WhTAK58bgTR2X1hHh6m2FWCsDmPK3C+fc50U1AuQEagFQW4X\nxYXkOadTJ3MK94W+\n-----END CERTIFICATE-----\n";
    /**
     * Built on the first call to tls() and then reused; it is only read or written inside that
     * synchronized method.
     */
    private static SSLSocketFactory tls;
    /**
     * Distinct normalized base URLs in the order they are tried; the list always holds at least
     * the primary address.
     */
    private final List<String> sources;
    /** Parses and verifies a fetched response body. */
    public interface Verify<T> { T parse(byte[] body) throws Exception; }
    /** Download callback.  isCancelled is checked between socket reads. */
    public interface DownloadListener {
        void onProgress(long received, long total);
        boolean isCancelled();
    }

    /** Helper to build a transport config from primitive values. */
    public static JSONObject config(String baseUrl, String appId, String channel, String publicKey) {
        try {
            return new JSONObject()
                    .put("base_url", baseUrl)
                    .put("app_id", appId)
                    .put("channel", channel)
                    .put("public_key", publicKey);
        } catch (Exception error) { throw new IllegalArgumentException(error); }
    }
    /**
     * Wraps every failure in IllegalArgumentException, including the ones thrown below for a bad
     * fallback list.
     */
    public UpdateTransport(JSONObject config) {
        try {
            String primary = base(config.getString("base_url"));
            LinkedHashSet<String> ordered = new LinkedHashSet<>();
            // An exact string match after normalization, so a built-in address written with extra
            // path or a different port does not count.
            boolean longCode = primary.equals("http://203.0.113.10:18880/") || primary.equals(HTTP)
                    || primary.equals(API);
            if (longCode) ordered.add(API);
            // The LinkedHashSet drops repeats but keeps first positions. With the primary equal to
            // HTTP, the list is API, HTTP, any fallbacks, then the port 18880 address; the later
            // HTTP add changes nothing.
            ordered.add(primary);
            JSONArray fallbacks = config.optJSONArray("fallback_base_urls");
            // Rejects a fallback_base_urls key whose value is not a JSON array, instead of
            // silently ignoring it.
            if (config.has("fallback_base_urls") && fallbacks == null)
                throw new IllegalArgumentException("备用地址格式无效");
            if (fallbacks != null) {
                if (fallbacks.length() > 3) throw new IllegalArgumentException("备用更新地址最多三个");
                // getString throws for a non-string element, and each fallback gets the same
                // validation as the primary.
                for (int i = 0; i < fallbacks.length(); i++) ordered.add(base(fallbacks.getString(i)));
            }
            if (longCode) { ordered.add(HTTP); ordered.add("http://203.0.113.10:18880/"); }
            sources = new ArrayList<>(ordered);
        } catch (Exception error) { throw new IllegalArgumentException("更新地址配置无效", error); }
    }

    /**
     * Validates and normalizes a base endpoint: only http and https without user info, query or
     * fragment are accepted, and the result always ends with a slash.
     */
    private static String base(String value) throws Exception {
        URL url = new URL(value);
        if ((!url.getProtocol().equals("http") && !url.getProtocol().equals("https"))
                || url.getHost().isEmpty() || url.getUserInfo() != null || url.getQuery() != null
                || url.getRef() != null) throw new IOException("Invalid update URL");
        return value.endsWith("/") ? value : value + "/";
    }

    /** Generates the exact cleartext grant needed by Android's network security policy. */
    public static String networkSecurityXml(JSONObject config) throws Exception {
        LinkedHashSet<String> cleartext = new LinkedHashSet<>();
        // Builds a transport so the config gets the same validation and ordering as at runtime;
        // only the hosts of plain HTTP sources are collected.
        for (String source : new UpdateTransport(config).sources) {
            URL url = new URL(source);
            // Hosts are gathered in a set, so the built-in plain endpoints, which share one host,
            // produce a single domain entry.
            if (url.getProtocol().equals("http")) cleartext.add(url.getHost());
        }
        StringBuilder xml = new StringBuilder("<network-security-config><base-config cleartextTrafficPermitted=\"false\"/>");
        if (!cleartext.isEmpty()) {
            xml.append("<domain-config cleartextTrafficPermitted=\"true\">");
            for (String host : cleartext) {
                xml.append("<domain includeSubdomains=\"false\">")
                        .append(host.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                        .append("</domain>");
            }
            xml.append("</domain-config>");
        }
        return xml.append("</network-security-config>").toString();
    }

    /** Builds a socket factory that trusts only the bundled certificate; used for the built-in HTTPS endpoint. */
    private static synchronized SSLSocketFactory tls() throws Exception {
        if (tls == null) {
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty store, so the pinned certificate below is its
            // only trust anchor.
            trusted.load(null, null);
            trusted.setCertificateEntry("updatekit",
                    CertificateFactory.getInstance("X.509").generateCertificate(
                            new ByteArrayInputStream(CERTIFICATE.getBytes(StandardCharsets.US_ASCII))));
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(trusted);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, factory.getTrustManagers(), null);
            tls = context.getSocketFactory();
        }
        return tls;
    }

    /**
     * Joins base and resource. Against a base ending in /api/v1/public/, a leading "apps/" (5
     * chars) or "api/v1/public/" (14 chars) is removed, so "apps/x.json" becomes API + "x.json"
     * but stays HTTP + "apps/x.json" on the plain endpoint.
     */
    private static String address(String base, String resource, boolean metadata) {
        if (base.endsWith("/api/v1/public/")) {
            if (resource.startsWith("apps/")) resource = resource.substring(5);
            else if (resource.startsWith("api/v1/public/")) resource = resource.substring(14);
        }
        String result = base + resource;
        // Adds _uk with "&" when the resource already has a query, otherwise with "?".
        if (metadata) result += (result.contains("?") ? "&" : "?") + "_uk=" + UUID.randomUUID();
        return result;
    }
    /**
     * Carries the HTTP status so read can tell 404 and 409 apart from other failures.
     */
    private static final class Status extends IOException {
        final int code; Status(int code) { super("HTTP " + code); this.code = code; }
    }
    private static HttpURLConnection connect(String address, int readTimeout) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            // Matches only addresses built on the built-in HTTPS base. That base is https, so the
            // cast holds.
            if (address.startsWith(API)) ((HttpsURLConnection) connection).setSSLSocketFactory(tls());
            connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
            connection.setConnectTimeout(8000); connection.setReadTimeout(readTimeout);
            connection.setRequestProperty("Cache-Control", "no-cache, no-store");
            connection.setRequestProperty("Pragma", "no-cache");
            connection.setRequestProperty("User-Agent", "DeveloperUpdater/2.2.1");
            // getResponseCode sends the request. Any status other than 200, including redirects
            // that are not followed, becomes a Status, and the catch disconnects before
            // rethrowing.
            int code = connection.getResponseCode(); if (code != 200) throw new Status(code); return connection;
        } catch (Exception error) { connection.disconnect(); throw error; }
    }
    /**
     * Each source is tried in turn. Read, status and parse failures all move on to the next
     * source, except 409, which aborts at once. Returns null only when notFoundIsNull is set and
     * every source answered 404.
     */
    public <T> T read(String resource, Verify<T> verifier, boolean notFoundIsNull) throws Exception {
        // Metadata requests carry a random query parameter so that caches never answer them.
        Exception last = null; boolean allNotFound = true;
        for (String source : sources) {
            boolean missing = false;
            try {
                HttpURLConnection connection = connect(address(source, resource, true), 8000);
                byte[] body;
                try (InputStream input = connection.getInputStream();
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    long started = System.nanoTime();
                    byte[] buffer = new byte[8192]; int count;
                    while ((count = input.read(buffer)) != -1) {
                        // Limits the body to 262144 bytes. The 15 second budget is checked only
                        // after a read returns; a stalled read is bounded by the 8000 ms read
                        // timeout instead.
                        if (output.size() + count > 256 * 1024
                                || System.nanoTime() - started > 15_000_000_000L)
                            throw new IOException("更新清单过大或读取超时");
                        output.write(buffer, 0, count);
                    }
                    body = output.toByteArray();
                } finally {
                    // Disconnects before parsing, so the verifier works only on the buffered
                    // bytes.
                    connection.disconnect();
                }
                return verifier.parse(body);
            } catch (Exception error) {
                last = error; missing = error instanceof Status && ((Status) error).code == 404;
                if (error instanceof Status && ((Status) error).code == 409)
                    throw new IOException("公告已变化，请刷新列表", error);
            }
            // A parse failure or any non-404 error clears allNotFound, so one such source turns a
            // would-be null into an exception.
            allNotFound &= missing;
        }
        if (notFoundIsNull && allNotFound) return null;
        throw new IOException("更新读取失败，已尝试 " + sources.size() + " 条线路；不能确认是否有新版。"
                + (last == null ? "" : last.getMessage()), last);
    }
    public void download(String resource, long expectedBytes, String expectedSha256, File destination) throws Exception {
        // Same as the five-argument form without progress or cancellation.
        download(resource, expectedBytes, expectedSha256, destination, null);
    }
    public void download(String resource, long expectedBytes, String expectedSha256, File destination,
            DownloadListener listener) throws Exception {
        Exception last = null;
        for (String source : sources) {
            try {
                HttpURLConnection connection = connect(address(source, resource, false), 15000);
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long started = System.nanoTime();
                long total = 0;
                try (InputStream input = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(destination, false)) {
                    byte[] buffer = new byte[65536]; int count;
                    while ((count = input.read(buffer)) != -1) {
                        // Cancellation is seen only after a read returns data, so a stalled read
                        // waits for the 15000 ms read timeout first.
                        if (listener != null && listener.isCancelled())
                            throw new IOException("下载已取消");
                        total += count;
                        // The size is checked before writing, so no more than expectedBytes ever
                        // reaches the file. The time limit is 30 × 60 × 10^9 ns, that is 1.8 ×
                        // 10^12 ns.
                        if (total > expectedBytes || System.nanoTime() - started > 30L * 60L * 1_000_000_000L)
                            throw new IOException("下载大小超限或超过 30 分钟");
                        digest.update(buffer, 0, count); output.write(buffer, 0, count);
                        // Reports progress against expectedBytes, not the server's content length.
                        if (listener != null) listener.onProgress(total, expectedBytes);
                    }
                    // Forces the bytes to storage before the hash result is trusted.
                    output.getFD().sync();
                } finally {
                    connection.disconnect();
                }
                StringBuilder actual = new StringBuilder();
                // Produces lowercase two-digit hex per byte. The comparison below is
                // case-sensitive, so expectedSha256 must be 64 lowercase hex characters.
                for (byte value : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
                // The length check catches a body that ended short; the size check in the loop has
                // already caught one that ran long.
                if (total != expectedBytes || !expectedSha256.equals(actual.toString()))
                    throw new SecurityException("安装包校验失败");
                return;
            } catch (Exception error) {
                // Deletes the partial or rejected file before trying the next source. A
                // cancellation is rethrown at once instead of trying further sources.
                last = error; destination.delete();
                if (listener != null && listener.isCancelled()) throw error;
            }
        }
        throw new IOException("所有下载线路均失败，未保留不完整或校验失败的安装包。"
                + (last == null ? "" : last.getMessage()), last);
    }
}
