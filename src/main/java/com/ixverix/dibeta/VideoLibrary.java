/*
 * Builds a list of local videos from two sources on one background thread: the MediaStore video
 * table, then a walk of the external storage root and its common media folders. Both passes append
 * to one output list and share a set of keys: lowercased file paths, or content URIs for index
 * rows that have no path. A file the index already reported is therefore not added again by the
 * folder walk. A static flag lets only one scan run at a time. The finished list is sorted by
 * title before it is returned, and the class also offers keyword filtering and several sort
 * orders.
 */
package com.ixverix.dibeta;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 本地视频库：扫描 MediaStore.Video 与文件系统常见视频目录。
 *
 * 后台线程扫描, 不阻塞 UI。
 */
public final class VideoLibrary {

    /** 视频扩展名集合。 */
    public static final String[] VIDEO_EXT = {
            "mp4", "m4v", "mkv", "mov", "webm", "avi", "ts", "3gp", "3g2", "flv",
            "wmv", "mpg", "mpeg", "m2v", "vob", "rmvb", "rm", "asf", "mts", "m2ts",
            "divx", "f4v", "ogv", "gif"
    };
    /**
     * Lowercase extension lookup used by isVideo, filled once from VIDEO_EXT by the static block
     * below.
     */
    private static final Set<String> EXT_SET = new HashSet<String>();

    static {
        for (int i = 0; i < VIDEO_EXT.length; i++) EXT_SET.add(VIDEO_EXT[i]);
    }

    /**
     * True from the successful compareAndSet in scanAll until the worker thread finishes both
     * passes; isScanning only reads it.
     */
    private static final AtomicBoolean SCANNING = new AtomicBoolean(false);

    private VideoLibrary() {}

    public static boolean isScanning() {
        return SCANNING.get();
    }

    /** 返回是否为视频：mime 以 video/ 开头，或名称（为空时用后备路径）的扩展名被认作视频。 */
    public static boolean isVideo(String name, String pathFallback, String extraMime) {
        if (extraMime != null && extraMime.startsWith("video/")) return true;
        // An empty or null name falls back to the path, and to "" if both are missing, which has
        // no dot and so yields false.
        String n = (name == null || name.length() <= 0) ? (pathFallback == null ? "" : pathFallback) : name;
        int idx = n.lastIndexOf('.');
        if (idx < 0) return false;
        // The extension is cut at its first character that is not a lowercase letter or digit,
        // e.g. "clip.MP4?x=1" gives "mp4?x=1", then "mp4", which matches; "file." gives "", which
        // never matches.
        String ext = n.substring(idx + 1).toLowerCase(Locale.CHINA);
        int end = ext.length();
        for (int i = 0; i < ext.length(); i++) {
            char c = ext.charAt(i);
            if ((c < 'a' || c > 'z') && (c < '0' || c > '9')) { end = i; break; }
        }
        return EXT_SET.contains(ext.substring(0, end));
    }

    /** 全量扫描回调 */
    public interface Callback {
        void onProgress(int found);
        void onDone(List<VideoTrack> list);
    }

    /**
     * 异步扫描：MediaStore + 文件系统。
     */
    public static void scanAll(Context ctx, final Callback cb) {
        // A call made while a scan is running does not wait: it gets an empty list from onDone at
        // once, on the caller's thread.
        if (!SCANNING.compareAndSet(false, true)) {
            if (cb != null) cb.onDone(new ArrayList<VideoTrack>());
            return;
        }
        // The worker thread keeps only the application context, not the context passed in.
        final Context app = ctx.getApplicationContext();
        new Thread(new Runnable() {
            public void run() {
                ArrayList<VideoTrack> out = new ArrayList<VideoTrack>();
                HashSet<String> dedup = new HashSet<String>();
                // Any failure in one pass is swallowed, so whatever the earlier passes found is
                // still sorted and delivered.
                try { scanMediaStore(app, out, dedup, cb); } catch (Throwable t) {}
                try { scanFileSystem(app, out, dedup, cb); } catch (Throwable t) {}
                try { sort(out, 0); } catch (Throwable t) {}
                // The flag is cleared before onDone, so the callback can start a new scan. onDone
                // and onProgress run on the scan thread, not the main thread.
                SCANNING.set(false);
                if (cb != null) cb.onDone(out);
            }
        }, "ym-video-scan").start();
    }

