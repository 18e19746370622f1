/*
 * Stand-in for ffmpeg-kit's com.arthenica.ffmpegkit.FFprobeKit (the library is not served here).
 * getMediaInformation runs Debian's ffprobe binary with JSON output and parses what it prints.
 */
package com.arthenica.ffmpegkit;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class FFprobeKit {
    private FFprobeKit() {}

    public static MediaInformationSession getMediaInformation(String path) {
        MediaInformation info = null;
        try {
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-hide_banner", "-print_format", "json",
                    "-show_format", "-show_streams", "-show_chapters", "-i", path)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            p.getOutputStream().close();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = p.getInputStream()) { in.transferTo(buf); }
            if (p.waitFor() == 0) {
                JSONObject json = new JSONObject(buf.toString(StandardCharsets.UTF_8.name()));
                if (json.has("format")) info = new MediaInformation(json);
            }
        } catch (Exception ignored) {
        }
        return new MediaInformationSession(info);
    }
}
