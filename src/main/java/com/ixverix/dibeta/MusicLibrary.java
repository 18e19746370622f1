/*
 * Builds a list of playable local audio tracks on a background thread, and offers search and sort
 * helpers over such lists. A full scan first reads audio rows from MediaStore. It then walks
 * several storage roots on disk and appends only files whose canonical path the MediaStore pass
 * did not already produce. A folder scan walks just the given directory. Both kinds share one
 * static scanning flag, so only one scan runs at a time, and both deliver their result through a
 * Callback sorted by file name.
 */
package com.ixverix.dibeta;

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

/**
 * 本地音乐库：MediaStore 查询 → 常见存储目录文件扫描 → 合并去重。
 * 支持按文件夹扫描 / 全盘扫描。
 */
public final class MusicLibrary {

    /**
     * Both methods are called on the scan worker thread, not on the caller's thread. onProgress
     * fires every 40 accepted tracks with the size of the list being filled; onDone fires once
     * with the sorted result.
     */
    public interface Callback {
        void onProgress(int count);
        void onDone(List<MusicTrack> tracks);
    }

    /** 可识别的音频扩展名（含播放列表扩展名） */
    public static final String[] AUDIO_EXT = {
            "mp3", "wav", "flac", "ogg", "oga", "opus", "m4a", "aac", "mp4", "m4b",
            "amr", "awb", "3gp", "mka", "mkv", "wma", "asf", "ape", "wv", "tta",
            "aif", "aiff", "au", "snd", "mp2", "mp1", "mpga", "mid", "midi", "xmf",
            "mxmf", "imy", "rtttl", "rtx", "ota", "spx", "dff", "dsf", "ac3", "eac3",
            "dts", "mlp", "truehd", "alac", "caf", "vox", "gsm", "ra", "ram",
            "m3u", "m3u8", "pls", "wpl", "zpl"
    };

    /**
     * Filled from AUDIO_EXT once at class load. It also holds the playlist extensions, so
     * acceptable() must test PLAYLIST_EXT before this set.
     */
    private static final Set<String> EXT_SET = new HashSet<>();
    static {
        for (String s : AUDIO_EXT) EXT_SET.add(s);
    }
    /** 播放列表本身不喂给播放器 */
    private static final Set<String> PLAYLIST_EXT = new HashSet<>();
    static {
        PLAYLIST_EXT.add("m3u"); PLAYLIST_EXT.add("m3u8"); PLAYLIST_EXT.add("pls");
        PLAYLIST_EXT.add("wpl"); PLAYLIST_EXT.add("zpl");
    }

    /**
     * Caps how many tracks one walk list can collect. MAX_DEPTH caps nesting: the start directory
     * is depth 0, so directories at depths 0 through 12 are listed.
     */
    private static final int MAX_FILES = 12000;
    private static final int MAX_DEPTH = 12;
    /**
     * Volatile so the worker's reset to false is seen by later scan calls on other threads. It is
     * set before the worker starts and cleared just before onDone.
     */
    private static volatile boolean scanning = false;

    public static final int SORT_NAME = 0;
    public static final int SORT_TITLE = 1;
    public static final int SORT_ARTIST = 2;
    public static final int SORT_DURATION = 3;
    public static final int SORT_FOLDER = 4;
    public static final int SORT_SIZE = 5;
    public static final String[] SORT_NAMES = {"按文件名", "按标题", "按艺术家", "按时长", "按文件夹", "按大小"};

    private MusicLibrary() {}

    public static boolean isScanning() { return scanning; }

    /** 全盘（MediaStore + 内置/外部常见目录），段式 MediaStore → 文件扫描，全程容错 */
    public static void scanAll(final Context ctx, final Callback cb) {
        // A call made while another scan is running returns at once, and its callback never fires.
        if (scanning) return;
        scanning = true;
        new Thread(new Runnable() {
            @Override public void run() {
                List<MusicTrack> a = new ArrayList<MusicTrack>();
                // Each stage is guarded separately. If the MediaStore query fails, a stays empty
                // and the disk walk still runs; if the merge throws, a keeps the list it already
                // held.
                try { a = fromMediaStore(ctx, cb); } catch (Throwable t) { /* MediaStore 挂了也继续 */ }
                try { a = mergeFromFilesystem(ctx, a, cb); } catch (Throwable t) { /* 文件兜底挂了继续 */ }
                Collections.sort(a, BY_NAME);
                // Cleared before onDone, so a callback can start a new scan from inside onDone.
                scanning = false;
                if (cb != null) cb.onDone(a);
            }
        }, "ym-music-scan-all").start();
    }

