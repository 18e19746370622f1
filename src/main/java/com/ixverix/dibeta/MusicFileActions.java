/*
 * Performs file-level actions on a MusicTrack (share, move or copy, rename, delete, details) and
 * reports each outcome as a readable message string instead of throwing. Every file action first
 * goes through realFile, so a track whose path is empty or not an existing regular file is refused
 * with a reason; only sharing can fall back to the track's uri. move copies through copyFile
 * before deleting anything and removes the copy when a later step fails, and both move and rename
 * refuse to overwrite an existing name. pickFolder starts at external storage and opens one
 * AlertDialog per directory level until the user confirms a folder, which is handed to a
 * FolderCallback.
 */
package com.ixverix.dibeta;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * 曲目的本地文件操作：分享 / 移动 / 复制 / 重命名 / 删除 / 详情。
 *
 *   - 没有真实文件路径（只有系统媒体库 uri）的，直接提示原因
 *   - 同名目标不覆盖，失败都先报清楚，不悄悄把文件搞丢
 */
public final class MusicFileActions {

    private MusicFileActions() {}

    // ============================================================
    //  真实文件入口
    // ============================================================

    public static File realFile(String path) {
        // Null or empty paths mean there is no file; directories and missing paths also give null
        // through isFile, and any exception from File is turned into null.
        if (path == null || path.length() == 0) return null;
        try {
            File f = new File(path);
            return f.isFile() ? f : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static File realFile(MusicTrack t) {
        return t == null ? null : realFile(t.path);
    }

    // ============================================================
    //  分享
    // ============================================================

    public static String share(Context ctx, File f, String mime) {
        if (f == null || !f.isFile()) return "文件不存在，分享不了";
        // The file is turned into a content uri under the authority package name plus
        // ".fileprovider" and handed to shareUri, so the receiver gets a readable uri rather than
        // a raw path.
        return shareUri(ctx, FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", f),
                mime, f.getName());
    }

    public static String shareUri(Context ctx, Uri u, String mime, String title) {
        if (u == null) return "没有可分享的地址";
        try {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType(mime == null || mime.length() == 0 ? "*/*" : mime);
            i.putExtra(Intent.EXTRA_STREAM, u);
            // The uri is carried both as EXTRA_STREAM and as clip data, and the read-grant flag
            // lets the chosen app open it.
            i.setClipData(ClipData.newUri(ctx.getContentResolver(), title, u));
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent c = Intent.createChooser(i, "分享 " + title);
            // NEW_TASK is required because ctx may be a non-Activity context such as the
            // application context.
            c.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(c);
            return "已打开分享面板：" + title;
        } catch (Throwable e) {
            // The exception message is shown when present, otherwise a generic reason.
            return "分享没起来：" + (e.getMessage() == null ? "系统不给调起" : e.getMessage());
        }
    }

    /** 曲目分享入口：有真实文件走 FileProvider；只有 uri 走 ACTION_SEND + uri；都没就说不可分享。 */
    public static String share(Context ctx, MusicTrack t) {
        if (t == null) return "没有选中曲目";
        File f = realFile(t);
        if (f != null) return share(ctx, f, mimeOfAudio(t.ext));
        // An empty uri here means the track has neither a real file nor a media uri.
        if (t.uri.length() > 0) {
            return shareUri(ctx, Uri.parse(t.uri), mimeOfAudio(t.ext), t.name);
        }
        return "这首没有可分享的文件";
    }

    /** 按扩展名给出音频 mime，认不出的用 audio/*。 */
    public static String mimeOfAudio(String ext) {
        String e = ext == null ? "" : ext.toLowerCase(Locale.CHINA);
        if (e.equals("mp3")) return "audio/mpeg";
        if (e.equals("wav")) return "audio/wav";
        if (e.equals("flac")) return "audio/flac";
        if (e.equals("ogg") || e.equals("oga") || e.equals("opus")) return "audio/ogg";
        if (e.equals("m4a") || e.equals("aac")) return "audio/mp4";
        return "audio/*";
    }

    public static String mimeOfVideo(String ext) {
        String e = ext == null ? "" : ext.toLowerCase(Locale.CHINA);
        if (e.equals("mp4") || e.equals("m4v")) return "video/mp4";
        if (e.equals("mkv")) return "video/x-matroska";
        if (e.equals("mov")) return "video/quicktime";
        if (e.equals("webm")) return "video/webm";
        if (e.equals("avi")) return "video/x-msvideo";
        if (e.equals("ts")) return "video/mp2t";
        return "video/*";
    }

    // ============================================================
    //  移动 / 复制
    // ============================================================

    /**
     * 移动 / 复制到目标文件夹。返回结果说人话。
     *   - 先复制；移动时复制成功后再删源文件
     *   - 复制失败不删源文件
     *   - 重名：不覆盖，直接报出来
     */
    public static String move(MusicTrack t, File dstDir, boolean removeSrc) {
        File src = realFile(t);
        if (src == null) return "这首只有系统媒体库地址，没有可直接操作的文件路径，移动 / 复制用不了";
        if (dstDir == null) return "没选目标文件夹";
        // Missing folder chains are created; a path that exists as a plain file fails both checks
        // and is reported.
        if (!dstDir.isDirectory() && !dstDir.mkdirs()) return "目标文件夹建不起来：" + dstDir.getAbsolutePath();

        File dst = new File(dstDir, src.getName());
        // If the track already sits in dstDir, dst is the source itself, so this check also stops
        // a file from being copied onto itself.
        if (dst.exists()) return "目标文件夹里已经有同名文件了，没覆盖：" + dst.getName();

        try {
            copyFile(src, dst);
        } catch (IOException e) {
            // 复制半截就删半截
            try { if (dst.exists()) dst.delete(); } catch (Throwable ignored) {}
            return "复制失败：" + e.getMessage();
        }
        if (removeSrc) {
            // When removeSrc is false this block is skipped and both copies remain.
            if (!src.delete()) {
                // 复制到位了但源删不掉：撤掉副本，原文件保持不动
                try { dst.delete(); } catch (Throwable ignored) {}
                return "源文件删不掉，已经撤销，原文件没动";
            }
        }
        return (removeSrc ? "已移动到 " : "已复制到 ") + dstDir.getAbsolutePath();
    }

    /** 重命名：非空、不带斜杠、同名提示；扩展名缺了补上 */
    public static String rename(MusicTrack t, String newName) {
        File src = realFile(t);
        if (src == null) return "这首只有系统媒体库地址，重命名用不了";
        // Null is treated as empty, and surrounding spaces are removed before validation.
        String nn = newName == null ? "" : newName.trim();
        if (nn.length() == 0) return "新名字不能是空的";
        if (nn.indexOf('/') >= 0 || nn.indexOf('\\') >= 0) return "名字里不能带斜杠";

        // 扩展名继承原文件
        String oldName = src.getName();
        int p = oldName.lastIndexOf('.');
        // p > 0 ignores a leading dot, so ".mp3" has no extension; "song.mp3" gives p=4 and ext
        // ".mp3".
        String ext = p > 0 ? oldName.substring(p) : "";
        // The test is case-insensitive: "Tune" becomes "Tune.mp3" while "Tune.MP3" is kept as
        // typed; with no extension, endsWith("") is true and nothing is appended.
        if (!nn.toLowerCase(Locale.CHINA).endsWith(ext.toLowerCase(Locale.CHINA))) {
            nn = nn + ext;
        }
        // The renamed file stays in the same folder as the original.
        File dst = new File(src.getParentFile(), nn);
        if (dst.exists()) return "已经有同名文件了，没覆盖：" + nn;
        try {
            // renameTo reports most failures by returning false rather than throwing, hence the
            // separate message.
            if (src.renameTo(dst)) return "已改名为 " + nn;
            return "重命名没成功，文件可能被系统占用";
        } catch (Throwable e) {
            return "重命名失败：" + e.getMessage();
        }
    }

    /** 删除（须二次确认由调用方把控；本方法只执行）。失败细说原因。 */
    public static String delete(MusicTrack t) {
        File f = realFile(t);
        if (f == null) return "这首只有系统媒体库地址，删除用不了（也不该由应用去删媒体库文件）";
        try {
            // realFile has already confirmed a regular file, so a false here means the file exists
            // but could not be removed.
            if (f.delete()) return "已删除 " + f.getName();
            return "删除没成功，文件可能被系统占用";
        } catch (Throwable e) {
            return "删除失败：" + e.getMessage();
        }
    }

    /**
     * Builds a multi-line summary; the text fields must be non-null, and only empty ones are
     * replaced by placeholders.
     */
    public static String details(MusicTrack t) {
        if (t == null) return "没有选中曲目";
        StringBuilder sb = new StringBuilder();
        sb.append("曲名：").append(t.title).append('\n');
        sb.append("艺术家：").append(t.artist.length()>0?t.artist:"未知").append('\n');
        sb.append("专辑：").append(t.album.length()>0?t.album:"未知").append('\n');
        sb.append("格式：").append(t.ext.toUpperCase(Locale.CHINA)).append('\n');
        sb.append("时长：").append(t.durationText()).append('\n');
        sb.append("大小：").append(t.sizeText().length()>0?t.sizeText():"未知").append('\n');
        sb.append("文件路径：").append(t.path.length()>0? t.path : "（只有系统媒体库地址）").append('\n');
        sb.append("媒体库地址：").append(t.uri.length()>0? t.uri : "（无）");
        return sb.toString();
    }

    // ============================================================
    //  内部：自复制 + 简易文件夹选择器
    // ============================================================

    private static void copyFile(File src, File dst) throws IOException {
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            // Data is streamed in 64 KiB chunks until read signals end of stream.
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            out.flush();
        } finally {
            // Each stream is closed in its own try so a failing close cannot skip the other; close
            // errors are swallowed, so only open, read and write errors reach move.
            try { if (in != null) in.close(); } catch (Throwable ignored) {}
            try { if (out != null) out.close(); } catch (Throwable ignored) {}
        }
    }

    /** 简易"选目标文件夹"回调 */
    public interface FolderCallback { void onFolder(File dir); }

    /**
     * 简易文件夹选择：在对话框里层层点进去，选到要的文件夹按"就用这个"。
     */
    public static void pickFolder(Context ctx, String title, FolderCallback cb) {
        // Browsing always starts at the external storage root.
        File root = Environment.getExternalStorageDirectory();
        showFolderPage(ctx, title, root, cb);
    }

    private static void showFolderPage(final Context ctx, final String title, final File dir,
                                       final FolderCallback cb) {
        // parent is null only at the filesystem root, where the "up" row is left out.
        File parent = dir.getParentFile();
        final List<File> dirs = new ArrayList<File>();
        // Only visible directories are listed; if listing fails, kids is null and the page offers
        // just "use this" and possibly "up".
        File[] kids = dir.listFiles(new FileFilter() {
            @Override public boolean accept(File f) { return f.isDirectory() && !f.isHidden(); }
        });
        if (kids != null) {
            Arrays.sort(kids, new Comparator<File>() {
                @Override public int compare(File a, File b) {
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            for (File k : kids) dirs.add(k);
        }
        final List<String> opts = new ArrayList<String>();
        opts.add("✅ 就用这个文件夹：" + dir.getName());
        if (parent != null) opts.add("⬆ 返回上一级");
        // At most 200 folder rows are shown; with 250 subfolders the page lists 200 and a notice
        // saying 50 more were not listed.
        int show = Math.min(dirs.size(), 200);
        for (int i = 0; i < show; i++) opts.add("📁 " + dirs.get(i).getName());
        if (dirs.size() > show) opts.add("……还有 " + (dirs.size() - show) + " 个文件夹未列出");

        // prefix counts the fixed rows before the first folder row: "use this" and, when there is
        // a parent, "up".
        final int prefix = (parent != null ? 2 : 1);
        new AlertDialog.Builder(ctx)
                .setTitle(title + "\n当前：" + dir.getAbsolutePath())
                .setItems(opts.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        if (w == 0) { cb.onFolder(dir); return; }
                        if (parent != null && w == 1) { showFolderPage(ctx, title, parent, cb); return; }
                        // With a parent, w=2 maps to dirs[0]; the overflow notice maps to idx ==
                        // show and is ignored, so the dialog simply closes.
                        int idx = w - prefix;
                        if (idx >= 0 && idx < show) showFolderPage(ctx, title, dirs.get(idx), cb);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
