/*
 * Shows a thank-you screen with a "find agent" text, which is underlined once the view exists.
 * Tapping that text restarts HomeActivity in a new task with an extra asking it to open its bottom
 * sheet.
 */
package ie.valdenia.money.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import ie.valdenia.money.HomeActivity;
import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.ProfileHost;

/**
 * A simple {@link Fragment} subclass.
 */
public class ProfileThankYouFragment extends BaseFragment {

    /**
     * Set only when the attached context implements ProfileHost; otherwise it stays null.
     */
    private ProfileHost host;

    public static ProfileThankYouFragment newInstance() {
        return new ProfileThankYouFragment();
    }

    public ProfileThankYouFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ProfileHost) {
            host = (ProfileHost)context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Activity activity = getActivity();
        Window window = activity.getWindow();
        // Sets the soft input mode on the activity's window, so it applies to the whole activity
        // and remains after this fragment leaves.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        View view = inflater.inflate(R.layout.fragment_profile_thank_you, container, false);

        View findAgent = view.findViewById(R.id.txt_find_agent);
        findAgent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), HomeActivity.class);
                // CLEAR_TASK with NEW_TASK finishes the current task's activities, so the home
                // screen starts with nothing behind it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                // HomeActivity receives openBottomSheet=true on this new intent.
                intent.putExtra("openBottomSheet", true);
                startActivity(intent);
            }
        });

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The underline is applied in code. The current text is copied into a SpannableString with
        // one UnderlineSpan over its full length, which drops any styling the text already had.
        TextView findAgent = (TextView) view.findViewById(R.id.txt_find_agent);
        SpannableString content = new SpannableString(findAgent.getText().toString());
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        findAgent.setText(content);
    }
}
