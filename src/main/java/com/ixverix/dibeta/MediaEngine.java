package com.ixverix.dibeta;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFprobeKit;
import com.arthenica.ffmpegkit.Level;
import com.arthenica.ffmpegkit.MediaInformation;
import com.arthenica.ffmpegkit.MediaInformationSession;
import com.arthenica.ffmpegkit.ReturnCode;
import com.arthenica.ffmpegkit.StreamInformation;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 基于 FFmpegKit 的转码引擎：音频转格式、视频转格式、音频配图生成视频、多段视频拼接、媒体探测。
 * 所有方法同步执行，调用方务必放到子线程。Progress / Cancel 都可以传 null。
 */
public final class MediaEngine {

    /** percent 0..100；stage 阶段文案。 */
    public interface Progress { void on(int percent, String stage); }

    /** 返回 true 时尽快停止当前任务。 */
    public interface Cancel { boolean cancelled(); }

    public static final class Result {
        public final boolean ok;
        public final String message;
        Result(boolean ok, String message) { this.ok = ok; this.message = message; }
    }

    public static final class MediaInfo {
        public final long durationMs;
        public final int sampleRate;
        final String audioCodec;      // null = 没有音轨
        final String channelLayout;
        final String videoCodec;      // null = 没有画面（封面图不算画面）
        final int width, height;

        MediaInfo(long durationMs, int sampleRate, String audioCodec, String channelLayout,
                  String videoCodec, int width, int height) {
            this.durationMs = durationMs; this.sampleRate = sampleRate;
            this.audioCodec = audioCodec; this.channelLayout = channelLayout;
            this.videoCodec = videoCodec; this.width = width; this.height = height;
        }

        /** 例如 "3:05 · 1280×720 · 44.1kHz 立体声"。 */
        public String describe() {
            List<String> parts = new ArrayList<>();
            if (durationMs > 0) {
                long s = durationMs / 1000;
                parts.add(s >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                        : String.format(Locale.US, "%d:%02d", s / 60, s % 60));
            }
            if (videoCodec != null) parts.add(width + "×" + height);
            if (audioCodec != null) {
                String ch = "mono".equals(channelLayout) ? " 单声道" : "stereo".equals(channelLayout) ? " 立体声"
                        : channelLayout == null ? "" : " " + channelLayout;
                parts.add(sampleRate > 0 ? String.format(Locale.US, "%skHz%s",
                        new java.math.BigDecimal(sampleRate).movePointLeft(3).stripTrailingZeros().toPlainString(), ch)
                        : audioCodec + ch);
            }
            return parts.isEmpty() ? "未知格式" : String.join(" · ", parts);
        }
    }

    /** 引擎能写出的音频格式（格式转换网格、视频抽音轨用）。 */
    public static final String[] AUDIO_FORMATS = {"MP3", "WAV", "FLAC", "OGG", "AAC", "M4A", "OPUS"};

    private static volatile Boolean ready;
    private static volatile String notReadyReason = "";

    private MediaEngine() {}

    /** 第一次调用时试跑一次 FFmpeg，结果缓存。 */
    public static boolean available() {
        if (ready == null) {
            synchronized (MediaEngine.class) {
                if (ready == null) {
                    FFmpegSession s = FFmpegKit.executeWithArguments(new String[]{"-hide_banner", "-version"});
                    ReturnCode rc = s.getReturnCode();
                    if (ReturnCode.isSuccess(rc)) {
                        notReadyReason = "";
                    } else if (rc == null) {
                        String t = String.valueOf(s.getFailStackTrace()).trim();
                        int nl = t.indexOf('\n');
                        notReadyReason = nl > 0 ? t.substring(0, nl) : t;
                    } else {
                        notReadyReason = "FFmpeg 返回 " + rc;
                    }
                    ready = ReturnCode.isSuccess(rc);
                }
            }
        }
        return ready;
    }

