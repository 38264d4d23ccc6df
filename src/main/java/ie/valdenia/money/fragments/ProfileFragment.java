/*
 * Shows the profile menu with entries for personal info, preferences, password change and the
 * merchant screen, each forwarding its click to the optional ScreenCallbacks host. The merchant
 * entry's label changes when the session's user already has a merchant ID. Each time the screen
 * resumes, a warning icon beside personal info is hidden and then shown again only if
 * Session.checkIncompleteProfile reports PERSONAL_INFO as incomplete. The icon field is assigned
 * in onCreateView, before onViewCreated sets its glyph and before onResume uses it.
 */
package ie.valdenia.money.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.joanzapata.iconify.widget.IconTextView;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.ScreenCallbacks;
import ie.valdenia.moneysdk.MoneySdk;
import ie.valdenia.moneysdk.Session;
import ie.valdenia.moneysdk.model.IncompleteProfile;

public class ProfileFragment extends BaseFragment {


    private ScreenCallbacks host = null;
    /**
     * Shared by onCreateView, onViewCreated and onResume; the incomplete-profile callback also
     * changes its visibility.
     */
    private IconTextView personalInfoIcon;

    public ProfileFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof ScreenCallbacks) {
            this.host = (ScreenCallbacks) context;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View parent = inflater.inflate(R.layout.fragment_profile, container, false);

        parent.findViewById(R.id.profile_personal_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every click handler skips the action when the activity does not implement
                // ScreenCallbacks.
                if (host != null) {
                    host.showPersonalInfo();
                }
            }
        });

        parent.findViewById(R.id.profile_preferences).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (host != null) {
                    host.showPreferences();
                }
            }
        });

        parent.findViewById(R.id.profile_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (host != null) {
                    host.showChangePassword();
                }
            }
        });

        // If the logged in user is also a merchant, show a different label
        if(Session.getInstance().getUserData().getMerchantId().length() > 0) {
            TextView merchantText = (TextView) parent.findViewById(R.id.profile_merchant_text);
            // Only the label changes; the entry opens the same merchant screen either way.
            merchantText.setText(R.string.profile_merchant_view_id);
        }

        // Open the merchant screen
        parent.findViewById(R.id.profile_merchant).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (host != null) {
                    host.showMerchant();
                }
            }
        });

        this.personalInfoIcon = (IconTextView) parent.findViewById(R.id.faPersonalInfo);

        // Lets onOptionsItemSelected receive the home item, which it turns into a back press.
        setHasOptionsMenu(true);
        if (host != null) {
            host.selectTab(R.string.drawer_profile);
        }




        // Track screen views
        Analytics.with(getContext()).screen("Admin", "Profile Screen", new Properties()
                .putValue("Language", MoneySdk.getLanguage2()));

        // The screen event above is sent each time the view is created, so recreating the view
        // logs it again.
        return parent;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hidden first so a warning from an earlier visit does not linger while the check runs.
        this.personalInfoIcon.setVisibility(View.GONE);
        // Check whether the profile is incomplete and flag the personal info entry
        Session.getInstance().checkIncompleteProfile(new IncompleteProfile.Callback() {
            @Override
            public void onResult(final IncompleteProfile status) {
                // Only PERSONAL_INFO shows the icon; an incomplete status listing only
                // LINKED_ACCOUNTS leaves it hidden from the reset above.
                if (status.isIncomplete()) {
                    for (final IncompleteProfile.IncompleteType incompleteType : status.getIncompleteTypes()) {
                        switch (incompleteType) {
                            case PERSONAL_INFO:
                                personalInfoIcon.setVisibility(View.VISIBLE);
                                break;
                            case LINKED_ACCOUNTS:
                                // No action required
                                break;
                        }
                    }
                } else {
                    personalInfoIcon.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Iconify markup for the Font Awesome exclamation-circle glyph; the text is set once per
        // view, while visibility is managed in onResume.
        this.personalInfoIcon.setText("{fa-exclamation-circle}");
    }
}
