/*
 * Holds reverb, voice and scene presets as static tables and assembles a chosen reverb and voice,
 * plus optional ProParams, into one FFmpeg filter_complex string. buildComplex clamps the indices
 * and builds one processing chain in a fixed order: pitch shift, three-band EQ, the voice's extra
 * filters, layered echo, then the advanced parameters. It then splits the input audio into a dry
 * branch and a processed branch, scales each by the mix setting, and mixes them through a limiter.
 * Scenes point at reverbs and voices by array position, so the order of REVERBS and VOICES is part
 * of the data.
 */
package com.ixverix.dibeta;

import java.util.Locale;

/** 混响 / 音色 / 场景预设 + FFmpeg 滤镜链拼装。 */
public final class MixPresets {
    /**
     * Only static members are used, so the private constructor keeps the class from being
     * instantiated.
     */
    private MixPresets() {}

    /**
     * A room preset. delays and decays are '|'-separated lists passed straight into aecho, so both
     * lists must hold the same number of entries. layers is how many copies of that aecho
     * reverbChain chains in series. extra is an optional filter string appended once after the
     * last copy.
     */
    public static final class Reverb {
        /**
         * An empty delays string, as in the first preset, makes reverbChain return nothing,
         * whatever layers says.
         */
        public final String name, desc, delays, decays, extra;
        public final int layers;
        public Reverb(String n, String d, String del, String dec, int l, String ex) {
            name = n; desc = d; delays = del; decays = dec; layers = l; extra = ex;
        }
    }

    /**
     * A voice preset. semitones goes to pitchChain and bassDb, midDb and trebleDb go to eqChain,
     * where zero skips that band. extra is raw filter text appended after the EQ, so it must be a
     * valid comma-separated FFmpeg filter list or empty.
     */
    public static final class Voice {
        public final String name, desc, extra;
        public final int semitones, bassDb, midDb, trebleDb;
        public Voice(String n, String d, int st, int bass, int mid, int treble, String ex) {
            name = n; desc = d; semitones = st; bassDb = bass; midDb = mid; trebleDb = treble; extra = ex;
        }
    }

    /**
     * A ready-made pairing. reverb and voice are positions in REVERBS and VOICES: the first
     * scene's 1 and 44 pick "KTV" and "KTV 人声". Inserting, removing or reordering entries in those
     * arrays silently changes what every scene points at.
     */
    public static final class Scene {
        public final String name, desc;
        public final int reverb, voice, wet, strength;
        public Scene(String n, String d, int rv, int v, int w, int s) {
            name = n; desc = d; reverb = rv; voice = v; wet = w; strength = s;
        }
    }

