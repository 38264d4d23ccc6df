/*
 * Shows the user's bank account number and balance, loaded from the session each time the screen
 * resumes, and offers transfer, withdraw and call-support actions. loadAccountInfo hides both the
 * content and error layouts behind a progress dialog, then its callback fills the fields and shows
 * either the main layout or an error state. The transfer and withdraw buttons hand the last loaded
 * account number and balance to the attached AccountActionListener, which the host activity must
 * implement for those clicks and for error messages to work.
 */
package ie.valdenia.money.fragments;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.AccountActionListener;
import ie.valdenia.money.support.CurrencyFormatter;
import ie.valdenia.money.support.ThrottledClickListener;
import ie.valdenia.moneysdk.MoneySdk;
import ie.valdenia.moneysdk.Session;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.ErrorResponse;
import ie.valdenia.moneysdk.model.MOB;

import java.math.BigDecimal;

public class BankAccountFragment extends BaseFragment {

    /**
     * Set only when the attaching context implements AccountActionListener; it receives the
     * transfer, withdraw and error-message calls.
     */
    private AccountActionListener hostListener;
    private TextView accountNumberView;
    private TextView balanceView;
    private View mainLayout;
    private ProgressDialog progressDialog;
    /**
     * accountNumber and balance hold the last successful load; until the first result arrives the
     * buttons pass this empty number and a zero balance.
     */
    private String accountNumber = "";
    private BigDecimal balance = new BigDecimal(0);
    private View errorLayout;
    private TextView errorMessageView;

    public static BankAccountFragment newInstance() {
        return new BankAccountFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AccountActionListener)
            hostListener = (AccountActionListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_bank_account, container, false);

        mainLayout = v.findViewById(R.id.bank_account_main_layout);
        errorLayout = v.findViewById(R.id.bank_account_error_layout);
        errorMessageView = v.findViewById(R.id.txt_error_message);
        accountNumberView = v.findViewById(R.id.bank_account_number);
        balanceView = v.findViewById(R.id.bank_account_balance);

        Picasso.with(getContext())
                .load(R.mipmap.logo_mob)
                .into(((ImageView) v.findViewById(R.id.img_logo)));

        // The values are read when the click fires, so they reflect the most recent load rather
        // than the state when the listener was created.
        v.findViewById(R.id.bank_account_transfer_button).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                hostListener.onTransferSelected(accountNumber, balance);
            }
        });

        v.findViewById(R.id.bank_account_withdraw_button).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                hostListener.onWithdrawSelected(accountNumber, balance);
            }
        });

        v.findViewById(R.id.bank_account_contact_ongo_button).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                // ACTION_DIAL opens the dialer with the support number filled in but does not
                // place the call; if no app handles it, startActivity throws
                // ActivityNotFoundException, which is only logged, so the click has no visible
                // effect.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + getContext().getString(R.string.app_contact_us_phone)));
                try {
                    getContext().startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                }
            }
        });

        // Needed for onOptionsItemSelected to receive the toolbar home button.
        setHasOptionsMenu(true);
        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home (up) button behaves like Back; any other item returns false so the
                // activity or other fragments may handle it.
                getActivity().onBackPressed();
                return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here refreshes the number and balance every time the fragment comes back to
        // the foreground, not just on first display.
        loadAccountInfo();
    }

    private void loadAccountInfo() {
        // Both layouts are hidden so old content or an old error is not visible while the
        // indeterminate dialog is up.
        mainLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.app_loading), true);
        Session.getInstance().getMobAccountInfo(new Callback<MOB.AccountInfo.Response>() {
            @Override
            public void onResult(MOB.AccountInfo.Response result) {
                // Each callback acts only if its dialog is still showing and the fragment is
                // attached; if the dialog was dismissed elsewhere or the fragment has left, the
                // response is dropped and no view is touched.
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();
                    accountNumber = result.getAccountNumber();
                    balance = result.getBalance();
                    accountNumberView.setText(accountNumber);
                    // formatExact renders the BigDecimal balance through the shared
                    // CurrencyFormatter instance.
                    balanceView.setText(CurrencyFormatter.getInstance().formatExact(balance));
                    mainLayout.setVisibility(View.VISIBLE);
                    errorLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onTimeout() {
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();
                    mainLayout.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.GONE);
                    // A timeout leaves both layouts hidden and reports through the host instead of
                    // the inline error layout.
                    hostListener.showErrorMessage(getString(R.string.app_error_connection));
                }
            }

            @Override
            public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse message) {
                if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                    progressDialog.dismiss();
                    mainLayout.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                    // DATA_NOT_FOUND and SYSTEM_EXCEPTION put their message into the inline error
                    // layout; any other error goes to the host's generic unexpected-error message.
                    switch (error) {
                        case DATA_NOT_FOUND:
                            errorMessageView.setText(getString(R.string.bank_account_not_configured_text));
                            break;
                        case SYSTEM_EXCEPTION:
                            errorMessageView.setText(getString(R.string.bank_account_error_occured_text));
                            break;
                        default:
                            hostListener.showErrorMessage(getString(R.string.app_error_unexpected));
                    }
                    // When the SDK language is "my", the error text is converted in place by the
                    // Myanmar font converter after it has been set.
                    if (MoneySdk.getLanguage2().equals("my")) {
                        mm.technomation.mmtext.MyanmarFontConverter.applyToView(getContext(), errorMessageView, 0, true, true);
                    }
                }
            }
        });

    }
}
