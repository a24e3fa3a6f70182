package app.cyveza.tool.video.converter;

import androidx.fragment.app.Fragment;

/**
 * The 专业模式 page of the mode pager. Its views stand in activity_main_one, where MainOneActivity
 * finds them.
 */
public class ModeProFragment extends Fragment {
}