    /**
     * Indexed by position from SCENES and from the reverbIdx passed to buildComplex. New entries
     * are safest appended at the end.
     */
    public static final Reverb[] REVERBS = {
        // 经典
        new Reverb("原声·无混响",  "干声直达，不加任何空间反射", "", "", 0, ""),
        new Reverb("KTV",         "中等早期反射 + 两层叠加，人声靠前", "60|120|180", "0.50|0.34|0.20", 2, "highpass=f=80"),
        new Reverb("录音棚",       "极短反射、干净紧实，近似吸音室", "18|32", "0.22|0.12", 1, "highpass=f=60"),
        new Reverb("客厅",         "小空间短混响，自然不糊", "35|70|105", "0.36|0.22|0.12", 1, ""),
        new Reverb("音乐厅",       "长尾大厅，两层叠加更饱满", "80|160|260|360", "0.60|0.46|0.32|0.20", 2, ""),
        new Reverb("教堂",         "超长尾三层叠加，庄严空灵", "150|300|500|720", "0.78|0.66|0.52|0.38", 3, "highpass=f=100"),
        new Reverb("浴室",         "瓷砖硬反射，密集短回声", "22|45|68|90", "0.52|0.40|0.30|0.20", 2, "highpass=f=300"),
        new Reverb("山谷",         "大延迟远回声，空旷辽远", "300|600|920", "0.58|0.40|0.24", 2, ""),
        // 音频工程术语
        new Reverb("板式 Plate",   "金属板密集反射，明亮顺滑", "12|26|41|57|73", "0.48|0.40|0.32|0.24|0.16", 2, ""),
        new Reverb("弹簧 Spring",  "经典吉他箱弹簧混响，微微金属味", "38|43|49", "0.66|0.56|0.44", 2, "highpass=f=180"),
        new Reverb("反向 Reverse", "由远及近的反向尾音，氛围感", "90|180|270", "0.20|0.42|0.68", 2, ""),
        new Reverb("门控 Gated",   "短促截断的 80 年代鼓组空间", "45|90|135", "0.60|0.30|0.10", 1, "acompressor=threshold=0.2:ratio=4"),
        new Reverb("黑胶唱片室",   "78 转唱片的窄频与轻微摩擦反射，怀旧暖声", "26|52|78", "0.42|0.30|0.18", 2, "highpass=f=250,lowpass=f=6000"),
        new Reverb("古刹大殿",     "高大木构殿堂，长尾庄严", "180|360|560|760", "0.72|0.60|0.46|0.32", 3, "highpass=f=90"),
        new Reverb("宫廷戏台",     "中式戏台，中长尾但咬字清晰", "70|140|210", "0.50|0.38|0.24", 2, "highpass=f=120"),
        new Reverb("山间古亭",     "开阔自然短反射，古琴庭院韵味", "90|180|270", "0.40|0.28|0.16", 1, ""),
        // 场景化
        new Reverb("体育场",       "万人场馆超大空间，超长尾", "220|440|680|920|1200", "0.70|0.60|0.48|0.36|0.24", 3, "highpass=f=80"),
        new Reverb("地下车库",     "混凝土空旷，密集硬反射", "40|80|120|160", "0.62|0.48|0.36|0.24", 2, "highpass=f=100"),
        new Reverb("电话亭",       "极小密闭空间，短促闷响", "12|24|36", "0.34|0.22|0.12", 1, "highpass=f=300,lowpass=f=3400"),
        new Reverb("老式舞厅",     "弹簧混响与球灯年代感", "48|96|144", "0.58|0.44|0.30", 2, "highpass=f=160"),
        new Reverb("峡谷剧场",     "露天远山回声，层层递进", "260|520|780|1040", "0.62|0.48|0.34|0.22", 2, ""),
        new Reverb("太空舱",       "金属密闭短反射加飘忽尾音", "18|36|54|72|90", "0.46|0.38|0.30|0.22|0.14", 2, "highpass=f=140"),
        // 与位置 / 水有关
        new Reverb("瓷砖浴室·近场", "贴脸瓷砖硬反射，湿声明显", "14|28|42|56", "0.58|0.44|0.32|0.20", 2, "highpass=f=360"),
        new Reverb("淋浴间",       "水流散射的细密短反射", "10|20|30|40|50", "0.50|0.40|0.30|0.22|0.14", 2, "highpass=f=420,lowpass=f=9000"),
        new Reverb("浴缸放水",     "半封闭水面低频共鸣", "24|48|72|96", "0.54|0.42|0.30|0.18", 2, "highpass=f=180"),
        new Reverb("玻璃淋浴房",   "玻璃面更亮更锐的反射", "12|24|36|48|60", "0.62|0.48|0.36|0.26|0.16", 2, "highpass=f=500"),
        new Reverb("公共澡堂",     "大而空、人声嘈杂的长反射", "70|140|210|280", "0.62|0.50|0.36|0.24", 3, "highpass=f=140"),
        new Reverb("蒸汽桑拿房",   "木壁吸音中带闷湿尾音", "26|52|78|104", "0.40|0.30|0.20|0.12", 2, "highpass=f=200,lowpass=f=7000"),
        new Reverb("大理石浴室",   "硬石材明亮长反射", "30|60|90|120|150", "0.64|0.52|0.40|0.28|0.18", 2, "highpass=f=260"),
        new Reverb("洗手间",       "极小空间短促闷响", "8|16|24|32", "0.36|0.26|0.16|0.10", 1, "highpass=f=320,lowpass=f=5000"),
        new Reverb("室内游泳馆",   "大面积水面与瓷砖的超长尾", "120|240|360|480|600", "0.70|0.58|0.46|0.34|0.22", 3, "highpass=f=120"),
        new Reverb("回音楼梯间",   "层层台阶的规则回声", "55|110|165|220|275", "0.56|0.44|0.34|0.24|0.16", 2, "highpass=f=200"),
        new Reverb("剧场",         "中型剧院，语音清晰带适度厅堂感", "65|130|195|260", "0.52|0.40|0.28|0.18", 2, "highpass=f=110"),
        new Reverb("酒吧",         "小而闷的木质空间，人声贴近", "28|56|84", "0.44|0.32|0.20", 2, "highpass=f=150,lowpass=f=9000"),
        new Reverb("演唱会",       "万人场馆大合唱式长尾", "200|400|600|800|1000", "0.72|0.62|0.50|0.38|0.26", 3, "highpass=f=80"),
        new Reverb("电梯轿厢",     "金属小盒子的极短闷响", "9|18|27", "0.32|0.22|0.12", 1, "highpass=f=280,lowpass=f=6000"),
        new Reverb("飞机客舱",     "窄体机舱均匀低反射与引擎底噪", "34|68|102", "0.34|0.24|0.14", 2, "highpass=f=90,lowpass=f=8000"),
        new Reverb("高铁车厢",     "长条形空间，反射规则而轻", "45|90|135", "0.30|0.20|0.12", 1, "highpass=f=100"),
        new Reverb("地铁隧道",     "长筒形空间，拖尾明显", "150|300|450|600", "0.60|0.48|0.36|0.24", 3, "highpass=f=90"),
        new Reverb("山洞溶洞",     "不规则岩壁的散射长回声", "210|420|630|840", "0.66|0.54|0.42|0.30", 3, "highpass=f=70"),
        new Reverb("水下泳池",     "低频闷响加气泡散射", "40|80|120|160", "0.48|0.36|0.24|0.14", 2, "lowpass=f=900"),
        new Reverb("空旷仓库",     "大平面硬反射，尾音干净", "130|260|390|520", "0.58|0.46|0.34|0.22", 2, "highpass=f=80"),
        new Reverb("图书馆",       "书架吸音，极短近场反射", "16|32|48", "0.20|0.12|0.07", 1, "highpass=f=120"),
        new Reverb("铁皮屋",       "薄金属板共振，微微颤响", "22|33|44|55", "0.58|0.48|0.38|0.28", 2, "highpass=f=200"),
        new Reverb("窑洞",         "拱形土壁，温暖中长尾", "85|170|255|340", "0.50|0.40|0.30|0.20", 2, "highpass=f=110,lowpass=f=9000"),
        new Reverb("蒙古包",       "圆形毡房，柔和包裹感", "48|96|144|192", "0.42|0.32|0.22|0.14", 2, "highpass=f=130"),
        new Reverb("船舱",         "狭长金属舱室，短硬反射", "20|40|60|80", "0.50|0.38|0.28|0.18", 2, "highpass=f=160"),
        new Reverb("古城墙根",     "高墙单侧反射，远而清晰", "180|360|540", "0.56|0.42|0.28", 2, "highpass=f=100"),
        new Reverb("雨夜屋檐",     "近距离滴答短反射与湿润空气感", "18|36|54|72", "0.40|0.30|0.20|0.12", 2, "highpass=f=250,lowpass=f=10000"),
        new Reverb("老式影院",     "软座椅吸音加银幕方向反射", "60|120|180", "0.44|0.32|0.20", 2, "highpass=f=100,lowpass=f=11000"),
        new Reverb("防空洞",       "厚壁混凝土，超长低沉尾音", "240|480|720|960", "0.68|0.56|0.44|0.32", 3, "highpass=f=70"),
    };

