/*
 * Lets the user redeem a reward by entering a PIN and a reward ID, or by scanning a QR code that
 * fills both fields. The redeem button, enabled while both fields are non-empty, sends a verify
 * request; a successful verify opens a confirmation dialog with the reward summary, and confirming
 * sends the same request to completeReward. On success the redeem form is swapped for a completion
 * layout with the summary and logo, and the new-redemption button swaps back and clears the
 * fields. One progressDialog field is shared by the verify and complete steps; each callback
 * dismisses it first and updates views only while the fragment is still attached.
 */
package ie.valdenia.money.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputLayout;
import com.squareup.picasso.Picasso;

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.AccountActionListener;
import ie.valdenia.money.support.DialogHelper;
import ie.valdenia.money.support.QRCodes;
import ie.valdenia.money.support.ThrottledClickListener;
import ie.valdenia.money.view.ProgressDialogHelper;
import ie.valdenia.money.view.StyledAlertDialogBuilder;
import ie.valdenia.moneysdk.MoneySdk;
import ie.valdenia.moneysdk.Session;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.ErrorResponse;
import ie.valdenia.moneysdk.model.Reward;
import ie.valdenia.moneysdk.qrcode.QRCodeActivity;

import java.util.regex.Matcher;

public class RedeemRewardFragment extends BaseFragment {

