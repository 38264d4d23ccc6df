/*
 * Shows a Canal Plus subscription's details and lets the user renew the current plan or open an
 * upgrade plan. Renewal takes two server calls: startRenewal asks Session.payBillVerified for a
 * confirmation, and showConfirmDialog displays it. Accepting the dialog builds a
 * BillPayment.Request that submitPayment sends to completeBillPayment, and on success
 * showPaymentComplete swaps the detail layout for a receipt. The upgrade path calls getPaymentPlan
 * and hands the result to the navigator. Each request reuses the single progressDialog field, and
 * the fields are filled from the arguments in onCreateView, so that must run before any button can
 * start a request.
 */
package ie.valdenia.money.canalplus;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import ie.valdenia.money.HomeActivity;
import ie.valdenia.money.consumer.R;
import ie.valdenia.money.fragments.BaseFragment;
import ie.valdenia.money.support.DialogHelper;
import ie.valdenia.money.support.CurrencyFormatter;
import ie.valdenia.money.support.ExtendedServiceCallbacks;
import ie.valdenia.money.support.ThrottledClickListener;
import ie.valdenia.money.support.ThrottledDialogClickListener;
import ie.valdenia.money.view.StyledAlertDialogBuilder;
import ie.valdenia.moneysdk.Session;
import ie.valdenia.moneysdk.model.BillPayment;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.CanalPlus;
import ie.valdenia.moneysdk.model.ErrorResponse;
import ie.valdenia.moneysdk.model.LinkedAccount;

import java.math.BigDecimal;

public class CanalPlusFragment extends BaseFragment {

  /**
   * Subscription shown on screen; read from the "details" argument in onCreateView and used for
   * the smart card number in every request.
   */
  private CanalPlus.Details details;
  /**
   * Provider whose id goes into every request and whose logo URL is loaded and passed on to the
   * upgrade screen.
   */
  private LinkedAccount.ServiceProvider serviceProvider;
  private String consumerId;
  /**
   * Assigned in onAttach only when the host implements ExtendedServiceCallbacks; used for the step
   * title, generic errors and the upgrade screen.
   */
  private ExtendedServiceCallbacks navigator;
  /**
   * Loading dialog of the most recent request; each callback acts only while this dialog is still
   * showing, so a reply that arrives after it was dismissed is dropped.
   */
  private ProgressDialog progressDialog;

  /**
   * The values go in the arguments, which onCreateView reads back; details and serviceProvider
   * must be non-null because onCreateView and every request dereference them.
   */
  public static CanalPlusFragment newInstance(CanalPlus.Details details,
                                              LinkedAccount.ServiceProvider serviceProvider, String consumerId) {
    CanalPlusFragment cp = new CanalPlusFragment();
    Bundle args = new Bundle();
    args.putParcelable("details", details);
    args.putParcelable("serviceProvider", serviceProvider);
    args.putString("consumerId", consumerId);
    cp.setArguments(args);
    return cp;
  }

