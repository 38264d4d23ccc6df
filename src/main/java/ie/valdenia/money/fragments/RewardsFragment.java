/*
 * Hosts the rewards screens in the reward_container view, starting with the rewards list and
 * swapping in a detail, QR code, map or terms fragment as reward events arrive through
 * RewardDetailCallbacks. Each swap replaces the container through the activity's support fragment
 * manager and goes on the back stack, so Back returns to the previous screen with the reverse
 * slide animation. The host context must be a MoneyActivity, since every transaction casts
 * getContext() to it.
 */
package ie.valdenia.money.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ie.valdenia.money.MoneyActivity;
import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.AccountActionListener;
import ie.valdenia.money.support.RewardDetailCallbacks;
import ie.valdenia.moneysdk.model.UserRewardResponse;

public class RewardsFragment extends BaseFragment implements RewardDetailCallbacks {
    private AccountActionListener hostListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof AccountActionListener)
            hostListener = (AccountActionListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_rewards, container, false);

        // commit() schedules the transaction rather than running it immediately, so the list is
        // placed after this view has been returned.
        showRewardsList();

        return v;
    }

    @Override
    public void onRewardOpened(UserRewardResponse.UserRewardDetail reward) {
        FragmentManager manager = ((MoneyActivity) getContext()).getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // The four animations are enter, exit, pop-enter and pop-exit, so going forward slides
        // right to left and Back slides the other way.
        transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
        // Detail and QR code fragments receive this fragment as their callback so they can trigger
        // the next swap; the map and terms fragments get only the reward.
        transaction.replace(R.id.reward_container, RewardDetailFragment.newInstance(reward, this));
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onRewardClaimed(UserRewardResponse.UserRewardDetail reward) {
        FragmentManager manager = ((MoneyActivity) getContext()).getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
        transaction.replace(R.id.reward_container, RewardQrCodeFragment.newInstance(reward, this));
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onRewardDismissed(UserRewardResponse.UserRewardDetail reward) {
        FragmentManager manager = ((MoneyActivity) getContext()).getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
        transaction.replace(R.id.reward_container, RewardMapFragment.newInstance(reward));
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onRewardFailed(UserRewardResponse.UserRewardDetail reward) {
        FragmentManager manager = ((MoneyActivity) getContext()).getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
        transaction.replace(R.id.reward_container, RewardTermsFragment.newInstance(reward));
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * The initial list transaction is not added to the back stack, so Back never reverses it.
     */
    public void showRewardsList() {
        FragmentManager manager = ((MoneyActivity) getContext()).getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.reward_container, RewardsListFragment.newInstance(this));
        transaction.commit();
    }
}
