/* Stand-in for ffmpeg-kit's com.arthenica.ffmpegkit.MediaInformationSession (the library is not served here). */
package com.arthenica.ffmpegkit;

public class MediaInformationSession {
    private final MediaInformation mediaInformation;

    MediaInformationSession(MediaInformation mediaInformation) { this.mediaInformation = mediaInformation; }

    /** Null when ffprobe could not read the input. */
    public MediaInformation getMediaInformation() { return mediaInformation; }
}
