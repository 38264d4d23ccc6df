/*
 * Shows a final thank-you screen in the sign-up flow; its one button calls onAccountCreated(null)
 * on the host activity, but only if that activity implements NewAccountCallback.
 */
package ie.valdenia.money.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.NewAccountCallback;

public class JoinThankFragment extends BaseFragment {


    /**
     * Null when the host does not implement NewAccountCallback, in which case the button does
     * nothing.
     */
    private NewAccountCallback listener = null;

    private void finishJoin() {
        if (listener != null) {
            listener.onAccountCreated(null);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof NewAccountCallback) {
            listener = (NewAccountCallback) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_join_thank, container, false);
        rootView.findViewById(R.id.join_button_thank).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishJoin();
            }
        });

        return rootView;
    }

}
