/*
 * Downloads one media file over HTTP by splitting it into four byte ranges fetched in parallel,
 * then joins them and copies the result into shared Movies storage. downloadBili drives the flow:
 * pickChannel probes the primary and then the backup URL through probeSize, fetchPart workers each
 * write one .part file while adding to a shared AtomicLong byte counter through copy, the parts
 * are concatenated in index order, size and header bytes are checked, and publish copies the
 * merged file out. cancel sets a volatile flag that the probe and the workers check. One
 * OkHttpClient serves every request.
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
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * B站专用下载器——并发分片下载（4线程 Range + 主/备CDN通道择优 + 单分片重试）。
 *
 *   1. 通道择优：主CDN/备用CDN 逐个以 Range:bytes=0-0 探测，仅当返回 206 且 Content-Range
 *      给出总长、总长 >= MIN_CHUNK 时选用该通道。
 *   2. 选定通道后 4 分片并发：各自带 Range 头（Referer/UA 沿用），写独立 .part 文件，
 *      总进度通过共享 AtomicLong 推进。
 *   3. 4 分片全拉完 → 顺序合并为一个 .tmp。
 *   4. 校验：① 合并大小必须 == 探测到的总长；
 *      ② 文件头字节必须为合法媒体（ftyp box / TS sync 0x47 / ID3 或 MP3 帧头），否则丢弃。
 *   5. 单分片失败：每片独立重试，共尝试 PART_RETRY + 1 次仍失败 → 整体失败抛错。
 */
public class BiliDownloader {

    /**
     * Sets both the thread pool size and the number of byte ranges the file is split into.
     */
    private static final int PARTS = 4;
    /**
     * Each part gets PART_RETRY + 1 = 3 attempts before fetchPart gives up.
     */
    private static final int PART_RETRY = 2;
    /**
     * A channel whose probed total is below 1,048,576 bytes is rejected by pickChannel, so smaller
     * files make downloadBili throw.
     */
    private static final long MIN_CHUNK = 1024 * 1024; // 可分片通道的最小总长

    private final OkHttpClient client;
    /**
     * Volatile so worker threads see the write made by cancel(); nothing here sets it back to
     * false, so a cancelled instance stays cancelled.
     */
    private volatile boolean cancelled = false;

    /** 进度回调：下载字节 / 总字节 / 百分比 */
    public interface ProgressCb {
        void onProgress(long doneBytes, long totalBytes, int percent);
    }

