/*
 * Listener for a reward detail's life cycle (opened, claimed, failed or dismissed), each given the
 * reward concerned.
 */
package ie.valdenia.money.support;

import ie.valdenia.moneysdk.model.UserRewardResponse;

public interface RewardDetailCallbacks {

    void onRewardOpened(UserRewardResponse.UserRewardDetail reward);

    void onRewardClaimed(UserRewardResponse.UserRewardDetail reward);

    void onRewardFailed(UserRewardResponse.UserRewardDetail reward);

    void onRewardDismissed(UserRewardResponse.UserRewardDetail reward);
}
