/*
 * Wraps the reward endpoints of the money API for one user. Each method sends the token from the
 * shared MoneyApiClient, the user's id and external id and any request body to the matching API
 * call. On success it passes the parsed body to the SDK callback; on failure it hands the Retrofit
 * error and the callback to the client's shared error handler. setApiClient must be called before
 * any request, or the first call dereferences a null client.
 */
package ie.valdenia.moneysdk.service;

import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.Reward;
import ie.valdenia.moneysdk.model.UserRewardResponse;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class RewardService {

    /**
     * Supplies both the API interface and the auth token; all four requests depend on it.
     */
    private MoneyApiClient apiClient;

    public void setApiClient(MoneyApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * Identifies the detail of current rewards for the specified Consumer
     */
    public void getUserRewards(final String userId, final String userExternalId, final Callback<UserRewardResponse> callback) {

        apiClient.getApi().listUserRewards(apiClient.getToken(), userId, userExternalId,
            new retrofit.Callback<UserRewardResponse>() {
                @Override
                public void success(UserRewardResponse userRewardsResponse, Response response) {
                    // Only the parsed body reaches the caller; the raw HTTP response is dropped.
                    callback.onResult(userRewardsResponse);
                }

                @Override
                public void failure(RetrofitError error) {
                    // Failures go through one handler, so error reporting matches the other
                    // services using the same client.
                    apiClient.handleRetrofitError(error, callback);
                }
            });
    }

    /**
     * Verify a merchant reward
     */
    public void verifyReward(final String userId, final String userExternalId, final Reward.VerifyRequest request, final Callback<Reward.Response> callback) {

        // Uses the same VerifyRequest type as redeemReward, so one built request can be verified
        // first and then redeemed.
        apiClient.getApi().verifyReward(apiClient.getToken(), userId,  userExternalId, request,
            new retrofit.Callback<Reward.Response>() {
                @Override
                public void success(Reward.Response rewardResponse, Response response) {
                    callback.onResult(rewardResponse);
                }

                @Override
                public void failure(RetrofitError error) {
                    apiClient.handleRetrofitError(error, callback);
                }
            });
    }

    /**
     * Identifies the detail of the specified reward.
     *
     * @param rewardId The identifier of the reward.
     */
    public void getUserRewardDetail(final String userId, final String userExternalId, final String rewardId, final Callback<UserRewardResponse.UserRewardDetail> callback) {

        // The reward id is passed to the API as its own argument, not inside a request body.
        apiClient.getApi().getUserReward(apiClient.getToken(), userId, userExternalId, rewardId,
            new retrofit.Callback<UserRewardResponse.UserRewardDetail>() {
                @Override
                public void success(UserRewardResponse.UserRewardDetail rewardDetail, Response response) {
                    callback.onResult(rewardDetail);
                }

                @Override
                public void failure(RetrofitError error) {
                    apiClient.handleRetrofitError(error, callback);
                }
            });
    }

    /**
     * Redeem a merchant reward
     */
    public void redeemReward(final String userId, final String userExternalId, final Reward.VerifyRequest request, final Callback<Reward.Response> callback) {

        // Redeems through a separate endpoint but returns the same Reward.Response type as
        // verifyReward.
        apiClient.getApi().redeemReward(apiClient.getToken(), userId, userExternalId, request,
            new retrofit.Callback<Reward.Response>() {
                @Override
                public void success(Reward.Response rewardResponse, Response response) {
                    callback.onResult(rewardResponse);
                }

                @Override
                public void failure(RetrofitError error) {
                    apiClient.handleRetrofitError(error, callback);
                }
            });
    }

}