    public static String unavailableReason() { return available() ? "" : notReadyReason; }

    /** 格式名 → 文件扩展名，如 "M4A" → "m4a"。 */
    public static String extOf(String fmt) {
        return fmt == null ? "" : fmt.trim().toLowerCase(Locale.ROOT);
    }

    /** 读不出时返回 null。 */
    public static MediaInfo probe(String path) {
        if (path == null || path.isEmpty()) return null;
        try {
            MediaInformationSession s = FFprobeKit.getMediaInformation(path);
            MediaInformation mi = s == null ? null : s.getMediaInformation();
            if (mi == null) return null;
            long dur = 0;
            String d = mi.getDuration();
            if (d != null) try { dur = (long) (Double.parseDouble(d) * 1000); } catch (NumberFormatException ignored) {}
            int sr = 0, w = 0, h = 0;
            String ac = null, layout = null, vc = null;
            for (StreamInformation st : mi.getStreams()) {
                if ("audio".equals(st.getType()) && ac == null) {
                    ac = String.valueOf(st.getCodec());
                    layout = st.getChannelLayout();
                    try { sr = Integer.parseInt(st.getSampleRate()); } catch (Exception ignored) {}
                } else if ("video".equals(st.getType()) && vc == null) {
                    JSONObject disp = st.getAllProperties().optJSONObject("disposition");
                    // 音频文件里的封面图也是一路 video，不算画面
                    if (disp != null && disp.optInt("attached_pic") == 1) continue;
                    vc = String.valueOf(st.getCodec());
                    w = st.getWidth() == null ? 0 : st.getWidth().intValue();
                    h = st.getHeight() == null ? 0 : st.getHeight().intValue();
                }
            }
            return new MediaInfo(dur, sr, ac, layout, vc, w, h);
        } catch (Throwable t) {
            return null;
        }
    }

    // ---------- 音频转格式 / 视频抽音轨 ----------

    /** sampleRate / channels 为 0 时保持原样。 */
    public static Result toAudio(String in, String out, String fmt, int sampleRate, int channels,
                                 Progress progress, Cancel cancel) {
        String f = extOf(fmt);
        String[] codec;
        switch (f) {
            case "mp3":  codec = new String[]{"-c:a", "libmp3lame", "-b:a", "192k", "-f", "mp3"}; break;
            case "wav":  codec = new String[]{"-c:a", "pcm_s16le", "-f", "wav"}; break;
            case "flac": codec = new String[]{"-c:a", "flac", "-f", "flac"}; break;
            case "ogg":  codec = new String[]{"-c:a", "libvorbis", "-q:a", "5", "-f", "ogg"}; break;
            case "opus": codec = new String[]{"-c:a", "libopus", "-b:a", "128k", "-f", "opus"}; break;
            case "aac":  codec = new String[]{"-c:a", "aac", "-b:a", "192k", "-f", "adts"}; break;
            case "m4a":  codec = new String[]{"-c:a", "aac", "-b:a", "192k", "-movflags", "+faststart", "-f", "ipod"}; break;
            default: return new Result(false, "不支持的音频格式：" + fmt);
        }
        if (!available()) return new Result(false, "FFmpeg 引擎不可用：" + notReadyReason);
        MediaInfo info = probe(in);
        if (info != null && info.audioCodec == null) return new Result(false, "文件里没有音轨");
        int sr = sampleRate;
        // Opus 只收 48k/24k/16k/12k/8k
        if (f.equals("opus") && sr > 0 && Arrays.binarySearch(new int[]{8000, 12000, 16000, 24000, 48000}, sr) < 0) sr = 48000;
        List<String> a = new ArrayList<>(Arrays.asList("-y", "-hide_banner", "-i", in, "-map", "0:a:0", "-vn"));
        if (sr > 0) { a.add("-ar"); a.add(String.valueOf(sr)); }
        if (channels > 0) { a.add("-ac"); a.add(String.valueOf(channels)); }
        a.addAll(Arrays.asList(codec));
        a.add(out);
        return run(a, out, info == null ? 0 : info.durationMs, "正在转成 " + f.toUpperCase(Locale.ROOT), progress, cancel);
    }

