/*
 * Downloads media over OkHttp into a cache-directory temp file, checks that the bytes look like
 * real media rather than an error page, and then copies them into public storage. The public
 * download methods choose an extension, MIME type and target folder from the URL, then share one
 * path: build a request with a User-Agent and an optional Referer, stream the body through
 * copyStream (which reports progress and captures the first 16 bytes), judge the result with
 * validate or an inline check, and hand the temp file to publish. publish writes through
 * MediaStore on API 29 and later, and on older versions writes to the public directory and
 * requests a media scan. Each download path deletes its temp file on failure; only downloadToTemp
 * keeps the file on success, for its caller.
 */
package com.ixverix.dibeta;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The only instance field is the OkHttpClient set in the constructor, so concurrent downloads on
 * one instance share nothing else.
 */
public class VideoDownloader {

    /**
     * Called synchronously on the downloading thread; percent stays 0 while the length is unknown,
     * and a final call with 100 always follows the copy.
     */
    public interface ProgressCb { void onProgress(long downloaded, long total, int percent); }

    /** 分类型"完整性阈值"：低于它基本不可能是真实音视频，多半是错误页/防盗链占位 */
    private static final long MIN_VIDEO = 30 * 1024;   // 30KB
    private static final long MIN_AUDIO = 10 * 1024;   // 10KB（小音频可能短）
    private static final long MIN_IMAGE = 5 * 1024;    // 5KB

    /** 下载内容未通过完整性校验 */
    public static class InvalidContentException extends Exception {
        /**
         * Number of bytes written before the content was rejected, so callers can report it.
         */
        public final long bytes;
        public InvalidContentException(String msg, long bytes) { super(msg); this.bytes = bytes; }
    }

