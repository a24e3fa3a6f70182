package app.cyveza.tool.video.converter;

import androidx.fragment.app.Fragment;

/**
 * The browser page of MainActivity's navigation graph.
 */
public class BrowserFragment extends Fragment {
    public BrowserFragment() {
        super(R.layout.fragment_browser);
    }
}
