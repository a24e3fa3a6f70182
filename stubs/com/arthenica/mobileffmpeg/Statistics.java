/* Stand-in for the mobile FFmpeg library (com.arthenica.mobileffmpeg), which no registry serves: it runs the machine's ffmpeg and ffprobe programs. */
package com.arthenica.mobileffmpeg;

/** One progress report of a running ffmpeg: output position in milliseconds and frames written. */
public class Statistics {
    private final int time;
    private final int videoFrameNumber;

    public Statistics(int time, int videoFrameNumber) {
        this.time = time;
        this.videoFrameNumber = videoFrameNumber;
    }

    public int getTime() {
        return time;
    }

    public int getVideoFrameNumber() {
        return videoFrameNumber;
    }
}
