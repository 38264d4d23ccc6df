/*
 * A static onboarding page with no buttons, arguments or state; the view comes straight from its
 * layout.
 */
package ie.valdenia.money.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ie.valdenia.money.consumer.R;

/**
 * Onboarding page: paying bills.
 */
public class ElevatorPitchThreeFragment extends BaseFragment {

    /**
     * Nothing is passed in, so a system re-creation loses nothing.
     */
    public static ElevatorPitchThreeFragment newInstance() {
        return new ElevatorPitchThreeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_elevator_pitch_3, container, false);
    }
}
