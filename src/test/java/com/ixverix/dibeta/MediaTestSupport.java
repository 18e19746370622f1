package com.ixverix.dibeta;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Test media made with Debian's ffmpeg, and content Uris of the app's FileProvider. */
final class MediaTestSupport {
    private MediaTestSupport() {}

    /** ffmpeg -y [args] out; fails the test when ffmpeg fails. */
    static File ffmpeg(File out, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-v", "error", "-y"));
        cmd.addAll(Arrays.asList(args));
        cmd.add(out.getAbsolutePath());
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals("ffmpeg: " + log, 0, p.waitFor());
        return out;
    }

    /** An HTTP server on 127.0.0.1 (a free port) that serves the files under dir; started. */
    static HttpServer serveDir(File dir) throws Exception {
        HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        srv.createContext("/", ex -> {
            byte[] b = Files.readAllBytes(new File(dir, ex.getRequestURI().getPath()).toPath());
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(b); }
        });
        srv.start();
        return srv;
    }

    /** A colour clip of the given size and length, with a tone track when withAudio. */
    static File clip(File out, String colour, String size, double sec, boolean withAudio) throws Exception {
        List<String> a = new ArrayList<>(Arrays.asList("-f", "lavfi", "-i", "color=c=" + colour + ":s=" + size + ":r=25:d=" + sec));
        if (withAudio) a.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=frequency=440:duration=" + sec, "-c:a", "aac"));
        a.addAll(Arrays.asList("-c:v", "libx264", "-pix_fmt", "yuv420p"));
        return ffmpeg(out, a.toArray(new String[0]));
    }

    /** ffprobe -show_entries ENTRIES, one value a line. */
    static String probe(File f, String entries) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entries, "-of", "default=nw=1:nk=1",
                f.getAbsolutePath()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        p.waitFor();
        return out;
    }

    static String head(File f, int from, int len) throws Exception {
        try (InputStream in = new FileInputStream(f)) {
            byte[] b = in.readNBytes(from + len);
            return new String(b, from, Math.max(0, b.length - from), StandardCharsets.ISO_8859_1);
        }
    }

    /**
     * androidx's FileProvider keeps the roots it resolved in a static cache, which would still
     * point at the data folder of an earlier Robolectric test; this empties it.
     */
    static void resetFileProviderRoots() throws Exception {
        Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        synchronized (cache.get(null)) { ((Map<?, ?>) cache.get(null)).clear(); }
    }

    /** A content Uri from the app's FileProvider, as a document picker would return. */
    static Uri contentUri(Context ctx, File f) throws Exception {
        resetFileProviderRoots();
        return FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", f);
    }
}
