/*
 * Supplies two fragment tabs to a ViewPager: a new CashInFragment at position 0 and a new
 * CashOutFragment for any other position.
 */
package ie.valdenia.money.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ie.valdenia.money.fragments.CashInFragment;
import ie.valdenia.money.fragments.CashOutFragment;

public class TabPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {




    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {

        switch(position) {

            case 0:
                return new CashInFragment();
            // The default covers position 1, the only other position that getCount allows.
            default:
                return new CashOutFragment();
        }
    }

    @Override
    public int getCount() {
        // get item count - equal to number of tabs
        return 2;
    }
}
