/*
 * Shows the more screen. The toolbar's navigation button finishes the activity, and tv_version
 * shows the app name with the build's version name.
 */
package app.cyveza.tool.video.converter;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;

/**
 * A toolbar over the app's name and version.
 */
public class MoreActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tvVersion = findViewById(R.id.tv_version);
        // Joins the two with one space, so a name X and version 1.2 read "X 1.2".
        tvVersion.setText(getString(R.string.app_name) + " " + BuildConfig.VERSION_NAME);
    }
}
