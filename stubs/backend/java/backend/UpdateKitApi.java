/*
 * Stand-in backend: the update server of dev.updatekit (AppUpdates / AndroidUpdater /
 * AnnouncementClient), which the kit reaches at a fixed address on port 18880. This stand-in answers
 * on http://127.0.0.1:18880/ (AppUpdates reads it from the system property dev.updatekit.base_url).
 * It is a server of its own, beside the gateway of the placeholder hosts: the kit sends no sharecode.
 *
 * Paths, under /apps/ (static form) and /api/v1/public/ (API form), for any app id and the channels
 * stable / beta:
 *   {app}/android/{channel}/latest.json                           signed release manifest
 *   {app}/android/{channel}/announcements.json[?offset=&revision=] signed page of announcements (50 a page)
 *   {app}/android/{channel}/announcements/{id}.json                signed announcement
 *   {app}/android/{channel}/releases/{code}-{sha256}/package.apk  the update package
 * Signed answers are envelopes {algorithm: "RS256", payload: base64(JSON), signature:
 * base64(SHA256withRSA(payload))} made with the stand-in's own key (updatekit/private.pem; its
 * public half is updatekit/public.txt). The package is updatekit/package.apk (see updatekit/make.sh).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class UpdateKitApi {
    static final int PORT = 18880;
    /** Release of updatekit/package.apk (its AndroidManifest.xml). */
    private static final long VERSION_CODE = 2;
    private static final String VERSION = "1.1";
    private static final String NOTES = "修复导出目录偶尔无法打开的问题\n\n优化下载速度\n更新说明可逐段浏览";
    /** Announcements per channel: id, revision, title, published_at, body. */
    private static final String[][] STABLE = {
        { "welcome", "1", "欢迎使用新版", "2026-11-20T08:00:00Z", "感谢使用。\n\n新版已上线，可在设置中检查更新。" },
        { "maintenance", "2", "服务器维护通知", "2026-12-01T08:00:00Z", "本周六凌晨 2 点至 4 点维护，期间更新检查可能失败。" },
    };
    private static final String[][] BETA = {
        { "beta-notes", "1", "测试版说明", "2026-12-05T08:00:00Z", "测试版可能不稳定，遇到问题请反馈。" },
    };
    private static final Pattern PATH = Pattern.compile(
            "/(?:apps|api/v1/public)/([a-z0-9][a-z0-9._-]*)/android/(stable|beta)/(.+)");
    private static final Pattern DETAIL = Pattern.compile("announcements/([a-z0-9][a-z0-9_-]*)\\.json");
    private static final Pattern PACKAGE = Pattern.compile("releases/(\\d+)-([a-f0-9]{64})/package\\.apk");

    private final PrivateKey key;
    private final File apk;
    private final String apkSha256;

    private UpdateKitApi(PrivateKey key, File apk) throws Exception {
        this.key = key;
        this.apk = apk;
        StringBuilder hex = new StringBuilder();
        for (byte v : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk.toPath())))
            hex.append(String.format(Locale.ROOT, "%02x", v & 0xff));
        this.apkSha256 = hex.toString();
    }

    /** Starts the update server on 127.0.0.1:18880 (waiting while another run holds the port). */
    static void register(StubBackend b) {
        try {
            File dir = new File(StubBackend.baseDir(), "updatekit");
            String pem = new String(Files.readAllBytes(new File(dir, "private.pem").toPath()), StandardCharsets.US_ASCII)
                    .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
            UpdateKitApi api = new UpdateKitApi(key, new File(dir, "package.apk"));
            InetSocketAddress at = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT);
            HttpServer server = StubBackend.bind(() -> HttpServer.create(at, 64), System.currentTimeMillis() + 5 * 60 * 1000L);
            server.createContext("/", api::serve);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-updatekit");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        } catch (Exception e) {
            throw new IllegalStateException("update server stand-in did not start: " + e, e);
        }
    }

    private void serve(HttpExchange ex) {
        Res res;
        Req req = null;
        try {
            req = new Req(ex);
            if (!"GET".equals(req.method) && !"HEAD".equals(req.method)) throw new ApiError(405, "不支持的请求方法：" + req.method);
            res = answer(req);
        } catch (ApiError e) {
            res = Res.json(e.code, Json.map("ok", false, "error", e.getMessage()));
        } catch (Throwable t) {
            res = Res.json(500, Json.map("ok", false, "error", "服务端内部错误：" + t));
        }
        try {
            res.send(ex, req != null && "HEAD".equals(req.method));
        } catch (IOException ignored) {
        } finally {
            ex.close();
        }
    }

    private Res answer(Req r) throws Exception {
        Matcher m = PATH.matcher(r.path);
        if (!m.matches()) throw new ApiError(404, "接口不存在：" + r.path);
        String app = m.group(1), channel = m.group(2), rest = m.group(3);
        if (rest.equals("latest.json")) {
            Map<String, Object> release = head("release", app, channel);
            release.put("version_code", VERSION_CODE);
            release.put("version", VERSION);
            release.put("notes", NOTES);
            release.put("package", Json.map("kind", "apk", "path", packagePath(app, channel),
                    "size", apk.length(), "sha256", apkSha256));
            return signed(release);
        }
        String[][] items = channel.equals("beta") ? BETA : STABLE;
        long listRevision = 0;
        for (String[] item : items) listRevision = Math.max(listRevision, Long.parseLong(item[1]));
        if (rest.equals("announcements.json")) {
            long offset = r.query("offset").isEmpty() ? 0 : Long.parseLong(r.query("offset"));
            if (offset < 0 || offset % 50 != 0) throw new ApiError(400, "offset 无效");
            // Later pages belong to the revision of the first one.
            if (offset > 0 && !String.valueOf(listRevision).equals(r.query("revision")))
                throw new ApiError(409, "公告已变化");
            List<Object> entries = new ArrayList<>();
            for (long i = offset; i < items.length && i < offset + 50; i++) {
                String[] item = items[(int) i];
                entries.add(Json.map("id", item[0], "revision", Long.parseLong(item[1]), "title", item[2],
                        "published_at", item[3]));
            }
            Map<String, Object> page = head("announcements", app, channel);
            page.put("revision", listRevision);
            page.put("entries", entries);
            page.put("total", items.length);
            page.put("limit", 50);
            page.put("offset", offset);
            page.put("has_more", offset + entries.size() < items.length);
            return signed(page);
        }
        Matcher detail = DETAIL.matcher(rest);
        if (detail.matches()) {
            for (String[] item : items) {
                if (!item[0].equals(detail.group(1))) continue;
                Map<String, Object> doc = head("announcement", app, channel);
                doc.put("id", item[0]);
                doc.put("revision", Long.parseLong(item[1]));
                doc.put("title", item[2]);
                doc.put("published_at", item[3]);
                doc.put("body", item[4]);
                return signed(doc);
            }
            throw new ApiError(404, "公告不存在");
        }
        Matcher pkg = PACKAGE.matcher(rest);
        if (pkg.matches() && pkg.group(1).equals(String.valueOf(VERSION_CODE)) && pkg.group(2).equals(apkSha256))
            return Res.file(apk, "application/vnd.android.package-archive", "package.apk", true);
        throw new ApiError(404, "文件不存在：" + r.path);
    }

    private static Map<String, Object> head(String kind, String app, String channel) {
        return Json.map("schema", 1, "kind", kind, "app_id", app, "platform", "android", "channel", channel);
    }

    private String packagePath(String app, String channel) {
        return "apps/" + app + "/android/" + channel + "/releases/" + VERSION_CODE + "-" + apkSha256 + "/package.apk";
    }

    /** The envelope the kit verifies: the payload bytes signed with SHA256withRSA. */
    private Res signed(Map<String, Object> document) throws Exception {
        byte[] payload = Json.GSON.toJson(document).getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key);
        signer.update(payload);
        Base64.Encoder b64 = Base64.getEncoder();
        return Res.json(200, Json.map("algorithm", "RS256", "payload", b64.encodeToString(payload),
                "signature", b64.encodeToString(signer.sign())));
    }
}
