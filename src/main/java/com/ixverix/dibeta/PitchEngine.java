/*
 * Builds and runs an FFmpeg command that shifts an audio file's pitch by semitones plus cents and
 * can reweight the mid and side of the stereo mix. process checks the engine and input, and probes
 * the duration for progress. It then runs a rubberband filter chain through run. If that chain
 * fails and the caller has not cancelled, process deletes any partial output and retries with an
 * asetrate, aresample and atempo chain. Pure helpers produce the ratio, filter string, pan
 * expression, encoder flags and output file name, and buildArgs joins them into one argument
 * array.
 */
package com.ixverix.dibeta;

import com.arthenica.ffmpegkit.Level;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 音调（半音）调整引擎：把一首歌升/降若干半音（可加音分细调），
 * 同时可选地压低人声（做伴奏）、突出人声或单独提取人声。优先用 FFmpeg 的
 * {@code rubberband} 滤镜做高质量变调（保持时长不变），失败时回退到 asetrate+atempo。
 *
 * 变调数学：比例 r = 2^((半音*100+细调音分)/1200)，限制在 ±2400 音分内。
 * 回退链用 {@code asetrate=原采样*r} 把音调提高 r 倍（时长缩短 1/r），
 * 再用 {@code atempo=1/r} 把时长补回来。
 *
 * 人声处理：按中置/侧边拆分后分别加权再合成立体声：
 *   mid = (c0 + c1) / 2 ，side = (c0 - c1) / 2 ；
 *   左 = m*mid + s*side ，右 = m*mid - s*side（m、s 为中置/侧边增益）。
 */
public final class PitchEngine {
    private PitchEngine() {}

    // ---- 半音档位 ----
    public static final int[] PRESET_SEMITONES = {
            -12, -8, -6, -5, -4, -3, -2, -1, 0, 1, 2, 3, 4, 5, 6, 8, 12
    };
    /**
     * PRESET_SEMITONES and PRESET_LABELS are matched by index, so both must keep the same 17
     * entries in the same order.
     */
    public static final String[] PRESET_LABELS = {
            "低八度 -12", "♭8", "♭6", "♭5（男唱女声常用）", "♭4", "♭3", "♭2", "♭1",
            "原调 0", "♯1", "♯2", "♯3", "♯4（女唱男声常用）", "♯5", "♯6", "♯8", "高八度 +12"
    };

    // ---- 人声处理模式 ----
    public static final int MIX_ORIGINAL = 0;   // 原声（不处理，只变调）
    public static final int MIX_REDUCE_VOCAL=1; // 压低人声（按强度降低中置）
    public static final int MIX_REDUCE_BACKING=2;// 突出人声（按强度降低侧边）
    public static final int MIX_KARAOKE = 3;    // 消人声（卡拉OK），去掉中置
    public static final int MIX_VOCAL_ONLY = 4; // 仅人声，去掉侧边
    /** 档位 → 人声处理模式。 */
    public static final int[] MIX_MODES = {
            MIX_ORIGINAL, MIX_REDUCE_VOCAL, MIX_REDUCE_VOCAL, MIX_REDUCE_VOCAL,
            MIX_KARAOKE, MIX_REDUCE_BACKING, MIX_VOCAL_ONLY
    };
    /** 档位 → 处理强度（0..1）。 */
    public static final float[] MIX_STRENGTH = {0f, 0.35f, 0.65f, 0.85f, 0f, 0.65f, 0f};
    /**
     * MIX_MODES, MIX_STRENGTH and MIX_LABELS share one seven-entry index, so an index picks a
     * mode, a strength and a label together; three entries share MIX_REDUCE_VOCAL and differ only
     * in strength.
     */
    public static final String[] MIX_LABELS = {
            "原声", "伴奏·轻", "伴奏·中", "伴奏·强", "消人声（卡拉OK）", "突出人声", "仅人声"
    };

    // ---- 输出格式 ----
    public static final String[] OUTPUT_FORMATS = {"MP3", "M4A", "WAV", "FLAC"};
    /**
     * Matched by index to OUTPUT_FORMATS; addEncoder lowercases its argument, so an entry from
     * either array selects the same encoder.
     */
    public static final String[] OUTPUT_EXTS = {"mp3", "m4a", "wav", "flac"};

