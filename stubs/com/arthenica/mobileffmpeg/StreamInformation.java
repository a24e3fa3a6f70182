/* Stand-in for the mobile FFmpeg library (com.arthenica.mobileffmpeg), which no registry serves: it runs the machine's ffmpeg and ffprobe programs. */
package com.arthenica.mobileffmpeg;

import org.json.JSONException;
import org.json.JSONObject;

public class StreamInformation {
    private final JSONObject json;

    public StreamInformation() {
        this(new JSONObject());
    }

    StreamInformation(JSONObject json) {
        this.json = json;
    }

    public void setType(String type) {
        try {
            json.put("codec_type", type);
        } catch (JSONException ignored) {
        }
    }

    public String getType() {
        return json.optString("codec_type", null);
    }

    public String getCodec() {
        return json.optString("codec_name", null);
    }

    public Long getWidth() {
        return json.has("width") ? json.optLong("width") : null;
    }

    public Long getHeight() {
        return json.has("height") ? json.optLong("height") : null;
    }

    public String getAverageFrameRate() {
        return json.optString("avg_frame_rate", null);
    }

    /** Bitrate in kb/s. */
    public Long getBitrate() {
        return json.has("bit_rate") ? json.optLong("bit_rate") / 1000 : null;
    }

    public String getSampleRate() {
        return json.optString("sample_rate", null);
    }

    public String getChannelLayout() {
        return json.optString("channel_layout", null);
    }
}
