/*
 * Holds a fixed catalogue of decoders and open-source projects as two static Ref arrays: one for
 * code the player integrates or calls, one for projects it only draws on. Ref.spoken turns an
 * entry into a single sentence. fullText joins a header carrying the total from count, each array
 * under its own heading and a closing licensing note into one newline-separated string.
 */
package com.ixverix.dibeta;

/**
 * 本地音乐播放器所使用 / 参考的开源仓库清单。
 */
public final class OpenSourceRefs {

    /**
     * The class only exposes static data and helpers, so it is never instantiated.
     */
    private OpenSourceRefs() {}

    /** 仓库条目 */
    public static final class Ref {
        /**
         * The fields are public and final so callers read entries straight from the arrays.
         */
        public final String name;
        public final String repo;
        public final String license;
        public final String role;
        public final String note;
        public Ref(String name, String repo, String license, String role, String note) {
            this.name = name;
            this.repo = repo;
            this.license = license;
            this.role = role;
            this.note = note;
        }
        /**
         * Joins name, role, license and note with Chinese punctuation; repo is not part of the
         * sentence. For example, name N, role R, license MIT and note T give "N，R，许可证 MIT。T".
         */
        public String spoken() {
            return name + "，" + role + "，许可证 " + license + "。" + note;
        }
    }

    /** 已接入 / 直接调用的项目 */
    public static final Ref[] INTEGRATED = {
        new Ref(
            "ffmpeg-kit (full-gpl 8.1.7)",
            "arthenica/ffmpeg-kit",
            "LGPL-3.0 / GPL-3.0（full-gpl 构建）",
            "软解码器（已在 APK 内）",
            "含 libvorbis、libopus、FLAC、LAME、dca、truehd、opencore-amr 等全套解码器；本播放器用它把 APE / WV / DSD / AC3 / DTS / WMA 等系统不认的格式转成 WAV 再播。"
        ),
        new Ref(
            "Android 系统 MediaPlayer / MediaCodec",
            "Android Open Source Project",
            "Apache-2.0（AOSP）",
            "主播放引擎（系统内置）",
            "原生支持 MP3 / WAV / FLAC / OGG / OPUS / M4A / AAC / AMR / 3GP，minSdk 21 全覆盖。"
        ),
        new Ref(
            "AndroidX Media3 / ExoPlayer 1.5.1",
            "androidx/media3（原 google/ExoPlayer）",
            "Apache-2.0",
            "可插拔引擎（官方 AAR 随包，本版未编入）",
            "交付目录附 7 个官方 AAR 与接入点 ExoPlaybackEngine；加一行 Gradle 依赖即自动启用。"
        ),
        new Ref(
            "AutoEq",
            "jaakkopasanen/AutoEq",
            "MIT",
            "均衡器预设数据源（20261128 接入）",
            "5000+ 耳机补偿曲线与 31Hz~16kHz 十段频段约定，MIT 允许商用与再分发；本播放器用其频段约定组织十段图形均衡器与十种预设。"
        ),
        new Ref(
            "AOSP android.media.audiofx",
            "Android Open Source Project",
            "Apache-2.0",
            "真正生效的多段均衡器 / 低音增强 / 混响（系统内置）",
            "Equalizer、BassBoost、PresetReverb 作用于当前 audio session，十段曲线按中心频率映射到设备实际频段，边听边调即时生效。"
        )
    };

    /** 项目参考 / 借鉴的开源实现 */
    public static final Ref[] REFERENCES = {
        new Ref(
            "Auxio",
            "OxygenCobalt/Auxio",
            "GPL-3.0",
            "参考：曲库组织 / 无损格式 / 回放增益",
            "Media3 ExoPlayer 内核，按歌曲 / 专辑 / 艺术家 / 流派 / 文件夹浏览，支持文件夹过滤与 bit-perfect 输出。本播放器借鉴其扫描与文件夹视图。"
        ),
        new Ref(
            "PixelPlayer",
            "theovilardo/PixelPlayer",
            "MIT",
            "参考：播放队列 / 均衡器 / 后台播放",
            "Media3 + FFmpeg，随机与循环、无缝播放、淡入淡出、播放队列拖拽、均衡器预设。本播放器借鉴其播放模式与队列推进逻辑。"
        ),
        new Ref(
            "Local Player",
            "cvc953/LocalPlayer",
            "MIT",
            "参考：文件管理器打开音频 / 睡眠定时",
            "Media3 引擎，支持从文件管理器打开音频、睡眠定时、M3U 歌单。本播放器借鉴其外部 intent 路由与定时停止。"
        ),
        new Ref(
            "SPICaMusic",
            "yangSpica27/SPICaMusic_Android",
            "MIT",
            "参考：10 段均衡器 / 频谱 / 文件夹扫描",
            "Media3 + 原生 DSP，10 段均衡器、响度归一化、顺序 / 随机 / 单曲循环。本播放器借鉴其音效档位与设置面板。"
        ),
        new Ref(
            "TagLib",
            "taglib/taglib",
            "LGPL-2.1 / MPL-1.1",
            "参考：音频标签解析",
            "MP3 / FLAC / OGG / M4A 元数据读写的事实标准；本版用系统 MediaStore 与FFprobeKit 读取标签，后续可接入 TagLib 做更完整的封面与内嵌歌词。"
        ),
        new Ref(
            "RootlessJamesDSP",
            "ThePBone/RootlessJamesDSP",
            "GPL-3.0",
            "参考：多段均衡 / 低音 / 混响的面板组织",
            "无需 root 的开源音效处理实现；本播放器只借鉴其参数组织，未引入其代码。"
        ),
        new Ref(
            "Wavelet",
            "pittvandewitt/Wavelet",
            "免费增值 / 非开源 EULA",
            "仅交互参考（明确不套用其代码）",
            "九段图示均衡与 AutoEq 库做得好，但 EULA 限定个人非商用，因此只参考交互，实现走 AOSP audiofx + AutoEq 频段约定。"
        )
    };

    /**
     * Derived from the array lengths, 5 integrated plus 7 referenced for 12, so it follows any
     * entries added or removed.
     */
    public static int count() {
        return INTEGRATED.length + REFERENCES.length;
    }

    /** 长文本版本，不含星号 */
    public static String fullText() {
        StringBuilder b = new StringBuilder();
        // The header total comes from count(), so it always matches the number of lines listed
        // below it.
        b.append("本地音乐播放器用到的解码器与开源仓库，一共 ").append(count()).append(" 个。\n");
        b.append("\n【已接入 / 直接调用】\n");
        // Each entry becomes one line with a middle-dot prefix and a trailing newline; the
        // heading's leading newline leaves a blank line between sections.
        for (Ref r : INTEGRATED) b.append("· ").append(r.spoken()).append('\n');
        b.append("\n【功能与架构参考】\n");
        for (Ref r : REFERENCES) b.append("· ").append(r.spoken()).append('\n');
        // The closing note has no trailing newline, so the text ends right after it.
        b.append("\n说明：所有开源项目都保留原作者与许可证，仅调用 / 借鉴其公开实现，不修改其源码、不冒用其名称。许可证原件随完整源码包提供。");
        return b.toString();
    }
}