    // ============ 纯函数 A：变调比例 ============
    /**
     * 半音 + 音分细调 → 比例 r（r>1 升调、r<1 降调）。
     * 例：+1 半音、0 音分 → 1.0595。
     */
    public static double ratioOf(int semitones, int cents) {
        // Example: -5 semitones and +20 cents give -480 cents, so r = 2^(-0.4) ≈ 0.7579. Totals
        // beyond ±2400 cents (two octaves) are clamped before the power, which keeps r within
        // 0.25..4.
        double centsTotal = semitones * 100.0 + cents;
        if (centsTotal < -2400) centsTotal = -2400;
        if (centsTotal > 2400) centsTotal = 2400;
        return Math.pow(2.0, centsTotal / 1200.0);
    }

    // ============ 纯函数 B：输出文件名 ============
    /**
     * 输出文件名（含扩展名）。去掉原扩展名、替换非法字符，
     * 追加 _原调 / _升N / _降N（可带加减音分）及人声处理标记。
     */
    public static String outputName(String originalName, int semitones, int cents, int mixMode, String ext) {
        String base = originalName == null ? "音频" : originalName;
        int dot = base.lastIndexOf('.');
        // Requiring dot > 0 keeps a name that starts with a dot, such as ".mp3", whole instead of
        // reducing it to an empty base.
        if (dot > 0) base = base.substring(0, dot);
        // Slash, backslash, colon, quote, asterisk, question mark, angle brackets and pipe become
        // underscores, so the base can serve as a single file name.
        base = base.replaceAll("[/\\\\:\"*?<>|]", "_");
        StringBuilder sb = new StringBuilder(base);
        if (semitones == 0 && cents == 0) {
            sb.append("_原调");
        } else {
            // Example: (2, -25) yields _升2减25音分 and (-3, 50) yields _降3加50音分.
            sb.append("_").append(semitones > 0 ? "升" : "降").append(Math.abs(semitones));
            if (cents != 0) {
                sb.append(cents > 0 ? "加" : "减").append(Math.abs(cents)).append("音分");
            }
        }
        switch (mixMode) {
            case MIX_REDUCE_VOCAL: sb.append("_压低人声"); break;
            case MIX_REDUCE_BACKING: sb.append("_突出人声"); break;
            case MIX_KARAOKE: sb.append("_伴奏消人声"); break;
            case MIX_VOCAL_ONLY: sb.append("_仅人声"); break;
            default: break;
        }
        // A null ext falls back to mp3. MIX_ORIGINAL and unknown modes add no tag.
        return sb.append(".").append(ext == null ? "mp3" : ext).toString();
    }

    /**
     * 按模式和强度得到中置/侧边增益，换算成 pan 系数 {a, b}：
     * 左 = a*c0 + b*c1 ，右 = b*c0 + a*c1。
     */
    private static double[] mixCoeff(int panMode, float strength) {
        // Strength is clamped to 0..1 first. KARAOKE and VOCAL_ONLY do not use it.
        float s = Math.max(0f, Math.min(1f, strength));
        double midGain = 1, sideGain = 1;
        if (panMode == MIX_REDUCE_VOCAL) { midGain = 1 - s; sideGain = 1; }
        else if (panMode == MIX_REDUCE_BACKING) { sideGain = 1 - s; }
        else if (panMode == MIX_KARAOKE) { midGain = 0; sideGain = 1; }
        else if (panMode == MIX_VOCAL_ONLY) { sideGain = 0; }
        // Expanding left = m*mid + s*side, with mid=(c0+c1)/2 and side=(c0-c1)/2, gives a=(m+s)/2
        // on the same channel and b=(m-s)/2 on the other. Example: REDUCE_VOCAL at 0.65 gives
        // m=0.35 and s=1, so a=0.675 and b=-0.325. KARAOKE gives a=0.5 and b=-0.5, and ORIGINAL
        // gives a=1 and b=0.
        double a = (midGain + sideGain) / 2;
        double b = (midGain - sideGain) / 2;
        return new double[]{a, b};
    }

    /** 纯函数 C：人声处理的 pan 表达式。 */
    private static String panExpr(int panMode, float yOverride) {
        double[] coef = mixCoeff(panMode, yOverride);
        double a = coef[0];
        double b = coef[1];
        // The sign is written apart from |b|, so a negative b appears as "-0.325000*c1" rather
        // than "+-0.325000*c1".
        String c0Cross = ((b >= 0) ? "+" : "-") + f6(Math.abs(b)) + "*c1";
        String c1Cross = ((b >= 0) ? "+" : "-") + f6(Math.abs(b)) + "*c0";
        // The right channel mirrors the left as b*c0 + a*c1, and the cross term comes first, e.g.
        // c1=-0.325000*c0+0.675000*c1.
        return "pan=stereo|c0=" + f6(a) + "*c0" + c0Cross
                + "|c1=" + c1Cross + "+" + f6(a) + "*c1";
    }

