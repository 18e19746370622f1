/*
 * Keeps a per-day usage count in a small signed text file under the public Downloads folder so it
 * can be read back later. write builds the body from today's date, the count and a hash, then
 * stores it. read tries the file path first and falls back to the MediaStore copy; either path
 * runs the text through parseBody. parseBody accepts a record only if it is dated today, its hash
 * matches and the count is within 0..40. Every failure path returns -1 or is logged rather than
 * thrown.
 */
package com.ixverix.dibeta;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 将每日配额镜像到 Downloads/.ixverix/.ym_quota.json：先直接写文件，失败时改用 MediaStore 写入。
 * 文件带简单签名，手动篡改后自动作废。
 */
public final class QuotaMirrorStore {

    private static final String SALT = "ixverix_parse_quota_v1";
    private static final String DIR_NAME = ".ixverix";
    private static final String FILE_NAME = ".ym_quota.json";

    private final Context app;

    public QuotaMirrorStore(Context ctx) {
        // Only the application context is kept. A null ctx leaves app null, so write does nothing
        // and read returns -1.
        this.app = ctx == null ? null : ctx.getApplicationContext();
    }

    private static String today() {
        // The date uses the device's default time zone, so a record goes stale at local midnight.
        // After that, parseBody rejects it and read yields -1.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    public void write(int used) {
        if (app == null) return;
        String date = today();
        String body = buildBody(date, used);
        try {
            // writeDirectFile reports any failure, such as a denied write to shared storage, as
            // false. MediaStore is tried only then.
            if (!writeDirectFile(body)) {
                writeMediaStore(body);
            }
        } catch (Throwable e) {
            CrashHandler.log("ERROR", "QuotaMirror", "写镜像失败: " + e.getMessage());
        }
    }

    public int read() {
        if (app == null) return -1;
        try {
            // A stale, tampered or missing direct file gives -1 here. So the MediaStore copy is
            // still consulted.
            int used = readDirectFile();
            if (used >= 0) return used;
        } catch (Throwable ignore) {
        }
        try {
            return readMediaStore();
        } catch (Throwable ignore) {
        }
        return -1;
    }

    // ---- body building & parsing -------------------------------------------

    private static String buildBody(String date, int used) {
        // The hash is an int and may be negative. It is written as a signed decimal, which
        // Integer.parseInt reads back unchanged.
        return "{\"date\":\"" + date + "\",\"used\":" + used + ",\"sig\":" + sig(date, used) + "}";
    }

    // FNV-1a hash over date, count and salt
    private static int sig(String date, int used) {
        String s = date + "|" + used + "|" + SALT;
        // The arithmetic wraps modulo 2^32 on int overflow. The same input string always gives the
        // same hash.
        int h = 0x811C9DC5;
        for (int i = 0; i < s.length(); i++) {
            h = (h ^ s.charAt(i)) * 0x01000193;
        }
        return h;
    }

    private static int parseBody(String s) {
        if (s == null) return -1;
        try {
            // Each value runs from the first colon after its key up to the end character. For
            // "used":3,"sig":-12} this gives "3" and "-12".
            String date = extract(s, "\"date\"", ',');
            String usedStr = extract(s, "\"used\"", ',');
            String sigStr = extract(s, "\"sig\"", '}');
            if (date == null || usedStr == null || sigStr == null) return -1;
            // Comparing against today makes any earlier day's record count as absent.
            if (!date.equals(today())) return -1;
            int used = Integer.parseInt(usedStr.trim());
            int expectedSig = sig(date, used);
            int fileSig = Integer.parseInt(sigStr.trim());
            // A count edited by hand without recomputing the hash fails here. The hash covers
            // date, count and salt together.
            if (expectedSig != fileSig) return -1;
            // The range check runs after the hash check. A correctly signed count outside 0..40 is
            // still rejected.
            if (used < 0 || used > 40) return -1;
            return used;
        } catch (Exception ignore) {
            return -1;
        }
    }