    public BiliDownloader(OkHttpClient client) {
        // A null client is replaced by one built here with fixed timeouts and redirect following.
        this.client = client != null ? client : new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(90, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .followRedirects(true)
                .followSslRedirects(true)
                .build();
    }

    public void cancel() { cancelled = true; }

    /**
     * A null or empty ua falls back to a fixed desktop browser User-Agent; Referer is only sent
     * when non-empty. The builder is returned so callers can add a Range header.
     */
    private Request.Builder req(String url, String referer, String ua) {
        Request.Builder b = new Request.Builder()
                .url(url)
                .header("User-Agent", (ua == null || ua.isEmpty())
                        ? "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 Chrome/120.0.0.0 Safari/537.36"
                        : ua);
        if (referer != null && !referer.isEmpty()) b.header("Referer", referer);
        return b;
    }

    /**
     * 探测该通道是否支持 Range 分片，返回总长度；不支持/不可用返回 -1。
     * 206 + Content-Range:bytes 0-0/总长 才算可分片（服务端真正支持Range）。
     */
    private long probeSize(String url, String referer, String ua) throws Exception {
        // Asking for bytes 0-0 means a server that honours Range sends a one-byte body plus the
        // total length in Content-Range.
        Request r = req(url, referer, ua).header("Range", "bytes=0-0").build();
        try (Response resp = client.newCall(r).execute()) {
            // The flag is checked only after the call returns; the thrown InterruptedIOException
            // is caught and logged by pickChannel, which then tries the next candidate.
            if (cancelled) throw new InterruptedIOException("下载已取消");
            String cr = resp.header("Content-Range", "");
            if (resp.code() == 206 && cr != null && cr.contains("/")) {
                // For "bytes 0-0/5242880" the text after the last '/' is 5242880; a non-numeric
                // total such as "*" fails parsing and falls through to -1.
                String tot = cr.substring(cr.lastIndexOf('/') + 1).trim();
                try { return Long.parseLong(tot); } catch (NumberFormatException ignored) {}
            }
            // 200 = 整文件、不支持分片（服务端挡Range），不可并发
            if (resp.isSuccessful()) {
                ResponseBody b = resp.body();
                if (b != null && b.contentLength() > 0) return -1;
            }
            return -1;
        }
    }

    /**
     * 依次在主、备通道上探测并返回 [url, totalSize]；两个通道都不可用返回 null。
     */
    private Object[] pickChannel(String primaryUrl, String backupUrl, String referer, String ua) {
        // The backup URL is probed only when the primary is null or empty, throws, or reports a
        // total below MIN_CHUNK.
        String[] cands = new String[]{ primaryUrl, backupUrl };
        for (String c : cands) {
            if (c == null || c.isEmpty()) continue;
            try {
                long size = probeSize(c, referer, ua);
                if (size >= MIN_CHUNK) {
                    // The size is autoboxed to Long, which downloadBili casts back.
                    return new Object[]{ c, size };
                }
            } catch (Exception e) {
                CrashHandler.log("ACTION", "BiliDownloader", "探测失败换通道: " + msg(e));
            }
        }
        return null;
    }

    /**
     * B站主入口：并发分片下载 → 合并 → 校验 → 系统相册。
     * @return 保存路径/URI 描述；任一失败抛异常
     */
    public String downloadBili(Context ctx, String primaryUrl, String backupUrl, String referer,
                                String ua, String title, ProgressCb cb) throws Exception {
        // 1) 选定可用通道
        Object[] chan = pickChannel(primaryUrl, backupUrl, referer, ua);
        if (chan == null) {
            // 两个通道都不支持 Range（或都不可用）→ 抛错
            throw new Exception("B站分块通道不可用（服务端未返回 Content-Range），已回退默认下载通道");
        }
        String url = (String) chan[0];
        final long total = (Long) chan[1];

        File tmpDir = new File(ctx.getCacheDir(), "bili_parallel");
        if (!tmpDir.exists() && !tmpDir.mkdirs()) throw new Exception("无法创建分块缓存目录");
        // Part and merge file names come from the URL hash in hex, so repeating the same URL
        // reuses the same names.
        String tag = Integer.toHexString(url.hashCode());
        // Floor division; the last part absorbs the remainder. For total 10,000,003: chunk
        // 2,500,000, ranges 0-2,499,999, 2,500,000-4,999,999, 5,000,000-7,499,999 and
        // 7,500,000-10,000,002 (2,500,003 bytes).
        long chunk = total / PARTS;

        final AtomicLong done = new AtomicLong(0);
        final AtomicLong lastPct = new AtomicLong(-1);
        final List<File> partFiles = new ArrayList<File>();

        // Worker threads call this wrapper concurrently. copy() always passes 0 as the percent, so
        // the percent is worked out here, and cb only fires when the whole-number percent rises.
        final ProgressCb progress = (d, t, p) -> {
            if (cb != null) {
                // Computed in long before the cast: 5,242,880 of 10,485,760 bytes gives 50.
                int pct = t > 0 ? (int) (100 * d / t) : 0;
                // Locking makes the compare, set and callback one step across workers; cb
                // therefore runs on worker threads as well as the calling thread.
                synchronized (lastPct) {
                    if (pct > lastPct.get()) {
                        lastPct.set(pct);
                        cb.onProgress(d, t, pct);
                    }
                }
            }
        };
        // lastPct starts at -1, so this initial 0 always reaches cb when cb is set.
        progress.onProgress(0, total, 0);

        ExecutorService exec = Executors.newFixedThreadPool(PARTS);
        try {
            // 2) 4 分片并发
            List<Callable<Boolean>> tasks = new ArrayList<>();
            for (int i = 0; i < PARTS; i++) {
                final long s = i * chunk;
                final long e = (i == PARTS - 1) ? (total - 1) : ((i + 1) * chunk - 1);
                final File pf = new File(tmpDir, tag + "_" + i + ".part");
                partFiles.add(pf);
                tasks.add(() -> fetchPart(url, referer, ua, s, e, pf, done, total, progress));
            }
            // invokeAll blocks until every task finishes; fetchPart catches its own exceptions and
            // returns false, so a failed part normally shows up as false, and the lowest failing
            // index is reported.
            List<Future<Boolean>> fs = exec.invokeAll(tasks);
            for (int i = 0; i < fs.size(); i++) {
                if (!fs.get(i).get()) {
                    throw new Exception("第 " + (i + 1) + "/" + PARTS + " 段下载失败（已重试），请检查网络后重试");
                }
            }
        } catch (ExecutionException ee) {
            // 抛出内部真实异常（剥 ExecutionException 包装）
            Throwable cause = ee.getCause();
            if (cause instanceof Exception) throw (Exception) cause;
            throw new Exception("分块下载中断：" + msg(cause));
        } finally {
            // Runs on success and failure; by now invokeAll has returned, so it mainly releases
            // the pool threads.
            exec.shutdownNow();
        }

        // 3) 顺序合并到 .tmp
        File merged = new File(tmpDir, tag + "_merged.tmp");
        // partFiles was filled in index order, which matches ascending byte ranges, so plain
        // concatenation restores the file.
        try (FileOutputStream fos = new FileOutputStream(merged)) {
            byte[] buf = new byte[64 * 1024];
            for (File pf : partFiles) {
                try (FileInputStream fis = new FileInputStream(pf)) {
                    int n;
                    while ((n = fis.read(buf)) != -1) fos.write(buf, 0, n);
                }
            }
            fos.flush();
        }

        // 4) 校验
        if (merged.length() != total) {
            throw new Exception("合并后大小不符（" + merged.length() + "/" + total + "），已丢弃，避免存成坏文件");
        }
        // Checks the first 12 bytes: an MP4 'ftyp' box name at offsets 4-7, the MPEG-TS sync byte
        // 0x47 at offset 0, an ID3 tag, or an MPEG audio frame sync (0xFF then the top three bits
        // of the next byte set).
        byte[] head = new byte[12];
        try (FileInputStream fis = new FileInputStream(merged)) { fis.read(head); }
        boolean isMp4 = (head[4]=='f' && head[5]=='t' && head[6]=='y' && head[7]=='p');
        boolean isTs = ((head[0]&0xFF)==0x47);
        boolean isMp3 = (head[0]=='I' && head[1]=='D' && head[2]=='3') || (((head[0]&0xFF)==0xFF) && ((head[1]&0xE0)==0xE0));
        if (!isMp4 && !isTs && !isMp3) {
            throw new Exception("合并后文件头不是合法媒体（疑似防盗链页），已丢弃");
        }

        // 5) 存系统相册
        String name = sanitize(title);
        // A title "a/b" becomes "a b_<millis>.mp4"; a title already ending in .mp4 keeps its name
        // with no timestamp.
        if (!name.toLowerCase().endsWith(".mp4")) name += "_" + System.currentTimeMillis() + ".mp4";
        // If publish throws, the method leaves before the deletes below, so parts and merged file
        // stay in the cache directory.
        String where = publish(ctx, merged, name);

        // 清理分片与合并文件
        for (File pf : partFiles) { try { pf.delete(); } catch (Throwable ignored) {} }
        try { merged.delete(); } catch (Throwable ignored) {}

        // Reaches cb only if an earlier callback has not already reported 100.
        progress.onProgress(total, total, 100);
        return where;
    }

    /** 单分片抓取并写出 .part；带本段重试，每次尝试前检查 cancelled。 */
    private boolean fetchPart(String url, String referer, String ua, long start, long end,
                              File out, AtomicLong done, long total, ProgressCb cb) {
        // Range ends are inclusive: 0-2,499,999 expects 2,500,000 bytes.
        long expected = end - start + 1;
        for (int attempt = 0; attempt <= PART_RETRY; attempt++) {
            // Cancellation is seen only between attempts; a body read already in progress runs
            // until it ends or fails.
            if (cancelled) return false;
            try {
                Request r = req(url, referer, ua)
                        .header("Range", "bytes=" + start + "-" + end).build();
                try (Response resp = client.newCall(r).execute()) {
                    // Any 2xx passes here; a 200 carrying the whole file copies the full total,
                    // which differs from expected and is rejected by the length check.
                    if (!resp.isSuccessful()) {
                        CrashHandler.log("ACTION", "BiliDownloader", "分片 HTTP " + resp.code() + " part=" + start + "-" + end + " 重试 " + attempt);
                        continue;
                    }
                    ResponseBody b = resp.body();
                    if (b == null) continue;
                    // Each attempt writes its own .t0, .t1 or .t2 file, so a partial attempt never
                    // lands in the final .part file.
                    File tmp = new File(out.getParentFile(), out.getName() + ".t" + attempt);
                    long copied;
                    try (InputStream in = b.byteStream(); FileOutputStream fos = new FileOutputStream(tmp)) {
                        try {
                            copied = copy(in, fos, done, total, cb);
                        } catch (Exception ce) {
                            // The stream was opened fresh, so its channel position equals bytes
                            // already added to done; subtracting rolls back the shared count,
                            // though the reported percent never goes down.
                            done.addAndGet(-fos.getChannel().position());
                            throw ce;
                        }
                    }
                    if (copied != expected) {
                        // Same rollback for a complete but wrong-length body before retrying.
                        done.addAndGet(-copied);
                        try { tmp.delete(); } catch (Throwable ignored) {}
                        CrashHandler.log("ACTION", "BiliDownloader", "分片长度不符 " + copied + "/" + expected + " 重试 " + attempt);
                        continue;
                    }
                    // Any previous .part with this name is removed; if the rename still fails, the
                    // bytes are copied over instead.
                    if (out.exists()) out.delete();
                    if (tmp.renameTo(out)) return true;
                    try (FileInputStream fis = new FileInputStream(tmp);
                         FileOutputStream fos = new FileOutputStream(out)) {
                        byte[] buf = new byte[64 * 1024];
                        int n; while ((n = fis.read(buf)) != -1) fos.write(buf, 0, n);
                    }
                    try { tmp.delete(); } catch (Throwable ignored) {}
                    return true;
                }
            } catch (InterruptedIOException ie) {
                CrashHandler.log("ACTION", "BiliDownloader", "分片超时/中断，重试 " + attempt + ": " + msg(ie));
            } catch (Exception e) {
                CrashHandler.log("ACTION", "BiliDownloader", "分片异常，重试 " + attempt + ": " + msg(e));
            }
        }
        // All three attempts failed; downloadBili turns this into an exception naming the part
        // index.
        return false;
    }

    /**
     * Adds each block to the shared counter before reporting it with percent 0, and returns this
     * call's own byte count so fetchPart can compare it with the range length.
     */
    private static long copy(InputStream in, OutputStream out, AtomicLong done, long total, ProgressCb cb) throws Exception {
        byte[] buf = new byte[64 * 1024];
        int n; long sum = 0;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
            sum += n;
            long ns = done.addAndGet(n);
            cb.onProgress(ns, total, 0);
        }
        out.flush();
        return sum;
    }

