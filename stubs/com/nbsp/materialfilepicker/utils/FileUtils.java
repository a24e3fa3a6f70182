/* Stand-in for the material file picker library's FileUtils (com.nbsp.materialfilepicker), which no registry serves: formats a byte count for reading. */
package com.nbsp.materialfilepicker.utils;

import java.text.DecimalFormat;

public class FileUtils {
    public static String getReadableFileSize(long size) {
        if (size <= 0) {
            return "0 B";
        }
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        int group = Math.min(units.length - 1, (int) (Math.log10(size) / Math.log10(1024)));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, group)) + " " + units[group];
    }
}
