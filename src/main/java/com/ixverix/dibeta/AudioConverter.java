package com.ixverix.dibeta;

/**
 * 旧版音频转换器的目标格式表（MediaCodec 途径能写出的格式）。
 * AudioConvertActivity 把它与 MediaEngine.AUDIO_FORMATS 合并后显示在格式网格里。
 */
public final class AudioConverter {

    public static final String[] ALL_FORMATS = {"MP3", "WAV", "FLAC", "OGG", "AAC", "M4A", "OPUS"};

    private AudioConverter() {}
}
