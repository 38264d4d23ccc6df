/*
 * Passes the first onboarding page's two button taps to the EventCallbacks given in newInstance.
 */
package ie.valdenia.money.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.EventCallbacks;
import ie.valdenia.money.support.ThrottledClickListener;

/**
 * First onboarding page. "I already have an account" reports onFirstEvent, "Skip" reports
 * onThirdEvent. Like LocationServiceFragment, the callback is kept in a field, so an instance
 * re-created by the system has it null and the taps do nothing.
 */
public class ElevatorPitchFragment extends BaseFragment {

    private EventCallbacks callbacks;

    public static ElevatorPitchFragment newInstance(EventCallbacks callbacks) {
        ElevatorPitchFragment fragment = new ElevatorPitchFragment();
        fragment.callbacks = callbacks;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's container adds the returned view itself.
        View view = inflater.inflate(R.layout.fragment_elevator_pitch_1, container, false);

        view.findViewById(R.id.btnSignIn).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // In LaunchActivity, onFirstEvent opens the start screen and leaves the pager
                // behind it.
                if (callbacks != null)
                    callbacks.onFirstEvent();
            }
        });

        view.findViewById(R.id.btnSkip).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // In LaunchActivity, onThirdEvent moves the pager to its last page.
                if (callbacks != null)
                    callbacks.onThirdEvent();
            }
        });

        return view;
    }
}