    /**
     * Indexed by position from SCENES and from voiceIdx. Entries with semitones 0 and all bands 0
     * contribute only their extra text, and the first entry contributes nothing at all.
     */
    public static final Voice[] VOICES = {
        // 基础变声（音高重映射）
        new Voice("原声",      "不做任何音色处理", 0, 0, 0, 0, ""),
        new Voice("男调·低沉", "降 4 个半音，低频加厚", -4, 4, 0, -1, ""),
        new Voice("男调·磁性", "降 2 个半音，中低频微抬", -2, 2, 2, 0, ""),
        new Voice("女调·清亮", "升 4 个半音，高频通透", 4, -1, 0, 3, ""),
        new Voice("女调·甜美", "升 3 个半音，柔和顺滑", 3, 0, 1, 2, "lowpass=f=12000"),
        new Voice("小萝莉",    "升 7 个半音，明亮童声", 7, -2, 1, 4, ""),
        new Voice("正太",      "升 5 个半音，少年清嗓", 5, 0, 1, 2, ""),
        new Voice("大叔",      "降 6 个半音，浑厚成熟", -6, 5, 1, -2, ""),
        new Voice("少年",      "降 1 个半音，自然清爽", -1, 0, 1, 1, ""),
        new Voice("少女",      "升 5 个半音，轻盈", 5, -1, 0, 3, ""),
        new Voice("御姐",      "升 2 个半音，低频稳、气场足", 2, 2, 1, 1, ""),
        // 修饰效果
        new Voice("老年",      "降 3 个半音，压高频", -3, 1, 0, -5, "lowpass=f=6000"),
        new Voice("花栗鼠",    "升 12 个半音，极速卡通", 12, -3, 0, 5, ""),
        new Voice("恶魔",      "降 12 个半音，低沉压迫", -12, 6, 2, -3, "acompressor=threshold=0.1:ratio=6"),
        new Voice("天使",      "升 9 个半音，空灵轻盈", 9, -2, 0, 4, "chorus=0.5:0.7:50:0.4:0.25:2"),
        new Voice("机器人",    "金属环形调制", 0, 0, 3, 2, "flanger=depth=8:delay=3"),
        new Voice("电音",      "镶边扫频，电子质感", 0, 1, 0, 2, "flanger=depth=5"),
        // 设备 / 音色修饰
        new Voice("电话音",    "300~3400Hz 带通，听筒质感", 0, -6, 0, -4, "highpass=f=300,lowpass=f=3400"),
        new Voice("收音机",    "窄带 + 轻失真，老式喇叭", 0, -4, 2, -6, "highpass=f=500,lowpass=f=4000,acompressor=threshold=0.3:ratio=8"),
        new Voice("留声机",    "78 转唱片的窄频与摩擦感", 0, -5, 3, -8, "highpass=f=250,lowpass=f=5000,aecho=0.7:0.5:40:0.2"),
        new Voice("磁带",      "轻微抖晃 wow & flutter", 0, 0, 0, -2, "vibrato=f=4:d=0.25"),
        new Voice("8bit",      "低采样率芯片音", 0, -3, 0, -3, "aresample=11025,highpass=f=180,lowpass=f=5000"),
        new Voice("水下",      "低通闷响，像在水里", 0, 3, -2, -12, "lowpass=f=800"),
        new Voice("太空",      "长延迟飘忽回响", 0, -2, 0, 2, "aecho=0.8:0.7:400|800:0.5|0.3"),
        new Voice("合唱",      "多人齐唱的厚度", 0, 0, 1, 1, "chorus=0.6:0.8:55:0.5:0.3:3"),
        new Voice("镶边",      "喷气式扫频", 0, 0, 0, 1, "flanger=depth=10"),
        new Voice("相位",      "迷幻相位旋转", 0, 0, 0, 1, "aphaser=in_gain=0.4:out_gain=0.7:delay=3:decay=0.4:speed=0.6"),
        new Voice("颤音",      "音高周期抖动", 0, 0, 0, 0, "vibrato=f=6:d=0.5"),
        new Voice("哇音",      "音量周期起伏", 0, 0, 0, 0, "tremolo=f=5:d=0.6"),
        new Voice("失真",      "硬压缩过载感", 0, 2, 3, 2, "acompressor=threshold=0.05:ratio=12:attack=1:release=50,alimiter=limit=0.9"),
        new Voice("空灵",      "高音抬升 + 轻混响", 0, -3, 0, 4, "aecho=0.7:0.5:180|360:0.35|0.2"),
        new Voice("金属",      "中高频尖峰共振", 0, -4, 8, 4, "equalizer=f=2800:t=q:w=1.5:g=7"),
        new Voice("磁性",      "低频微抬、齿音收敛", -1, 3, 2, -2, ""),
        new Voice("甜美",      "高频柔化、齿音不刺", 2, 0, 1, 2, "lowpass=f=11000"),
        new Voice("清亮",      "高频通透、细节更多", 1, -1, 0, 5, ""),
        new Voice("温暖",      "模拟味，低频饱满", -1, 3, 1, -2, "lowpass=f=13000"),
        new Voice("浑厚",      "低频堆叠，胸腔共鸣", -3, 6, 1, -3, ""),
        new Voice("沙哑",      "压缩 + 中频颗粒", 0, 1, 4, -2, "acompressor=threshold=0.2:ratio=5,equalizer=f=1600:t=q:w=2:g=4"),
        new Voice("鼻音",      "1kHz 附近共振峰", 0, -2, 7, -1, "equalizer=f=1000:t=q:w=1.2:g=6"),
        new Voice("柔和",      "压掉刺耳高频", 0, 1, 0, -5, "lowpass=f=8000"),
        new Voice("清脆",      "高频明亮、颗粒清楚", 0, -2, 0, 6, ""),
        new Voice("粗犷",      "降调 + 低频冲击", -4, 5, 2, -2, "acompressor=threshold=0.15:ratio=4"),
        // 扩展 - 修饰 / 人声
        new Voice("教堂合唱",  "合唱 + 长尾空间", 0, 0, 2, 2, "chorus=0.5:0.7:60:0.4:0.3:3,aecho=0.7:0.6:200|420:0.5|0.3"),
        new Voice("峡谷回声",  "大延迟远回声", 0, 0, 0, 1, "aecho=0.8:0.7:350|700:0.55|0.32"),
        new Voice("KTV 人声",  "人声靠前 + 轻压缩", 0, 1, 2, 2, "acompressor=threshold=0.25:ratio=3,highpass=f=90"),
        new Voice("录音棚干声","干净紧实、无染色的直达声", 0, 0, 0, 0, "acompressor=threshold=0.3:ratio=2,highpass=f=70"),
        new Voice("慢速",      "放慢而不变调（氛围）", 0, 0, 0, 0, "atempo=0.8"),
        new Voice("快速",      "加速而不变调（快讲）", 0, 0, 0, 0, "atempo=1.25"),
        new Voice("广播腔",    "播音员标准频响", -1, 2, 3, 1, "acompressor=threshold=0.2:ratio=4,highpass=f=120"),
        new Voice("童声",      "升 8 个半音，清脆", 8, -2, 0, 4, ""),
        new Voice("幽灵",      "颤音 + 飘忽长尾", 0, -2, 0, 2, "vibrato=f=3:d=0.4,aecho=0.7:0.6:300|600:0.45|0.3"),
        new Voice("消立体声",  "左右声道合并成单声道，老设备兼容", 0, 0, 0, 0, "pan=stereo|c0=c0|c1=c0"),
        new Voice("立体声扩展","拉开声场宽度，耳机更开阔", 0, 0, 0, 0, "extrastereo=m=2.5"),
        new Voice("声像偏左",  "整体声像往左移，做对白定位", 0, 0, 0, 0, "stereotools=balance_out=-0.7"),
        new Voice("声像偏右",  "整体声像往右移，做对白定位", 0, 0, 0, 0, "stereotools=balance_out=0.7"),
        new Voice("人声消除",  "抵消中置人声，留下伴奏做卡拉OK", 0, 0, 0, 0, "pan=stereo|c0=c0-c1|c1=c1-c0,highpass=f=60"),
        new Voice("中置人声提取","只留中置人声，压掉两侧伴奏", 0, 0, 2, 0, "equalizer=f=1000:t=q:w=0.8:g=5,lowpass=f=5000"),
        new Voice("齿音消除",  "压掉刺耳的嘶嘶齿音", 0, 0, 0, 0, "equalizer=f=6500:t=q:w=2:g=-9,acompressor=threshold=0.3:ratio=3"),
        new Voice("底噪门",    "压掉段落间的沙沙底噪", 0, 0, 0, 0, "acompressor=threshold=0.02:ratio=20:attack=1:release=150,highpass=f=80"),
        new Voice("低音炮",    "60Hz 以下重低音冲击", 0, 0, 0, 0, "equalizer=f=55:t=q:w=1.2:g=10,alimiter=limit=0.95"),
        new Voice("增高低音",  "低频与高频一起抬，V 型频响", 0, 0, 0, 0, "bass=g=7:f=110,treble=g=5:f=8000"),
        new Voice("降低高音",  "把高频整体压暗，不刺耳", 0, 0, 0, 0, "treble=g=-10:f=8000,lowpass=f=9000"),
        new Voice("黑胶炒豆",  "窄频加轻微颗粒摩擦，老唱片味", 0, 0, 0, 0, "highpass=f=180,lowpass=f=6500,aecho=0.8:0.6:18|36:0.16|0.10"),
        new Voice("磁带饱和",  "磁带过载的软压缩与暖声", 0, 0, 0, 0, "acompressor=threshold=0.25:ratio=6:attack=5:release=120,lowpass=f=12000"),
        new Voice("AM 广播",   "调幅电台窄带与轻微失真", 0, 0, 0, 0, "highpass=f=200,lowpass=f=4500,acompressor=threshold=0.2:ratio=8"),
        new Voice("短波电台",  "远距短波的飘忽与窄带", 0, 0, 0, 0, "highpass=f=300,lowpass=f=3400,vibrato=f=1.5:d=0.2,aecho=0.8:0.5:120:0.18"),
        new Voice("对讲机",    "按键通话的方窄带与压缩", 0, 0, 0, 0, "highpass=f=400,lowpass=f=3200,acompressor=threshold=0.15:ratio=12,alimiter=limit=0.85"),
        new Voice("老电影",    "光学声轨窄频加轻微抖晃", 0, 0, 0, 0, "highpass=f=160,lowpass=f=6000,vibrato=f=2:d=0.15,aecho=0.8:0.5:60:0.12"),
        new Voice("默片钢琴",  "极窄中频，像老胶片配乐", 0, 0, 0, 0, "highpass=f=300,lowpass=f=3200,equalizer=f=1000:t=q:w=1.0:g=3"),
        new Voice("ASMR 双耳", "极近场 + 左右轻微错位，贴耳感", 0, 0, 0, 0, "extrastereo=m=1.8,aecho=0.8:0.5:12|24:0.18|0.10"),
        new Voice("三度和声",  "叠一个三度和声，人声更厚", 0, 0, 0, 0, "chorus=0.5:0.6:50:0.35:0.25:2,equalizer=f=1000:t=q:w=1.0:g=2"),
        new Voice("五度和声",  "叠一个五度和声，合唱感更强", 0, 0, 0, 0, "chorus=0.6:0.8:60:0.45:0.30:3"),
        new Voice("长延迟",    "单次长延迟，明显拖尾", 0, 0, 0, 0, "aecho=0.8:0.65:800:0.55"),
        new Voice("乒乓延迟",  "左右交替的双延迟", 0, 0, 0, 0, "aecho=0.8:0.7:280|560:0.45|0.30,extrastereo=m=1.6"),
        new Voice("回声",      "清晰可辨的远回声", 0, 0, 0, 0, "aecho=0.8:0.7:420|840:0.50|0.28"),
        new Voice("过载",      "硬削波过载，摇滚吉他质感", 0, 0, 0, 0, "acompressor=threshold=0.03:ratio=20:attack=1:release=20,alimiter=limit=0.8"),
        new Voice("娃娃音",    "升 9 个半音的软糯娃娃腔", 9, 0, 1, 3, "lowpass=f=10000"),
        new Voice("小黄人",    "升 10 个半音加鼻音共振，卡通小兵", 10, -1, 5, 3, "equalizer=f=1200:t=q:w=1.4:g=5"),
        new Voice("高通滤波",  "只留高频，切掉全部低频", 0, 0, 0, 0, "highpass=f=2000"),
        new Voice("低通滤波",  "只留低频，切掉全部高频", 0, 0, 0, 0, "lowpass=f=1200"),
        new Voice("响度统一",  "把忽大忽小的音量拉平", 0, 0, 0, 0, "acompressor=threshold=0.35:ratio=6:attack=10:release=200,alimiter=limit=0.92"),
        new Voice("闪避人声",  "人声出现时自动压低伴奏", 0, 0, 0, 0, "acompressor=threshold=0.25:ratio=5:attack=5:release=250"),
    };

