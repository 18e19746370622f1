/*
 * Stand-in for ffmpeg-kit's com.arthenica.ffmpegkit.Log (the library is not served here):
 * one line that the ffmpeg binary wrote to stderr, with its level.
 */
package com.arthenica.ffmpegkit;

public class Log {
    private final Level level;
    private final String message;

    Log(Level level, String message) {
        this.level = level;
        this.message = message;
    }

    public Level getLevel() { return level; }
    public String getMessage() { return message; }
}
