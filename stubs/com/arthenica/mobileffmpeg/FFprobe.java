/* Stand-in for the mobile FFmpeg library (com.arthenica.mobileffmpeg), which no registry serves: it runs the machine's ffmpeg and ffprobe programs. */
package com.arthenica.mobileffmpeg;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class FFprobe {
    /** Probes the file with ffprobe; null when it cannot be probed. */
    public static MediaInformation getMediaInformation(String path) {
        try {
            Process process = new ProcessBuilder("ffprobe", "-v", "quiet", "-print_format", "json",
                    "-show_format", "-show_streams", toFilePath(path)).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            if (process.waitFor() != 0) {
                return null;
            }
            String raw = out.toString("UTF-8");
            return new MediaInformation(new JSONObject(raw), raw);
        } catch (Exception e) {
            return null;
        }
    }

    /** A "pipe:N" descriptor of this process becomes its /proc path, so that a child process can read it. */
    static String toFilePath(String argument) {
        if (argument.matches("pipe:\\d+")) {
            return "/proc/" + ProcessHandle.current().pid() + "/fd/" + argument.substring(5);
        }
        return argument;
    }
}
