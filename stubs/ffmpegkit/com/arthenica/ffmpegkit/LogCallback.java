/* Stand-in for ffmpeg-kit's com.arthenica.ffmpegkit.LogCallback (the library is not served here). */
package com.arthenica.ffmpegkit;

public interface LogCallback {
    void apply(Log log);
}