    private static void scanMediaStore(Context ctx, final List<VideoTrack> out, Set<String> dedup, Callback cb) {
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String[] proj = new String[]{
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.WIDTH,
                MediaStore.Video.Media.HEIGHT
        };
        Cursor c = null;
        try {
            // All video rows are queried, with no filter and no sort order.
            c = ctx.getContentResolver().query(uri, proj, null, null, null);
            if (c == null) return;
            // getColumnIndex returns -1 for a missing column, and each field then keeps its
            // default of "" or 0.
            int iId = c.getColumnIndex(MediaStore.Video.Media._ID);
            int iData = c.getColumnIndex(MediaStore.Video.Media.DATA);
            int iName = c.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
            int iDur = c.getColumnIndex(MediaStore.Video.Media.DURATION);
            int iSize = c.getColumnIndex(MediaStore.Video.Media.SIZE);
            int iW = c.getColumnIndex(MediaStore.Video.Media.WIDTH);
            int iH = c.getColumnIndex(MediaStore.Video.Media.HEIGHT);
            while (c.moveToNext()) {
                String path = iData >= 0 ? nullToEmpty(c.getString(iData)) : "";
                String dispName = iName >= 0 ? nullToEmpty(c.getString(iName)) : "";
                long dur = iDur >= 0 ? c.getLong(iDur) : 0L;
                long size = iSize >= 0 ? c.getLong(iSize) : 0L;
                int w = iW >= 0 ? c.getInt(iW) : 0;
                int h = iH >= 0 ? c.getInt(iH) : 0;
                long id = iId >= 0 ? c.getLong(iId) : 0L;
                String uriStr = "";
                if (iId >= 0) {
                    uriStr = ContentUris.withAppendedId(uri, id).toString();
                }
                // Rows are keyed by lowercased path when one exists, else by content URI; a row
                // with neither is dropped.
                String key = path.length() > 0 ? path.toLowerCase(Locale.CHINA) : uriStr;
                if (key.length() == 0) continue;
                if (dedup.contains(key)) continue;
                // The MIME type is not checked here, so only the display name (or, if it is empty,
                // the path) decides. A rejected row is not added to dedup.
                if (!isVideo(dispName, path, null)) {
                    // 文件名扩展名不认识的跳过
                    continue;
                }
                dedup.add(key);
                out.add(new VideoTrack(path, uriStr, dispName, dur, size, w, h));
                // The count passed to onProgress is the whole list size, so it includes entries
                // from any earlier pass. It fires at every multiple of 20.
                if (cb != null && out.size() % 20 == 0) cb.onProgress(out.size());
            }
        } finally {
            if (c != null) try { c.close(); } catch (Throwable ig) {}
        }
    }

    private static void scanFileSystem(Context ctx, List<VideoTrack> out, Set<String> dedup, Callback cb) {
        // The root is walked as well as the named subfolders, so those folders are visited twice.
        // The shared dedup set keeps the second visit from adding duplicates.
        File ext = Environment.getExternalStorageDirectory();
        List<File> roots = new ArrayList<File>();
        roots.add(ext);
        String[] sub = {"Download", "Movies", "DCIM", "Pictures", "Video", "Videos", "Documents"};
        for (String s : sub) {
            File f = new File(ext, s);
            if (f.isDirectory()) roots.add(f);
        }
        for (File r : roots) {
            walk(r, 0, out, dedup, cb);
        }
    }

