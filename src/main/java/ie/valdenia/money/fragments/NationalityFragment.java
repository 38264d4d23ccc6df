/*
 * Lets the user choose a nationality in the profile flow. Each of the two buttons writes a fixed
 * value, "BURMESE" or "OTHER", to the host's profile and then calls the matching ProfileHost
 * callback, which decides the next step. The host is kept from onAttach only when the activity
 * implements ProfileHost.
 */
package ie.valdenia.money.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.ProfileHost;

public class NationalityFragment extends BaseFragment {

    private ProfileHost profileHost;

    public static NationalityFragment newInstance() {
        return new NationalityFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof ProfileHost) {
            profileHost = (ProfileHost) context;
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Sets the soft input mode on the activity's window, not on this fragment, so the pan mode
        // stays after this screen is left.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        View v = inflater.inflate(R.layout.fragment_profile_choose_nationality, container, false);

        v.findViewById(R.id.btn_myanmar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The profile is updated before the host callback, so the host sees the chosen
                // nationality.
                profileHost.getProfile().setNationality("BURMESE");

                profileHost.onMyanmarNationalitySelected();
            }
        });

        v.findViewById(R.id.btn_other).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                profileHost.getProfile().setNationality("OTHER");

                profileHost.onOtherNationalitySelected();
            }
        });

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
