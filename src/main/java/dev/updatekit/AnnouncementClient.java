/*
 * Fetches signed announcement documents through UpdateTransport and checks them before returning
 * them. read verifies an RS256 envelope against the configured RSA public key, then checks that
 * the payload names the expected kind, this app id, Android and this channel. page fetches a
 * listing in pages of 50 and checks its paging fields against the requested offset and revision.
 * It also accepts a one-item legacy "items" form on the first page. detail fetches one
 * announcement and requires the revision the caller got from the listing.
 */
package dev.updatekit;

import android.util.Base64;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AnnouncementClient {
    private final UpdateTransport transport;
    private final String base;
    private final String app;
    private final String channel;
    private final String key;

    public AnnouncementClient(String baseUrl, String appId, String channel, String publicKey) {
        this(UpdateTransport.config(baseUrl, appId, channel, publicKey));
    }

    public AnnouncementClient(JSONObject config) {
        // optString gives "" for missing fields, so a missing app id, channel or URL fails the
        // checks below; the public key is not checked until the first read.
        String url = config.optString("base_url"), id = config.optString("app_id"), stream = config.optString("channel"), signingKey = config.optString("public_key");
        transport = new UpdateTransport(config);
        // The app id is spliced into request paths, so it must start with a lowercase letter or
        // digit, stay within 80 characters and contain no "..".
        if (!id.matches("[a-z0-9][a-z0-9._-]{0,79}") || id.contains("..") || !(stream.equals("stable") || stream.equals("beta")))
            throw new IllegalArgumentException("Invalid app/channel");
        try {
            URL parsed = new URL(url);
            // Only plain http or https bases without user info, query or fragment are accepted,
            // because request paths are appended to the base.
            if (!(parsed.getProtocol().equals("http") || parsed.getProtocol().equals("https")) || parsed.getUserInfo() != null || parsed.getQuery() != null || parsed.getRef() != null)
                throw new IllegalArgumentException("Invalid base URL");
        } catch (MalformedURLException error) {
            throw new IllegalArgumentException(error);
        }
        base = url.endsWith("/") ? url : url + "/";
        app = id;
        channel = stream;
        key = signingKey;
    }

    /**
     * The signature covers the raw payload bytes and is checked before the payload is parsed. The
     * key is decoded from Base64 X.509 on every call and must have a modulus of at least 2048
     * bits. Any missing JSON field throws.
     */
    private JSONObject read(String path, String kind) throws Exception {
        return transport.read(path, bytes -> {
            JSONObject envelope = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            if (!"RS256".equals(envelope.getString("algorithm"))) throw new SecurityException("公告签名算法无效");
            byte[] payload = Base64.decode(envelope.getString("payload"), 0);
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(key, 0)));
            if (((RSAPublicKey) publicKey).getModulus().bitLength() < 2048) throw new SecurityException("公告密钥无效");
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(publicKey);
            verifier.update(payload);
            if (!verifier.verify(Base64.decode(envelope.getString("signature"), 0))) throw new SecurityException("公告签名无效");
            JSONObject document = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            if (document.getInt("schema") != 1 || !kind.equals(document.getString("kind")) || !app.equals(document.getString("app_id")) ||
                !"android".equals(document.getString("platform")) || !channel.equals(document.getString("channel")) || document.getLong("revision") < 0)
                throw new SecurityException("公告应用不匹配");
            return document;
        }, true);
    }

    /**
     * Requires a non-empty String of at most limit code points, so a surrogate pair counts once; a
     * missing field throws from get.
     */
    private static void text(JSONObject object, String name, int limit) throws Exception {
        Object value = object.get(name);
        if (!(value instanceof String) || ((String) value).isEmpty() || ((String) value).codePointCount(0, ((String) value).length()) > limit)
            throw new IOException("公告内容无效");
    }

    public JSONObject page(long offset, long revision) throws Exception {
        // The offset must be a non-negative multiple of 50, and after the first page a revision of
        // at least 0 is required to pin later pages to the first page's revision; offset 100 with
        // revision -1 is rejected.
        if (offset < 0 || offset % 50 != 0 || offset > 0 && revision < 0) throw new IllegalArgumentException("Invalid page");
        String endpoint = offset == 0 ? "apps/" + app + "/android/" + channel + "/announcements.json" :
            "api/v1/public/" + app + "/android/" + channel + "/announcements.json?offset=" + offset + "&revision=" + revision;
        JSONObject listing = read(endpoint, "announcements");
        // A missing first page is reported as an empty listing with revision 0; a missing later
        // page means the list changed.
        if (listing == null) {
            if (offset != 0) throw new IOException("公告列表不存在，请刷新");
            return new JSONObject()
                .put("revision", 0)
                .put("entries", new JSONArray())
                .put("offset", 0)
                .put("total", 0)
                .put("has_more", false);
        }
        long listRevision = listing.getLong("revision");
        // Legacy listings are accepted only as a first page with at most one item whose id is
        // "main". They are filled out with the listing revision and paging fields so callers see
        // the newer shape.
        if (!listing.has("entries")) {
            JSONArray legacyItems = listing.getJSONArray("items");
            if (offset != 0 || legacyItems.length() > 1) throw new IOException("公告格式无效");
            for (int item = 0; item < legacyItems.length(); item++) {
                JSONObject value = legacyItems.getJSONObject(item);
                if (!"main".equals(value.getString("id"))) throw new IOException("公告编号无效");
                text(value, "title", 120);
                text(value, "body", 16000);
                value.put("revision", listRevision);
            }
            return listing
                .put("entries", legacyItems)
                .put("offset", 0)
                .put("total", legacyItems.length())
                .put("has_more", false);
        }
        JSONArray items = listing.getJSONArray("entries");
        long total = listing.getLong("total");
        // has_more must equal offset + count < total, and pages with more to follow must be full.
        // For example, offset 50 with 50 items and a total of 120 needs has_more true, while
        // offset 100 with 20 items needs it false.
        if (items.length() > 50 || listing.getInt("limit") != 50 || listing.getLong("offset") != offset || total < 0 || offset > 0 && listRevision != revision ||
            listing.getBoolean("has_more") != offset + items.length() < total || listing.getBoolean("has_more") && items.length() != 50)
            throw new IOException("公告分页已变化，请刷新");
        HashSet<String> identifiers = new HashSet<>();
        for (int item = 0; item < items.length(); item++) {
            JSONObject value = items.getJSONObject(item);
            String identifier = value.getString("id");
            long entryRevision = value.getLong("revision");
            // Ids must be unique within the page, and each entry revision must lie between 1 and
            // the listing revision.
            if (!identifier.matches("[a-z0-9][a-z0-9_-]{0,63}") || !identifiers.add(identifier) || entryRevision < 1 || entryRevision > listRevision)
                throw new IOException("公告标题无效");
            text(value, "title", 120);
            // Only checks that published_at exists as a string.
            value.getString("published_at");
        }
        return listing;
    }

    public JSONObject detail(String identifier, long revision) throws Exception {
        if (!identifier.matches("[a-z0-9][a-z0-9_-]{0,63}") || revision < 1) throw new IllegalArgumentException("Invalid announcement");
        JSONObject summary = read("api/v1/public/" + app + "/android/" + channel + "/announcements/" + identifier + ".json", "announcement");
        // Tries the API path first and falls back to the static path when that gives no document.
        if (summary == null) summary = read("apps/" + app + "/android/" + channel + "/announcements/" + identifier + ".json", "announcement");
        if (summary == null) throw new IOException("公告已撤下，请刷新列表");
        // An exact revision match means an announcement edited since the listing was fetched
        // forces a refresh instead of showing newer content.
        if (!identifier.equals(summary.getString("id")) || summary.getLong("revision") != revision) throw new SecurityException("公告已更新，请刷新列表后查看");
        text(summary, "title", 120);
        text(summary, "body", 16000);
        return summary;
    }
}
