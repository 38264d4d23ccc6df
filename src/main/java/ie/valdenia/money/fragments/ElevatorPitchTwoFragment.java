/*
 * A static onboarding page with no buttons, arguments or state, inflated from its own layout.
 */
package ie.valdenia.money.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ie.valdenia.money.consumer.R;

/**
 * Onboarding page: sending money and airtime top-up.
 */
public class ElevatorPitchTwoFragment extends BaseFragment {

    /**
     * Takes no arguments or callbacks, so an instance re-created by the system matches a new one.
     */
    public static ElevatorPitchTwoFragment newInstance() {
        return new ElevatorPitchTwoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_elevator_pitch_2, container, false);
    }
}
