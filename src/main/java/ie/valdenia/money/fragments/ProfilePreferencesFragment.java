/*
 * Lets the user pick the app language from a drop-down popup attached to a read-only field, then
 * saves it to the account. onCreateView reads the session's account data to preselect English or
 * Zawgyi. It then wires the field's focus listener to build the popup, whose three options call
 * selectLanguage; that method updates the field, the selectedLanguage index and the save button.
 * Tapping save shows a progress dialog, maps the index to a language code, logs an analytics event
 * and submits an account update. The update's callback either restarts HomeActivity in a fresh
 * task or reports the failure through the host, which is set in onAttach only when the context
 * implements ScreenCallbacks and so is null-checked at each use.
 */
package ie.valdenia.money.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import ie.valdenia.money.HomeActivity;
import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.ScreenCallbacks;
import ie.valdenia.money.view.ProgressDialogHelper;
import ie.valdenia.moneysdk.AccountData;
import ie.valdenia.moneysdk.MoneySdk;
import ie.valdenia.moneysdk.Session;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.Error;
import ie.valdenia.moneysdk.model.ErrorResponse;
import mm.technomation.mmtext.MyanmarFontConverter;

public class ProfilePreferencesFragment extends BaseFragment {
    
    /**
     * Created by the save click and dismissed by whichever saveCallback branch runs; it stays null
     * until the first save, which is why each branch checks it.
     */
    private ProgressDialog progressDialog;
    /**
     * Account snapshot taken from the session in onCreateView; its language decides the initial
     * selection, and it creates the update that is submitted on save.
     */
    private AccountData settings = null;
    /**
     * Stays null when the attached context does not implement ScreenCallbacks.
     */
    private ScreenCallbacks host = null;
    private EditText languageField = null;
    private Button saveButton = null;

    /**
     * Lets enableSaveButton call setEnabled only on the first change; nothing in this class sets
     * it back to false.
     */
    private boolean saveEnabled = false;
    /**
     * Becomes true on the first pick that differs from the current selection and is never cleared
     * here.
     */
    private boolean languageChanged = false;
    // 0 = Burmese (Unicode), 1 = Burmese (Zawgyi), 2 = English
    private int selectedLanguage = -1;

    /**
     * Replaced by a new popup each time the field gains focus; it is kept so that a choice or a
     * loss of focus can dismiss the popup that is showing.
     */
    private PopupWindow languagePopup = null;

    public ProfilePreferencesFragment() {
        // Required empty public constructor
    }

    /**
     * Applies a popup choice, using the same 0/1/2 scheme as selectedLanguage. Picking the option
     * that is already selected changes no state but still closes the popup. For example, with
     * English selected (2), which=1 shows the Zawgyi label, sets selectedLanguage to 1, marks the
     * language as changed and enables save.
     */
    private void selectLanguage(int which) {
        switch (which) {
            case 1:
                if (selectedLanguage != 1) {
                    languageField.setText(R.string.language_burmese_zwagyi);
                    MyanmarFontConverter.applyToView(getActivity(), languageField, 0, true, true);
                    selectedLanguage = 1;
                    languageChanged = true;
                    enableSaveButton();
                }
                break;
            case 2:
                if (selectedLanguage != 2) {
                    languageField.setText(R.string.language_english);
                    selectedLanguage = 2;
                    languageChanged = true;
                    enableSaveButton();
                }
                break;
            case 0:
                if (selectedLanguage != 0) {
                    languageField.setText(R.string.language_burmese_unicode);
                    MyanmarFontConverter.applyToView(getActivity(), languageField, 1, true, true);

                    selectedLanguage = 0;
                    languageChanged = true;
                    enableSaveButton();
                }
                break;
        }
        // Runs after the switch for every value of which, including a repeated choice.
        MyanmarFontConverter.applyToView(getActivity(), languageField, 0, true, true);
        // Null until the field first gains focus, so an earlier call only updates state.
        if (languagePopup != null) {
            languagePopup.dismiss();
        }
    }

    private void enableSaveButton() {
        if (!saveEnabled) {
            saveButton.setEnabled(true);
            saveEnabled = true;
        }
    }

    /**
     * Once true it stays true, even if the user later picks the original language again: English,
     * then Zawgyi, then English still reports a change.
     */
    public boolean isLanguageChanged() {
        return languageChanged;
    }

    /**
     * Result handler for the account update submitted on save; each outcome first closes the
     * progress dialog if one is showing.
     */
    private Callback<Void> saveCallback = new Callback<Void>() {
        @Override
        public void onResult(Void aVoid) {
            onSuccess(aVoid);
        }

        @Override
        public void onError(Error error, ErrorResponse errorResponse) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // A session timeout signs the user out instead of showing a message. Other errors show
            // a generic message, but only while the fragment is still added, because getString
            // needs an attached context.
            switch (error) {
                case SESSION_TIMEOUT:
                    if (host != null) {
                        host.onSignOut(null);
                    }
                    break;
                default:
                    if (host != null && isAdded()) {
                        host.showError(getString(R.string.app_error_unexpected));
                    }
                    break;
            }
        }

        @Override
        public void onTimeout() {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (host != null && isAdded()) {
                host.showError(getString(R.string.app_error_connection));
            }
        }

