/* Stand-in for the Matisse picker library (com.zhihu.matisse), which no registry serves: a plain list of the videos on external storage that returns the chosen Uri and path. */
package com.zhihu.matisse.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.internal.SelectionSpec;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/** Tap a video to choose it; a long press previews it through the caller's OnPreviewClickListener. */
public class MatisseActivity extends Activity {
    private final ArrayList<String> paths = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SelectionSpec spec = SelectionSpec.getInstance();
        if (spec.themeId != 0) {
            setTheme(spec.themeId);
        }
        super.onCreate(savedInstanceState);
        collect(Environment.getExternalStorageDirectory(), spec);
        Collections.sort(paths);
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, paths));
        // A tap returns that one file at once, so maxSelectable is never read here, whereas
        // Matisse lets the user pick up to that many items before confirming.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ArrayList<Uri> uris = new ArrayList<>();
                uris.add(Uri.fromFile(new File(paths.get(position))));
                ArrayList<String> selected = new ArrayList<>();
                selected.add(paths.get(position));
                setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(Matisse.EXTRA_RESULT_SELECTION, uris)
                        .putStringArrayListExtra(Matisse.EXTRA_RESULT_SELECTION_PATH, selected));
                finish();
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (spec.onPreviewClickListener == null) {
                    return false;
                }
                String path = paths.get(position);
                spec.onPreviewClickListener.onClick(Uri.fromFile(new File(path)), path);
                return true;
            }
        });
        setContentView(listView);
    }

    /**
     * Walks the whole external storage tree and matches files by extension, where Matisse instead
     * queries the media store.
     */
    private void collect(File dir, SelectionSpec spec) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                collect(file, spec);
            } else if (matches(file.getPath(), spec)) {
                paths.add(file.getPath());
            }
        }
    }

    private static boolean matches(String path, SelectionSpec spec) {
        for (MimeType type : spec.mimeTypes) {
            if (type.checkType(path)) {
                return true;
            }
        }
        return false;
    }
}
