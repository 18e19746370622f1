/*
 * Holds fixed tables for a 10-band equaliser: band frequencies, labels, preset names and preset
 * curves in whole dB. It also converts between these bands and hardware bands given in millihertz
 * with gains in hundredths of a dB. mapToSystemBands sets each hardware band to a weighted blend
 * of nearby preset bands, while expandFromSystem copies each preset band from its nearest hardware
 * band. The text helpers format gains, frequencies and spoken preset descriptions.
 */
package com.ixverix.dibeta;

import java.util.Locale;

/**
 * 均衡器预设：10 段（31Hz~16kHz），预设曲线单位 dB。
 * 提供与系统硬件 EQ 频点之间的映射。
 */
public final class EqPresets {
    /** 10 段中心频率（Hz）。 */
    public static final int[] BAND_HZ = {31, 62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000};
    /**
     * Label indexes line up with BAND_HZ.
     */
    public static final String[] BAND_LABELS = {"31Hz", "62Hz", "125Hz", "250Hz", "500Hz", "1kHz", "2kHz", "4kHz", "8kHz", "16kHz"};

    /**
     * Each name's index selects the matching CURVES row and spoken description.
     */
    public static final String[] PRESET_NAMES = {"平坦", "流行", "摇滚", "爵士", "古典", "电子", "人声", "重低音", "V 形", "现场"};

