/*
 * Shows the details of a subscription found during account linking and, when the user confirms,
 * links it to the consumer. The factory packs the details, the service provider and the consumer
 * id into arguments, and onCreateView unpacks them into fields, fills the labels and wires the
 * confirm button. The click handler sends the provider and subscription numbers to the session and
 * reacts through a callback. On success it logs an analytics event, shows a message and pops back
 * out of the linking screens; timeouts and errors only show a message.
 */
package ie.valdenia.money.canalplus;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.fragments.BaseFragment;
import ie.valdenia.money.support.CurrencyFormatter;
import ie.valdenia.money.support.ExtendedServiceCallbacks;
import ie.valdenia.money.support.ThrottledClickListener;
import ie.valdenia.moneysdk.Session;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.CanalPlus;
import ie.valdenia.moneysdk.model.ErrorResponse;
import ie.valdenia.moneysdk.model.LinkedAccount;

import java.math.BigDecimal;

public class CanalPlusConfirmFragment extends BaseFragment {

    /**
     * May be null when the host lacks the interface, which is why each use in this class is
     * null-checked.
     */
    private ExtendedServiceCallbacks listener;

    private CanalPlus.Details canalPlusDetails;
    private LinkedAccount.ServiceProvider serviceProvider;
    /**
     * Opened by the confirm click and dismissed by whichever callback fires while the fragment is
     * still attached.
     */
    private ProgressDialog progressDialog;
    private String consumerId;

    /**
     * The values go in the arguments, which onCreateView reads back. onCreateView reads
     * canalPlusDetails at once and the click handler reads serviceProvider, so neither may be null.
     */
    public static CanalPlusConfirmFragment newInstance(CanalPlus.Details canalPlusDetails,
                                                       LinkedAccount.ServiceProvider serviceProvider,
                                                       String consumerId) {
        CanalPlusConfirmFragment f = new CanalPlusConfirmFragment();
        Bundle args = new Bundle();
        args.putParcelable("canalPlusDetails", canalPlusDetails);
        args.putParcelable("serviceProvider", serviceProvider);
        args.putString("consumerId", consumerId);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ExtendedServiceCallbacks) {
            listener = (ExtendedServiceCallbacks) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_canal_plus_add_confirm, container, false);
        // Arguments are read on each view creation, so the fields are filled again whenever the
        // view is rebuilt.
        canalPlusDetails = getArguments().getParcelable("canalPlusDetails");
        serviceProvider = getArguments().getParcelable("serviceProvider");
        consumerId = getArguments().getString("consumerId");

        TextView txtSmartCard = (TextView) v.findViewById(R.id.txt_account_canal_plus_smart_card_number);
        TextView txtSubscriberNumber = (TextView) v.findViewById(R.id.txt_account_canal_plus_subscriber_number);
        TextView txtContractNumber = (TextView) v.findViewById(R.id.txt_account_canal_plus_contract_number);
        TextView txtCurrentPlan = (TextView) v.findViewById(R.id.txt_account_canal_plus_current_plan);
        TextView txtPlanPrice = (TextView) v.findViewById(R.id.txt_account_canal_plus_plan_price);
        TextView txtPlanDuration = (TextView) v.findViewById(R.id.txt_account_canal_plus_plan_duration);
        TextView txtEndDate = (TextView) v.findViewById(R.id.txt_account_canal_plus_end_date);



        txtSmartCard.setText(canalPlusDetails.getSmartCardNumber());
        txtSubscriberNumber.setText(canalPlusDetails.getSubscriberNumber());
        txtContractNumber.setText(canalPlusDetails.getContractNumber());
        txtCurrentPlan.setText(canalPlusDetails.getCurrentPlan());
        // The plan price is wrapped in a BigDecimal so it goes through the shared currency
        // formatter like other amounts.
        txtPlanPrice.setText(CurrencyFormatter.getInstance().format(new BigDecimal(canalPlusDetails.getPlanPrice())));
        txtPlanDuration.setText(canalPlusDetails.getPlanDuration());
        txtEndDate.setText(canalPlusDetails.getEndDate());

        v.findViewById(R.id.btn_complete_link).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.app_loading), true);
                // Links using the provider id and business name, the smart card and subscriber
                // numbers, null for the fifth value, and the consumer id.
                Session.getInstance().addLinkedAccount(
                        serviceProvider.getServiceProviderId(),
                        serviceProvider.getBusinessName(),
                        canalPlusDetails.getSmartCardNumber(),
                        canalPlusDetails.getSubscriberNumber(),
                        null,
                        consumerId,
                        new Callback() {
                            public void onLinked(Void nothing) {

                                // Tracked before the guard below, so the event is sent even when
                                // the progress dialog has already gone.
                                Analytics.with(getContext()).track(
                                        "Finished Linking Account",
                                        new Properties()
                                                .putValue("category", "Form")
                                                .putValue("LinkedAccountName", serviceProvider.getBusinessName())
                                                .putValue("LinkedAccountDetails", canalPlusDetails.getSmartCardNumber())
                                );

                                // Like the other callbacks, this acts only while the progress
                                // dialog is showing and the fragment is attached.
                                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                                    progressDialog.dismiss();
                                    if (listener != null)
                                        listener.showMessage(getString(R.string.account_message_account_added));

                                    // Leave the linking screens
                                    if (getActivity() != null) {
                                        // Both pops are queued and run together after this handler
                                        // returns, removing two back stack entries.
                                        getActivity().getSupportFragmentManager().popBackStack();
                                        getActivity().getSupportFragmentManager().popBackStack();
                                    }
                                }
                            }

                            @Override
                            public void onResult(Object result) {
                                // The link call returns no value, so the result is cast to Void
                                // and ignored.
                                onLinked((Void) result);
                            }

                            @Override
                            public void onTimeout() {
                                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                                    progressDialog.dismiss();
                                    if (listener != null)
                                        listener.showError(getString(R.string.app_error_connection));
                                }
                            }

                            @Override
                            public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse response) {
                                // Every error code gets the same generic message; the error and
                                // the response are not inspected.
                                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                                    progressDialog.dismiss();
                                    if (listener != null)
                                        listener.showError(getString(R.string.app_error_unexpected));
                                }
                            }
                        });
            }
        });

        setHasOptionsMenu(true);

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // The up button behaves like the back key; setHasOptionsMenu(true) in onCreateView
            // makes this callback reachable.
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            default:
                return false;
        }
    }
}
