/* Stand-in for the mobile FFmpeg library (com.arthenica.mobileffmpeg), which no registry serves: it runs the machine's ffmpeg and ffprobe programs. */
package com.arthenica.mobileffmpeg;

public class LogMessage {
    private final String text;

    public LogMessage(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
