/*
 * Runs a foreground Android service that hosts a hand-written HTTP/1.0 server on a raw
 * ServerSocket, so that browsers on the local network can browse, upload, download, zip-download
 * and manage files under shareDir, download installed APKs, and exchange clipboard text with the
 * phone. onStartCommand reads the share directory and port, posts the ongoing notification and
 * takes wake and Wi-Fi locks, then startServer starts UDP peer discovery, mDNS registration and an
 * accept loop that gives each connection its own thread. handleConnection parses the request head
 * once, wraps the socket in a PushbackInputStream so the body can be read from its first byte,
 * runs the token and password checks, and routes by path to page builders or streaming handlers.
 * The volatile running flag is shared by every loop; onDestroy clears it and then closes the
 * socket and releases the locks. The static clipboard fields let other code push text that browser
 * pages pick up by polling.
 */
package com.ixverix.dibeta;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * 局域网传输服务：内置 HTTP 服务器，提供文件浏览、上传下载、应用分享与剪贴板同步。
 */
public class LanServerService extends Service {

    private static final String TAG = "LanServer";
    private static final String CHANNEL_ID = "lan_server_channel";
    /**
     * Id of the ongoing foreground notification; the clipboard notice uses its own id so it never
     * replaces this one.
     */
    private static final int NOTIF_ID = 1;

    /**
     * Created by startServer and closed in onDestroy; closing it makes the blocked accept() throw,
     * which is how the accept loop ends.
     */
    private ServerSocket serverSocket = null;
    private Thread serverThread = null;
    /**
     * Written by startServer and onDestroy and read by the accept loop and both discovery loops;
     * volatile so those threads see the stop without locking.
     */
    private volatile boolean running = false;
    // 局域网设备发现：peerIP -> {port, lastSeen}
    private final java.util.Map<String, long[]> lanPeers = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Starts at the default, may be replaced by the start intent, and is incremented by
     * startServer on each failed bind, so after startup it holds the port actually bound.
     */
    private int serverPort = MainActivity.LAN_DEFAULT_PORT;
    /**
     * An empty value means no share directory; upload, batch download, browse and the file API
     * then reply with an error page instead of touching the file system.
     */
    private String shareDir = "";
    private android.os.PowerManager.WakeLock wakeLock = null;
    private android.net.wifi.WifiManager.WifiLock wifiLock = null;
    /**
     * Holds one entry per client IP in arrival order, however many connections that IP has open; a
     * synchronized set, so iteration must hold its lock, as /api/clients does.
     */
    private java.util.Set<String> activeClients = java.util.Collections.synchronizedSet(new java.util.LinkedHashSet<>());
    /**
     * Incremented once per connection to tag log lines, so every line about one request carries
     * the same number.
     */
    private static int requestCtr = 0;
    // 访问密码验证通过后下发的 cookie 值（每次服务启动随机生成）
    private final String authCookie = java.util.UUID.randomUUID().toString();
    /**
     * Static so any component can push text without a reference to the running service; the text
     * and counter are read by /clipboard_poll and the browse page.
     */
    private static volatile String pushClipboardText = null;
    /**
     * Counts pushes since the process started; browser pages send back the last value they saw and
     * only get text when this counter is higher.
     */
    private static volatile long pushClipboardSeq = 0;
    /**
     * Stores the text (null becomes an empty string) and then bumps the counter, so a poller that
     * sees the new counter value reads the new text; an empty push still counts as a new push.
     */
    public static void pushClipboardToWeb(String text) {
        pushClipboardText = text != null ? text : "";
        pushClipboardSeq++;
    }

    /**
     * Both extras are optional: when the system recreates the sticky service it passes a null
     * intent, so the intent checks keep the current field values. Every start command rebuilds the
     * notification and re-acquires the locks before calling startServer.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("shareDir"))
            shareDir = intent.getStringExtra("shareDir");
        if (intent != null && intent.hasExtra("port"))
            serverPort = intent.getIntExtra("port", MainActivity.LAN_DEFAULT_PORT);

        Notification notif;
        // Android 8.0 and later refuse a notification without a channel, so the channel is created
        // first and the builder is given its id; older versions use the channel-less builder
        // below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8.0+，需要通知渠道
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                "局域网传输", NotificationManager.IMPORTANCE_LOW);
            NotificationManager nm = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
            // Creating a channel with an id that already exists does not add a second channel, so
            // repeated start commands do not pile up channels.
            if (nm != null) nm.createNotificationChannel(ch);
            notif = new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("月明导出 - 局域网传输")
                .setContentText("服务运行中，端口 " + serverPort)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setOngoing(true)
                .build();
        } else {
            notif = new Notification.Builder(this)
                .setContentTitle("月明导出 - 局域网传输")
                .setContentText("服务运行中，端口 " + serverPort)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setOngoing(true)
                .build();
        }
        // On Android 10+ the foreground service type is declared as data sync; if that call
        // throws, the plain two-argument form is used so the service still becomes foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+ 指定前台服务类型（dataSync）
            try {
                startForeground(NOTIF_ID, notif,
                        android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } catch (Exception e) {
                // 指定类型失败时回退
                startForeground(NOTIF_ID, notif);
            }
        } else {
            startForeground(NOTIF_ID, notif);
        }
        CrashHandler.log("ACTION", "Lan", "局域网传输服务已启动，端口 " + serverPort);
        // 获取 WakeLock 防止设备待机时 CPU 休眠
        try {
            android.os.PowerManager pm = (android.os.PowerManager) getSystemService(Context.POWER_SERVICE);
            // The lock is created once per service instance and reused by later start commands;
            // with reference counting turned off, any number of acquire calls is undone by the
            // single release in onDestroy.
            if (wakeLock == null) wakeLock = pm.newWakeLock(android.os.PowerManager.PARTIAL_WAKE_LOCK, "Ixverix:LanServer");
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire();
            android.util.Log.d(TAG, "WakeLock 已获取");
        } catch (Exception we) {
            android.util.Log.w(TAG, "WakeLock 失败", we);
        }
        // 获取 WifiLock 防止 WiFi 在设备待机时断开
        try {
            android.net.wifi.WifiManager wm = (android.net.wifi.WifiManager)
                getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Same pattern as the wake lock: created once, not reference counted, and released
            // only in onDestroy; a failure is logged and the server starts without it.
            if (wifiLock == null) wifiLock = wm.createWifiLock(android.net.wifi.WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                    "Ixverix:LanServer");
            wifiLock.setReferenceCounted(false);
            wifiLock.acquire();
            android.util.Log.d(TAG, "WifiLock 已获取");
        } catch (Exception we) {
            android.util.Log.w(TAG, "WifiLock 失败", we);
        }
        // START_STICKY asks the system to recreate the service after it is killed, which is why
        // the extras above are read only when the intent is not null.
        startServer();
        return START_STICKY;
    }

    // NsdManager mDNS 注册
    private void startNsdRegistration() {
        // Advertises the service over DNS-SD using the device model in its name and the value of
        // serverPort at the moment of the call; only successful registration is logged, and
        // failures reported by the listener are ignored.
        try {
            NsdManager nsd = (NsdManager) getSystemService(Context.NSD_SERVICE);
            if (nsd == null) return;
            NsdServiceInfo info = new NsdServiceInfo();
            info.setServiceName("IxverixLan-" + android.os.Build.MODEL);
            info.setServiceType("_yueminglan._tcp.");
            info.setPort(serverPort);
            nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD,
                    new NsdManager.RegistrationListener() {
                @Override public void onServiceRegistered(NsdServiceInfo s) {
                    CrashHandler.log("I", "Lan", "mDNS 已注册: " + s.getServiceName());
                }
                @Override public void onRegistrationFailed(NsdServiceInfo s, int e) {}
                @Override public void onServiceUnregistered(NsdServiceInfo s) {}
                @Override public void onUnregistrationFailed(NsdServiceInfo s, int e) {}
            });
        } catch (Throwable e) {
            // 任何异常都吞掉，不影响服务启动
            CrashHandler.log("W", "Lan", "mDNS 注册失败: " + e.getMessage());
        }
    }

    // UDP 广播发现同网段其他传输助手
    private void startLanDiscovery() {
        // One thread owns the UDP socket and broadcasts hellos; a second thread it starts listens
        // on the same socket, so peers both send and receive on port 18923. If the bind fails, the
        // outer catch ends discovery without any log.
        new Thread(() -> {
            try {
                java.net.DatagramSocket bridge = new java.net.DatagramSocket(18923);
                bridge.setBroadcast(true);
                // 后台线程：监听收到的 HELLO 广播，记录设备
                new Thread(() -> {
                    try {
                        // A 256-byte buffer, so a longer datagram is cut to its first 256 bytes
                        // before parsing.
                        byte[] buf = new byte[256];
                        while (running) {
                            java.net.DatagramPacket pkt = new java.net.DatagramPacket(buf, buf.length);
                            // A 2-second timeout makes receive return regularly, so the loop
                            // re-checks running about every 2 seconds; timeouts and other receive
                            // errors just start the next pass.
                            bridge.setSoTimeout(2000);
                            try { bridge.receive(pkt); } catch (Exception e) { continue; }
                            String msg = new String(pkt.getData(), 0, pkt.getLength(), "UTF-8");
                            // Only datagrams starting with the prefix are kept; the message is
                            // split on '|' into prefix, port and model, and at least three fields
                            // are required.
                            if (msg.startsWith("IXVERIX_LAN|")) {
                                String[] parts = msg.split("\\|");
                                if (parts.length >= 3) {
                                    // Keyed by the sender's IP, storing the port it advertised and
                                    // the local receive time; /discover hides entries older than
                                    // 15 seconds, which is five missed 3-second hellos.
                                    lanPeers.put(pkt.getAddress().getHostAddress(),
                                            new long[]{Long.parseLong(parts[1]), System.currentTimeMillis()});
                                }
                            }
                        }
                    } catch (Exception e) {}
                }).start();
                // 每3秒广播自己
                while (running) {
                    try {
                        // Rebuilt on every pass, so it always carries the current serverPort;
                        // receivers use only the port field, and the model is just sent along.
                        String hello = "IXVERIX_LAN|" + serverPort + "|" + android.os.Build.MODEL;
                        byte[] data = hello.getBytes("UTF-8");
                        java.net.DatagramPacket pkt = new java.net.DatagramPacket(
                            data, data.length, java.net.InetAddress.getByName("255.255.255.255"), 18923);
                        bridge.send(pkt);
                    } catch (Exception e) {}
                    // The 3-second pause sets the hello rate; a send failure is ignored and the
                    // next attempt comes after this sleep.
                    try { Thread.sleep(3000); } catch (Exception e) {}
                }
            } catch (Exception e) {}
        }, "ixverix-lan-discover").start();
    }

    /**
     * Binds the listening socket, records the port that was actually bound, and starts the accept
     * thread. A bind failure moves to the next port by calling this method again, and discovery
     * and mDNS are started at the top of each attempt.
     */
    private void startServer() {
        // Guards against a second server when onStartCommand runs again while the accept loop is
        // alive.
        if (running) return;
        try {
            startLanDiscovery();
            startNsdRegistration();
            // Backlog of 50 pending connections; only the ServerSocket constructor can throw into
            // this catch, because discovery only starts a thread and mDNS registration catches
            // everything itself.
            serverSocket = new ServerSocket(serverPort, 50);
            serverSocket.setReuseAddress(true);
        } catch (Exception e) {
            // Each failed bind tries the next port while the number stays below 8910; for example,
            // if 8908 fails then 8909 is tried, and if that also fails the port becomes 8910 and
            // startup stops with running still false.
            serverPort++;
            if (serverPort < 8910) { startServer(); return; }
            Log.e(TAG, "无法绑定端口", e);
            return;
        }
        // A larger receive buffer on the listening socket is inherited by the sockets it accepts;
        // failure only leaves the default size.
        try { serverSocket.setReceiveBufferSize(2 * 1024 * 1024); } catch (Exception e) {}
        // Set only after a successful bind, so the accept loop below and the early return at the
        // top see a server that is really listening.
        running = true;
        Log.d(TAG, "=== 服务器启动 端口=" + serverPort + " ===");
        try {
            // The bound port may differ from the requested one after retries, so it is saved under
            // its own key for other code to read.
            getSharedPreferences("moonlight_prefs", Context.MODE_PRIVATE)
                    .edit().putInt("lan_actual_port", serverPort).apply();
        } catch (Exception ignored) {}

        serverThread = new Thread(() -> {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            while (running) {
                try {
                    // Blocks until a client connects; onDestroy closes the socket to unblock it,
                    // and the SocketException that follows ends the loop.
                    Socket client = serverSocket.accept();
                    final String clientIp = client.getInetAddress().getHostAddress();
                    // 黑名单检查：在子线程之前同步检查，黑名单IP 直接丢弃
                    String blockList = getSharedPreferences("moonlight_prefs", Context.MODE_PRIVATE)
                            .getString("lan_block_ips", "");
                    boolean blocked = false;
                    if (!blockList.trim().isEmpty()) {
                        for (String b : blockList.split("[,，;；\\n]")) {
                            if (!b.trim().isEmpty() && clientIp.equals(b.trim())) {
                                try { client.close(); } catch (Exception ignored) {}
                                CrashHandler.log("ACTION", "Lan", "已拦截黑名单 IP: " + clientIp);
                                blocked = true;
                                break;
                            }
                        }
                    }
                    // Blocked sockets are already closed, so the isClosed check skips them without
                    // tracking; every other client is tracked before its handler starts and
                    // untracked in the handler thread's finally block.
                    if (!blocked) { trackClient(clientIp); }
                    if (client.isClosed()) continue;
                    CrashHandler.log("ACTION", "Lan", "新连接: " + client.getRemoteSocketAddress());
                    try {
                        // Socket tuning is best effort; handleConnection sets the same buffer
                        // sizes again.
                        client.setReceiveBufferSize(256 * 1024);
                        client.setSendBufferSize(256 * 1024);
                        client.setTcpNoDelay(true);
                    } catch (Exception e) {}
                    // One new thread per connection with no pool or limit; the finally block
                    // removes the IP from activeClients even when handleConnection throws.
                    Thread t = new Thread(() -> { try { handleConnection(client); } finally { untrackClient(clientIp); }});
                    t.setUncaughtExceptionHandler((th, e) ->
                            CrashHandler.logError("Lan", "连接处理线程未捕获异常", e));
                    t.start();
                } catch (SocketException e) {
                    // While running, a SocketException is only logged and accept is retried; once
                    // onDestroy has cleared running, the exception from closing the socket ends
                    // the loop.
                    if (running) Log.w(TAG, "accept SocketException", e);
                    else break;
                } catch (Exception e) {
                    CrashHandler.logError("Lan", "accept 异常", e);
                }
            }
            Log.d(TAG, "=== 服务器已停止 ===");
        }, "LanSrv");
        // A daemon thread, with an uncaught-exception handler that logs anything escaping the loop
        // body.
        serverThread.setDaemon(true);
        serverThread.setUncaughtExceptionHandler((th, e) ->
                CrashHandler.logError("Lan", "服务器主线程未捕获异常", e));
        serverThread.start();
    }

