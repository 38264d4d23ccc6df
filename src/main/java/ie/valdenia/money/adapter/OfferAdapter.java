/*
 * Shows one button per offer in a payment plan. When a button is tapped, it passes the plan, the
 * tapped position and the customer, account, payment reference and channel values from the
 * constructor to a ServiceCallbacks method. The row count is read from plan.getOffers() each time,
 * so it follows the plan's current offer list; the adapter keeps no list of its own.
 */
package ie.valdenia.money.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.ServiceCallbacks;
import ie.valdenia.money.support.ThrottledClickListener;
import ie.valdenia.moneysdk.model.CanalPlus;

public class OfferAdapter extends RecyclerView.Adapter {

    /**
     * All six fields are set once in the constructor and only read afterwards. They are handed
     * unchanged to the listener on every click.
     */
    CanalPlus.ServiceProviderPaymentPlan plan;
    ServiceCallbacks listener;
    String customerId;
    String accountNumber;
    String paymentRef;
    String channelCode;

    public OfferAdapter(CanalPlus.ServiceProviderPaymentPlan plan, ServiceCallbacks listener,
                        String customerId, String accountNumber, String paymentRef, String channelCode)
    {
        this.plan = plan;
        this.listener = listener;
        this.customerId = customerId;
        this.accountNumber = accountNumber;
        this.paymentRef = paymentRef;
        this.channelCode = channelCode;
    }

    class OfferViewHolder extends RecyclerView.ViewHolder {

        Button button;

        public OfferViewHolder(View view) {
            super(view);
            button = view.findViewById(R.id.btn_plan);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((OfferViewHolder) holder, position);
    }

    /**
     * Rows use the shared button list item layout. The index argument is ignored.
     */
    public OfferViewHolder createHolder(ViewGroup viewGroup, int index) {

        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.button_list_item, viewGroup, false);
        return new OfferViewHolder(view);
    }

    public void bindHolder(OfferViewHolder holder, int position) {

        // Reads the label through the offer at this position, so the position must be below
        // plan.getOffers().size().
        holder.button.setText(plan.getOffers().get(position).getOfferPlan().getLabel());
        // The handler captures position from this bind, so the listener receives the index the row
        // had when it was bound.
        holder.button.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                listener.showCanalPlusDuration(plan, position, customerId, accountNumber, paymentRef, channelCode);
            }
        });
    }

    @Override
    public int getItemCount() {
        return plan.getOffers().size();
    }
}
