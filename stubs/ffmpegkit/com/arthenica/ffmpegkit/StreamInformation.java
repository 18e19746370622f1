/*
 * Stand-in for ffmpeg-kit's com.arthenica.ffmpegkit.StreamInformation (the library is not served here):
 * one entry of the "streams" part of ffprobe's JSON output.
 */
package com.arthenica.ffmpegkit;

import org.json.JSONObject;

public class StreamInformation {
    private final JSONObject json;

    StreamInformation(JSONObject json) { this.json = json; }

    /** "audio", "video", ... */
    public String getType() { return text("codec_type"); }
    public String getCodec() { return text("codec_name"); }
    public Long getWidth() { return json.has("width") ? json.optLong("width") : null; }
    public Long getHeight() { return json.has("height") ? json.optLong("height") : null; }
    public String getSampleRate() { return text("sample_rate"); }
    public String getChannelLayout() { return text("channel_layout"); }
    /** The whole stream entry, e.g. its "disposition". */
    public JSONObject getAllProperties() { return json; }

    private String text(String key) { return json.has(key) ? json.optString(key) : null; }
}