    /** 携带请求头下载到缓存目录的临时文件（供临时转换 / 音频落盘自用） */
    public File downloadToTemp(Context ctx, String url, String referer, String ua,
                               ProgressCb cb) throws Exception {
        // Falls back to a generic User-Agent when none is given; the Referer header is sent only
        // when it is non-empty.
        Request.Builder b = new Request.Builder().url(url);
        b.header("User-Agent", ua != null && !ua.isEmpty() ? ua : "Mozilla/5.0");
        if (referer != null && !referer.isEmpty()) b.header("Referer", referer);
        // Timestamped name in the cache directory; the .mp4 suffix is fixed whatever the content
        // turns out to be.
        File tmp = new File(ctx.getCacheDir(), "ym_audio_src_" + System.currentTimeMillis() + ".mp4");
        try (Response resp = client.newCall(b.build()).execute()) {
            if (!resp.isSuccessful()) throw new RuntimeException("下载失败 HTTP " + resp.code());
            ResponseBody body = resp.body();
            if (body == null) throw new RuntimeException("下载内容为空");
            long total = body.contentLength();
            String ct = resp.header("Content-Type", "");
            byte[] head = new byte[16];
            int headLen;
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                // head holds up to 16 bytes; headLen is below 16 only when the whole body is
                // shorter than that.
                headLen = copyStream(body.byteStream(), fos, total, cb, head);
            }
            long sz = tmp.length();
            // Always judged as "video", so the 30KB floor and the shared video/audio signature set
            // apply even to audio sources.
            String bad = validate("video", sz, ct, head, headLen);
            if (bad != null) { tmp.delete(); throw new InvalidContentException(bad, sz); }
        } catch (Exception e) {
            // Also reached after the validate failure, where the file is already gone; this delete
            // then just returns false.
            try { tmp.delete(); } catch (Throwable ignored) {}
            throw e;
        }
        return tmp;
    }

    /** 把临时文件以 MP3 落盘并返回显示路径（供音频转换后保存） */
    public String publishAudioFile(Context ctx, File src, String preferName) throws Exception {
        // A name of "Song" becomes "Song_<millis>.mp3", while "Song.mp3" is kept; src is only
        // copied, so the caller still owns it.
        String fname = ensureExt(sanitize(preferName), ".mp3");
        return publish(ctx, src, fname, "audio/mpeg", Environment.DIRECTORY_MUSIC, "Music");
    }

    /** 下载解析出的真实媒体流 -> Movies/月明解析 */
    public String downloadVideo(Context ctx, String url, String referer, String ua,
                                String preferName, ProgressCb cb) throws Exception {
        return save(ctx, url, referer, ua, ensureExt(sanitize(preferName), ".mp4"),
                "video/mp4", Environment.DIRECTORY_MOVIES, "Movies", "video", cb);
    }

    /** 下载音频 -> Music/月明解析（扩展名按链接自动判 mp3/m4a） */
    public String downloadMusic(Context ctx, String url, String referer, String ua,
                                String preferName, ProgressCb cb) throws Exception {
        String lower = url.toLowerCase();
        // A ".m4a" anywhere in the URL, including the query string, selects m4a; everything else
        // is stored as mp3.
        String ext = lower.contains(".m4a") ? ".m4a" : ".mp3";
        String mime = ext.equals(".m4a") ? "audio/mp4" : "audio/mpeg";
        return save(ctx, url, referer, ua, ensureExt(sanitize(preferName), ext),
                mime, Environment.DIRECTORY_MUSIC, "Music", "audio", cb);
    }

    /** 下载图片 -> Pictures/月明解析（扩展名按链接自动判 jpg/png/webp） */
    public String downloadImage(Context ctx, String url, String referer, String ua,
                                String preferName, ProgressCb cb) throws Exception {
        // Only the part before the first '?' is inspected, so "a.png?x=1" gives .png; unknown
        // endings default to .jpg.
        String lower = url.toLowerCase().split("\\?")[0];
        String ext = lower.endsWith(".png") ? ".png"
                : lower.endsWith(".webp") ? ".webp" : ".jpg";
        String mime = ext.equals(".png") ? "image/png"
                : ext.equals(".webp") ? "image/webp" : "image/jpeg";
        return save(ctx, url, referer, ua, ensureExt(sanitize(preferName), ext),
                mime, Environment.DIRECTORY_PICTURES, "Pictures", "image", cb);
    }

    /** 嗅探兜底：按 URL 扩展名落盘（视频 Movies、音频 Music、其他 Download）/月明解析，不强绑 mp4 */
    public String downloadRaw(Context ctx, String url, String referer, String ua,
                              String preferName, ProgressCb cb) throws Exception {
        String ext = extensionOf(url);
        String mime = mimeForRaw(ext);
        String rawDirType = mime.startsWith("video/") ? Environment.DIRECTORY_MOVIES
                : mime.startsWith("audio/") ? Environment.DIRECTORY_MUSIC : Environment.DIRECTORY_DOWNLOADS;
        String rawSubDir = mime.startsWith("video/") ? "Movies"
                : mime.startsWith("audio/") ? "Music" : "Download";
        String fname = ensureExt(sanitize(preferName), ext);
        Request.Builder b = new Request.Builder().url(url);
        b.header("User-Agent", ua != null && !ua.isEmpty() ? ua : "Mozilla/5.0");
        if (referer != null && !referer.isEmpty()) b.header("Referer", referer);
        // createTempFile picks a unique name in the cache directory, so parallel downloads do not
        // collide.
        File tmp = File.createTempFile("ym_sniff", ".tmp", ctx.getCacheDir());
        try (Response resp = client.newCall(b.build()).execute()) {
            if (!resp.isSuccessful()) throw new RuntimeException("下载失败 HTTP " + resp.code());
            ResponseBody body = resp.body();
            if (body == null) throw new RuntimeException("下载内容为空");
            long total = body.contentLength();
            String ct = resp.header("Content-Type", "");
            byte[] head = new byte[16];
            int headLen;
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                headLen = copyStream(body.byteStream(), fos, total, cb, head);
            }
            long sz = tmp.length();
            // Inline check instead of validate, because the media type is only a guess from the
            // URL: any leading '<' counts as a web page, text/plain is not rejected, and no
            // signature comparison is made.
            String ctL = ct != null ? ct.toLowerCase() : "";
            String headStr = new String(head, 0, Math.min(headLen, 16), StandardCharsets.UTF_8)
                    .trim().toLowerCase();
            // 网页 / JSON 内容视为防盗链占位
            if (ctL.contains("text/html") || headStr.startsWith("<") || headStr.startsWith("{\"")) {
                throw new InvalidContentException("服务器返回了网页而不是媒体文件（可能是防盗链）", sz);
            }
            // MIN_VIDEO applies even when the extension maps to audio.
            if (sz < MIN_VIDEO) {
                throw new InvalidContentException("文件过小仅 " + (sz / 1024) + " KB，疑似空文件或被截断", sz);
            }
            // publish copies the temp file out before the finally block removes it.
            return publish(ctx, tmp, fname, mime, rawDirType, rawSubDir);
        } finally {
            if (tmp.exists()) tmp.delete();
        }
    }

    /** 从 URL 提取扩展名（去查询串），未知时回退 .mp4 */
    private static String extensionOf(String url) {
        String u = url == null ? "" : url.split("\\?")[0].toLowerCase();
        int slash = u.lastIndexOf('/');
        if (slash >= 0) u = u.substring(slash + 1);
        int dot = u.lastIndexOf('.');
        if (dot < 0 || dot == u.length() - 1) return ".mp4";
        String e = u.substring(dot);
        return e.length() > 6 ? ".mp4" : e;
    }

    private static String mimeForRaw(String ext) {
        // Unknown extensions, including the ".mp4" fallback from extensionOf, map to video/mp4.
        switch (ext) {
            case ".m3u8": return "application/vnd.apple.mpegurl";
            case ".mpd": return "application/dash+xml";
            case ".ts": return "video/mp2t";
            case ".flv": return "video/x-flv";
            case ".webm": return "video/webm";
            case ".mov": return "video/quicktime";
            case ".mp3": return "audio/mpeg";
            case ".m4a": return "audio/mp4";
            case ".aac": return "audio/aac";
            default: return "video/mp4";
        }
    }

    /** 下载 → 校验 → 落盘到指定目录/媒体库 */
    private String save(Context ctx, String url, String referer, String ua,
                        String fname, String mime, String dirType, String subDir,
                        String kind, ProgressCb cb) throws Exception {
        // Shared by downloadVideo, downloadMusic and downloadImage; kind selects validate's size
        // floor and signature set.
        Request.Builder b = new Request.Builder().url(url);
        b.header("User-Agent", ua != null && !ua.isEmpty() ? ua : "Mozilla/5.0");
        if (referer != null && !referer.isEmpty()) b.header("Referer", referer);
        File tmp = File.createTempFile("ym_dl", ".tmp", ctx.getCacheDir());
        try (Response resp = client.newCall(b.build()).execute()) {
            if (!resp.isSuccessful()) throw new RuntimeException("下载失败 HTTP " + resp.code());
            ResponseBody body = resp.body();
            if (body == null) throw new RuntimeException("下载内容为空");
            long total = body.contentLength();
            String ct = resp.header("Content-Type", "");
            byte[] head = new byte[16];
            int headLen;
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                headLen = copyStream(body.byteStream(), fos, total, cb, head);
            }
            long sz = tmp.length();
            String bad = validate(kind, sz, ct, head, headLen);
            if (bad != null) {
                tmp.delete();
                // Logs the rejected URL, size and Content-Type before throwing; downloadRaw throws
                // without logging.
                CrashHandler.log("ERROR", "VideoDownloader", "产物无效: " + bad + " size=" + sz + " ct=" + ct + " url=" + url);
                throw new InvalidContentException(bad, sz);
            }
            return publish(ctx, tmp, fname, mime, dirType, subDir);
        } finally {
            // Runs after publish has copied the data and also on every failure, so no temp file is
            // left in the cache.
            if (tmp.exists()) tmp.delete();
        }
    }

    // ===== 内容完整性校验 =====

    /** 通用入口：校验已下载产物。kind: video/audio/image。返回 null=有效，否则返回失败原因 */
    private static String validate(String kind, long sz, String ct, byte[] head, int headLen) {
        // Checks run in order and the first failure wins: Content-Type, size, text-like header,
        // then signature.
        String ctL = ct == null ? "" : ct.toLowerCase();
        // 1) 错误页类型：服务器把错误/防盗链页当成响应体返回
        if (ctL.contains("text/html") || ctL.contains("text/plain")) {
            return "服务器返回了网页而不是媒体文件（可能是反爬或链接已失效）";
        }
        // 2) 文件过小：真实音/视频不可能这么小
        long min = "video".equals(kind) ? MIN_VIDEO : "audio".equals(kind) ? MIN_AUDIO : MIN_IMAGE;
        // Example: kind "audio" with 8,000 bytes is below 10,240 and fails; the message shows 7 KB
        // after integer division.
        if (sz < min) {
            return "文件过小仅 " + (sz / 1024) + " KB，疑似空文件或被截断";
        }
        // 3) 文件头魔数：常见错误页以 JSON/HTML 开头
        String headStr = new String(head, 0, Math.min(headLen, 16), java.nio.charset.StandardCharsets.UTF_8)
                .trim().toLowerCase();
        // The header is decoded and trimmed first, so whitespace before an HTML or JSON body does
        // not hide it.
        if (headStr.startsWith("<!doctype") || headStr.startsWith("<html") || headStr.startsWith("<head>")
                || headStr.startsWith("{\"") || headStr.startsWith("[{")) {
            return "下载到的是网页/接口占位内容，不是真实音视频";
        }
        // 4) 魔数与 kind 的一致性：ct 为 octet-stream 或空时不查魔数；不匹配但足够大的文件仍放行
        boolean ctOk = ctL.contains("octet-stream") || ctL.isEmpty();
        if (!ctOk) {
            // Video and audio share one signature set, so an audio file with an MP4 header passes
            // as video and vice versa; any kind other than video, audio or image passes this step.
            boolean magicOk = "video".equals(kind) || "audio".equals(kind)
                    ? hasMp4(head, headLen) || hasMp3(head, headLen) || hasMpegTs(head, headLen)
                    : "image".equals(kind) ? hasJpeg(head, headLen) || hasPng(head, headLen) || hasWebp(head, headLen) : true;
            if (!magicOk) {
                // Example: a 50KB video with an unrecognised header is under 4 × 30KB = 120KB and
                // fails; a 200KB one is logged and accepted.
                if (sz < min * 4) {
                    return "文件头不是合法的媒体格式（可能是错误页或防盗链占位）";
                }
                com.ixverix.dibeta.CrashHandler.log("ACTION", "VideoDownloader", "魔数与类型不完全匹配，按大文件放行 size=" + sz);
            }
        }
        return null;
    }

    /**
     * Each signature check first requires enough captured bytes, so bytes that copyStream never
     * filled are not read.
     */
    private static boolean hasMp4(byte[] h, int len) { return len >= 8 && h[4]=='f'&&h[5]=='t'&&h[6]=='y'&&h[7]=='p'; }
    private static boolean hasMp3(byte[] h, int len) { return len >= 3 && h[0]=='I'&&h[1]=='D'&&h[2]=='3' // 带ID3头
            || len >= 2 && (h[0] & 0xFF) == 0xFF && (h[1] & 0xE0) == 0xE0 // MPEG帧同步
            ; }
    private static boolean hasMpegTs(byte[] h, int len) { return len >= 1 && (h[0] & 0xFF) == 0x47; } // TS同步字节
    private static boolean hasJpeg(byte[] h, int len) { return len >= 3 && (h[0] & 0xFF) == 0xFF && (h[1] & 0xFF) == 0xD8 && (h[2] & 0xFF) == 0xFF; }
    private static boolean hasPng(byte[] h, int len) { return len >= 8 && (h[0] & 0xFF) == 0x89 && h[1]=='P'&&h[2]=='N'&&h[3]=='G'; }
    private static boolean hasWebp(byte[] h, int len) { return len >= 12 && h[0]=='R'&&h[1]=='I'&&h[2]=='F'&&h[3]=='F' && h[8]=='W'&&h[9]=='E'&&h[10]=='B'&&h[11]=='P'; }

    /** Android 10+ 用 MediaStore 写入 subDir/月明解析，更低版本直接写公共目录并通知媒体扫描 */
    private String publish(Context ctx, File tmp, String fname, String mime, String dirType, String subDir) throws Exception {
        // API 29 and later: the entry is inserted as pending so it is hidden while being written,
        // filled from tmp, and then published by clearing IS_PENDING.
        if (Build.VERSION.SDK_INT >= 29) {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.MediaColumns.DISPLAY_NAME, fname);
            cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            cv.put(MediaStore.MediaColumns.RELATIVE_PATH, subDir + "/月明解析");
            cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
            // Uses the generic external Files collection for every kind, with the folder set only
            // through RELATIVE_PATH.
            Uri collection = MediaStore.Files.getContentUri("external");
            Uri item = ctx.getContentResolver().insert(collection, cv);
            if (item == null) throw new RuntimeException("无法创建媒体文件");
            try (OutputStream os = ctx.getContentResolver().openOutputStream(item);
                 FileInputStream fis = new FileInputStream(tmp)) {
                if (os == null) throw new RuntimeException("无法打开输出流");
                copyAll(fis, os);
            } catch (Exception e) {
                // A failed copy removes the pending row so no empty entry remains; the original
                // exception is rethrown.
                try { ctx.getContentResolver().delete(item, null, null); } catch (Throwable ignored) {}
                throw e;
            }
            cv.clear();
            cv.put(MediaStore.MediaColumns.IS_PENDING, 0);
            ctx.getContentResolver().update(item, cv, null, null);
            // Returns a relative display path, not a filesystem path.
            return subDir + "/月明解析/" + fname;
        } else {
            // Before API 29 the file goes directly under the public directory for dirType, and
            // uniqueFile keeps an existing file from being overwritten.
            File dir = new File(Environment.getExternalStoragePublicDirectory(dirType), "月明解析");
            if (!dir.exists() && !dir.mkdirs()) throw new RuntimeException("无法创建保存目录");
            File target = uniqueFile(new File(dir, fname));
            try (FileOutputStream fos = new FileOutputStream(target);
                 FileInputStream fis = new FileInputStream(tmp)) {
                copyAll(fis, fos);
            }
            // Without this scan the new file would not show up in media apps until the system
            // scanned it by itself.
            MediaScannerConnection.scanFile(ctx, new String[]{target.getAbsolutePath()}, new String[]{mime}, null);
            // Unlike the API 29 branch, the result here is an absolute path.
            return target.getAbsolutePath();
        }
    }

    private static void copyAll(InputStream is, OutputStream os) throws Exception {
        // Reads until end of stream in 64KB chunks; closing both streams is left to the caller's
        // try-with-resources.
        byte[] buf = new byte[65536];
        int n;
        while ((n = is.read(buf)) != -1) os.write(buf, 0, n);
        os.flush();
    }

    /** 拷贝并累计字节数；同时把前16字节收入 head 供魔数校验。返回 head 有效长度 */
    private static int copyStream(InputStream is, OutputStream os, long total,
                                  ProgressCb cb, byte[] head) throws Exception {
        byte[] buf = new byte[65536];
        long done = 0;
        // Starting at -1 makes the first chunk always report, even at 0%.
        int last = -1;
        int n;
        int headFilled = 0;
        while ((n = is.read(buf)) != -1) {
            // Only the first reads feed head; a first read shorter than 16 bytes is topped up by
            // the next one.
            if (headFilled < head.length) {
                int take = Math.min(n, head.length - headFilled);
                System.arraycopy(buf, 0, head, headFilled, take);
                headFilled += take;
            }
            os.write(buf, 0, n);
            done += n;
            if (cb != null) {
                // Example: total 2,000,000 and done 655,360 give 32; repeated percentages are
                // skipped, so there is at most one report per percent step. A length of -1 or 0
                // reports 0 until the final call.
                int pct = total > 0 ? (int) Math.min(100, done * 100 / total) : 0;
                if (pct != last) {
                    last = pct;
                    cb.onProgress(done, total, pct);
                }
            }
        }
        os.flush();
        // Sent even if 100 was already reported or the length was unknown, so the caller always
        // gets a completion event, possibly a second 100.
        if (cb != null) cb.onProgress(done, total, 100);
        return headFilled;
    }

    /**
     * Example: if "clip.mp4" exists, tries "clip_1.mp4", "clip_2.mp4" and so on; a name that
     * starts with its only dot keeps the whole name as base. After 9,999 taken candidates the
     * original path is returned.
     */
    private static File uniqueFile(File f) {
        if (!f.exists()) return f;
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        File dir = f.getParentFile();
        for (int i = 1; i < 10000; i++) {
            File cand = new File(dir, base + "_" + i + ext);
            if (!cand.exists()) return cand;
        }
        return f;
    }

    private static String sanitize(String name) {
        if (name == null || name.isEmpty()) name = "video";
        // Replaces path separators, wildcard characters, quotes, tabs, newlines and '#' with
        // spaces, then collapses runs of whitespace into one space.
        name = name.replaceAll("[\\\\/:*?\"<>|\\n\\r\\t#]", " ").trim().replaceAll("\\s+", " ");
        // Cut to 60 characters and trimmed again; a name that ends up empty, such as "***", falls
        // back to "video", even for images and audio.
        if (name.length() > 60) name = name.substring(0, 60).trim();
        if (name.isEmpty()) name = "video";
        return name;
    }

    private static String ensureExt(String base, String ext) {
        // Case-insensitive match; otherwise a timestamp and the extension are appended, e.g.
        // "Clip" becomes "Clip_<millis>.mp4", which keeps repeated names from clashing.
        if (base.toLowerCase().endsWith(ext)) return base;
        return base + "_" + System.currentTimeMillis() + ext;
    }

    /** client 非 null 时直接复用，否则新建一个带超时与重定向设置的 client */
    public VideoDownloader(okhttp3.OkHttpClient client) {
        // A supplied client is used as-is with its own timeouts; the default one allows 120 s
        // between reads, so a stalled stream fails instead of hanging.
        if (client != null) this.client = client;
        else this.client = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .followRedirects(true)
            .followSslRedirects(true)
            .build();
    }
    /**
     * Every request uses synchronous execute(), so each public download method blocks and must be
     * called off the Android main thread.
     */
    private final okhttp3.OkHttpClient client;
}
