/* Stand-in for the mobile FFmpeg library (com.arthenica.mobileffmpeg), which no registry serves: it runs the machine's ffmpeg and ffprobe programs. */
package com.arthenica.mobileffmpeg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FFmpeg {
    private static Process running;
    private static boolean cancelled;

    /** Ends the running ffmpeg process; its command then returns RETURN_CODE_CANCEL. */
    public static synchronized void cancel() {
        if (running != null) {
            cancelled = true;
            running.destroy();
        }
    }

    /**
     * Runs ffmpeg with the arguments, hands each output line to the log callback and each progress
     * report to the statistics callback on the calling thread, and returns the exit code.
     */
    public static int execute(String[] arguments) {
        // The library runs ffmpeg inside the app process. This stub instead starts the machine's
        // ffmpeg program and puts -y, -nostdin and a progress report on the merged output stream
        // ahead of the caller's arguments.
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.add("-y");
        command.add("-nostdin");
        command.add("-stats_period");
        command.add("0.2");
        command.add("-progress");
        command.add("pipe:2");
        for (String argument : arguments) {
            command.add(FFprobe.toFilePath(argument));
        }
        StringBuilder output = new StringBuilder();
        Process process;
        synchronized (FFmpeg.class) {
            cancelled = false;
            try {
                process = new ProcessBuilder(command).redirectErrorStream(true).start();
            } catch (IOException e) {
                Config.lastCommandOutput = e.toString();
                return 1;
            }
            running = process;
        }
        int frame = 0;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("frame=") && !line.contains(" ")) {
                    frame = Integer.parseInt(line.substring(6).trim());
                } else if (line.startsWith("out_time_us=") && !line.endsWith("N/A")) {
                    StatisticsCallback callback = Config.statisticsCallback;
                    if (callback != null) {
                        // Only time and frame are filled in here, while the library's statistics
                        // also carry size, bitrate, speed and quality.
                        callback.apply(new Statistics((int) (Long.parseLong(line.substring(12)) / 1000), frame));
                    }
                } else if (!line.contains("=") || line.contains(" ")) {
                    output.append(line).append('\n');
                    LogCallback callback = Config.logCallback;
                    if (callback != null) {
                        callback.apply(new LogMessage(line));
                    }
                }
            }
        } catch (IOException ignored) {
        }
        int returnCode;
        try {
            returnCode = process.waitFor();
        } catch (InterruptedException e) {
            returnCode = 1;
        }
        synchronized (FFmpeg.class) {
            running = null;
            if (cancelled) {
                returnCode = Config.RETURN_CODE_CANCEL;
            }
        }
        Config.lastCommandOutput = output.toString();
        return returnCode;
    }

    /** Splits a command at spaces, keeping single- or double-quoted parts together without their quotes. */
    public static String[] parseArguments(String command) {
        List<String> arguments = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        char quote = 0;
        boolean inArgument = false;
        for (char c : command.toCharArray()) {
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                } else {
                    current.append(c);
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
                inArgument = true;
            } else if (c == ' ') {
                if (inArgument) {
                    arguments.add(current.toString());
                    current.setLength(0);
                    inArgument = false;
                }
            } else {
                current.append(c);
                inArgument = true;
            }
        }
        if (inArgument) {
            arguments.add(current.toString());
        }
        return arguments.toArray(new String[0]);
    }
}
