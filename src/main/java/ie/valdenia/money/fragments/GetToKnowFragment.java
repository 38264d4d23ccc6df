/*
 * Shows an introduction screen with the current session's username and a button that tells the
 * hosting ProfileHost activity the introduction is finished. It keeps no input state of its own,
 * and its only outward call is host.onIntroductionDone.
 */
package ie.valdenia.money.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.ProfileHost;
import ie.valdenia.moneysdk.Session;
import mm.technomation.mmtext.MyanmarFontConverter;

public class GetToKnowFragment extends BaseFragment {

    /**
     * Captured in onAttach only when the activity implements ProfileHost; the button handler uses
     * it without a null check.
     */
    private ProfileHost host;

    public GetToKnowFragment() {
    }

    public static GetToKnowFragment newInstance() {
        GetToKnowFragment fragment = new GetToKnowFragment();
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

        final View parent = inflater.inflate(R.layout.fragment_profile_get_to_know, container, false);

        TextView usernameTxt = (TextView) parent.findViewById(R.id.txt_username);
        // Requires an account on the current session, because getUserData() is used with no null
        // check.
        usernameTxt.setText(Session.getInstance().getUserData().getUsername());

        // Runs after setText, so it acts on the view with the username already in place.
        MyanmarFontConverter.applyToView(getContext(), usernameTxt, 0, true, true);


        parent.findViewById(R.id.btn_lets_go).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The host decides what follows; this fragment does nothing else on the click.
                host.onIntroductionDone();
            }
        });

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


}
