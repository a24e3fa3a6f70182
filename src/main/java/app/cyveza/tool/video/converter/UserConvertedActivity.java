/*
 * Shows the entries of the directory returned by MainOneActivity.getRootPath() in a two-column
 * grid, with an empty view when there are none. The directory is read once in onCreate. An adapter
 * observer, registered only between onResume and onPause, updates the empty view whenever the
 * adapter reports a change. The toolbar's navigation button finishes the activity.
 */
package app.cyveza.tool.video.converter;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;

import java.io.File;
import java.util.Arrays;

public class UserConvertedActivity extends AppCompatActivity {
    private MaterialToolbar toolbar;
    private RecyclerView recyclerView;
    private ConvertVideoListAdapter adapter;
    private View emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_converted);
        Window window = getWindow();
        // The translucent flags let the layout draw beneath the status and navigation bars.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 刷新界面
        emptyView = findViewById(R.id.empty_view);
        recyclerView = findViewById(R.id.recyclerView);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(gridLayoutManager);
        adapter = new ConvertVideoListAdapter();
        recyclerView.setAdapter(adapter);
        String rootPth = MainOneActivity.getRootPath();
        File root = new File(rootPth);
        // listFiles returns null when the directory is missing or unreadable, and in that case the
        // adapter stays empty. It also returns subdirectories, in no guaranteed order.
        File[] files = root.listFiles();
        if (files != null) {
            adapter.setData(Arrays.asList(files));
        }
        // Called directly here because the observer is not registered until onResume, so it would
        // miss this first load.
        updateEmptyView();
    }

    private void updateEmptyView() {
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Each callback, whether for a full change or a range change, insert or removal, re-checks the
     * adapter's item count, so the empty view follows any change the adapter reports.
     */
    RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            updateEmptyView();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            super.onItemRangeChanged(positionStart, itemCount);
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
            updateEmptyView();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause keeps the observer attached only while the
        // screen is in the foreground.
        adapter.registerAdapterDataObserver(observer);
    }

    @Override
    protected void onPause() {
        super.onPause();
        adapter.unregisterAdapterDataObserver(observer);
    }
}
