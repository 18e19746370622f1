/*
 * Stand-in backend: serving media files with HTTP Range (206 + Content-Range, as CDNs and the
 * app's chunked downloaders expect), and running Debian's ffmpeg to make the sample media the
 * stand-in hands out (clips, covers, music, synthesized speech).
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MediaFiles {
    private MediaFiles() {}

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    /** A file answer that honours a single "Range: bytes=a-b" request header. */
    static Res serve(Req r, File f, String mime, String name, boolean attachment) throws IOException {
        long len = f.length();
        Matcher m = RANGE.matcher(r.header("Range").trim());
        if (!m.matches() || (m.group(1).isEmpty() && m.group(2).isEmpty())) {
            return Res.file(f, mime, name, attachment).header("Accept-Ranges", "bytes");
        }
        long start, end;
        if (m.group(1).isEmpty()) {                       // suffix: the last n bytes
            long n = Long.parseLong(m.group(2));
            start = Math.max(0, len - n);
            end = len - 1;
        } else {
            start = Long.parseLong(m.group(1));
            end = m.group(2).isEmpty() ? len - 1 : Math.min(Long.parseLong(m.group(2)), len - 1);
        }
        if (start >= len || end < start) {
            return Res.bytes(416, "text/plain; charset=utf-8", new byte[0]).header("Content-Range", "bytes */" + len);
        }
        byte[] part = new byte[(int) (end - start + 1)];
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            raf.seek(start);
            raf.readFully(part);
        }
        Res res = Res.bytes(206, mime, part).header("Accept-Ranges", "bytes")
                .header("Content-Range", "bytes " + start + "-" + end + "/" + len);
        Res whole = Res.file(f, mime, name, attachment);
        res.header("Content-Disposition", whole.headers.get("Content-Disposition"));
        return res;
    }

    static String mimeOf(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".m4a")) return "audio/mp4";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        if (n.endsWith(".3gp")) return "audio/3gpp";
        return "application/octet-stream";
    }

    /** Runs ffmpeg with the given arguments; throws with the tail of its log when it fails. */
    static void ffmpeg(String... args) throws IOException {
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-hide_banner", "-loglevel", "error", "-nostdin"));
        cmd.addAll(Arrays.asList(args));
        run(cmd, 120);
    }

    /** Runs a command, returns its output (stdout and stderr); a non-zero exit throws. */
    static String run(List<String> cmd, int timeoutSec) throws IOException {
        Process p;
        try {
            p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        } catch (IOException e) {
            throw new ApiError(503, "服务端缺少 " + cmd.get(0) + "，无法处理媒体");
        }
        p.getOutputStream().close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            StubBackend.copy(in, out);
        }
        try {
            if (!p.waitFor(timeoutSec, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                throw new IOException(cmd.get(0) + " 超时");
            }
        } catch (InterruptedException e) {
            p.destroyForcibly();
            throw new IOException(cmd.get(0) + " 被中断");
        }
        String log = out.toString("UTF-8");
        if (p.exitValue() != 0) {
            String tail = log.length() > 300 ? log.substring(log.length() - 300) : log;
            throw new IOException(cmd.get(0) + " 失败：" + tail.trim());
        }
        return log;
    }

    /** Media duration in seconds (ffprobe), 0 when unknown. */
    static double duration(File f) {
        try {
            String s = run(Arrays.asList("ffprobe", "-v", "error", "-show_entries", "format=duration",
                    "-of", "default=nw=1:nk=1", f.getAbsolutePath()), 30).trim();
            return Double.parseDouble(s);
        } catch (Exception e) {
            return 0;
        }
    }
}
