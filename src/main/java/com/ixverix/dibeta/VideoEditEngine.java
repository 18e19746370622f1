/*
 * Builds FFmpeg argument lists for audio edits, trimming and image overlays on media files, and
 * runs them synchronously through FFmpegKit. Each public edit method first checks that the source
 * is an existing file and that the engine is available. It then clamps its numeric inputs, starts
 * from common(), appends inputs, filters and encoder flags, and passes the list to exec, which
 * reports coarse progress and wraps the outcome in a Result. Some methods retry with a second
 * argument list after deleting a partial output. trimAndOverlay chains trim into a temporary file
 * and then overlayImage.
 */
package com.ixverix.dibeta;

import android.content.Context;
import android.os.Environment;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.ReturnCode;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** 视频编辑的 FFmpegKit 封装。所有方法同步执行，调用方务必放到子线程。 */
public final class VideoEditEngine {

    /**
     * Receives progress from exec, which only ever reports 5 before running, 80 after FFmpeg
     * returns and 100 on success; these are fixed steps, not measured progress.
     */
    public interface Progress { void on(int percent, String message); }

    private VideoEditEngine() {}

    public static boolean available() { return MediaEngine.available(); }
    /**
     * Returns an empty string whenever the engine is available, so callers only see a reason when
     * there is something to report.
     */
    public static String unavailableReason() { return available() ? "" : MediaEngine.unavailableReason(); }

    /**
     * Prefers the app-specific external Movies directory and falls back to a Movies folder under
     * internal files when getExternalFilesDir returns null; the mkdirs result is not checked.
     */
    public static File outDir(Context ctx) {
        File base = ctx.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (base == null) base = new File(ctx.getFilesDir(), "Movies");
        if (!base.exists()) base.mkdirs();
        return base;
    }

