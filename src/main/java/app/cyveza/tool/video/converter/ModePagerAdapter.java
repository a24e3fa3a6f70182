package app.cyveza.tool.video.converter;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

/**
 * The mode pager adapter under the name MainOneActivity's field gives it: the same two pages as
 * ModePagerAdapter2.
 */
class ModePagerAdapter extends ModePagerAdapter2 {

    public ModePagerAdapter(@NonNull FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }
}