    // ---------- 视频转格式 ----------

    public static Result toVideo(String in, String out, String fmt, Progress progress, Cancel cancel) {
        if (!available()) return new Result(false, "FFmpeg 引擎不可用：" + notReadyReason);
        MediaInfo info = probe(in);
        if (info == null) return new Result(false, "无法读取视频");
        if (info.videoCodec == null) return new Result(false, "文件里没有画面");
        String[] codec;
        switch (extOf(fmt)) {
            case "mkv":  codec = h264("matroska"); break;
            case "mov":  codec = h264("mov"); break;
            case "flv":  codec = h264("flv"); break;
            case "3gp":  codec = h264("3gp"); break;
            case "avi":  codec = new String[]{"-c:v", "mpeg4", "-q:v", "3", "-c:a", "libmp3lame", "-b:a", "192k", "-f", "avi"}; break;
            case "webm": codec = new String[]{"-c:v", "libvpx", "-b:v", "2M", "-deadline", "realtime", "-cpu-used", "8",
                    "-c:a", "libopus", "-b:a", "128k", "-f", "webm"}; break;
            default:     codec = h264("mp4");
        }
        List<String> a = new ArrayList<>(Arrays.asList("-y", "-hide_banner", "-i", in, "-map", "0:v:0", "-map", "0:a:0?",
                "-vf", "scale=trunc(iw/2)*2:trunc(ih/2)*2", "-pix_fmt", "yuv420p"));
        a.addAll(Arrays.asList(codec));
        a.add(out);
        return run(a, out, info.durationMs, "正在转换视频格式", progress, cancel);
    }

    private static String[] h264(String muxer) {
        List<String> c = new ArrayList<>(Arrays.asList("-c:v", "libx264", "-preset", "veryfast", "-crf", "23",
                "-c:a", "aac", "-b:a", "128k"));
        if (muxer.equals("mp4") || muxer.equals("mov")) { c.add("-movflags"); c.add("+faststart"); }
        c.add("-f"); c.add(muxer);
        return c.toArray(new String[0]);
    }

    // ---------- 音频 + 封面 → 视频 ----------

    /** cover 为 null 时用默认的月亮图；输出 MP4，时长跟音频。 */
    public static Result audioToVideo(String audioIn, String cover, String out, Progress progress, Cancel cancel) {
        if (!available()) return new Result(false, "FFmpeg 引擎不可用：" + notReadyReason);
        MediaInfo info = probe(audioIn);
        if (info == null || info.audioCodec == null) return new Result(false, "音频文件读不出声音");
        List<String> a = new ArrayList<>(Arrays.asList("-y", "-hide_banner"));
        if (cover != null) {
            a.addAll(Arrays.asList("-loop", "1", "-framerate", "1", "-i", cover));
        } else {
            // 深色底 + 一弯月亮
            a.addAll(Arrays.asList("-f", "lavfi", "-i", "color=c=0x0F1115:s=1280x720:r=1,format=gray,"
                    + "geq=lum='if(lt(hypot(X-960,Y-200),90)*gte(hypot(X-925,Y-180),80),235,lum(X,Y))'"));
        }
        a.addAll(Arrays.asList("-i", audioIn, "-map", "0:v", "-map", "1:a:0",
                "-vf", "scale='trunc(min(1280,iw)/2)*2':-2,format=yuv420p",
                "-c:v", "libx264", "-preset", "veryfast", "-tune", "stillimage",
                "-c:a", "aac", "-b:a", "192k"));
        // 低帧率下 -shortest 会多出几十秒画面，时长已知就直接按音频截
        if (info.durationMs > 0) { a.add("-t"); a.add(String.format(Locale.US, "%.3f", info.durationMs / 1000.0)); }
        else a.add("-shortest");
        a.addAll(Arrays.asList("-movflags", "+faststart", "-f", "mp4", out));
        return run(a, out, info.durationMs, "正在生成静态帧视频", progress, cancel);
    }

