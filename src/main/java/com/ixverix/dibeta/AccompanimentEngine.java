package com.ixverix.dibeta;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.Level;
import com.arthenica.ffmpegkit.ReturnCode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Local karaoke accompaniment engine built on FFmpegKit.
 */
public final class AccompanimentEngine {

    private AccompanimentEngine() {}

    public enum Mode { KARAOKE, VOCAL_ONLY, SOFT_KARAOKE }

    public static final class Result {
        public final boolean ok;
        public final String message;
        public final String outputPath;
        public final String command;
        public Result(boolean ok, String message, String outputPath, String command) {
            this.ok = ok; this.message = message; this.outputPath = outputPath; this.command = command;
        }
    }

    public interface ProgressCb { void on(int percent, String message); }

    /**
     * Build the FFmpeg audio-filter chain for the requested output mode.
     *
     * KARAOKE chain order:
     *   1. pan:         L-R / R-L difference (centre vocal mostly cancels).
     *   2. extrastereo: widen the remaining stereo image.
     *   3. equalizers:  low and high shelf-like boosts.
     *   4. compressor:  even out dynamics.
     *   5. loudnorm:    final loudness normalize to -16 LUFS / -1.5 TP.
     */
    public static String filterChain(Mode mode) {
        switch (mode) {
            case VOCAL_ONLY:
                return "pan=mono|c0=0.5*c0+0.5*c1,"
                        + "highpass=f=90,lowpass=f=9000,"
                        + "equalizer=f=1000:t=q:w=1.2:g=2,"
                        + "acompressor=threshold=0.3:ratio=2,"
                        + "loudnorm=I=-16:TP=-1.5:LRA=11";
            case SOFT_KARAOKE:
                return "pan=stereo|c0=c0-0.55*c1|c1=c1-0.55*c0,"
                        + "extrastereo=m=1.2,"
                        + "equalizer=f=120:t=q:w=0.8:g=2,"
                        + "equalizer=f=8000:t=q:w=1.0:g=1.5,"
                        + "acompressor=threshold=0.4:ratio=2,"
                        + "loudnorm=I=-16:TP=-1.5:LRA=11";
            case KARAOKE:
            default:
                return "pan=stereo|c0=c0-c1|c1=c1-c0,"
                        + "extrastereo=m=1.6,"
                        + "equalizer=f=90:t=q:w=0.9:g=3,"
                        + "equalizer=f=12000:t=q:w=1.0:g=2,"
                        + "acompressor=threshold=0.35:ratio=2.5,"
                        + "loudnorm=I=-16:TP=-1.5:LRA=11";
        }
    }