    /**
     * Because the set keeps one entry per IP, a second connection from the same address does not
     * add an entry.
     */
    private void trackClient(String ip) { activeClients.add(ip); }
    private void untrackClient(String ip) { activeClients.remove(ip); }

    // ═══ 连接处理：单一输入流贯穿整个请求 ═══
    private void handleConnection(Socket client) {
        // The counter is static, so request numbers grow across every connection while the process
        // lives.
        int rid = ++requestCtr;
        try {
            // 必须在 try 内：保证任何早期抛出都触发 finally 关闭 socket
            client.setTcpNoDelay(true);
            // Every read on this socket, including body reads in the upload and form handlers,
            // fails with a timeout after 30 seconds without data; the exception reaches the catch
            // below and the socket is closed.
            client.setSoTimeout(30000);
            // SO_KEEPALIVE：检测对端是否已断开
            client.setKeepAlive(true);
            try {
                client.setSendBufferSize(256 * 1024);
                client.setReceiveBufferSize(256 * 1024);
            } catch (Exception ignored) {}
            InputStream rawIn = client.getInputStream();
            OutputStream out = client.getOutputStream();

            // ═══ 关键：只读一次，读到什么算什么 ═══
            // 用固定 buffer 读 HTTP 请求头，不逐字节读
            byte[] headerBuf = new byte[8192];
            // The whole request head must arrive in this first read and fit in 8192 bytes; a head
            // split across reads or longer than the buffer has no blank line here, and the
            // connection is closed without a reply. A result of 0 or -1 means the client sent
            // nothing.
            int headerLen = rawIn.read(headerBuf);
            if (headerLen <= 0) return;

            // 找 \r\n\r\n
            int headerEnd = -1;
            // The bound headerLen - 4 keeps i + 3 inside the bytes actually read; headerEnd points
            // just past the blank line, so it is also the offset of the first body byte.
            for (int i = 0; i <= headerLen - 4; i++) {
                if (headerBuf[i] == '\r' && headerBuf[i + 1] == '\n'
                        && headerBuf[i + 2] == '\r' && headerBuf[i + 3] == '\n') {
                    headerEnd = i + 4; break;
                }
            }
            if (headerEnd < 0) return;

            // ISO-8859-1 maps each byte to exactly one char, so string indexes below equal byte
            // offsets in headerBuf.
            String headerStr = new String(headerBuf, 0, headerEnd, "ISO-8859-1");

            // 解析请求行
            int rl = headerStr.indexOf("\r\n");
            if (rl < 0) return;
            // The request line is split on single spaces: "GET /browse/a?x=1 HTTP/1.1" gives
            // method GET and path /browse/a?x=1. The target is not URL-decoded here; each route
            // decodes its own part.
            String[] parts = headerStr.substring(0, rl).split(" ");
            if (parts.length < 2) return;
            String method = parts[0];
            String path = parts[1];
            String query = "";
            // 二维码鉴权：解析 ?token=xxx
            String tokenParam = null;
            int ti = path.indexOf("?");
            // The query string is split off the path and kept raw. The token value is taken
            // without decoding, an empty "token=" is ignored, and if several are given the last
            // one wins.
            if (ti >= 0) {
                query = path.substring(ti + 1);
                path = path.substring(0, ti);
                if (!query.isEmpty()) {
                    for (String p : query.split("&")) {
                        if (p.startsWith("token=") && p.length() > 6) tokenParam = p.substring(6);
                    }
                }
            }

            // 解析头（缓存，只有一次）
            String contentType = "";
            // Without a Content-Length header the length stays 0, and an unparsable value also
            // leaves it 0, so body readers then read nothing.
            long contentLength = 0;
            int hp = rl + 2;
            // Walks the header lines after the request line up to the blank line; names are
            // lowercased so matching ignores case, only Content-Length and Content-Type are kept,
            // and a repeated header keeps its last value.
            while (hp < headerEnd) {
                int nl = headerStr.indexOf("\r\n", hp);
                if (nl < 0) break;
                String hl = headerStr.substring(hp, nl);
                if (hl.isEmpty()) break;
                int ce = hl.indexOf(':');
                if (ce > 0) {
                    String hk = hl.substring(0, ce).trim().toLowerCase(Locale.ROOT);
                    String hv = hl.substring(ce + 1).trim();
                    if (hk.equals("content-length")) { contentLength = 0; try { contentLength = Long.parseLong(hv); } catch (Exception e) {} }
                    else if (hk.equals("content-type")) contentType = hv;
                }
                hp = nl + 2;
            }

            // ═══ 全局唯一 InputStream ═══
            // 把 headerBuf 多出来的字节 unread 进去
            PushbackInputStream pin = new PushbackInputStream(rawIn, 1048576);
            // The 1 MiB pushback buffer returns the body bytes that arrived with the head, so
            // every handler reads the body from its first byte; writePartData also pushes back its
            // leftover bytes, which are at most 16384 plus the delimiter length. Example: if the
            // first read got 1000 bytes and the head ended at 400, the remaining 600 are pushed
            // back.
            if (headerLen > headerEnd) {
                pin.unread(headerBuf, headerEnd, headerLen - headerEnd);
            }

            // 路由
            // ── 二维码 token 鉴权 ──
            Log.d(TAG, "[" + rid + "] " + method + " " + path + (contentLength > 0 ? " len=" + contentLength : ""));
            // 鉴权拒绝：显式返回 HTTP 错误页，不返回空响应
            byte[] authDenyBody = authMiddleware(tokenParam);
            // authMiddleware returns bytes only when a token was given and is not valid; a request
            // with no token passes straight through to the password check.
            if (authDenyBody != null) {
                boolean denyWasBrowser = (tokenParam == null || tokenParam.isEmpty());
                out.write(authDenyBody);
                out.flush();
                CrashHandler.log("ACTION", "Lan", "[" + rid + "] 鉴权拒绝: "
                    + (denyWasBrowser ? "无token→403" : "无效或过期→410")
                    + " 路径=" + path);
                // 鉴权拒绝直接返回，不进路由
                Log.d(TAG, "[" + rid + "] 鉴权拒绝: " + (denyWasBrowser ? "无token" : "无效或过期"));
                return;
            }
            CrashHandler.log("ACTION", "Lan", "[" + rid + "] 请求通过鉴权: " + method + " " + path);
            // ── 访问密码（用户启用时才校验） ──
            if (passwordMiddleware(method, path, query, headerStr, pin, contentLength, out, rid)) return;
            // The icon request is answered with 204 only after both checks, so with a password
            // set, browsers get the login page here instead.
            if (path.equals("/favicon.ico")) {
                out.write("HTTP/1.0 204 No Content\r\nContent-Length: 0\r\n\r\n".getBytes("ISO-8859-1"));
                out.flush();
                return;
            }

            // 上传：流式边读边写，不整块进内存
            // query 里可能带 dir=xxx（browse 页面上传时当前目录）
            if (path.equals("/upload") && method.equals("POST")) {
                // Uploads accept a dir parameter relative to the share directory. '+' is replaced
                // by %2B before decoding so it stays a literal plus, matching encodeURIComponent,
                // which writes spaces as %20; for example dir=a+b%20c becomes "a+b c". If decoding
                // throws, the raw value is used.
                String uploadDir = "";
                if (!query.isEmpty()) {
                    for (String qp : query.split("&")) {
                        if (qp.startsWith("dir=") && qp.length() > 4) {
                            try { uploadDir = java.net.URLDecoder.decode(qp.substring(4).replace("+", "%2B"), "UTF-8"); } catch (Exception e) { uploadDir = qp.substring(4); }
                        }
                    }
                }
                streamUpload(pin, contentType, contentLength, uploadDir, out, rid);
                return;
            }

            // 批量下载
            if (path.equals("/batch_download")) { streamBatchDownload(out, query, rid); return; }

            // 应用分享
            if (path.equals("/apps")) { out.write(buildAppsPage(query)); out.flush(); return; }
            // Batch download and APK download read only their query parameters, so any HTTP method
            // reaches them.
            if (path.equals("/app_download")) { streamAppDownload(out, query, rid); return; }

            // 剪贴板分享（局域网）
            if (path.equals("/clipboard")) {
                // A POST writes the phone clipboard from the form; any other method returns the
                // clipboard page.
                if (method.equals("POST")) { handleClipboardSet(pin, contentLength, out, rid); return; }
                out.write(buildClipboardPage(query)); out.flush(); return;
            }
            // 手机客户端推送剪贴板到网页端（POST text=xxx）
            if (path.equals("/clipboard_push")) {
                // The pushed text comes from a "text=" body first and from the query string
                // second, and a missing value is pushed as an empty string, which still bumps the
                // counter.
                String pushed = null;
                // 优先读请求体（text=xxx）
                if (method.equals("POST") && contentLength > 0) {
                    // The body is capped at 64 KiB and read until that many bytes or end of
                    // stream. Everything after "text=" is decoded as one value, so a body
                    // "text=a&b=c" pushes "a&b=c".
                    int len = (int) Math.min(contentLength, 65536);
                    byte[] body = new byte[len];
                    int read = 0;
                    while (read < len) {
                        int n = pin.read(body, read, len - read);
                        if (n < 0) break;
                        read += n;
                    }
                    String b = new String(body, 0, read, "UTF-8").trim();
                    if (b.startsWith("text=")) pushed = java.net.URLDecoder.decode(b.substring(5), "UTF-8");
                }
                // 兜底：读 query 里的 text=xxx
                if (pushed == null && query.startsWith("text=")) try { pushed = java.net.URLDecoder.decode(query.substring(5), "UTF-8"); } catch (Exception ignored) {}
                // The query fallback applies only when the query itself starts with "text=";
                // otherwise the push is empty.
                if (pushed == null) pushed = "";
                // 推送给网页端的轮询接口
                pushClipboardToWeb(pushed);
                CrashHandler.log("ACTION", "Lan", "手机推送剪贴板到网页端: " + pushed.length() + " 字符");
                out.write(wrapResponse("text/plain; charset=UTF-8", "ok".getBytes("UTF-8"))); out.flush(); return;
            }
            // 网页端轮询：获取新推送的剪贴板
            if (path.equals("/clipboard_poll")) {
                // 只返回给定 seq 之后的新推送
                long clientSeq = 0;
                // The client sends the last counter value it saw; a missing or unparsable seq
                // counts as 0, so a new page receives the current push if there is one.
                try { for (String p : query.split("&")) { if (p.startsWith("seq=")) clientSeq = Long.parseLong(p.substring(4)); } } catch (Exception ignored) {}
                String json = "{}";
                boolean pushEnabled = getSharedPreferences("moonlight_prefs", Context.MODE_PRIVATE)
                    .getBoolean("clipboard_push_enabled", true);
                // New text is returned only when pushing is enabled (default on) and the counter
                // is past the client's value. Example: client seq=3 and counter 5 gives
                // {"seq":"5","text":...}; the next poll sends seq=5 and gets {}. The counter is
                // sent as a string and parsed with parseInt by the page scripts.
                if (pushEnabled && pushClipboardSeq > clientSeq && pushClipboardText != null) {
                    json = "{\"seq\":\"" + pushClipboardSeq + "\",\"text\":" + org.json.JSONObject.quote(pushClipboardText) + "}";
                }
                out.write(wrapResponse("application/json; charset=UTF-8", json.getBytes("UTF-8"))); out.flush();
                return;
            }

            // 附近设备发现
            if (path.equals("/discover")) {
                // Builds the JSON by hand from entries heard in the last 15 seconds; older entries
                // are skipped but stay in the map. This reply writes its own HTTP/1.1 head without
                // the Cache-Control header that wrapResponse adds.
                StringBuilder peers = new StringBuilder("{\"peers\":[");
                long now = System.currentTimeMillis();
                boolean first = true;
                for (java.util.Map.Entry<String,long[]> e : lanPeers.entrySet()) {
                    long[] v = e.getValue();
                    if (now - v[1] > 15000) continue;
                    if (!first) peers.append(",");
                    peers.append("{\"ip\":\"").append(e.getKey()).append("\",\"port\":").append(v[0]).append("}");
                    first = false;
                }
                peers.append("]}");
                String js = peers.toString();
                byte[] body = js.getBytes("UTF-8");
                String resp = "HTTP/1.1 200 OK\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: " + body.length + "\r\n\r\n";
                out.write(resp.getBytes("UTF-8"));
                out.write(body);
                out.flush();
                return;
            }
            // 当前连接的客户端 IP 列表
            if (path.equals("/api/clients")) {
                // Iterating a synchronized set requires holding its lock; the lock is also held
                // while the reply is written to the socket.
                synchronized (activeClients) {
                    StringBuilder arr = new StringBuilder("{\"clients\":[");
                    boolean f = true;
                    for (String ip : activeClients) {
                        if (!f) arr.append(",");
                        arr.append("\"").append(ip).append("\"");
                        f = false;
                    }
                    arr.append("]}");
                    out.write(wrapResponse("application/json; charset=UTF-8", arr.toString().getBytes("UTF-8")));
                    out.flush();
                }
                return;
            }
            // 下载
            if (path.startsWith("/download/")) { streamDownload(out, path); return; }

            // 文件操作 API（新建/删除/重命名/剪切/粘贴/批量删除）
            if (path.equals("/api/fs") && method.equals("POST")) { handleFsApi(pin, contentType, contentLength, query, out, rid); return; }

            // Every path not matched above is a browse request: only a /browse/ prefix selects a
            // subfolder, so "/" and unknown paths list the share root, and so does a GET to
            // /upload.
            byte[] browseData = buildBrowseResponse(path);
            out.write(browseData);
            out.flush();
            Log.d(TAG, "[" + rid + "] 发送 " + browseData.length + "B → " + path);

        } catch (Exception e) {
            // Any exception is logged without an error reply; the client sees the connection
            // close, which also happens after every normal reply.
            Log.e(TAG, "[" + rid + "] 错误", e);
            CrashHandler.logError("Lan", "连接处理异常 [" + rid + "]", e);
        } finally {
            // Each connection serves exactly one request; closing here also ends HTTP/1.0 bodies
            // sent without Content-Length, such as the zip stream.
            try { client.close(); } catch (Exception e) { /* 关闭异常不影响主流程 */ }
        }
    }