    // 每个预设 10 段增益，单位 dB。
    private static final short[][] CURVES = {
        { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, // 平坦
        { 3, 2, 0,-2,-2, 0, 1, 2, 3, 3}, // 流行
        { 5, 4, 2,-2,-4,-1, 2, 4, 5, 5}, // 摇滚
        { 3, 2, 1, 1, 0, 0, 1, 2, 3, 3}, // 爵士
        { 4, 3, 2, 0, 0, 0, 1, 2, 3, 4}, // 古典
        { 6, 5, 2, 0,-3, 0, 2, 4, 6, 6}, // 电子：重低+高
        { 0, 0,-1,-2,-1, 2, 4, 4, 2, 0}, // 人声：中频抬高
        { 9, 8, 6, 3, 0,-1,-1, 0, 0, 0}, // 重低音：低端大增
        { 7, 5, 2,-2,-5,-3, 0, 3, 6, 8}, // V 形
        { 2, 2, 1, 0, 0, 1, 2, 2, 2, 2}, // 现场
    };

    private EqPresets(){}

    public static int presetCount(){ return PRESET_NAMES.length; }

    /** 指定预设的 10 段曲线（副本）。 */
    public static short[] curve(int idx){
        // Out-of-range indexes are clamped: -1 becomes 0 and 99 becomes the last preset.
        if (idx < 0) idx = 0; else if (idx >= CURVES.length) idx = CURVES.length-1;
        short[] c = CURVES[idx];
        // Returns a copy, so callers can edit the result without changing the shared table.
        short[] o = new short[c.length]; System.arraycopy(c, 0, o, 0, c.length); return o;
    }

    /** 百分之一 dB 转文本，如 "+3.5 dB"。 */
    public static String dbText(short centiDb){
        float d = centiDb / 100f;
        // For example, 350 becomes "+3.5 dB" and -250 becomes "-2.5 dB". Zero gets a plus sign.
        return (d>=0?"+":"") + String.format(Locale.CHINA,"%.1f", d) + " dB";
    }

    /** 频率文本，输入单位 mHz，如 "31Hz"/"1.0kHz"。 */
    public static String freqText(int hz){
        // The input is in millihertz: 1000000 gives "1.0kHz", 31000 gives "31Hz" and 500 gives
        // "500mHz".
        if (hz >= 1000000) return String.format(Locale.CHINA,"%.1fkHz", hz/1e6f);
        if (hz >= 1000) return String.format(Locale.CHINA,"%.0fHz", hz/1000f);
        return hz+"mHz";
    }

    /**
     * 将 10 段 GEQ 增益映射到硬件 EQ 的实际频点，用对数频距加权平均。
     * @param sysFreqHz 硬件各段中心频（mHz）
     * @param sysLimitCB 硬件限幅 [min,max]（百分之一 dB）；为 null 或不足两项时按 ±15dB
     * @param geq 10 段 GEQ 增益（dB）
     * @return 每个硬件段的目标增益（百分之一 dB，已按硬件限幅夹）
     */
    public static short[] mapToSystemBands(int[] sysFreqHz, short[] sysLimitCB, short[] geq, int fpBandMs) {
        int n = sysFreqHz == null ? 0 : sysFreqHz.length;
        short[] out = new short[n];
        if (n == 0) return out;
        // The default limits are ±1500 hundredths, or ±15 dB. Reversed limits are swapped.
        short lo = sysLimitCB != null && sysLimitCB.length >= 2 ? sysLimitCB[0] : (short)-1500;
        short hi = sysLimitCB != null && sysLimitCB.length >= 2 ? sysLimitCB[1] : (short)1500;
        if (hi < lo) { short t = lo; lo = hi; hi = t; }
        for (int i = 0; i < n; i++) {
            // Integer division converts millihertz to hertz. The minimum of 1 keeps the logarithm
            // finite.
            int hz = Math.max(1, sysFreqHz[i] / 1000); // mHz 转 Hz，防 0
            double num = 0, den = 0;
            for (int j = 0; j < BAND_HZ.length; j++) {
                // 对数频距：|ln(hz/bandHz)|，不超过 1.2 才参与
                double d = Math.abs(Math.log((double)hz / BAND_HZ[j]));
                // A distance of 1.2 in natural log is about a 3.3× frequency ratio. If no preset
                // band falls inside it, the hardware band gets 0.
                if (d > 1.2) continue;
                // For example, for a 1000 Hz hardware band the weight is 6.67 for 1 kHz and about
                // 1.19 each for 500 Hz and 2 kHz. With the rock gains -4, -1 and 2 this gives
                // about -1.0 dB, which becomes -100.
                double w = 1.0 / (d + 0.15); // +ε 防除零、平滑距离震荡
                // Missing or short geq entries count as 0 dB but still add their weight.
                double g = geq == null || j >= geq.length ? 0 : geq[j];
                num += g * w; den += w;
            }
            double centi = den > 0 ? (num / den) * 100.0 : 0;
            int v = (int) Math.round(centi);
            // The result is clamped into the hardware range, so it always fits in a short.
            if (v < lo) v = lo; if (v > hi) v = hi;
            out[i] = (short) v;
        }
        return out;
    }

    /**
     * 从硬件 EQ 回读展开为 10 段：每段取频率最近的硬件段的值。
     * @param sysFreqHz 硬件各段中心频（mHz）
     * @param sysGainsCB 硬件各段增益（百分之一 dB）
     * @return 10 段增益，取自最近硬件段
     */
    public static short[] expandFromSystem(int[] sysFreqHz, short[] sysGainsCB) {
        short[] geq = new short[BAND_HZ.length];
        if (sysFreqHz == null || sysGainsCB == null || sysFreqHz.length == 0) return geq;
        for (int j = 0; j < BAND_HZ.length; j++) {
            double bestD = Double.MAX_VALUE; int bi = 0;
            for (int i = 0; i < sysFreqHz.length; i++) {
                int hz = Math.max(1, sysFreqHz[i] / 1000);
                double d = Math.abs(Math.log((double) BAND_HZ[j] / hz));
                // The strict comparison means a tie keeps the earlier hardware band.
                if (d < bestD) { bestD = d; bi = i; }
            }
            // Gains are copied as read, still in hundredths of a dB, and are not converted to
            // whole dB like CURVES. A missing gain gives 0.
            geq[j] = bi < sysGainsCB.length ? sysGainsCB[bi] : 0;
        }
        return geq;
    }

    /** 预设说明（播报用）。 */
    public static String presetSpoken(int idx){
        // The descriptions are indexed the same way as PRESET_NAMES.
        String[] d = {
            "所有频段不增不减，原汁原味",
            "两端稍抬、中频略收，适合人声流行",
            "低频和高频都抬高，节奏感更强",
            "整体温和，适合原声乐器",
            "低频与高频轻抬，保留动态",
            "低频更强、高频更亮，适合电子乐",
            "中频抬高，人声更靠前更清楚",
            "重点加强低频，适合舞曲和耳机",
            "低频高频都高、中频凹，听感刺激",
            "全频段轻微抬升，像现场空间感"
        };
        // Unlike curve, an out-of-range index falls back to the flat preset instead of being
        // clamped to the last one.
        if (idx < 0 || idx >= PRESET_NAMES.length) idx = 0;
        return "预设" + PRESET_NAMES[idx] + "。" + d[idx];
    }
}
