package app.cyveza.tool.video.converter;

import androidx.fragment.app.Fragment;

/**
 * The tool page of MainActivity's navigation graph.
 */
public class ToolFragment extends Fragment {
    public ToolFragment() {
        super(R.layout.fragment_tool);
    }
}