    private static void walk(File dir, int depth, List<VideoTrack> out, Set<String> dedup, Callback cb) {
        if (dir == null || !dir.isDirectory()) return;
        // The limits are checked once per directory, so a single large directory can push the list
        // past 8000 entries.
        if (depth > 8) return;
        if (out.size() > 8000) return;
        File[] kids = dir.listFiles();
        if (kids == null) return;
        // The name checks run on the directory being entered, at any depth, and the root itself is
        // included.
        String dirName = dir.getName().toLowerCase(Locale.CHINA);
        // 跳过隐藏目录和系统/缓存目录
        if (dirName.startsWith(".")) return;
        if (dirName.equals("android")) return;
        if (dirName.equals("cache")) return;
        if (dirName.equals("temp")) return;
        if (dirName.equals("thumbs")) return;
        for (File k : kids) {
            if (k.isDirectory()) {
                walk(k, depth + 1, out, dedup, cb);
                continue;
            }
            if (!k.isFile()) continue;
            // The same lowercased-path form as the MediaStore key is used, so a file the index
            // returned under an identical path is skipped.
            String key = k.getAbsolutePath().toLowerCase(Locale.CHINA);
            if (dedup.contains(key)) continue;
            if (!isVideo(k.getName(), key, null)) continue;
            // Files under 1 KiB are skipped and not recorded in dedup.
            if (k.length() < 1024L) continue;
            dedup.add(key);
            // The file system gives no duration or frame size here, so those fields are 0.
            out.add(new VideoTrack(k.getAbsolutePath(), "", k.getName(), 0L, k.length(), 0, 0));
            if (cb != null && out.size() % 20 == 0) cb.onProgress(out.size());
        }
    }

    /** 按关键词过滤（标题、文件名、扩展名和目录） */
    public static List<VideoTrack> filter(List<VideoTrack> in, String keyword) {
        ArrayList<VideoTrack> out = new ArrayList<VideoTrack>();
        // A null or blank keyword matches every entry, so the result is a full copy of the input.
        String q = keyword == null ? "" : keyword.trim().toLowerCase(Locale.CHINA);
        for (VideoTrack v : in) {
            if (q.length() == 0) {
                out.add(v);
                continue;
            }
            if (v.title.toLowerCase(Locale.CHINA).contains(q)) { out.add(v); continue; }
            if (v.name.toLowerCase(Locale.CHINA).contains(q)) { out.add(v); continue; }
            // Unlike the other fields, ext is matched as stored, without lowercasing.
            if (v.ext.contains(q)) { out.add(v); continue; }
            if (v.folder.toLowerCase(Locale.CHINA).contains(q)) { out.add(v); continue; }
        }
        return out;
    }

    /**
     * Sorts in place. Mode 0 sorts by title (A-Z); 1 by duration, 2 by size, 3 by modification
     * time and 4 by pixel area, each longest or largest first; 5 by folder, then title. Any other
     * mode falls back to title.
     */
    public static void sort(List<VideoTrack> list, final int mode) {
        Collections.sort(list, new Comparator<VideoTrack>() {
            public int compare(VideoTrack a, VideoTrack b) {
                switch (mode) {
                    case 0:
                        return a.title.compareToIgnoreCase(b.title);
                    case 1:
                        return Long.compare(b.durationMs, a.durationMs);
                    case 2:
                        return Long.compare(b.size, a.size);
                    case 3:
                        // Each comparison reads the file's timestamp from disk. Entries without a
                        // readable file get 0 and sort last.
                        return Long.compare(lastModified(b), lastModified(a));
                    case 4:
                        // The product is computed in long, so a large frame size cannot overflow
                        // int. For example, 1920×1080 gives 2073600.
                        return Long.compare((long) b.width * b.height, (long) a.width * a.height);
                    case 5: {
                        int c = a.folder.compareToIgnoreCase(b.folder);
                        if (c != 0) return c;
                        return a.title.compareToIgnoreCase(b.title);
                    }
                    default:
                        return a.title.compareToIgnoreCase(b.title);
                }
            }
        });
    }

    /**
     * Returns 0 when the file is missing or cannot be read, or when a call to lastModified throws.
     */
    private static long lastModified(VideoTrack v) {
        try {
            return new File(v.path).lastModified();
        } catch (Throwable ig) {
            return 0L;
        }
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}
