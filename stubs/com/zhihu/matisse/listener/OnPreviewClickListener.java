/* Stand-in for the Matisse picker library (com.zhihu.matisse), which no registry serves: a plain list of the videos on external storage that returns the chosen Uri and path. */
package com.zhihu.matisse.listener;

import android.net.Uri;

public interface OnPreviewClickListener {
    void onClick(Uri uri, String path);
}
