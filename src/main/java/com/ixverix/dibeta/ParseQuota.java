/*
 * Counts uses of a daily quota capped at 40. One small JSON file per local calendar day is kept in
 * the app's files directory, with a copy written to QuotaMirrorStore. getUsed and increment each
 * take the instance lock, delete earlier days' files and then work on today's file. getUsed raises
 * the local count to the mirror's value when that is higher, and increment refuses once the limit
 * is reached. Writes go to a temp file that is then renamed over the day's file.
 */
package com.ixverix.dibeta;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 解析配额本地计数器（按设备本地时区的自然日重置，硬上限 40 次）。
 * 实现：
 *  - 主存储：本 app 私有目录 filesDir/parse_quota/quota_yyyy-MM-dd.json
 *  - 镜像存储：QuotaMirrorStore
 *  - 读取时若镜像计数大于本地，取镜像值并回写本地
 */
public final class ParseQuota {

    public static final int DAILY_LIMIT = 40;

    private final Context ctx;
    private final File dir;
    private final QuotaMirrorStore mirror;
    /**
     * Serialises reads and writes only among threads sharing this instance.
     */
    private final ReentrantLock lock = new ReentrantLock();

    public ParseQuota(Context ctx) {
        this.ctx = ctx == null ? null : ctx.getApplicationContext();
        this.dir = new File(ctx.getFilesDir(), "parse_quota");
        if (!dir.exists()) dir.mkdirs();
        this.mirror = new QuotaMirrorStore(ctx);
    }

    private static String today() {
        // A new formatter per call, since SimpleDateFormat is not thread-safe. It uses the default
        // time zone, so the file name changes at local midnight.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return f.format(new Date());
    }

    private File todayFile() {
        return new File(dir, "quota_" + today() + ".json");
    }

    public int getUsed() {
        lock.lock();
        try {
            pruneOld();
            int local = readUsed(todayFile());
            int remote = -1;
            // -1 stands for an unreadable mirror, so the local count wins in that case. Example:
            // local 3 and mirror 7 return 7, and today's file is rewritten with used 7.
            try { remote = mirror.read(); } catch (Throwable ignore) {}
            int finalUsed;
            if (remote > local) {
                // 镜像计数更大：以镜像为准并回写本地
                finalUsed = remote;
                try { writeAtomic(todayFile(), "{\"date\":\"" + today() + "\",\"used\":" + finalUsed + "}"); } catch (Throwable ignore) {}
            } else {
                finalUsed = local;
            }
            return finalUsed;
        } finally { lock.unlock(); }
    }

    public int getRemaining() {
        // Floors at zero, because a mirror value above 40 can make getUsed exceed the limit.
        return Math.max(0, DAILY_LIMIT - getUsed());
    }

    public int increment() {
        lock.lock();
        try {
            pruneOld();
            File f = todayFile();
            int used = readUsed(f);
            // Counts from the local file alone. Example: used 39 writes 40 and returns 40, and the
            // next call returns -1 without writing.
            if (used >= DAILY_LIMIT) return -1;
            used++;
            writeAtomic(f, "{\"date\":\"" + today() + "\",\"used\":" + used + "}");
            // The mirror write is best effort and its failure does not undo the local write; a
            // failure in writeAtomic makes the method return -1.
            try { mirror.write(used); } catch (Throwable ignore) {}
            return used;
        } catch (Exception e) {
            return -1;
        } finally { lock.unlock(); }
    }

    private static final java.util.regex.Pattern USED_PATTERN =
            java.util.regex.Pattern.compile("\"used\"\\s*:\\s*(\\d+)");

    private int readUsed(File f) {
        if (f == null || !f.exists()) return 0;
        try {
            String text = readAll(f);
            java.util.regex.Matcher m = USED_PATTERN.matcher(text);
            if (m.find()) {
                int v = Integer.parseInt(m.group(1));
                // Clamps the result to 0..40. A missing file, text with no match or digits too
                // large for an int all give 0.
                return Math.max(0, Math.min(DAILY_LIMIT, v));
            }
        } catch (Exception ignore) {}
        return 0;
    }

    private void writeAtomic(File target, String content) throws Exception {
        // Content is written to a sibling .tmp file under a FileLock and forced to storage before
        // being renamed over the target. If the rename fails, the content is written to the target
        // directly and the temp file deleted.
        File tmp = new File(target.getParentFile(), target.getName() + ".tmp");
        FileOutputStream fos = new FileOutputStream(tmp);
        try {
            FileChannel ch = fos.getChannel();
            FileLock fl = ch.lock();
            try {
                fos.write(content.getBytes("UTF-8"));
                fos.flush();
                ch.force(true);
            } finally {
                fl.release();
            }
        } finally {
            fos.close();
        }
        if (!tmp.renameTo(target)) {
            FileOutputStream direct = new FileOutputStream(target);
            try {
                direct.write(content.getBytes("UTF-8"));
                direct.flush();
            } finally { direct.close(); }
            tmp.delete();
        }
    }

    private void pruneOld() {
        File[] files = dir.listFiles();
        if (files == null) return;
        String keep = todayFile().getName();
        for (File f : files) {
            if (!f.isFile()) continue;
            if (f.getName().equals(keep)) continue;
            // Removes every quota_ file except today's, leftover .tmp files included, so only the
            // current day's count survives.
            if (f.getName().startsWith("quota_")) {
                f.delete();
            }
        }
    }

    private static String readAll(File f) throws Exception {
        FileInputStream fis = new FileInputStream(f);
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = fis.read(buf)) != -1) bos.write(buf, 0, n);
            return new String(bos.toByteArray(), "UTF-8");
        } finally {
            fis.close();
        }
    }
}
