/*
 * Shows a user's rewards in a RecyclerView as one header card of counts followed by one card per
 * reward summary. addRewards fills the shared items list, getItemViewType picks header, claimable
 * or offered from each entry, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills it and attaches click handling. Tapping a claimable card fetches the
 * reward detail through Session and hands it to the RewardDetailCallbacks, while an offer's button
 * sends the user to the screen for that reward's transaction type. The context must be a
 * MoneyActivity for logo loading and an AccountActionListener for navigation and error messages.
 */
package ie.valdenia.money.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import ie.valdenia.money.MoneyActivity;
import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.AccountActionListener;
import ie.valdenia.money.support.AlmostThereDialog;
import ie.valdenia.money.support.DialogHelper;
import ie.valdenia.money.support.RewardDetailCallbacks;
import ie.valdenia.money.support.ThrottledClickListener;
import ie.valdenia.money.view.ProgressDialogHelper;
import ie.valdenia.moneysdk.MoneySdk;
import ie.valdenia.moneysdk.Session;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.ErrorResponse;
import ie.valdenia.moneysdk.model.UserRewardResponse;
import mm.technomation.mmtext.MyanmarFontConverter;

import java.util.ArrayList;
import java.util.List;

public class RewardsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    /**
     * Mixed list: index 0 holds the UserRewardResponse used as the header, and every later entry
     * is a UserRewardSummary; getItemViewType and onBindViewHolder cast by that rule.
     */
    private List<Object> items = new ArrayList<>();
    private RewardDetailCallbacks actions;
    /**
     * Stays null when the context is not an AccountActionListener, yet the error, timeout and
     * offer-button paths call it unchecked.
     */
    private AccountActionListener navigator;
    /**
     * One field shared by all cards, so a second tap before a reply overwrites the reference and
     * only the newest dialog is dismissed by the callbacks.
     */
    private ProgressDialog progressDialog;

    public RewardsAdapter(RewardDetailCallbacks actions, Context context) {
        this.actions = actions;
        this.context = context;

        if(this.context instanceof AccountActionListener) {
            navigator = (AccountActionListener)context;
        }
    }

    /**
     * Emptying the list also drops the header, so the next addRewards call adds a fresh one.
     */
    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Appends a page of rewards; the response itself becomes the header only when the list is
     * empty, so header counts come from the first response. Example: 3 rewards then 2 rewards give
     * 1 + 3 + 2 = 6 items, header at position 0.
     */
    public void addRewards(UserRewardResponse rewardResponse) {

        if (items.size() == 0) {
            items.add(rewardResponse);
        }

        for (UserRewardResponse.UserRewardSummary rewardSummary : rewardResponse.getRewards()) {
            items.add(rewardSummary);
        }

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * 0 is the header, 2 a summary with OFFERED status, and 1 any other summary;
     * onCreateViewHolder uses the same numbers to pick a layout.
     */
    @Override
    public int getItemViewType(int position) {
        if (items.get(position) instanceof UserRewardResponse) {
            return 0;
        }

        UserRewardResponse.UserRewardStatus status = ((UserRewardResponse.UserRewardSummary) items.get(position)).getStatus();
        if (status == UserRewardResponse.UserRewardStatus.OFFERED) {
            return 2;
        }
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder header = (HeaderViewHolder) holder;
            UserRewardResponse rewardData = (UserRewardResponse) items.get(position);

            // The counts are objects and converted with toString, because setText with an int
            // would be read as a string resource id.
            header.earnedCountView.setText(rewardData.getEarnedCount().toString());
            header.toUnlockCountView.setText(rewardData.getToUnlockCount().toString());
            header.expiringSoonCountView.setText(rewardData.getExpiringSoonCount().toString());

        } else if (holder instanceof RewardViewHolder) {
            RewardViewHolder listHolder = (RewardViewHolder) holder;
            final UserRewardResponse.UserRewardSummary summary = (UserRewardResponse.UserRewardSummary) items.get(position);

            // The listener is set on every bind, so a recycled card always acts on the summary
            // bound last.
            listHolder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Analytics.with(context).track("Started Reward Claim", new Properties().putValue("category", "Rewards").putValue("rewardID", summary.getUserRewardId()).putValue("rewardName", summary.getEnglishSummary()));

                    // Shown before the request and dismissed in each of the three callback paths,
                    // whichever one the SDK calls.
                    progressDialog = ProgressDialogHelper.showProgress(context, "", context.getString(R.string.app_loading), true);

                    final Session myStore = Session.getInstance();
                    myStore.getUserRewardDetail(summary.getUserRewardId(), new Callback<UserRewardResponse.UserRewardDetail>() {

                        // Plain helper inside the callback, reached only through onResult.
                        public void handleDetail(UserRewardResponse.UserRewardDetail rewardDetail) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            // Business coupons go to onRewardOpened; every other reward type goes
                            // to onRewardClaimed.
                            if (rewardDetail.getRewardType() == UserRewardResponse.RewardType.BUSINESS_COUPON) {
                                actions.onRewardOpened(rewardDetail);
                            } else {
                                actions.onRewardClaimed(rewardDetail);
                            }
                        }

                        @Override
                        public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse errorResponse) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            // DATA_NOT_FOUND is taken as an expired reward and shown in a titled
                            // dialog; any other error gets the generic unexpected-error message.
                            switch(error) {
                                case DATA_NOT_FOUND:
                                    DialogHelper.showError(context, context.getString(R.string.reward_expired_title), context.getString(R.string.reward_expired_message));
                                    break;
                                default:
                                    navigator.showErrorMessage(context.getString(R.string.app_error_unexpected));
                            }
                        }

                        @Override
                        public void onTimeout() {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            // A timeout is reported as a connection problem, not as an unexpected
                            // error.
                            navigator.showErrorMessage(context.getString(R.string.app_error_connection));
                        }

                        @Override
                        public void onResult(UserRewardResponse.UserRewardDetail detail) {
                            handleDetail(detail);
                        }
                    });
                }
            });


            listHolder.goalView.setText(summary.getGoal());
            listHolder.businessNameView.setText(summary.getBusinessName());
            listHolder.summaryView.setText(summary.getSummary());
            // The string resource supplies a format pattern into which the expiration date string
            // is placed.
            listHolder.expirationView.setText(String.format(context.getString(R.string.reward_claimable_expiration), summary.getExpirationDateString()));

            // The version query is appended to the logo URL, and the network and memory policies
            // skip cached copies and do not store the result, so each bind fetches the logo again.
            Picasso.with(context).load(((MoneyActivity)context).appendVersionQuery(summary.getLogoUrl())).networkPolicy(NetworkPolicy.NO_CACHE).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(listHolder.logoView);

            // For Myanmar, the two title views are converted at bind time, because these cards,
            // unlike the header, are not converted when created.
            if (MoneySdk.getLanguage2().equals("my")) {
                MyanmarFontConverter.applyToView(context, listHolder.goalTitleView, 0, true, true);
                MyanmarFontConverter.applyToView(context, listHolder.rewardTitleView, 0, true, true);
            }
        } else {
            OfferViewHolder offerHolder = (OfferViewHolder) holder;
            final UserRewardResponse.UserRewardSummary summary = (UserRewardResponse.UserRewardSummary) items.get(position);

            offerHolder.goalView.setText(summary.getGoal());
            offerHolder.businessNameView.setText(summary.getBusinessName());
            offerHolder.summaryView.setText(summary.getSummary());
            offerHolder.expirationView.setText(String.format(context.getString(R.string.reward_offered_expiration), summary.getExpirationDateString()));

            Picasso.with(context).load(((MoneyActivity)context).appendVersionQuery(summary.getLogoUrl())).networkPolicy(NetworkPolicy.NO_CACHE).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(offerHolder.logoView);

            // A fresh listener per bind captures this row's summary.
            offerHolder.tryItNowButton.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {

                    // An incomplete profile shows the almost-there dialog instead of navigating.
                    if (Session.getInstance().isProfileComplete()) {
                        // Maps the offer's transaction type to the screen that performs it; a type
                        // not listed does nothing.
                        switch (summary.getTransactionType()) {
                            case CASH_IN:
                                navigator.openCashIn();
                                break;
                            case E_MERCHANT_PAYMENT:
                                navigator.openMerchantPayment(true);
                                break;
                            case PEER_TRANSFER:
                                navigator.openPeerTransfer();
                                break;
                            case AIR_TIME_TOPUP:
                                navigator.openTopUp();
                                break;
                            case DISTRIBUTOR_PAYMENT:
                                // Distributor payments only show an explanatory dialog; there is
                                // no screen to open.
                                DialogHelper.showSuccessWithDismiss(context, context.getString(R.string.reward_merchant_invoice_title), context.getString(R.string.reward_merchant_invoice_msg));
                                break;
                            case SERVICE_PROVIDER_PAYMENT:
                                navigator.openBillPayment();
                                break;
                        }
                    } else {
                        AlmostThereDialog.showAlmostThere(context);
                    }

                }
            });

            if (MoneySdk.getLanguage2().equals("my")) {
                MyanmarFontConverter.applyToView(context, offerHolder.goalTitleView, 0, true, true);
                MyanmarFontConverter.applyToView(context, offerHolder.rewardTitleView, 0, true, true);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder;

        // Myanmar conversion is applied to the whole header once at creation, which needs the root
        // of card_reward_header to be a LinearLayout for the cast.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_reward_header, parent, false);

            if(MoneySdk.getLanguage2().equals("my")) {
                MyanmarFontConverter.applyToViewGroup(context, (LinearLayout) view, 0, true, true);
            }


            viewHolder = new HeaderViewHolder(view);
        } else if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_reward, parent, false);
            viewHolder = new RewardViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_offer, parent, false);
            viewHolder = new OfferViewHolder(view);
        }

        return viewHolder;
    }

    /**
     * Holds the three count views so binding does not repeat findViewById.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        TextView earnedCountView;
        TextView toUnlockCountView;
        TextView expiringSoonCountView;

        public HeaderViewHolder(View v) {

            super(v);

            this.earnedCountView = (TextView)v.findViewById(R.id.earnedCount);
            this.toUnlockCountView = (TextView)v.findViewById(R.id.toUnlockCount);
            this.expiringSoonCountView = (TextView)v.findViewById(R.id.expiringSoonCount);
        }
    }

    /**
     * Claimable reward card; the CardView is kept because the whole card is the click target.
     */
    public class RewardViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        TextView goalView;
        TextView businessNameView;
        TextView summaryView;
        TextView expirationView;
        TextView goalTitleView;
        TextView rewardTitleView;
        ImageView logoView;

        public RewardViewHolder(View v) {
            super(v);

            cardView = (CardView)v.findViewById(R.id.card_view);
            goalView = (TextView)v.findViewById(R.id.rewardGoal);
            businessNameView = (TextView)v.findViewById(R.id.businessName);
            summaryView = (TextView)v.findViewById(R.id.rewardSummary);
            expirationView = (TextView)v.findViewById(R.id.expiration);

            goalTitleView = (TextView)v.findViewById(R.id.rewardGoalTitle);
            rewardTitleView = (TextView)v.findViewById(R.id.rewardRewardTitle);

            logoView = (ImageView)v.findViewById(R.id.rewardLogo);

        }
    }


    /**
     * Offer card: like the claimable card but with a try-it-now button and no card-level click.
     */
    public class OfferViewHolder extends RecyclerView.ViewHolder {

        TextView goalView;
        TextView businessNameView;
        TextView summaryView;
        TextView expirationView;
        TextView goalTitleView;
        TextView rewardTitleView;
        ImageView logoView;
        Button tryItNowButton;

        public OfferViewHolder(View v) {
            super(v);

            goalView = (TextView)v.findViewById(R.id.rewardGoal);
            businessNameView = (TextView)v.findViewById(R.id.businessName);
            summaryView = (TextView)v.findViewById(R.id.rewardSummary);

            goalTitleView = (TextView)v.findViewById(R.id.rewardGoalTitle);
            rewardTitleView = (TextView)v.findViewById(R.id.rewardRewardTitle);

            expirationView = (TextView)v.findViewById(R.id.expiration);

            logoView = (ImageView)v.findViewById(R.id.rewardLogo);
            tryItNowButton = (Button)v.findViewById(R.id.btnTryItNow);

        }
    }
}