    /** 按文件夹扫描（递归） */
    public static void scanFolder(final Context ctx, final String folder, final Callback cb) {
        if (scanning) return;
        scanning = true;
        new Thread(new Runnable() {
            @Override public void run() {
                ArrayList<MusicTrack> out = new ArrayList<MusicTrack>();
                // A null folder becomes an empty path, which walk() rejects unless it is a
                // directory, giving an empty result.
                try { walk(new File(folder == null ? "" : folder), out, 0, cb); } catch (Throwable t) { }
                Collections.sort(out, BY_NAME);
                scanning = false;
                if (cb != null) cb.onDone(out);
            }
        }, "ym-music-scan-folder").start();
    }

    /** 扫描上次保存的文件夹，并记录曲目数 */
    public static void scanLastFolder(final Context ctx, final Callback cb) {
        // Wraps the caller's callback so the saved track count is written before the caller's
        // onDone runs; progress passes straight through.
        scanFolder(ctx, PlayerPrefs.folder(ctx), new Callback() {
            @Override public void onProgress(int c) { if (cb != null) cb.onProgress(c); }
            @Override public void onDone(List<MusicTrack> ts) {
                // A null list is stored as a count of 0.
                PlayerPrefs.setLastCount(ctx, ts == null ? 0 : ts.size());
                if (cb != null) cb.onDone(ts);
            }
        });
    }

