/*
 * Stand-in backend: the ringtone/TTS service of tts-api.example (TtsApi and RingtoneStudioActivity
 * /api/tts/*): caps (engine state, voices, background-music presets), synthesize (speech mixed
 * over background music with lead-in and outro, as mp3), bgm (upload your own music), cover-image
 * and cover-video (the ringtone as an mp4 over a theme colour or an uploaded picture), and the
 * files made. The speech engine is Debian's flite inside ffmpeg: it speaks Latin letters and
 * digits; text without them is voiced as one short tone per character.
 */
package backend;

import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class TtsStub {
    private static final String HOST = "tts-api.example";
    private static final String[][] VOICES = {
        { "slt", "清亮女声（slt）", "女声" }, { "kal", "沉稳男声（kal）", "男声" },
        { "awb", "低沉男声（awb）", "男声" }, { "rms", "浑厚男声（rms）", "男声" },
    };
    private static final String[][] PRESETS = {
        // id, name, ffmpeg audio expression
        { "warm", "温暖钢琴", "0.25*sin(2*PI*262*t)*exp(-3*mod(t,0.5))+0.2*sin(2*PI*330*t)*exp(-3*mod(t+0.25,0.5))" },
        { "bright", "明亮节拍", "0.25*sin(2*PI*523*t)*lt(mod(t,0.25),0.12)+0.15*sin(2*PI*392*t)" },
        { "calm", "宁静长音", "0.2*sin(2*PI*196*t)+0.15*sin(2*PI*294*t)+0.1*sin(2*PI*392*t)" },
    };
    /** The background themes of the video ringtone, by the keys RingtoneStudioActivity sends; the first is its default. */
    private static final String[][] THEMES = {
        { "moon_blue", "0x1e3a8a" }, { "spring_red", "0xb91c1c" }, { "mint_green", "0x0f9b77" },
        { "violet", "0x5b21b6" }, { "gold", "0xb8860b" },
    };
    private static final long MAX_UPLOAD = 12L * 1024 * 1024;

    private TtsStub() {}

    private static File dir(String sub) {
        File d = new File(new File(Loopback.dataDir(), "tts"), sub);
        d.mkdirs();
        return d;
    }

    static void register(StubBackend b) {
        Store s = b.store;
        b.route(HOST, "GET", "/api/tts/caps", r -> {
            List<Object> voices = new ArrayList<>(), presets = new ArrayList<>();
            for (String[] v : VOICES) voices.add(Json.map("id", v[0], "name", v[1], "tag", v[2]));
            for (String[] p : PRESETS) presets.add(Json.map("id", "preset:" + p[0], "name", p[1], "preview", "/api/tts/preset/" + p[0] + ".mp3"));
            return Json.map("ok", true, "edgeTts", true, "engine", "flite", "voices", voices, "bgmPresets", presets,
                    "maxChars", 300, "themes", THEMES.length);
        });
        b.route(HOST, "GET", "/api/tts/preset/*", r -> {
            String id = r.path.substring("/api/tts/preset/".length()).replace(".mp3", "");
            File f = preset(id);
            return MediaFiles.serve(r, f, "audio/mpeg", id + ".mp3", false);
        });
        b.route(HOST, "POST", "/api/tts/bgm", r -> {
            byte[] data = r.body();
            if (data.length == 0) throw new ApiError(400, "音乐文件为空");
            if (data.length > MAX_UPLOAD) throw new ApiError(413, "音乐超过 12MB 上限");
            String id;
            synchronized (s) { id = s.hex(8); }
            File raw = new File(dir("bgm"), id + ".in");
            Files.write(raw.toPath(), data);
            File mp3 = new File(dir("bgm"), id + ".mp3");
            try {
                MediaFiles.ffmpeg("-i", raw.getAbsolutePath(), "-vn", "-ac", "2", "-ar", "44100", "-c:a", "libmp3lame", "-b:a", "128k", mp3.getAbsolutePath());
            } catch (ApiError e) {
                throw e;
            } catch (Exception e) {
                throw new ApiError(415, "无法识别的音乐文件");
            } finally {
                raw.delete();
            }
            return Json.map("ok", true, "bgm", "upload:" + id, "bytes", data.length);
        });
        b.route(HOST, "POST", "/api/tts/cover-image", r -> {
            byte[] data = r.body();
            if (data.length == 0) throw new ApiError(400, "图片为空");
            if (data.length > MAX_UPLOAD) throw new ApiError(413, "图片超过 12MB 上限");
            String id;
            synchronized (s) { id = s.hex(8); }
            File raw = new File(dir("img"), id + ".in");
            Files.write(raw.toPath(), data);
            try {
                MediaFiles.ffmpeg("-i", raw.getAbsolutePath(), "-vf", "scale=720:1280:force_original_aspect_ratio=increase,crop=720:1280",
                        "-frames:v", "1", new File(dir("img"), id + ".jpg").getAbsolutePath());
            } catch (Exception e) {
                throw new ApiError(415, "无法识别的图片");
            } finally {
                raw.delete();
            }
            return Json.map("ok", true, "image", "img:" + id);
        });
        b.route(HOST, "POST", "/api/tts/synthesize", r -> synthesize(s, r.json()));
        b.route(HOST, "POST", "/api/tts/cover-video", r -> coverVideo(s, r.json()));
        b.route(HOST, "GET", "/api/tts/file/*", r -> {
            String name = r.path.substring("/api/tts/file/".length());
            if (!name.matches("[0-9a-f]+\\.(mp3|mp4)")) throw new ApiError(404, "文件不存在");
            File f = new File(dir("out"), name);
            if (!f.isFile()) throw new ApiError(404, "文件不存在或已过期");
            return MediaFiles.serve(r, f, MediaFiles.mimeOf(name), name, false);
        });
    }

    private static synchronized File preset(String id) throws Exception {
        for (String[] p : PRESETS) {
            if (!p[0].equals(id)) continue;
            File f = new File(dir("preset"), id + ".mp3");
            if (!f.isFile()) {
                File tmp = new File(dir("preset"), id + ".tmp.mp3");
                MediaFiles.ffmpeg("-f", "lavfi", "-i", "aevalsrc=" + p[2].replace(",", "\\,") + ":s=44100:d=8", "-ac", "2", "-c:a", "libmp3lame", "-b:a", "128k", tmp.getAbsolutePath());
                if (!tmp.renameTo(f)) throw new ApiError(500, "无法保存背景乐");
            }
            return f;
        }
        throw new ApiError(404, "没有这个背景乐预设");
    }

    private static Object synthesize(Store s, JsonObject in) throws Exception {
        String text = Json.str(in, "text").trim();
        if (text.isEmpty()) throw new ApiError(400, "请输入要合成的文字");
        if (text.codePointCount(0, text.length()) > 300) throw new ApiError(413, "文字超过 300 字");
        String voice = Json.str(in, "voice").isEmpty() ? VOICES[0][0] : Json.str(in, "voice");
        boolean known = false;
        for (String[] v : VOICES) known |= v[0].equals(voice);
        if (!known) throw new ApiError(400, "没有这个音色：" + voice);
        long leadMs = Math.max(0, Math.min(5000, Json.lng(in, "bgmLeadMs", 0)));
        double outro = Math.max(0, Math.min(6.0, Double.parseDouble(Json.str(in, "bgmOutroSec").isEmpty() ? "0" : Json.str(in, "bgmOutroSec"))));
        File bgm = bgm(Json.str(in, "bgm"));
        String id;
        synchronized (s) { id = s.hex(8); }
        File work = dir("work");
        File speech = new File(work, id + ".wav");
        String spoken = text.replaceAll("[^A-Za-z0-9 ,.!?'-]+", " ").trim();
        try {
            if (!spoken.isEmpty()) {
                File tf = new File(work, id + ".txt");
                Files.write(tf.toPath(), spoken.getBytes(StandardCharsets.US_ASCII));
                MediaFiles.ffmpeg("-f", "lavfi", "-i", "flite=textfile=" + tf.getAbsolutePath() + ":voice=" + voice, "-ar", "22050", speech.getAbsolutePath());
                tf.delete();
            } else {
                int n = Math.min(60, text.codePointCount(0, text.length()));
                double d = n * 0.22;
                MediaFiles.ffmpeg("-f", "lavfi", "-i", "aevalsrc=0.4*sin(2*PI*(392+40*floor(t/0.22))*t)*lt(mod(t\\,0.22)\\,0.16):s=22050:d=" + fmt(d),
                        speech.getAbsolutePath());
            }
            double speechSec = MediaFiles.duration(speech);
            double total = leadMs / 1000.0 + speechSec + outro;
            File out = new File(dir("out"), id + ".mp3");
            if (bgm != null) {
                String fade = fmt(Math.max(0, total - 1.5));
                MediaFiles.ffmpeg("-i", speech.getAbsolutePath(), "-stream_loop", "-1", "-i", bgm.getAbsolutePath(), "-filter_complex",
                        "[0:a]aformat=channel_layouts=stereo,aresample=44100,adelay=" + leadMs + "|" + leadMs + "[v];"
                                + "[1:a]aresample=44100,volume=0.35,atrim=0:" + fmt(total) + ",afade=t=out:st=" + fade + ":d=1.5[m];"
                                + "[v][m]amix=inputs=2:duration=longest:normalize=0[a]",
                        "-map", "[a]", "-t", fmt(total), "-c:a", "libmp3lame", "-b:a", "128k", out.getAbsolutePath());
            } else {
                MediaFiles.ffmpeg("-i", speech.getAbsolutePath(), "-af", "adelay=" + leadMs + "|" + leadMs + ",apad=pad_dur=" + fmt(outro),
                        "-ac", "2", "-ar", "44100", "-c:a", "libmp3lame", "-b:a", "128k", out.getAbsolutePath());
            }
            String name = Store.clip(Json.str(in, "name"), 60);
            return Json.map("ok", true, "path", "/api/tts/file/" + id + ".mp3", "bytes", out.length(),
                    "name", name.isEmpty() ? "彩铃" : name, "durationSec", MediaFiles.duration(out), "voice", voice);
        } finally {
            speech.delete();
        }
    }

    /** The music of a "bgm" value: a preset, an upload, or a link to a site the stand-in serves. */
    private static File bgm(String v) throws Exception {
        if (v.isEmpty()) return null;
        if (v.startsWith("preset:")) return preset(v.substring(7));
        if (v.startsWith("upload:")) {
            File f = new File(dir("bgm"), v.substring(7).replaceAll("[^0-9a-f]", "") + ".mp3");
            if (!f.isFile()) throw new ApiError(404, "上传的背景乐已过期，请重新导入");
            return f;
        }
        if (v.startsWith("http://") || v.startsWith("https://")) {
            Loopback.Resp resp = Loopback.get(v, null);
            if (resp.code != 200 || resp.body.length == 0) throw new ApiError(502, "背景乐链接无法下载（HTTP " + resp.code + "）");
            File f = new File(dir("bgm"), "link_" + Integer.toHexString(v.hashCode()) + ".in");
            Files.write(f.toPath(), resp.body);
            return f;
        }
        throw new ApiError(400, "背景乐参数无效");
    }

    private static Object coverVideo(Store s, JsonObject in) throws Exception {
        String audio = Json.str(in, "audio");
        if (!audio.matches("/api/tts/file/[0-9a-f]+\\.mp3")) throw new ApiError(400, "请先生成彩铃");
        File a = new File(dir("out"), audio.substring("/api/tts/file/".length()));
        if (!a.isFile()) throw new ApiError(404, "彩铃音频已过期，请重新生成");
        String id;
        synchronized (s) { id = s.hex(8); }
        File out = new File(dir("out"), id + ".mp4");
        String image = Json.str(in, "image");
        List<String> args = new ArrayList<>();
        if (image.startsWith("img:")) {
            File img = new File(dir("img"), image.substring(4).replaceAll("[^0-9a-f]", "") + ".jpg");
            if (!img.isFile()) throw new ApiError(404, "封面图片已过期，请重新上传");
            args.addAll(List.of("-loop", "1", "-framerate", "2", "-i", img.getAbsolutePath()));
        } else {
            String theme = Json.str(in, "theme");
            String color = THEMES[0][1];
            for (String[] t : THEMES) if (t[0].equals(theme)) color = t[1];
            args.addAll(List.of("-f", "lavfi", "-i", "color=c=" + color + ":s=720x1280:r=2"));
        }
        args.addAll(List.of("-i", a.getAbsolutePath(), "-map", "0:v", "-map", "1:a", "-c:v", "libx264", "-preset", "ultrafast",
                "-tune", "stillimage", "-pix_fmt", "yuv420p", "-c:a", "aac", "-b:a", "128k", "-shortest", "-movflags", "+faststart", out.getAbsolutePath()));
        MediaFiles.ffmpeg(args.toArray(new String[0]));
        String name = Store.clip(Json.str(in, "name"), 60);
        return Json.map("ok", true, "path", "/api/tts/file/" + id + ".mp4", "bytes", out.length(), "name", name.isEmpty() ? "视频彩铃" : name);
    }

    private static String fmt(double d) { return String.format(Locale.ROOT, "%.3f", d); }
}
