package ie.valdenia.money.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ie.valdenia.money.fragments.RedeemRewardFragment;
import ie.valdenia.money.fragments.RewardsFragment;

public class TabPagerAdapter2 extends androidx.fragment.app.FragmentPagerAdapter {

    public TabPagerAdapter2(FragmentManager fm) {
        super(fm);
    }

    /**
     * Position 0 gives RewardsFragment and any other position gives RedeemRewardFragment. A new
     * instance is created on every call.
     */
    @Override
    //this method is used to display the fragment in a specific position
    //here the fragments are changed according to the position
    public Fragment getItem(int position) {
        return position != 0 ? new RedeemRewardFragment(): new RewardsFragment();


    }

    /**
     * Must stay in step with getItem, which only tells apart position 0 from the rest.
     */
    @Override
    //this method is used to specify the number of tabs
    public int getCount() {
        return 2;
    }
}