    // ═══ 流式文件上传：流式写磁盘，不在内存拼接 body ═══
    private void streamUpload(PushbackInputStream pin, String contentType,
                               long contentLength, String dirParam, OutputStream out, int rid) {
        // Parses a multipart body and streams each file part to disk under the share directory or
        // the requested subfolder, then writes a result page; any exception produces an error page
        // carrying the exception text.
        try {
            if (shareDir == null || shareDir.isEmpty()) {
                out.write(wrapResponse("text/html; charset=UTF-8", errorHtml("共享目录未设置"))); out.flush(); return;
            }
            // 解析 boundary
            String boundary = null;
            // The boundary is taken from the original Content-Type text after "boundary=", so
            // "multipart/form-data; boundary=----X" gives "----X"; the search uses a lowercased
            // copy so the parameter name is matched in any case.
            if (contentType != null) {
                String lc = contentType.toLowerCase(Locale.ROOT);
                int bi = lc.indexOf("boundary=");
                if (bi >= 0) boundary = contentType.substring(bi + 9).trim();
            }
            if (boundary == null || boundary.isEmpty()) {
                out.write(wrapResponse("text/html; charset=UTF-8", errorHtml("上传格式不正确"))); out.flush(); return;
            }
            // 目标目录：支持上传到子目录（dirParam 为相对共享目录的路径）
            String subDir = dirParam == null ? "" : dirParam;
            // 安全校验：防止路径穿越
            subDir = subDir.replace("..", "").replace("\\", "");
            // The subfolder is stripped of ".." and backslashes, then checked by canonical path:
            // the target must equal the share root or lie under root plus "/". Canonical paths
            // resolve symbolic links, so a link pointing outside the root fails too.
            File dir = new File(shareDir);
            if (!subDir.isEmpty()) dir = new File(dir, subDir);
            File shareRoot = new File(shareDir);
            if (!dir.getCanonicalPath().equals(shareRoot.getCanonicalPath())
                    && !dir.getCanonicalPath().startsWith(shareRoot.getCanonicalPath() + "/")) {
                out.write(wrapResponse("text/html; charset=UTF-8", errorHtml("禁止访问"))); out.flush(); return;
            }
            // A missing target folder is created with any missing parents; if creation fails, the
            // upload stops before any body is read.
            if (!dir.isDirectory()) {
                if (!dir.mkdirs()) {
                    out.write(wrapResponse("text/html; charset=UTF-8", errorHtml("无法创建上传目录"))); out.flush(); return;
                }
            }

            // 逐行读 header，直到 "--boundary"
            String line = readHeaderLine(pin);
            while (line != null && !line.startsWith("--")) line = readHeaderLine(pin);
            // 此时 line = "--boundary" 或 "--boundary--"（空文件夹）
            boolean uploaded = false;
            // Each pass handles one part, starting with line holding the "--boundary" line; the
            // closing "--boundary--" line, or end of stream, ends the loop.
            while (line != null && !line.startsWith("--" + boundary + "--")) {
                // line = "--boundary"，解析 Content-Disposition 得到文件名
                String filename = null;
                // Reads the part headers up to the blank line. The filename is located on a
                // lowercased copy but cut from the original line, so its case is kept; it ends at
                // the next double quote.
                String h = readHeaderLine(pin);
                while (h != null && !h.isEmpty()) {
                    String hl = h.toLowerCase(Locale.ROOT);
                    if (hl.indexOf("filename=\"") >= 0) {
                        int fs = hl.indexOf("filename=\"") + 10;
                        int fe = h.indexOf('"', fs);
                        if (fe > fs) filename = h.substring(fs, fe);
                    }
                    h = readHeaderLine(pin);
                }
                // h 此时为空行标记 header 结束
                if (h == null) break;

                // Parts without a filename, such as plain form fields, are read through to the
                // next delimiter and discarded.
                if (filename == null || filename.isEmpty()) {
                    // 不是文件字段？跳过直到下一个 boundary
                    skipPartData(pin, boundary);
                } else {
                    // 文件数据：直接流写到磁盘文件
                    String safeName = filename.replace("..", "").replace("\\", "/");
                    // 子目录路径：如果相对路径含子目录，确保保存到正确位置
                    if (safeName.startsWith("/")) safeName = safeName.substring(1);
                    // A name that is empty after cleanup is skipped the same way. Backslashes were
                    // turned into slashes, so a folder upload's relative name like
                    // "photos/trip/a.jpg" is saved under dir as photos/trip/a.jpg.
                    if (safeName.isEmpty()) { skipPartData(pin, boundary); }
                    else {
                        File saveFile = new File(dir, safeName);
                        // 子目录不存在时自动新建
                        File parentDir = saveFile.getParentFile();
                        // Missing subfolders are created; if that fails, opening the file throws
                        // and the catch below sends the error page.
                        if (parentDir != null && !parentDir.exists()) parentDir.mkdirs();
                        // 实时流式写入（读+写同一块，不额外内存）
                        long written = writePartData(pin, boundary, saveFile);
                        // writePartData consumed the part data and the "\r\n--boundary" that
                        // follows it, so the stream now sits on the rest of that delimiter line.
                        CrashHandler.log("ACTION", "Lan", "[" + rid + "] 上传完成: "
                            + safeName + " 大小=" + written + "B → " + dir.getAbsolutePath());
                        // The history entry stores the subfolder from the dir parameter, not the
                        // folders inside the file name.
                        recordTransfer(safeName, written, subDir, true);
                        uploaded = true;
                    }
                }
                // 读边界行余下部分（"\r\n--boundary" 已被读走）：空为下一段，"--" 为结尾
                line = readHeaderLine(pin);
                // The rest of the delimiter line is "" before another part or "--" at the end;
                // prefixing "--" + boundary rebuilds "--boundary" or "--boundary--", so the loop
                // test sees the closing delimiter. At end of stream line stays null and the loop
                // stops.
                if (line != null) line = "--" + boundary + line;
            }
            // 回上传结果页面
            out.write(wrapResponse("text/html; charset=UTF-8",
                ("<!DOCTYPE html><html lang='zh'><head><meta charset='utf-8'>"
                 + "<meta name='viewport' content='width=device-width,initial-scale=1'>"
                 + "<title>上传结果</title><style>"
                 + "body{font-family:sans-serif;background:#f5f5f5;color:#333;margin:0;padding:16px}"
                 + ".wrap{max-width:700px;margin:0 auto;background:#fff;border-radius:8px;padding:24px;text-align:center}"
                 + "h1{font-size:18px;margin:0 0 12px}.ok{color:#2E7D32;font-size:15px}"
                 + ".back{display:inline-block;margin-top:16px;background:#0284C7;color:#fff;padding:10px 20px;border-radius:6px;text-decoration:none}"
                 + "</style></head><body><div class='wrap'>"
                 + "<h1>上传" + (uploaded ? "完成" : "未选择文件") + "</h1>"
                 + (uploaded ? "<p class='ok'>文件已保存到手机共享目录" + (subDir.isEmpty() ? "" : " / " + subDir) + "，可在手机上查看。</p>" : "<p>未收到任何文件。</p>")
                 + "<a class='back' href='/'>返回文件列表</a>"
                 + "</div></body></html>").getBytes("UTF-8")));
            // The result page says whether at least one file was saved and links back to the root
            // listing.
            out.flush();
        } catch (Exception e) {
            Log.e(TAG, "streamUpload", e);
            CrashHandler.logError("Lan", "上传处理异常", e);
            try {
                out.write(wrapResponse("text/html; charset=UTF-8", errorHtml("上传失败: " + e.toString())));
                out.flush();
            } catch (Exception ignored) {
                // 写响应失败说明客户端已断开，无需记录
            }
        }
    }