    /**
     * Every reverb and voice position used here lies inside the current array sizes. A scene whose
     * voice is 71 relies on "五度和声" staying at that position.
     */
    public static final Scene[] SCENES = {
        new Scene("KTV 现场",       "KTV 空间 + KTV 人声，人声靠前、空间感足", 1, 44, 38, 62),
        new Scene("录音棚干声",     "极短反射 + 干净直达声，适合清唱", 2, 45, 12, 30),
        new Scene("教堂合唱",       "超长尾空间 + 合唱厚度，庄严空灵", 5, 42, 55, 78),
        new Scene("直播甜美人声",   "甜美女声 + 录音棚短混响，齿音不刺", 2, 33, 28, 45),
        new Scene("广播剧旁白",     "广播腔 + 干净紧实空间，对白清晰", 2, 48, 18, 35),
        new Scene("磁性男声",       "低沉磁性 + 客厅自然空间", 3, 32, 30, 50),
        new Scene("萝莉童声",       "小萝莉 + 轻快小空间", 3, 5, 32, 48),
        new Scene("电音 Remix",     "电音镶边 + 板式明亮空间", 8, 16, 45, 70),
        new Scene("老唱片留声机",   "留声机窄频 + 反向氛围尾音", 10, 19, 40, 60),
        new Scene("山谷空灵",       "山谷远回声 + 空灵高音", 7, 30, 52, 72),
        new Scene("电话对白",       "电话音带通 + 无混响，影视对白质感", 0, 17, 0, 20),
        new Scene("ASMR 耳语",      "柔和高频 + 极短反射，贴近耳边", 2, 39, 15, 25),
        new Scene("演唱会大合唱",   "音乐厅长尾 + 合唱厚度，现场感", 4, 42, 48, 75),
        new Scene("8bit 游戏音",   "芯片音 + 门控短促空间", 11, 21, 25, 40),
        new Scene("深夜电台",       "温暖低频 + 客厅空间，深夜陪伴感", 3, 35, 30, 45),
        new Scene("鬼畜机械音",     "机器人 + 弹簧金属混响", 9, 15, 42, 65),
        new Scene("浴室清唱",       "瓷砖硬反射 + 甜美人声，随手一唱也有空间", 6, 33, 45, 60),
        new Scene("LiveHouse 现场", "音乐厅长尾 + 磁性男声，现场包裹感", 4, 32, 50, 80),
        new Scene("播客访谈",       "干净紧实 + 广播腔，多人口播也清晰", 2, 48, 14, 30),
        new Scene("戏曲舞台",       "板式明亮 + 清亮女调，咬字通透", 8, 3, 38, 55),
        new Scene("Lo-Fi 慢摇",     "低沉温暖 + 客厅空间，慵懒松弛", 3, 35, 35, 45),
        new Scene("游戏开麦",       "门控短促空间 + 正太少年音", 11, 6, 22, 38),
        new Scene("冥想白噪音",     "山谷远回声 + 空灵高音，空旷放空", 7, 30, 60, 55),
        new Scene("老收音机",       "留声机窄频 + 反向氛围，复古颗粒", 10, 18, 30, 50),
        new Scene("黑胶唱片·暖声", "黑胶唱片室 + 留声机窄频，78 转年代感", 12, 19, 42, 58),
        new Scene("黑胶唱片·人声", "黑胶唱片室 + 温暖音色，人声贴耳不刺", 12, 35, 34, 48),
        new Scene("老磁带随身听",   "磁带抖晃 + 客厅空间，90 年代随身听", 3, 20, 32, 45),
        new Scene("卡带机翻录",     "老式舞厅 + 收音机窄频，沙沙颗粒", 19, 18, 40, 55),
        new Scene("老收音机点歌",   "老式舞厅 + 广播腔，深夜点歌节目", 19, 48, 30, 50),
        new Scene("民国留声机",     "黑胶唱片室 + 留声机 + 长尾氛围", 12, 19, 48, 68),
        new Scene("古琴庭院",       "山间古亭 + 空灵高音，古风清雅", 15, 30, 44, 55),
        new Scene("古刹钟声",       "古刹大殿 + 教堂合唱，庄严空灵", 13, 42, 58, 80),
        new Scene("戏曲大舞台",     "宫廷戏台 + 清亮女调，咬字通透", 14, 3, 36, 55),
        new Scene("宫廷大典",       "古刹大殿 + 浑厚男声，恢弘大气", 13, 36, 56, 78),
        new Scene("书院吟诵",       "山间古亭 + 广播腔，书卷气", 15, 48, 26, 38),
        new Scene("万人体育场",     "体育场超大空间 + 合唱厚度，现场大合唱", 16, 42, 62, 85),
        new Scene("航站楼广播",     "地下车库 + 广播腔，公共空间播报", 17, 48, 30, 45),
        new Scene("地下车库清唱",   "地下车库硬反射 + 磁性男声", 17, 32, 48, 66),
        new Scene("电话亭对白",     "电话亭极小空间 + 电话音，影视密谈", 18, 17, 8, 22),
        new Scene("衣柜耳语",       "录音棚极短反射 + 柔和高频，贴近耳边", 2, 39, 10, 20),
        new Scene("老式舞厅慢四",   "老式舞厅 + 温暖低频，交谊舞年代", 19, 35, 44, 60),
        new Scene("校园广播站",     "客厅空间 + 广播腔，清晨校园喇叭", 3, 48, 24, 38),
        new Scene("除夕晚会",       "音乐厅长尾 + 清亮女调，喜庆明亮", 4, 3, 46, 70),
        new Scene("90年代 MV",      "板式明亮空间 + 甜美人声，复古流行", 8, 33, 40, 60),
        new Scene("红白机游戏音",   "太空舱 + 8bit 芯片音，童年记忆", 21, 21, 26, 42),
        new Scene("老电视雪花",     "黑胶唱片室 + 收音机窄频，雪花屏质感", 12, 18, 34, 50),
        new Scene("电竞现场开麦",   "门控短促空间 + 正太少年音", 11, 6, 24, 42),
        new Scene("车载音响",       "客厅空间 + 浑厚低频，车内听感", 3, 36, 30, 46),
        new Scene("地铁报站",       "电话亭 + 电话音，报站质感", 18, 17, 6, 18),
        new Scene("播客双人访谈",   "录音棚极短 + 广播腔，多人口播清晰", 2, 48, 12, 28),
        new Scene("耳机 3D 近场",   "录音棚极短 + 空灵，贴耳环绕", 2, 30, 16, 30),
        new Scene("峡谷露天剧场",   "峡谷剧场 + 空灵高音，山谷层层回声", 20, 30, 55, 72),
        new Scene("淋浴间清唱",     "淋浴间细密反射 + 甜美人声", 23, 33, 48, 62),
        new Scene("大理石浴室",     "大理石硬反射 + 清亮女调", 28, 3, 50, 66),
        new Scene("公共澡堂",       "大空间长反射 + 浑厚男声", 26, 36, 58, 72),
        new Scene("游泳馆合唱",     "室内游泳馆超长尾 + 教堂合唱", 30, 42, 62, 80),
        new Scene("剧场朗读",       "剧场厅堂感 + 广播腔，咬字清晰", 32, 48, 34, 48),
        new Scene("酒吧驻唱",       "酒吧木空间 + 磁性男声，贴耳", 33, 32, 32, 46),
        new Scene("演唱会大合唱",   "演唱会万人场馆 + 五度和声", 34, 71, 60, 84),
        new Scene("电梯密谈",       "电梯极短闷响 + 电话对白", 35, 17, 8, 20),
        new Scene("高铁播报",       "高铁车厢 + 广播腔，旅途播报", 37, 48, 16, 30),
        new Scene("山洞探险",       "溶洞散射长回声 + 空灵", 39, 30, 56, 70),
        new Scene("水下世界",       "水下低频闷响 + 柔和高频", 40, 39, 42, 50),
        new Scene("图书馆自习",     "书架吸音极短反射 + 柔和", 42, 39, 10, 18),
        new Scene("雨夜屋檐",       "雨夜短反射 + 温暖低频", 48, 35, 34, 46),
        new Scene("老式影院",       "影院软反射 + 磁带饱和", 49, 63, 36, 52),
        new Scene("防空洞回声",     "厚壁超长尾 + 幽灵飘音", 50, 50, 64, 82),
    };

