package com.ixverix.dibeta;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.DatagramSocket;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The LAN server started as the LAN switch starts it, answering requests as the browse page sends them. */
@RunWith(RobolectricTestRunner.class)
public class LanServerServiceTest {

    private DatagramSocket guard;   // keeps the service's UDP discovery from broadcasting
    private ServiceController<LanServerService> sc;
    private SharedPreferences sp;
    private File share;
    private int port;

    @Before
    public void setUp() {
        try { guard = new DatagramSocket(18923); } catch (Exception ignored) {}
        Context app = RuntimeEnvironment.getApplication();
        sp = app.getSharedPreferences("moonlight_prefs", Context.MODE_PRIVATE);
        share = new File(app.getCacheDir(), "share");
        share.mkdirs();
        sc = Robolectric.buildService(LanServerService.class, new Intent(app, LanServerService.class)
                .putExtra("shareDir", share.getAbsolutePath()).putExtra("port", MainActivity.LAN_DEFAULT_PORT))
                .create().startCommand(0, 1);
        port = sp.getInt("lan_actual_port", -1);
    }

    @After
    public void tearDown() {
        sc.destroy();
        if (guard != null) guard.close();
    }

    @Test
    public void passwordIsAskedUntilTheCookieOfALoginIsSent() throws Exception {
        sp.edit().putBoolean("lan_password_enabled", true).putString("lan_password", "1234").commit();
        assertTrue(send("GET / HTTP/1.0\r\nCookie: lan_auth=ok", "").contains("访问需要密码"));
        String cookie = send("POST /login HTTP/1.0", "pwd=1234").split("Set-Cookie: ")[1].split(";")[0];
        assertTrue(send("GET / HTTP/1.0\r\nCookie: " + cookie, "").contains("局域网文件共享"));
    }

    @Test
    public void browsePageFormCreatesAFolder() throws Exception {
        String r = send("POST /api/fs HTTP/1.0\r\n" + FORM, form("op", "mkdir", "path", "", "name", "照片"));
        assertTrue(r, new File(share, "照片").isDirectory());
    }

    @Test
    public void uploadOfTwoFilesSavesBothAndAnswers() throws Exception {
        String r = send("POST /upload?dir= HTTP/1.0\r\n" + FORM, form("file1:a.txt", "one", "file2:b.txt", "two"));
        assertTrue(r, r.contains("上传完成"));
        assertEquals("two", new String(Files.readAllBytes(new File(share, "b.txt").toPath()), UTF_8));
    }

    @Test
    public void batchDownloadOfTwoFilesIsAZipOfBoth() throws Exception {
        Files.write(new File(share, "a.txt").toPath(), "one".getBytes(UTF_8));
        Files.write(new File(share, "b+c.txt").toPath(), "two".getBytes(UTF_8));
        URL u = new URL("http://127.0.0.1:" + port + "/batch_download?files=a.txt%2Cb+c.txt");   // as encodeURIComponent writes it
        StringBuilder got = new StringBuilder();
        try (ZipInputStream z = new ZipInputStream(u.openConnection(Proxy.NO_PROXY).getInputStream())) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) got.append(e.getName()).append('=').append(new String(z.readAllBytes(), UTF_8)).append(' ');
        }
        assertEquals("a.txt=one b+c.txt=two ", got.toString());
    }

    @Test
    public void clipboardPushedByThePhoneReachesThePageAsSent() throws Exception {
        send("POST /clipboard_push HTTP/1.0", "text=" + URLEncoder.encode("Tom & Jerry\nC:\\temp", "UTF-8"));
        String r = send("GET /clipboard_poll?seq=0 HTTP/1.0", "");
        assertEquals("Tom & Jerry\nC:\\temp", new JSONObject(r.substring(r.indexOf("\r\n\r\n") + 4)).getString("text"));
    }

    private static final String BOUNDARY = "----WebKitFormBoundaryq3kT9Yx2";
    private static final String FORM = "Content-Type: multipart/form-data; boundary=" + BOUNDARY;

    /** A FormData body as the page's script sends it; a name "file1:a.txt" makes a file part named a.txt. */
    private static String form(String... kv) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            String[] n = kv[i].split(":");
            b.append("--").append(BOUNDARY).append("\r\nContent-Disposition: form-data; name=\"").append(n[0]).append('"')
             .append(n.length > 1 ? "; filename=\"" + n[1] + "\"\r\nContent-Type: text/plain" : "")
             .append("\r\n\r\n").append(kv[i + 1]).append("\r\n");
        }
        return b.append("--").append(BOUNDARY).append("--\r\n").toString();
    }

    /** Sends the request head and body; returns the whole answer. */
    private String send(String head, String body) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(10000);
            byte[] b = body.getBytes(UTF_8);
            s.getOutputStream().write((head + (b.length > 0 ? "\r\nContent-Length: " + b.length : "") + "\r\n\r\n").getBytes(UTF_8));
            s.getOutputStream().write(b);
            return new String(s.getInputStream().readAllBytes(), UTF_8);
        }
    }
}
