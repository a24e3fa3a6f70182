/*
 * Feeds a ViewPager2 two fixed pages, ModeSimpleFragment at position 0 and ModeProFragment at
 * position 1; because getItemCount returns 2, createFragment is asked only for those positions.
 */
package app.cyveza.tool.video.converter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

class ModePagerAdapter2 extends FragmentStateAdapter {

    public ModePagerAdapter2(@NonNull FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Each call creates a new fragment; FragmentStateAdapter keeps and restores page state.
        switch (position) {
            case 0:
                return new ModeSimpleFragment();
            case 1:
                return new ModeProFragment();
            default:
                break;
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return 2;
    }
}