    /**
     * These counts follow the array lengths, so they update by themselves when presets are added.
     */
    public static int reverbCount() { return REVERBS.length; }
    public static int voiceCount() { return VOICES.length; }
    public static int sceneCount() { return SCENES.length; }

    /**
     * Locale.US forces a dot as the decimal separator. A locale that uses a comma would split a
     * number into two filters, because a comma separates filters in an FFmpeg chain.
     */
    private static String fmt3(double d) {
        return String.format(Locale.US, "%.3f", d);
    }

    /** 把任意正的 atempo 拆成多个 ≤2.0 / ≥0.5 的 atempo 串联，突破 FFmpeg atempo 单次范围限制。 */
    public static String atempoChain(double factor) {
        // Zero or negative factors have no meaning as a tempo, so they fall back to an unchanged
        // tempo instead of looping forever on division.
        if (factor <= 0) return "atempo=1.0";
        StringBuilder sb = new StringBuilder();
        double f = factor;
        // Example: factor 0.2 becomes 0.4 and then 0.8 after two 0.5 stages, giving
        // "atempo=0.5,atempo=0.5,atempo=0.800". Only one of the two loops can run for a given
        // factor.
        while (f < 0.5) { sb.append("atempo=0.5,"); f /= 0.5; }
        // Example: factor 5 becomes 2.5 and then 1.25, giving
        // "atempo=2.0,atempo=2.0,atempo=1.250".
        while (f > 2.0) { sb.append("atempo=2.0,"); f /= 2.0; }
        // The final clamp keeps the last stage inside atempo's range even when rounding leaves the
        // remainder a hair outside it.
        sb.append("atempo=").append(fmt3(Math.max(0.5, Math.min(2.0, f))));
        return sb.toString();
    }

