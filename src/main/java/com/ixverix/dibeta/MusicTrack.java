/*
 * Holds one local audio file, identified by a filesystem path or a uri, with its display metadata.
 * The constructor turns null text into empty strings, keeps sizes and durations non-negative, and
 * derives the extension, a fallback title and the parent folder. Its other methods build display
 * text and spoken text from these fields.
 */
package com.ixverix.dibeta;

import java.io.File;
import java.util.Locale;

/** One local song. */
public final class MusicTrack {
    public final String path;
    public final String uri;
    public final String name;
    public final String ext;
    public String title;
    public String artist = "";
    public String album = "";
    public String folder = "";
    public long durationMs;
    public long size;

    public MusicTrack(String path, String uri, String name, long durationMs, long size,
                      String title, String artist, String album) {
        this.path = path == null ? "" : path;
        this.uri = uri == null ? "" : uri;
        this.name = name == null ? "" : name;
        this.ext = extOf(this.name, this.path);
        // A blank title is replaced by the file name without its extension, so "a.mp3" is shown as
        // "a".
        this.title = (title == null || title.trim().length() == 0) ? stripExt(this.name) : title.trim();
        this.artist = artist == null ? "" : artist.trim();
        this.album = album == null ? "" : album.trim();
        this.durationMs = Math.max(0, durationMs);
        this.size = Math.max(0, size);
        // File.getParent returns null for a bare name with no directory, which is turned into an
        // empty folder below.
        try { this.folder = new File(this.path).getParent(); } catch (Throwable ignored) { this.folder = ""; }
        if (this.folder == null) this.folder = "";
    }

    public String playable() { return uri.length() > 0 ? uri : path; }

    public boolean exists() {
        // Any non-empty uri counts as existing without checking; only a plain path is tested as a
        // file on disk.
        if (uri.length() > 0) return true;
        try { return new File(path).isFile(); } catch (Throwable ignored) { return false; }
    }

    public String durationText() { return formatTime(durationMs); }

    public static String formatTime(long ms) {
        if (ms <= 0) return "--:--";
        long seconds = ms / 1000;
        long h = seconds / 3600;
        long m = (seconds % 3600) / 60;
        long s = seconds % 60;
        // Example: 3725000 ms is 3725 s, so h=1, m=2, s=5, giving "1:02:05"; 65000 ms has no hours
        // and gives "01:05".
        if (h > 0) return String.format(Locale.CHINA, "%d:%02d:%02d", h, m, s);
        return String.format(Locale.CHINA, "%02d:%02d", m, s);
    }

    public String sizeText() {
        if (size <= 0) return "";
        double mb = size / 1048576.0;
        if (mb >= 1.0) return String.format(Locale.CHINA, "%.1f MB", mb);
        // Sizes under 1 MB show in whole KB with a minimum of 1, so 500 bytes shows as "1 KB"
        // instead of "0 KB".
        long kb = Math.max(1, size / 1024);
        return kb + " KB";
    }

    public String subtitle() {
        StringBuilder sb = new StringBuilder();
        if (artist.length() > 0) sb.append(artist); else sb.append("未知艺术家");
        if (album.length() > 0) sb.append(" · ").append(album);
        sb.append(" · ").append(ext.toUpperCase(Locale.CHINA));
        sb.append(" · ").append(durationText());
        return sb.toString();
    }

    public String spoken(int index, int total) {
        // index is zero-based and is shown one-based, so index 0 of 12 is read as track 1 of 12.
        return "第 " + (index + 1) + " 首，共 " + total + " 首；" + title + "；" + subtitle() + "；位于 " + (folder.length() > 0 ? folder : "本机");
    }

    private static String extOf(String name, String path) {
        String source = name;
        int dot = source.lastIndexOf('.');
        // Falls back to the path when the name has no dot or ends in one.
        if (dot < 0 || dot == source.length() - 1) {
            source = path == null ? "" : path;
            dot = source.lastIndexOf('.');
        }
        if (dot < 0 || dot == source.length() - 1) return "";
        String raw = source.substring(dot + 1).toLowerCase(Locale.CHINA);
        int end = raw.length();
        // Keeps only the leading run of lowercase letters and digits, so "song.MP3?x=1" yields
        // "mp3".
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) { end = i; break; }
        }
        return raw.substring(0, end);
    }

    private static String stripExt(String name) {
        int dot = name.lastIndexOf('.');
        // dot > 0 leaves a name that only starts with a dot, such as ".hidden", unchanged.
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