    // ---- 三段式：MediaStore ----
    private static List<MusicTrack> fromMediaStore(Context ctx, Callback cb) {
        List<MusicTrack> out = new ArrayList<MusicTrack>();
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] proj = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.MIME_TYPE
        };
        // Queries every row of the external audio table with no selection or sort order. The
        // cursor is closed in the finally block even if iteration throws.
        Cursor cu = null; try { cu = ctx.getContentResolver().query(uri, proj, null, null, null);
            if (cu != null) {
                // Column indices are resolved once. A missing column gives -1, which col() turns
                // into "" and the duration and size reads turn into 0.
                int iId = cu.getColumnIndex(MediaStore.Audio.Media._ID);
                int iData = cu.getColumnIndex(MediaStore.Audio.Media.DATA);
                int iDisp = cu.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
                int iTitle = cu.getColumnIndex(MediaStore.Audio.Media.TITLE);
                int iArt = cu.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                int iAlb = cu.getColumnIndex(MediaStore.Audio.Media.ALBUM);
                int iDur = cu.getColumnIndex(MediaStore.Audio.Media.DURATION);
                int iSize = cu.getColumnIndex(MediaStore.Audio.Media.SIZE);
                while (cu.moveToNext()) {
                    try {
                        String path = col(cu, iData);
                        String disp = col(cu, iDisp);
                        String mime = "";
                        // The MIME index is looked up again for each row. A missing column or a
                        // null value leaves mime empty, so only the extension decides.
                        int iMime = cu.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE);
                        if (iMime >= 0 && cu.getString(iMime) != null) mime = cu.getString(iMime);
                        if (!acceptable(disp, path, mime)) continue;
                        long mid = iId >= 0 ? cu.getLong(iId) : -1;
                        // The item URI is the table URI with the row id appended, e.g. id 57 gives
                        // the audio table URI followed by /57. Without an id column it stays
                        // empty.
                        String contentUri = mid >= 0 ? uri.buildUpon().appendPath(String.valueOf(mid)).build().toString() : "";
                        MusicTrack t = new MusicTrack(
                                path,
                                contentUri,
                                disp,
                                iDur >= 0 ? cu.getLong(iDur) : 0L,
                                iSize >= 0 ? cu.getLong(iSize) : 0L,
                                col(cu, iTitle),
                                col(cu, iArt),
                                col(cu, iAlb));
                        // The "<unknown>" placeholder for artist and album is blanked, so search
                        // and sort treat it as empty.
                        if ("<unknown>".equalsIgnoreCase(t.artist)) t.artist = "";
                        if ("<unknown>".equalsIgnoreCase(t.album)) t.album = "";
                        out.add(t);
                        // Progress fires at 40, 80, 120 tracks and so on. A row that throws is
                        // skipped by the catch below without ending the loop.
                        if (cb != null && out.size() % 40 == 0) cb.onProgress(out.size());
                    } catch (Throwable inner) { /* 单条坏不影响其它 */ }
                }
            }
        } finally { try { if (cu != null) cu.close(); } catch (Throwable t) { } }
        return out;
    }

    /**
     * Returns "" for a missing column (index below 0) or a null value.
     */
    private static String col(Cursor c, int i) {
        if (i < 0) return "";
        String v = c.getString(i);
        return v == null ? "" : v;
    }

    /** 扫内置存储常见目录，补齐 MediaStore 中没有的曲目 */
    private static List<MusicTrack> mergeFromFilesystem(Context ctx, List<MusicTrack> base, Callback cb) {
        java.util.Set<String> seen = new java.util.HashSet<String>();
        // Paths are canonicalised before being recorded, so one file reached through different
        // paths counts once. Tracks with an empty path are not recorded.
        for (MusicTrack t : base) if (t.path.length() > 0) seen.add(norm(t.path));
        List<File> roots = new ArrayList<File>();
        // The roots can overlap, since the public Download and Music directories sit under the
        // primary storage directory. The same files may therefore be walked more than once; the
        // seen set below drops the repeats.
        try { roots.add(Environment.getExternalStorageDirectory()); } catch (Throwable ignore) { }
        try {
            File[] dirs = ctx.getExternalFilesDirs(null);
            if (dirs != null) {
                for (File d : dirs) if (d != null) {
                    // 从应用专属目录往上爬
                    File up = d;
                    // Climbs at most four levels from each app-specific directory, past the
                    // Android directory to the volume root.
                    if (d.getParentFile() != null) up = ascend(d);
                    roots.add(up);
                }
            }
        } catch (Throwable ignore) { }
        // 显式加 Downloads / Music 两个目录
        try {
            File dl = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (dl != null) roots.add(dl);
        } catch (Throwable ignore) { }
        try {
            File mu = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
            if (mu != null) roots.add(mu);
        } catch (Throwable ignore) { }
        List<MusicTrack> extra = new ArrayList<MusicTrack>();
        // All roots share one extra list. The MAX_FILES cap therefore applies to the total across
        // roots, and progress counts start again from this list's size rather than continuing from
        // the MediaStore count.
        for (File r : roots) { if (r == null) continue; try { walk(r, extra, 0, cb); } catch (Throwable ignore) { } }
        // Appends to base in place, keeping MediaStore entries first. A file is added only if its
        // canonical path is new, and recording it in seen also drops duplicates found under
        // overlapping roots.
        for (MusicTrack t : extra) {
            if (t.path.length() == 0) continue;
            if (seen.contains(norm(t.path))) continue;
            seen.add(norm(t.path));
            base.add(t);
        }
        return base;
    }

    /** 最多往上四层，不越过根目录 */
    private static File ascend(File d) {
        // Stops early at the filesystem root. For example,
        // /storage/emulated/0/Android/data/pkg/files climbs through pkg, data and Android to
        // /storage/emulated/0.
        File cur = d;
        for (int i = 0; i < 4 && cur != null && cur.getParentFile() != null; i++) cur = cur.getParentFile();
        return cur == null ? d : cur;
    }

    /** walk：递归 + 放宽 + 进度；跳过 Android/、缓存、隐藏 */
    private static void walk(File dir, List<MusicTrack> out, int depth, Callback cb) {
        // Returns once past depth 12 or once the shared list is full. The full check is repeated
        // for each entry in the loop, so deep recursion unwinds as soon as the cap is reached.
        if (dir == null || depth > MAX_DEPTH) return;
        if (out.size() >= MAX_FILES) return;
        // Non-directories and hidden directories end the walk here. A null listFiles() result,
        // such as from a denied or unreadable directory, ends it just below.
        if (!dir.isDirectory() || dir.isHidden()) return;
        String nm = dir.getName().toLowerCase(Locale.CHINA);
        // The name test ignores case, so a folder named Android or CACHE is skipped along with
        // everything beneath it.
        if (nm.equals("android") || nm.equals(".thumbnails") || nm.equals("cache") || nm.equals("temp")) return;
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (out.size() >= MAX_FILES) return;
            if (f.isDirectory()) walk(f, out, depth + 1, cb);
            else if (f.isFile()) {
                String full = f.getAbsolutePath();
                String disp = f.getName();
                if (acceptable(disp, full, "")) {
                    try {
                        // Files found on disk carry no content URI, zero duration and empty title,
                        // artist and album. Only path, display name and size are known.
                        out.add(new MusicTrack(full, "", disp, 0, f.length(), "", "", ""));
                        if (cb != null && out.size() % 40 == 0) cb.onProgress(out.size());
                    } catch (Throwable ignore) { }
                }
            }
        }
    }

    /**
     * Empty or playlist extensions are rejected and known audio extensions accepted. Anything else
     * passes only if the MIME type starts with audio/. Disk-walk files pass an empty MIME, so for
     * them only the extension table counts.
     */
    private static boolean acceptable(String disp, String path, String mime) {
        String e = ext(disp, path);
        if (e.length() == 0) return false;
        if (PLAYLIST_EXT.contains(e)) return false;
        if (EXT_SET.contains(e)) return true;
        // ext 不在表里但 mime 是 audio/ 也收（冷门格式）
        return mime != null && mime.toLowerCase(Locale.CHINA).startsWith("audio/");
    }

    /**
     * Takes the extension from the display name, falling back to the path when the name has no dot
     * or ends with one. For example, "Song.MP3" gives "mp3", while name "track." with path
     * "/m/track.flac" gives "flac".
     */
    private static String ext(String disp, String path) {
        String s = disp == null ? "" : disp;
        int i = s.lastIndexOf('.');
        if (i < 0 || i == s.length() - 1) {
            s = path == null ? "" : path;
            i = s.lastIndexOf('.');
        }
        if (i < 0 || i == s.length() - 1) return "";
        String e = s.substring(i + 1).toLowerCase(Locale.CHINA);
        int j = e.length();
        // Cuts at the first character outside a–z and 0–9, so "m4a~1" becomes "m4a".
        for (int k = 0; k < e.length(); k++) { char c = e.charAt(k); if (!((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) { j = k; break; } }
        return e.substring(0, j);
    }

    /**
     * Falls back to the raw path when canonicalisation fails, so dedup then works on exact string
     * matches.
     */
    private static String norm(String p) { try { return new File(p).getCanonicalPath(); } catch (Throwable t) { return p; } }

    /** 搜索过滤 */
    public static List<MusicTrack> filter(List<MusicTrack> all, String q) {
        // Always returns a new list. A null list gives an empty list, and a blank query gives a
        // copy of every track.
        List<MusicTrack> out = new ArrayList<MusicTrack>();
        if (all == null) return out;
        if (q == null || q.trim().length() == 0) { out.addAll(all); return out; }
        // Each field is tested for the trimmed, lowercased query as a substring: title, artist,
        // album, name and folder are lowercased first, and ext is compared as stored.
        String kw = q.trim().toLowerCase(Locale.CHINA);
        for (MusicTrack t : all) {
            if (t.title.toLowerCase(Locale.CHINA).contains(kw)
                || t.artist.toLowerCase(Locale.CHINA).contains(kw)
                || t.album.toLowerCase(Locale.CHINA).contains(kw)
                || t.name.toLowerCase(Locale.CHINA).contains(kw)
                || t.folder.toLowerCase(Locale.CHINA).contains(kw)
                || t.ext.contains(kw)) out.add(t);
        }
        return out;
    }

    /**
     * Sorts the given list in place. SORT_NAME and any unrecognised code order by file name.
     * Artist ties fall back to title and folder ties to name, while duration and size are
     * ascending numeric comparisons.
     */
    public static void sort(List<MusicTrack> all, final int by) {
        Collections.sort(all, new Comparator<MusicTrack>() {
            @Override public int compare(MusicTrack a, MusicTrack b) {
                // An exception while comparing treats the pair as equal instead of aborting the
                // sort.
                try {
                    switch (by) {
                        case SORT_TITLE: return cmp(a.title, b.title);
                        case SORT_ARTIST: { int c = cmp(a.artist, b.artist); return c != 0 ? c : cmp(a.title, b.title); }
                        case SORT_DURATION: return Long.compare(a.durationMs, b.durationMs);
                        case SORT_FOLDER: { int c = cmp(a.folder, b.folder); return c != 0 ? c : cmp(a.name, b.name); }
                        case SORT_SIZE: return Long.compare(a.size, b.size);
                        default: return cmp(a.name, b.name);
                    }
                } catch (Throwable t) { return 0; }
            }
        });
    }
    /**
     * Null strings compare as "" and case is ignored, so "abc" and "ABC" are equal.
     */
    private static int cmp(String a, String b) { return (a == null ? "" : a).compareToIgnoreCase(b == null ? "" : b); }

    /**
     * Ordering applied to every scan result before onDone.
     */
    public static final Comparator<MusicTrack> BY_NAME = new Comparator<MusicTrack>() {
        @Override public int compare(MusicTrack a, MusicTrack b) { return cmp(a.name, b.name); }
    };
}
