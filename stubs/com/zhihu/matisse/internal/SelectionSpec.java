/* Stand-in for the Matisse picker library (com.zhihu.matisse), which no registry serves: a plain list of the videos on external storage that returns the chosen Uri and path. */
package com.zhihu.matisse.internal;

import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.listener.OnPreviewClickListener;

import java.util.Set;

public final class SelectionSpec {
    private static SelectionSpec instance = new SelectionSpec();

    public Set<MimeType> mimeTypes = MimeType.ofVideo();
    public int maxSelectable = 1;
    public int themeId;
    public OnPreviewClickListener onPreviewClickListener;

    public static SelectionSpec getInstance() {
        return instance;
    }

    public static SelectionSpec reset() {
        instance = new SelectionSpec();
        return instance;
    }
}