    /**
     * Run the FFmpeg job and block the caller's thread until it completes.
     * DO NOT call this from the UI thread.
     *
     * @param inputPath  absolute path to the source audio/video
     * @param outputPath absolute path to the target .mp3
     * @param mode       output mode
     * @param maxSeconds cap length in seconds; 0 or less = no cap
     * @param cb         progress callback, may be null; may be called from a
     *                   background thread
     */
    public static Result process(String inputPath, String outputPath, Mode mode,
                                 int maxSeconds, ProgressCb cb) {
        File src = new File(inputPath);
        // A zero-length file is rejected the same way as a missing one.
        if (!src.exists() || src.length() == 0) {
            return new Result(false, "源文件不存在或为空", "", "");
        }

        List<String> args = new ArrayList<>();
        // -y overwrites an existing output file, and -nostdin stops FFmpeg from waiting on console
        // input.
        args.add("-y");
        args.add("-hide_banner");
        args.add("-loglevel"); args.add("error");
        args.add("-nostdin");
        args.add("-i"); args.add(inputPath);
        // Dropping video lets video inputs produce an audio-only mp3.
        args.add("-vn");
        args.add("-af"); args.add(filterChain(mode));
        args.add("-c:a"); args.add("libmp3lame");
        args.add("-b:a"); args.add("192k");
        if (maxSeconds > 0) {
            // output duration cap
            args.add("-t"); args.add(String.valueOf(maxSeconds));
        }
        args.add(outputPath);

        String[] argv = args.toArray(new String[0]);
        String cmdLine = join(argv);

        if (cb != null) cb.on(5, "正在初始化本地音频引擎…");

        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<FFmpegSession> sessionRef = new AtomicReference<>();
        final StringBuilder errBuf = new StringBuilder();
        final int[] lastPercent = {5};
        // The estimate assumes a 240-second track when there is no cap, and Math.max keeps the
        // divisor nonzero. With maxSeconds=120, totalMs is 120000.
        final long totalMs = Math.max(1, maxSeconds <= 0 ? 240 : maxSeconds) * 1000L;

        FFmpegSession running = null;
        try {
            running = FFmpegKit.executeWithArgumentsAsync(argv,
                    s -> { sessionRef.set(s); latch.countDown(); },
                    log -> {
                        if (log.getLevel() == Level.AV_LOG_ERROR
                                || log.getLevel() == Level.AV_LOG_FATAL) {
                            String m = log.getMessage();
                            // The length check runs before appending, so the buffer can end up
                            // slightly over 2048 characters by the last message.
                            if (m != null && errBuf.length() < 2048) errBuf.append(m).append('\n');
                        }
                    },
                    stats -> {
                        long ms = (long) stats.getTime();
                        // The 0..90 clamp keeps progress within 5..95, so 96 and 100 stay reserved
                        // for the final steps. At 60000 ms of 120000, pct is 45 and p is 50.
                        long pct = Math.min(90, Math.max(0, ms * 90L / totalMs));
                        int p = (int) (5 + pct);
                        // Progress is reported only when it rises, so the callback never sees a
                        // value go backwards or repeat.
                        if (p > lastPercent[0]) {
                            lastPercent[0] = p;
                            if (cb != null) cb.on(p, "正在提取伴奏 " + p + "%");
                        }
                    });
            // Poll until the completion callback fires.
            while (!latch.await(250, TimeUnit.MILLISECONDS)) { /* keep waiting */ }
        } catch (Throwable t) {
            if (t instanceof InterruptedException) {
                if (running != null) FFmpegKit.cancel(running.getSessionId());
                Thread.currentThread().interrupt();
            }
            // Any Throwable, including interruption, becomes a failed Result that still carries
            // the command line.
            return new Result(false, "执行异常：" + t, "", cmdLine);
        }

        if (cb != null) cb.on(96, "正在写入输出文件…");

        FFmpegSession s = sessionRef.get();
        ReturnCode rc = (s == null) ? null : s.getReturnCode();
        // A success return code alone is not enough. The output must also exist and be larger than
        // 1024 bytes.
        if (rc != null && rc.isValueSuccess()
                && new File(outputPath).exists()
                && new File(outputPath).length() > 1024) {
            if (cb != null) cb.on(100, "完成");
            return new Result(true,
                    "已生成：" + new File(outputPath).getName(),
                    outputPath, cmdLine);
        }

        // Logged errors take priority. Otherwise the message shows the return code, or 空 when no
        // session was delivered.
        String err = errBuf.length() > 0 ? errBuf.toString().trim() : ("FFmpeg 返回 " + (rc == null ? "空" : rc.toString()));
        return new Result(false, "处理失败：" + brief(err), "", cmdLine);
    }

    /** Sanitise a base file name + mode tag for output. */
    public static String outputName(String baseName, Mode mode) {
        // Only the last extension is removed, so "a.b.mp4" becomes "a.b". A null name becomes
        // "song".
        String base = baseName == null ? "song" : baseName.replaceAll("\\.[^.]+$", "");
        base = base.replaceAll("[\\\\/:*?\"<>|\\n\\r\\t#]", " ").trim();
        // Trim again because the 40-character cut may end on a space.
        if (base.length() > 40) base = base.substring(0, 40).trim();
        String tag = mode == Mode.VOCAL_ONLY ? "_纯人声"
                : mode == Mode.SOFT_KARAOKE ? "_跟唱伴奏" : "_伴奏";
        return base + tag + "_" + System.currentTimeMillis() + ".mp3";
    }

    private static String join(String[] a) {
        StringBuilder sb = new StringBuilder();
        for (String s : a) sb.append(s).append(' ');
        return sb.toString().trim();
    }

    /** Take the last 180 chars of an error so the message stays short. */
    private static String brief(String err) {
        if (err == null) return "未知错误";
        String s = err.replaceAll("\\s+", " ").trim();
        // The tail is kept. A 250-character error keeps its last 180 characters.
        return s.length() > 180 ? s.substring(s.length() - 180) : s;
    }
}