    /** 读一个以 \r\n 结尾的行，不含 \r\n */
    private static String readHeaderLine(PushbackInputStream in) throws Exception {
        // Each byte becomes one char as-is, so multi-byte UTF-8 text comes out as one char per
        // byte. Lines are cut at '\n' with a trailing '\r' removed, and a line over 4096 chars
        // throws.
        StringBuilder sb = new StringBuilder(128);
        int b;
        while ((b = in.read()) != -1) {
            if (b == '\n') {
                // 去掉末尾 \r
                if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '\r') sb.setLength(sb.length() - 1);
                return sb.toString();
            }
            sb.append((char) b);
            if (sb.length() > 4096) throw new Exception("header too long");
        }
        // null signals end of stream with nothing read; a last line with no newline is still
        // returned.
        if (sb.length() == 0) return null;
        if (sb.charAt(sb.length() - 1) == '\r') sb.setLength(sb.length() - 1);
        return sb.toString();
    }

    /**
     * 文件数据：流式从 pin 读到 file。支持跨 buffer 的边界检测。
     * @return 写入的字节数
     */
    private static long writePartData(PushbackInputStream pin, String boundary, File file) throws Exception {
        // 结束标记：\r\n--boundary
        byte[] endMark = ("\r\n--" + boundary).getBytes("ISO-8859-1");
        // Returns the number of bytes written, which excludes the delimiter and the CRLF before
        // it; the file is created or truncated even when the part is empty.
        FileOutputStream fos = new FileOutputStream(file);
        byte[] buf = new byte[16384];
        // Holds the bytes kept back from the previous read; it starts empty and after each pass
        // without a match holds at most endMark.length - 1 bytes.
        byte[] scan = new byte[0]; // 当前扫描缓冲
        long total = 0;
        try {
            while (true) {
                // 回推缓冲里有数据时只读到手的字节：多读会在套接字上等到超时
                int av = pin.available();
                // When nothing is buffered, the read blocks until some data arrives and may return
                // fewer than 16384 bytes.
                int n = pin.read(buf, 0, av > 0 ? Math.min(buf.length, av) : buf.length);
                if (n <= 0) break;
                // 把新读到的数据接到扫描缓冲尾部
                byte[] combined = concat(scan, buf, n);
                // 查找 endMark
                int idx = indexOfBytes(combined, endMark);
                // The search runs over the kept tail plus the new bytes, so a delimiter split
                // across two reads is still found in one piece.
                if (idx >= 0) {
                    // 找到边界：写前半段到文件，endMark 之后的数据 unread 回流
                    fos.write(combined, 0, idx);
                    // Everything before the match is file content. Example: 50 leftover bytes
                    // after the delimiter go back into the pushback buffer so readHeaderLine sees
                    // the rest of the delimiter line next.
                    total += idx;
                    int consume = idx + endMark.length;
                    if (combined.length > consume) {
                        pin.unread(combined, consume, combined.length - consume);
                    }
                    fos.flush();
                    break;
                }
                // 没找到：除了末尾 endMark.length-1 字节保留以免跨 buffer 命中，前面写入文件
                int keep = endMark.length - 1;
                // While the data is shorter than the kept tail, nothing can be written yet, so it
                // is all carried into the next read.
                if (combined.length <= keep) { scan = combined; continue; }
                // Example: boundary "XYZ" gives the 7-byte mark "\r\n--XYZ" and keep = 6; after a
                // 16384-byte read with no match, 16378 bytes are written and the last 6 are kept.
                // If the stream ends first, the loop stops and those kept bytes are not written.
                fos.write(combined, 0, combined.length - keep);
                total += combined.length - keep;
                scan = tailBytes(combined, keep);
            }
        } finally {
            try { fos.close(); } catch (Exception ignored) {}
        }
        return total;
    }

    /** 读到 boundary 但不保留数据（跳过用） */
    private static void skipPartData(PushbackInputStream pin, String boundary) throws Exception {
        // 写入临时文件后删除
        File tmp = File.createTempFile("lan_skip_", ".tmp");
        // The part is streamed into a temporary file and then deleted, so a skipped part costs
        // disk space for a moment rather than memory; the temp file is deleted even when reading
        // throws.
        try {
            writePartData(pin, boundary, tmp);
        } finally {
            tmp.delete();
        }
    }

    /** 拼接 a 与 b 的前 n 字节 */
    private static byte[] concat(byte[] a, byte[] b, int n) {
        // A new array is made on every call; callers pass the kept tail and the fresh read.
        byte[] out = new byte[a.length + n];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, n);
        return out;
    }

    /** 取 data 尾部 keep 字节 */
    private static byte[] tailBytes(byte[] data, int keep) {
        // If data is shorter than keep, the whole array is returned.
        int start = Math.max(0, data.length - keep);
        int len = data.length - start;
        byte[] out = new byte[len];
        System.arraycopy(data, start, out, 0, len);
        return out;
    }

    /** 在 buf 中查找 needle，返回起始位置或 -1 */
    private static int indexOfBytes(byte[] buf, byte[] needle) {
        // A plain nested-loop search that returns the first match; an empty needle matches at 0,
        // and a needle longer than buf gives -1.
        if (needle.length == 0) return 0;
        outer:
        for (int i = 0; i <= buf.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (buf[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // 取最近一个未过期的二维码 token，没有则返回空串
    private String tokenForLink() {
        // Returns the token of the first record, in the order getHistory gives them, that has not
        // expired; an empty string when there is none or the lookup throws.
        try {
            for (QrTokenStore.Record record : QrTokenStore.getHistory(this)) {
                if (!record.isExpired()) return record.token;
            }
        } catch (Exception ignored) {}
        return "";
    }

    // ═══ 批量下载（ZIP 流式打包）═══
    private void streamBatchDownload(OutputStream out, String query, int rid) {
        // Zips the selected files straight into the socket without knowing the total size; once
        // the head is sent, errors are only logged and the client gets a cut-off archive.
        try {
            if (shareDir == null || shareDir.isEmpty()) {
                out.write(wrapResponse("text/html; charset=UTF-8", errorHtml("共享目录未设置"))); out.flush(); return;
            }
            String files = "";
            // Only the files parameter is read; if it appears twice the last one wins, and it is
            // kept raw until split.
            for (String p : query.split("&")) {
                if (p.startsWith("files=") && p.length() > 6) files = p.substring(6);
            }
            if (files.isEmpty()) {
                out.write(wrapResponse("text/html; charset=UTF-8", errorHtml("未选择文件"))); out.flush(); return;
            }
            File root = new File(shareDir);
            String rootPath = root.getCanonicalPath();
            java.util.List<String> relPaths = new java.util.ArrayList<>();
            for (String raw : files.split(",|%2[Cc]")) {   // 页面用 encodeURIComponent 把逗号编成 %2C
                // 文件名可能带冒号/中文，URL 解码（encodeURIComponent 不编码 '+'，它就是加号）
                try { raw = java.net.URLDecoder.decode(raw.replace("+", "%2B"), "UTF-8"); } catch (Exception ignored) {}
                // The list is split on a literal comma or on %2C/%2c, then each name is decoded
                // with '+' kept as a plus. Example: files=a.txt%2Cdir%2Fb.txt gives "a.txt" and
                // "dir%2Fb.txt", which decodes to "dir/b.txt". Dots and backslashes are stripped,
                // and empty names are dropped.
                String safe = raw.replace("..", "").replace("\\", "");
                if (safe.isEmpty()) continue;
                File f = new File(root, safe);
                String fp = f.getCanonicalPath();
                // Names that resolve outside the share root are dropped, as are folders and
                // missing files, so only existing regular files go into the archive.
                if (!fp.equals(rootPath) && !fp.startsWith(rootPath + "/")) continue;
                if (f.exists() && f.isFile()) relPaths.add(safe);
            }
            if (relPaths.isEmpty()) {
                out.write(wrapResponse("text/html; charset=UTF-8", errorHtml("所选文件不存在"))); out.flush(); return;
            }
            // The archive name only counts entries; for example three files give
            // batch_3_files.zip.
            String filename = "batch_" + relPaths.size() + "_files.zip";
            String encoded = filename;
            try { encoded = java.net.URLEncoder.encode(filename, "UTF-8").replace("+", "%20"); } catch (Exception ignored) {}
            // 不预先算 Content-Length（ZipOutputStream 写完才知道总长）：HTTP/1.0 正文到关闭连接为止
            String h = "HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\n"
                + "Content-Disposition: attachment; filename=\"" + encoded + "\"\r\n"
                + "Connection: close\r\n\r\n";
            // With HTTP/1.0 and no Content-Length, the body ends when handleConnection closes the
            // socket.
            out.write(h.getBytes("ISO-8859-1"));
            // 流式写 zip（每写一个条目边读边写）
            java.util.zip.ZipOutputStream zout = new java.util.zip.ZipOutputStream(out);
            byte[] buf = new byte[8192];
            // Entry names are the cleaned relative paths, so subfolders reappear inside the
            // archive.
            for (String rel : relPaths) {
                File f = new File(root, rel);
                java.util.zip.ZipEntry ze = new java.util.zip.ZipEntry(rel);
                // ZipOutputStream compares this declared size with the bytes written when the
                // entry closes and throws a ZipException if they differ, so a file that changes
                // size while being sent stops the download.
                ze.setSize(f.length());
                zout.putNextEntry(ze);
                FileInputStream fis = new FileInputStream(f);
                int n;
                try { while ((n = fis.read(buf)) > 0) zout.write(buf, 0, n); } finally { fis.close(); }
                zout.closeEntry();
                CrashHandler.log("ACTION", "Lan", "[" + rid + "] 批量打包: " + rel);
            }
            // finish writes the zip's central directory without closing the socket stream, which
            // handleConnection closes afterwards.
            zout.finish();
            zout.flush();
            out.flush();
            CrashHandler.log("ACTION", "Lan", "[" + rid + "] 批量下载完成: " + relPaths.size() + " 个文件");
        } catch (Exception e) {
            // The header has already gone out, so no error page can follow; the failure is only
            // logged.
            Log.e(TAG, "streamBatchDownload", e);
            CrashHandler.logError("Lan", "批量下载异常", e);
        }
    }

    // ═══ 应用分享 — 官方 PackageManager 获取，无 shell 依赖 ═══
    private byte[] buildAppsPage(String query) {
        // Builds the whole app list in memory; each row links to /app_download with the
        // URL-encoded package name. The query argument is not read.
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("<!DOCTYPE html><html lang='zh'><head><meta charset='utf-8'>");
            sb.append("<meta name='viewport' content='width=device-width,initial-scale=1'>");
            sb.append("<title>应用分享</title><style>");
            sb.append("body{font-family:sans-serif;background:#f5f5f5;color:#333;margin:0;padding:16px}");
            sb.append(".wrap{max-width:700px;margin:0 auto}");
            sb.append("h1{font-size:20px;margin:0 0 12px}");
            sb.append(".back{display:inline-block;background:#455A64;color:#fff;padding:10px 20px;border-radius:5px;text-decoration:none;font-size:15px;margin:0 0 12px}");
            sb.append("ul{list-style:none;margin:0;padding:0}");
            sb.append("li{margin:0 0 5px}");
            sb.append("li a{display:block;background:#fff;border:1px solid #ddd;border-radius:5px;padding:12px 15px;text-decoration:none;color:#333;font-size:15px;word-break:break-all}");
            sb.append(".meta{font-size:12px;color:#888;margin-top:4px}</style></head><body><div class='wrap'>");
            sb.append("<a class='back' href='/'>返回文件列表</a>");
            sb.append("<h1>已安装应用（点击下载 APK）</h1><ul>");
            PackageManager pm = getPackageManager();
            int count = 0;
            for (PackageInfo pkg : pm.getInstalledPackages(0)) {
                try {
                    // Any package whose info or label lookup throws is skipped, and so is one
                    // without a sourceDir, so count includes only listed apps.
                    android.content.pm.ApplicationInfo ai = pm.getApplicationInfo(pkg.packageName, 0);
                    String name = pm.getApplicationLabel(ai).toString();
                    if (ai.sourceDir == null) continue;
                    // A null versionName is appended by StringBuilder as the text "null".
                    sb.append("<li><a href='/app_download?pkg=")
                      .append(URLEncoder.encode(pkg.packageName, "UTF-8"))
                      .append("'>")
                      .append(escapeHtml(name))
                      .append("<div class='meta'>")
                      .append(escapeHtml(pkg.packageName))
                      .append(" · ")
                      .append(pkg.versionName)
                      .append("</div></a></li>");
                    count++;
                } catch (Exception e) { /* 跳过 */ }
            }
            sb.append("</ul><p style='color:#999;font-size:13px'>共 ").append(count).append(" 个应用</p></div></body></html>");
            return wrapResponse("text/html; charset=UTF-8", sb.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            // A failure while listing packages returns an error page that includes the exception
            // text.
            return wrapResponse("text/html; charset=UTF-8", errorHtml("应用列表加载失败: " + e.toString()));
        }
    }

    /**
     * Sends the installed base APK of the package named by pkg with its exact size, so the browser
     * can show progress; unknown packages and read errors produce an error page.
     */
    private void streamAppDownload(OutputStream out, String query, int rid) {
        String pkg = "";
        for (String p : query.split("&")) {
            if (p.startsWith("pkg=") && p.length() > 4) {
                try { pkg = java.net.URLDecoder.decode(p.substring(4), "UTF-8"); }
                catch (Exception e) { pkg = p.substring(4); }
            }
        }
        // The pkg value is URL-decoded, falling back to the raw text; a missing or empty value is
        // refused before any lookup.
        if (pkg.isEmpty()) {
            try { out.write(wrapResponse("text/html; charset=UTF-8", errorHtml("缺少应用包名"))); out.flush(); } catch (Exception e) {}
            return;
        }
        try {
            // An unknown package throws NameNotFoundException, which the catch below turns into an
            // error page.
            android.content.pm.ApplicationInfo ai = getPackageManager().getApplicationInfo(pkg, 0);
            File apk = new File(ai.sourceDir);
            if (!apk.exists()) {
                out.write(wrapResponse("text/html; charset=UTF-8", errorHtml("应用安装包不存在"))); out.flush(); return;
            }
            long size = apk.length();
            String filename = pkg + ".apk";
            try {
                PackageManager pm = getPackageManager();
                // The download name is label_package.apk, URL-encoded with spaces as %20; if the
                // label lookup or encoding throws, it falls back to package.apk.
                filename = pm.getApplicationLabel(ai).toString() + "_" + pkg + ".apk";
                filename = URLEncoder.encode(filename, "UTF-8").replace("+", "%20");
            } catch (Exception e) { filename = pkg + ".apk"; }
            String header = "HTTP/1.0 200 OK\r\nContent-Type: application/vnd.android.package-archive\r\n"
                + "Content-Disposition: attachment; filename=\"" + filename + "\"\r\n"
                + "Content-Length: " + size + "\r\n\r\n";
            out.write(header.getBytes("ISO-8859-1"));
            FileInputStream fis = new FileInputStream(apk);
            byte[] buf = new byte[8192];
            int n;
            try { while ((n = fis.read(buf)) > 0) out.write(buf, 0, n); } finally { fis.close(); }
            out.flush();
            CrashHandler.log("ACTION", "Lan", "[" + rid + "] 应用导出下载: " + pkg + " 大小=" + size + "B");
        } catch (Exception e) {
            Log.e(TAG, "streamAppDownload", e);
            CrashHandler.logError("Lan", "应用导出异常", e);
            try { out.write(wrapResponse("text/html; charset=UTF-8", errorHtml("导出失败: " + e.toString()))); out.flush(); } catch (Exception ignored) {}
        }
    }

    // ═══ 剪贴板分享（局域网跨设备）═══
    private byte[] buildClipboardPage(String query) {
        // Shows the phone's current clipboard text and a form that posts back to /clipboard. Only
        // the first item of the primary clip is read and coerced to text; if there is none or
        // access fails, the page shows its empty marker.
        try {
            String clip = "";
            try {
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm != null && cm.hasPrimaryClip()) {
                    android.content.ClipData cd = cm.getPrimaryClip();
                    if (cd != null && cd.getItemCount() > 0) {
                        CharSequence cs = cd.getItemAt(0).coerceToText(this);
                        if (cs != null) clip = cs.toString();
                    }
                }
            } catch (Exception e) {}
            StringBuilder sb = new StringBuilder();
            sb.append("<!DOCTYPE html><html lang='zh'><head><meta charset='utf-8'>");
            sb.append("<meta name='viewport' content='width=device-width,initial-scale=1'>");
            sb.append("<title>剪贴板</title>");
            sb.append("<style>");
            sb.append("body{font-family:sans-serif;background:#f5f5f5;color:#333;margin:0;padding:16px}");
            sb.append(".wrap{max-width:700px;margin:0 auto}");
            sb.append("h1{font-size:20px;margin:0 0 12px}");
            sb.append(".back{display:inline-block;background:#455A64;color:#fff;padding:10px 20px;border-radius:5px;text-decoration:none;font-size:15px;margin:0 0 12px}");
            sb.append(".box{background:#fff;border:1px solid #ddd;border-radius:8px;padding:16px;margin:0 0 16px;word-break:break-all;white-space:pre-wrap;font-size:14px;min-height:60px;max-height:300px;overflow:auto}");
            sb.append("textarea{width:100%;box-sizing:border-box;min-height:120px;border:1px solid #ddd;border-radius:8px;padding:10px;font-size:14px;font-family:sans-serif}");
            sb.append("button{background:#0284C7;color:#fff;border:none;border-radius:6px;padding:12px 24px;font-size:15px;margin-top:12px}");
            sb.append("</style></head><body><div class='wrap'>");
            sb.append("<a class='back' href='/'>返回文件列表</a>");
            sb.append("<h1>跨设备剪贴板</h1>");
            // 手机剪贴板内容显示
            sb.append("<p style='color:#666;font-size:13px'>当前手机剪贴板内容：</p>");
            sb.append("<div class='box'>").append(clip.isEmpty() ? "（空）" : escapeHtml(clip)).append("</div>");
            // 发送文字到手机
            sb.append("<form method='post' action='/clipboard'>");
            sb.append("<p style='color:#666;font-size:13px'>将下方文本写入手机剪贴板：</p>");
            sb.append("<textarea name='text' placeholder='在此输入要发送到手机的文字'></textarea>");
            sb.append("<br><button type='submit'>写入手机剪贴板</button>");
            sb.append("</form>");
            sb.append("</div>");
            // ── 接收手机端推送的剪贴板：轮询实现，检测到新内容即弹框提示可复制 ──
            sb.append("<script>");
            // Polls /clipboard_poll every 2 seconds with the last counter seen, starting at 0, so
            // a page opened after a push shows it once; the text is copied through a temporary
            // textarea when the user confirms.
            sb.append("(function(){var last=0;setInterval(function(){try{var x=new XMLHttpRequest();x.open('GET','/clipboard_poll?seq='+last,true);x.onreadystatechange=function(){if(x.readyState===4&&x.status===200){try{var d=JSON.parse(x.responseText);if(d&&d.seq&&parseInt(d.seq)>last){last=parseInt(d.seq);var ok=confirm('手机端推送的剪贴板：\\n\\n'+d.text+'\\n\\n点击“确定”复制');if(ok){var ta=document.createElement('textarea');ta.value=d.text;document.body.appendChild(ta);ta.select();try{document.execCommand('copy');alert('已复制')}catch(e){alert('复制失败，请手动长按文本')}ta.remove();}}}catch(e){}}};x.send();}catch(e){}},2000);})();");
            sb.append("</script>");
            sb.append("</body></html>");
            return wrapResponse("text/html; charset=UTF-8", sb.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            return wrapResponse("text/html; charset=UTF-8", errorHtml("剪贴板页面加载失败"));
        }
    }

    /**
     * Takes the form body posted by the clipboard page, writes its text field to the phone
     * clipboard, posts a notice, and returns a result page.
     */
    private void handleClipboardSet(PushbackInputStream pin, long contentLength, OutputStream out, int rid) {
        try {
            // The body is capped at 1 MiB; with no Content-Length nothing is read and the text
            // stays empty.
            int len = (int) Math.min(contentLength, 1048576);
            byte[] body = new byte[len];
            int read = 0;
            while (read < len) {
                int n = pin.read(body, read, len - read);
                if (n < 0) break;
                read += n;
            }
            String raw = new String(body, 0, read, "UTF-8");
            // 参数解析：text=xxx
            String text = "";
            // The first "text=" marks the value, which runs to the next '&'. Form posts encode
            // spaces as '+', and URLDecoder turns them back, so "text=hi+there%21" becomes "hi
            // there!"; if decoding throws, the raw value is kept.
            int ti = raw.indexOf("text=");
            if (ti >= 0) {
                String v = raw.substring(ti + 5);
                int amp = v.indexOf('&');
                if (amp >= 0) v = v.substring(0, amp);
                text = v;
                try { text = java.net.URLDecoder.decode(v, "UTF-8"); } catch (Exception ignored) {}
            }
            boolean ok = false;
            if (!text.isEmpty()) {
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm != null) {
                    // The clip label is fixed; markSelfCopyFromClipboard is called right after
                    // setting the clip, and any exception from it is ignored.
                    cm.setPrimaryClip(android.content.ClipData.newPlainText("lan", text));
                    try { ClipboardWatcher.markSelfCopyFromClipboard(this); } catch (Exception ignored) {}
                    ok = true;
                }
            }
            if (ok) {
                // The notice and log line appear only when the clipboard was written.
                notifyClipboardWritten(text.length());
                CrashHandler.log("ACTION", "Lan", "[" + rid + "] 网页写入剪贴板: " + text.length() + " 字符");
            }
            // The heading reports one of three outcomes: written, empty input, or no clipboard
            // service.
            String html = "<!DOCTYPE html><html lang='zh'><head><meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width,initial-scale=1'>"
                + "<title>剪贴板</title><style>"
                + "body{font-family:sans-serif;background:#f5f5f5;color:#333;margin:0;padding:16px}"
                + ".wrap{max-width:700px;margin:0 auto;background:#fff;border-radius:8px;padding:24px;text-align:center}"
                + "h1{font-size:18px;margin:0 0 12px}.ok{color:#2E7D32}.back{display:inline-block;margin-top:16px;background:#0284C7;color:#fff;padding:10px 20px;border-radius:6px;text-decoration:none}"
                + "</style></head><body><div class='wrap'>"
                + "<h1>" + (ok ? "已写入手机剪贴板" : (text.isEmpty() ? "内容为空，未写入" : "写入失败")) + "</h1>"
                + "<a class='back' href='/clipboard'>返回剪贴板</a>"
                + "</div></body></html>";
            out.write(wrapResponse("text/html; charset=UTF-8", html.getBytes("UTF-8")));
            out.flush();
        } catch (Exception e) {
            Log.e(TAG, "handleClipboardSet", e);
            CrashHandler.logError("Lan", "剪贴板写入异常", e);
        }
    }

    /**
     * Posts a dismissable notice on the same channel as the foreground notification, under a fixed
     * id of its own, so each new write replaces the previous notice; on failure nothing is shown.
     */
    private void notifyClipboardWritten(int len) {
        try {
            Notification n;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                n = new Notification.Builder(this, CHANNEL_ID)
                    .setContentTitle("局域网剪贴板")
                    .setContentText("网页端已写入 " + len + " 个字符到剪贴板")
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setAutoCancel(true)
                    .build();
            } else {
                n = new Notification.Builder(this)
                    .setContentTitle("局域网剪贴板")
                    .setContentText("网页端已写入 " + len + " 个字符到剪贴板")
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setAutoCancel(true)
                    .build();
            }
            NotificationManager nm2 = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id differs from NOTIF_ID, so this notice never replaces the ongoing
            // service notification.
            if (nm2 != null) nm2.notify(10086, n);
        } catch (Exception ignored) {}
    }

    // ═══ 浏览目录（subPath 参数决定列第哪一级）═══
    private byte[] buildBrowseResponse(String path) {
        // Renders one folder of the share as an HTML page with the toolbar, upload and
        // file-operation scripts, breadcrumbs, entries, and recent transfers; any exception gives
        // an error page.
        try {
            String subPath = "";
            // Only a /browse/ prefix selects a subfolder; the rest is URL-decoded, and links built
            // below use encodePathSeg, which writes '+' as %2B and spaces as %20, so those links
            // decode back to the same path.
            if (path.startsWith("/browse/")) {
                try { subPath = URLDecoder.decode(path.substring(8), "UTF-8"); }
                catch (Exception e) { subPath = path.substring(8); }
            }
            // The same stripping and canonical containment test as in upload keep the listing
            // inside the share root.
            subPath = subPath.replace("..", "").replace("\\", "");
            if (shareDir == null || shareDir.isEmpty())
                return wrapResponse("text/html; charset=UTF-8", errorHtml("共享目录未设置"));

            File root = new File(shareDir);
            File dir = subPath.isEmpty() ? root : new File(root, subPath);
            String rootPath = root.getCanonicalPath();
            String dirPath = dir.getCanonicalPath();
            if (!dirPath.equals(rootPath) && !dirPath.startsWith(rootPath + "/"))
                return wrapResponse("text/html; charset=UTF-8", errorHtml("禁止访问"));
            // A missing path and a path that is a file each get their own error page.
            if (!dir.exists()) return wrapResponse("text/html; charset=UTF-8", errorHtml("目录不存在"));
            if (!dir.isDirectory()) return wrapResponse("text/html; charset=UTF-8", errorHtml("不是目录"));
            Log.d(TAG, "浏览: " + dirPath + " sub=" + subPath);

            StringBuilder sb = new StringBuilder();
            sb.append("<!DOCTYPE html>\n<html lang='zh'>\n<head>\n");
            sb.append("<meta charset='utf-8'>\n");
            sb.append("<meta name='viewport' content='width=device-width,initial-scale=1'>\n");
            sb.append("<title>月明导出 - 文件共享</title>\n");
            sb.append("<style>");
            sb.append("body{font-family:sans-serif;background:#f5f5f5;color:#333;margin:0;padding:16px}");
            sb.append(".wrap{max-width:700px;margin:0 auto}");
            sb.append("h1{font-size:20px;margin:0 0 12px}");
            sb.append(".nav{font-size:14px;color:#666;margin:0 0 12px;word-break:break-all}");
            sb.append(".nav a{color:#1976D2;text-decoration:none}");
            sb.append(".nav a:hover{text-decoration:underline}");
            sb.append(".back{display:inline-block;background:#455A64;color:#fff;padding:10px 20px;border-radius:5px;text-decoration:none;font-size:15px;margin:0 0 12px}");
            sb.append(".back:hover{background:#37474F}");
            sb.append("ul{list-style:none;margin:0;padding:0}");
            sb.append("li{margin:0 0 5px}");
            sb.append("li a{display:block;background:#fff;border:1px solid #ddd;border-radius:5px;padding:12px 15px;text-decoration:none;color:#333;font-size:15px;word-break:break-all}");
            sb.append("li a:hover{background:#e8f0fe;border-color:#1976D2}");
            sb.append("li a:active{background:#d2e3fc}");
            sb.append(".empty{color:#999;text-align:center;padding:60px 0;font-size:15px}");
            sb.append("</style>\n</head>\n<body>\n<div class='wrap'>\n");
            sb.append("<h1>月明导出 - 局域网文件共享</h1>\n");
            // 上传区域（浏览器 webkitdirectory 上传文件夹）
            sb.append("<div style='display:flex;flex-wrap:wrap;gap:8px;margin:0 0 14px'>");
            // The hidden input lets the user pick a whole folder; the upload script sends each
            // file's relative path as its name, which streamUpload turns into subfolders.
            sb.append("<label style='background:#0284C7;color:#fff;padding:10px 16px;border-radius:6px;font-size:14px;cursor:pointer'>上传文件<input type='file' multiple webkitdirectory style='display:none' onchange='uploadFiles(this)'></label>");
            sb.append("<a style='background:#0284C7;color:#fff;padding:10px 16px;border-radius:6px;font-size:14px;text-decoration:none' href='/apps'>应用分享</a>");
            sb.append("<a style='background:#0284C7;color:#fff;padding:10px 16px;border-radius:6px;font-size:14px;text-decoration:none' href='/clipboard'>剪贴板</a>");
            sb.append("<button id='dlBtn' style='background:#455A64;color:#fff;border:none;padding:10px 16px;border-radius:6px;font-size:14px' onclick='batchDownload()'>打包下载选中</button>");
            sb.append("<button id='delBtn' style='background:#b3261e;color:#fff;border:none;padding:10px 16px;border-radius:6px;font-size:14px' onclick='batchDelete()'>批量删除选中</button>");
            sb.append("<input id='searchBox' placeholder='搜索文件名...' oninput='filterFiles()' style='padding:10px 12px;border:1px solid #ddd;border-radius:6px;font-size:14px;flex:1;min-width:140px'>");
            sb.append("<button style='background:#0284C7;color:#fff;border:none;padding:10px 16px;border-radius:6px;font-size:14px' onclick='newFolder()'>新建文件夹</button>");
            sb.append("<button style='background:#0284C7;color:#fff;border:none;padding:10px 16px;border-radius:6px;font-size:14px' onclick='newFile()'>新建文件</button>");
            sb.append("<button id='pasteBtn' style='display:none;background:#455A64;color:#fff;border:none;padding:10px 16px;border-radius:6px;font-size:14px' onclick='doPaste()'>粘贴到此</button>");
            sb.append("<a style='background:#0284C7;color:#fff;padding:10px 16px;border-radius:6px;font-size:14px;text-decoration:none' href='/api/zipdir?dir='+encodeURIComponent(curDir)>打包当前目录</a>");
            sb.append("</div>\n");
            // 附近设备（UDP发现）
            sb.append("<div id='nearby' style='display:none;background:#fffbe6;border:1px solid #d4b106;border-radius:6px;padding:10px 14px;font-size:13px;margin:0 0 12px;color:#333'></div>\n");
            // 手机端推送的剪贴板提示（seq>0 且有内容时常驻显示）
            boolean hasPushed = pushClipboardSeq > 0 && pushClipboardText != null && !pushClipboardText.isEmpty();
            // The banner starts visible when any non-empty push has happened; the polling script
            // then starts from the current counter, so only later pushes show it again.
            sb.append("<div id='clipBanner' role='status' style='display:").append(hasPushed ? "block" : "none").append(";")
              .append("background:#e8f5e9;border:1px solid #2e7d32;border-radius:6px;padding:12px 14px;font-size:14px;margin:0 0 12px;color:#1b5e20'>")
              .append("<b>已识别到客户端同步的剪贴板</b><br>")
              .append("<a style='color:#0284C7;text-decoration:none' href='/clipboard'>点此查看剪贴板内容</a>")
              .append("</div>\n");
            // 轮询检测新推送
            sb.append("<script>(function(){var last=").append(hasPushed ? pushClipboardSeq : 0)
              .append(";setInterval(function(){fetch('/clipboard_poll?seq='+last).then(function(r){return r.json();}).then(function(d){if(d&&d.seq&&parseInt(d.seq)>last){last=parseInt(d.seq);var b=document.getElementById('clipBanner');if(b){b.style.display='block';b.setAttribute('aria-live','polite');}}}).catch(function(){});},2000);})();</script>\n");
            // 附近设备轮询（简单实现，前端通过 /discover 接口获取）
            sb.append("<script>setInterval(function(){fetch('/discover').then(r=>r.json()).then(d=>{var nb=document.getElementById('nearby');if(!d.peers||!d.peers.length){nb.style.display='none';return;}nb.style.display='block';var h='<b>附近已运行月明导出的设备：</b><br>';for(var i=0;i<d.peers.length;i++){h+='<a href=\\'http://'+d.peers[i].ip+':'+d.peers[i].port+'/\\'>'+d.peers[i].ip+':'+d.peers[i].port+'</a><br>';}nb.innerHTML=h;}).catch(()=>{});},3000);</script>\n");
            // 上传进度条（无刷新更新）
            sb.append("<div id='upProgress' style='display:none;background:#e8f0fe;border:1px solid #1976D2;border-radius:6px;padding:10px 14px;font-size:14px;margin:0 0 12px;color:#333'>");
            // The progress bar is filled by the upload scripts from XHR upload progress events.
            sb.append("<div id='upBar' style='height:10px;background:#E0E0E0;border-radius:5px;overflow:hidden;margin:6px 0'><div id='upFill' style='height:100%;width:0%;background:#1976D2;transition:width .2s'></div></div>");
            sb.append("<div id='upTxt'>0%</div></div>\n");
            sb.append("<script>");
            // curDir is the current subfolder, escaped for a single-quoted JS string; the scripts
            // use it as the upload dir and as the path of file operations.
            sb.append("var curDir='").append(escapeJs(subPath)).append("';");
            // 带超时与一次重试的 XHR 辅助函数
            sb.append("function xhr(method,url,cb,retry){retry=retry||0;var x=new XMLHttpRequest();x.open(method,url,true);x.timeout=3000;x.ontimeout=function(){if(retry<1){xhr(method,url,cb,retry+1);}else{alert('请求超时，已重试仍失败，请检查手机是否在前台或WiFi连接');}};x.onload=function(){cb&&cb(x);};x.send(null);}");
            // Fields are named file1..fileN and each file's third FormData argument is its
            // relative path, so folder structure reaches the server in the filename.
            sb.append("function uploadFiles(input){var f=input.files;if(!f.length)return;var fd=new FormData();for(var i=0;i<f.length;i++){var rp=f[i].webkitRelativePath||f[i].name;fd.append('file'+(i+1),f[i],rp);}");
            sb.append("var box=document.getElementById('upProgress');box.style.display='block';");
            sb.append("var x=new XMLHttpRequest();x.open('POST','/upload?dir='+encodeURIComponent(curDir),true);");
            sb.append("x.upload.onprogress=function(e){if(e.lengthComputable){var p=Math.round(e.loaded/e.total*100);var fill=document.getElementById('upFill');var txt=document.getElementById('upTxt');if(fill)fill.style.width=p+'%';if(txt)txt.textContent='正在上传 '+f.length+' 个文件 · '+p+'%';}};");
            // On success the result page replaces the body, so the user goes back through its
            // link; any other status shows an alert.
            sb.append("x.onload=function(){if(x.status==200){document.body.innerHTML=x.responseText;}else{alert('上传失败:'+x.status)}};x.send(fd);}");
            sb.append("function newFolder(){var n=prompt('新建文件夹名称：');if(!n)return;");
            sb.append("var fd=new FormData();fd.append('op','mkdir');fd.append('path',curDir);fd.append('name',n);");
            sb.append("var x=new XMLHttpRequest();x.open('POST','/api/fs',true);x.onload=function(){if(x.status==200){document.body.innerHTML=x.responseText;}else{alert('失败:'+x.status)}};x.send(fd);}");
            sb.append("function newFile(){var n=prompt('新建文件名称（如 test.txt）：');if(!n)return;");
            sb.append("var fd=new FormData();fd.append('op','mkfile');fd.append('path',curDir);fd.append('name',n);");
            sb.append("var x=new XMLHttpRequest();x.open('POST','/api/fs',true);x.onload=function(){if(x.status==200){document.body.innerHTML=x.responseText;}else{alert('失败:'+x.status)}};x.send(fd);}");
            sb.append("function fsOp(op,path){var n='';if(op==='rename'){n=prompt('新名称：');if(!n)return;}");
            sb.append("var fd=new FormData();fd.append('op',op);fd.append('path',path);if(n)fd.append('name',n);");
            sb.append("var x=new XMLHttpRequest();x.open('POST','/api/fs',true);x.onload=function(){if(x.status==200){document.body.innerHTML=x.responseText;}else{alert('失败:'+x.status)}};x.send(fd);}");
            // Copy and move only store the source path and mode in localStorage, which lasts
            // across page loads; the paste request sends them with the current folder.
            sb.append("function copyMove(op,path){try{localStorage.setItem('cbsrc',path);localStorage.setItem('cbtype',op);var b=document.getElementById('pasteBtn');if(b)b.style.display='inline-block';alert(op==='move'?'已剪切，去目标目录点粘贴':'已复制，去目标目录点粘贴');}catch(e){alert('复制失败: '+e);}}");
            sb.append("function doPaste(){var src=localStorage.getItem('cbsrc');var type=localStorage.getItem('cbtype');if(!src){alert('剪贴板为空');return;}");
            sb.append("var fd=new FormData();fd.append('op','paste');fd.append('path',curDir);fd.append('src',src);fd.append('type',type);");
            sb.append("var x=new XMLHttpRequest();x.open('POST','/api/fs',true);x.onload=function(){if(x.status==200){localStorage.removeItem('cbsrc');localStorage.removeItem('cbtype');document.body.innerHTML=x.responseText;}else{alert('失败:'+x.status)}};x.send(fd);}");
            sb.append("function batchDownload(){var ck=document.querySelectorAll('.ck:checked');var names=[];for(var i=0;i<ck.length;i++)names.push(ck[i].value);");
            sb.append("if(!names.length){alert('请先勾选要下载的文件');return;}");
            // The names are joined with commas and encoded, so the commas arrive as %2C, which
            // streamBatchDownload splits on.
            sb.append("window.location.href='/batch_download?files='+encodeURIComponent(names.join(','));}");
            sb.append("function batchDelete(){var ck=document.querySelectorAll('.ck:checked');if(!ck.length){alert('请先勾选');return;}if(!confirm('确定删除选中的 '+ck.length+' 个文件？'))return;");
            sb.append("var names=[];for(var i=0;i<ck.length;i++)names.push(ck[i].value);");
            // Batch delete sends newline-separated relative paths, matching the split in
            // handleFsApi.
            sb.append("var fd=new FormData();fd.append('op','batch_delete');fd.append('path',curDir);fd.append('names',names.join('\\n'));");
            sb.append("var x=new XMLHttpRequest();x.open('POST','/api/fs',true);x.onload=function(){if(x.status==200){document.body.innerHTML=x.responseText;}else{alert('失败:'+x.status)}};x.send(fd);}");
            // A case-insensitive substring filter on each list item's visible text; it covers
            // every ul li, including the recent-transfer rows.
            sb.append("function filterFiles(){var q=document.getElementById('searchBox').value.toLowerCase();var lis=document.querySelectorAll('ul li');for(var i=0;i<lis.length;i++){var t=lis[i].innerText.toLowerCase();lis[i].style.display=q&&t.indexOf(q)<0?'none':'';}}");
            sb.append("</script>\n");
            // 拖拽上传（页面任意位置）
            sb.append("<script>");
            sb.append("var drop=document.body;drop.addEventListener('dragover',function(e){e.preventDefault();});");
            // Dropping files anywhere on the page uploads them exactly like the picker, to the
            // current folder.
            sb.append("drop.addEventListener('drop',function(e){e.preventDefault();var files=e.dataTransfer.files;if(!files.length)return;var fd=new FormData();for(var i=0;i<files.length;i++){var rp=files[i].webkitRelativePath||files[i].name;fd.append('file'+(i+1),files[i],rp);}");
            sb.append("var x=new XMLHttpRequest();var box=document.getElementById('upProgress');box.style.display='block';");
            sb.append("x.upload.onprogress=function(e){if(e.lengthComputable){var p=Math.round(e.loaded/e.total*100);var fill=document.getElementById('upFill');var txt=document.getElementById('upTxt');if(fill)fill.style.width=p+'%';if(txt)txt.textContent='正在上传 '+files.length+' 个文件 · '+p+'%';}};");
            sb.append("x.open('POST','/upload?dir='+encodeURIComponent(curDir),true);");
            sb.append("x.onload=function(){if(x.status==200){document.body.innerHTML=x.responseText;}else{alert('上传失败:'+x.status)}};x.send(fd);});");
            sb.append("</script>\n");

            // 面包屑导航（/ 分隔）
            sb.append("<div class='nav'>");
            // For a subfolder such as "a/b/c", the root and "a" and "a/b" become links, and the
            // last segment "c" is plain text.
            if (subPath.isEmpty()) {
                sb.append("共享目录");
            } else {
                sb.append("<a href='/'>共享目录</a>");
                String[] segs = subPath.split("/");
                StringBuilder soFar = new StringBuilder();
                for (int i = 0; i < segs.length; i++) {
                    if (i > 0) soFar.append('/');
                    soFar.append(segs[i]);
                    sb.append(" / ");
                    if (i == segs.length - 1) {
                        sb.append(escapeHtml(segs[i]));
                    } else {
                        sb.append("<a href='/browse/").append(encodePathSeg(soFar.toString())).append("'>")
                          .append(escapeHtml(segs[i])).append("</a>");
                    }
                }
            }
            sb.append("</div>\n");
            // 返回上级
            if (!subPath.isEmpty()) {
                int last = subPath.lastIndexOf('/');
                // The parent is everything before the last '/': "a/b" gives "a", and "a" gives ""
                // which points at the root listing.
                String parentPath = last > 0 ? subPath.substring(0, last) : "";
                sb.append("<a class='back' href='/browse/").append(encodePathSeg(parentPath)).append("'>返回上级目录</a>\n");
            }

            // listFiles returns null when the folder cannot be read; that case and an empty folder
            // both show the empty message.
            File[] files = dir.listFiles();
            if (files != null && files.length > 0) {
                // Folders sort before files, then names compare ignoring case.
                java.util.Arrays.sort(files, (a, b) -> {
                    if (a.isDirectory() != b.isDirectory()) return a.isDirectory() ? -1 : 1;
                    return a.getName().compareToIgnoreCase(b.getName());
                });
                sb.append("<ul>\n");
                for (File f : files) {
                    // Hidden entries, such as dot-files, are not listed.
                    if (f.isHidden()) continue;
                    String name = f.getName();
                    String relPath = subPath.isEmpty() ? name : subPath + "/" + name;
                    boolean isDir = f.isDirectory();
                    // The whole relative path is encoded as one segment, so "docs/a b.txt" becomes
                    // /download/docs%2Fa%20b.txt; the route decodes %2F back to '/'.
                    String link = "/" + (isDir ? "browse/" : "download/") + encodePathSeg(relPath);
                    // onclick 内的 JS 字符串：先做 JS 转义，再做 HTML 转义
                    String jsRel = escapeHtml(escapeJs(relPath).replace("\"", "\\\""));
                    String jsName = escapeHtml(escapeJs(name).replace("\"", "\\\""));
                    sb.append("<li style='display:flex;align-items:center;gap:8px'>");
                    // Only files get a checkbox, and its value is the relative path used by batch
                    // download and batch delete.
                    if (!isDir) sb.append("<input type='checkbox' class='ck' value='").append(escapeHtml(relPath)).append("' style='width:18px;height:18px;flex:none'>");
                    else sb.append("<span style='width:18px;flex:none'></span>");
                    sb.append("<a style='flex:1' href='").append(link).append("'>");
                    sb.append(isDir ? "&#128193; " : "&#128196; ");
                    sb.append(escapeHtml(name)).append("</a>");
                    // 行内操作按钮
                    sb.append("<button onclick='copyMove(\"copy\",\"").append(jsRel).append("\")' style='flex:none;background:#eef2f6;border:1px solid #ccc;border-radius:6px;padding:6px 10px;font-size:13px'>复制</button>");
                    sb.append("<button onclick='copyMove(\"move\",\"").append(jsRel).append("\")' style='flex:none;background:#eef2f6;border:1px solid #ccc;border-radius:6px;padding:6px 10px;font-size:13px'>移动</button>");
                    sb.append("<button onclick='fsOp(\"rename\",\"").append(jsRel).append("\")' style='flex:none;background:#eef2f6;border:1px solid #ccc;border-radius:6px;padding:6px 10px;font-size:13px'>重命名</button>");
                    sb.append("<button onclick='if(confirm(\"确定删除 ").append(jsName).append(" 吗？\"))fsOp(\"delete\",\"").append(jsRel).append("\")' style='flex:none;background:#fdecea;border:1px solid #f5c6c0;border-radius:6px;padding:6px 10px;font-size:13px;color:#b3261e'>删除</button>");
                    sb.append("</li>\n");
                }
                sb.append("</ul>\n");
            } else {
                sb.append("<div class='empty'>此目录为空</div>\n");
            }
            // 最近传输历史
            try {
                // Lists at most the eight newest transfers, newest first: with 20 entries, indexes
                // 19 down to 12 are shown. Unreadable history is silently left out.
                SharedPreferences sp = getSharedPreferences("moonlight_prefs", Context.MODE_PRIVATE);
                org.json.JSONArray hist = new org.json.JSONArray(sp.getString("lan_transfer_history", "[]"));
                if (hist.length() > 0) {
                    sb.append("<h2 style='font-size:16px;margin:20px 0 8px'>最近传输</h2>\n<ul>");
                    // 最新在前：倒序
                    for (int i = hist.length() - 1; i >= 0 && hist.length() - i <= 8; i--) {
                        org.json.JSONObject h = hist.getJSONObject(i);
                        String hn = h.optString("name", "");
                        String hd = h.optString("dir", "");
                        boolean isUp = "upload".equals(h.optString("direction"));
                        long hs = h.optLong("size");
                        String rel = hd == null || hd.isEmpty() ? hn : hd + "/" + hn;
                        sb.append("<li style='display:flex;align-items:center;gap:8px'>");
                        sb.append("<span style='flex:1;word-break:break-all'>").append(isUp ? "&#8679; 上传 " : "&#8681; 下载 ").append(escapeHtml(hn)).append(" (").append(fmtSize(hs)).append(")").append("</span>");
                        // Upload rows have no link; download rows link to a path built from the
                        // stored dir and name.
                        if (!isUp) {
                            sb.append("<a style='background:#0284C7;color:#fff;padding:6px 12px;border-radius:6px;text-decoration:none;font-size:13px' href='/download/").append(encodePathSeg(rel)).append("'>下载</a>");
                        }
                        sb.append("</li>\n");
                    }
                    sb.append("</ul>");
                }
            } catch (Exception ignored) {}
            sb.append("</div>\n</body>\n</html>");
            return wrapResponse("text/html; charset=UTF-8", sb.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            Log.e(TAG, "buildBrowseResponse", e);
            return wrapResponse("text/html; charset=UTF-8", errorHtml("服务器内部错误: " + e.toString()));
        }
    }

    // ═══ 下载文件 ═══
    private void streamDownload(OutputStream out, String path) {
        // Streams one file from the share with a known length; a missing file, a folder, or a path
        // outside the root gets an error page instead.
        try {
            String rel = "";
            // "/download/" is 10 characters, so the remainder is the encoded relative path; if
            // decoding throws, the raw text is used.
            try { rel = URLDecoder.decode(path.substring(10), "UTF-8"); }
            catch (Exception e) { rel = path.substring(10); }
            rel = rel.replace("..", "").replace("\\", "");
            // resolveSafe returns null when the path resolves outside the share root.
            File file = resolveSafe(new File(shareDir), rel);
            if (file == null || !file.exists() || !file.isFile()) {
                out.write(wrapResponse("text/html; charset=UTF-8", errorHtml("文件不存在")));
                out.flush();
                CrashHandler.log("ACTION", "Lan", "下载请求文件不存在: " + rel);
                return;
            }
            long fileSize = file.length();
            CrashHandler.log("ACTION", "Lan", "下载开始: " + rel + " 大小=" + fileSize + "B");
            String filename;
            try {
                filename = URLEncoder.encode(file.getName(), "UTF-8").replace("+", "%20");
            } catch (Exception e) { filename = file.getName(); }
            // Content-Length lets the browser show progress, and the filename is percent-encoded
            // with spaces as %20.
            String header = "HTTP/1.0 200 OK\r\n"
                    + "Content-Type: application/octet-stream\r\n"
                    + "Content-Disposition: attachment; filename=\"" + filename + "\"\r\n"
                    + "Content-Length: " + fileSize + "\r\n\r\n";
            out.write(header.getBytes("ISO-8859-1"));
            FileInputStream fis = new FileInputStream(file);
            byte[] buf = new byte[8192];
            int n;
            try { while ((n = fis.read(buf)) > 0) out.write(buf, 0, n); } finally { fis.close(); }
            out.flush();
            Log.d(TAG, "下载完成: " + rel + " (" + fileSize + " bytes)");
            // History is written only after the whole file was sent, so cut-off downloads are not
            // recorded.
            recordTransfer(file.getName(), fileSize, rel, false);
        } catch (Exception e) {
            Log.e(TAG, "streamDownload", e);
            try { out.write(wrapResponse("text/html; charset=UTF-8", errorHtml("下载失败: " + e.toString()))); out.flush(); }
            catch (Exception ignored) {
                // 写响应失败说明客户端已断开，无需记录
            }
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    // 鉴权中间件 - 二维码 token 校验
    //   仅在请求显式带 token 时校验；无效或过期返回 410，未带 token 直接放行。
    // ══════════════════════════════════════════════════════════════════════
    /** @return 非 null 表示鉴权拒绝，直接返回此 body；null 表示放行 */
    private byte[] authMiddleware(String tokenParam) {
        // Only a request that carries a token is checked; a valid token and no token both pass,
        // and an invalid or expired one gets a complete 410 reply to write as-is.
        if (tokenParam != null && !tokenParam.isEmpty()) {
            // 显式传了 token 才校验：合法/过期（410）
            if (!QrTokenStore.isValid(this, tokenParam)) {
                return statusResponse(410, "Gone", "二维码已过期，请重新生成");
            }
        }
        return null;
    }

    // ══════════════════════════════════════════════════════════════════════
    // 密码中间件 - 访问密码保护
    //   用户启用并设置了密码时，未通过验证的请求一律返回登录页。
    // @return true = 已处理（发出了登录页或跳转），false = 已通过或未开密码
    // ══════════════════════════════════════════════════════════════════════
    private boolean passwordMiddleware(String method, String path, String query,
                                       String headerStr, PushbackInputStream pin, long contentLength,
                                       OutputStream out, int rid) throws IOException {
        // Returns false to let routing go on; returns true after it has written the response
        // itself, in which case handleConnection stops.
        SharedPreferences sp = getSharedPreferences("moonlight_prefs", Context.MODE_PRIVATE);
        if (!sp.getBoolean("lan_password_enabled", false)) return false;
        String pwd = sp.getString("lan_password", "");
        if (pwd == null || pwd.isEmpty()) return false; // 开了密码但没设密码 = 不拦截（防误锁）

        // 已通过验证的请求（Cookie 头带本服务下发的 lan_auth）直接放行
        boolean authed = false;
        // Scans every Cookie header and every ';'-separated pair for the exact lan_auth value
        // issued by this service instance.
        for (String hl : headerStr.split("\r\n"))
            if (hl.toLowerCase(Locale.ROOT).startsWith("cookie:"))
                for (String c : hl.substring(7).split(";")) if (c.trim().equals("lan_auth=" + authCookie)) authed = true;
        // A pwd query parameter is decoded and compared with the stored password, so ?pwd=abc
        // passes when the password is "abc"; any match among several pwd parameters is enough.
        if (!authed && query.contains("pwd=")) {
            // 兼容：口令在 URL 参数中
            try { for (String qp : query.split("&")) if (qp.startsWith("pwd=") && qp.length() > 4) {
                String given = java.net.URLDecoder.decode(qp.substring(4), "UTF-8");
                if (pwd.equals(given)) authed = true;
            }} catch (Exception ignored) {}
        }
        if (authed) return false;

        // 处理登录表单提交 POST /login
        if (path.equals("/login") && method.equals("POST")) {
            // The login body is capped at 64 KiB and expected as "pwd=..." form encoding, so
            // "pwd=a%26b" gives "a&b"; a body without that prefix is compared as-is.
            int len = (int) Math.min(contentLength, 65536);
            byte[] body = new byte[len];
            int read = 0;
            while (read < len) {
                int n = pin.read(body, read, len - read);
                if (n < 0) break;
                read += n;
            }
            String given = new String(body, 0, read, "UTF-8").trim();
            if (given.startsWith("pwd=")) given = java.net.URLDecoder.decode(given.substring(4), "UTF-8");
            if (pwd.equals(given)) {
                // 口令正确 → 设置 cookie 后重定向回首页
                String resp = "HTTP/1.0 302 Found\r\nLocation: /\r\n"
                    + "Set-Cookie: lan_auth=" + authCookie + "; Path=/; HttpOnly\r\nContent-Length: 0\r\n\r\n";
                // The 302 sets the cookie for the whole site with HttpOnly, so the redirected
                // request and later ones pass the cookie check.
                out.write(resp.getBytes("ISO-8859-1"));
                out.flush();
                CrashHandler.log("ACTION", "Lan", "[" + rid + "] 访问密码验证通过");
                return true;
            } else {
                // 口令错误 → 回登录页提示
                byte[] err = passwordPageHtml("密码错误，请重试", true).getBytes("UTF-8");
                // A wrong password gets the login page again with the error line, status 200.
                String hdr = "HTTP/1.0 200 OK\r\nContent-Type: text/html; charset=UTF-8\r\n"
                    + "Content-Length: " + err.length + "\r\n\r\n";
                out.write(hdr.getBytes("ISO-8859-1"));
                out.write(err);
                out.flush();
                return true;
            }
        }

        // 任何未认证请求一律回登录页
        byte[] page = passwordPageHtml("", false).getBytes("UTF-8");
        // Any other request without valid proof, including GET /login, gets the login page with
        // status 200, and its body is left unread.
        String hdr = "HTTP/1.0 200 OK\r\nContent-Type: text/html; charset=UTF-8\r\n"
            + "Content-Length: " + page.length + "\r\n\r\n";
        out.write(hdr.getBytes("ISO-8859-1"));
        out.write(page);
        out.flush();
        return true;
    }

    /** 密码登录页（H5 极简输入框） */
    private String passwordPageHtml(String errMsg, boolean showErr) {
        // The message is inserted without escaping; callers here pass only fixed text. The form
        // posts field pwd to /login.
        StringBuilder h = new StringBuilder();
        h.append("<!DOCTYPE html><html lang='zh'><head><meta charset='utf-8'>")
         .append("<meta name='viewport' content='width=device-width,initial-scale=1'>")
         .append("<title>访问需要密码</title><style>")
         .append("body{font-family:sans-serif;background:#f5f6fa;display:flex;align-items:center;justify-content:center;min-height:100vh;margin:0;color:#333}")
         .append(".card{background:#fff;border-radius:16px;padding:32px 28px;width:88%;max-width:340px;box-shadow:0 4px 20px rgba(0,0,0,.08)}")
         .append("h1{font-size:20px;margin:0 0 8px}.tip{font-size:13px;color:#888;margin:0 0 20px;line-height:1.6}")
         .append("input[type=password]{width:100%;box-sizing:border-box;padding:12px 14px;border:1px solid #d0d5dd;border-radius:12px;font-size:16px;outline:none;margin-bottom:14px}")
         .append("button{width:100%;padding:12px;background:#0284C7;color:#fff;border:none;border-radius:12px;font-size:16px}")
         .append(".err{color:#dc2626;font-size:13px;margin-bottom:12px}</style></head><body>")
         .append("<div class='card'><h1>访问需要密码</h1><p class='tip'>此服务已开启访问密码保护，请输入密码后进入。</p>");
        // The error paragraph appears only when showErr is true; errMsg is ignored otherwise.
        if (showErr) h.append("<p class='err'>").append(errMsg).append("</p>");
        h.append("<form method='post' action='/login'>")
         .append("<input type='password' name='pwd' placeholder='请输入访问密码' autocomplete='off'>")
         .append("<button type='submit'>进入</button></form></div></body></html>");
        return h.toString();
    }

    // ══════════════════════════════════════════════════════════════════════
    // 文件操作 API POST /api/fs - 新建文件夹/新建文件/重命名/删除/复制/移动/批量删除
    // ══════════════════════════════════════════════════════════════════════
    private void handleFsApi(PushbackInputStream pin, String contentType, long contentLength, String query,
                             OutputStream out, int rid) throws IOException {
        // Parses the form fields from the body, runs one file operation inside the share root, and
        // answers with a result page; the HTTP status is 200 on both success and failure.
        if (shareDir == null || shareDir.isEmpty()) {
            out.write(wrapResponse("text/html; charset=UTF-8", errorHtml("共享目录未设置"))); out.flush(); return;
        }
        String op = null, path = null, name = null, src = null, type = null, names = null;
        // 读请求体（表单 field）
        String body = "";
        // A body of 1 to 65536 bytes is read; a larger or missing body leaves body empty, so op
        // stays null and the reply reports a missing operation.
        if (contentLength > 0 && contentLength <= 65536) {
            int len = (int) contentLength;
            byte[] buf = new byte[len];
            int read = 0;
            while (read < len) { int n = pin.read(buf, read, len - read); if (n < 0) break; read += n; }
            body = new String(buf, 0, read, "UTF-8");
        }
        // 页面脚本用 FormData 提交（multipart）：把各字段转成 URL 编码再走下面的解析
        int bi = contentType.indexOf("boundary=");
        // contentType is never null here because handleConnection starts it as an empty string.
        if (bi >= 0) {
            StringBuilder enc = new StringBuilder();
            // Rewrites multipart into URL-encoded text: each part between "--boundary" markers
            // contributes its name="..." value and the content between the blank line and the
            // part's last CRLF. Example: a part with name "op" and content "mkdir" becomes
            // "&op=mkdir". The preamble and the final "--" piece lack the markers and are skipped.
            for (String part : body.split(java.util.regex.Pattern.quote("--" + contentType.substring(bi + 9).trim()))) {
                int ni = part.indexOf("name=\""), he = part.indexOf("\r\n\r\n");
                if (ni < 0 || he < 0) continue;
                enc.append('&').append(part, ni + 6, part.indexOf('"', ni + 6)).append('=')
                   .append(URLEncoder.encode(part.substring(he + 4, part.lastIndexOf("\r\n")), "UTF-8"));
            }
            body = enc.toString();
        }
        // 从表单体里解析字段（URL 编码）
        for (String kv : body.split("&")) {
            // Fields are URL-decoded; unknown keys are ignored and a repeated key keeps its last
            // value.
            if (kv == null || kv.isEmpty()) continue;
            int eq = kv.indexOf('=');
            if (eq <= 0) continue;
            String k = kv.substring(0, eq), v = java.net.URLDecoder.decode(kv.substring(eq + 1), "UTF-8");
            if (k.equals("op")) op = v;
            else if (k.equals("path")) path = v;
            else if (k.equals("name")) name = v;
            else if (k.equals("src")) src = v;
            else if (k.equals("type")) type = v;
            else if (k.equals("names")) names = v;
        }
        // cssClr adds a red colour rule to the result page whenever an operation fails.
        String msg = "操作完成", cssClr = "";
        boolean ok = true;

        File root = new File(shareDir);
        if (op == null || op.isEmpty()) {
            msg = "缺少操作类型"; ok = false; cssClr = ".msg{color:#dc2626}";
        } else if (op.equals("mkdir")) {
            // 新建文件夹 path=当前目录相对路径，name=新文件夹名
            String nm = name == null ? "" : name.replace("..", "").replace("\\", "").replace("/", "").trim();
            // Names lose "..", backslashes and slashes and are trimmed, so a new name cannot add
            // folder levels; an empty result is refused.
            if (nm.isEmpty()) { msg = "文件夹名称无效"; ok = false; cssClr = ".msg{color:#dc2626}"; }
            else {
                // safeJoin builds "path/name" and resolveSafe returns null if that lands outside
                // the root.
                File nd = resolveSafe(root, safeJoin(path, nm));
                if (nd == null) { msg = "路径不合法"; ok = false; cssClr = ".msg{color:#dc2626}"; }
                else if (nd.exists()) { msg = "已存在同名文件夹"; ok = false; cssClr = ".msg{color:#dc2626}"; }
                else if (nd.mkdirs()) { msg = "已创建文件夹 " + nm; CrashHandler.log("ACTION", "Lan", "[" + rid + "] 新建文件夹: " + nd.getAbsolutePath()); }
                else { msg = "创建失败"; ok = false; cssClr = ".msg{color:#dc2626}"; }
            }
        } else if (op.equals("delete")) {
            // The target may be a file or a folder; folders are emptied first by deleteRecursive.
            File target = resolveSafe(root, path);
            if (target == null) { msg = "路径不合法"; ok = false; cssClr = ".msg{color:#dc2626}"; }
            else if (!target.exists()) { msg = "文件或文件夹不存在"; ok = false; cssClr = ".msg{color:#dc2626}"; }
            else { if (deleteRecursive(target)) { msg = "已删除 " + target.getName(); CrashHandler.log("ACTION", "Lan", "[" + rid + "] 删除: " + target.getAbsolutePath()); } else { msg = "删除失败"; ok = false; cssClr = ".msg{color:#dc2626}"; } }
        } else if (op.equals("rename")) {
            File target = resolveSafe(root, path);
            String nm = name == null ? "" : name.replace("..", "").replace("\\", "").replace("/", "").trim();
            if (target == null) { msg = "路径不合法"; ok = false; cssClr = ".msg{color:#dc2626}"; }
            else if (!target.exists()) { msg = "文件或文件夹不存在"; ok = false; cssClr = ".msg{color:#dc2626}"; }
            else if (nm.isEmpty()) { msg = "新名称无效"; ok = false; cssClr = ".msg{color:#dc2626}"; }
            else {
                // The new name is placed in the same parent folder, and an existing entry with
                // that name is never overwritten.
                File nt = new File(target.getParentFile(), nm);
                if (nt.exists()) { msg = "已存在同名文件或文件夹"; ok = false; cssClr = ".msg{color:#dc2626}"; }
                else if (target.renameTo(nt)) { msg = "已重命名为 " + nm; CrashHandler.log("ACTION", "Lan", "[" + rid + "] 重命名: " + target.getName() + " → " + nm); }
                else { msg = "重命名失败"; ok = false; cssClr = ".msg{color:#dc2626}"; }
            }
        } else if (op.equals("mkfile")) {
            // 新建空文件 path=当前目录相对路径，name=文件名
            String nm = name == null ? "" : name.replace("..", "").replace("\\", "").replace("/", "").trim();
            if (nm.isEmpty()) { msg = "文件名无效"; ok = false; cssClr = ".msg{color:#dc2626}"; }
            else {
                // createNewFile makes an empty file; a false result is reported as a creation
                // failure.
                File nf = resolveSafe(root, safeJoin(path, nm));
                if (nf == null) { msg = "路径不合法"; ok = false; cssClr = ".msg{color:#dc2626}"; }
                else if (nf.exists()) { msg = "已存在同名文件"; ok = false; cssClr = ".msg{color:#dc2626}"; }
                else if (nf.createNewFile()) { msg = "已创建文件 " + nm; }
                else { msg = "创建失败"; ok = false; cssClr = ".msg{color:#dc2626}"; }
            }
        } else if (op.equals("batch_delete")) {
            // 批量删除：names=每行一个相对路径
            int okCount = 0;
            if (names != null && !names.isEmpty()) {
                // Each line is trimmed and resolved on its own; lines outside the root, missing
                // entries and failed deletes are skipped. Example: three names with one missing
                // gives "已删除 2 项" and ok true.
                for (String n : names.split("\n")) {
                    File t = resolveSafe(root, n.trim());
                    if (t != null && t.exists() && deleteRecursive(t)) okCount++;
                }
            }
            msg = "已删除 " + okCount + " 项"; ok = okCount > 0;
            if (!ok) cssClr = ".msg{color:#dc2626}";
        } else if (op.equals("paste")) {
            // path=目标目录，src=源路径，type=copy/move
            File sf = resolveSafe(root, src);
            // Both the source and the destination folder must resolve inside the root, and the
            // destination must be a folder; the copy keeps the source's name.
            File dirFile = resolveSafe(root, path);
            if (sf == null || dirFile == null || !dirFile.isDirectory()) { msg = "路径不合法"; ok = false; cssClr = ".msg{color:#dc2626}"; }
            else if (!sf.exists()) { msg = "源文件不存在"; ok = false; cssClr = ".msg{color:#dc2626}"; }
            else {
                File target = new File(dirFile, sf.getName());
                if (target.exists()) { msg = "目标已存在"; ok = false; cssClr = ".msg{color:#dc2626}"; }
                else if ("move".equals(type)) {
                    // Move uses renameTo, which reports failure instead of copying when a plain
                    // rename is not possible.
                    if (sf.renameTo(target)) { msg = "已移动到 " + target.getName(); }
                    else { msg = "移动失败"; ok = false; cssClr = ".msg{color:#dc2626}"; }
                } else {
                    // Copy handles folders recursively; an IOException is shown with its message.
                    try { copyRecursive(sf, target); msg = "已复制到 " + target.getName(); }
                    catch (Exception e) { msg = "复制失败: " + e.getMessage(); ok = false; cssClr = ".msg{color:#dc2626}"; }
                }
            }
        } else { msg = "不支持的操作"; ok = false; cssClr = ".msg{color:#dc2626}"; }

        // 返回结果 HTML（点击返回当前目录）
        if (path == null) path = "";
        // The back link goes to the parent of the posted path: for "a/b/c.txt" it is
        // /browse/a%2Fb, and a path without '/' points at the root.
        int li = path.lastIndexOf('/');
        String parentRel = li > 0 ? path.substring(0, li) : "";
        String html = "<!DOCTYPE html><html lang='zh'><head><meta charset='utf-8'>"
            + "<meta name='viewport' content='width=device-width,initial-scale=1'>"
            + "<title>操作结果</title><style>"
            + "body{font-family:sans-serif;background:#f5f5f5;color:#333;display:flex;align-items:center;justify-content:center;min-height:100vh;margin:0}"
            + ".card{background:#fff;border-radius:16px;padding:32px;width:88%;max-width:340px;text-align:center;box-shadow:0 4px 20px rgba(0,0,0,.08)}"
            + ".msg{font-size:17px;margin:0 0 20px}"
            + cssClr
            + "</style></head><body><div class='card'>"
            + "<p class='msg'>" + escapeHtml(msg) + "</p>"
            + "<a style='display:inline-block;background:#0284C7;color:#fff;padding:12px 24px;border-radius:12px;text-decoration:none;font-size:16px' href='/browse/" + encodePathSeg(parentRel) + "'>返回目录</a>"
            + "</div></body></html>";
        out.write(wrapResponse("text/html; charset=UTF-8", html.getBytes("UTF-8"))); out.flush();
    }

    // ── 工具：安全解析相对路径 ──
    private File resolveSafe(File root, String rel) throws IOException {
        // Null becomes the root itself. After stripping, the path is accepted only if its
        // canonical form equals the root's or starts with it plus "/"; the returned File is the
        // uncanonicalised one.
        if (rel == null) rel = "";
        rel = rel.replace("..", "").replace("\\", "");
        File f = rel.isEmpty() ? root : new File(root, rel);
        String root_p = root.getCanonicalPath(), fp = f.getCanonicalPath();
        if (fp.equals(root_p) || fp.startsWith(root_p + "/")) return f;
        return null;
    }
    /** 拼路径：dir + "/" + name */
    private String safeJoin(String dir, String name) {
        // Example: dir "a/b" and name "c" give "a/b/c"; an empty dir gives just "c". Slashes are
        // removed from the name only.
        String d = dir == null ? "" : dir.replace("..", "").replace("\\", "");
        String n = name == null ? "" : name.replace("..", "").replace("\\", "").replace("/", "");
        return d.isEmpty() ? n : d + "/" + n;
    }
    /** 递归删除 */
    private boolean deleteRecursive(File f) {
        // Children are deleted first and their results ignored; the final delete of a folder fails
        // if any child remained, and that result is returned.
        if (f == null) return false;
        if (f.isDirectory()) { File[] ch = f.listFiles(); if (ch != null) for (File c : ch) deleteRecursive(c); }
        return f.delete();
    }
    /** 递归复制 */
    private void copyRecursive(File src, File dst) throws IOException {
        // Folders are recreated and filled entry by entry; files are copied in 8 KiB chunks,
        // overwriting an existing destination file.
        if (src.isDirectory()) {
            dst.mkdirs();
            File[] ch = src.listFiles();
            if (ch != null) for (File c : ch) copyRecursive(c, new File(dst, c.getName()));
        } else {
            java.io.FileInputStream fis = new java.io.FileInputStream(src);
            java.io.FileOutputStream fos = new java.io.FileOutputStream(dst);
            byte[] buf = new byte[8192]; int n;
            while ((n = fis.read(buf)) > 0) fos.write(buf, 0, n);
            fis.close(); fos.close();
        }
    }
    /**
     * Example: 1536 gives "1.5KB", 3145728 gives "3.0MB"; Locale.ROOT keeps the decimal point a
     * dot on every device locale.
     */
    private String fmtSize(long b) {
        if (b < 1024) return b + "B";
        if (b < 1048576) return String.format(Locale.ROOT, "%.1fKB", b / 1024.0);
        if (b < 1073741824L) return String.format(Locale.ROOT, "%.1fMB", b / 1048576.0);
        return String.format(Locale.ROOT, "%.2fGB", b / 1073741824.0);
    }
    /**
     * Appends one entry to the JSON history in preferences and drops the oldest entries so at most
     * 50 remain; any failure leaves the history unchanged.
     */
    private void recordTransfer(String name, long size, String dir, boolean isUp) {
        try {
            SharedPreferences sp = getSharedPreferences("moonlight_prefs", Context.MODE_PRIVATE);
            org.json.JSONArray hist = new org.json.JSONArray(sp.getString("lan_transfer_history", "[]"));
            org.json.JSONObject o = new org.json.JSONObject();
            o.put("name", name); o.put("size", size); o.put("dir", dir == null ? "" : dir); o.put("time", System.currentTimeMillis());
            o.put("direction", isUp ? "upload" : "download");
            hist.put(o);
            while (hist.length() > 50) hist.remove(0);
            sp.edit().putString("lan_transfer_history", hist.toString()).apply();
        } catch (Exception ignored) {}
    }
    /** 状态响应：复用 errorHtml 风格输出指定 HTTP 状态 */
    private byte[] statusResponse(int code, String codeMsg, String msg) {
        // Same layout as wrapResponse but with the given status line; ISO-8859-1 is a charset
        // every Java platform must support, so the empty-array fallback is not expected to run.
        byte[] body = errorHtml(msg);
        String h = "HTTP/1.0 " + code + " " + codeMsg + "\r\nContent-Type: text/html; charset=UTF-8\r\n"
                + "Content-Length: " + body.length + "\r\nCache-Control: no-store\r\n\r\n";
        try {
            byte[] hb = h.getBytes("ISO-8859-1");
            byte[] out = new byte[hb.length + body.length];
            System.arraycopy(hb, 0, out, 0, hb.length);
            System.arraycopy(body, 0, out, hb.length, body.length);
            return out;
        } catch (Exception e) { return new byte[0]; }
    }

    // ═══ HTTP 包装 ═══
    private byte[] wrapResponse(String contentType, byte[] body) {
        // The body must already be complete in memory so its exact length can be written; every
        // such reply is HTTP/1.0 with no-store caching.
        String h = "HTTP/1.0 200 OK\r\nContent-Type: " + contentType
                + "\r\nContent-Length: " + body.length
                + "\r\nCache-Control: no-store\r\n\r\n";
        try {
            byte[] hb = h.getBytes("ISO-8859-1");
            byte[] out = new byte[hb.length + body.length];
            System.arraycopy(hb, 0, out, 0, hb.length);
            System.arraycopy(body, 0, out, hb.length, body.length);
            return out;
        } catch (Exception e) { return new byte[0]; }
    }

    /**
     * The message is HTML-escaped; the page also carries the clipboard polling script, so pushes
     * can still pop up while an error page is open.
     */
    private byte[] errorHtml(String msg) {
        // 错误页（鉴权拒绝/文件不存在等）：统一视觉，附带剪贴板轮询脚本
        String html = "<!DOCTYPE html><html lang='zh'><head><meta charset='utf-8'>"
            + "<meta name='viewport' content='width=device-width,initial-scale=1'>"
            + "<title>错误</title><style>"
            + "body{font-family:sans-serif;padding:40px;text-align:center;color:#333;background:#f5f5f5}"
            + "</style></head><body>"
            + "<h1 style='font-size:18px;margin-bottom:16px'>" + escapeHtml(msg) + "</h1>"
            + "<p><a href='/' style='font-size:18px;padding:12px 24px;background:#1976D2;color:#fff;border-radius:5px;text-decoration:none;display:inline-block'>返回首页</a></p>"
            + "<script>(function(){var last=0;setInterval(function(){try{var x=new XMLHttpRequest();x.open('GET','/clipboard_poll?seq='+last,true);x.onreadystatechange=function(){if(x.readyState===4&&x.status===200){try{var d=JSON.parse(x.responseText);if(d&&d.seq&&parseInt(d.seq)>last){last=parseInt(d.seq);var ok=confirm('手机端推送的剪贴板：\\n\\n'+d.text+'\\n\\n点击“确定”复制');if(ok){var ta=document.createElement('textarea');ta.value=d.text;document.body.appendChild(ta);ta.select();try{document.execCommand('copy');alert('已复制')}catch(e){alert('复制失败，请手动长按文本')}ta.remove();}}}catch(e){}}};x.send();}catch(e){}},2000);})();</script>"
            + "</body></html>";
        try { return html.getBytes("UTF-8"); }
        catch (Exception e) { return new byte[0]; }
    }

    /**
     * Backslashes are doubled first so the backslashes added for quotes are not doubled again; CR
     * and LF are removed, and double quotes are left for callers to handle.
     */
    private static String escapeJs(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "").replace("\n", "");
    }
    /**
     * Escapes the five characters that can end text or quoted attribute values; a null input gives
     * an empty string.
     */
    private static String escapeHtml(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '&': sb.append("&amp;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    /**
     * Form encoding with '+' rewritten as %20; slashes become %2F and a literal plus becomes %2B,
     * so a whole relative path fits in one link segment.
     */
    private static String encodePathSeg(String s) {
        try { return URLEncoder.encode(s, "UTF-8").replace("+", "%20"); }
        catch (Exception e) { return s; }
    }

    // ═══ 生命周期 ═══
    @Override
    public IBinder onBind(Intent intent) { return null; }

    /**
     * When the task is swiped away, a one-off alarm restarts the service one second later, unless
     * the app is exiting or the keep-alive option is off; both flags are read from preferences.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // 主动退出时不重启
        try {
            SharedPreferences sp = getSharedPreferences("moonlight_prefs", Context.MODE_PRIVATE);
            if (sp.getBoolean("app_exiting", false)) {
                CrashHandler.log("ACTION", "Lan", "主动退出中，onTaskRemoved 不重启服务");
                return;
            }
            // 用户没开保活则不重启
            if (!sp.getBoolean("lan_autostart", false)) {
                CrashHandler.log("ACTION", "Lan", "未开启保活开关，onTaskRemoved 不重启服务");
                return;
            }
            android.app.AlarmManager am = (android.app.AlarmManager) getSystemService(Context.ALARM_SERVICE);
            android.app.PendingIntent pi = android.app.PendingIntent.getService(
                    this, 1, new android.content.Intent(this, LanServerService.class),
                    android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE);
            // RTC_WAKEUP with setExactAndAllowWhileIdle lets the restart fire even while the
            // device is idle.
            am.setExactAndAllowWhileIdle(android.app.AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + 1000, pi);
            CrashHandler.log("ACTION", "Lan", "任务被划掉，已排程 1 秒后重启局域网服务");
        } catch (Exception e) {
            android.util.Log.w(TAG, "scheduleRestart 失败", e);
        }
    }
    @Override
    public void onDestroy() {
        // running is cleared before the socket is closed, so the accept loop treats the resulting
        // SocketException as a stop and exits, and the discovery loops end on their next check.
        running = false;
        if (serverSocket != null) { try { serverSocket.close(); } catch (Exception e) {} serverSocket = null; }
        if (serverThread != null) { try { serverThread.interrupt(); } catch (Exception e) {} serverThread = null; }
        // Locks are released only while held; with reference counting off, one release undoes any
        // number of acquires.
        if (wakeLock != null && wakeLock.isHeld()) { try { wakeLock.release(); } catch (Exception e) {} wakeLock = null; }
        if (wifiLock != null && wifiLock.isHeld()) { try { wifiLock.release(); } catch (Exception e) {} wifiLock = null; }
        CrashHandler.log("ACTION", "Lan", "局域网传输服务已销毁");
        Log.d(TAG, "=== 服务已销毁 ===");
        super.onDestroy();
    }
}
