/*
 * Hosts a two-tab reward screen, rewards then redeem, over a ViewPager whose pages come from
 * TabPagerAdapter2 on the child fragment manager. Tab taps move the pager through
 * tabSelectedListener, and swipes move the tabs through the page change listener, keeping the two
 * in step. An optional tabIndex argument picks the starting tab. execute, from ActionCallback,
 * pops the activity's back stack down to one entry when the second page is showing. Activity
 * results are passed on to the child pages.
 */
package ie.valdenia.money.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import ie.valdenia.money.HomeActivity;
import ie.valdenia.money.MoneyActivity;
import ie.valdenia.money.adapter.TabPagerAdapter2;
import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.ActionCallback;

import java.util.List;

public class RewardServicesFragment extends BaseFragment implements ActionCallback {

  /**
   * Argument key for the starting tab; onCreateView reads it with a default of 0.
   */
  public static String tabIndex = "tabIndex";

  /**
   * Assigned in onCreateView; execute and the tab listener dereference it, so both need the view
   * to exist.
   */
  private ViewPager viewPager = null;

  @Override
  public void execute() {
    // Reset navigation to start of reward services
    if (viewPager.getCurrentItem() == 1) {
      // popBackStackImmediate shrinks the count on each pass, so the loop ends; with four entries
      // it pops three and leaves one.
      while (((MoneyActivity) getContext()).getSupportFragmentManager().getBackStackEntryCount() >= 2) {
        ((MoneyActivity) getContext()).getSupportFragmentManager().popBackStackImmediate();
      }
    }
  }

  /**
   * Moves the pager to the selected tab. A page change listener set in onCreateView keeps the tabs in step with swipes.
   */
  private TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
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
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Forward the result to the child fragments
    final List<Fragment> fragments = getChildFragmentManager().getFragments();
    // Results delivered to this fragment do not reach its pages by themselves, so each child
    // fragment gets them here.
    if (fragments != null) {
      for (final Fragment fragment : fragments) {
        fragment.onActivityResult(requestCode, resultCode, data);
      }
    }
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_reward_services, container, false);

    TabLayout tabLayout = v.findViewById(R.id.reward_services_tab_layout);
    // Setup tab titles
    tabLayout.addTab(tabLayout.newTab().setText(R.string.app_rewards));
    tabLayout.addTab(tabLayout.newTab().setText(R.string.app_redeem));
    tabLayout.setOnTabSelectedListener(tabSelectedListener);

    viewPager = v.findViewById(R.id.reward_services_view_pager);

    // The child fragment manager makes the pages belong to this fragment rather than to the
    // activity.
    TabPagerAdapter2 adapter = new TabPagerAdapter2(getChildFragmentManager());
    viewPager.setAdapter(adapter);
    viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

    Bundle args = getArguments();
    if (args != null) {
      viewPager.setCurrentItem(args.getInt(tabIndex, 0));
      // Only two tabs exist, so tabIndex must be 0 or 1; getTabAt returns null for other values
      // and select would then throw.
      tabLayout.getTabAt(args.getInt(tabIndex, 0)).select();
    }

    setHasOptionsMenu(true);

    return v;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      getActivity().onBackPressed();
      return true;
    }
    return false;
  }

  @Override
  public void onResume() {
    super.onResume();
    ((HomeActivity) getContext()).onStepChanged(R.string.app_ongo_rewards);
  }
}