    // ---------- 多段拼接 ----------

    /**
     * 按顺序拼成一个 MP4。规格一致时先无损拼接；规格不一致（编码/分辨率/有无音轨）或无损拼接失败时，
     * 统一成第一段的分辨率、30fps、44.1kHz 立体声后重编码拼接。workDir 放拼接清单。
     */
    public static Result concat(List<String> ins, String out, File workDir, Progress progress, Cancel cancel) {
        if (ins == null || ins.size() < 2) return new Result(false, "至少需要两段");
        if (!available()) return new Result(false, "FFmpeg 引擎不可用：" + notReadyReason);
        List<MediaInfo> infos = new ArrayList<>();
        long total = 0;
        for (String p : ins) {
            MediaInfo mi = probe(p);
            if (mi == null) return new Result(false, "无法读取：" + new File(p).getName());
            infos.add(mi);
            total += mi.durationMs;
        }
        if (sameSpec(infos)) {
            File dir = workDir != null ? workDir : new File(out).getAbsoluteFile().getParentFile();
            File list = new File(dir, "concat_" + System.currentTimeMillis() + ".txt");
            try {
                dir.mkdirs();
                try (Writer w = new OutputStreamWriter(new FileOutputStream(list), StandardCharsets.UTF_8)) {
                    for (String p : ins) w.write("file '" + new File(p).getAbsolutePath().replace("'", "'\\''") + "'\n");
                }
                Result r = run(new ArrayList<>(Arrays.asList("-y", "-hide_banner", "-f", "concat", "-safe", "0", "-i",
                        list.getAbsolutePath(), "-map", "0:v?", "-map", "0:a?", "-c", "copy",
                        "-movflags", "+faststart", "-f", "mp4", out)), out, total, "正在无损拼接", progress, cancel);
                if (r.ok || (cancel != null && cancel.cancelled())) return r;
            } catch (Exception ignored) {
            } finally {
                list.delete();
            }
        }
        return concatReencode(ins, infos, out, total, progress, cancel);
    }

    private static boolean sameSpec(List<MediaInfo> infos) {
        MediaInfo a = infos.get(0);
        for (MediaInfo b : infos) {
            if (!same(a.videoCodec, b.videoCodec) || a.width != b.width || a.height != b.height) return false;
            if (!same(a.audioCodec, b.audioCodec) || a.sampleRate != b.sampleRate
                    || !same(a.channelLayout, b.channelLayout)) return false;
        }
        return true;
    }

    private static boolean same(String x, String y) { return x == null ? y == null : x.equals(y); }

