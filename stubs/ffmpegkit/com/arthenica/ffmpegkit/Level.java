/*
 * Stand-in for ffmpeg-kit's com.arthenica.ffmpegkit.Level (the library is not served here).
 * The levels that Debian's ffmpeg tags its log lines with ("-loglevel level+..."); AV_LOG_STDERR
 * marks an untagged line.
 */
package com.arthenica.ffmpegkit;

public enum Level {
    AV_LOG_STDERR, AV_LOG_PANIC, AV_LOG_FATAL, AV_LOG_ERROR, AV_LOG_WARNING, AV_LOG_INFO, AV_LOG_VERBOSE, AV_LOG_DEBUG, AV_LOG_TRACE;

    /** "error" -> AV_LOG_ERROR; null for anything else. */
    static Level fromTag(String tag) {
        for (Level l : values()) if (l.name().substring(7).equalsIgnoreCase(tag)) return l;
        return null;
    }
}
