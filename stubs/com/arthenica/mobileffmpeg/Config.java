/* Stand-in for the mobile FFmpeg library (com.arthenica.mobileffmpeg), which no registry serves: it runs the machine's ffmpeg and ffprobe programs. */
package com.arthenica.mobileffmpeg;

import android.util.Log;

public class Config {
    public static final int RETURN_CODE_SUCCESS = 0;
    public static final int RETURN_CODE_CANCEL = 255;
    public static final String TAG = "mobile-ffmpeg";

    static volatile LogCallback logCallback;
    static volatile StatisticsCallback statisticsCallback;
    static volatile String lastCommandOutput = "";

    public static void enableLogCallback(LogCallback callback) {
        logCallback = callback;
    }

    public static void enableStatisticsCallback(StatisticsCallback callback) {
        statisticsCallback = callback;
    }

    public static String getLastCommandOutput() {
        return lastCommandOutput;
    }

    public static void printLastCommandOutput(int logPriority) {
        Log.println(logPriority, TAG, lastCommandOutput);
    }
}
