/* Stand-in for the mobile FFmpeg library (com.arthenica.mobileffmpeg), which no registry serves: it runs the machine's ffmpeg and ffprobe programs. */
package com.arthenica.mobileffmpeg.util;

public interface SingleExecuteCallback {
    void apply(int returnCode, String output);
}
