package com.ixverix.dibeta;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 已安装应用 APK 中的视频与序列帧提取工具。
 *
 * 扫描对象：
 *   ① 各种容器格式的视频（mp4 / m4v / mov / webm / mkv / 3gp / avi）
 *   ② 疑似动画帧序列（路径含 frame / anim / seq / splash / loading 的 png 或 webp）
 *
 * 实现思路：
 *  - 扫描 APK 中所有 entry，先按扩展名筛选，视频再读魔数复核
 *  - 选中的 entry 可原样解压到输出流或缓存目录
 *
 * 输出：返回 VideoEntry 列表，UI 层负责按类型渲染。
 */
public final class ApkVideoScanner {

    /**
     * Static helpers only, so the class is never instantiated.
     */
    private ApkVideoScanner() {}

    /** 单个 entry 的元信息。 */
    public static class VideoEntry {
        /** APK 内的原始文件路径（如 assets/splash/intro.mp4） */
        public final String entryName;
        /** 解压后的文件名（剥掉目录）：例如 intro.mp4 */
        public final String displayName;
        /** 类型：video = 视频文件 / frame_png = 序列帧 PNG / frame_webp = 序列帧 WEBP */
        public final String kind;
        /** 解压后大小（字节） */
        public final long size;
        /** APK 文件路径（base.apk 或 split） */
        public final String apkPath;
        /** MIME 类型：video/mp4、image/png 等 */
        public final String mime;

        public VideoEntry(String apkPath, String entryName, long size, String mime, String kind) {
            this.apkPath = apkPath;
            this.entryName = entryName;
            this.size = size;
            this.mime = mime;
            this.kind = kind;
            int p = entryName.lastIndexOf('/');
            this.displayName = p >= 0 ? entryName.substring(p + 1) : entryName;
        }

        /** 大小的人类可读描述 */
        public String sizeHuman() {
            long kb = size / 1024;
            if (kb < 1024) return kb + " KB";
            long mb = kb / 1024;
            if (mb < 1024) return mb + " MB";
            return String.format(Locale.US, "%.2f GB", mb / 1024.0);
        }

        /** 类型描述（用于 UI 显示） */
        public String kindHuman() {
            if ("video".equals(kind)) return "视频";
            if ("frame_png".equals(kind)) return "序列帧 PNG";
            if ("frame_webp".equals(kind)) return "序列帧 WebP";
            // Unknown kinds are shown as their raw string.
            return kind;
        }
    }

    /** 进度回调：扫描是耗时操作，需要 UI 反馈。 */
    public interface Progress {
        /**
         * @param current   当前 entry 名（结束时为“完成”）
         * @param scanned   已扫描 entry 总数
         * @param found     已找到的匹配资源数
         */
        void onProgress(String current, int scanned, int found);
    }

    /**
     * 扫描指定已安装应用的所有 ZIP entry，抽取视频和序列帧。
     *
     * 注意：
     *  - 本方法在调用线程同步执行，调用方负责丢到 worker 线程
     *  - Split APK 也一并扫描
     *
     * @param ctx         Context
     * @param packageName 目标包名
     * @param progress    进度回调（可空）
     * @return            识别到的资源列表，按扫描顺序排列
     */
    public static List<VideoEntry> scan(Context ctx, String packageName, Progress progress) throws Exception {
        PackageManager pm = ctx.getPackageManager();
        ApplicationInfo ai;
        try {
            // A missing package is reported as IllegalStateException rather than
            // NameNotFoundException.
            ai = pm.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("设备上未安装该应用：" + packageName);
        }
        // 收集所有 APK 路径：主 APK + split配置 APK
        List<File> apkFiles = new ArrayList<>();
        if (ai.sourceDir != null) apkFiles.add(new File(ai.sourceDir));
        if (ai.splitSourceDirs != null) {
            for (String s : ai.splitSourceDirs) if (s != null) apkFiles.add(new File(s));
        }
        if (apkFiles.isEmpty()) {
            throw new IllegalStateException("无法获取 APK 路径");
        }

        List<VideoEntry> list = new ArrayList<>();
        int scanned = 0;

        for (File apk : apkFiles) {
            // Paths that no longer exist on disk are skipped without error.
            if (!apk.exists()) continue;
            ZipFile zf = new ZipFile(apk);
            try {
                Enumeration<? extends ZipEntry> en = zf.entries();
                while (en.hasMoreElements()) {
                    ZipEntry e = en.nextElement();
                    // scanned counts every entry across all APKs, directories included, so it
                    // keeps rising from one split to the next.
                    scanned++;
                    // This is reached for every entry, so a mid-scan update fires every 50 entries.
                    // The final "完成" call always fires.
                    if (progress != null && (scanned % 50) == 0) {
                        progress.onProgress(e.getName(), scanned, list.size());
                    }
                    if (e.isDirectory()) continue;
                    String name = e.getName();
                    String lower = name.toLowerCase(Locale.US);

                    String kind = detectByExtension(lower);
                    if (kind == null) continue;

                    // 视频类：扩展名命中后再读魔数复核，避免误判
                    if ("video".equals(kind)) {
                        String mime = sniffMime(zf, e);
                        if (mime == null) continue;
                        list.add(new VideoEntry(apk.getAbsolutePath(), name, e.getSize(), mime, "video"));
                    } else {
                        // 序列帧 PNG/WEBP：按扩展名确定 MIME
                        String mime = lower.endsWith(".webp") ? "image/webp" : "image/png";
                        list.add(new VideoEntry(apk.getAbsolutePath(), name, e.getSize(), mime, kind));
                    }

                }
            } finally {
                try { zf.close(); } catch (IOException ignore) {}
            }
        }

        if (progress != null) {
            progress.onProgress("完成", scanned, list.size());
        }
        return list;
    }