    /** 存系统相册（Movies/月明解析）。 */
    private static String publish(Context ctx, File src, String fileName) throws Exception {
        // On API 29+ the entry is inserted with IS_PENDING 1 so it stays hidden until the bytes
        // are written; a write failure deletes the row, success clears the flag.
        if (Build.VERSION.SDK_INT >= 29) {
            ContentValues v = new ContentValues();
            v.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            v.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
            v.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/月明解析");
            v.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri uri = ctx.getContentResolver().insert(MediaStore.Files.getContentUri("external"), v);
            if (uri == null) throw new Exception("无法创建媒体文件");
            try (OutputStream os = ctx.getContentResolver().openOutputStream(uri); FileInputStream fis = new FileInputStream(src)) {
                if (os == null) throw new Exception("无法打开输出流");
                byte[] buf = new byte[64 * 1024]; int n;
                while ((n = fis.read(buf)) != -1) os.write(buf, 0, n);
                os.flush();
            } catch (Exception we) {
                try { ctx.getContentResolver().delete(uri, null, null); } catch (Throwable ignored) {}
                throw we;
            }
            v.clear(); v.put(MediaStore.MediaColumns.IS_PENDING, 0);
            ctx.getContentResolver().update(uri, v, null, null);
            // Returns a relative path description rather than the content URI.
            return Environment.DIRECTORY_MOVIES + "/月明解析/" + fileName;
        } else {
            // Older versions write straight into the public Movies subfolder and ask the media
            // scanner to index the new file.
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "月明解析");
            if (!dir.exists() && !dir.mkdirs()) throw new Exception("无法创建保存目录");
            File dst = new File(dir, fileName);
            try (FileOutputStream fos = new FileOutputStream(dst); FileInputStream fis = new FileInputStream(src)) {
                byte[] buf = new byte[64 * 1024]; int n;
                while ((n = fis.read(buf)) != -1) fos.write(buf, 0, n);
                fos.flush();
            }
            MediaScannerConnection.scanFile(ctx, new String[]{ dst.getAbsolutePath() }, new String[]{ "video/mp4" }, null);
            return dst.getAbsolutePath();
        }
    }

    private static String sanitize(String t) {
        String s = (t == null || t.isEmpty()) ? "video" : t;
        // Replaces path separators, reserved characters, tab, newlines and '#' with spaces, then
        // collapses runs: "A:B??C" becomes "A B C".
        s = s.replaceAll("[\\\\/:*?\"<>|\\n\\r\\t#]", " ").trim().replaceAll("\\s+", " ");
        // Cut to 60 characters; if nothing is left the name falls back to "video".
        if (s.length() > 60) s = s.substring(0, 60).trim();
        return s.isEmpty() ? "video" : s;
    }

    private static String msg(Throwable e) {
        if (e == null) return "未知错误";
        // Also catches socket timeouts, since SocketTimeoutException extends
        // InterruptedIOException.
        if (e instanceof InterruptedIOException) return "下载被中断或超时（大文件建议保持页面在前台）";
        String m = e.getMessage();
        return m != null && !m.isEmpty() ? m : e.getClass().getSimpleName();
    }
}