    private static String f6(double v) {
        // Locale.US forces a dot decimal separator, because a comma would split the filter graph.
        // Six decimals keep r precise enough for cent-level steps.
        return String.format(java.util.Locale.US, "%.6f", v);
    }

    // ============ 纯函数 D：拼 FFmpeg 音频滤镜串 ============
    /**
     * 拼完整音频滤镜串。调用方自行加 -af 和编码参数。
     * 高质量：rubberband=pitch=r:formant=1:pitchq=1:transients=smooth（formant 保留音色）。
     * 否则：asetrate+aresample 变调，再用 atempo 补回时长。
     */
    private static String buildFilter(int semitones, int cents, int panMode, float yOverride,
                                      int rate, boolean highQuality) {
        double r = ratioOf(semitones, cents);
        StringBuilder f = new StringBuilder();
        // 强制 stereo：pan 处理需要 2 声道
        f.append("aformat=sample_rates=").append(rate).append(":channel_layouts=stereo");
        if (highQuality) {
            f.append(",rubberband=pitch=").append(f6(r)).append(":formant=1:pitchq=1:transients=smooth");
        } else {
            // 回退链：asetrate 变调（同时改变时长），atempo 再把时长补回来
            int tr = (int) Math.round(rate * r);
            // At rate 44100 the ±2400-cent clamp already keeps tr at 11025 or above, so the 8000
            // floor only bites at lower rates.
            if (tr < 8000) tr = 8000;
            f.append(",asetrate=").append(tr).append(",aresample=").append(rate)
                    .append(":resampler=soxr,").append(atempoChain(1.0 / r));
        }
        // Pan comes after the pitch stage, so it always receives the stereo layout forced at the
        // start of the chain.
        if (panMode != MIX_ORIGINAL) {
            f.append(",").append(panExpr(panMode, yOverride));
        }
        return f.toString();
    }

    /** atempo 链（单个 atempo 限 0.5x~2x，超出部分拆成多级），纯函数。 */
    private static String atempoChain(double tempo) {
        StringBuilder sb = new StringBuilder();
        // !(tempo > 0) is also true for NaN, so NaN, zero and negative values are all treated as
        // 1.0.
        double t = !(tempo > 0) ? 1.0 : tempo;
        // Example: 0.25 gives atempo=0.5,atempo=0.500000 and 4 gives atempo=2.0,atempo=2.000000,
        // so every stage stays within 0.5..2.
        while (t < 0.5) { sb.append("atempo=0.5,"); t /= 0.5; }
        while (t > 2.0) { sb.append("atempo=2.0,"); t /= 2.0; }
        sb.append("atempo=").append(f6(t));
        return sb.toString();
    }

    // ============ 纯函数 E：编码参数 ============
    private static void addEncoder(List<String> args, String format) {
        // A null format means mp3, and any unrecognised name also reaches the mp3 branch.
        String ext = format == null ? "mp3" : format.toLowerCase(java.util.Locale.US);
        switch (ext) {
            case "m4a":
                args.add("-c:a"); args.add("aac"); args.add("-b:a"); args.add("256k");
                break;
            case "wav":
                args.add("-c:a"); args.add("pcm_s16le");
                break;
            case "flac":
                args.add("-c:a"); args.add("flac"); args.add("-compression_level"); args.add("5");
                break;
            case "mp3":
            default:
                args.add("-c:a"); args.add("libmp3lame"); args.add("-b:a"); args.add("320k");
                break;
        }
        // Every output is written at 44100 Hz in two channels, whatever format is chosen.
        args.add("-ar"); args.add("44100");
        args.add("-ac"); args.add("2");
    }

    // ============ 结果对象 ============
    public static final class Result {
        /**
         * On success the message is empty in both run and process, so callers should test ok
         * rather than message.
         */
        public final boolean ok;
        public final String message;   // 失败时是 ffmpeg 的错误摘要
        public final String command;   // 执行的完整命令
        public final boolean usedFallback; // 是否经回退链成功
        public Result(boolean ok, String message, String command, boolean usedFallback) {
            this.ok = ok; this.message = message; this.command = command; this.usedFallback = usedFallback;
        }
    }