  /**
   * Shows a modal, indeterminate loading dialog, then asks the session for a payment plan keyed by
   * provider id, smart card number and consumer id. On success the plan, ids and logo URL go to
   * navigator.showCanalPlusPlan.
   */
  private void loadUpgradePlan() {
    progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.app_loading), true);
    Session.getInstance().getPaymentPlan(serviceProvider.getServiceProviderId(),
        details.getSmartCardNumber(), consumerId, new Callback<CanalPlus.ServiceProviderPaymentPlan>() {
          @Override public void onResult(CanalPlus.ServiceProviderPaymentPlan paymentPlan) {
            // The same guard appears in every callback: the dialog must still be up and the
            // fragment attached, since getString and getContext need an attached fragment.
            if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
              progressDialog.dismiss();
              navigator.showCanalPlusPlan(paymentPlan, serviceProvider.getServiceProviderId(),
                  details.getSmartCardNumber(), serviceProvider.getLogoUrl(), consumerId);
            }
          }

          @Override public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse errorResponse) {
            if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
              progressDialog.dismiss();
              // SYSTEM_EXCEPTION and NO_UPDATE_POSSIBLE get a local dialog with a specific
              // message; every other error goes to the navigator's generic error display.
              switch (error) {
                case SYSTEM_EXCEPTION:
                  DialogHelper.showError(getContext(),
                      getString(R.string.account_canal_plus_error_title),
                      getString(R.string.account_canal_plus_error_msg));
                  break;
                case NO_UPDATE_POSSIBLE:
                  DialogHelper.showError(getContext(),
                      getString(R.string.account_canal_plus_error_title),
                      getString(R.string.account_canal_plus_renewal_not_allowed));
                  break;
                default:
                  navigator.showError(getString(R.string.account_canal_plus_error_msg));
                  break;
              }
            }
          }

          // A timeout always maps to the connection error text, whatever the request was.
          @Override public void onTimeout() {
            if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
              progressDialog.dismiss();
              navigator.showError(getString(R.string.app_error_connection));
            }
          }
        });
  }

  /**
   * Final step of renewal; it sends the request built from the accepted confirmation and, on
   * success, fills the receipt from the completion response.
   */
  private void submitPayment(BillPayment.Request paymentRequest) {
    progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.app_loading), true);
    Session.getInstance().completeBillPayment(paymentRequest, new Callback<BillPayment.Complete>() {
      @Override public void onResult(BillPayment.Complete complete) {
        if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
          progressDialog.dismiss();
          showPaymentComplete(complete.getTransactionId(), complete.getRecipientFormattedName(),
              complete.getAccountNumber(), complete.getSubscriberNumber(), complete.getRenewalPlan(),
              complete.getInvoiceNumber(), complete.getAmount(),
              complete.getFee(), complete.getRequesterBalanceAfterTransaction());
        }
      }

      @Override public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse errorResponse) {
        if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
          progressDialog.dismiss();

          switch (error) {
            // The dialog shows the plan price without the fee, computed as debit amount minus fee,
            // e.g. debit 10500 and fee 500 give 10000. This relies on errorResponse carrying
            // additional info for this error.
            case INSUFFICIENT_FUNDS:
              ErrorResponse.AdditionalInfo info = errorResponse.getAdditionalInfo();
              showInsufficientFunds(new BigDecimal(
                  info.getDebitAmount().doubleValue() - info.getFee().doubleValue()),
                  info.getBalance());
              break;
            case SYSTEM_EXCEPTION:
              DialogHelper.showError(getContext(),
              getString(R.string.account_canal_plus_error_title),
                  getString(R.string.account_canal_plus_error_msg));
              break;
            default:
              navigator.showError(getString(R.string.account_canal_plus_error_msg));
              break;
          }
        }
      }

      @Override public void onTimeout() {
        if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
          progressDialog.dismiss();
          navigator.showError(getString(R.string.app_error_connection));
        }
      }
    });
  }

  /**
   * Hides the detail layout and shows the completion layout in the same view, so it needs
   * getView() to be non-null. The three amounts go through the shared CurrencyFormatter.
   */
  private void showPaymentComplete(String transactionId, String recipientName, String smartCardNumber,
                         String subscriberNumber, String renewalPlan, String invoiceNumber, BigDecimal amount,
                         BigDecimal fee, BigDecimal newBalance) {

    getView().findViewById(R.id.canal_plus_detail_layout).setVisibility(View.GONE);
    getView().findViewById(R.id.layout_bill_pay_complete).setVisibility(View.VISIBLE);
    ((TextView) getView().findViewById(R.id.bill_pay_complete_transaction_id)).setText(transactionId);
    ((TextView) getView().findViewById(R.id.bill_pay_complete_recipient)).setText(recipientName);
    ((TextView) getView().findViewById(R.id.txt_canal_plus_smart_card_number)).setText(smartCardNumber);
    ((TextView) getView().findViewById(R.id.txt_canal_plus_subscriber_number)).setText(subscriberNumber);
    ((TextView) getView().findViewById(R.id.txt_canal_plus_renew_plan)).setText(renewalPlan);
    ((TextView) getView().findViewById(R.id.txt_canal_plus_invoice_number)).setText(invoiceNumber);
    ((TextView) getView().findViewById(R.id.bill_pay_complete_amount)).setText(CurrencyFormatter.getInstance().format(amount));
    ((TextView) getView().findViewById(R.id.bill_pay_complete_fee)).setText(CurrencyFormatter.getInstance().format(fee));
    ((TextView) getView().findViewById(R.id.bill_pay_complete_new_balance)).setText(CurrencyFormatter.getInstance().format(newBalance));
  }

  /**
   * First step of renewal: a RENEW verification that uses the smart card number as the account
   * number. Nothing is charged here; the returned confirmation drives showConfirmDialog.
   */
  private void startRenewal() {
    progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.app_loading), true);

    final BillPayment.Request renewalRequest = new BillPayment.Request();
    renewalRequest.setAccountNumber(details.getSmartCardNumber());
    renewalRequest.setServiceProviderId(serviceProvider.getServiceProviderId());
    renewalRequest.setConsumerId(consumerId);

    Session.getInstance().payBillVerified(renewalRequest, CanalPlus.VerifyType.RENEW, new Callback<BillPayment.Confirm>() {
      @Override public void onResult(BillPayment.Confirm confirmation) {
        if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
          progressDialog.dismiss();
          showConfirmDialog(confirmation);
        }
      }

      @Override public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse errorResponse) {
        if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
          progressDialog.dismiss();
          switch (error) {
            // Handled the same way as in submitPayment: plan price is debit minus fee, shown
            // beside the current balance.
            case INSUFFICIENT_FUNDS:
              ErrorResponse.AdditionalInfo info = errorResponse.getAdditionalInfo();
              showInsufficientFunds(new BigDecimal(
                      info.getDebitAmount().doubleValue() - info.getFee().doubleValue()),
                      info.getBalance());
              break;
            case SYSTEM_EXCEPTION:
              DialogHelper.showError(getContext(),
                  getString(R.string.account_canal_plus_error_title),
                  getString(R.string.account_canal_plus_error_msg));
              break;
            default:
              navigator.showError(getString(R.string.account_canal_plus_error_msg));
              break;
          }
        }
      }

      @Override public void onTimeout() {
        if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
          progressDialog.dismiss();
          navigator.showError(getString(R.string.app_error_connection));
        }
      }
    });
  }

  /**
   * Lets the user review the quoted amount, fee and balance after payment before anything is
   * charged.
   */
  void showConfirmDialog(final BillPayment.Confirm confirm) {
    StyledAlertDialogBuilder alertDialog = new StyledAlertDialogBuilder(getActivity());
    LayoutInflater inflater = getActivity().getLayoutInflater();
    final View layout = inflater.inflate(R.layout.dialog_confirm_purchase, null);
    ((TextView) layout.findViewById(R.id.txt_canal_plus_smart_card_number)).setText(confirm.getAccountNumber());
    ((TextView) layout.findViewById(R.id.txt_canal_subscriber_number)).setText(confirm.getSubscriberNumber());
    ((TextView) layout.findViewById(R.id.txt_canal_plus_renew_plan)).setText(confirm.getRenewalPlan());
    ((TextView) layout.findViewById(R.id.txt_canal_plus_duration)).setText(confirm.getPlanDuration());
    ((TextView) layout.findViewById(R.id.text_confirm_pay_amount)).setText(CurrencyFormatter.getInstance().format(confirm.getAmount()));
    ((TextView) layout.findViewById(R.id.text_confirm_pay_fee)).setText(CurrencyFormatter.getInstance().format(confirm.getFee()));
    ((TextView) layout.findViewById(R.id.text_confirm_pay_new_balance)).setText(CurrencyFormatter.getInstance().format(confirm.getRequesterBalanceAfterTransaction()));

    alertDialog.setView(layout);
    alertDialog.setPositiveButton(R.string.app_accept, new ThrottledDialogClickListener() {
      @Override public void onThrottledClick(DialogInterface dialog) {
        // Every field comes from the confirmation rather than from details, so the payment matches
        // what the user saw; the bill id and token id exist only in that response.
        BillPayment.Request paymentRequest = new BillPayment.Request();
        paymentRequest.setServiceProviderId(serviceProvider.getServiceProviderId());
        paymentRequest.setBillId(confirm.getBillId());
        paymentRequest.setAmount(confirm.getAmount());
        paymentRequest.setAccountNumber(confirm.getAccountNumber());
        paymentRequest.setContractNumber(confirm.getContractNumber());
        paymentRequest.setIdBase(confirm.getIdBase());
        paymentRequest.setSubscriberNumber(confirm.getSubscriberNumber());
        paymentRequest.setTokenId(confirm.getTokenId());
        // Both types are sent as the enum constant names, the same RENEW used in startRenewal's
        // verification.
        paymentRequest.setVerifyType(CanalPlus.VerifyType.RENEW.name());
        paymentRequest.setPaymentType(CanalPlus.PaymentType.RENEW.name());
        paymentRequest.setConsumerId(consumerId);
        submitPayment(paymentRequest);
      }
    });
    // An empty listener is enough, because an AlertDialog button dismisses the dialog on its own.
    alertDialog.setNegativeButton(R.string.app_cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
      }
    });
    // Non-cancelable, so back or an outside tap cannot close it; only Accept or Cancel can.
    alertDialog.setCancelable(false);
    alertDialog.show();
  }

  /**
   * Informational only: the single button just dismisses, and no request is retried.
   */
  void showInsufficientFunds(BigDecimal planPrice, BigDecimal balance) {
    StyledAlertDialogBuilder alertDialog = new StyledAlertDialogBuilder(getActivity());
    LayoutInflater inflater = getActivity().getLayoutInflater();
    final View layout = inflater.inflate(R.layout.dialog_canal_plus_insufficient_funds, null);
    ((TextView) layout.findViewById(R.id.txt_canal_plus_plan_amount)).setText(CurrencyFormatter.getInstance().format(planPrice));
    ((TextView) layout.findViewById(R.id.txt_canal_plus_ongo_balance)).setText(CurrencyFormatter.getInstance().format(balance));

    alertDialog.setView(layout);
    alertDialog.setPositiveButton(R.string.app_dismiss, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
      }
    });
    alertDialog.setCancelable(false);
    alertDialog.show();
  }

  @Override public void onAttach(Context context) {
    super.onAttach(context);
    // If the host does not implement the interface, navigator keeps its previous value.
    if (context instanceof ExtendedServiceCallbacks) {
      navigator = (ExtendedServiceCallbacks) context;
    }
  }

  /**
   * Reads the three arguments back into fields, fills the detail views and wires the buttons.
   */
  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_canal_plus_confirm, container, false);
    details = getArguments().getParcelable("details");
    serviceProvider = getArguments().getParcelable("serviceProvider");
    consumerId = getArguments().getString("consumerId");

    ImageView logo = (ImageView) rootView.findViewById(R.id.img_logo);
    // StringUtils.isNotEmpty is false for null as well as "", so a provider without a logo leaves
    // the image view as it is.
    if (org.apache.commons.lang3.StringUtils.isNotEmpty(serviceProvider.getLogoUrl())) {
      // The logo is fetched fresh each time, skipping Picasso's disk cache and neither reading nor
      // storing its memory cache.
      Picasso.with(getContext()).load(serviceProvider.getLogoUrl())
          .networkPolicy(NetworkPolicy.NO_CACHE)
          .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
          .into(logo);
    }

    TextView smartCardNumber = (TextView) rootView.findViewById(R.id.txt_account_canal_plus_smart_card_number);
    TextView subscriberNumber = (TextView) rootView.findViewById(R.id.txt_account_canal_plus_subscriber_number);
    TextView contractNumber = (TextView) rootView.findViewById(R.id.txt_account_canal_plus_contract_number);
    TextView currentPlan = (TextView) rootView.findViewById(R.id.txt_account_canal_plus_current_plan);
    TextView planPrice = (TextView) rootView.findViewById(R.id.txt_account_canal_plus_plan_price);
    TextView planDuration = (TextView) rootView.findViewById(R.id.txt_account_canal_plus_plan_duration);
    TextView endDate = (TextView) rootView.findViewById(R.id.txt_account_canal_plus_end_date);

    smartCardNumber.setText(details.getSmartCardNumber());
    subscriberNumber.setText(details.getSubscriberNumber());
    contractNumber.setText(details.getContractNumber());
    currentPlan.setText(details.getCurrentPlan());
    // The price is wrapped in a BigDecimal so it goes through the same currency formatter as every
    // other amount on screen.
    planPrice.setText(CurrencyFormatter.getInstance().format(new BigDecimal(details.getPlanPrice())));
    planDuration.setText(details.getPlanDuration());
    endDate.setText(details.getEndDate());

    // Throttled listeners ignore quick repeat taps, so a double tap cannot start two renewal or
    // plan requests at once.
    rootView.findViewById(R.id.btn_renew_plan).setOnClickListener(new ThrottledClickListener() {
      @Override public void onThrottledClick(View v) {
        startRenewal();
      }
    });
    rootView.findViewById(R.id.btn_upgrade_plan).setOnClickListener(new ThrottledClickListener() {
      @Override public void onThrottledClick(View v) {
        loadUpgradePlan();
      }
    });
    // Part of the completion layout; it tracks the tap in Segment analytics, then returns to the
    // first back stack entry.
    rootView.findViewById(R.id.button_another_payment).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Analytics.with(getContext()).track("Tapped Another Bill Payment",
                new Properties().putValue("category", "Navigation"));

        // Pop the back stack down to its first entry.
        if (getActivity() != null) {
          // popBackStack only queues the pop, so the count stays the same during the loop; with 4
          // entries it runs 3 times and leaves 1.
          for (int i = 0; i < getActivity().getSupportFragmentManager().getBackStackEntryCount() - 1; ++i) {
            getActivity().getSupportFragmentManager().popBackStack();
          }
        }
      }
    });
    rootView.findViewById(R.id.button_payment_home).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Analytics.with(getContext()).track("Tapped Home from Bill Payment",
                new Properties().putValue("category", "Navigation"));
        // CLEAR_TASK with NEW_TASK finishes every activity in the task and starts HomeActivity as
        // the only one.
        Intent intent = new Intent(getContext(), HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
      }
    });


    // Needed for onOptionsItemSelected to receive the action bar up button.
    setHasOptionsMenu(true);

    return rootView;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    // The up arrow behaves like the system back button; any other item is left for other handlers
    // by returning false.
    if (id == android.R.id.home) {
      getActivity().onBackPressed();
      return true;
    }

    return false;
  }

  @Override public void onResume() {
    super.onResume();
    // Runs on every resume, so coming back from the upgrade screen sets the step title again.
    navigator.onStepChanged(R.string.bill_pay_make_payment);
  }
}