        // Reached from onResult. CLEAR_TASK together with NEW_TASK replaces the whole task, this
        // screen included, with a new HomeActivity.
        public void onSuccess(Void result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            Intent intent = new Intent(getActivity(), HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    };

    /**
     * Clears whatever view holds focus when the popup closes. The popup opens only on a focus
     * gain, so the field must lose focus for a later tap to open it again.
     */
    PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            View focus = getActivity().getCurrentFocus();
            if (focus != null) {
                focus.clearFocus();
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ScreenCallbacks) {
            host = (ScreenCallbacks)context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_profile_preferences, container, false);

        // Assumes the session already holds user data; its language string is switched on
        // directly, and a null string would throw.
        settings = Session.getInstance().getUserData();

        languageField = (EditText) view.findViewById(R.id.profile_preferences_language);

        // Only "my" maps to Zawgyi (1), and any other code shows English (2); Unicode (0) is never
        // preselected.
        switch (settings.getLanguage()) {
            case "my":
                languageField.setText(R.string.language_burmese_zwagyi);
                selectedLanguage = 1;
                break;
            default:
                languageField.setText(R.string.language_english);
                selectedLanguage = 2;
                break;
        }

        // TYPE_NULL keeps the soft keyboard from opening, so the field acts only as the trigger
        // for the popup.
        languageField.setInputType(InputType.TYPE_NULL);
        languageField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, boolean hasFocus) {
                if (hasFocus) {

                    // The popup view is inflated again on each focus gain, so its listeners are
                    // attached anew every time.
                    final View popupView = getActivity().getLayoutInflater().inflate(R.layout.popup_window_languages, null, false);

                    View.OnClickListener listener;
                    View button;

                    // Each option updates the selection first, then relabels the save button with
                    // text for the chosen language.
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            selectLanguage(0);
                            saveButton.setText(R.string.profile_preferences_unicode);
                            MyanmarFontConverter.applyToView(getActivity(), saveButton, 0, true, true);
                        }
                    };

                    button = popupView.findViewById(R.id.language_burmese_unicode);
                    button.setOnClickListener(listener);
                    MyanmarFontConverter.applyToView(getActivity(), button, 1, true, true);

                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            selectLanguage(1);
                            saveButton.setText(R.string.profile_preferences_zawgyi);
                            MyanmarFontConverter.applyToView(getActivity(), saveButton, 0, true, true);
                        }
                    };

                    button = popupView.findViewById(R.id.language_burmese_zawgyi);
                    button.setOnClickListener(listener);
                    MyanmarFontConverter.applyToView(getActivity(), button, 0, true, true);

                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            selectLanguage(2);
                            saveButton.setText(R.string.profile_preferences_english);
                        }
                    };

                    button = popupView.findViewById(R.id.language_english);
                    button.setOnClickListener(listener);

                    // The width matches the field so the list lines up under it. Being focusable,
                    // along with the transparent background and outside-touch setting, lets a tap
                    // elsewhere dismiss the popup and fire dismissListener.
                    languagePopup = new PopupWindow(popupView, v.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
                    languagePopup.setBackgroundDrawable(
                            new ColorDrawable(getActivity().getResources().getColor(android.R.color.transparent)));
                    languagePopup.setOutsideTouchable(true);
                    languagePopup.setOnDismissListener(dismissListener);
                    languagePopup.showAsDropDown(v);
                } else {
                    if (languagePopup != null) {
                        languagePopup.dismiss();
                    }
                }
            }
        });

        MyanmarFontConverter.applyToView(getActivity(), languageField, 0, true, true);

        // The popup listeners read saveButton only on a later click, by which time this assignment
        // has run.
        saveButton = (Button) view.findViewById(R.id.profile_button_preferences);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (host != null) {
                    host.showLoading();
                }
                // Kept in the field so that each saveCallback branch can dismiss it.
                progressDialog = ProgressDialogHelper.showProgress(
                        getActivity(), "",
                        getString(R.string.app_loading),
                        true);
                AccountData.AccountUpdate update = settings.newAccountUpdate();
                // Both Burmese choices (0 and 1) save "my" and log the same event, so only the
                // on-screen label tells them apart. Any other index, including the initial -1,
                // saves "en".
                switch (selectedLanguage) {
                    case 1:
                        update.setLanguage("my");
                        Analytics.with(getContext())
                                .track("Changed Language", new Properties()
                                        .putValue("category", "Form")
                                        .putValue("Language", "my")
                                );
                        break;
                    case 0:
                        update.setLanguage("my");
                        Analytics.with(getContext())
                                .track("Changed Language", new Properties()
                                        .putValue("category", "Form")
                                        .putValue("Language", "my")
                                );
                        break;
                    default:
                        update.setLanguage("en");
                        Analytics.with(getContext())
                                .track("Changed Language", new Properties()
                                        .putValue("category", "Form")
                                        .putValue("Language", "en")
                                );
                        break;
                }
                // The outcome arrives asynchronously through saveCallback.
                update.submit(saveCallback);
            }
        });

        // Needed for onOptionsItemSelected to receive the home item.
        setHasOptionsMenu(true);

        if (host != null) {
            host.selectTab(R.string.profile_preferences);
        }

        // The screen-view event is recorded only in the consumer app context.
        if (Session.getInstance().getAppContext() == Session.AppContext.CONSUMER) {
            Properties analyticsProperties = new Properties().putValue("Language", MoneySdk.getLanguage2());
            Analytics.with(getContext())
                    .screen("Admin",
                            "Preferences Screen", analyticsProperties);
        }

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home acts like back; other items return false so they can be handled elsewhere.
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            default:
                return false;
        }
    }
}
