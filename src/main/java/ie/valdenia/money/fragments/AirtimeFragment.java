/*
 * Runs the airtime top-up screen, where the user picks a preset amount for their own number or
 * another number, confirms it and submits it to the account session. onCreateView wires the views
 * and tags each preset button with its amount, then calls loadAccountStatus, which shows either
 * the pending-top-up panel or the top-up form. A button tap goes through topUpClickListener,
 * validateInput and showConfirmDialog to submitTopUp, whose success path shows showCompleteDialog
 * and then navigates back. The shared state includes selectedContact, loadingDialog and
 * suppressFocusRequest, and onResume can start the same flow from pending QR data.
 */
package ie.valdenia.money.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.segment.analytics.Traits;
import com.squareup.picasso.Picasso;

import ie.valdenia.money.adapter.ContactCursorAdapter;
import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.AccountActionListener;
import ie.valdenia.money.support.CountryCodePicker;
import ie.valdenia.money.support.CurrencyFormatter;
import ie.valdenia.money.support.DialogHelper;
import ie.valdenia.money.support.LeadingZeroRemover;
import ie.valdenia.money.support.LocationTracker;
import ie.valdenia.money.support.QRCodes;
import ie.valdenia.money.support.ThrottledClickListener;
import ie.valdenia.money.support.ThrottledDialogClickListener;
import ie.valdenia.money.view.InstantAutoCompleteTextView;
import ie.valdenia.money.view.ProgressDialogHelper;
import ie.valdenia.money.view.StyledAlertDialogBuilder;
import ie.valdenia.moneysdk.AccountData;
import ie.valdenia.moneysdk.MoneySdk;
import ie.valdenia.moneysdk.Session;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.CountryCode;
import ie.valdenia.moneysdk.model.Error;
import ie.valdenia.moneysdk.model.ErrorResponse;
import ie.valdenia.moneysdk.model.MobileNetworkOperator;
import ie.valdenia.moneysdk.storage.Contact;

import java.math.BigDecimal;
import java.util.List;

import mm.technomation.mmtext.MyanmarFontConverter;

/**
 * The fragment is also the item click listener of the mobile drop-down, so picking a suggested
 * contact lands in onItemClick.
 */
public class AirtimeFragment extends BaseFragment implements AdapterView.OnItemClickListener{
    private InstantAutoCompleteTextView mobileInput;
    /**
     * This field is recomputed on every tap as whether the destination differs from the signed-in
     * user's full mobile. showConfirmDialog uses its own parameter of the same name.
     */
    private boolean isOtherNumber = false;
    private Button topUp5000Button;
    private Button topUp10000Button;
    private Button topUp30000Button;
    private AccountActionListener host;
    /**
     * The contact last matched by typing or by picking from the drop-down. recordContactUse uses
     * it after a successful top-up to move it up the airtime ordering. Typing a number with no
     * match does not clear it.
     */
    private Contact selectedContact;
    private CountryCodePicker countryCodeHelper;
    /**
     * This field is shared by submitTopUp and loadAccountStatus, and each overwrites it with a new
     * progress dialog. Each callback checks it for null and for isShowing before dismissing.
     */
    private ProgressDialog loadingDialog;
    private ProgressDialog countryLoadingDialog;
    private EditText countryCodeInput;
    private TextView mobileNumberView;
    private LinearLayout insufficientFundsLayout;
    private EditText recipientNameInput;
    private TextInputLayout mobileLayout;
    private TextInputLayout recipientNameLayout;
    private ImageView logoView;
    private TextView successAmountView;
    private View successLayout;
    /**
     * This flag is set by onMobileFocusChanged just before it calls clearClickListener. The
     * listener then skips requestFocus on a field that already has focus, and resets the flag
     * after each run.
     */
    private boolean suppressFocusRequest = false;
    private View pendingLayout;
    private View topUpLayout;
    private LinearLayout airtimePanel;

    private void setPendingVisibility(int visibility) {
        pendingLayout.setVisibility(visibility);
    }