    /**
     * The stamp has one-second resolution, so two calls with the same prefix in the same second
     * yield the same path, and the -y flag from common() would overwrite the earlier file.
     */
    public static String newOutPath(Context ctx, String prefix) {
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date());
        return new File(outDir(ctx), prefix + "_" + stamp + ".mp4").getAbsolutePath();
    }

    // ---------- 音频处理 ----------
    public static Result removeAudio(String src, String outPath, Progress cb) {
        // The source must be an existing regular file; this check runs before the engine check,
        // and early failures carry an empty command string.
        if (src == null || !new File(src).isFile()) return Result.fail("源视频文件不存在", "");
        if (!available()) return Result.fail("FFmpeg 引擎不可用：" + unavailableReason(), "");
        // 去原声 = 只保留视频流、去掉所有音频流，画面用 libx264 重编码；失败再退 MPEG-4 兜底。
        List<String> a = common();
        // Maps only the first video stream, with no "?", so a source without video fails here and
        // the fallback fails the same way.
        a.add("-i"); a.add(src); a.add("-map"); a.add("0:v:0"); a.add("-an");
        a.add("-c:v"); a.add("libx264"); a.add("-preset"); a.add("veryfast"); a.add("-crf"); a.add("23");
        a.add("-pix_fmt"); a.add("yuv420p");
        a.add("-movflags"); a.add("+faststart"); a.add(outPath);
        Result r = exec(a, "正在去除原声（画面重编码，通用兼容）…", cb);
        if (r.ok) return r;
        // 兜底：MPEG-4 Part2
        try { File bad = new File(outPath); if (bad.exists()) bad.delete(); } catch (Throwable ig) {}
        List<String> b = common();
        b.add("-i"); b.add(src); b.add("-map"); b.add("0:v:0"); b.add("-an");
        // The fallback uses the mpeg4 encoder with a fixed quality scale of 4 instead of x264 and
        // CRF.
        b.add("-c:v"); b.add("mpeg4"); b.add("-q:v"); b.add("4");
        b.add("-pix_fmt"); b.add("yuv420p");
        b.add("-movflags"); b.add("+faststart"); b.add(outPath);
        return exec(b, "正在用通用编码去除原声…", cb);
    }

    /**
     * Keeps only the first audio stream, and the encoder is picked from the output file extension.
     * The retry drops the explicit map and the faststart flag, so FFmpeg chooses the audio stream
     * itself.
     */
    public static Result removeVideoKeepAudio(String src, String outPath, Progress cb) {
        if (src == null || !new File(src).isFile()) return Result.fail("源视频文件不存在", "");
        if (!available()) return Result.fail("FFmpeg 引擎不可用：" + unavailableReason(), "");
        List<String> a = common();
        a.add("-i"); a.add(src); a.add("-vn"); a.add("-map"); a.add("0:a:0?");
        // For example, an output ending in ".wav" adds "-c:a pcm_s16le", while one ending in
        // ".mp4" falls through to libmp3lame at 192k.
        a.addAll(java.util.Arrays.asList(resultAudioCodec(outPath)));
        a.add("-movflags"); a.add("+faststart"); a.add(outPath);
        Result r = exec(a, "正在去掉画面、只保留声音…", cb);
        if (r.ok) return r;
        try { File bad = new File(outPath); if (bad.exists()) bad.delete(); } catch (Throwable ig) {}
        List<String> b = common();
        b.add("-i"); b.add(src); b.add("-vn"); b.addAll(java.util.Arrays.asList(resultAudioCodec(outPath))); b.add(outPath);
        return exec(b, "正在抽取原声…", cb);
    }

    /**
     * Clamps the silence length to 1..600 seconds, so 0 becomes 1 and 900 becomes 600. A position
     * of 0 puts silence before the source audio; any other value appends it after.
     */
    public static Result addSilence(String src, String outPath, int position, int seconds, Progress cb) {
        if (src == null || !new File(src).isFile()) return Result.fail("源文件不存在", "");
        if (!available()) return Result.fail("FFmpeg 引擎不可用：" + unavailableReason(), "");
        int sec = Math.max(1, Math.min(seconds, 600));
        boolean atStart = position == 0;
        List<String> a = common();
        // Input 0 is generated stereo 44.1 kHz silence lasting sec seconds; the source becomes
        // input 1, which the stream specifiers below rely on.
        a.add("-f"); a.add("lavfi"); a.add("-t"); a.add(String.valueOf(sec));
        a.add("-i"); a.add("anullsrc=channel_layout=stereo:sample_rate=44100");
        a.add("-i"); a.add(src);
        if (atStart) {
            a.add("-filter_complex");
            // Concat order decides placement: silence first, then source audio. The source must
            // have an audio stream, since [1:a] is required, while its video is optional.
            a.add("[0:a][1:a]concat=n=2:v=0:a=1[a]");
            a.add("-map"); a.add("1:v?"); a.add("-map"); a.add("[a]");
        } else {
            a.add("-filter_complex");
            // Reversed order puts the source audio first and the silence at the end.
            a.add("[1:a][0:a]concat=n=2:v=0:a=1[a]");
            a.add("-map"); a.add("1:v?"); a.add("-map"); a.add("[a]");
        }
        a.add("-c:v"); a.add("libx264"); a.add("-preset"); a.add("veryfast"); a.add("-crf"); a.add("23");
        a.add("-pix_fmt"); a.add("yuv420p");
        a.add("-c:a"); a.add("aac"); a.add("-b:a"); a.add("128k");
        a.add("-movflags"); a.add("+faststart"); a.add(outPath);
        return exec(a, "正在添加静音片段…", cb);
    }

    public static Result removeSilence(String src, String outPath, int thresholdDb, double minSilenceSec, Progress cb) {
        if (src == null || !new File(src).isFile()) return Result.fail("源文件不存在", "");
        if (!available()) return Result.fail("FFmpeg 引擎不可用：" + unavailableReason(), "");
        // Any threshold above -5 dB, such as 0 or -3, is replaced by -35 dB, while -50 is kept. A
        // non-positive minimum silence becomes 0.5 s and values above 10 are capped. Both
        // durations are printed with two decimals, so 1.234 becomes "1.23".
        int th = thresholdDb > -5 ? -35 : thresholdDb;
        double dur = minSilenceSec <= 0 ? 0.5 : Math.min(minSilenceSec, 10.0);
        // Formatting with a dot-decimal locale keeps the numbers valid inside the filter string,
        // where a comma would split filter options. start_periods=1 trims leading silence and
        // stop_periods=-1 removes silent stretches throughout.
        String af = "silenceremove=start_periods=1:start_duration=" + String.format(Locale.CHINA, "%.2f", dur)
                + ":start_threshold=" + th + "dB:stop_periods=-1:stop_duration=" + String.format(Locale.CHINA, "%.2f", dur)
                + ":stop_threshold=" + th + "dB";
        List<String> a = common();
        a.add("-i"); a.add(src);
        a.add("-af"); a.add(af);
        a.add("-map"); a.add("0:v?"); a.add("-map"); a.add("0:a?");
        a.add("-c:v"); a.add("libx264"); a.add("-preset"); a.add("veryfast"); a.add("-crf"); a.add("23");
        a.add("-pix_fmt"); a.add("yuv420p");
        a.add("-c:a"); a.add("aac"); a.add("-b:a"); a.add("128k");
        a.add("-movflags"); a.add("+faststart"); a.add(outPath);
        return exec(a, "正在消除静音段…", cb);
    }

    public static Result boostAudio(String src, String outPath, double gainFactor, Progress cb) {
        if (src == null || !new File(src).isFile()) return Result.fail("源文件不存在", "");
        if (!available()) return Result.fail("FFmpeg 引擎不可用：" + unavailableReason(), "");
        // Gains below 0.05, including zero and negatives, become 1.0 (unchanged volume), and
        // anything above 20 is capped. For example, 2.5 yields "volume=2.500". The first audio
        // stream is mapped without "?", so a file without audio fails.
        double safe = gainFactor < 0.05 ? 1.0 : Math.min(gainFactor, 20.0);
        List<String> a = common();
        a.add("-i"); a.add(src);
        a.add("-map"); a.add("0:a:0");
        a.add("-af"); a.add("volume=" + String.format(Locale.CHINA, "%.3f", safe));
        a.addAll(java.util.Arrays.asList(resultAudioCodec(outPath)));
        a.add("-movflags"); a.add("+faststart"); a.add(outPath);
        return exec(a, "正在增大音量…", cb);
    }
    public static Result boostVideoAudio(String src, String outPath, double gainFactor, Progress cb) {
        if (src == null || !new File(src).isFile()) return Result.fail("源视频文件不存在", "");
        if (!available()) return Result.fail("FFmpeg 引擎不可用：" + unavailableReason(), "");
        // Uses the same gain clamp as boostAudio; the single volume filter string is shared by
        // both attempts.
        double safe = gainFactor < 0.05 ? 1.0 : Math.min(gainFactor, 20.0);
        String af = "volume=" + String.format(Locale.CHINA, "%.3f", safe);

        // 优先尝试视频流复制，只处理音频；失败时回退重编码视频。
        List<String> copyAudio = common();
        copyAudio.add("-i"); copyAudio.add(src);
        copyAudio.add("-map"); copyAudio.add("0:v:0");
        copyAudio.add("-map"); copyAudio.add("0:a:0?");
        copyAudio.add("-c:v"); copyAudio.add("copy");
        copyAudio.add("-af"); copyAudio.add(af);
        copyAudio.add("-c:a"); copyAudio.add("aac");
        copyAudio.add("-b:a"); copyAudio.add("192k");
        copyAudio.add("-movflags"); copyAudio.add("+faststart");
        copyAudio.add(outPath);
        Result r = exec(copyAudio, "正在增大视频音量…", cb);
        if (r.ok) return r;

        try { File bad = new File(outPath); if (bad.exists()) bad.delete(); } catch (Throwable ig) {}
        List<String> reencode = common();
        reencode.add("-i"); reencode.add(src);
        reencode.add("-map"); reencode.add("0:v:0");
        reencode.add("-map"); reencode.add("0:a:0?");
        reencode.add("-c:v"); reencode.add("libx264");
        reencode.add("-preset"); reencode.add("veryfast");
        reencode.add("-crf"); reencode.add("23");
        reencode.add("-pix_fmt"); reencode.add("yuv420p");
        reencode.add("-af"); reencode.add(af);
        reencode.add("-c:a"); reencode.add("aac");
        reencode.add("-b:a"); reencode.add("192k");
        reencode.add("-movflags"); reencode.add("+faststart");
        reencode.add(outPath);
        return exec(reencode, "正在重编码并增大视频音量…", cb);
    }

    /**
     * Matches the extension case-insensitively. A null path is treated as empty and gets the MP3
     * default, as does any unlisted extension.
     */
    private static String[] resultAudioCodec(String outPath) {
        String p = outPath == null ? "" : outPath.toLowerCase();
        if (p.endsWith(".flac")) return new String[]{"-c:a", "flac"};
        if (p.endsWith(".wav")) return new String[]{"-c:a", "pcm_s16le"};
        if (p.endsWith(".ogg")) return new String[]{"-c:a", "libvorbis", "-b:a", "192k"};
        if (p.endsWith(".opus")) return new String[]{"-c:a", "libopus", "-b:a", "128k"};
        if (p.endsWith(".m4a") || p.endsWith(".aac")) return new String[]{"-c:a", "aac", "-b:a", "192k"};
        return new String[]{"-c:a", "libmp3lame", "-b:a", "192k"};
    }

    // ---------- 剪切 ----------
    public static Result trim(String src, String outPath, long startMs, long endMs, Progress cb) {
        if (src == null || !new File(src).isFile()) return Result.fail("源视频文件不存在", "");
        if (!available()) return Result.fail("FFmpeg 引擎不可用：" + unavailableReason(), "");
        // Negative starts become 0. A non-positive end, or one past the probed duration, becomes
        // the probed duration. If probing fails, srcDur stays 0, a positive end is used as given,
        // and a non-positive end leaves end at 0, which adds no -t so the cut runs to the end of
        // the file.
        long start = Math.max(0, startMs);
        long srcDur = 0;
        try { MediaEngine.MediaInfo mi = MediaEngine.probe(src); if (mi != null) srcDur = mi.durationMs; } catch (Throwable ig) {}
        long end = endMs;
        if (end <= 0 || (srcDur > 0 && end > srcDur)) end = srcDur;
        // For example, start 5000 with end 0 on a 60000 ms source gives duration 55000, emitting
        // "-ss 5.000" and "-t 55.000". A start of 70000 on that source gives an end of 60000,
        // which is not after the start, so it fails here.
        if (end > 0 && end <= start) return Result.fail("结束时间要比开始时间晚，检查一下时间填对了没", "");
        long duration = end > 0 ? end - start : 0;

        List<String> a = common();
        // -ss is placed before -i so it seeks the input, and the -t that follows counts from that
        // seek point.
        a.add("-ss"); a.add(sec(start));
        a.add("-i"); a.add(src);
        if (duration > 0) { a.add("-t"); a.add(sec(duration)); }
        a.add("-c:v"); a.add("libx264"); a.add("-preset"); a.add("veryfast"); a.add("-crf"); a.add("23");
        a.add("-pix_fmt"); a.add("yuv420p");
        a.add("-c:a"); a.add("aac"); a.add("-b:a"); a.add("128k");
        a.add("-movflags"); a.add("+faststart"); a.add(outPath);
        return exec(a, "正在剪切视频…", cb);
    }

    // ---------- 放图片（把选中的图片叠到视频上）----------
    public static final String[] POSITION_NAMES = {"左上角", "右上角", "左下角", "右下角", "正中间"};
    public static final String[] SIZE_NAMES = {"小图", "中图", "大图"};
    /**
     * Target overlay widths in pixels by size level; scale with height -1 keeps the image's aspect
     * ratio.
     */
    private static final int[] SIZE_PX = {160, 320, 560};

    public static Result overlayImage(String videoPath, String imagePath, String outPath, int position, int sizeLevel, Progress cb) {
        if (videoPath == null || !new File(videoPath).isFile()) return Result.fail("源视频文件不存在", "");
        if (imagePath == null || !new File(imagePath).isFile()) return Result.fail("先选一张图片再导出", "");
        if (!available()) return Result.fail("FFmpeg 引擎不可用：" + unavailableReason(), "");
        // Out-of-range indices silently fall back to top-left and the smallest size.
        if (position < 0 || position >= POSITION_NAMES.length) position = 0;
        if (sizeLevel < 0 || sizeLevel >= SIZE_PX.length) sizeLevel = 0;
        int px = SIZE_PX[sizeLevel];
        String pos;
        // W and H are the video size, w and h the scaled image, with a 12 px margin. For a
        // 1280x720 video and a 320x180 image at bottom-right, x is 948 and y is 528.
        switch (position) {
            case 1: pos = "W-w-12:12"; break;
            case 2: pos = "12:H-h-12"; break;
            case 3: pos = "W-w-12:H-h-12"; break;
            case 4: pos = "(W-w)/2:(H-h)/2"; break;
            default: pos = "12:12"; break;
        }
        // Because the image input loops forever, shortest=1 ends the overlay when the video ends.
        // The final format converts the result to yuv420p.
        String filter = "[1:v]scale=" + px + ":-1[wm];[0:v][wm]overlay=" + pos + ":format=auto:shortest=1,format=yuv420p[v]";
        List<String> a = common();
        a.add("-i"); a.add(videoPath);
        // -loop 1 must come before the -i it applies to, turning the still image into an endless
        // frame stream.
        a.add("-loop"); a.add("1");
        a.add("-i"); a.add(imagePath);
        a.add("-filter_complex"); a.add(filter);
        a.add("-map"); a.add("[v]");
        a.add("-map"); a.add("0:a?");
        a.add("-c:v"); a.add("libx264"); a.add("-preset"); a.add("veryfast"); a.add("-crf"); a.add("23");
        a.add("-c:a"); a.add("aac"); a.add("-b:a"); a.add("128k");
        a.add("-movflags"); a.add("+faststart"); a.add(outPath);
        return exec(a, "正在把图片放进视频…", cb);
    }


    public static Result overlayImageTimed(String videoPath, String imagePath, String outPath, long startMs, long durationMs, int position, int sizeLevel, Progress cb) {
        if (videoPath == null || !new File(videoPath).isFile()) return Result.fail("源视频文件不存在", "");
        if (imagePath == null || !new File(imagePath).isFile()) return Result.fail("先选一张图片再导出", "");
        if (!available()) return Result.fail("FFmpeg 引擎不可用：" + unavailableReason(), "");
        if (position < 0 || position >= POSITION_NAMES.length) position = 0;
        if (sizeLevel < 0 || sizeLevel >= SIZE_PX.length) sizeLevel = 0;
        int px = SIZE_PX[sizeLevel];
        String pos;
        switch (position) {
            case 1: pos = "W-w-12:12"; break;
            case 2: pos = "12:H-h-12"; break;
            case 3: pos = "W-w-12:H-h-12"; break;
            case 4: pos = "(W-w)/2:(H-h)/2"; break;
            default: pos = "12:12"; break;
        }
        // The image is shown for at least 100 ms. For example, startMs 2500 with durationMs 4000
        // gives between(t,2.500,6.500). The single quotes keep the expression's commas from being
        // read as filtergraph separators.
        double start = Math.max(0, startMs) / 1000.0;
        double end = start + Math.max(100, durationMs) / 1000.0;
        String enable = "enable='between(t," + String.format(Locale.CHINA, "%.3f", start) + "," + String.format(Locale.CHINA, "%.3f", end) + ")'";
        String filter = "[1:v]scale=" + px + ":-1[wm];[0:v][wm]overlay=" + pos + ":format=auto:shortest=1:" + enable + ",format=yuv420p[v]";
        List<String> a = common();
        a.add("-i"); a.add(videoPath);
        a.add("-loop"); a.add("1");
        a.add("-i"); a.add(imagePath);
        a.add("-filter_complex"); a.add(filter);
        a.add("-map"); a.add("[v]");
        a.add("-map"); a.add("0:a?");
        a.add("-c:v"); a.add("libx264"); a.add("-preset"); a.add("veryfast"); a.add("-crf"); a.add("23");
        a.add("-c:a"); a.add("aac"); a.add("-b:a"); a.add("128k");
        a.add("-movflags"); a.add("+faststart"); a.add(outPath);
        return exec(a, "正在把图片放进视频指定时段…", cb);
    }

    /**
     * Shows the images back to back from startMs, with durations matched to images by index. Image
     * i is FFmpeg input i+1, because input 0 is the video.
     */
    public static Result overlayImagesTimed(String videoPath, java.util.List<String> imagePaths, long[] durations, String outPath, long startMs, int position, int sizeLevel, Progress cb) {
        if (videoPath == null || !new File(videoPath).isFile()) return Result.fail("源视频文件不存在", "");
        if (imagePaths == null || imagePaths.isEmpty()) return Result.fail("先选择至少一张图片再导出", "");
        if (durations == null || durations.length != imagePaths.size()) return Result.fail("图片时长与图片数量不一致", "");
        if (!available()) return Result.fail("FFmpeg 引擎不可用：" + unavailableReason(), "");
        if (position < 0 || position >= POSITION_NAMES.length) position = 0;
        if (sizeLevel < 0 || sizeLevel >= SIZE_PX.length) sizeLevel = 0;
        int px = SIZE_PX[sizeLevel];
        String pos;
        switch (position) {
            case 1: pos = "W-w-12:12"; break;
            case 2: pos = "12:H-h-12"; break;
            case 3: pos = "W-w-12:H-h-12"; break;
            case 4: pos = "(W-w)/2:(H-h)/2"; break;
            default: pos = "12:12"; break;
        }
        List<String> a = common();
        a.add("-i"); a.add(videoPath);
        for (String img : imagePaths) { a.add("-loop"); a.add("1"); a.add("-i"); a.add(img); }
        StringBuilder filter = new StringBuilder();
        double start = Math.max(0, startMs) / 1000.0;
        // current holds the label of the stream the next image is laid onto: the raw video first,
        // then each previous overlay's output.
        String current = "0:v";
        // 每张图片依次叠加在上一次的结果上，各自只在自己的时段内显示
        for (int i = 0; i < imagePaths.size(); i++) {
            // Each slot starts where the previous one ended. For example, start 1000 with
            // durations 2000 and 50 gives 1.000–3.000, then 3.000–3.100, since 50 is raised to
            // 100.
            double end = start + Math.max(100, durations[i]) / 1000.0;
            String inLabel = String.valueOf(i + 1);
            String wmLabel = "wm" + i;
            // The last overlay is always labelled "ov" so the fixed format step below can find it;
            // with one image, that first chain is already "ov".
            String outLabel = i == imagePaths.size() - 1 ? "ov" : ("o" + i);
            filter.append("[").append(inLabel).append(":v]scale=").append(px).append(":-1[").append(wmLabel).append("];")
                    .append("[").append(current).append("][").append(wmLabel).append("]overlay=")
                    .append(pos)
                    .append(":format=auto:shortest=1:enable='between(t,")
                    .append(String.format(Locale.CHINA, "%.3f", start)).append(",")
                    .append(String.format(Locale.CHINA, "%.3f", end)).append(")')[")
                    .append(outLabel).append("]");
            // Semicolons separate chains but are not added after the last one, because the format
            // step appends its own leading semicolon.
            if (i < imagePaths.size() - 1) filter.append(";");
            current = outLabel;
            start = end;
        }
        filter.append(";[ov]format=yuv420p[v]");
        a.add("-filter_complex"); a.add(filter.toString());
        a.add("-map"); a.add("[v]");
        a.add("-map"); a.add("0:a?");
        a.add("-c:v"); a.add("libx264"); a.add("-preset"); a.add("veryfast"); a.add("-crf"); a.add("23");
        a.add("-c:a"); a.add("aac"); a.add("-b:a"); a.add("128k");
        a.add("-movflags"); a.add("+faststart"); a.add(outPath);
        return exec(a, "正在把 " + imagePaths.size() + " 张图片按时段依次渲染…", cb);
    }

    // ---------- 剪切并放图片（先剪切再把图片叠到视频上）----------
    public static Result trimAndOverlay(String videoPath, String imagePath, String outPath, long startMs, long endMs, int position, int sizeLevel, Progress cb) {
        // Without an image, this is a plain trim straight to outPath. Otherwise it trims into a
        // hidden, millisecond-stamped temporary file beside the source, and that file is then used
        // as the overlay input.
        if (imagePath == null || imagePath.length() == 0) return trim(videoPath, outPath, startMs, endMs, cb);
        File srcF = new File(videoPath);
        File tmp = new File(srcF.getParentFile(), ".ym_video_trim_" + System.currentTimeMillis() + ".mp4");
        Result r1 = trim(videoPath, tmp.getAbsolutePath(), startMs, endMs, new Progress() {
            // Splits progress across the two steps: the trim's 5/80/100 become 2/40/50, and the
            // overlay's become 52/90/100.
            @Override public void on(int percent, String message) { if (cb != null) cb.on(percent / 2, message); }
        });
        // On trim failure, the temporary file is removed and the trim's Result is returned; after
        // the overlay, it is removed whether or not the overlay succeeded.
        if (!r1.ok) { try { if (tmp.exists()) tmp.delete(); } catch (Throwable ig) {} return r1; }
        Result r2 = overlayImage(tmp.getAbsolutePath(), imagePath, outPath, position, sizeLevel, new Progress() {
            @Override public void on(int percent, String message) { if (cb != null) cb.on(50 + percent / 2, message); }
        });
        try { if (tmp.exists()) tmp.delete(); } catch (Throwable ig) {}
        return r2;
    }

    public static String share(Context ctx, String filePath) {
        // Returns a message string instead of sharing when no path is given; otherwise it passes
        // the file and the "video/mp4" type to MusicFileActions.share.
        if (filePath == null || filePath.length() == 0) return "还没有导出成品";
        return MusicFileActions.share(ctx, new File(filePath), "video/mp4");
    }

    // ---------- 工具 ----------
    private static List<String> common() {
        List<String> a = new ArrayList<>();
        a.add("-y");
        a.add("-hide_banner");
        a.add("-loglevel"); a.add("error");
        a.add("-nostdin");
        return a;
    }

    /**
     * Converts milliseconds to seconds with three decimals, so 1500 becomes "1.500".
     */
    private static String sec(long ms) { return String.format(Locale.CHINA, "%.3f", ms / 1000.0); }
    /**
     * The joined string is only recorded in Result.command; execution uses the argument array, so
     * paths containing spaces are not quoted here.
     */
    private static String join(List<String> a) { StringBuilder sb = new StringBuilder(); for (String s : a) { if (sb.length() > 0) sb.append(' '); sb.append(s); } return sb.toString(); }
    private static String nullToEmpty(String s) { return s == null ? "" : s; }

    /**
     * Blocks until FFmpeg finishes. On success, the output path is taken as the last argument,
     * which every builder here sets to outPath.
     */
    private static Result exec(List<String> args, String title, Progress cb) {
        String cmd = join(args);
        if (cb != null) cb.on(5, title);
        try {
            FFmpegSession s = FFmpegKit.executeWithArguments(args.toArray(new String[0]));
            if (cb != null) cb.on(80, "正在收尾…");
            // A null session or return code is treated as failure. The error text prefers the
            // session's fail stack trace and otherwise names the return code.
            ReturnCode rc = s == null ? null : s.getReturnCode();
            if (rc != null && ReturnCode.isSuccess(rc)) {
                String out = args.isEmpty() ? "" : args.get(args.size() - 1);
                if (cb != null) cb.on(100, "导出完成");
                return Result.ok(out, cmd);
            }
            String err = "";
            try { err = nullToEmpty(s == null ? "" : s.getFailStackTrace()); } catch (Throwable ig) {}
            if (err.length() == 0) err = "FFmpeg 返回 " + (rc == null ? "空" : rc.toString());
            return Result.fail("导出没成功：" + trimMsg(err), cmd);
        } catch (Throwable t) {
            String msg = t.getMessage();
            return Result.fail("导出时出错：" + (msg == null ? "引擎异常" : msg), cmd);
        }
    }

    /**
     * Keeps only the tail of long errors, so a 1000-character trace is cut to its last 260
     * characters.
     */
    private static String trimMsg(String s) {
        if (s == null) return "";
        s = s.trim();
        return s.length() > 260 ? s.substring(s.length() - 260) : s;
    }

    /**
     * Immutable outcome. Success carries the output path and an "exported" message; failure has an
     * empty output. command is the joined argument line, or empty when validation failed before
     * any command was built.
     */
    public static final class Result {
        public final boolean ok; public final String message; public final String output; public final String command;
        Result(boolean ok, String message, String output, String command) { this.ok = ok; this.message = message; this.output = output; this.command = command; }
        static Result ok(String output, String command) { return new Result(true, "已导出：" + output, output, command); }
        static Result fail(String message, String command) { return new Result(false, message, "", command); }
    }
}