    /**
     * run reports 0..99 from FFmpeg statistics and 100 only after a successful return code. The
     * statistics calls may arrive on a thread other than the caller's.
     */
    public interface ProgressCb {
        /** percent 0..100；text 阶段描述。 */
        void on(int percent, String text);
    }

    /**
     * run polls this before starting, every 250 ms while waiting, and on each statistics callback,
     * so it should be cheap and thread-safe.
     */
    public interface CancelCheck {
        /** 返回 true 时尽早停止。 */
        boolean cancelled();
    }

    // ============ IO：真正执行 ============
    /**
     * 同步执行变调，放到后台线程调用。先 rubberband 高质量链；失败回退 asetrate 链。
     * yRel：人声处理强度（0..1）。pieceSec：>0 时只处理前这么多秒。
     */
    public static Result process(String inputPath,
                                 String outputPath,
                                 int semitones, int cents,
                                 int mixMode, float yRel,
                                 String format,
                                 int pieceSec,
                                 ProgressCb progress,
                                 CancelCheck cancel) {
        if (!MediaEngine.available()) return new Result(false, "FFmpeg 引擎不可用", "", false);
        if (inputPath == null || !new File(inputPath).exists()) {
            return new Result(false, "源文件不存在", "", false);
        }
        // 算处理时长（用于进度百分比）：用源长度，截到 pieceSec
        MediaEngine.MediaInfo info = MediaEngine.probe(inputPath);
        long durMs = info == null ? 0 : info.durationMs;
        // durMs only drives progress. With pieceSec 30 and a 200 s source it is 30000; an unknown
        // length falls back to pieceSec*1000; with neither it stays 0, and run then reports no
        // intermediate progress.
        if (pieceSec > 0) durMs = Math.min(durMs > 0 ? durMs : pieceSec * 1000L, pieceSec * 1000L);
        // 源采样率目前未使用，输出统一 44100
        int srcRate = 44100;
        if (info != null && info.sampleRate > 0) srcRate = info.sampleRate;

        // 高质量链
        Result r = run(buildArgs(inputPath, outputPath,
                buildFilter(semitones, cents, mixMode, yRel, 44100, true), format, pieceSec),
                durMs, progress, cancel);
        // A successful high-quality run is returned as is, with usedFallback false.
        if (r.ok) return r;
        // 高质量链失败 → asetrate 回退链
        if (cancel != null && cancel.cancelled()) return r;
        // 清掉失败链可能残留的半成品
        try { new File(outputPath).delete(); } catch (Throwable ignore) {}
        // The retry uses the same arguments except the filter, and the -y from buildArgs lets it
        // overwrite whatever the first attempt left.
        Result r2 = run(buildArgs(inputPath, outputPath,
                buildFilter(semitones, cents, mixMode, yRel, 44100, false), format, pieceSec),
                durMs, progress, cancel);
        // usedFallback takes r2.ok, so it is true only when the second chain succeeded. On failure
        // the message carries both chains' errors.
        return new Result(r2.ok, r2.ok ? "" : ("高质量链失败(" + r.message + ")；回退链：" + r2.message), r2.command, r2.ok);
    }

