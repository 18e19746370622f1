/*
 * Stand-in backend (stubs/backend): one local server that answers, over HTTPS on 127.0.0.1:443 and
 * HTTP on 127.0.0.1:80, for the placeholder hosts (*.example) that the app's clients call. The
 * real backends cannot be had; this one keeps its own state (in memory, uploaded bytes as files in
 * its data folder), computes every answer from the requests, and serves only the endpoints the
 * clients call, in their request/response shapes. It dispatches on the Host header and the path.
 *
 * Tests start it in-process with {@link #ensureStarted()}; a person starts it with {@link #main}.
 * The test JVM finds it through -Djdk.net.hosts.file=stubs/backend/hosts and trusts its certificate
 * through -Djavax.net.ssl.trustStore=stubs/backend/stub-truststore.p12 (see pom.xml).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubBackend {

    /** Marks, JVM-wide, that a server runs here (test classes may load this class more than once). */
    private static final String RUNNING_PROP = "stubbackend.running";
    private static final String DEVKEY_PROP = "stubbackend.devKey";
    static final String STORE_PASS = "stubpass";

    /** A handler returns a Map/List (sent as JSON, 200) or a {@link Res}. */
    interface Handler { Object handle(Req r) throws Exception; }

    private static final class Route {
        final Set<String> hosts; final String method; final String path; final boolean prefix; final Handler h;
        Route(Set<String> hosts, String method, String path, Handler h) {
            this.hosts = hosts; this.method = method;
            this.prefix = path.endsWith("*");
            this.path = prefix ? path.substring(0, path.length() - 1) : path;
            this.h = h;
        }
        boolean matchesPath(String p) { return prefix ? p.startsWith(path) : p.equals(path); }
    }

    private final List<Route> routes = new ArrayList<>();
    /** Third-party hosts (not the app's gateway): their requests carry no sharecode. */
    private final Set<String> openHosts = new HashSet<>();
    final Store store;
    private final ExecutorService pool;

    StubBackend(Store store, boolean daemon) {
        this.store = store;
        this.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-backend");
            t.setDaemon(daemon);
            return t;
        });
        AccountApi.register(this);
        AdminApi.register(this);
        ShareApi.register(this);
        MessageApi.register(this);
        VideoSites.register(this);
        VideoParseStub.register(this);
        WebApkStub.register(this);
        MediaLinkStub.register(this);
        IptvStub.register(this);
        IntercomStub.register(this);
        KaraokeStub.register(this);
        TtsStub.register(this);
        AsrStub.register(this);
        CreatorStub.register(this);
        ServiceDeskStub.register(this);
        TranspileStub.register(this);
        BooksStub.register(this);
        SponsorStub.register(this);
        Pages.register(this);
        UpdateKitApi.register(this);
    }

    /**
     * Registers a handler. hosts is a space-separated list of host names; a path ending in '*'
     * matches every path with that prefix. method null accepts GET and POST (and HEAD as GET).
     */
    void route(String hosts, String method, String path, Handler h) {
        routes.add(new Route(new HashSet<>(Arrays.asList(hosts.split(" "))), method, path, h));
    }

    /** Registers third-party host names that answer without the gateway's sharecode. */
    void openHosts(String hosts) {
        openHosts.addAll(Arrays.asList(hosts.split(" ")));
    }

    // ------------------------------------------------------------------ start

    /**
     * Starts the server once for this JVM and returns when it answers; later calls return at once.
     * It runs in a child JVM (same class path) that ends with this one: a Robolectric test JVM puts
     * its own security provider first, and the JDK's server-side TLS does not work with it.
     */
    public static synchronized void ensureStarted() {
        if (System.getProperty(RUNNING_PROP) != null) return;
        try {
            File data = Files.createTempDirectory("stub-backend-").toFile();
            String key = "dk_" + Long.toHexString(new java.security.SecureRandom().nextLong() & Long.MAX_VALUE);
            ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-cp", System.getProperty("java.class.path"),
                    "-D" + DEVKEY_PROP + "=" + key,
                    "-Dstubbackend.dir=" + baseDir().getAbsolutePath(),
                    StubBackend.class.getName(), "--child", data.getAbsolutePath());
            pb.redirectErrorStream(true);
            Process p = pb.start();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                p.destroy();
                try { p.waitFor(); } catch (InterruptedException ignored) {}
                deleteTree(data);
            }));
            java.io.BufferedReader out = new java.io.BufferedReader(
                    new java.io.InputStreamReader(p.getInputStream(), java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder log = new StringBuilder();
            String line;
            while ((line = out.readLine()) != null && !line.equals(READY)) log.append(line).append('\n');
            if (line == null) throw new IOException("stand-in backend exited:\n" + log);
            Thread drain = new Thread(() -> {
                try { while (out.readLine() != null) { /* keep the pipe open */ } } catch (IOException ignored) {}
            }, "stub-backend-output");
            drain.setDaemon(true);
            drain.start();
            System.setProperty(DEVKEY_PROP, key);
            System.setProperty(RUNNING_PROP, "443");
        } catch (Exception e) {
            throw new IllegalStateException("stand-in backend did not start: " + e, e);
        }
    }

    private static final String READY = "stand-in backend ready";

    private static void deleteTree(File f) {
        File[] fs = f.listFiles();
        if (fs != null) for (File c : fs) deleteTree(c);
        f.delete();
    }

    /** The developer key of the running server (its operator's credential for the admin endpoints). */
    public static String devKey() {
        ensureStarted();
        return System.getProperty(DEVKEY_PROP);
    }

    /**
     * Starts the stand-in for a person: {@code java -cp <test-classes>:<gson.jar> backend.StubBackend [data-dir]}
     * from the project root. The developer key is taken from -Dstubbackend.devKey or generated and
     * printed; uploads are kept under the data folder (default stubs/backend/data).
     * With {@code --child} (used by ensureStarted) it reports readiness on stdout and ends when
     * its standard input closes, that is when the JVM that started it ends.
     */
    public static void main(String[] args) throws Exception {
        boolean child = args.length > 0 && args[0].equals("--child");
        if (child) args = Arrays.copyOfRange(args, 1, args.length);
        File data = new File(args.length > 0 ? args[0] : "stubs/backend/data");
        if (!data.isDirectory() && !data.mkdirs()) throw new IOException("cannot create " + data);
        StubBackend b = new StubBackend(new Store(data, System.getProperty(DEVKEY_PROP)), false);
        b.listen(443, 80, 5 * 60 * 1000L);
        System.out.println("stand-in backend: https://127.0.0.1:443 and http://127.0.0.1:80");
        System.out.println("hosts: " + String.join(" ", b.hostNames()));
        System.out.println("data folder: " + data.getAbsolutePath() + " (files to serve go into its site/ folder)");
        if (!child) {
            System.out.println("developer key: " + b.store.devKey);
            return;
        }
        System.out.println(READY);
        System.out.flush();
        try { while (System.in.read() >= 0) { /* until the parent goes */ } } catch (IOException ignored) {}
        System.exit(0);
    }

    List<String> hostNames() {
        Set<String> s = new java.util.TreeSet<>();
        for (Route r : routes) s.addAll(r.hosts);
        return new ArrayList<>(s);
    }

    static File baseDir() {
        return new File(System.getProperty("stubbackend.dir", "stubs/backend"));
    }

    /** Binds both ports, retrying while another process holds them (other test runs on this machine). */
    private void listen(int httpsPort, int httpPort, long patienceMs) throws Exception {
        SSLContext ssl = sslContext();
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        long deadline = System.currentTimeMillis() + patienceMs;
        HttpsServer https = bind(() -> HttpsServer.create(new InetSocketAddress(lo, httpsPort), 64), deadline);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http;
        try {
            http = bind(() -> HttpServer.create(new InetSocketAddress(lo, httpPort), 64), deadline);
        } catch (Exception e) {
            https.stop(0);
            throw e;
        }
        for (HttpServer s : new HttpServer[] { https, http }) {
            s.createContext("/", this::serve);
            s.setExecutor(pool);
            s.start();
        }
    }

    interface Binder<T> { T bind() throws IOException; }

    /** Binds with b, retrying every half second while the port is taken, until deadline. */
    static <T> T bind(Binder<T> b, long deadline) throws Exception {
        while (true) {
            try {
                return b.bind();
            } catch (BindException e) {
                if (System.currentTimeMillis() > deadline) throw e;
                Thread.sleep(500);
            }
        }
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(baseDir(), "stub-keystore.p12"))) {
            ks.load(in, STORE_PASS.toCharArray());
        }
        // SunJSSE by name: a test runtime may have put another provider first.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, STORE_PASS.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // ------------------------------------------------------------------ dispatch

    private void serve(HttpExchange ex) {
        Res res;
        Req req = null;
        try {
            req = new Req(ex);
            res = dispatch(req);
        } catch (ApiError e) {
            res = (req != null && !req.path.startsWith("/api/")) ? Res.html(e.code, Pages.errorPage(e.getMessage()))
                    : Res.json(e.code, Json.map("ok", false, "error", e.getMessage()));
        } catch (Throwable t) {
            res = Res.json(500, Json.map("ok", false, "error", "服务端内部错误：" + t));
        }
        try {
            if (req != null) req.drain();
            res.send(ex, req != null && "HEAD".equals(req.method));
        } catch (IOException ignored) {
        } finally {
            ex.close();
        }
    }

    private Res dispatch(Req r) throws Exception {
        List<Route> hostRoutes = new ArrayList<>();
        boolean local = r.host.equals("localhost") || r.host.equals("127.0.0.1");
        for (Route rt : routes) if (local || rt.hosts.contains(r.host)) hostRoutes.add(rt);
        if (hostRoutes.isEmpty()) throw new ApiError(404, "未知主机：" + r.host);
        // The public gateway refuses every address without the sharecode credential.
        if (!openHosts.contains(r.host) && r.query("sharecode").isEmpty()) throw new ApiError(400, "链接不完整：链接缺少必要信息（sharecode）");
        boolean pathKnown = false;
        for (Route rt : hostRoutes) {
            if (!rt.matchesPath(r.path)) continue;
            pathKnown = true;
            String m = "HEAD".equals(r.method) ? "GET" : r.method;
            if (rt.method != null && !rt.method.equals(m)) continue;
            Object out = rt.h.handle(r);
            return out instanceof Res ? (Res) out : Res.json(200, out);
        }
        if (pathKnown) throw new ApiError(405, "不支持的请求方法：" + r.method);
        throw new ApiError(404, "接口不存在：" + r.path);
    }

    static String hostOf(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Host");
        if (h == null) return "";
        h = h.trim().toLowerCase(Locale.ROOT);
        int c = h.lastIndexOf(':');
        if (c > 0 && h.indexOf(']') < c) h = h.substring(0, c);
        return h;
    }

    /** Copies a stream to a file, returning the byte count. */
    static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[64 * 1024];
        long n = 0;
        int k;
        while ((k = in.read(buf)) > 0) { out.write(buf, 0, k); n += k; }
        return n;
    }
}