    /**
     * This listener is shared by the five preset buttons and by onResume's QR path. It reads the
     * amount from the view's tag and starts the confirm flow.
     */
    private View.OnClickListener topUpClickListener = new ThrottledClickListener() {
        @Override
        public void onThrottledClick(View v) {
            // Views without a tag carry no amount and are ignored.
            if (v.getTag() == null) {
                return;
            }
            // The tag is an Integer set in onCreateView or onResume, and the cast unboxes it. A
            // tag of any other type would throw ClassCastException here.
            final int amount = (int) v.getTag();
            // Any validation failure leaves its error on the input layouts and stops before
            // analytics or the dialog.
            if (!validateInput()) {
                return;
            }

            String countryCode = countryCodeInput.getText().toString();
            // The number is read from the mobile field's tag rather than its text. toString()
            // requires that tag to be non-null.
            String mobileNumber = mobileInput.getTag().toString();
            // This drops the first two characters of an international-style number. For example,
            // "959123456" becomes "9123456", while "959" on its own is left as it is.
            if (mobileNumber.startsWith("959") && mobileNumber.length() > 3) {
                mobileNumber = mobileNumber.substring(2);
            }

            String userNumber = Session.getInstance().getUserData().getFullMobile();
            String destinationNumber = countryCode + mobileNumber;

            // Own-number detection is an exact string match of the country code plus the local
            // number against the session's full mobile. Any difference in formatting counts as
            // another number.
            isOtherNumber = !userNumber.equals(destinationNumber);

            Analytics.with(getContext()).track("Started Airtime Top Up",
                    new Properties()
                            .putValue("category", "Transactions")
                            .putValue("amount", amount));

            LocationTracker.create(getContext())
                    .trackNamedLoginLocation("Started Airtime Top Up from Location");

            String recipientName = recipientNameInput.getText().toString();
            // The host's loading indicator is requested before the confirm dialog is built and
            // shown.
            host.showLoading();
            showConfirmDialog(amount, countryCode, mobileNumber, recipientName, isOtherNumber);
        }
    };

    /**
     * This flag is set once in onCreateView from the SDK language. When it is true, the confirm
     * dialog shows the mobile without its country-code prefix.
     */
    private boolean isNonEnglish;

    /**
     * This is the negative-button handler of the confirm dialog. It only records the cancellation
     * with its amount, and the dialog closes by itself.
     */
    private void onCancelConfirm(int amount, DialogInterface dialog, int which) {
        Analytics.with(getContext()).track("Canceled Airtime Top Up",
                new Properties()
                        .putValue("category", "Transactions")
                        .putValue("amount", amount));
    }

    /**
     * This method builds the request and the non-cancelable confirmation dialog. The request is
     * submitted only when Confirm is pressed.
     */
    private void showConfirmDialog(int amount, String countryCode, String mobileNumber, String recipientName, boolean isOtherNumber) {
        final MobileNetworkOperator.Request request = new MobileNetworkOperator.Request();
        request.setAmount(amount);
        request.setRecipientName(recipientName);

        StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(getContext());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_airtime_purchase_confirm, null);
        TextView amountView = dialogView.findViewById(R.id.airtime_amount);
        amountView.setText(CurrencyFormatter.getInstance().formatInteger(amount));
        TextView mobileView = dialogView.findViewById(R.id.airtime_mobile);
        mobileView.setText((isNonEnglish ? "" : countryCode + " ") + mobileNumber);
        TextView nameView = dialogView.findViewById(R.id.airtime_recipient_name);
        nameView.setText(recipientName);

        TextView descriptionView = dialogView.findViewById(R.id.airtime_purchase_description);
        // For the user's own number, the request carries only the amount and the recipient name,
        // and the recipient country code and mobile stay unset. For another number, both are
        // filled in and the description text is switched.
        if (isOtherNumber) {
            descriptionView.setText(getString(R.string.airtime_confirm_purchase_other_mobile_description));
            request.setRecipientCountryCode(countryCode);
            request.setRecipientMobile(mobileNumber);
        }
        builder.setView(dialogView);
        // Confirm goes through a throttled dialog listener before calling submitTopUp, which sends
        // the request built above.
        builder.setPositiveButton(R.string.app_confirm, new ThrottledDialogClickListener() {
            @Override
            public void onThrottledClick(DialogInterface dialog) {
                submitTopUp(request);
            }
        });

