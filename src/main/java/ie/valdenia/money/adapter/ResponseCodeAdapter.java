/*
 * Shows a list of response codes as buttons ordered by label, and reports the code string of the
 * tapped entry through MessageCallback.onMessage. The constructor sorts the list it was given
 * before any row is bound, so positions in bindHolder and getItemCount refer to the sorted order.
 * Rows use the same button layout as the offer list.
 */
package ie.valdenia.money.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.MessageCallback;
import ie.valdenia.money.support.ThrottledClickListener;
import ie.valdenia.moneysdk.model.CanalPlus;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ResponseCodeAdapter extends RecyclerView.Adapter {

    /**
     * Kept by reference and sorted in place by sortByLabel, so the caller's list is reordered as
     * well.
     */
    List<CanalPlus.ServiceProviderPaymentPlanResponseCode> codes;
    MessageCallback listener;

    public ResponseCodeAdapter(List<CanalPlus.ServiceProviderPaymentPlanResponseCode> codes, MessageCallback listener) {
        this.codes = codes;
        this.listener = listener;
        // Sorting here, before RecyclerView binds anything, means every bound position already
        // follows label order.
        sortByLabel();
    }

    class ResponseCodeViewHolder extends RecyclerView.ViewHolder {

        Button button;

        public ResponseCodeViewHolder(View view) {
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
        bindHolder((ResponseCodeViewHolder) holder, position);
    }

    public ResponseCodeViewHolder createHolder(ViewGroup viewGroup, int index) {

        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.button_list_item, viewGroup, false);
        return new ResponseCodeViewHolder(view);
    }

    /**
     * Example: labels "Renew", "Expired", "Active" end up as "Active", "Expired", "Renew".
     * String.compareTo compares UTF-16 values, so uppercase letters sort before lowercase ones. An
     * empty list is skipped and no refresh is posted.
     */
    public void sortByLabel() {
        if(codes.size() > 0) {
            Collections.sort(codes, new Comparator() {
                public int compareByLabel(CanalPlus.ServiceProviderPaymentPlanResponseCode a, CanalPlus.ServiceProviderPaymentPlanResponseCode b) {
                    return a.getLabel().compareTo(b.getLabel());
                }

                @Override
                public int compare(Object o, Object t1) {
                    // The raw Comparator receives Objects, so compare casts both and delegates to
                    // compareByLabel. A null label there would throw NullPointerException.
                    return compareByLabel((CanalPlus.ServiceProviderPaymentPlanResponseCode) o, (CanalPlus.ServiceProviderPaymentPlanResponseCode) t1);
                }
            });
            notifyDataSetChanged();
        }

    }

    public void bindHolder(ResponseCodeViewHolder holder, int position) {

        holder.button.setText(codes.get(position).getLabel());
        holder.button.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // Looks up the code at the position captured when this row was bound, in the
                // sorted list.
                listener.onMessage(codes.get(position).getCode());
            }
        });
    }

    @Override
    public int getItemCount() {
        return codes.size();
    }
}
