/*
 * Inflates activity_browser and makes its toolbar's navigation button close the activity with
 * finish(). Nothing else in the layout is wired up here.
 */
package app.cyveza.tool.video.converter;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;

/**
 * A toolbar over a web view.
 */
public class BrowserActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() ends this activity, so the back arrow leads back to the screen that
                // launched it.
                finish();
            }
        });
    }
}