        builder.setNegativeButton(R.string.app_cancel, (dialog, which) -> onCancelConfirm(amount, dialog, which));
        // With cancel disabled, the dialog can only be left through Confirm or Cancel, so every
        // exit is tracked or submitted.
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * When the completion dialog's Done is pressed, this handler leaves the screen, as long as the
     * fragment still has an activity.
     */
    private void onDoneDismissed(DialogInterface dialog, int which) {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    private View.OnFocusChangeListener dropDownFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                mobileInput.showDropDown();
            }
        }
    };

    /**
     * This listener empties both the mobile and recipient-name fields so another number can be
     * entered, focuses the mobile field and asks for the soft keyboard. It serves the "other
     * number" link and focus gains on the mobile field.
     */
    private View.OnClickListener clearClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mobileInput.setText("");
            recipientNameInput.setText("");
            mobileInput.setThreshold(0);
            if (!suppressFocusRequest) {
                mobileInput.requestFocus();
            }
            suppressFocusRequest = false;

            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mobileInput,
                    InputMethodManager.SHOW_IMPLICIT);

        }
    };

    /**
     * Gaining focus on the mobile field clears it through the same path as the "other number"
     * link. The flag is set first so that the listener does not request focus again.
     */
    private void onMobileFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            suppressFocusRequest = true;
            clearClickListener.onClick(v);
        }
    }

    /**
     * This method sends the top-up for the signed-in account and shows a blocking progress dialog
     * until one of the three callbacks runs.
     */
    private void submitTopUp(final MobileNetworkOperator.Request request) {

        final AccountData account = Session.getInstance().getUserData();

        loadingDialog = ProgressDialogHelper.showProgress(getContext(), "", getString(R.string.app_loading), true);

        Session.getInstance().topUpMobile(request, account.getId(), new Callback<MobileNetworkOperator.Response>() {
            @Override
            public void onError(Error error, ErrorResponse response) {
                // The progress dialog is dismissed before the isAdded check, so it closes even
                // when the fragment has been detached. Nothing else touches the UI in that case.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                if (!isAdded()) {
                    return;
                }

                // Each error maps to a different message. INSUFFICIENT_FUNDS and ATTEMPTS_EXCEEDED
                // show plain error dialogs. INVALID_NUMBER puts the error inline on the mobile
                // field, and every other error shows a dialog with contact details.
                switch (error) {
                    case INSUFFICIENT_FUNDS:
                        DialogHelper.showError(getContext(),
                                getString(R.string.airtime_insufficient_funds),
                                getString(R.string.airtime_insufficient_funds_description));
                        break;
                    case INVALID_NUMBER:
                        mobileLayout.setError(getString(R.string.airtime_top_up_invalid_mobile));
                        break;
                    case ATTEMPTS_EXCEEDED:
                        DialogHelper.showError(getContext(),
                                getString(R.string.airtime_top_up_error),
                                getString(R.string.airtime_attempt_exceed));
                        break;
                    default:
                        DialogHelper.showContactError(getContext(),
                                getString(R.string.airtime_top_up_error),
                                getString(R.string.airtime_error_description2));
                        break;

                }
            }

            @Override
            public void onTimeout() {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                if (!isAdded()) {
                    return;
                }
                host.showErrorMessage(getString(R.string.app_error_connection));
            }

            public void onTopUpSuccess(MobileNetworkOperator.Response response) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                if (!isAdded()) {
                    return;
                }
                Analytics.with(getContext()).track("Finished Airtime Top Up",
                        new Properties()
                                .putValue("category", "Transactions")
                                .putValue("amount", response.getTopupAmount()));

                // The balance sent here and in identify below comes from the AccountData object
                // read before the request was made.
                Analytics.with(getContext()).track("Account Balance",
                        new Properties()
                                .putValue("category", "Transactions")
                                .putValue("amount", account.getBalance()));

                Analytics.with(getContext())
                        .identify(Session.getInstance().getUserData().getFullMobile(),
                                new Traits().putValue("userAccountBalance", account.getBalance()),
                                null);

                // This re-applies the balance thresholds to the preset buttons using the session's
                // user data.
                updatePresetButtons();
                // The field's visible text is passed here, not the number that was sent. The
                // contact is bumped only if that text equals the contact's stripped number.
                recordContactUse(mobileInput.getText().toString());

                // The completion dialog shows the amount, country code and mobile returned by the
                // server, along with the recipient name from the request.
                showCompleteDialog(response.getTopupAmount(), response.getCountryCode(), response.getMobile(), request.getRecipientName());
            }

            @Override
            public void onResult(MobileNetworkOperator.Response result) {
                onTopUpSuccess(result);
            }
        });
    }

    /**
     * Records a use of a contact, in order to maintain the order displayed in the auto complete view.
     */
    private void recordContactUse(String number) {
        if (selectedContact != null) {
            // This strips spaces, hyphens, plus signs and parentheses before comparing. For
            // example, "+95 (9) 123-456" becomes "959123456".
            String contactNumber = selectedContact.getNumber().replaceAll("[\\s\\-\\+()]", "");
            // Contacts with a row id of -1 are never updated.
            if (contactNumber.equals(number) && selectedContact.getRowId() != -1) {
                // Setting the order to one past the current maximum gives this contact the highest
                // airtime order.
                selectedContact.setAirtimeOrder(selectedContact.getMaxAirtimeOrder() + 1);
                selectedContact.update();
            }
        }
    }

    private Button topUp1000Button;
    private Button topUp3000Button;

    private void setTopUpVisibility(int visibility) {
        topUpLayout.setVisibility(visibility);
    }

    /**
     * This method asks the server for pending airtime top-ups and swaps between the pending panel
     * and the top-up form depending on the outcome. It runs from onCreateView and from the pending
     * panel's "try again" button.
     */
    private void loadAccountStatus() {
        loadingDialog = ProgressDialogHelper.showProgress(getContext(), "", getString(R.string.app_loading), true);
        Session.getInstance().listPendingAirtimeTopups(new Callback<Void>() {
            @Override
            public void onError(Error error, ErrorResponse response) {
                // Every callback here acts only while the progress dialog is still showing and the
                // fragment is attached. Otherwise the callback does nothing at all.
                if (loadingDialog != null && loadingDialog.isShowing() && isAdded()) {
                    loadingDialog.dismiss();
                    switch (error) {
                        // DATA_NOT_FOUND means there are no pending top-ups, so the form is shown.
                        // Any other error shows a generic message and leaves the panels as they
                        // are.
                        case DATA_NOT_FOUND:
                            setPendingVisibility(View.GONE);
                            setTopUpVisibility(View.VISIBLE);
                            break;
                        default:
                            host.showErrorMessage(getString(R.string.app_error_unexpected));
                            break;
                    }
                }
            }

            // A successful result means a top-up is still pending, so the form is hidden in favour
            // of the pending panel.
            public void onStatusLoaded(Void result) {
                if (loadingDialog != null && loadingDialog.isShowing() && isAdded()) {
                    loadingDialog.dismiss();
                    setPendingVisibility(View.VISIBLE);
                    setTopUpVisibility(View.GONE);
                }
            }

            @Override
            public void onTimeout() {
                if (loadingDialog != null && loadingDialog.isShowing() && isAdded()) {
                    loadingDialog.dismiss();
                    host.showErrorMessage(getString(R.string.app_error_connection));
                }
            }

            @Override
            public void onResult(Void result) {
                onStatusLoaded(result);
            }
        });
    }

    /**
     * This method shows only the preset buttons the current balance can cover, comparing with
     * BigDecimal.compareTo so that scale does not matter. For example, a balance of 7000 hides the
     * 30000 and 10000 buttons and shows the 5000, 3000 and 1000 buttons.
     */
    private void updatePresetButtons() {
        AccountData data = Session.getInstance().getUserData();

        if (data.getBalance().compareTo(new BigDecimal(30000)) < 0) {
            topUp30000Button.setVisibility(View.GONE);
        } else {
            topUp30000Button.setVisibility(View.VISIBLE);
        }

        if (data.getBalance().compareTo(new BigDecimal(10000)) < 0) {
            topUp10000Button.setVisibility(View.GONE);
        } else {
            topUp10000Button.setVisibility(View.VISIBLE);
        }

        if (data.getBalance().compareTo(new BigDecimal(5000)) < 0) {
            topUp5000Button.setVisibility(View.GONE);
        } else {
            topUp5000Button.setVisibility(View.VISIBLE);
        }

        if (data.getBalance().compareTo(new BigDecimal(3000)) < 0) {
            topUp3000Button.setVisibility(View.GONE);
        } else {
            topUp3000Button.setVisibility(View.VISIBLE);
        }

        // Below 1000 no preset is affordable, so the whole airtime panel is replaced by the
        // insufficient-funds message. The else branch does not restore these two views.
        if (data.getBalance().compareTo(new BigDecimal(1000)) < 0) {
            topUp1000Button.setVisibility(View.GONE);
            insufficientFundsLayout.setVisibility(View.VISIBLE);
            airtimePanel.setVisibility(View.GONE);
        } else {
            topUp1000Button.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This method shows the non-cancelable success dialog. Done leaves the screen through
     * onDoneDismissed.
     */
    public void showCompleteDialog(int amount, String countryCode, String mobileNumber, String recipientName) {
        // The language is read again here instead of using the isNonEnglish field, with the same
        // rule of omitting the country code for non-English languages.
        final boolean isNonEnglish = ! MoneySdk.getLanguage2().equals("en");

        StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(getContext());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_airtime_purchase_complete, null);
        TextView amountView = dialogView.findViewById(R.id.airtime_amount);
        amountView.setText(CurrencyFormatter.getInstance().formatInteger(amount));

        TextView mobileView = dialogView.findViewById(R.id.airtime_mobile);
        mobileView.setText((isNonEnglish ? "" : countryCode + " ") + mobileNumber);

        TextView nameView = dialogView.findViewById(R.id.airtime_recipient_name);
        nameView.setText(recipientName);

        builder.setView(dialogView);
        builder.setPositiveButton(R.string.app_done, (dialog, which) -> onDoneDismissed(dialog, which));
        builder.setCancelable(false);
        builder.show();

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View rootView = inflater.inflate(R.layout.fragment_airtime, container, false);

        countryCodeHelper = new CountryCodePicker(getActivity());
        ContactCursorAdapter adapter = new ContactCursorAdapter(getActivity(), ContactCursorAdapter.ContactOrder.AIRTIME_ORDER);

        airtimePanel = rootView.findViewById(R.id.airtime_panel);
        insufficientFundsLayout = rootView.findViewById(R.id.insufficient_funds_layout);
        successLayout = rootView.findViewById(R.id.successLayout);
        successAmountView = rootView.findViewById(R.id.txtSuccessAmount);
        logoView = rootView.findViewById(R.id.imgLogo);
        pendingLayout = rootView.findViewById(R.id.pendingLayout);
        topUpLayout = rootView.findViewById(R.id.topupLayout);
        mobileNumberView = rootView.findViewById(R.id.topup_mobile_number);
        recipientNameInput = rootView.findViewById(R.id.recipient_name);

        recipientNameLayout = rootView.findViewById(R.id.input_recipient_name_wrapper);

        final AccountData data = Session.getInstance().getUserData();
        isNonEnglish = ! MoneySdk.getLanguage2().equals("en");

        // The country-code field stays hidden, so the country code always comes from the account
        // data set further down.
        rootView.findViewById(R.id.countryCodeInputLayout).setVisibility(View.GONE);

        // This is the same under-1000 check that updatePresetButtons makes, applied before the
        // buttons exist.
        if (data.getBalance().compareTo(new BigDecimal(1000)) < 0) {
            insufficientFundsLayout.setVisibility(View.VISIBLE);
            airtimePanel.setVisibility(View.GONE);
        }

        final TextView usernameView = (TextView) rootView.findViewById(R.id.airtime_username);
        final TextView mobileView = (TextView) rootView.findViewById(R.id.airtime_mobile);
        final TextView txtOtherNumber = (TextView) rootView.findViewById(R.id.txtTopupOtherNumber);

        mobileLayout = rootView.findViewById(R.id.input_mobile_wrapper);

        txtOtherNumber.setPaintFlags(txtOtherNumber.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txtOtherNumber.setOnClickListener(clearClickListener);

        usernameView.setText(data.getFullName());
        MyanmarFontConverter.applyToView(getContext(), usernameView, 0, true, true);

        topUp1000Button = rootView.findViewById(R.id.btn1k);
        topUp3000Button = rootView.findViewById(R.id.btn3k);
        topUp5000Button = rootView.findViewById(R.id.btn5k);
        topUp10000Button = rootView.findViewById(R.id.btn10k);
        topUp30000Button = rootView.findViewById(R.id.btn30k);
        ImageView mobileNetworkOperator = (ImageView) rootView.findViewById(R.id.mno_logo);

        topUp1000Button.setText(String.format(getString(R.string.airtime_purchase), CurrencyFormatter.getInstance().formatInteger(1000)));
        topUp3000Button.setText(String.format(getString(R.string.airtime_purchase), CurrencyFormatter.getInstance().formatInteger(3000)));
        topUp5000Button.setText(String.format(getString(R.string.airtime_purchase), CurrencyFormatter.getInstance().formatInteger(5000)));
        topUp10000Button.setText(String.format(getString(R.string.airtime_purchase), CurrencyFormatter.getInstance().formatInteger(10000)));
        topUp30000Button.setText(String.format(getString(R.string.airtime_purchase), CurrencyFormatter.getInstance().formatInteger(30000)));

        // These tags are the amounts that topUpClickListener unboxes. Each one must stay an
        // Integer that matches the button's label.
        topUp1000Button.setTag(1000);
        topUp3000Button.setTag(3000);
        topUp5000Button.setTag(5000);
        topUp10000Button.setTag(10000);
        topUp30000Button.setTag(30000);

        // This runs only after all five buttons are assigned, because it changes the visibility of
        // each of them.
        updatePresetButtons();

        topUp1000Button.setOnClickListener(topUpClickListener);
        topUp3000Button.setOnClickListener(topUpClickListener);
        topUp5000Button.setOnClickListener(topUpClickListener);
        topUp10000Button.setOnClickListener(topUpClickListener);
        topUp30000Button.setOnClickListener(topUpClickListener);

        countryCodeInput = rootView.findViewById(R.id.country_code);
        countryCodeHelper.attach(countryCodeInput);

        mobileInput = rootView.findViewById(R.id.mobile);
        new LeadingZeroRemover().attachTo(mobileInput);
        // The mobile field starts with the user's own number, so the default top-up is for
        // themselves, and the recipient name below defaults to their full name.
        mobileInput.setText(data.getMobile());
        mobileInput.setAdapter(adapter);
        // The text watcher is added after the initial text is set, so that text does not trigger a
        // contact lookup.
        mobileInput.addTextChangedListener(mobileTextWatcher);
        mobileInput.setOnItemClickListener(this);
        mobileInput.setOnFocusChangeListener(dropDownFocusListener);

        countryCodeInput.setText(data.getCountryCode());
        recipientNameInput.setText(data.getFullName());

        // The operator logo is loaded from the account's operator URL, and the image view is
        // hidden when the account has no operator.
        if (data.getMobileNetworkOperator() != null) {
            Picasso.with(getContext()).load(data.getMobileNetworkOperator().getLogoUrl()).into(mobileNetworkOperator);
        } else {
            mobileNetworkOperator.setVisibility(View.GONE);
        }

        mobileView.setText((isNonEnglish ? "" : data.getCountryCode() + " ") + data.getMobile());

        // This replaces dropDownFocusListener set above, because a view holds a single focus
        // listener. Focusing the field now clears it instead of opening the drop-down.
        mobileInput.setOnFocusChangeListener((v, hasFocus) -> onMobileFocusChanged(v, hasFocus));
        setHasOptionsMenu(true);

        rootView.findViewById(R.id.airtime_pending_home).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                getActivity().onBackPressed();
            }
        });
        // "Try again" on the pending panel repeats the status request, which may switch back to
        // the form.
        rootView.findViewById(R.id.airtime_pending_try_again).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                loadAccountStatus();
            }
        });

        rootView.findViewById(R.id.btnBackToMenu).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                getActivity().onBackPressed();
            }
        });

        TextView clickHereText = rootView.findViewById(R.id.txt_ananda_user_click_here);
        clickHereText.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                host.openHelp();

            }
        });
        clickHereText.setPaintFlags(txtOtherNumber.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        Analytics.with(getContext()).screen("Action", "Airtime Top-Up Screen",
                new Properties().putValue("Language", MoneySdk.getLanguage2()));

        // The status request is started last, after every view it toggles has been assigned.
        loadAccountStatus();

        return rootView;
    }

    private TextWatcher mobileTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        // Any edit clears the inline mobile error. Entries made only of digits are looked up as a
        // stored contact on every keystroke, and a match becomes selectedContact.
        @Override
        public void afterTextChanged(Editable editable) {
            mobileLayout.setError(null);
            String mobile = editable.toString();
            if (mobile.matches("\\d+")) {
                Contact contact = Contact.getByNumber(mobile);
                if (contact != null) {
                    selectedContact = contact;
                }
            }
        }
    };

    /**
     * This method checks the mobile and recipient-name fields, showing inline errors, and returns
     * true only when neither field has an error.
     */
    public boolean validateInput() {
        mobileLayout.setError(null);
        recipientNameLayout.setError(null);
        String mobile = mobileInput.getText().toString();
        String recipientName = recipientNameInput.getText().toString();
        // An empty mobile fails here and again in the digit check below, because an empty string
        // does not match "\\d+". The second message overwrites the first.
        if (mobile.length() == 0) {
            mobileLayout.setError(getString(R.string.airtime_top_up_invalid_mobile));
        }
        if (recipientName.length() == 0) {
            recipientNameLayout.setError(getString(R.string.airtime_top_up_recipient_name_required));
        }
        if (mobile.matches("\\d+")) {
            // The number must start with "09" or "9". For example, "09123" passes, while "812"
            // gets the invalid-start error.
            if (!mobile.startsWith("09") && !mobile.startsWith("9")) {
                mobileLayout.setError(getString(R.string.airtime_top_up_invalid_mobile_start));
            }
        } else {
            mobileLayout.setError(getString(R.string.airtime_top_up_invalid_mobile));
        }

        // All checks run before this point, so both fields can show errors at once.
        if (mobileLayout.getError() != null || recipientNameLayout.getError() != null) {
            return false;
        }
        mobileLayout.setError(null);
        recipientNameLayout.setError(null);
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is set only when the activity implements AccountActionListener. onResume, the
        // loading calls and error messages use it without a null check, so a hosting activity must
        // implement it.
        if (context instanceof AccountActionListener) {
            this.host = (AccountActionListener) context;
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Contact contact = (Contact) parent.getItemAtPosition(position);
        mobileInput.setText(contact.getNumber().replaceAll("[\\s\\-\\+()]", ""));
        mobileInput.clearFocus();
        if (contact.getRowId() != -1) {
            selectedContact = contact;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home button behaves like the back button, and other menu items are left to
        // other handlers.
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.host.setToolbarTitle(R.string.airtime_toolbar_title);

        // Data scanned from a QR code can start a top-up directly. The third pending value must
        // parse as an integer amount, and the pending action is reset whether or not it parses, so
        // it runs at most once.
        if (QRCodes.PendingData.action == QRCodes.Action.TOPUP_DETAIL) {
            int amount;
            try {
                amount = Integer.parseInt(QRCodes.PendingData.pendingValue3);
            } catch (NumberFormatException e) {
                QRCodes.PendingData.action = QRCodes.Action.NONE;
                return;
            }
            // A throwaway view tagged with the amount is handed to the preset buttons' listener,
            // so the scanned amount goes through the same validation and confirmation.
            View v = new View(getContext());
            v.setTag(amount);
            topUpClickListener.onClick(v);
            QRCodes.PendingData.action = QRCodes.Action.NONE;
        }
    }

    @Override
    public void onStart() {
        super.onStart();


        // Country codes are fetched on every start under their own progress dialog. A successful
        // load hands the list to the picker attached to the country-code field.
        countryLoadingDialog = ProgressDialogHelper.showProgress(getContext(), "", getString(R.string.app_loading), true);
        MoneySdk.getCountryCodes(new Callback<List<CountryCode>>() {
            @Override
            public void onError(Error error, ErrorResponse response) {
                // Errors and timeouts only close the dialog, and they leave the picker's country
                // list unchanged.
                if (countryLoadingDialog != null && countryLoadingDialog.isShowing()) {
                    countryLoadingDialog.dismiss();
                }
            }

            @Override
            public void onTimeout() {
                if (countryLoadingDialog != null && countryLoadingDialog.isShowing()) {
                    countryLoadingDialog.dismiss();
                }
            }

            public void onCountriesLoaded(List<CountryCode> result) {
                if (countryLoadingDialog != null && countryLoadingDialog.isShowing()) {
                    countryLoadingDialog.dismiss();
                }
                countryCodeHelper.setCountries(result);
            }

            @Override
            public void onResult(List<CountryCode> result) {
                onCountriesLoaded(result);
            }
        });
    }

    @Override
    public void onStop() {
        // Stopping adds nothing beyond the base class, and dialogs opened earlier are not
        // dismissed here.
        super.onStop();
    }


}