    private static String extract(String s, String key, char end) {
        int k = s.indexOf(key);
        if (k < 0) return null;
        int colon = s.indexOf(':', k);
        if (colon < 0) return null;
        int start = colon + 1;
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == end) break;
            sb.append(c);
        }
        // Removing quotes lets the string value of "date" come out bare. Numbers are unaffected.
        return sb.toString().replace("\"", "").trim();
    }

    // ---- direct file --------------------------------------------------------

    private File mirrorFile() {
        File dir = new File(
                android.os.Environment.getExternalStoragePublicDirectory(
                        android.os.Environment.DIRECTORY_DOWNLOADS), DIR_NAME);
        return new File(dir, FILE_NAME);
    }

    private boolean writeDirectFile(String body) {
        try {
            File f = mirrorFile();
            File dir = f.getParentFile();
            if (dir == null) return false;
            // The hidden folder is created on first use. If it cannot be created, the caller falls
            // back to MediaStore.
            if (!dir.exists() && !dir.mkdirs()) return false;
            // Opening without append truncates any previous record, so the file holds only the
            // latest body.
            FileOutputStream fos = new FileOutputStream(f);
            try {
                fos.write(body.getBytes("UTF-8"));
                fos.flush();
            } finally {
                fos.close();
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    private int readDirectFile() {
        try {
            File f = mirrorFile();
            if (!f.exists()) return -1;
            FileInputStream fis = new FileInputStream(f);
            try {
                return parseBody(readAll(fis));
            } finally {
                fis.close();
            }
        } catch (Throwable t) {
            return -1;
        }
    }

    // ---- MediaStore (API 29+) ----------------------------------------------

    private void writeMediaStore(String body) {
        // The Downloads collection used here needs API 29. On older devices a failed direct write
        // leaves nothing stored.
        if (Build.VERSION.SDK_INT < 29) return;
        try {
            Uri collection = MediaStore.Downloads.getContentUri("external_primary");
            // Existing rows with the same display name are removed first. Without this, each write
            // would add another row and read could pick an old one.
            deleteMediaStoreRows(collection);
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Downloads.DISPLAY_NAME, FILE_NAME);
            cv.put(MediaStore.Downloads.MIME_TYPE, "application/octet-stream");
            cv.put(MediaStore.Downloads.RELATIVE_PATH,
                    android.os.Environment.DIRECTORY_DOWNLOADS + "/" + DIR_NAME + "/");
            Uri target = app.getContentResolver().insert(collection, cv);
            // The resolver can return null instead of throwing, for example when the insert is
            // refused. The write is then dropped silently.
            if (target == null) return;
            OutputStream os = app.getContentResolver().openOutputStream(target);
            if (os == null) return;
            try {
                os.write(body.getBytes("UTF-8"));
                os.flush();
            } finally {
                os.close();
            }
        } catch (Throwable t) {
            CrashHandler.log("ERROR", "QuotaMirror", "MediaStore 写失败: " + t.getMessage());
        }
    }

    private int readMediaStore() {
        if (Build.VERSION.SDK_INT < 29) return -1;
        Cursor cur = null;
        try {
            Uri collection = MediaStore.Downloads.getContentUri("external_primary");
            cur = app.getContentResolver().query(collection,
                    new String[]{MediaStore.Downloads._ID},
                    MediaStore.Downloads.DISPLAY_NAME + "=?",
                    new String[]{FILE_NAME}, null);
            // Only the first matching row is read. This relies on deleteMediaStoreRows keeping at
            // most one row.
            if (cur == null || !cur.moveToFirst()) return -1;
            long id = cur.getLong(0);
            Uri uri = Uri.withAppendedPath(collection, String.valueOf(id));
            InputStream is = app.getContentResolver().openInputStream(uri);
            if (is == null) return -1;
            try {
                return parseBody(readAll(is));
            } finally {
                is.close();
            }
        } catch (Throwable t) {
            return -1;
        } finally {
            try {
                if (cur != null) cur.close();
            } catch (Throwable ignore) {
            }
        }
    }

    private void deleteMediaStoreRows(Uri collection) {
        Cursor cur = null;
        try {
            cur = app.getContentResolver().query(collection,
                    new String[]{MediaStore.Downloads._ID},
                    MediaStore.Downloads.DISPLAY_NAME + "=?",
                    new String[]{FILE_NAME}, null);
            if (cur == null) return;
            // A row that cannot be deleted is skipped, so the rest are still attempted.
            while (cur.moveToNext()) {
                long id = cur.getLong(0);
                try {
                    Uri u = Uri.withAppendedPath(collection, String.valueOf(id));
                    app.getContentResolver().delete(u, null, null);
                } catch (Throwable ignore) {
                }
            }
        } catch (Throwable ignore) {
        } finally {
            try {
                if (cur != null) cur.close();
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * Reads the whole stream into memory and decodes it as UTF-8. It does not close the stream, so
     * callers close it in their finally blocks.
     */
    private static String readAll(InputStream is) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = is.read(buf)) != -1) bos.write(buf, 0, n);
        return new String(bos.toByteArray(), "UTF-8");
    }
}
