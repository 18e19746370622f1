/*
 * Mixes effects into a local media file with FFmpegKit. processPro checks the engine and source,
 * then probes the file for duration and sample rate. It gets a filter graph from MixPresets,
 * builds the argv and starts an asynchronous session, waiting on a latch. The log callback
 * collects error lines. The statistics callback turns encoded time into a 0–99 percent.
 * Cancellation is polled there and every 250 ms in the wait loop. Success needs a success return
 * code and an output larger than 1024 bytes; otherwise the output is deleted and the collected
 * errors form the message. outputName builds a default file name.
 */
package com.ixverix.dibeta;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.Level;
import com.arthenica.ffmpegkit.ReturnCode;
import com.arthenica.ffmpegkit.Statistics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 本地混音引擎。基于 FFmpegKit 把一个音频/视频文件本地叠加混响、变声、音质等效果。
 *
 * 设计：
 * <ul>
 *   <li>所有处理都在 FFmpegKit 内完成</li>
 *   <li>保留画面时输出 aac 音轨并直接复制视频流；否则输出 mp3 音频</li>
 *   <li>{@link #process} 是阻塞调用，请在工作线程里跑；进度用 {@link ProgressCb} 回调</li>
 * </ul>
 */
public final class MixEngine {

    private MixEngine() {}

    /**
     * Receives 0–99 while encoding and 100 once, after a successful run.
     */
    public interface ProgressCb {
        /** percent in [0,100]; msg 给 UI 展示 */
        void on(int percent, String msg);
    }

    /**
     * Polled from the statistics callback and every 250 ms while waiting; true stops the session.
     */
    public interface CancelCheck {
        boolean cancelled();
    }

    /**
     * 处理结果。
     *
     * <p>{@link #message} 在 {@link #ok}=false 时是面向用户的中文错误；
     * {@link #command} 是本次执行的 ffmpeg 命令（构造出命令后成功/失败都填），用于排错。
     */
    public static final class Result {
        public final boolean ok;
        public final String message;
        public final String command;
        public Result(boolean ok, String message, String command) {
            this.ok = ok; this.message = message; this.command = command;
        }
    }

    /** 把命令数组用空格拼成字符串（用于 Result.command 回传）。 */
    private static String join(String[] args) {
        StringBuilder sb = new StringBuilder();
        for (String a : args) sb.append(a).append(' ');
        // Arguments containing spaces are not quoted, so the string is for display and logs, not
        // for running again.
        return sb.toString().trim();
    }

    /**
     * 构造混音命令参数数组（完整 argv，不含程序名）。
     *
     * @param keepVideo true 时映射第一条视频流并 -c:v copy，音频编码为 aac
     */
    private static String[] buildArgs(String srcIn, String out,
                                      boolean keepVideo,
                                      String complex, int durationSec) {
        List<String> a = new ArrayList<>();
        a.add("-y");
        a.add("-hide_banner");
        a.add("-loglevel"); a.add("error");
        a.add("-nostdin");
        a.add("-i");
        a.add(srcIn);
        // The graph must expose an output labelled [ymaout], which both branches map as the only
        // audio stream.
        a.add("-filter_complex");
        a.add(complex);
        if (keepVideo) {
            // The first video stream is copied without re-encoding; +faststart moves the MP4 index
            // to the front of the file.
            a.add("-map"); a.add("0:v:0");
            a.add("-map"); a.add("[ymaout]");
            a.add("-c:v"); a.add("copy");
            a.add("-c:a"); a.add("aac");
            a.add("-b:a"); a.add("192k");
            a.add("-movflags"); a.add("+faststart");
        } else {
            a.add("-map"); a.add("[ymaout]");
            a.add("-vn");
            a.add("-c:a");
            a.add("libmp3lame");
            a.add("-b:a"); a.add("192k");
        }
        // Copies global metadata from input 0 into the output.
        a.add("-map_metadata"); a.add("0");
        // Placed after the input, -t limits the output duration, matching the durMs cap used for
        // progress.
        if (durationSec > 0) {
            a.add("-t"); a.add(String.valueOf(durationSec));
        }
        a.add(out);
        return a.toArray(new String[0]);
    }

    /**
     * 同步调用 FFmpegKit 做混音；执行过程中通过 {@link ProgressCb} 回传进度；通过 {@link CancelCheck} 取消。
     *
     * @param srcIn 源媒体本地路径
     * @param out   输出本地路径
     * @param durationSec 强制裁剪秒数（&lt;=0 表示不裁剪）
     * @return 处理结果
     */
    public static Result process(String srcIn, String out,
                                 boolean keepVideo,
                                 int reverbId, int pitchId, int wetPct, int qualityId,
                                 int durationSec,
                                 ProgressCb cb, CancelCheck cancel) {
        return processPro(srcIn, out, keepVideo, reverbId, pitchId, wetPct, qualityId, durationSec, cb, cancel,
            null);
    }

    /**
     * 与 {@link #process} 相同，另可传入高级参数；params 为 null 时使用基础滤镜链。
     */
    public static Result processPro(String srcIn, String out,
                                    boolean keepVideo,
                                    int reverbId, int pitchId, int wetPct, int qualityId,
                                    int durationSec,
                                    ProgressCb cb, CancelCheck cancel,
                                    MixPresets.ProParams params) {
        if (!MediaEngine.available()) {
            return new Result(false,
                "FFmpeg 引擎不可用：" + MediaEngine.unavailableReason(), "");
        }
        if (srcIn == null || !new File(srcIn).exists()) return new Result(false, "源文件不存在", "");
        if (cancel != null && cancel.cancelled()) return new Result(false, "已取消", "");

        // 探一遍源媒体，拿到时长 / 采样率
        MediaEngine.MediaInfo info = MediaEngine.probe(srcIn);
        // A failed probe leaves 0, which later turns off percent reporting unless durationSec
        // supplies a length.
        long durMs = info != null ? info.durationMs : 0;
        if (durationSec > 0) {
            // Examples: probe 180000 ms with durationSec 60 gives 60000; probe 0 with 60 gives
            // 60000; durationSec 0 keeps 180000.
            durMs = durMs > 0 ? Math.min(durMs, durationSec * 1000L) : durationSec * 1000L;
        }
        final long totalDurMs = durMs;

        int sr = (info != null && info.sampleRate > 0) ? info.sampleRate : 44100;
        // Missing or implausible rates fall back to 44100 before being passed to the filter
        // builder.
        if (sr < 8000 || sr > 192000) sr = 44100;

        String complex = params == null
            ? MixPresets.buildComplex(reverbId, pitchId, wetPct, qualityId, sr)
            : MixPresets.buildComplex(reverbId, pitchId, wetPct, qualityId, sr, params);
        final String[] argv = buildArgs(srcIn, out, keepVideo, complex, durationSec);
        final String cmdLine = join(argv);

        // lambda 捕获的外部变量必须为 effectively-final；durMs 被重新赋值过，所以用 final 副本
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<FFmpegSession> sessionRef = new AtomicReference<>();
        // -1 means the id is not known yet. The id returned by the start call fills it unless the
        // completion callback set it first.
        final AtomicLong sessionIdRef = new AtomicLong(-1L);
        // Appends stop once the length reaches 2048, so one last long line can carry it past that
        // size.
        final StringBuilder errSnippet = new StringBuilder();

        try {
            FFmpegSession started = FFmpegKit.executeWithArgumentsAsync(
                argv,
                (session) -> {
                    sessionRef.set(session);
                    sessionIdRef.set(session.getSessionId());
                    latch.countDown();
                },
                (logLine) -> {
                    if (logLine.getLevel() == Level.AV_LOG_ERROR ||
                        logLine.getLevel() == Level.AV_LOG_FATAL) {
                        String m = logLine.getMessage();
                        if (m != null && errSnippet.length() < 2048) {
                            errSnippet.append(m).append('\n');
                        }
                    }
                },
                (Statistics stats) -> {
                    if (cb == null || totalDurMs <= 0) return;
                    // Example: totalDurMs 60000 and encoded time 30000 give 30000*99/60000 = 49;
                    // the 99 cap keeps 100 for the success path.
                    int pct = (int) Math.min(99L, Math.max(0L, (long) stats.getTime() * 99L / totalDurMs));
                    cb.on(pct, keepVideo ? "正在混音（画面原样保留）" : "正在混音");
                    if (cancel != null && cancel.cancelled()) {
                        try { FFmpegKit.cancel(sessionIdRef.get()); } catch (Throwable ignore) {}
                    }
                }
            );
            // Lets the wait loop cancel by id before the completion callback has supplied the
            // session.
            if (started != null) sessionIdRef.compareAndSet(-1L, started.getSessionId());

            // 等待 session 完成；定期响应 cancel
            while (!latch.await(250, TimeUnit.MILLISECONDS)) {
                if (cancel != null && cancel.cancelled()) {
                    try { FFmpegKit.cancel(sessionIdRef.get()); } catch (Throwable ignore) {}
                    return new Result(false, "已取消", cmdLine);
                }
            }
        } catch (Throwable t) {
            // A thread interrupted while waiting cancels the session and restores its interrupt
            // flag for the caller.
            if (t instanceof InterruptedException) {
                try { FFmpegKit.cancel(sessionIdRef.get()); } catch (Throwable ignore) {}
                Thread.currentThread().interrupt();
            }
            return new Result(false, "执行异常：" + t, cmdLine);
        }

        FFmpegSession s = sessionRef.get();
        if (s == null) return new Result(false, "FFmpeg 会话未创建", cmdLine);
        ReturnCode rc = s.getReturnCode();
        // An output of 1024 bytes or less counts as failure even with a success code.
        if (rc != null && rc.isValueSuccess() && new File(out).exists() && new File(out).length() > 1024) {
            if (cb != null) cb.on(100, "完成");
            return new Result(true, "", cmdLine);
        }
        String errMsg = errSnippet.length() > 0
            ? errSnippet.toString().trim()
            : ("FFmpeg 返回 " + (rc == null ? "空" : rc.toString()));
        // Messages mentioning these keywords get a prefix saying the file may lack an audio track
        // or the filter graph may not fit.
        if (errMsg.contains("Invalid") || errMsg.contains("No such") || errMsg.contains("filter")) {
            errMsg = "音轨处理失败（该视频可能没有音轨，或滤镜链不兼容）：" + errMsg;
        }
        // Removes partial output so a failed run leaves no file at the target path.
        try { new File(out).delete(); } catch (Throwable ignore) {}
        return new Result(false, errMsg, cmdLine);
    }

    /** 给混音产物生成默认输出文件名（不含目录）。 */
    public static String outputName(String inputName, int reverbId, int pitchId, int wetPct, String ext) {
        String safe = inputName == null ? "混音" : inputName;
        int dot = safe.lastIndexOf('.');
        // Only the last extension is removed; dot > 0 keeps names like ".hidden" whole.
        if (dot > 0) safe = safe.substring(0, dot);
        // Replaces path separators and other characters that are invalid in file names, then caps
        // the base at 32 characters.
        safe = safe.replaceAll("[/\\\\:\"*?<>|]", "_");
        if (safe.length() > 32) safe = safe.substring(0, 32);
        // Ids are clamped into the preset arrays, so out-of-range values use the first or last
        // entry; ext must carry its own dot.
        String tag = MixPresets.REVERBS[Math.max(0, Math.min(MixPresets.reverbCount() - 1, reverbId))].name
            + "_" + MixPresets.VOICES[Math.max(0, Math.min(MixPresets.voiceCount() - 1, pitchId))].name
            + "_湿" + wetPct;
        return safe + "_" + tag + ext;
    }
}
