/*
 * Turns pages of SDK transactions into display rows for a RecyclerView, and lets pending rows be
 * tapped to open their notification. addTransactions converts each TransactionPage.Transaction
 * into a display-ready ActivityItem and appends it to items. filterItems builds a second list, and
 * the filtering flag switches every count, view-type, bind and click lookup to that list until
 * clearFilter is called. getItemViewType picks a layout per item, onCreateViewHolder inflates it
 * and onBindViewHolder fills it. Taps on pending rows go through a throttled listener that fetches
 * a notification from the Session and hands it to the hosting TransactionHistoryActivity.
 */
package ie.valdenia.money.adapter;

import android.graphics.Paint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ie.valdenia.money.AppConfig;
import ie.valdenia.money.TransactionHistoryActivity;
import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.ConfirmListener;
import ie.valdenia.money.support.CurrencyFormatter;
import ie.valdenia.money.support.ThrottledClickListener;
import ie.valdenia.moneysdk.MoneySdk;
import ie.valdenia.moneysdk.Session;
import ie.valdenia.moneysdk.model.ActivityType;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.Error;
import ie.valdenia.moneysdk.model.ErrorResponse;
import ie.valdenia.moneysdk.model.TransactionPage;
import ie.valdenia.moneysdk.model.UserRole;
import ie.valdenia.moneysdk.notification.MoneyNotification;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ActivitiesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Full list in arrival order. addTransactions only appends to it, and adds a single _EMPTY_
     * placeholder item when the list would otherwise stay empty.
     */
    private List<ActivityItem> items = new ArrayList<>();
    /**
     * Subset rebuilt from items on each filterItems call; it is read only while filtering is true.
     */
    private List<ActivityItem> filteredItems = new ArrayList<>();
    private TransactionHistoryActivity activity;

    /**
     * Chooses which list every position-based lookup uses; set by filterItems and cleared only by
     * clearFilter.
     */
    private boolean filtering = false;

    /**
     * Passed along with each fetched notification; whether the user confirms or cancels, the
     * activity returns to its home screen.
     */
    private ConfirmListener refreshListener = new ConfirmListener() {
        @Override
        public void onConfirm() {
            activity.showHome();
        }

        @Override
        public void onCancel() {
            activity.showHome();
        }
    };

    /**
     * Attached only to pending rows in onBindViewHolder, which first stores the row position in
     * the view's tag. The position is then resolved against whichever list is active, so it must
     * match the list that was bound.
     */
    private View.OnClickListener itemClickListener = new ThrottledClickListener() {
        @Override
        public void onThrottledClick(View v) {
            // The cast relies on onBindViewHolder having stored an Integer tag before attaching
            // this listener.
            int position = (int)v.getTag();

            ActivityItem item = filtering ? filteredItems.get(position) : items.get(position);

            // cases are ActivityType ordinals
            switch (item.getActivityType().ordinal()) {
                case 8:
                    // Each branch asks the Session for a notification keyed by the item's group
                    // number and forwards it to the activity together with refreshListener.
                    Session.getInstance().getDistributorPaymentNotification(item.getGroupNumber(), new Callback() {
                        public void onNotification(MoneyNotification notification) {
                            activity.handleNotification(notification, refreshListener);
                        }

                        @Override
                        public void onResult(Object result) {
                            // The result is cast without checking, so anything other than a
                            // MoneyNotification ends in a ClassCastException.
                            onNotification((MoneyNotification) result);
                        }

                        // A timeout shows nothing; the row stays tappable, so the user can simply
                        // try again.
                        @Override
                        public void onTimeout() {

                        }

                        @Override
                        public void onError(Error error, ErrorResponse errorDetails) {
                            // Only ILLEGAL_OPERATION navigates home; every other error leaves the
                            // screen as it is.
                            if (error == Error.ILLEGAL_OPERATION) {
                                activity.showHome();
                            }
                        }
                    });
                    break;

                // Ordinals 0 and 1 share the cash-transfer lookup.
                case 0:
                case 1:
                    Session.getInstance().getCashTransferNotification(item.getGroupNumber(), new Callback() {
                        public void onNotification(MoneyNotification notification) {
                            activity.handleNotification(notification, refreshListener);
                        }

                        @Override
                        public void onResult(Object result) {
                            onNotification((MoneyNotification) result);
                        }

                        @Override
                        public void onTimeout() {

                        }

                        @Override
                        public void onError(Error error, ErrorResponse errorDetails) {
                            if (error == Error.ILLEGAL_OPERATION) {
                                activity.showHome();
                            }
                        }
                    });
                    break;

                // Ordinal 10 uses the merchant-payment lookup.
                case 10:
                    Session.getInstance().getMerchantPaymentNotification(item.getGroupNumber(), new Callback() {
                        public void onNotification(MoneyNotification notification) {
                            activity.handleNotification(notification, refreshListener);
                        }

                        @Override
                        public void onResult(Object result) {
                            onNotification((MoneyNotification) result);
                        }

                        @Override
                        public void onTimeout() {

                        }

                        @Override
                        public void onError(Error error, ErrorResponse errorDetails) {
                            if (error == Error.ILLEGAL_OPERATION) {
                                activity.showHome();
                            }
                        }
                    });
                    break;

                // Any other type only writes a log line; no notification is fetched.
                default:
                    Log.i("Item", "clicked");
            }
        }
    };

    /**
     * The ordinals serve as RecyclerView view-type ints, so getItemViewType and onCreateViewHolder
     * have to compare them the same way.
     */
    public enum ViewType {EMPTY, INFO, PENDING, AIRTIME}

    /**
     * Holds the no-results card; onBindViewHolder never writes to it.
     */
    public static class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Used for the INFO, PENDING and AIRTIME layouts alike; it keeps the root view so bind code
     * can look up child views and attach clicks.
     */
    public static class InfoViewHolder extends RecyclerView.ViewHolder {
        private View view;

        public InfoViewHolder(View itemView) {
            super(itemView);
            view = itemView;
        }

        public View getView() {
            return view;
        }
    }

    /**
     * One row of pre-formatted strings, so binding does no formatting. balance and cashBalance
     * default to an empty string, which the bind code's length checks read as "hide this field".
     */
    public static class ActivityItem {
        private ActivityType activityType;

        private String description;
        private String date;
        private String amount;
        private String balance = "";
        private String cashBalance = "";
        private String groupNumber;
        private String pin;
        private String typeLabel;

        private boolean credit;
        private boolean pending;

        public String getDescription() {
            return description;
        }

        public void setActivityType(ActivityType activityType) {
            this.activityType = activityType;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setCredit(boolean credit) {
            this.credit = credit;
        }

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public void setPending(boolean pending) {
            this.pending = pending;
        }

        public String getAmount() {
            return amount;
        }

        public void setAmount(String amount) {
            this.amount = amount;
        }

        public String getBalance() {
            return balance;
        }

        public void setBalance(String balance) {
            this.balance = balance;
        }

        public String getCashBalance() {
            return cashBalance;
        }

        public void setCashBalance(String cashBalance) {
            this.cashBalance = cashBalance;
        }

        public void setGroupNumber(String groupNumber) {
            this.groupNumber = groupNumber;
        }

        public boolean isCredit() {
            return credit;
        }

        public String getGroupNumber() {
            return groupNumber;
        }

        public void setPin(String pin) {
            this.pin = pin;
        }

        public void setTypeLabel(String typeLabel) {
            this.typeLabel = typeLabel;
        }

        public boolean isPending() {
            return pending;
        }

        public ActivityType getActivityType() {
            return activityType;
        }

        public String getTypeLabel() {
            return typeLabel;
        }
    }

    /**
     * The activity supplies string and colour resources, and is the target for notification
     * handling and home navigation.
     */
    public ActivitiesAdapter(TransactionHistoryActivity activity) {
        super();

        this.activity = activity;
    }

    /**
     * Walks the view tree recursively and ORs the underline flag into every TextView, keeping the
     * paint flags it already has. Views that are neither TextViews nor groups are left alone.
     */
    private void underline(View v) {
        if(v instanceof TextView)
            ((TextView)v).setPaintFlags(((TextView)v).getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        else if(v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)v;
            for(int i = 0; i < vg.getChildCount(); i++)
                underline(vg.getChildAt(i));
        }
    }

    /**
     * Empties only the full list and adds no placeholder. When not filtering, the count drops to
     * zero until addTransactions runs again.
     */
    public void clearItems() {
        items.clear();

        notifyDataSetChanged();
    }

    /**
     * Does nothing when there are no real items, so the placeholder state never enters filter
     * mode. Each call rebuilds the subset from items. The text is matched as given against the
     * lower-cased description: with description "Rent paid", "rent" matches but "Rent" does not.
     * An empty string matches every real item.
     */
    public void filterItems(String str) {
        if (items.size() == 0 || items.get(0).getActivityType() == ActivityType._EMPTY_) {
            return;
        }

        filtering = true;
        filteredItems.clear();

        for (ActivityItem item: items) {
            if (item.getActivityType() != ActivityType._EMPTY_ && item.getDescription().toLowerCase().contains(str)) {
                filteredItems.add(item);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Appends to the existing rows rather than replacing them, so successive pages accumulate in
     * the order they are passed in.
     */
    public void addTransactions(List<TransactionPage.Transaction> newTransactions) {
        for(TransactionPage.Transaction transaction : newTransactions) {
            ActivityItem item = new ActivityItem();
            item.setActivityType(transaction.getActivityType());

            String typeLabel = "";
            // Maps known types to localized labels; any other type falls back to the raw type
            // string the SDK reports.
            switch (transaction.getActivityType()) {
                case MERCHANT_PAYMENT:
                    typeLabel = activity.getString(R.string.activity_type_merchant_payment);
                    break;
                case SERVICE_PROVIDER_PAYMENT:
                    typeLabel = activity.getString(R.string.activity_type_service_provider_payment);
                    break;
                case SERVICE_PROVIDER_TRANSFER:
                    typeLabel = activity.getString(R.string.activity_type_service_provider_transfer);
                    break;
                case DISTRIBUTOR_PAYMENT:
                    typeLabel = activity.getString(R.string.activity_type_merchant_invoice);
                    break;
                case DISTRIBUTOR_BUSINESS_PAYMENT:
                    typeLabel = activity.getString(R.string.activity_type_distributor_business_payment);
                    break;
                case DISTRIBUTOR_PAYROLL_PAYMENT:
                    typeLabel = activity.getString(R.string.activity_type_distributor_payroll_payment);
                    break;
                case EMONEY_CREDIT:
                    typeLabel = activity.getString(R.string.activity_type_emoney_credit);
                    break;
                case CASH_CREDIT:
                    typeLabel = activity.getString(R.string.activity_type_cash_credit);
                    break;
                case PEER_TRANSFER:
                    typeLabel = activity.getString(R.string.activity_type_peer_transfer);
                    break;
                case CASH_OUT:
                    typeLabel = activity.getString(R.string.activity_type_cash_out);
                    break;
                case CASH_IN:
                    typeLabel = activity.getString(R.string.activity_type_cash_in);
                    break;
                case CASH_RECONCILE:
                    typeLabel = activity.getString(R.string.activity_type_cash_reconcile);
                    break;
                case AIR_TIME_TOPUP:
                    typeLabel = activity.getString(R.string.activity_type_airtime_topup);
                    break;
                case CASH_AGENT_CASH_TRANSFER:
                    typeLabel = activity.getString(R.string.transfer_cash_cash_agent);
                    break;
                case BANK_CASH_TRANSFER:
                    typeLabel = activity.getString(R.string.bank_transfer_cash_transfer);
                    break;
                case CONSUMER_BANK_TRANSFER:
                    typeLabel = activity.getString(R.string.activity_type_consumer_bank_transfer);
                    break;
                case CASH_AGENT_COMMISSION_CASH_OUT:
                    typeLabel = activity.getString(R.string.activity_type_cash_agent_commission_cash_out);
                    break;
                case CASH_MERCHANT_PEER_TRANSFER:
                    typeLabel = activity.getString(R.string.activity_type_cash_merchant_peer_transfer);
                    break;
                case E_MERCHANT_PAYMENT:
                    typeLabel = activity.getString(R.string.ongo_pay_merchant_payment);
                    break;
                case CONSUMER_TRANSFER:
                    typeLabel = activity.getString(R.string.activity_type_consumer_transfer);
                    break;

                default:
                    typeLabel = transaction.getRawActivityType();
            }

            item.setTypeLabel(typeLabel);

            item.setDescription(transaction.getDescription());

            // The date column shows the creation time when there is one. Otherwise it shows a
            // localized label for the transaction status.
            String date = "";
            if (transaction.getCreationTime() != null) {
                // Formats as month/day/year followed by 12-hour time with an AM/PM marker, in the
                // default locale and time zone.
                date = new SimpleDateFormat("MM/dd/yyyy h:mm a").format(transaction.getCreationTime());
            } else {
                switch (transaction.getStatus()) {
                    case CANCELLED:
                        date = activity.getString(R.string.activity_status_cancelled);
                        break;

                    case EXPIRED:
                        date = activity.getString(R.string.activity_status_expired);
                        break;

                    case PENDING:
                        date = activity.getString(R.string.activity_status_pending);
                        break;

                    case PENDING_VIEWED:
                        date = activity.getString(R.string.activity_status_pending_viewed);
                        break;

                    case REFUNDED:
                        date = activity.getString(R.string.activity_status_refunded);
                        break;

                    case REVERSED:
                        date = activity.getString(R.string.activity_status_reversed);
                        break;

                    case SUCCESSFUL_TRANSFER:
                        date = activity.getString(R.string.activity_status_successful_transfer);
                        break;

                    case DENIED_INSUFFICIENT_FUNDS:
                        date = activity.getString(R.string.activity_status_denied_insufficient_funds);
                        break;

                    case REVERSE_DENIED_INSUFFICIENT_FUNDS:
                        date = activity.getString(R.string.activity_status_reverse_denied_insufficient_funds);
                        break;

                    case DENIED_MANUAL:
                        date = activity.getString(R.string.activity_status_denied_manual);
                        break;

                    case PIN_AGENT_VERIFIED:
                        date = activity.getString(R.string.activity_status_pin_agent_verified);
                        break;

                    default:
                        // An unmapped status shows its enum name.
                        date = transaction.getStatus().toString();
                }
            }

            item.setDate(date);

            // The amount is formatted with its own sign; onBindViewHolder adds only a "+" for
            // credits.
            item.setAmount(CurrencyFormatter.getInstance().format(transaction.getAmount()));

            // Only strictly positive amounts count as credit; a zero amount is shown as a debit,
            // red and without a plus sign.
            item.setCredit(transaction.getAmount().doubleValue() > 0);

            String balance = "";
            // Balances are kept only outside the MERCHANT and DISTRIBUTOR app contexts and only
            // when present. The empty string left otherwise hides the balance field at bind time.
            if (AppConfig.appContext != Session.AppContext.MERCHANT
                    && AppConfig.appContext != Session.AppContext.DISTRIBUTOR
                    && transaction.getBalance() != null) {
                balance = CurrencyFormatter.getInstance().format(transaction.getBalance());
            }
            item.setBalance(balance);

            String cashBalance = "";
            if (AppConfig.appContext != Session.AppContext.MERCHANT
                    && AppConfig.appContext != Session.AppContext.DISTRIBUTOR
                    && transaction.getCashBalance() != null) {
                String cashBalLabel = activity.getString(R.string.app_cash_balance);
                String cashBal = CurrencyFormatter.getInstance().format(transaction.getCashBalance());
                Log.i("Cash", cashBal);
                // Joins the cash-balance label and the formatted amount with a single space.
                cashBalance = String.format("%s %s", cashBalLabel, cashBal);
            }
            item.setCashBalance(cashBalance);

            item.setPending(transaction.isPending());
            item.setGroupNumber(transaction.getTransactionGroupNumber());
            item.setPin(transaction.getPin());

            items.add(item);
        }

        // Checks the total size, not this page: a placeholder appears only if nothing at all has
        // been added. An empty page after non-empty ones adds nothing.
        if(items.size() == 0) {
            ActivityItem temp = new ActivityItem();

            temp.setActivityType(ActivityType._EMPTY_);

            items.add(temp);
        }

        notifyDataSetChanged();
    }

    /**
     * Triggers a redraw only when filter mode was actually on; filteredItems is kept until the
     * next filterItems call.
     */
    public void clearFilter() {
        if (filtering) {
            filtering = false;
            notifyDataSetChanged();
        }
    }

    public boolean isFiltering() {
        return filtering;
    }

    @Override
    public int getItemCount() {
        return filtering ? filteredItems.size() : items.size();
    }

    /**
     * Checked in priority order: placeholder gives EMPTY, then airtime top-up gives AIRTIME even
     * when the item is pending, then pending gives PENDING, and everything else gives INFO.
     */
    @Override
    public int getItemViewType(int position) {
        if((filtering ? filteredItems : items).get(position).getActivityType() == ActivityType._EMPTY_) {
            return ViewType.EMPTY.ordinal();
        }
        else if((filtering ? filteredItems : items).get(position).getActivityType() == ActivityType.AIR_TIME_TOPUP) {
            return ViewType.AIRTIME.ordinal();
        }
        else if((filtering ? filteredItems : items).get(position).isPending()) {
            return ViewType.PENDING.ordinal();
        }
        else {
            return ViewType.INFO.ordinal();
        }
    }

    /**
     * The placeholder row is skipped entirely. Every other row is cast to InfoViewHolder, which
     * holds because onCreateViewHolder creates InfoViewHolder for every non-EMPTY view type.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if((filtering ? filteredItems : items).get(position).getActivityType() != ActivityType._EMPTY_) {
            ActivityItem item = (filtering ? filteredItems : items).get(position);
            InfoViewHolder h = (InfoViewHolder) holder;

            TextView text = h.getView().findViewById(R.id.activity_type);
            text.setText(item.getTypeLabel());

            text = h.getView().findViewById(R.id.activity_description);
            text.setText(item.getDescription());

            // Builds the transaction-id line as the localized label, a colon and a space, then the
            // group number.
            String transactionIdDisplay = String.format("%s: %s", activity.getString(R.string.transaction_history_transaction_id), item.getGroupNumber());
            text = h.getView().findViewById(R.id.activity_transaction_id);
            text.setText(transactionIdDisplay);

            text = h.getView().findViewById(R.id.activity_date);
            text.setText(item.getDate());

            text = h.getView().findViewById(R.id.activity_amount);

            // Settled rows get a coloured, signed amount and lose any click listener. Holders are
            // recycled, so without this reset a view last bound as a pending row could still react
            // to taps.
            if(!item.isPending()) {
                String amount = "";

                if(item.isCredit()) {
                    ((TextView) text).setTextColor(activity.getResources().getColor(R.color.mmm_green));
                    // Prefixes credits, for example "+" and "5.00" become "+5.00".
                    amount = String.format("%1$s%2$s", "+", item.getAmount());
                }
                else {
                    ((TextView) text).setTextColor(activity.getResources().getColor(R.color.mmm_red_negative));
                    amount = item.getAmount();
                }

                text.setText(amount);

                h.getView().setOnClickListener(null);
            }
            else {
                // Pending rows store their position so the shared click listener can find the
                // item; their amount is shown without a sign.
                h.getView().setTag(position);
                h.getView().setOnClickListener(itemClickListener);

                text.setText(item.getAmount());
            }

            // An empty balance hides the value and its title with INVISIBLE, which keeps their
            // space in the layout so rows keep the same shape.
            if (item.getBalance().length() > 0) {
                ((TextView)h.getView().findViewById(R.id.activity_balance)).setText(item.getBalance());

                h.getView().findViewById(R.id.activity_balance).setVisibility(View.VISIBLE);
                h.getView().findViewById(R.id.activity_remaining_balance_title).setVisibility(View.VISIBLE);

            } else {
                h.getView().findViewById(R.id.activity_balance).setVisibility(View.INVISIBLE);
                h.getView().findViewById(R.id.activity_remaining_balance_title).setVisibility(View.INVISIBLE);
            }

            // cash balances for cash agents
            UserRole userRole = Session.getInstance().getUserData().getRole();
            // The cash balance appears only for the two cash-agent roles and only when one was
            // recorded. GONE removes its space entirely.
            if ((userRole != UserRole.ROLE_CASH_AGENT_DIRECT && userRole != UserRole.ROLE_CASH_AGENT_MANAGER) || item.getCashBalance().length() <= 0) {
                h.getView().findViewById(R.id.activity_cash_balance).setVisibility(View.GONE);

            } else {
                ((TextView)h.getView().findViewById(R.id.activity_cash_balance)).setText(item.getCashBalance());
                h.getView().findViewById(R.id.activity_cash_balance).setVisibility(View.VISIBLE);
            }

            // When the SDK language code is "my", a font converter is applied to the description,
            // transaction id, type and balance-title views; the amount and date are left
            // unconverted.
            String language = MoneySdk.getLanguage2();
            if (language.equals("my")) {
                mm.technomation.mmtext.MyanmarFontConverter.applyToView(activity, h.getView().findViewById(R.id.activity_description), 0, true, true);
                mm.technomation.mmtext.MyanmarFontConverter.applyToView(activity, h.getView().findViewById(R.id.activity_transaction_id), 0, true, true);
                mm.technomation.mmtext.MyanmarFontConverter.applyToView(activity, h.getView().findViewById(R.id.activity_type), 0, true, true);
                mm.technomation.mmtext.MyanmarFontConverter.applyToView(activity, h.getView().findViewById(R.id.activity_remaining_balance_title), 0, true, true);
            }
        }
    }

    /**
     * AIRTIME has no branch of its own and falls to the last branch, getting the same layout as
     * INFO. Only the PENDING layout is underlined.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        if(viewType == ViewType.EMPTY.ordinal()) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_no_results, parent, false);

            holder = new EmptyViewHolder(v);
        }
        else if(viewType == ViewType.INFO.ordinal()) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_user_activity_v2, parent, false);

            holder = new InfoViewHolder(v);
        }
        else if(viewType == ViewType.PENDING.ordinal()) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_user_pending_activity_v2, parent, false);
            // Underlining is done once, at inflation, so a recycled pending view keeps it without
            // being redone in onBindViewHolder.
            underline(v);

            holder = new InfoViewHolder(v);
        }
        else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_user_activity_v2, parent, false);

            holder = new InfoViewHolder(v);
        }

        return holder;
    }
}