    /** 变调滤镜：通过 asetrate + aresample + atempo 链实现，不改变时长。支持任意半音（自动链式分解）。 */
    public static String pitchChain(int semitones, int sampleRate) {
        // Zero semitones returns an empty string, so no resampling stages are added for voices
        // that keep the original pitch.
        if (semitones == 0) return "";
        // Equal-temperament ratio: +12 gives r=2, so at 44100 the result is asetrate=88200
        // followed by "atempo=0.500". -12 gives r=0.5 and "atempo=2.000". +24 gives r=4 and a
        // two-stage atempo.
        double r = Math.pow(2.0, semitones / 12.0);
        // Rounding to whole hertz makes the applied ratio slightly inexact for most semitone
        // values, which atempo then mirrors.
        int newRate = (int) Math.round(sampleRate * r);
        return "asetrate=" + newRate + ",aresample=" + sampleRate + "," + atempoChain(1.0 / r) + ",";
    }

    /**
     * Each non-zero band emits one filter with a trailing comma, at fixed centres of 110 Hz shelf,
     * 1 kHz peak and 8 kHz shelf. All-zero input returns an empty string.
     */
    private static String eqChain(int bass, int mid, int treble) {
        StringBuilder sb = new StringBuilder();
        if (bass != 0) sb.append("bass=g=").append(bass).append(":f=110,");
        if (mid != 0) sb.append("equalizer=f=1000:t=q:w=1.4:g=").append(mid).append(",");
        if (treble != 0) sb.append("treble=g=").append(treble).append(":f=8000,");
        return sb.toString();
    }

