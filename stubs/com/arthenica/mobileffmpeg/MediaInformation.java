/* Stand-in for the mobile FFmpeg library (com.arthenica.mobileffmpeg), which no registry serves: it runs the machine's ffmpeg and ffprobe programs. */
package com.arthenica.mobileffmpeg;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class MediaInformation {
    private final JSONObject format;
    private final List<StreamInformation> streams = new ArrayList<>();
    private final String rawInformation;

    MediaInformation(JSONObject json, String rawInformation) {
        this.format = json.optJSONObject("format") == null ? new JSONObject() : json.optJSONObject("format");
        this.rawInformation = rawInformation;
        JSONArray array = json.optJSONArray("streams");
        for (int i = 0; array != null && i < array.length(); i++) {
            streams.add(new StreamInformation(array.optJSONObject(i)));
        }
    }

    public String getPath() {
        return format.optString("filename", null);
    }

    /** Duration in milliseconds. */
    public Long getDuration() {
        return format.has("duration") ? Math.round(format.optDouble("duration") * 1000) : null;
    }

    /** Bitrate in kb/s. */
    public Long getBitrate() {
        return format.has("bit_rate") ? format.optLong("bit_rate") / 1000 : null;
    }

    public List<StreamInformation> getStreams() {
        return streams;
    }

    public String getRawInformation() {
        return rawInformation;
    }
}
