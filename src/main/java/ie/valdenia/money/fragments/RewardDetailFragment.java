/*
 * Displays one reward taken from the arguments bundle and reports two taps to a
 * RewardDetailCallbacks listener. newInstance stores the reward as a parcelable argument and the
 * listener on the instance. onAttach picks up the AccountActionListener host and, when no listener
 * was set, falls back to the parent fragment and then the activity; onCreate reads the reward
 * back. onCreateView fills in the texts, loads the logo and background with Picasso, sets the
 * title through the host, records an analytics screen and enables the options menu so the up arrow
 * reaches onOptionsItemSelected.
 */
package ie.valdenia.money.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import ie.valdenia.money.MoneyActivity;
import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.AccountActionListener;
import ie.valdenia.money.support.RewardDetailCallbacks;
import ie.valdenia.money.support.ThrottledClickListener;
import ie.valdenia.moneysdk.MoneySdk;
import ie.valdenia.moneysdk.model.UserRewardResponse;

/**
 * Shows one opened reward (a business coupon): business, summary, expiry, PIN and how to redeem
 * it. "See all" stores and the terms row are reported through the RewardDetailCallbacks.
 */
public class RewardDetailFragment extends BaseFragment {

    /**
     * Read from the arguments in onCreate, so it survives re-creation, unlike a value set only on
     * the instance.
     */
    private UserRewardResponse.UserRewardDetail reward;

    /**
     * Set by newInstance or found in onAttach. It may stay null, and then both taps do nothing.
     */
    private RewardDetailCallbacks rewardListener;

    /**
     * The activity, when it implements AccountActionListener; used only to set the title.
     */
    private AccountActionListener host;

    /**
     * The system re-creates fragments through this constructor, which is why the reward travels in
     * the arguments.
     */
    public RewardDetailFragment() {
        // Required empty public constructor
    }

    /**
     * The reward goes in the arguments bundle and is read back in onCreate. The listener is set
     * on this instance; after re-creation it is taken from the parent fragment or the activity
     * when either implements RewardDetailCallbacks.
     */
    public static RewardDetailFragment newInstance(UserRewardResponse.UserRewardDetail reward,
                                                   RewardDetailCallbacks listener) {
        RewardDetailFragment fragment = new RewardDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable("reward", reward);
        fragment.setArguments(args);
        fragment.rewardListener = listener;
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AccountActionListener) {
            host = (AccountActionListener) context;
        }
        // The listener check skips both fallbacks when newInstance has already set one. The parent
        // fragment is tried before the activity, so a host fragment takes the taps even when the
        // activity also implements the interface.
        if (rewardListener == null) {
            if (getParentFragment() instanceof RewardDetailCallbacks) {
                rewardListener = (RewardDetailCallbacks) getParentFragment();
            } else if (context instanceof RewardDetailCallbacks) {
                rewardListener = (RewardDetailCallbacks) context;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            reward = args.getParcelable("reward");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_reward_detail, container, false);

        ((TextView) view.findViewById(R.id.rewardSummary)).setText(reward.getSummary());
        ((TextView) view.findViewById(R.id.rewardExpiration)).setText(String.format(getString(R.string.reward_claimable_expiration),
                reward.getExpirationDateStringWithFormat("MMM dd, yyyy")));
        ((TextView) view.findViewById(R.id.rewardBusinessName)).setText(reward.getBusinessName());
        ((TextView) view.findViewById(R.id.rewardEarnedAnnouncement)).setText(reward.getEarnedAnnouncement());
        ((TextView) view.findViewById(R.id.rewardHowToRedeem)).setText(reward.getHowToRedeem());
        ((TextView) view.findViewById(R.id.rewardPin)).setText(reward.getPin());

        TextView businessUrlView = (TextView) view.findViewById(R.id.rewardBusinessUrl);
        // A null or empty URL hides the field.
        if (reward.getBusinessUrl() != null && reward.getBusinessUrl().length() > 0) {
            businessUrlView.setText(reward.getBusinessUrl());
        } else {
            businessUrlView.setVisibility(View.GONE);
        }

        // Same image loading as the QR code screen: the host must be a MoneyActivity, and the
        // caches are bypassed.
        Picasso.with(getContext())
                .load(((MoneyActivity) getContext()).appendVersionQuery(reward.getLogoUrl()))
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .into((ImageView) view.findViewById(R.id.rewardLogo));

        // Posting defers the load until after the view's layout pass, so fit() has a measured size
        // to scale and centre-crop the background to.
        final ImageView backgroundView = (ImageView) view.findViewById(R.id.rewardBackground);
        backgroundView.post(new Runnable() {
            @Override
            public void run() {
                Picasso.with(getContext())
                        .load(((MoneyActivity) getContext()).appendVersionQuery(reward.getBackgroundUrl()))
                        .networkPolicy(NetworkPolicy.NO_CACHE)
                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                        .fit()
                        .centerCrop()
                        .into(backgroundView);
            }
        });

        View participatingStoresLayout = view.findViewById(R.id.participatingStoresLayout);
        // The number shown is the size of the merchant location list; for example, three locations
        // put 3 into the string. With no locations the whole row is hidden.
        if (reward.hasMerchantLocations()) {
            participatingStoresLayout.setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.participatingStores)).setText(
                    String.format(getString(R.string.reward_participating_stores), reward.getMerchantLocations().size()));
        } else {
            participatingStoresLayout.setVisibility(View.GONE);
        }

        view.findViewById(R.id.seeAllMap).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // seeAllMap reports onRewardDismissed with this reward; nothing happens when no
                // listener was found.
                if (rewardListener != null) {
                    rewardListener.onRewardDismissed(reward);
                }
            }
        });

        view.findViewById(R.id.termsLayout).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // The terms row reports onRewardFailed with this reward, under the same null rule.
                if (rewardListener != null) {
                    rewardListener.onRewardFailed(reward);
                }
            }
        });

        // Requires the activity to implement AccountActionListener; host is null otherwise.
        host.setTitle(R.string.app_ongo_rewards);

        // The screen name is built from the English summary and the reward id, so it reads the
        // same whatever the interface language; the language itself goes in the Language property.
        Analytics.with(getContext())
                .screen("Action",
                        String.format("Rewards Screen – %1$s – %2$s", reward.getEnglishSummary(), reward.getRewardId()),
                        new Properties().putValue("Language", MoneySdk.getLanguage2()));

        // Without this, onOptionsItemSelected would not receive the up arrow.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up goes back through the activity; returning false for any other item leaves it to other
        // handlers.
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return false;
    }
}
