/*
 * Lists the user's rewards in a RecyclerView, fetching them from the session on each start and on
 * swipe-to-refresh. rewardListener, either passed to newInstance or resolved in onAttach, is
 * handed to RewardsAdapter when the view is built. loadRewards shows a progress dialog only for
 * the onStart load, since the swipe gesture shows its own spinner. Each callback stops whichever
 * indicator is active before filling the adapter or reporting an error through the host
 * AccountActionListener.
 */
package ie.valdenia.money.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import ie.valdenia.money.adapter.RewardsAdapter;
import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.AccountActionListener;
import ie.valdenia.money.support.RewardDetailCallbacks;
import ie.valdenia.money.view.ProgressDialogHelper;
import ie.valdenia.moneysdk.MoneySdk;
import ie.valdenia.moneysdk.Session;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.ErrorResponse;
import ie.valdenia.moneysdk.model.UserRewardResponse;

public class RewardsListFragment extends BaseFragment {

    private AccountActionListener hostListener;
    private RecyclerView rewardsRecycler;
    private RewardsAdapter rewardsAdapter;
    private SwipeRefreshLayout swipeRefresh;
    private ProgressDialog progressDialog;
    private View emptyView;
    /**
     * Not kept in the arguments bundle, so it is null when the system re-creates the fragment
     * through its empty constructor; onAttach then resolves it again.
     */
    private RewardDetailCallbacks rewardListener;

    public static RewardsListFragment newInstance(RewardDetailCallbacks listener) {
        RewardsListFragment fragment = new RewardsListFragment();
        fragment.rewardListener = listener;
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AccountActionListener)
            hostListener = (AccountActionListener) context;
        // A listener from newInstance wins; otherwise the parent fragment is preferred over the
        // activity, and if neither implements RewardDetailCallbacks the field stays null.
        if (rewardListener == null) {
            if (getParentFragment() instanceof RewardDetailCallbacks)
                rewardListener = (RewardDetailCallbacks) getParentFragment();
            else if (context instanceof RewardDetailCallbacks)
                rewardListener = (RewardDetailCallbacks) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_rewards_list, container, false);

        rewardsRecycler = (RecyclerView) v.findViewById(R.id.recyclerView);
        swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadRewards(true); // Don't show a progress dialog, use the swipe refresh
            }
        });
        // The adapter takes rewardListener, so newInstance or onAttach must have set it before the
        // view is created.
        rewardsAdapter = new RewardsAdapter(rewardListener, getContext());
        emptyView = v.findViewById(R.id.no_rewards_layout);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        rewardsRecycler.setLayoutManager(layoutManager);
        rewardsRecycler.setAdapter(rewardsAdapter);

        // Requires the host activity to implement AccountActionListener, since hostListener is
        // used here without a null check.
        hostListener.setScreenTitle(R.string.app_ongo_rewards);

        // Analytics
        Analytics.with(getContext()).screen("Action", "Rewards Overview Screen", new Properties().putValue("Language", MoneySdk.getLanguage2()));

        // Enables onOptionsItemSelected so the toolbar home button behaves like Back.
        setHasOptionsMenu(true);

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
        }
        return false;
    }

    public void onStart() {
        super.onStart();
        // onStart runs each time the fragment becomes visible, including when it is restored from
        // the back stack, so the list reloads with a progress dialog each time.
        loadRewards(false);
    }

    private void loadRewards(final boolean skipDialog) {

        // A dialog left from an earlier load is dismissed first, so overlapping loads, such as a
        // swipe while the start load is pending, do not leave one showing that the field no longer
        // references.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (!skipDialog) {
            progressDialog = ProgressDialogHelper.showProgress(getActivity(), "", getString(R.string.app_loading), true);
        }

        Session.getInstance().getUserRewards(new Callback<UserRewardResponse>() {
            @Override
            public void onResult(UserRewardResponse userRewardResponse) {
                // The adapter is cleared before the attached check, so a result that arrives after
                // detach still empties the list; new rewards are added only while attached.
                rewardsAdapter.clear();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // setRefreshing(false) is called for both kinds of load, ending the swipe spinner
                // if one is showing.
                swipeRefresh.setRefreshing(false);

                if (isAdded()) {
                    rewardsAdapter.addRewards(userRewardResponse);
                }
            }

            @Override
            public void onTimeout() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                swipeRefresh.setRefreshing(false);

                if (isAdded() && hostListener != null) {
                    hostListener.showErrorMessage(getString(R.string.app_error_connection));
                }
            }

            @Override
            public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse message) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                swipeRefresh.setRefreshing(false);

                if (isAdded()) {
                    // Every error type maps to the same generic unexpected-error message.
                    hostListener.showErrorMessage(getString(R.string.app_error_unexpected));
                }
            }
        });
    }
}
