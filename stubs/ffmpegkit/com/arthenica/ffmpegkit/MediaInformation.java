/*
 * Stand-in for ffmpeg-kit's com.arthenica.ffmpegkit.MediaInformation (the library is not served here):
 * the "format" and "streams" parts of ffprobe's JSON output.
 */
package com.arthenica.ffmpegkit;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MediaInformation {
    private final JSONObject format;
    private final List<StreamInformation> streams = new ArrayList<>();

    MediaInformation(JSONObject json) {
        format = json.optJSONObject("format");
        JSONArray a = json.optJSONArray("streams");
        if (a != null) for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null) streams.add(new StreamInformation(o));
        }
    }

    /** Duration in seconds as ffprobe prints it, e.g. "183.456000"; null when unknown. */
    public String getDuration() {
        return format == null || !format.has("duration") ? null : format.optString("duration");
    }

    public List<StreamInformation> getStreams() { return streams; }
}