    /**
     * Null unless the attaching context implements AccountActionListener; the callbacks check it
     * before showing error messages.
     */
    private AccountActionListener listener;
    private EditText pinInput;
    private EditText rewardIdInput;
    private Button redeemButton;
    private ProgressDialog progressDialog;
    /**
     * The TextInputLayout wrappers display the field-level not-found errors set by the verify
     * error handler, and clearErrors resets them.
     */
    private TextInputLayout pinWrapper;
    private TextInputLayout rewardIdWrapper;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof AccountActionListener)
            listener = (AccountActionListener) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_redeem, container, false);

        pinInput = v.findViewById(R.id.reward_pin);
        rewardIdInput = v.findViewById(R.id.reward_id);
        redeemButton = v.findViewById(R.id.btn_redeem);
        pinWrapper = v.findViewById(R.id.reward_pin_wrapper);
        rewardIdWrapper = v.findViewById(R.id.reward_id_wrapper);

        PackageManager pm = getContext().getPackageManager();
        // Devices without a camera get no QR button; otherwise it starts the scanner with request
        // code 0, which onActivityResult matches.
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            v.findViewById(R.id.button_qr_code).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getContext(), QRCodeActivity.class);
                    startActivityForResult(intent, 0);
                }
            });
        } else {
            v.findViewById(R.id.button_qr_code).setVisibility(View.GONE);
        }

        v.findViewById(R.id.reward_button_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        v.findViewById(R.id.reward_button_new_redemption).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetForm();
            }
        });

        // One shared watcher re-evaluates the button on every edit of either field. Both listener
        // fields are initialized when the fragment is constructed, before onCreateView runs, so
        // they are non-null here.
        pinInput.addTextChangedListener(textWatcher);
        rewardIdInput.addTextChangedListener(textWatcher);
        redeemButton.setOnClickListener(redeemClickListener);

        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request 0 is handled; a cancelled scan, or text that does
        // not fully match REWARD_GRANT_PATTERN, leaves the fields untouched.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            String qrResult = data.getStringExtra("qrResult");
            Matcher matcher = QRCodes.REWARD_GRANT_PATTERN.matcher(qrResult);
            if (matcher.matches()) {
                // Group 1 of the pattern fills the PIN and group 2 the reward ID; setText already
                // fires the watcher, and the explicit updateSubmitState call sets the button state
                // once both fields are filled.
                pinInput.setText(matcher.group(1));
                rewardIdInput.setText(matcher.group(2));
                updateSubmitState();
            }
        }
    }

    private void resetForm() {
        // Swaps back to the entry form; clearing the fields through setText fires the watcher,
        // which disables the redeem button again.
        getView().findViewById(R.id.redemption_complete_layout).setVisibility(View.GONE);
        getView().findViewById(R.id.redeem_layout).setVisibility(View.VISIBLE);
        pinInput.setText("");
        rewardIdInput.setText("");

    }

    private void showRedemptionResult(Reward.Response response) {
        getView().findViewById(R.id.redemption_complete_layout).setVisibility(View.VISIBLE);
        // English users see the English summary; any other language gets the Burmese summary,
        // converted by the font converter before display.
        if (MoneySdk.getLanguage2().equals("en")) {
            ((TextView) getView().findViewById(R.id.reward_summary)).setText(response.getEnglishSummary());
        } else {
            ((TextView) getView().findViewById(R.id.reward_summary)).setText(mm.technomation.mmtext.MyanmarFontConverter.convert(response.getBurmeseSummary(), 0, true, true));
        }
        ImageView logoImgView = (ImageView) getView().findViewById(R.id.imageView14);
        // Picasso loads the logo asynchronously from the URL in the completion response.
        Picasso.with(getContext())
                .load(response.getLogoUrl())
                .into(logoImgView);

        // The entry form is hidden last, after the completion layout is shown and filled.
        getView().findViewById(R.id.redeem_layout).setVisibility(View.GONE);
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Only onTextChanged does work; the other two callbacks exist because the interface
            // requires them.
            updateSubmitState();
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Built from the verify response. The request is final so the confirm click resends exactly
     * what was verified, with the PIN and reward ID as they were at verify time rather than the
     * current field contents.
     */
    private void showConfirmDialog(final Reward.VerifyRequest request, Reward.Response response) {
        StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(getContext());
        View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_redeem_confirm, null);
        // Language choice follows the same "en" test as showRedemptionResult.
        if (MoneySdk.getLanguage2().equals("en")) {
            ((TextView) layout.findViewById(R.id.reward_summary)).setText(response.getEnglishSummary());
        } else {
            ((TextView) layout.findViewById(R.id.reward_summary)).setText(response.getBurmeseSummary());
        }
        builder.setView(layout);
        builder.setPositiveButton(R.string.app_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The shared progressDialog field is reassigned here; the verify dialog was
                // already dismissed before this confirmation dialog could open.
                progressDialog = ProgressDialogHelper.showProgress(getActivity(), "", getString(R.string.app_loading), true);
                Session.getInstance().completeReward(request, new Callback<Reward.Response>() {
                    @Override
                    public void onResult(Reward.Response response) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // The progress dialog is dismissed even if the fragment has been detached,
                        // but the result layout is shown only while it is attached, because
                        // getView and getString need an attached fragment.
                        if (isAdded()) {
                            RedeemRewardFragment.this.showRedemptionResult(response);
                        }
                    }

                    @Override
                    public void onTimeout() {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if (isAdded() && listener != null) {
                            listener.showErrorMessage(getString(R.string.app_error_connection));
                        }
                    }

                    @Override
                    public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse message) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if (isAdded()) {
                            // An expired reward gets its own titled dialog; every other completion
                            // error falls back to the host's generic message when a listener is
                            // present.
                            switch (error) {
                                case ENTITY_EXPIRED:
                                    DialogHelper.showError(getContext(), getString(R.string.reward_expired_title), getString(R.string.reward_expired_message));
                                    break;
                                default:
                                    if (listener != null)
                                        listener.showErrorMessage(getString(R.string.app_error_unexpected));
                            }
                        }
                    }
                });
            }
        });
        // Cancel only closes the dialog. With setCancelable(false) the dialog can be left only
        // through one of the two buttons, so nothing is completed without an explicit confirm.
        builder.setNegativeButton(R.string.app_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    View.OnClickListener redeemClickListener = new ThrottledClickListener() {
        @Override
        public void onThrottledClick(View v) {
            // Errors from a previous attempt are cleared before the new verify, so a stale
            // not-found message does not stay on the fields.
            clearErrors();

            progressDialog = ProgressDialogHelper.showProgress(getActivity(), "", getString(R.string.app_loading), true);

            // The request captures both fields as text at click time.
            final Reward.VerifyRequest request = new Reward.VerifyRequest();
            request.setPin(pinInput.getText().toString());
            request.setRewardId(rewardIdInput.getText().toString());

            Session.getInstance().verifyReward(request, new Callback<Reward.Response>() {
                @Override
                public void onResult(Reward.Response response) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    if (isAdded()) {
                        showConfirmDialog(request, response);
                    }
                }

                @Override
                public void onTimeout() {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (isAdded() && listener != null) {
                        listener.showErrorMessage(getString(R.string.app_error_connection));
                    }
                }

                @Override
                public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse message) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (isAdded()) {
                        // DATA_NOT_FOUND marks both inputs inline; the other three named errors
                        // each open a titled error dialog, and anything else goes to the host's
                        // generic message when a listener is present.
                        switch (error) {
                            case DATA_NOT_FOUND:
                                pinWrapper.setError(getString(R.string.reward_pin_not_found));
                                rewardIdWrapper.setError(getString(R.string.reward_id_not_found));
                                break;
                            case ILLEGAL_OPERATION:
                                DialogHelper.showError(getContext(),
                                        getString(R.string.reward_redeem_error_title),
                                        getString(R.string.reward_self_redeem_error));
                                break;
                            case ENTITY_EXPIRED:
                                DialogHelper.showError(getContext(),
                                        getString(R.string.reward_expired_title),
                                        getString(R.string.reward_expired_message));
                                break;
                            case ENTITY_INVALID_TYPE:
                                DialogHelper.showError(getContext(),
                                        getString(R.string.reward_redeem_error_title),
                                        getString(R.string.reward_user_type_redeem_error));
                                break;
                            default:
                                if (listener != null)
                                    listener.showErrorMessage(getString(R.string.app_error_unexpected));
                        }
                    }
                }
            });
        }
    };

    private void clearErrors() {
        rewardIdWrapper.setError(null);
        pinWrapper.setError(null);
    }

    private boolean updateSubmitState() {
        // Both fields need at least one character. For example, a PIN of "1234" with an empty
        // reward ID gives ready false and a disabled button. The return value is not used by the
        // callers here.
        boolean ready = pinInput.getText().length() > 0 && rewardIdInput.getText().length() > 0;
        redeemButton.setEnabled(ready);
        return ready;
    }
}
