/*
 * Stand-in for ffmpeg-kit's com.arthenica.ffmpegkit.Statistics (the library is not served here):
 * the position ffmpeg has reached, read from its "-progress" report (out_time_us).
 */
package com.arthenica.ffmpegkit;

public class Statistics {
    private final double time;

    Statistics(double time) {
        this.time = time;
    }

    /** Output time reached so far, in milliseconds. */
    public double getTime() { return time; }
}
