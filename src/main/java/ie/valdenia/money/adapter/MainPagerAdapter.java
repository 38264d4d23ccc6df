/*
 * Supplies six fragment pages to a ViewPager through the FragmentManager it is built with. Pages 0
 * to 4 come from the ElevatorPitch fragment classes and page 5 is a LocationServiceFragment. Only
 * the first and last pages receive the EventCallbacks given to the constructor; the others are
 * built without arguments.
 */
package ie.valdenia.money.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ie.valdenia.money.fragments.ElevatorPitchFragment;
import ie.valdenia.money.fragments.ElevatorPitchFragment2;
import ie.valdenia.money.fragments.ElevatorPitchOneAFragment;
import ie.valdenia.money.fragments.ElevatorPitchThreeFragment;
import ie.valdenia.money.fragments.ElevatorPitchTwoFragment;
import ie.valdenia.money.fragments.LocationServiceFragment;
import ie.valdenia.money.support.EventCallbacks;

public class MainPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

    /**
     * Must match the cases in getItem, which cover positions 0 to 5. It is static and not final,
     * so a change to it would apply to every instance.
     */
    private static int pageCount = 6;
    private EventCallbacks dataProvider;


    public MainPagerAdapter(FragmentManager fm, EventCallbacks dataProvider) {
        super(fm);
        this.dataProvider = dataProvider;
    }

    @Override
    public Fragment getItem(int position) {

        // Example: position 5 creates LocationServiceFragment with dataProvider. A position with
        // no case reaches return null, and a getCount of 6 keeps the pager from asking for one.
        switch(position) {

            case 0:
                return ElevatorPitchFragment.newInstance(dataProvider);
            case 1:
                return ElevatorPitchOneAFragment.newInstance();
            case 2:
                return ElevatorPitchTwoFragment.newInstance();
            case 3:
                return ElevatorPitchThreeFragment.newInstance();
            case 4:
                return ElevatorPitchFragment2.newInstance();
            case 5:
                return LocationServiceFragment.newInstance(dataProvider);
        }

        return null;
    }

    @Override
    public int getCount() {
        // get item count - equal to number of tabs
        return pageCount;
    }
}
