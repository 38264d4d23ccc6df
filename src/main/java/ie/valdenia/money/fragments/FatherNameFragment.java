/*
 * Asks for the father's name in a single field and stores it in the profile held by the hosting
 * ProfileHost activity. A text watcher re-evaluates the next button after every edit. Clicking
 * next writes the name and then notifies the host through onFatherNameEntered.
 */
package ie.valdenia.money.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.ProfileHost;

public class FatherNameFragment extends BaseFragment {

    private Button nextButton;
    private EditText fatherNameInput;
    /**
     * Assigned in onAttach only for ProfileHost contexts; the click handler dereferences it
     * without a check.
     */
    private ProfileHost host;

    public FatherNameFragment() {
    }

    public static FatherNameFragment newInstance() {
        FatherNameFragment fragment = new FatherNameFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof ProfileHost) {
            this.host = (ProfileHost) context;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Pan mode shifts the window so the field stays above the soft keyboard.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        final View parent = inflater.inflate(R.layout.fragment_profile_father_name, container, false);

        fatherNameInput = (EditText) parent.findViewById(R.id.txt_father_name);
        fatherNameInput.addTextChangedListener(textWatcher);

        this.nextButton = (Button) parent.findViewById(R.id.btn_next);
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Saved before the host callback so the next step already sees the name.
                host.getProfile().setFatherName(fatherNameInput.getText().toString());

                host.onFatherNameEntered();
            }
        });

        // Sets the starting state: with a fresh, empty field the button is disabled.
        refreshNextButton();

        return parent;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            refreshNextButton();
        }
    };

    private void refreshNextButton() {

        // Any non-empty text enables the button, including a single space; clearing the field
        // disables it again.
        if(fatherNameInput.getText().length() > 0) {
            this.nextButton.setEnabled(true);
        } else {
            this.nextButton.setEnabled(false);
        }
    }
}