    /** 同一颗 aecho 重复 layers 份串联，输入 / 输出增益随 wetFactor 增大，最后接预设自带的额外滤镜。 */
    private static String reverbChain(Reverb rv, double wetFactor) {
        // The null, zero-layer or no-delay case yields an empty chain, and then the preset's extra
        // filter is skipped too.
        if (rv == null || rv.layers <= 0 || rv.delays.isEmpty()) return "";
        // wetFactor is wetStrength/100. At 0 the gains are 0.55 in and 0.35 out, at 0.5 they are
        // 0.725 and 0.600, and at 1.0 they are 0.900 and 0.850. Values above 1 push both gains
        // higher still.
        double inGain = 0.55 + 0.35 * wetFactor;
        double outGain = 0.35 + 0.50 * wetFactor;
        String single = "aecho=" + fmt3(inGain) + ":" + fmt3(outGain) + ":" + rv.delays + ":" + rv.decays;
        StringBuilder sb = new StringBuilder();
        // Chaining the same echo layers times compounds the reflections. The "教堂" preset with 3
        // layers passes the signal through three identical aecho stages.
        for (int i = 0; i < rv.layers; i++) {
            if (i > 0) sb.append(",");
            sb.append(single);
        }
        if (rv.extra != null && !rv.extra.isEmpty()) {
            sb.append(",").append(rv.extra);
        }
        return sb.toString();
    }

    /** 高级参数（可选），传 null 等价默认值。 */
    public static final class ProParams {
        public int bassDb = 0;
        public int midDb = 0;
        public int trebleDb = 0;
        public int compress = 0;
        /**
         * Read by chain() only when positive. The default 50 gives echo taps of 24 and 49 ms.
         */
        public int roomSize = 50;      // 房间大小（影响额外延时长度）
        /**
         * Read by chain() only when positive. It maps to lowpass = 20000 - damping*140, floored at
         * 2000 Hz.
         */
        public int damping = 60;       // 高频阻尼（越大低通截止越低）
        public int preDelayMs = 0;
        public int gainDb = 0;

        /**
         * This check must list the same values the fields start with. Defaults include a non-zero
         * roomSize and damping, for which chain() would still emit an echo and a lowpass, so
         * buildComplex uses this check to leave untouched settings out entirely.
         */
        public boolean isDefault() {
            return bassDb == 0 && midDb == 0 && trebleDb == 0 && compress == 0 && roomSize == 50 && damping == 60
                    && preDelayMs == 0 && gainDb == 0;
        }

