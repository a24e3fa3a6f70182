/* Stand-in for the Matisse picker library (com.zhihu.matisse), which no registry serves: a plain list of the videos on external storage that returns the chosen Uri and path. */
package com.zhihu.matisse;

import android.content.Intent;

import com.zhihu.matisse.engine.impl.GlideEngine;
import com.zhihu.matisse.internal.SelectionSpec;
import com.zhihu.matisse.listener.OnPreviewClickListener;
import com.zhihu.matisse.ui.MatisseActivity;

import java.util.Set;

public final class SelectionCreator {
    private final Matisse matisse;
    private final SelectionSpec spec;

    SelectionCreator(Matisse matisse, Set<MimeType> mimeTypes) {
        this.matisse = matisse;
        spec = SelectionSpec.reset();
        spec.mimeTypes = mimeTypes;
    }

    /**
     * showSingleMediaType, spanCount, countable and imageEngine are ignored in this stub, which
     * shows a plain path list; in Matisse they shape the grid and its thumbnail loading.
     */
    public SelectionCreator showSingleMediaType(boolean showSingleMediaType) {
        return this;
    }

    public SelectionCreator spanCount(int spanCount) {
        return this;
    }

    public SelectionCreator countable(boolean countable) {
        return this;
    }

    public SelectionCreator maxSelectable(int maxSelectable) {
        spec.maxSelectable = maxSelectable;
        return this;
    }

    public SelectionCreator setOnPreviewClickListener(OnPreviewClickListener listener) {
        spec.onPreviewClickListener = listener;
        return this;
    }

    public SelectionCreator imageEngine(GlideEngine imageEngine) {
        return this;
    }

    public SelectionCreator theme(int themeId) {
        spec.themeId = themeId;
        return this;
    }

    public void forResult(int requestCode) {
        matisse.activity.startActivityForResult(new Intent(matisse.activity, MatisseActivity.class), requestCode);
    }
}
