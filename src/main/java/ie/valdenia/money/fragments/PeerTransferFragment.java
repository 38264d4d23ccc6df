/*
 * Shows a form for sending money to another user by country code and mobile number, in two steps.
 * verifyTransfer returns the recipient name, fee and resulting balance, and transfer moves the
 * money only after the user confirms those figures in a dialog. onCreateView wires the inputs,
 * contact suggestions and QR scanning, then starts an asynchronous country-code load whose
 * callbacks fill the code picker and apply pending QR data. The amount, start-button state,
 * selected contact and one shared progress dialog live in fields that watchers and callbacks
 * update as the user types. Each asynchronous callback checks isAdded before touching views.
 */
package ie.valdenia.money.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.segment.analytics.Traits;

import androidx.core.content.ContextCompat;
import ie.valdenia.money.adapter.ContactCursorAdapter;
import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.AccountActionListener;
import ie.valdenia.money.support.AmountTextWatcher;
import ie.valdenia.money.support.CurrencyFormatter;
import ie.valdenia.money.support.DialogHelper;
import ie.valdenia.money.support.EditorActionHandler;
import ie.valdenia.money.support.LeadingZeroRemover;
import ie.valdenia.money.support.LocationTracker;
import ie.valdenia.money.support.QRCodes;
import ie.valdenia.money.support.ThrottledClickListener;
import ie.valdenia.money.support.ThrottledDialogClickListener;
import ie.valdenia.money.support.TransactionErrorHandler;
import ie.valdenia.money.view.ProgressDialogHelper;
import ie.valdenia.money.view.StyledAlertDialogBuilder;
import ie.valdenia.moneysdk.AccountData;
import ie.valdenia.moneysdk.MoneySdk;
import ie.valdenia.moneysdk.Session;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.CountryCode;
import ie.valdenia.moneysdk.model.Error;
import ie.valdenia.moneysdk.model.ErrorResponse;
import ie.valdenia.moneysdk.model.Transfer;
import ie.valdenia.moneysdk.qrcode.QRCodeActivity;
import ie.valdenia.moneysdk.storage.Contact;
import mm.technomation.mmtext.MyanmarFontConverter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;

public class PeerTransferFragment extends BaseFragment implements AdapterView.OnItemClickListener
{
	/**
	 * Set in onAttach only when the host activity implements the interface; otherwise it stays
	 * null, which is why every use is null-checked.
	 */
	private AccountActionListener listener = null;

	private final AmountTextWatcher amountWatcher = new AmountTextWatcher();
	private TextInputLayout mobileWrapper = null;
	private EditText        amountInput   = null;
	private TextInputLayout amountWrapper = null;
	/**
	 * Latest parsed amount, written by the amount watcher's listener; read by updateStartButton
	 * and wrapped in a BigDecimal when verification starts.
	 */
	private double          amount        = 0;
	private Button          startButton   = null;

	private PopupMenu countryMenu;

	private EditText                   countryCodeInput     = null;
	private AutoCompleteTextView mobileInput          = null;
	private EditText                   relationInput        = null;
	private EditText                   reasonInput          = null;
	/**
	 * Holds the same CountryCode values as countriesByName, in that map's sorted key order, so a
	 * popup item id (assigned 0, 1, 2 in the same order) indexes straight into this list.
	 */
	private List<CountryCode>          countries            = new ArrayList<>();
	/**
	 * Keyed by display name, so the picker is sorted by the localized name; two codes that map to
	 * the same name keep only the later one.
	 */
	private TreeMap<String,CountryCode> countriesByName     = new TreeMap<>();

	/**
	 * Mirrors the button's enabled state so updateStartButton calls setEnabled only when the state
	 * actually flips.
	 */
	private boolean startEnabled = false;
	/**
	 * Contact picked from the suggestions or matched by typed digits; recordContactUse bumps its
	 * order only if its number still matches the recipient.
	 */
	private Contact selectedContact = null;
	/**
	 * One dialog reference reused by the country load, verification and transfer; each callback
	 * dismisses whichever dialog was shown last.
	 */
	private ProgressDialog progressDialog;
	private TextView mmSuccessText;

	/**
	 * Static, so shared by every instance of this fragment; set true in setupContacts when
	 * contacts can be read, and it gates showing the suggestion dropdown on focus.
	 */
	private static boolean hasContactsPermission;

