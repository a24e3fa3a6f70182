package app.cyveza.tool.video.converter;

import androidx.fragment.app.Fragment;

/**
 * The user page of MainActivity's navigation graph.
 */
public class UserFragment extends Fragment {
    public UserFragment() {
        super(R.layout.fragment_user);
    }
}
