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
 * Onboarding page: cash in and out at agents.
 */
public class ElevatorPitchOneAFragment extends BaseFragment {

    /**
     * With no arguments or callbacks, an instance re-created by the system is the same as a new
     * one.
     */
    public static ElevatorPitchOneAFragment newInstance() {
        return new ElevatorPitchOneAFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_elevator_pitch_1a, container, false);
    }
}
