/*
 * Collects a street address, city and township in three text fields and writes them into the
 * profile object that the hosting activity supplies. One shared text watcher re-runs
 * refreshNextButton after each edit, so the next button is enabled only while all three fields
 * hold text. Clicking next copies the fields into the profile and then calls
 * host.onAddressEntered, which leaves navigation to the activity. The host is captured in
 * onAttach, before onCreateView runs, and must be a ProfileHost for the click handler to work.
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

public class AddressFragment extends BaseFragment {

    /**
     * Set only when the attaching context implements ProfileHost; otherwise it stays null.
     */
    private ProfileHost host;
    private Button nextButton;
    private EditText cityInput;
    private EditText addressInput;
    private EditText townshipInput;

    public AddressFragment() {
    }

    public static AddressFragment newInstance() {
        AddressFragment fragment = new AddressFragment();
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

        // Pan mode shifts the window instead of resizing it, so the focused field stays visible
        // when the keyboard opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        final View parent = inflater.inflate(R.layout.fragment_profile_live, container, false);

        this.addressInput = (EditText) parent.findViewById(R.id.txt_address);
        this.cityInput = (EditText) parent.findViewById(R.id.txt_city);
        this.townshipInput = (EditText) parent.findViewById(R.id.txt_township);

        this.addressInput.addTextChangedListener(textWatcher);
        this.cityInput.addTextChangedListener(textWatcher);
        this.townshipInput.addTextChangedListener(textWatcher);

        this.nextButton = (Button) parent.findViewById(R.id.btn_next);
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                host.getProfile().setAddress(addressInput.getText().toString());
                host.getProfile().setCity(cityInput.getText().toString());
                // The township field's text is stored through setPostalCode.
                host.getProfile().setPostalCode(townshipInput.getText().toString());

                // Called only after all three setters, so the host sees the complete address when
                // it moves on.
                host.onAddressEntered();
            }
        });
        // Sets the starting state: with three fresh, empty fields the button begins disabled.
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


        // Only emptiness is checked, so whitespace counts as text: " ", "a", "b" enables the
        // button, while any empty field, such as city "", disables it.
        if(addressInput.getText().length() > 0 && cityInput.getText().length() > 0 && townshipInput.getText().length() > 0) {
            nextButton.setEnabled(true);
        } else {
            nextButton.setEnabled(false);
        }
    }

}
