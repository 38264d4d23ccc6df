/*
 * First sign-up step: collects the user's name and keeps the next button enabled only while the
 * field holds text. Pressing next starts a new account on the hosting RegistrationView, stores the
 * name there, and then reports that the name was entered. The parallax background's sensor is
 * registered only between onResume and onPause.
 */
package ie.valdenia.money.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.nvanbenschoten.motion.ParallaxImageView;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.AppUtils;
import ie.valdenia.money.support.RegistrationView;
import ie.valdenia.moneysdk.MoneySdk;

public class NameEntryFragment extends BaseFragment {

    private RegistrationView navigator = null;
    private ParallaxImageView background;
    private Button nextButton;
    private EditText nameInput;

    public static NameEntryFragment newInstance() {
        NameEntryFragment fragment = new NameEntryFragment();
        return fragment;
    }


    /**
     * Any non-empty text counts and nothing is trimmed, so a single space (length 1) enables the
     * button.
     */
    private void updateNextButton() {
        nextButton.setEnabled(nameInput.getText().length() > 0);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof RegistrationView) {
            navigator = (RegistrationView) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_sign_up_get_to_know, container, false);

        nextButton = (Button) v.findViewById(R.id.btnNext);
        nameInput = (EditText) v.findViewById(R.id.txtFullName);

        // Only afterTextChanged is used; it re-checks the button after every edit.
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateNextButton();
            }
        });

        // startNewAccount runs before setName and onNameEntered. The name is passed exactly as
        // typed.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.with(getContext()).track("SignUp01 Entered Name", new Properties().putValue("category", "Sign Up"));
                navigator.startNewAccount();
                navigator.setName(nameInput.getText().toString());
                navigator.onNameEntered();
            }
        });

        // Sets the starting state once, because the watcher reacts only to later changes; an empty
        // field starts with the button disabled.
        updateNextButton();

        background = (ParallaxImageView) v.findViewById(R.id.background);
        background.setParallaxIntensity(1.1f);

        Analytics.with(getContext()).screen("Admin", "Sign Up Funnel 01 – Name",
                new Properties()
                        .putValue("Language", MoneySdk.getLanguage2())
                        .putValue("UserType", AppUtils.isFirstLaunch(getContext()) ? "NewUser" : "ReturningUser"
                        ));

        // This event is sent each time the view is created, so coming back to this screen sends it
        // again.
        Analytics.with(getContext()).track("SignUp00 Started process", new Properties().putValue("category", "Sign Up"));

        return v;
    }

    /**
     * Unregisters the sensor that onResume registers.
     */
    @Override
    public void onPause() {
        super.onPause();

        background.unregisterSensorManager();
    }

    @Override
    public void onResume() {
        super.onResume();

        background.registerSensorManager();
    }
}
