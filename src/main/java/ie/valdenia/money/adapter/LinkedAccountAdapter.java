/*
 * Shows a user's linked bill accounts in a RecyclerView, one card per account with a logo, name,
 * number line, optional subscriber and custom-field lines, and pay and edit buttons. Callers fill
 * it through addAccount and clearAccounts, and each of these refreshes the whole list. bindAccount
 * switches on the account's service provider ID to choose the number label format and the callback
 * that the pay button sends to the LinkedAccountCallbacks fragment. The logo is loaded with
 * Picasso, bypassing its caches. When the SDK language is "my", some views are passed to
 * MyanmarFontConverter after binding.
 */
package ie.valdenia.money.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.fragments.BaseFragment;
import ie.valdenia.money.support.AppUtils;
import ie.valdenia.money.support.LinkedAccountCallbacks;
import ie.valdenia.money.support.ThrottledClickListener;
import ie.valdenia.moneysdk.MoneySdk;
import ie.valdenia.moneysdk.model.LinkedAccount;
import mm.technomation.mmtext.MyanmarFontConverter;
import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class LinkedAccountAdapter extends RecyclerView.Adapter{

    /**
     * Owned by the adapter and changed only through addAccount and clearAccounts. It starts empty,
     * so getItemCount is 0 until the first add.
     */
    List<LinkedAccount> accounts = new ArrayList<LinkedAccount>();
    /**
     * Set only when the fragment given to the constructor implements LinkedAccountCallbacks,
     * otherwise it stays null. Every click handler attached in bindAccount calls into it.
     */
    LinkedAccountCallbacks listener;
    Context context;
    /**
     * Stored from the constructor and passed unchanged as the second argument of onAccountRenamed
     * when the edit button is clicked.
     */
    String tag;

    public LinkedAccountAdapter(Context context, BaseFragment fragment, String tag) {
        this.context = context;
        this.tag = tag;
        // The instanceof check avoids a ClassCastException when the fragment does not implement
        // the callbacks. A null fragment also fails this check, and the listener is left unset.
        if(fragment instanceof LinkedAccountCallbacks) {
            listener = (LinkedAccountCallbacks) fragment;
        }
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindAccount((AccountViewHolder) holder, position);
    }

    /**
     * Appends to the end and calls notifyDataSetChanged, so every row rebinds, not just the new
     * one. Duplicates are not checked, so adding the same account twice shows two rows.
     */
    public void addAccount(LinkedAccount account) {
        accounts.add(account);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return accounts.size();
    }

    /**
     * Empties the list and refreshes all rows, after which getItemCount returns 0.
     */
    public void clearAccounts() {
        accounts.clear();
        notifyDataSetChanged();
    }

    /**
     * Holds every view that bindAccount touches. The views are looked up once when the row is
     * inflated and reused each time RecyclerView recycles the row for another account.
     */
    class AccountViewHolder extends RecyclerView.ViewHolder {

        ImageView logoView;
        TextView typeView;
        TextView subscriberView;
        View subscriberLayout;
        TextView customFieldView;
        TextView numberView;
        TextView paymentButton;
        TextView editButton;

        public AccountViewHolder(View view) {
            super(view);
            typeView = view.findViewById(R.id.txt_billing_type);
            numberView = view.findViewById(R.id.txt_billing_number_title);
            customFieldView = view.findViewById(R.id.txt_custom_field_1_title);
            logoView = view.findViewById(R.id.imgLogo);
            editButton = view.findViewById(R.id.btn_edit_account);
            paymentButton = view.findViewById(R.id.btn_make_payment);
            subscriberLayout = view.findViewById(R.id.subscriber_number_layout);
            subscriberView = view.findViewById(R.id.txt_subscriber_number_title);
        }
    }

    /**
     * The index argument is not used, because all rows share one layout inflated without attaching
     * to the parent.
     */
    public AccountViewHolder createHolder(ViewGroup viewGroup, int index) {

        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.bill_payment_account_list_item, viewGroup, false);
        return new AccountViewHolder(view);
    }

    /**
     * Rows are recycled, so every state that one case can change is set again on each bind. The
     * subscriber layout is hidden before the switch, the logo is shown or hidden in every case,
     * and the custom field line is shown or hidden after the switch. Each case also replaces the
     * pay button's click listener, so a recycled row never keeps the handler of the account it
     * showed before.
     */
    public void bindAccount(AccountViewHolder holder, int index) {

        LinkedAccount account = accounts.get(index);
        // Reset to GONE first. Only the case with ID "14d604b4-497c-4610-9e57-86163d442840" sets
        // it VISIBLE again, so rows for every other provider hide it even when the recycled row
        // had shown it.
        holder.subscriberLayout.setVisibility(View.GONE);
        // The provider ID is compared as an exact string, and any ID not listed falls to default.
        // A null ID throws NullPointerException, because a switch on a null String does so.
        switch (account.getServiceProviderId()) {
            case "101": {
                holder.typeView.setText(account.getAccountName());
                // The resource string is a format pattern, and the account number is its first
                // argument.
                holder.numberView.setText(String.format(context.getString(R.string.bill_pay_billing_number), account.getAccountNumber()));
                // When the StringUtils.isNotEmpty check on the logo URL fails, the logo view is set GONE, so a
                // recycled row never shows the logo of a previous account.
                if (StringUtils.isNotEmpty(account.getLogoUrl())) {
                    // The logo is requested with its caches bypassed. NetworkPolicy.NO_CACHE skips
                    // the disk cache, and MemoryPolicy NO_CACHE with NO_STORE neither reads from
                    // nor writes to the memory cache, so each bind fetches the image again rather
                    // than reusing a cached copy.
                    Picasso.with(context).load(AppUtils.appendVersion(account.getLogoUrl()))
                            .networkPolicy(NetworkPolicy.NO_CACHE)
                            .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                            .into(holder.logoView);
                    holder.logoView.setVisibility(View.VISIBLE);
                } else {
                    holder.logoView.setVisibility(View.GONE);
                }
                // A new ThrottledClickListener is created on each bind and captures this bind's
                // account, so a click reports the account the row showed when it was last bound.
                holder.paymentButton.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        listener.onAccountSelected(account);
                    }
                });
                break;
            }
            // Binds the name, number and logo the same way as "101"; only the callback that the
            // pay button calls differs.
            case "102":
                holder.typeView.setText(account.getAccountName());
                holder.numberView.setText(String.format(context.getString(R.string.bill_pay_billing_number), account.getAccountNumber()));
                if (StringUtils.isNotEmpty(account.getLogoUrl())) {
                    Picasso.with(context).load(AppUtils.appendVersion(account.getLogoUrl()))
                            .networkPolicy(NetworkPolicy.NO_CACHE)
                            .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                            .into(holder.logoView);
                    holder.logoView.setVisibility(View.VISIBLE);
                } else {
                    holder.logoView.setVisibility(View.GONE);
                }
                holder.paymentButton.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        listener.onAccountShared(account);
                    }
                });
                break;
            case "14d604b4-497c-4610-9e57-86163d442840":
                holder.typeView.setText(account.getAccountName());
                // Only this case fills subscriberView, with the consumer subscriber number in its
                // own format string, and makes its layout visible. It also uses a different number
                // title.
                holder.numberView.setText(String.format(context.getString(R.string.account_canal_plus_smart_card_number_title), account.getAccountNumber()));
                holder.subscriberView.setText(String.format(context.getString(R.string.account_canal_plus_subscriber_number_title), account.getConsumerSubscriberNumber()));
                holder.subscriberLayout.setVisibility(View.VISIBLE);
                if (StringUtils.isNotEmpty(account.getLogoUrl())) {
                    Picasso.with(context).load(AppUtils.appendVersion(account.getLogoUrl()))
                            .networkPolicy(NetworkPolicy.NO_CACHE)
                            .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                            .into(holder.logoView);
                    holder.logoView.setVisibility(View.VISIBLE);
                } else {
                    holder.logoView.setVisibility(View.GONE);
                }
                holder.paymentButton.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        listener.onCanalPlusAccountSelected(account);
                    }
                });
                break;
            case "55366aea-5ac6-4639-939a-725f200d2289":
                holder.typeView.setText(account.getAccountName());
                // Uses its own number title string. The logo and button steps follow the same
                // pattern as the other cases.
                holder.numberView.setText(String.format(context.getString(R.string.account_rent2own_contract_number_title), account.getAccountNumber()));
                if (StringUtils.isNotEmpty(account.getLogoUrl())) {
                    Picasso.with(context).load(AppUtils.appendVersion(account.getLogoUrl()))
                            .networkPolicy(NetworkPolicy.NO_CACHE)
                            .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                            .into(holder.logoView);
                    holder.logoView.setVisibility(View.VISIBLE);
                } else {
                    holder.logoView.setVisibility(View.GONE);
                }
                holder.paymentButton.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        listener.onAccountEdited(account);
                    }
                });
            break;
            // Worked example for the number line in this case: account number "912345" is shown as
            // "95912345", while "95912345" is left as it is because it already starts with "95".
            case "bdf7058a-e589-47d1-a82f-4c51b328c499":
                holder.typeView.setText(account.getAccountName());
                // The account number goes through StringUtils.prependIfMissing with "95" before it is placed in the
                // label.
                holder.numberView.setText(String.format(context.getString(R.string.account_ananda_subscriber_id_title), StringUtils.prependIfMissing(account.getAccountNumber(), "95")));
                if (StringUtils.isNotEmpty(account.getLogoUrl())) {
                    Picasso.with(context).load(AppUtils.appendVersion(account.getLogoUrl()))
                            .networkPolicy(NetworkPolicy.NO_CACHE)
                            .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                            .into(holder.logoView);
                    holder.logoView.setVisibility(View.VISIBLE);
                } else {
                    holder.logoView.setVisibility(View.GONE);
                }
                holder.paymentButton.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        listener.onAccountDeleted(account);
                    }
                });
                break;
            default:
                holder.typeView.setText(account.getAccountName());
                // Providers without their own case use the account's own number label, so label
                // "Meter" with number "123" shows "Meter: 123". String.format prints a null
                // argument as "null".
                holder.numberView.setText(String.format("%1$s: %2$s", account.getAccountNumberLabel(), account.getAccountNumber()));
                if (StringUtils.isNotEmpty(account.getLogoUrl())) {
                    Picasso.with(context).load(AppUtils.appendVersion(account.getLogoUrl()))
                            .networkPolicy(NetworkPolicy.NO_CACHE)
                            .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                            .into(holder.logoView);
                    holder.logoView.setVisibility(View.VISIBLE);
                } else {
                    holder.logoView.setVisibility(View.GONE);
                }
                holder.paymentButton.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        listener.onAccountRefreshed(account);
                    }
                });
                break;
        }
        // The custom field line is shown only when StringUtils.isEmpty is false for both the label and the value
        // of custom field 1. Its text is set in either case.
        if(!StringUtils.isEmpty(account.getCustomFieldLabel(1)) && !StringUtils.isEmpty(account.getCustomField(1))) {
            holder.customFieldView.setVisibility(View.VISIBLE);
        }else{
            holder.customFieldView.setVisibility(View.GONE);
        }
        // Example: label "Ref" with value "A1" gives "Ref: A1". The text is still set when the
        // line is hidden, so it is ready if a later bind shows it.
        holder.customFieldView.setText(String.format("%1$s: %2$s", account.getCustomFieldLabel(1), account.getCustomField1()));
        // Replaced on every bind, like the pay button. A click passes this row's account together
        // with the adapter's tag.
        holder.editButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                listener.onAccountRenamed(account, tag);
            }
        });
        // When the SDK language is "my", MyanmarFontConverter.applyToView is applied to the buttons, the name, the number and
        // the subscriber text. customFieldView is not included.
        if(MoneySdk.getLanguage2().equals("my")) {
            MyanmarFontConverter.applyToView(context, holder.paymentButton, 0, true, true);
            MyanmarFontConverter.applyToView(context, holder.editButton, 0, true, true);
            MyanmarFontConverter.applyToView(context, holder.typeView, 0, true, true);
            MyanmarFontConverter.applyToView(context, holder.numberView, 0, true, true);
            MyanmarFontConverter.applyToView(context, holder.subscriberView, 0, true, true);
        }
    }
}
