/*
 * Lists the Canal+ offers of one payment plan passed in through the arguments, with the provider
 * logo above them. onCreateView reads the plan and account values and hands all of them, with the
 * host's ExtendedServiceCallbacks, to an OfferAdapter, so what happens on selecting an offer is
 * decided by the adapter rather than here.
 */
package ie.valdenia.money.canalplus;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import ie.valdenia.money.adapter.OfferAdapter;
import ie.valdenia.money.consumer.R;
import ie.valdenia.money.fragments.BaseFragment;
import ie.valdenia.money.support.ExtendedServiceCallbacks;
import ie.valdenia.moneysdk.model.CanalPlus;

public class CanalPlusPlanFragment extends BaseFragment {

    /**
     * Set in onAttach only when the host implements ExtendedServiceCallbacks; otherwise it stays
     * null and is passed to the adapter as null.
     */
    private ExtendedServiceCallbacks planListener;
    private CanalPlus.ServiceProviderPaymentPlan plan;
    private String serviceProviderId;
    private String accountNumber;
    private String consumerId;
    private String logoUrl;

    /**
     * Values are kept in the arguments set here, so callers must create the fragment through this
     * method.
     */
    public static CanalPlusPlanFragment newInstance(CanalPlus.ServiceProviderPaymentPlan plan, String serviceProviderId, String accountNumber, String logoUrl,
            String consumerId) {
        CanalPlusPlanFragment fragment = new CanalPlusPlanFragment();
        Bundle args = new Bundle();
        args.putParcelable("plan", plan);
        args.putString("serviceProviderId", serviceProviderId);
        args.putString("accountNumber", accountNumber);
        args.putString("logoUrl", logoUrl);
        args.putString("consumerId", consumerId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ExtendedServiceCallbacks) {
            planListener = (ExtendedServiceCallbacks) context;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_canal_plus_plan_list, container, false);
        // Arguments are read on every view creation, so a recreated view gets the same values.
        plan = getArguments().getParcelable("plan");
        serviceProviderId = getArguments().getString("serviceProviderId");
        accountNumber = getArguments().getString("accountNumber");
        logoUrl = getArguments().getString("logoUrl");
        consumerId = getArguments().getString("consumerId");
        ImageView imgView = (ImageView) view.findViewById(R.id.img_logo);
        // A null or empty logoUrl leaves the image view as the layout defines it.
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(logoUrl)) {
            Picasso.with(getContext())
                    .load(logoUrl)
                    .into(imgView);
        }
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.planListRecyclerView);

        // The adapter receives the plan and every argument value, since this fragment handles no
        // selection itself.
        OfferAdapter mAdapter = new OfferAdapter(plan, planListener, serviceProviderId, accountNumber, logoUrl, consumerId);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(mAdapter);
        // Needed for the up-arrow item to reach onOptionsItemSelected below.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // The up arrow behaves like the back key; other items return false so they can be handled
        // elsewhere.
        if (i == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return false;
    }
}
