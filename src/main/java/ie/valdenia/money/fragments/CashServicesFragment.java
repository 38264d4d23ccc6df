/*
 * Hosts a two-tab screen for cash in and cash out, whose tabs select pages of a view pager filled
 * by TabPagerAdapter through the child fragment manager. Activity results are passed on to the
 * child fragments, and the action bar's home button goes back.
 */
package ie.valdenia.money.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import ie.valdenia.money.adapter.TabPagerAdapter;
import ie.valdenia.money.consumer.R;

import java.util.List;

public class CashServicesFragment extends BaseFragment {

    private ViewPager viewPager = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results delivered to this fragment are handed to each fragment held by the child
        // manager, so pager pages that started an activity still receive their result.
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Selecting a tab moves the pager to the same index; unselect and reselect do nothing.
     */
    private TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            viewPager.setCurrentItem(tab.getPosition());
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_cash_services, container, false);
        TabLayout tabLayout = (TabLayout) v.findViewById(R.id.cash_services_tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.app_cash_in));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.app_cash_out));
        tabLayout.setOnTabSelectedListener(tabListener);
        viewPager = (ViewPager) v.findViewById(R.id.cash_services_view_pager);
        viewPager.setAdapter(new TabPagerAdapter(getChildFragmentManager()));
        // Enabling the options menu lets onOptionsItemSelected receive the Up/Home item.
        setHasOptionsMenu(true);
        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
        }
        // Any other item returns false, so other handlers may process it.
        return false;
    }

}