	// Moves the contact used for this transfer up in the peer ordering
	private void recordContactUse(String recipient)
	{
		// Contact numbers keep their formatting, so spaces, hyphens, plus signs and parentheses
		// are stripped before comparing: "+95 (9) 123-456" becomes "959123456". A row id of -1 is
		// skipped, since there is no stored row to update.
		if (
				selectedContact != null
				&& selectedContact.getNumber().replaceAll("[\\s\\-\\+()]","").equals(recipient)
				&& selectedContact.getRowId() != -1
				)
		{
			// One above the current maximum puts this contact past every other contact in the peer
			// ordering that the suggestion adapter uses.
			selectedContact.setPeerOrder(selectedContact.getMaxPeerOrder()+1);
			selectedContact.update();
		}
	}

	/**
	 * Builds the confirmation dialog from verifyTransfer's results and, on confirm, performs the
	 * transfer itself; reference is passed straight through to Session.transfer.
	 */
	private void confirmTransfer(final String recipientName, final String mobile, final String reference, final String recipient, final String countryCode, final BigDecimal amount, final BigDecimal fee, final BigDecimal newBalance, final String reason, final String relation, final String verificationCode)
	{

		StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(getActivity());
		final View inflate = getActivity().getLayoutInflater().inflate(R.layout.dialog_peer_transfer_confirm, null);
		
		// A non-null verification code means the recipient was entered as a six-character code, so
		// the contact row is hidden; otherwise it shows the typed mobile text.
		if (verificationCode != null)
			inflate.findViewById(R.id.contact_layout).setVisibility(View.GONE);
		else
			inflate.findViewById(R.id.contact_layout).setVisibility(View.VISIBLE);
		
		((TextView)inflate.findViewById(R.id.transfer_confirm_recipient)).setText(recipientName);
		((TextView)inflate.findViewById(R.id.transfer_confirm_contact)).setText(mobileInput.getText());
		((TextView)inflate.findViewById(R.id.transfer_confirm_amount)).setText(CurrencyFormatter.getInstance().format(amount));
		((TextView)inflate.findViewById(R.id.transfer_confirm_fee)).setText(CurrencyFormatter.getInstance().format(fee));
		((TextView)inflate.findViewById(R.id.transfer_confirm_new_balance)).setText(CurrencyFormatter.getInstance().format(newBalance));

        MyanmarFontConverter.applyToView(getContext(), inflate.findViewById(R.id.transfer_confirm_recipient), 0, true, true);
		builder.setView(inflate);
		builder.setPositiveButton(R.string.app_transfer, new ThrottledDialogClickListener()
		{
			@Override
			public void onThrottledClick(DialogInterface dialog)
			{
				progressDialog = ProgressDialogHelper.showProgress(getActivity(), "", getString(R.string.app_loading), true);
				// Each callback works only after checking isAdded, because the fragment may be
				// detached while the request is in flight and getString or getView would then
				// fail.
				Session.getInstance().transfer(reference, recipient, countryCode, amount, reason, relation, verificationCode, new Callback<Transfer>(){
					@Override
					public void onResult(Transfer transaction)
					{
						if (isAdded())
						{
							// The three analytics calls record the finished transfer, the session
							// balance and a user trait holding the new balance reported by the
							// transfer.
							Analytics.with(getContext())
								.track("Finished Peer Transfer", new Properties()
									.putValue("category", "Transactions")
									.putValue("amount", amount)
									.putValue("recipient", recipient)
									.putValue("fee", fee)
								);
							Analytics.with(getContext())
								.track("Account Balance", new Properties()
									.putValue("category", "Transactions")
									.putValue("amount", Session.getInstance().getUserData().getBalance())
								);
							Analytics.with(getContext())
								.identify(Session.getInstance().getUserData().getFullMobile(), new Traits()
									.putValue("userAccountBalance", transaction.getNewBalance()),
									null
								);

							if (progressDialog != null)
								progressDialog.dismiss();
							// The success screen is drawn before recordContactUse, which compares
							// the still-filled mobile input against the selected contact.
							showTransferSuccess(transaction.getTransactionId(), transaction.getRecipientFormattedName(), mobile, transaction.getAmount(), transaction.getFee(), transaction.getNewBalance(), verificationCode);

							recordContactUse(mobileInput.getText().toString());
						}
					}

					@Override
					public void onError(Error errorCode, ErrorResponse response)
					{
						if (isAdded())
						{
							if (progressDialog != null)
								progressDialog.dismiss();
							
							// showTransactionError returns true when it has already shown a
							// message for this error; only errors it does not handle fall through
							// to the switch below.
							if (!TransactionErrorHandler.showTransactionError(errorCode, getContext()))
							{
								switch (errorCode)
								{
									case INSUFFICIENT_FUNDS:
										ErrorResponse.AdditionalInfo additionalInfo = response.getAdditionalInfo();
										// The denied dialog shows what the balance would become:
										// with a balance of 10000, amount 8000 and fee 2500 it
										// shows -500, computed in double before being wrapped back
										// in a BigDecimal.
										double result = Session.getInstance().getUserData().getBalance().doubleValue() - amount.doubleValue() - additionalInfo.getFee().doubleValue();
										showTransferDenied(additionalInfo.getRecipientFormattedName(), mobile, amount, additionalInfo.getFee(), new BigDecimal(result));
										break;
									case VERIFICATION_FAILED:
										// Dialogs appear only when the response lists errors; an
										// empty list ends this branch without any message.
										if (response.getErrors().size() > 0)
										{
											// One dialog is shown per UNVERIFIED entry, the email
											// one for an email attribute and the mobile one
											// otherwise, so two such entries open two dialogs.
											for (ErrorResponse.Error error : response.getErrors())
											{
												if (error.getErrorType().equals("UNVERIFIED"))
												{
													if (error.getAttributeName().equals("email"))
														showEmailFailedDialog();
													else
														showMobileFailedDialog();
												}
											}
										}
										break;
									default:
										// Any other error the handler did not show produces the
										// generic unexpected-error message through the host.
										if (listener != null)
											listener.showError(getString(R.string.app_error_unexpected));
										break;
								}
							}
						}
					}

					@Override
					public void onTimeout()
					{
						if (isAdded())
						{
							if (progressDialog != null)
								progressDialog.dismiss();
							if (listener != null)
								listener.showError(getString(R.string.app_error_connection));
						}
					}
				});
			}
		});
		// Cancel only records an analytics event; the dialog closes and the form keeps its values.
		builder.setNegativeButton(R.string.app_cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Analytics.with(getContext())
					.track("Canceled Peer Transfer", new Properties()
						.putValue("category", "Transactions")
						.putValue("amount", amount)
						.putValue("recipient", recipient)
						.putValue("fee", fee)
					);
			}
		});

		// Not cancelable, so the dialog closes only through one of its two buttons, and every
		// close is either a transfer or a recorded cancel.
		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * Swaps the form for the completion panel in the same view and fills the receipt; the
	 * recipient text is read from the country-code and mobile inputs.
	 */
	private void showTransferSuccess(final String transactionId, final String recipientName, final String mobile, final BigDecimal amount, final BigDecimal fee, final BigDecimal newBalance, String verificationCode)
	{
		getView().findViewById(R.id.transfer_controls).setVisibility(View.GONE);
		getView().findViewById(R.id.transfer_complete).setVisibility(View.VISIBLE);
		((TextView)getView().findViewById(R.id.txtSuccessAmount)).setText(CurrencyFormatter.getInstance().format(amount));
		// For language "my" the receipt is split over two views and rendered through
		// MyanmarFontConverter; otherwise one formatted string carries code, number and
		// transaction id.
		if (MoneySdk.getLanguage2().equals("my"))
		{
			mmSuccessText.setText(String.format(Locale.ENGLISH, getString(R.string.app_transaction_mm_title), this.countryCodeInput.getText().toString() + " " + this.mobileInput.getText().toString()));
			mmSuccessText.setVisibility(View.VISIBLE);
			((TextView)getView().findViewById(R.id.txtSuccessTxId)).setText(String.format(Locale.ENGLISH, getString(R.string.app_transaction_mm_title_3), transactionId));
            MyanmarFontConverter.applyToView(getContext(), getView().findViewById(R.id.txtSuccessAmount), 0, true, true);
			MyanmarFontConverter.applyToView(getContext(), getView().findViewById(R.id.txtSuccessTxId), 0, true, true);
			MyanmarFontConverter.applyToView(getContext(), mmSuccessText, 0, true, true);
		}
		else
			((TextView)getView().findViewById(R.id.txtSuccessTxId)).setText(String.format(Locale.ENGLISH, getString(R.string.app_transaction_peer), this.countryCodeInput.getText().toString(), this.mobileInput.getText().toString(), transactionId));
	}

	/**
	 * Informational dialog for insufficient funds; its button does nothing beyond closing the
	 * dialog.
	 */
	private void showTransferDenied(final String recipientName, final String mobile, final BigDecimal amount, final BigDecimal fee, final BigDecimal newBalance)
	{
		StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(getActivity());
		final View inflate = getActivity().getLayoutInflater().inflate(R.layout.dialog_peer_transfer_denied, null);
		
		((TextView)inflate.findViewById(R.id.transfer_denied_recipient)).setText(recipientName);
		((TextView)inflate.findViewById(R.id.transfer_denied_contact)).setText(mobileInput.getText());
		((TextView)inflate.findViewById(R.id.transfer_denied_amount)).setText(CurrencyFormatter.getInstance().format(amount));
		((TextView)inflate.findViewById(R.id.transfer_denied_fee)).setText(CurrencyFormatter.getInstance().format(fee));
		((TextView)inflate.findViewById(R.id.transfer_denied_new_balance)).setText(CurrencyFormatter.getInstance().format(newBalance));

		builder.setView(inflate);
		builder.setPositiveButton(R.string.app_dismiss, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		builder.show();
	}

	/**
	 * Runs when the mobile field loses focus: an empty field clears the error, and any text with a
	 * non-digit character, such as a contact name typed to search suggestions, gets flagged.
	 */
	private void validateMobile()
	{
		String input = mobileInput.getText().toString();
		if (
			input.length() > 0
			&& !input.matches("\\d+")
		)
		{
			mobileWrapper.setError("Invalid Mobile Number");
		}
		else
		{
			mobileWrapper.setError(null);
		}
	}

	private TextWatcher mobileWatcher = new TextWatcher()
	{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}

		@Override
		public void afterTextChanged(Editable s)
		{
			updateStartButton();
			// Contact lookup runs only for all-digit text; no match keeps the earlier
			// selectedContact, which recordContactUse later rechecks against the recipient.
			if (s.toString().matches("\\d+"))
			{
				Contact matchingContact = Contact.getByNumber(s.toString());
				if (matchingContact != null)
					selectedContact = matchingContact;
			}
		}
	};

	private View.OnFocusChangeListener mobileFocusListener = new View.OnFocusChangeListener()
	{
		@Override
		public void onFocusChange(View view, boolean hasFocus)
		{
			// Showing the dropdown on focus relies on the threshold of 0 set in setupContacts, so
			// suggestions appear before anything is typed.
			if (!hasFocus)
				validateMobile();
			else
				if (hasContactsPermission)
					mobileInput.showDropDown();
		}
	};

	/**
	 * The country picker opens when its field gains focus, so focus is cleared when the menu
	 * closes; otherwise tapping the field again would not change focus and the menu would not
	 * reopen.
	 */
	private PopupMenu.OnDismissListener menuDismissListener = new PopupMenu.OnDismissListener()
	{
		@Override
		public void onDismiss(PopupMenu menu)
		{
			View currentFocus = getActivity().getCurrentFocus();
			if (currentFocus != null)
				currentFocus.clearFocus();
			else
				Log.i("PeerTransfer", "No focus");
		}
	};

	private PopupMenu.OnMenuItemClickListener countryMenuListener = new PopupMenu.OnMenuItemClickListener()
	{
		@Override
		public boolean onMenuItemClick(MenuItem item)
		{
			int itemId = item.getItemId();
			// The item id is the entry's position in countriesByName, which equals its index in
			// countries because both follow the same sorted order.
			countryCodeInput.setText(countries.get(itemId).getCode());
			return true;
		}
	};

	private void setupContacts()
	{
		// Without contacts permission the field accepts numbers only and offers no suggestions;
		// with it, text input is allowed so names can be searched through the contact adapter
		// ordered by peer order.
		if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED)
		{
			mobileInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		else
		{
			hasContactsPermission = true;
			mobileInput.setInputType(InputType.TYPE_CLASS_TEXT);
			mobileInput.setThreshold(0);
			ContactCursorAdapter adapter = new ContactCursorAdapter(getActivity(), ContactCursorAdapter.ContactOrder.PEER_ORDER);
			mobileInput.setAdapter(adapter);
			mobileInput.setOnItemClickListener(this);
		}
	}

	/**
	 * Fetches the country list and builds localized names for a fixed set of ISO 3166 alpha-3
	 * codes, falling back to the raw code for any other.
	 */
	private void loadCountryCodes()
	{
		progressDialog = ProgressDialogHelper.showProgress(getActivity(), "", getString(R.string.app_loading), true);
		MoneySdk.getCountryCodes(new Callback<List<CountryCode>>()
		{
			@Override
			public void onResult(List<CountryCode> codes)
			{
				if (isAdded())
				{
					for (CountryCode code : codes)
					{
						String country;

						switch (code.getCountry())
						{
							case "IDN":
								country = getString(R.string.country_code_indonesia);
								break;
							case "CZE":
								country = getString(R.string.country_code_czech_republic);
								break;
							case "CHN":
								country = getString(R.string.country_code_china);
								break;
							case "BGD":
								country = getString(R.string.country_code_bangladesh);
								break;
							case "MMR":
								country = getString(R.string.country_code_myanmar);
								break;
							case "IRL":
								country = getString(R.string.country_code_ireland);
								break;
							case "LAO":
								country = getString(R.string.country_code_laos);
								break;
							case "MYS":
								country = getString(R.string.country_code_malaysia);
								break;
							case "MEX":
								country = getString(R.string.country_code_mexico);
								break;
							case "USA":
								country = getString(R.string.country_code_united_states);
								break;
							case "THA":
								country = getString(R.string.country_code_thailand);
								break;
							case "VNM":
								country = getString(R.string.country_code_vietnam);
								break;
							case "IND":
								country = getString(R.string.country_code_india);
								break;
							case "SGP":
								country = getString(R.string.country_code_singapore);
								break;
							default:
								country = code.getCountry();
						}

						countriesByName.put(country, code);

						// "+95" is preselected when present in the list; this runs before
						// applyQrTransfer so pending QR data can still replace it.
						if (code.getCode().equals("+95"))
							countryCodeInput.setText(code.getCode());
					}
					// Rebuilt from the map's values so it follows the sorted name order used for
					// the popup item ids.
					countries = new ArrayList<>(countriesByName.values());


					// Pending QR data is applied on success, error and timeout alike, so a scanned
					// transfer still fills the form when the country list fails to load.
					applyQrTransfer();

					if (progressDialog != null)
						progressDialog.dismiss();
				}
			}

			@Override
			public void onError(Error errorCode, ErrorResponse response)
			{
				if (isAdded())
				{
					applyQrTransfer();

					if (progressDialog != null)
						progressDialog.dismiss();
					if (listener != null)
						listener.showError(getString(R.string.app_error_unexpected));
				}
			}

			@Override
			public void onTimeout()
			{
				if (isAdded())
				{
					applyQrTransfer();

					if (progressDialog != null)
						progressDialog.dismiss();
					if (listener != null)
						listener.showError(getString(R.string.app_error_connection));
				}
			}
		});
	}

	/**
	 * Consumes a pending TRANSFER action once by resetting it to NONE first; an empty country-code
	 * value leaves the current code in place, while number and amount are always copied.
	 */
	private void applyQrTransfer()
	{
		if (QRCodes.PendingData.action == QRCodes.Action.TRANSFER)
		{
			QRCodes.PendingData.action = QRCodes.Action.NONE;

			if (QRCodes.PendingData.pendingValue1.length() > 0)
				countryCodeInput.setText(QRCodes.PendingData.pendingValue1);
			mobileInput.setText(QRCodes.PendingData.pendingValue2);
			amountInput.setText(QRCodes.PendingData.pendingValue3);
		}
	}

	/**
	 * Checks the recipient, then asks the session to verify the transfer; success opens the
	 * confirmation dialog, and typed errors become field errors or dialogs.
	 */
	private void startTransferVerification()
	{
		final AccountData accountData = Session.getInstance().getUserData();

		final String countryCode = countryCodeInput.getText().toString();
		// The number sent is taken from the input's tag, while the self-transfer checks below use
		// the visible text.
		String temp = mobileInput.getTag().toString();
		// With code "+95", a tag of "959123456789" becomes "9123456789"; the length check leaves a
		// bare "959" unchanged.
		final String mobile;
		// Myanmar numbers entered with the 95 prefix lose it
		if (countryCode.equals("+95") && temp.startsWith("959") && temp.length() > 3)
			mobile = mobileInput.getTag().toString().substring(2);
		else
			mobile = mobileInput.getTag().toString();

		// An empty input returns without any error shown; updateStartButton also keeps the button
		// disabled in that state.
		if (mobileInput.length() > 0)
		{
			// A six-character entry equal to the account's merchant id counts as sending to
			// oneself, as does country code plus number equal to the account's full mobile, e.g.
			// "+95" and "9123456789" against "+959123456789".
			if ( mobileInput.length() == 6 && mobileInput.getText().toString().equals(accountData.getMerchantId()))
			{
				mobileWrapper.setError(getString(R.string.transfer_error_self));
				return;
			}

			if (String.format("%s%s", countryCode, mobile).equals(accountData.getFullMobile()))
			{
				mobileWrapper.setError(getString(R.string.transfer_error_self));
				return;
			}
		}
		else
		{
			return;
		}

		final BigDecimal amountValue = new BigDecimal(amount);

		final String reason = reasonInput.getText().toString();
		final String relation = relationInput.getText().toString();
		// A six-character recipient is also passed as the verification code; that non-null value
		// later hides the contact row in the confirmation dialog.
		final String verificationCode = mobile.length() == 6 ? mobile : null;
		progressDialog = ProgressDialogHelper.showProgress(getActivity(), "", getString(R.string.app_loading), true);
		Session.getInstance().verifyTransfer(null, mobile, countryCodeInput.getText().toString(), amountValue, verificationCode, new Callback<Transfer.Verify>(){
			@Override
			public void onResult(Transfer.Verify verification)
			{
				if (isAdded())
				{
					Analytics.with(getContext())
						.track("Started Peer Transfer", new Properties()
							.putValue("category", "Transactions")
							.putValue("amount", amountValue)
							.putValue("recipient", mobile)
						);

					// Location is recorded only after verification succeeds, together with the
					// start event.
					LocationTracker.create(getContext()).trackNamedLoginLocation("Started Peer Transfer from Location");

					if (progressDialog != null)
						progressDialog.dismiss();
					// No reference is passed in this flow, and the same mobile serves as both the
					// displayed number and the recipient.
					confirmTransfer(verification.getRecipientFormattedName(), mobile, null, mobile, countryCode, amountValue, verification.getFee(), verification.getNewBalance(), reason, relation, verificationCode);
				}
			}

			@Override
			public void onError(Error errorCode, ErrorResponse response)
			{
				if (isAdded())
				{

					if (progressDialog != null)
						progressDialog.dismiss();
					
					if (!TransactionErrorHandler.showTransactionError(errorCode, getContext()))
					{
						switch (errorCode)
						{
							case INSUFFICIENT_FUNDS:
								ErrorResponse.AdditionalInfo additionalInfo = response.getAdditionalInfo();
								double result = Session.getInstance().getUserData().getBalance().doubleValue() - amountValue.doubleValue() - additionalInfo.getFee().doubleValue();
								showTransferDenied(additionalInfo.getRecipientFormattedName(), mobile, amountValue, additionalInfo.getFee(), new BigDecimal(result));
								break;
							// DATA_NOT_FOUND and INVALID_ENTITY_TYPE share one branch that marks
							// the mobile field and records the entered number, only when a number
							// was actually sent.
							case DATA_NOT_FOUND:
							case INVALID_ENTITY_TYPE:
								if (mobile != null && mobile.length() > 0)
								{
									Analytics.with(getContext())
										.track("Entered Invalid Number for Peer Transfer", new Properties()
											.putValue("category", "Form error")
											.putValue("amount", amountValue)
											.putValue("recipient", mobile)
										);
									mobileWrapper.setError(getString(R.string.transfer_error_mobile));
								}
								break;
							case VERIFICATION_FAILED:
								DialogHelper.showError(getContext(), getString(R.string.transfer_peer_verification_failed_title), getString(R.string.transfer_peer_verification_failed));
								break;
							default:
								if (listener != null)
									listener.showError(getString(R.string.app_error_unexpected));
								break;
						}
					}
				}
			}

			@Override
			public void onTimeout()
			{
				if (isAdded())
				{
					if (progressDialog != null)
						progressDialog.dismiss();
					if (listener != null)
						listener.showError(getString(R.string.app_error_connection));
				}
			}
		});

	}

	/**
	 * Static layout with only a dismiss button, shown for an UNVERIFIED error on any attribute
	 * other than email.
	 */
	private void showMobileFailedDialog()
	{
		StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(getActivity());
		View inflate = getActivity().getLayoutInflater().inflate(R.layout.dialog_peer_transfer_failed_mobile, null);

		builder.setView(inflate);
		builder.setPositiveButton(R.string.app_dismiss, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		builder.show();
	}

	/**
	 * Counterpart of the mobile dialog, shown for an UNVERIFIED email attribute.
	 */
	private void showEmailFailedDialog()
	{
		StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(getActivity());
		View inflate = getActivity().getLayoutInflater().inflate(R.layout.dialog_peer_transfer_failed_email, null);

		builder.setView(inflate);
		builder.setPositiveButton(R.string.app_dismiss, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		builder.show();
	}

	private void updateStartButton()
	{
		// Enables only for a positive amount and an all-digit number; "12a4" or an empty field
		// keeps the button disabled.
		boolean canStart = amount > 0 && mobileInput.length() > 0 && mobileInput.getText().toString().matches("\\d+");
		if (canStart && !startEnabled)
		{
			startButton.setEnabled(true);
			startEnabled = true;
		}
		else if (!canStart && startEnabled)
		{
			startButton.setEnabled(false);
			startEnabled = false;
		}
	}

	/**
	 * Domestic mode hides view18, gives the peer group full width with weight 4 and forces "+95";
	 * the other mode shows view18 and shares the row using width 0 and weight 3.
	 */
	public void setDomesticMode(boolean domestic)
	{
		if (domestic)
		{
			getView().findViewById(R.id.view18).setVisibility(View.GONE);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 4);
			getView().findViewById(R.id.transfer_peer_group).setLayoutParams(params);
			countryCodeInput.setText("+95");
		}
		else
		{
			getView().findViewById(R.id.view18).setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 3);
			getView().findViewById(R.id.transfer_peer_group).setLayoutParams(params);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 0 matches the QR scan started from onCreateView; a cancelled scan is
		// ignored.
		if (requestCode == 0 && resultCode == Activity.RESULT_OK)
		{
			String qrData = data.getStringExtra("qrResult");
			Matcher peerMatcher = QRCodes.CODE_PATTERN.matcher(qrData);
			Matcher merchantMatcher = QRCodes.MERCHANT_PATTERN.matcher(qrData);
			// The peer pattern is tried first and fills both the country code (group 1) and the
			// number (group 2); the merchant pattern fills only the number and keeps the current
			// code.
			if (peerMatcher.matches())
			{
				countryCodeInput.setText(peerMatcher.group(1));
				mobileInput.setText(peerMatcher.group(2));
			}
			else if (merchantMatcher.matches())
			{
				mobileInput.setText(merchantMatcher.group(1));
			}
		}
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		if (context instanceof AccountActionListener)
			listener = (AccountActionListener) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Pan mode keeps the focused field visible above the keyboard without resizing the layout.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		View fragmentView = inflater.inflate(R.layout.fragment_peer_transfer, container, false);
		final AccountData accountData = Session.getInstance().getUserData();

		((TextView)fragmentView.findViewById(R.id.transfer_username)).setText(accountData.getFullName());
		MyanmarFontConverter.applyToView(getContext(), fragmentView.findViewById(R.id.transfer_username), 0, true, true);
		countryCodeInput = (EditText) fragmentView.findViewById(R.id.transfer_peer_country_code);
		mmSuccessText = (TextView) fragmentView.findViewById(R.id.txtSuccessToMm);
		// TYPE_NULL stops the keyboard from opening, so the code can change only through the popup
		// built on focus.
		countryCodeInput.setInputType(InputType.TYPE_NULL);
		countryCodeInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					countryMenu = new PopupMenu(getActivity(), v);
					countryMenu.setOnDismissListener(menuDismissListener);
					countryMenu.setOnMenuItemClickListener(countryMenuListener);

					int i = 0;
					Menu menu = countryMenu.getMenu();
					// Ids count up from 0 in the map's sorted order, matching the countries list
					// that countryMenuListener indexes.
					for (Map.Entry<String, CountryCode> entry : countriesByName.entrySet())
						menu.add(0, i++, 0, String.format("%s (%s)", entry.getKey(), entry.getValue().getCode()));

					countryMenu.show();
				}
				else
				{
					if (countryMenu != null)
						countryMenu.dismiss();
				}
			}
		});

		mobileInput = (AutoCompleteTextView)fragmentView.findViewById(R.id.transfer_peer_mobile_input);
		new LeadingZeroRemover().attachTo(mobileInput);
		mobileInput.addTextChangedListener(mobileWatcher);
		mobileInput.setOnFocusChangeListener(mobileFocusListener);
		mobileWrapper = (TextInputLayout)fragmentView.findViewById(R.id.transfer_peer_mobile_wrapper);
		amountInput = (EditText)fragmentView.findViewById(R.id.transfer_amount_input);
		relationInput = (EditText)fragmentView.findViewById(R.id.transfer_relation_input);
		reasonInput = (EditText)fragmentView.findViewById(R.id.transfer_reason_input);
		reasonInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
		reasonInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		reasonInput.setLines(5);

		new EditorActionHandler(getContext()).bindEditText(reasonInput);

		// Each parsed amount updates the field and re-evaluates the start button.
		amountWatcher.attach(amountInput);
		amountWatcher.setListener(new AmountTextWatcher.OnAmountChangedListener()
		{
			@Override
			public void onAmountChanged(double value)
			{
				amount = value;
				updateStartButton();
			}
		});
		amountWrapper = (TextInputLayout)fragmentView.findViewById(R.id.transfer_amount_wrapper);
		startButton = (Button) fragmentView.findViewById(R.id.transfer_start_transfer);
		
		startButton.findViewById(R.id.transfer_start_transfer).setOnClickListener(new ThrottledClickListener()
		{
			@Override
			public void onThrottledClick(View v)
			{
				if (listener != null)
					listener.onActionStarted();
				// Errors from a previous attempt are cleared before a new verification starts, so
				// only fresh ones show.
				mobileWrapper.setError(null);
				amountWrapper.setError(null);
				startTransferVerification();
			}
		});

		fragmentView.findViewById(R.id.btnBackToMenu).setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				getActivity().onBackPressed();
			}
		});
		
		// Without a camera the QR button is hidden; with one, the scan result comes back to
		// onActivityResult under request code 0.
		if (getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
		{
			fragmentView.findViewById(R.id.button_qr_code).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					startActivityForResult(new Intent(getContext(), QRCodeActivity.class), 0);
				}
			});
		}
		else
			fragmentView.findViewById(R.id.button_qr_code).setVisibility(View.GONE);

		// Contacts are set up after mobileInput is assigned, and loadCountryCodes comes last
		// because its callbacks write into the inputs found above.
		setupContacts();
		
		setHasOptionsMenu(true);

		loadCountryCodes();

		Analytics.with(getContext()).screen("Action", "Peer Transfer Screen", new Properties()
				.putValue("Language", MoneySdk.getLanguage2())
        );

		return fragmentView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Strips the same formatting characters as recordContactUse so the field holds digits only
		// and passes the start-button check; focus then moves on to the amount.
		Contact contact = (Contact) parent.getItemAtPosition(position);
		mobileInput.setText(contact.getNumber().replaceAll("[\\s\\-\\+()]",""));

		mobileInput.clearFocus();
		 amountInput.requestFocus();

		// Entries with row id -1 fill the field but are not kept as the selection.
		if (contact.getRowId() != -1)
			selectedContact = contact;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				getActivity().onBackPressed();
				return true;
		}
		return false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Unlike applyQrTransfer, PEER_DETAIL data copies the country code even when empty, and
		// the action is cleared only after the fields are filled.
		if (QRCodes.PendingData.action == QRCodes.Action.PEER_DETAIL)
		{

			countryCodeInput.setText(QRCodes.PendingData.pendingValue1);
			mobileInput.setText(QRCodes.PendingData.pendingValue2);
			amountInput.setText(QRCodes.PendingData.pendingValue3);

			QRCodes.PendingData.action = QRCodes.Action.NONE;
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Any language other than "en" selects domestic mode; because this runs on every start,
		// domestic mode resets the country code to "+95" each time the screen returns.
		boolean isDomestic = !MoneySdk.getLanguage2().equals("en");
        setDomesticMode(isDomestic);
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}
}