        /** 拼装实际发给 FFmpeg 的滤镜链（不含首尾逗号）。 */
        public String chain() {
            StringBuilder sb = new StringBuilder();
            // The delay is written twice, one value per channel, so both channels of a stereo
            // stream are delayed alike.
            if (preDelayMs > 0) {
                sb.append("adelay=").append(preDelayMs).append("|").append(preDelayMs).append(",");
            }
            if (roomSize > 0) {
                // For roomSize 50 this gives d1=24 ms, d2=49 ms and decay 0.200, which emits
                // "aecho=0.8:0.6:24|49:0.200|0.120". The second tap always decays to 60% of the
                // first.
                int d1 = 12 + roomSize / 4;
                int d2 = 24 + roomSize / 2;
                double decay = 0.1 + roomSize / 500.0;
                sb.append("aecho=0.8:0.6:").append(d1).append("|").append(d2)
                  .append(":").append(fmt3(decay)).append("|").append(fmt3(decay * 0.6)).append(",");
            }
            // These are narrow peaking filters at 60 Hz, 1 kHz and 8 kHz. They differ from
            // eqChain's shelves and are applied after the preset EQ, so the two stack.
            if (bassDb != 0) sb.append("equalizer=f=60:t=q:w=1.0:g=").append(bassDb).append(",");
            if (midDb != 0) sb.append("equalizer=f=1000:t=q:w=1.2:g=").append(midDb).append(",");
            if (trebleDb != 0) sb.append("equalizer=f=8000:t=q:w=1.0:g=").append(trebleDb).append(",");
            if (damping > 0) {
                // 截止频率随阻尼下降，最低 2kHz
                int cutoff = 20000 - damping * 140;
                sb.append("lowpass=f=").append(Math.max(2000, cutoff)).append(",");
            }
            if (compress > 0) {
                // compress 50 gives threshold 0.500 and ratio 3.500. At 100 the threshold reaches
                // its 0.1 floor with ratio 6.000, and larger values keep lowering nothing but
                // raise the ratio.
                sb.append("acompressor=threshold=").append(fmt3(Math.max(0.1, 0.9 - compress / 125.0)))
                  .append(":ratio=").append(fmt3(compress / 20.0 + 1.0)).append(",");
            }
            // volume takes the value as decibels because of the "dB" suffix. Negative gains cut
            // the level.
            if (gainDb != 0) sb.append("volume=").append(gainDb).append("dB,");
            // Every appended filter ends with a comma, so the trailing ones are trimmed. When no
            // branch fires the result is an empty string.
            String chain = sb.toString();
            while (chain.endsWith(",")) chain = chain.substring(0, chain.length() - 1);
            return chain;
        }
    }

    /**
     * Convenience overload with no advanced parameters.
     */
    public static String buildComplex(int reverbIdx, int voiceIdx, int mixPercent, int wetStrength, int sampleRate) {
        return buildComplex(reverbIdx, voiceIdx, mixPercent, wetStrength, sampleRate, null);
    }

    /**
     * mixPercent sets the dry/processed balance, wetStrength drives the echo gains inside
     * reverbChain, and sampleRate feeds pitchChain. The returned graph reads [0:a] and writes
     * [ymaout], so the caller must map that label as the output.
     */
    public static String buildComplex(int reverbIdx, int voiceIdx, int mixPercent, int wetStrength, int sampleRate, ProParams pro) {
        // Out-of-range indices are clamped rather than rejected: -3 picks the first preset and any
        // index past the end picks the last.
        Reverb reverb = REVERBS[Math.max(0, Math.min(REVERBS.length - 1, reverbIdx))];
        Voice voice = VOICES[Math.max(0, Math.min(VOICES.length - 1, voiceIdx))];
        double wet = wetStrength / 100.0;
        double mix = mixPercent / 100.0;

        // mixPercent 0 gives wet 0.250 and dry 1.000, 50 gives 0.625 and 0.825, and 100 gives
        // 1.000 and 0.650. The processed branch is never fully muted, and the dry branch never
        // drops below 0.65 for inputs up to 100.
        double wetGain = 0.25 + 0.75 * mix;
        double dryGain = 1.0 - 0.35 * mix;

        // 主通道：变调 + EQ + 人声专用扩展 + 预设混响 + 高级参数链
        StringBuilder transitionChain = new StringBuilder();
        // The order matters: pitch first, then EQ, then the voice's effect, then the room, so the
        // reverb acts on the already-transformed voice and the advanced chain acts last on
        // everything.
        transitionChain.append(pitchChain(voice.semitones, sampleRate));
        transitionChain.append(eqChain(voice.bassDb, voice.midDb, voice.trebleDb));
        if (voice.extra != null && !voice.extra.isEmpty()) transitionChain.append(voice.extra).append(",");
        String rev = reverbChain(reverb, wet);
        if (!rev.isEmpty()) transitionChain.append(rev).append(",");
        // Non-default parameters can still produce an empty chain, for example roomSize and
        // damping both 0 with no other changes, so emptiness is checked again before appending.
        if (pro != null && !pro.isDefault()) {
            String proChain = pro.chain();
            if (!proChain.isEmpty()) transitionChain.append(proChain).append(",");
        }

        String mt = transitionChain.toString();
        while (mt.endsWith(",")) mt = mt.substring(0, mt.length() - 1);
        // With the original voice, no reverb and no advanced parameters, the processing branch
        // would be empty. anull passes audio through unchanged, which keeps the graph well formed.
        if (mt.isEmpty()) mt = "anull";

        // [0:a] 切成干声和处理声；干湿比由 mixPercent 控制
        StringBuilder sb = new StringBuilder();
        // asplit duplicates the first input's audio so the dry copy and the processed copy can be
        // scaled separately and then mixed.
        sb.append("[0:a]asplit=2[ymdry][ymfx];");
        sb.append("[ymfx]").append(mt).append("[ymwet0];");
        sb.append("[ymwet0]volume=").append(fmt3(wetGain)).append("[ymwet];");
        sb.append("[ymdry]volume=").append(fmt3(dryGain)).append("[ymd];");
        // duration=first ends the mix with the dry branch, so echo tails longer than the input are
        // cut off. alimiter caps peaks at 0.95 after both branches are summed.
        sb.append("[ymd][ymwet]amix=inputs=2:duration=first:dropout_transition=0,alimiter=limit=0.95[ymaout]");
        return sb.toString();
    }
}
