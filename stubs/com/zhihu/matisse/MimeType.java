/* Stand-in for the Matisse picker library (com.zhihu.matisse), which no registry serves: a plain list of the videos on external storage that returns the chosen Uri and path. */
package com.zhihu.matisse;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

public enum MimeType {
    MPEG("mpeg", "mpg"), MP4("mp4", "m4v"), QUICKTIME("mov"), THREEGPP("3gp"), MKV("mkv"), WEBM("webm"),
    TS("ts"), AVI("avi"), FLV("flv");

    private final String[] extensions;

    MimeType(String... extensions) {
        this.extensions = extensions;
    }

    public static Set<MimeType> ofVideo() {
        return EnumSet.allOf(MimeType.class);
    }

    public boolean checkType(String path) {
        String name = path.toLowerCase(Locale.ROOT);
        for (String extension : extensions) {
            if (name.endsWith("." + extension)) {
                return true;
            }
        }
        return false;
    }
}
