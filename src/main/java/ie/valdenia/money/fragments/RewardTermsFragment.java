/*
 * Shows a reward's expiration date and its terms and conditions, and records a screen view with
 * Segment analytics. The reward arrives as a Parcelable argument from newInstance, is read in
 * onCreate and used in onCreateView, so the view must only be created after arguments are set. The
 * home button goes back through the activity.
 */
package ie.valdenia.money.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import ie.valdenia.money.consumer.R;
import ie.valdenia.moneysdk.MoneySdk;
import ie.valdenia.moneysdk.model.UserRewardResponse;

public class RewardTermsFragment extends BaseFragment {

  private UserRewardResponse.UserRewardDetail reward;

  /**
   * Factory method to initialise the terms fragment
   */
  public static RewardTermsFragment newInstance(UserRewardResponse.UserRewardDetail reward) {
    RewardTermsFragment f = new RewardTermsFragment();

    Bundle args = new Bundle();
    args.putParcelable("reward", reward);

    f.setArguments(args);

    return f;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();
    if (args != null) {
      // reward stays null without arguments; onCreateView dereferences it, so the fragment must be
      // created through newInstance.
      reward = args.getParcelable("reward");
    }
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_reward_terms, container, false);

    TextView rewardExpiration = v.findViewById(R.id.rewardExpiration);
    TextView rewardTerms = v.findViewById(R.id.rewardTerms);

    // The date text comes from the reward in the "MMM dd, yyyy" pattern and fills the placeholder
    // in the claimable-expiration string.
    rewardExpiration.setText(String.format(getString(R.string.reward_claimable_expiration),
        reward.getExpirationDateStringWithFormat("MMM dd, yyyy")));
    rewardTerms.setText(reward.getTermsAndConditions());

    // The screen name joins the English summary and reward id with en dashes, so events for
    // different rewards can be told apart; language goes in as a property.
    Analytics.with(getContext())
        .screen("Action",
            String.format("Rewards T&C \u2013 %1$s \u2013 %2$s",
                reward.getEnglishSummary(),
                reward.getRewardId()),
            new Properties()
                .putValue("Language", MoneySdk.getLanguage2()));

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
}