    private static Result concatReencode(List<String> ins, List<MediaInfo> infos, String out, long total,
                                         Progress progress, Cancel cancel) {
        int w = 0, h = 0;
        for (MediaInfo mi : infos) if (mi.videoCodec != null && mi.width > 0) { w = mi.width / 2 * 2; h = mi.height / 2 * 2; break; }
        boolean video = w > 0 && h > 0;
        List<String> a = new ArrayList<>(Arrays.asList("-y", "-hide_banner"));
        StringBuilder fc = new StringBuilder();
        StringBuilder join = new StringBuilder();
        for (int i = 0; i < ins.size(); i++) {
            MediaInfo mi = infos.get(i);
            a.add("-i"); a.add(ins.get(i));
            String sec = String.format(Locale.US, "%.3f", Math.max(mi.durationMs, 100) / 1000.0);
            if (video) {
                if (mi.videoCodec != null) {
                    fc.append('[').append(i).append(":v:0]scale=").append(w).append(':').append(h)
                      .append(":force_original_aspect_ratio=decrease,pad=").append(w).append(':').append(h)
                      .append(":(ow-iw)/2:(oh-ih)/2,setsar=1,fps=30,format=yuv420p[v").append(i).append("];");
                } else {
                    fc.append("color=c=black:s=").append(w).append('x').append(h).append(":r=30:d=").append(sec)
                      .append(",format=yuv420p[v").append(i).append("];");
                }
                join.append("[v").append(i).append(']');
            }
            if (mi.audioCodec != null) {
                fc.append('[').append(i).append(":a:0]aresample=44100,aformat=sample_fmts=fltp:channel_layouts=stereo[a")
                  .append(i).append("];");
            } else {
                // 没有音轨的片段补同样长度的静音
                fc.append("anullsrc=r=44100:cl=stereo,atrim=duration=").append(sec).append("[a").append(i).append("];");
            }
            join.append("[a").append(i).append(']');
        }
        fc.append(join).append("concat=n=").append(ins.size()).append(":v=").append(video ? 1 : 0).append(":a=1")
          .append(video ? "[v][a]" : "[a]");
        a.add("-filter_complex"); a.add(fc.toString());
        if (video) {
            a.addAll(Arrays.asList("-map", "[v]", "-c:v", "libx264", "-preset", "veryfast", "-crf", "23", "-pix_fmt", "yuv420p"));
        }
        a.addAll(Arrays.asList("-map", "[a]", "-c:a", "aac", "-b:a", "128k", "-movflags", "+faststart", "-f", "mp4", out));
        return run(a, out, total, "参数不一致，正在统一规格重编码拼接", progress, cancel);
    }

    // ---------- 执行 ----------

    private static Result run(List<String> args, String out, long totalMs, String stage, Progress progress, Cancel cancel) {
        if (cancel != null && cancel.cancelled()) return new Result(false, "已取消");
        if (progress != null) progress.on(0, stage);
        StringBuilder err = new StringBuilder();
        CountDownLatch done = new CountDownLatch(1);
        FFmpegSession s = FFmpegKit.executeWithArgumentsAsync(args.toArray(new String[0]),
                session -> done.countDown(),
                log -> {
                    if (log.getLevel() == Level.AV_LOG_ERROR || log.getLevel() == Level.AV_LOG_FATAL) {
                        synchronized (err) { err.append(log.getMessage()); }
                    }
                },
                stats -> {
                    if (progress != null && totalMs > 0) {
                        progress.on((int) Math.min(99, Math.max(0, (long) stats.getTime() * 100 / totalMs)), stage);
                    }
                });
        try {
            while (!done.await(200, TimeUnit.MILLISECONDS)) {
                if (cancel != null && cancel.cancelled()) {
                    FFmpegKit.cancel(s.getSessionId());
                    done.await(10, TimeUnit.SECONDS);
                    new File(out).delete();
                    return new Result(false, "已取消");
                }
            }
        } catch (InterruptedException e) {
            FFmpegKit.cancel(s.getSessionId());
            Thread.currentThread().interrupt();
            return new Result(false, "已中断");
        }
        ReturnCode rc = s.getReturnCode();
        File f = new File(out);
        if (ReturnCode.isSuccess(rc) && f.isFile() && f.length() > 0) {
            if (progress != null) progress.on(100, "完成");
            return new Result(true, "完成");
        }
        f.delete();
        String msg;
        synchronized (err) { msg = err.toString().trim(); }
        if (msg.isEmpty()) {
            if (rc == null) {
                String t = String.valueOf(s.getFailStackTrace()).trim();
                int nl = t.indexOf('\n');
                msg = nl > 0 ? t.substring(0, nl) : t;
            } else {
                msg = ReturnCode.isSuccess(rc) ? "输出文件为空" : "FFmpeg 返回 " + rc;
            }
        }
        // ffmpeg 的错误原因通常在最后几行
        return new Result(false, msg.length() > 300 ? msg.substring(msg.length() - 300) : msg);
    }
}
