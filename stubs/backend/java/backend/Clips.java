/*
 * Stand-in backend: the small catalogue of sample clips that the stand-ins of the video platforms
 * (bilibili, douyin, kuaishou, xiaohongshu), the aggregate parser and the karaoke site hand out.
 * Each clip's video (H.264/AAC mp4, a few seconds of a test pattern and a tone), cover (jpg) and
 * music (mp3) are made with ffmpeg the first time they are asked for, under the data folder.
 */
package backend;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class Clips {
    static final class Clip {
        final String platform, id, shortCode, title, author;
        final long cid;          // bilibili's page cid; the other platforms use 0
        final int tone;          // Hz of the clip's tone, different per clip
        final String pattern;    // ffmpeg test source of the clip's picture

        Clip(String platform, String id, String shortCode, String title, String author, long cid, int tone, String pattern) {
            this.platform = platform; this.id = id; this.shortCode = shortCode; this.title = title;
            this.author = author; this.cid = cid; this.tone = tone; this.pattern = pattern;
        }

        String key() { return platform + "_" + id; }
    }

    static final List<Clip> ALL;
    static {
        List<Clip> l = new ArrayList<>();
        l.add(new Clip("bilibili", "BV1Ab4y1X7cQ", "xK3mP9q", "晚霞下的城市延时摄影", "星河摄影社", 1500011234L, 440, "testsrc2"));
        l.add(new Clip("bilibili", "BV1Gt411c7Yz", "Qw8sT2e", "三分钟学会番茄炒蛋", "小厨房日记", 1500025678L, 523, "smptebars"));
        l.add(new Clip("douyin", "7301234567890123456", "iRk2Bf5", "海边的清晨 #旅行", "阿泽去远方", 0, 587, "testsrc"));
        l.add(new Clip("kuaishou", "3xq7pk2dwm9vn4a", "5fLp8Hx", "乡村小院的秋收", "老王种地", 0, 659, "rgbtestsrc"));
        l.add(new Clip("xiaohongshu", "6523f1a0000000001e03b7c2", "aB3dE7k", "周末咖啡探店vlog", "一只橘猫", 0, 698, "yuvtestsrc"));
        l.add(new Clip("kg", "Q1w2E3r4T5y6", "", "晴天（翻唱）", "练歌的小林", 0, 784, "testsrc2"));
        ALL = Collections.unmodifiableList(l);
    }

    private Clips() {}

    static Clip byId(String platform, String id) {
        for (Clip c : ALL) if (c.platform.equals(platform) && c.id.equals(id)) return c;
        return null;
    }

    static Clip byShortCode(String platform, String code) {
        for (Clip c : ALL) if (c.platform.equals(platform) && c.shortCode.equals(code)) return c;
        return null;
    }

    /** The clip whose platform id appears in a (resolved) link, or null. */
    static Clip inLink(String url) {
        if (url == null) return null;
        for (Clip c : ALL) if (!c.platform.equals("kg") && url.contains(c.id)) return c;
        return null;
    }

    private static File dir() {
        File d = new File(Loopback.dataDir(), "clips");
        d.mkdirs();
        return d;
    }

    static File video(Clip c) throws IOException {
        return make(c, ".mp4", out -> MediaFiles.ffmpeg(
                "-f", "lavfi", "-i", c.pattern + "=size=320x180:rate=15:duration=4",
                "-f", "lavfi", "-i", "sine=frequency=" + c.tone + ":duration=4",
                // Constant 2.5 Mbit/s: a clip of about 1.3 MB, big enough for the app's 4-part download.
                "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-b:v", "2500k", "-minrate", "2500k",
                "-maxrate", "2500k", "-bufsize", "1000k", "-x264-params", "nal-hrd=cbr",
                "-c:a", "aac", "-b:a", "64k", "-shortest", "-movflags", "+faststart", out.getAbsolutePath()));
    }

    static File cover(Clip c) throws IOException {
        return make(c, ".jpg", out -> MediaFiles.ffmpeg(
                "-f", "lavfi", "-i", c.pattern + "=size=320x180", "-frames:v", "1", out.getAbsolutePath()));
    }

    static File music(Clip c) throws IOException {
        return make(c, ".mp3", out -> MediaFiles.ffmpeg(
                "-f", "lavfi", "-i", "sine=frequency=" + (c.tone / 2) + ":duration=5",
                "-c:a", "libmp3lame", "-b:a", "64k", out.getAbsolutePath()));
    }

    /** The file of a kind ("video", "cover", "music"). */
    static File of(Clip c, String kind) throws IOException {
        switch (kind == null ? "video" : kind.toLowerCase(Locale.ROOT)) {
            case "cover": case "image": return cover(c);
            case "music": case "audio": return music(c);
            default: return video(c);
        }
    }

    private interface Maker { void make(File out) throws IOException; }

    private static synchronized File make(Clip c, String ext, Maker m) throws IOException {
        File f = new File(dir(), c.key() + ext);
        if (f.isFile() && f.length() > 0) return f;
        File tmp = new File(dir(), c.key() + ".tmp" + ext);
        m.make(tmp);
        if (!tmp.renameTo(f)) throw new IOException("无法保存示例媒体");
        return f;
    }
}