    /** 通过扩展名定位候选 entry：不必读魔数就能圈一轮 list，可以大幅减少后续 I/O */
    private static String detectByExtension(String lowerName) {
        // The video check comes first, so a video whose path contains "anim" or "frame" is still
        // classed as video.
        if (lowerName.endsWith(".mp4") || lowerName.endsWith(".m4v") || lowerName.endsWith(".mov")
                || lowerName.endsWith(".webm") || lowerName.endsWith(".mkv")
                || lowerName.endsWith(".3gp") || lowerName.endsWith(".avi")) {
            return "video";
        }
        // 序列帧：路径里带 frame / anim / seq / splash / loading 关键字 + png 或 webp 后缀
        boolean looksSeq = lowerName.contains("frame") || lowerName.contains("anim")
                || lowerName.contains("seq") || lowerName.contains("splash")
                || lowerName.contains("loading");
        if (lowerName.endsWith(".png") && looksSeq) return "frame_png";
        if (lowerName.endsWith(".webp") && looksSeq) return "frame_webp";
        return null;
    }

    /** 读取头部魔数，识别容器格式，返回 MIME（识别不了返回 null） */
    private static String sniffMime(ZipFile zf, ZipEntry e) {
        byte[] head = new byte[16];
        InputStream in = null;
        try {
            in = zf.getInputStream(e);
            int n = readFully(head, in);
            // At least 12 bytes are needed because the AVI and ftyp checks read up to index 11.
            // Shorter entries are rejected.
            if (n < 12) return null;
            // ISO BMFF (mp4 / mov / 3gp / m4v): 偏移 4 起有 ftyp
            if (head[4] == 'f' && head[5] == 't' && head[6] == 'y' && head[7] == 'p') {
                String brand = new String(head, 8, 4, StandardCharsets.ISO_8859_1);
                // The QuickTime brand is "qt" padded with two spaces to four bytes.
                if ("qt  ".equals(brand)) return "video/quicktime";
                if (brand.startsWith("3gp")) return "video/3gpp";
                // ISO BMFF 默认按 mp4 处理
                return "video/mp4";
            }
            // Matroska (mkv/webm): 开头 EBML 1a 45 df a3
            if ((head[0] & 0xFF) == 0x1A && (head[1] & 0xFF) == 0x45
                    && (head[2] & 0xFF) == 0xDF && (head[3] & 0xFF) == 0xA3) {
                // WebM and Matroska share the same header, so only the file name tells them apart.
                return e.getName().toLowerCase(Locale.US).endsWith(".webm") ? "video/webm" : "video/x-matroska";
            }
            // AVI: RIFF....AVI (bytes 0-3 RIFF, bytes 8-11 AVI )
            if (head[0] == 'R' && head[1] == 'I' && head[2] == 'F' && head[3] == 'F'
                    && head[8] == 'A' && head[9] == 'V' && head[10] == 'I' && head[11] == ' ') {
                return "video/x-msvideo";
            }
        } catch (IOException ignored) {
        } finally {
            if (in != null) try { in.close(); } catch (IOException ignore) {}
        }
        // I/O errors and unrecognised headers both return null, and scan then drops the entry even
        // though its extension matched.
        return null;
    }

    /** 阻塞读满 buf */
    private static int readFully(byte[] buf, InputStream in) throws IOException {
        // Loops because a single read may return fewer bytes than asked. The result is less than
        // buf.length only at end of stream.
        int total = 0;
        while (total < buf.length) {
            int r = in.read(buf, total, buf.length - total);
            if (r < 0) break;
            total += r;
        }
        return total;
    }

    /**
     * 把指定 entry 的原始字节写入输出流（不关闭输出流）。
     */
    public static void extractTo(VideoEntry entry, OutputStream out) throws IOException {
        // The APK is reopened by its stored path. If the app was updated since scanning, the entry
        // may be gone and an IOException is thrown.
        ZipFile zf = new ZipFile(entry.apkPath);
        try {
            ZipEntry ze = zf.getEntry(entry.entryName);
            if (ze == null) throw new IOException("entry 不存在: " + entry.entryName);
            InputStream in = zf.getInputStream(ze);
            try {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
                out.flush();
            } finally {
                try { in.close(); } catch (IOException ignore) {}
            }
        } finally {
            try { zf.close(); } catch (IOException ignore) {}
        }
    }

    /**
     * 把 entry 写到 cache dir 下的 apk_video_preview 子目录，返回落盘文件。
     */
    public static File extractToCacheDir(Context ctx, VideoEntry entry) throws IOException {
        File dir = new File(ctx.getCacheDir(), "apk_video_preview");
        if (!dir.exists()) dir.mkdirs();
        // Non-ASCII characters become "_", e.g. "开场.mp4" gives "__.mp4". Entries with equal
        // display names from different folders therefore write to the same cache file, and the
        // later one overwrites the earlier.
        String safeName = sanitize(entry.displayName);
        File out = new File(dir, safeName);
        FileOutputStream fos = new FileOutputStream(out);
        try {
            extractTo(entry, fos);
        } finally {
            try { fos.close(); } catch (IOException ignore) {}
        }
        return out;
    }

    private static String sanitize(String s) {
        return s.replaceAll("[^a-zA-Z0-9._-]", "_");
    }
}
