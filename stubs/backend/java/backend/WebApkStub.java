/*
 * Stand-in backend: the web-to-APK builder of cosmos-api.example (CosmosApi /api/webapk/*). A
 * build packs a real, small APK: a binary manifest with the requested package, version, label
 * and permissions (made by Debian's aapt against the Android framework resources), the page
 * settings as assets/webapk.json, the offline page, splash picture and music as assets; it has no
 * code of its own (android:hasCode="false"). It is signed (JAR signature, v1) with the
 * stand-in's key, read back with aapt and checked before it is offered for download.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipFile;

import jdk.security.jarsigner.JarSigner;

final class WebApkStub {
    private static final String HOST = "cosmos-api.example";
    private static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    private static final ExecutorService BUILDER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "webapk-builder");
        t.setDaemon(true);
        return t;
    });

    static final class Job {
        String id, cid, state = "queued", error = "";
        int progress;
        long time;
        JsonObject req;
        Map<String, Object> result;
        File apk;
    }

    private static final Map<String, Job> JOBS = new LinkedHashMap<>();
    private static long seq;

    private WebApkStub() {}

    static void register(StubBackend b) {
        Store s = b.store;
        b.route(HOST, "GET", "/api/webapk/caps", r -> Json.map("ok", true, "modes", List.of("url", "html"),
                "engines", 6, "maxHtmlMB", 2, "signature", "v1"));
        b.route(HOST, "POST", "/api/webapk/create", r -> create(r.json()));
        b.route(HOST, null, "/api/webapk/status", r -> {
            String id = "POST".equals(r.method) ? Json.str(r.json(), "jobId") : r.query("jobId");
            synchronized (JOBS) {
                Job j = job(id);
                Map<String, Object> out = Json.map("ok", true, "jobId", j.id, "state", j.state, "progress", j.progress);
                if (j.result != null) out.put("result", j.result);
                if (!j.error.isEmpty()) out.put("error", j.error);
                return out;
            }
        });
        b.route(HOST, "POST", "/api/webapk/list", r -> mine(Json.str(r.json(), "cid")));
        b.route(HOST, "POST", "/api/webapk/mine", r -> mine(Json.str(r.json(), "cid")));
        b.route(HOST, "POST", "/api/webapk/detail", r -> {
            JsonObject in = r.json();
            synchronized (JOBS) {
                Job j = owned(s, in);
                return Json.map("ok", true, "item", item(j), "req", reqView(j.req));
            }
        });
        b.route(HOST, "POST", "/api/webapk/delete", r -> {
            JsonObject in = r.json();
            synchronized (JOBS) {
                Job j = owned(s, in);
                drop(j);
                return Json.map("ok", true);
            }
        });
        b.route(HOST, "POST", "/api/webapk/admin/list", r -> {
            admin(s, r.json());
            synchronized (JOBS) {
                List<Object> items = new ArrayList<>();
                for (Job j : JOBS.values()) items.add(item(j));
                return Json.map("ok", true, "total", items.size(), "items", items);
            }
        });
        b.route(HOST, "POST", "/api/webapk/admin/update", r -> {
            JsonObject in = r.json();
            admin(s, in);
            synchronized (JOBS) {
                Job j = job(Json.str(in, "jobId"));
                JsonObject patch = in.has("patch") && in.get("patch").isJsonObject() ? in.getAsJsonObject("patch") : new JsonObject();
                for (Map.Entry<String, JsonElement> e : patch.entrySet()) {
                    if (e.getKey().equals("cid")) continue;
                    j.req.add(e.getKey(), e.getValue());
                }
                return Json.map("ok", true, "item", item(j), "req", reqView(j.req), "rebuildNeeded", patch.size() > 0);
            }
        });
        b.route(HOST, "POST", "/api/webapk/admin/rebuild", r -> {
            JsonObject in = r.json();
            admin(s, in);
            synchronized (JOBS) {
                Job j = job(Json.str(in, "jobId"));
                if (!j.state.equals("done") && !j.state.equals("failed")) throw new ApiError(409, "该任务正在编译中");
                validate(j.req);
                j.state = "queued"; j.progress = 0; j.error = ""; j.result = null;
                BUILDER.execute(() -> build(j));
                return Json.map("ok", true, "jobId", j.id);
            }
        });
        b.route(HOST, "POST", "/api/webapk/admin/delete", r -> {
            JsonObject in = r.json();
            admin(s, in);
            synchronized (JOBS) {
                drop(job(Json.str(in, "jobId")));
                return Json.map("ok", true);
            }
        });
        b.route(HOST, "GET", "/api/webapk/download/*", r -> {
            String id = r.path.substring("/api/webapk/download/".length()).replaceAll("\\.apk$", "");
            File f;
            String name;
            synchronized (JOBS) {
                Job j = job(id);
                if (j.apk == null || !j.apk.isFile()) throw new ApiError(404, "安装包尚未生成");
                f = j.apk;
                name = String.valueOf(j.result.get("fileName"));
            }
            return MediaFiles.serve(r, f, "application/vnd.android.package-archive", name, true);
        });
    }

    private static Job job(String id) {
        Job j = JOBS.get(id == null ? "" : id);
        if (j == null) throw new ApiError(404, "任务不存在或已删除");
        return j;
    }

    /** The job, if the request's cid made it or its adminKey is an admin credential. */
    private static Job owned(Store s, JsonObject in) {
        Job j = job(Json.str(in, "jobId"));
        String key = Json.str(in, "adminKey");
        boolean admin;
        synchronized (s) { admin = !key.isEmpty() && s.credOrNull(key) != null; }
        String cid = Json.str(in, "cid");
        if (!admin && (cid.isEmpty() || !cid.equals(j.cid))) throw new ApiError(403, "只能管理自己生成的应用");
        return j;
    }

    private static void admin(Store s, JsonObject in) {
        String key = Json.str(in, "adminKey");
        synchronized (s) {
            if (key.isEmpty()) throw new ApiError(401, "缺少管理密钥");
            if (s.credOrNull(key) == null) throw new ApiError(403, "管理密钥无效或已失效");
        }
    }

    private static void drop(Job j) {
        JOBS.remove(j.id);
        if (j.apk != null) deleteTree(j.apk.getParentFile());
    }

    private static Object mine(String cid) {
        if (cid.isEmpty()) throw new ApiError(400, "缺少客户端标识");
        synchronized (JOBS) {
            List<Object> items = new ArrayList<>();
            for (Job j : JOBS.values()) if (cid.equals(j.cid)) items.add(0, item(j));
            return Json.map("ok", true, "items", items);
        }
    }

    private static Map<String, Object> item(Job j) {
        Map<String, Object> m = Json.map("jobId", j.id, "cid", j.cid, "state", j.state, "time", j.time,
                "pkg", Json.str(j.req, "pkg"), "appName", Json.str(j.req, "appName"),
                "versionName", Json.str(j.req, "versionName"), "versionCode", Json.lng(j.req, "versionCode", 1),
                "mode", Json.str(j.req, "mode").isEmpty() ? "url" : Json.str(j.req, "mode"));
        if (j.result != null) {
            m.put("downloadPath", j.result.get("downloadPath"));
            m.put("md5", j.result.get("md5"));
            m.put("size", j.result.get("size"));
        }
        return m;
    }

    /** The stored request without the embedded files. */
    private static JsonObject reqView(JsonObject req) {
        JsonObject v = req.deepCopy();
        for (String k : new String[] { "html", "splashImageB64", "bgmB64" }) {
            if (v.has(k)) v.addProperty(k + "Bytes", Json.str(v, k).length());
            v.remove(k);
        }
        return v;
    }

    private static void validate(JsonObject in) {
        String mode = Json.str(in, "mode").isEmpty() ? "url" : Json.str(in, "mode");
        if (mode.equals("html")) {
            if (Json.str(in, "html").trim().isEmpty()) throw new ApiError(400, "本地 HTML 内容为空");
            if (Json.str(in, "html").getBytes(StandardCharsets.UTF_8).length > 2 * 1024 * 1024) throw new ApiError(413, "HTML 超过 2MB 上限");
        } else {
            String url = Json.str(in, "url");
            if (!url.startsWith("http://") && !url.startsWith("https://")) throw new ApiError(400, "网址需以 http:// 或 https:// 开头");
        }
        if (!Json.str(in, "pkg").matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")) throw new ApiError(400, "包名不合法，需类似 com.example.app");
        if (!Json.str(in, "versionName").matches("[0-9A-Za-z._-]{1,32}")) throw new ApiError(400, "版本名只能含字母、数字和 . _ -");
        long vc = Json.lng(in, "versionCode", 1);
        if (vc < 1 || vc > 2100000000L) throw new ApiError(400, "版本号需为正整数");
    }

    private static Object create(JsonObject in) {
        validate(in);
        String cid = Json.str(in, "cid");
        if (cid.isEmpty()) throw new ApiError(400, "缺少客户端标识");
        Job j = new Job();
        synchronized (JOBS) {
            j.id = "wa" + System.currentTimeMillis() % 100000000L + "" + (++seq);
            j.cid = cid;
            j.time = System.currentTimeMillis();
            j.req = in.deepCopy();
            j.req.remove("adminKey");
            JOBS.put(j.id, j);
        }
        BUILDER.execute(() -> build(j));
        return Json.map("ok", true, "jobId", j.id, "state", "queued");
    }

    // ------------------------------------------------------------------ build

    private static void state(Job j, String st, int progress) {
        synchronized (JOBS) { j.state = st; j.progress = progress; }
    }

    private static void build(Job j) {
        JsonObject req;
        synchronized (JOBS) { req = j.req.deepCopy(); }
        state(j, "running", 10);
        File work = new File(new File(Loopback.dataDir(), "webapk"), j.id + "-" + System.nanoTime());
        try {
            File assets = new File(work, "assets");
            assets.mkdirs();
            boolean html = "html".equals(Json.str(req, "mode"));
            Files.write(new File(assets, "webapk.json").toPath(), Json.GSON.toJson(reqView(req)).getBytes(StandardCharsets.UTF_8));
            if (html) Files.write(new File(assets, "index.html").toPath(), Json.str(req, "html").getBytes(StandardCharsets.UTF_8));
            if (!Json.str(req, "splashImageB64").isEmpty()) Files.write(new File(assets, "splash.jpg").toPath(), b64(req, "splashImageB64"));
            if (!Json.str(req, "bgmB64").isEmpty()) Files.write(new File(assets, "splash_bgm.mp3").toPath(), b64(req, "bgmB64"));
            File manifest = new File(work, "AndroidManifest.xml");
            Files.write(manifest.toPath(), manifest(req).getBytes(StandardCharsets.UTF_8));
            state(j, "running", 40);
            File unsigned = new File(work, "unsigned.apk");
            MediaFiles.run(Arrays.asList("aapt", "package", "-f", "-M", manifest.getAbsolutePath(), "-A", assets.getAbsolutePath(),
                    "-I", FRAMEWORK, "-F", unsigned.getAbsolutePath()), 60);
            state(j, "running", 70);
            String appName = Json.str(req, "appName").isEmpty() ? "网页应用" : Json.str(req, "appName");
            String fileName = appName.replaceAll("[\\\\/:*?\"<>|\\s]+", "_") + "_" + Json.str(req, "versionName") + ".apk";
            File apk = new File(work, fileName);
            X509Certificate cert = sign(unsigned, apk);
            unsigned.delete();
            String badging = MediaFiles.run(Arrays.asList("aapt", "dump", "badging", apk.getAbsolutePath()), 60).split("\n")[0].trim();
            Map<String, Object> verify = Json.map("v1", verifyV1(apk, cert) ? "通过" : "失败", "v2", "未签", "v3", "未签");
            byte[] bytes = Files.readAllBytes(apk.toPath());
            Map<String, Object> result = Json.map("mode", html ? "html" : "url", "package", Json.str(req, "pkg"),
                    "versionName", Json.str(req, "versionName"), "versionCode", Json.lng(req, "versionCode", 1),
                    "engine", Json.lng(req, "engine", 0), "splashMs", Json.lng(req, "splashMs", 2000),
                    "fileName", fileName, "size", bytes.length, "md5", hex(MessageDigest.getInstance("MD5").digest(bytes)),
                    "cert", hex(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded())).toUpperCase(Locale.ROOT),
                    "badging", badging, "verify", verify,
                    "downloadPath", "/api/webapk/download/" + j.id + ".apk");
            synchronized (JOBS) {
                if (j.apk != null && !j.apk.getParentFile().equals(work)) deleteTree(j.apk.getParentFile());
                j.apk = apk;
                j.result = result;
                j.state = "失败".equals(verify.get("v1")) ? "failed" : "done";
                j.error = "failed".equals(j.state) ? "签名校验失败" : "";
                j.progress = 100;
                if (!JOBS.containsKey(j.id)) deleteTree(work);
            }
        } catch (Exception e) {
            deleteTree(work);
            synchronized (JOBS) { j.state = "failed"; j.error = e.getMessage() == null ? e.toString() : e.getMessage(); j.progress = 100; }
        }
    }

    private static byte[] b64(JsonObject req, String k) {
        try { return Base64.getMimeDecoder().decode(Json.str(req, k)); } catch (Exception e) { throw new ApiError(400, k + " 不是有效的 Base64"); }
    }

    private static String manifest(JsonObject req) {
        StringBuilder perms = new StringBuilder();
        if (req.has("permissions") && req.get("permissions").isJsonArray()) {
            for (JsonElement e : req.getAsJsonArray("permissions")) {
                String p = e.isJsonPrimitive() ? e.getAsString() : "";
                if (p.matches("[A-Za-z0-9_.]+")) perms.append("  <uses-permission android:name=\"").append(p).append("\"/>\n");
            }
        }
        String label = Json.str(req, "appName").isEmpty() ? "网页应用" : Json.str(req, "appName");
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + Json.str(req, "pkg")
                + "\" android:versionCode=\"" + Json.lng(req, "versionCode", 1) + "\" android:versionName=\"" + Json.str(req, "versionName") + "\">\n"
                + "  <uses-sdk android:minSdkVersion=\"21\" android:targetSdkVersion=\"29\"/>\n" + perms
                + "  <application android:label=\"" + xml(label) + "\" android:hasCode=\"false\"/>\n</manifest>\n";
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "\\'").replace("@", "\\@").replace("?", "\\?");
    }

    /** Signs with the stand-in's key (v1, the JAR signature). */
    private static X509Certificate sign(File in, File out) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream is = new FileInputStream(new File(StubBackend.baseDir(), "stub-keystore.p12"))) {
            ks.load(is, StubBackend.STORE_PASS.toCharArray());
        }
        PrivateKey key = (PrivateKey) ks.getKey("stub", StubBackend.STORE_PASS.toCharArray());
        X509Certificate cert = (X509Certificate) ks.getCertificate("stub");
        JarSigner signer = new JarSigner.Builder(key, CertificateFactory.getInstance("X.509")
                .generateCertPath(List.of(cert))).signerName("CERT").digestAlgorithm("SHA-256").build();
        try (ZipFile zf = new ZipFile(in); OutputStream os = new FileOutputStream(out)) {
            signer.sign(zf, os);
        }
        return cert;
    }

    /** Every entry but the signature files must be signed by cert, and read back intact. */
    private static boolean verifyV1(File apk, X509Certificate cert) {
        try (JarFile jf = new JarFile(apk, true)) {
            byte[] buf = new byte[8192];
            int signed = 0;
            for (Enumeration<JarEntry> en = jf.entries(); en.hasMoreElements(); ) {
                JarEntry e = en.nextElement();
                if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                try (InputStream is = jf.getInputStream(e)) { while (is.read(buf) > 0) { /* read to verify */ } }
                java.security.cert.Certificate[] cs = e.getCertificates();
                if (cs == null || cs.length == 0 || !cs[0].equals(cert)) return false;
                signed++;
            }
            return signed > 0;
        } catch (Exception e) {
            return false;
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format(Locale.ROOT, "%02x", x & 0xff));
        return sb.toString();
    }

    private static void deleteTree(File f) {
        if (f == null) return;
        File[] fs = f.listFiles();
        if (fs != null) for (File c : fs) deleteTree(c);
        f.delete();
    }
}