    private static Result run(String[] args, long durMs, ProgressCb progress, CancelCheck cancel) {
        if (!MediaEngine.available()) return new Result(false, "FFmpeg 引擎不可用", join(args), false);
        // 已取消则不启动
        if (cancel != null && cancel.cancelled()) return new Result(false, "已取消", join(args), false);
        // The completion callback stores the session and releases the latch; the return code is
        // read only after that.
        java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
        java.util.concurrent.atomic.AtomicReference<com.arthenica.ffmpegkit.FFmpegSession> ref =
                new java.util.concurrent.atomic.AtomicReference<>();
        // The log callback fills this with error and fatal lines only, and stops appending once it
        // reaches 2048 characters.
        StringBuilder err = new StringBuilder();
        // 进度回调里取消时使用的会话 id（初始 -1）
        java.util.concurrent.atomic.AtomicReference<Long> sessionIdRef =
                new java.util.concurrent.atomic.AtomicReference<>(-1L);
        try {
            com.arthenica.ffmpegkit.FFmpegSession started = com.arthenica.ffmpegkit.FFmpegKit.executeWithArgumentsAsync(
                    args,
                    sess -> { ref.set(sess); latch.countDown(); },
                    log -> {
                        Level lv = log.getLevel();
                        if (lv == Level.AV_LOG_ERROR || lv == Level.AV_LOG_FATAL) {
                            String m = log.getMessage();
                            if (m != null && err.length() < 2048) err.append(m).append('\n');
                        }
                    },
                    stat -> {
                        // 进度：time ms / durMs
                        if (progress != null && durMs > 0) {
                            long t = (long) stat.getTime();
                            // Example: 45000 ms processed of 180000 gives (45000*99)/180000 = 24.
                            // The cap at 99 leaves 100 for the success path.
                            int pct = (int) Math.min(99, Math.max(0, (t * 99L) / durMs));
                            progress.on(pct, "正在处理音频");
                            // 进度回调里也检查一次取消标志
                            if (cancel != null && cancel.cancelled()) {
                                @SuppressWarnings("ConstantConditions")
                                long sid = sessionIdRef.get();
                                try { com.arthenica.ffmpegkit.FFmpegKit.cancel(sid); } catch (Throwable ignore) {}
                            }
                        }
                    });
            // Storing the id lets both the statistics callback and the polling loop cancel the
            // same session.
            sessionIdRef.set(started.getSessionId());
            // 用 250ms 轮询等待，让取消能更快响应
            while (true) {
                // await returns true once the completion callback has counted down; false means
                // 250 ms passed without completion.
                if (latch.await(250, java.util.concurrent.TimeUnit.MILLISECONDS)) break;
                if (cancel != null && cancel.cancelled()) {
                    try {
                        long sid = sessionIdRef.get();
                        com.arthenica.ffmpegkit.FFmpegKit.cancel(sid);
                    } catch (Throwable ignore) {}
                    // After asking FFmpegKit to cancel, it returns at once without waiting for the
                    // session to finish.
                    return new Result(false, "已取消", join(args), false);
                }
            }
        } catch (Throwable t) {
            // Catching InterruptedException clears the thread's interrupt flag, so the session is
            // cancelled and the flag is set again for the caller.
            if (t instanceof InterruptedException) {
                try { com.arthenica.ffmpegkit.FFmpegKit.cancel(sessionIdRef.get()); } catch (Throwable ignore) {}
                Thread.currentThread().interrupt();
            }
            return new Result(false, "执行异常: " + t, join(args), false);
        }
        com.arthenica.ffmpegkit.FFmpegSession sess = ref.get();
        if (sess == null) return new Result(false, "会话未创建", join(args), false);
        com.arthenica.ffmpegkit.ReturnCode rc = sess.getReturnCode();
        if (rc != null && com.arthenica.ffmpegkit.ReturnCode.isSuccess(rc)) {
            if (progress != null) progress.on(100, "处理完成");
            return new Result(true, "", join(args), false);
        }
        // Logged error lines take priority; otherwise the session's fail stack trace is used, and
        // String.valueOf turns a null into the text "null".
        String fail = err.length() > 0 ? err.toString().trim() : String.valueOf(sess.getFailStackTrace());
        // Keeps only the last 400 characters, the tail of the collected text.
        if (fail.length() > 400) fail = fail.substring(fail.length() - 400);
        return new Result(false, fail.isEmpty() ? "FFmpeg 处理失败" : fail, join(args), false);
    }

    private static String join(String[] a) {
        StringBuilder sb = new StringBuilder();
        // Joins with single spaces and no quoting; the result only fills Result.command.
        for (String s : a) sb.append(s).append(' ');
        return sb.toString().trim();
    }

    // 拼 ffmpeg 命令行参数
    private static String[] buildArgs(String inputPath, String outputPath, String filter,
                                      String format, int pieceSec) {
        List<String> a = new ArrayList<>();
        // -y lets the fallback run overwrite the first chain's output without a prompt.
        a.add("-y");
        a.add("-hide_banner");
        a.add("-loglevel"); a.add("error");
        a.add("-nostdin"); // 禁用 ffmpeg 的 stdin 交互
        a.add("-i"); a.add(inputPath);
        // -vn drops video streams such as embedded cover art, so only the filtered audio is
        // encoded.
        a.add("-vn");
        a.add("-af"); a.add(filter);
        addEncoder(a, format);
        a.add("-map_metadata"); a.add("0"); // 复制源文件的元数据
        // Placed after the input, -t limits the output duration, which matches the pieceSec that
        // process uses for progress.
        if (pieceSec > 0) { a.add("-t"); a.add(String.valueOf(pieceSec)); }
        a.add(outputPath);
        return a.toArray(new String[0]);
    }
}
