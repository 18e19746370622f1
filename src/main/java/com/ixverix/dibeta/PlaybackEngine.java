/*
 * Defines the contract for a playback backend. attach supplies a Context and a Callback; play,
 * pause, seek, volume, speed and preset equalizer calls then drive the engine. The engine reports
 * preparation, progress, completion, errors and play-state changes through the Callback.
 */
package com.ixverix.dibeta;

import android.content.Context;

/**
 * 播放引擎抽象：加载、播放、暂停、跳转、音量、倍速与均衡器控制，
 * 状态通过 Callback 回报。
 */
public interface PlaybackEngine {
    /**
     * Every method has an empty default, so a listener overrides only the events it needs.
     */
    interface Callback {
        default void onMessage(String msg) {}
        default void onPrepared(MusicTrack t, int durationMs) {}
        default void onCompletion(MusicTrack t) {}
        default void onError(MusicTrack t, String msg) {}
        default void onPlayingChanged(boolean playing) {}
        default void onProgress(int posMs, int durMs) {}
    }

    void attach(Context ctx, Callback cb);
    void play(MusicTrack t, int startFromMs);
    void pause();
    void resume();
    void stop();
    void release();
    boolean isPlaying();
    void seekTo(int posMs);
    void setVolume(float v);
    void setSpeed(float s);
    /** 图形均衡器；默认不支持，什么都不做。 */
    default void setGraphicEq(boolean on, short[] bands, int preamp, int bassBoost) {}

    /** 均衡器频点数（无图形均衡器引擎返回 0）。 */
    default int eqBandCount() { return 0; }

    /**
     * 各频点中心频率 Hz。
     * 返回空数组 = 本引擎无图形均衡器能力。
     */
    default int[] eqBandFreqs() { return new int[0]; }

    /** 单频点可调范围 {min, max}（毫贝）；默认 ±15dB。 */
    default short[] eqBandRange() { return new short[]{-1500, 1500}; }

    /** EQ 预设 */
    void setEqualizer(boolean enabled, int presetIndex);
    String engineName();

    int duration();
    int position();
}
