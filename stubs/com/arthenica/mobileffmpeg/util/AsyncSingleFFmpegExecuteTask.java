/* Stand-in for the mobile FFmpeg library (com.arthenica.mobileffmpeg), which no registry serves: it runs the machine's ffmpeg and ffprobe programs. */
package com.arthenica.mobileffmpeg.util;

import android.os.Handler;
import android.os.Looper;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;

/** Runs one ffmpeg command off the main thread and delivers its outcome on the main thread. */
public class AsyncSingleFFmpegExecuteTask {
    private final String command;
    private final SingleExecuteCallback callback;

    public AsyncSingleFFmpegExecuteTask(String command, SingleExecuteCallback callback) {
        this.command = command;
        this.callback = callback;
    }

    public void execute() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            final int returnCode = FFmpeg.execute(FFmpeg.parseArguments(command));
            final String output = Config.getLastCommandOutput();
            mainHandler.post(() -> callback.apply(returnCode, output));
        }, "ffmpeg").start();
    }
}
