package com.ixverix.dibeta;

import java.io.File;
import java.util.Locale;

/** 一个本地视频（VideoLibrary 的扫描结果）。 */
public final class VideoTrack {
    public final String path;
    public final String uri;
    public final String name;
    /** 小写扩展名，取自文件名，文件名没有时取自路径。 */
    public final String ext;
    /** 去掉扩展名的文件名。 */
    public final String title;
    /** 所在目录（无路径时为 ""）。 */
    public final String folder;
    public final long durationMs;
    public final long size;
    public final int width;
    public final int height;

    /** Null strings become empty strings; negative numbers become 0. */
    public VideoTrack(String path, String uri, String name, long durationMs, long size, int width, int height) {
        this.path = path == null ? "" : path;
        this.uri = uri == null ? "" : uri;
        String n = name == null ? "" : name;
        // A MediaStore row without a display name is shown by its file name.
        if (n.length() == 0 && this.path.length() > 0) n = new File(this.path).getName();
        this.name = n;
        this.ext = extOf(this.name, this.path);
        this.title = stripExt(this.name);
        String dir = this.path.length() > 0 ? new File(this.path).getParent() : null;
        this.folder = dir == null ? "" : dir;
        this.durationMs = Math.max(0, durationMs);
        this.size = Math.max(0, size);
        this.width = Math.max(0, width);
        this.height = Math.max(0, height);
    }

    private static String extOf(String name, String path) {
        String source = name;
        int dot = source.lastIndexOf('.');
        if (dot < 0 || dot == source.length() - 1) {
            source = path;
            dot = source.lastIndexOf('.');
        }
        if (dot < 0 || dot == source.length() - 1 || source.indexOf('/', dot) >= 0) return "";
        String raw = source.substring(dot + 1).toLowerCase(Locale.CHINA);
        int end = raw.length();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) { end = i; break; }
        }
        return raw.substring(0, end);
    }

    private static String stripExt(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
