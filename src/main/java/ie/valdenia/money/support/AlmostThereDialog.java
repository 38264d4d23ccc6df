/*
 * Shows a dialog with two actions and sends the user on from it. The layout is inflated and shown
 * first, and its buttons are wired afterwards so each click handler can dismiss the dialog that
 * show() returned. Completing the profile opens the profile screen with an extra that marks where
 * the user came from. Finding cash agents either expands the bottom sheet of the HomeActivity that
 * is already the context, or restarts HomeActivity and asks it to open that sheet. Each tap is
 * reported to Analytics before any navigation.
 */
package ie.valdenia.money.support;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import ie.valdenia.money.HomeActivity;
import ie.valdenia.money.ProfileActivityV2;
import ie.valdenia.money.consumer.R;
import ie.valdenia.money.fragments.HomeFragment;
import ie.valdenia.money.view.StyledAlertDialogBuilder;

public class AlmostThereDialog {

    public static void showAlmostThere(final Context context) {
        StyledAlertDialogBuilder builder = new StyledAlertDialogBuilder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        final View dialog = inflater.inflate(R.layout.dialog_almost_there, null);
        builder.setView(dialog);
        final AlertDialog appDialog = builder.show();
        dialog.findViewById(R.id.complete_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.with(context)
                        .track("Tapped Almost There Complete Profile", new Properties().putValue("category", "Navigation"));
                // The dialog is closed before navigating so that it is not left open behind the
                // next screen.
                if(appDialog != null && appDialog.isShowing()) {
                    appDialog.dismiss();
                }
                Intent profileIntent = new Intent(context, ProfileActivityV2.class);
                profileIntent.putExtra("FROM_ALMOST_THERE", true);
                context.startActivity(profileIntent);
            }
        });

        dialog.findViewById(R.id.find_cash_agent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.with(context)
                        .track("Tapped Almost There Find Cash Agents", new Properties().putValue("category", "Navigation"));
                if(appDialog != null && appDialog.isShowing()) {
                    appDialog.dismiss();
                }
                if(context instanceof HomeActivity) {
                    HomeFragment mainFragment = ((HomeActivity)context).mainFragment;
                    // The fragment is used only when it exists and is attached; otherwise the tap
                    // just closes the dialog.
                    if(mainFragment != null && mainFragment.isAdded()) {
                        mainFragment.expandBottomSheet();
                    }
                } else {
                    Intent homeIntent = new Intent(context, HomeActivity.class);
                    // CLEAR_TASK works only together with NEW_TASK, so the pair replaces the
                    // current task with a fresh HomeActivity. NEW_TASK also lets a context that is
                    // not an Activity start it.
                    homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    homeIntent.putExtra("openBottomSheet", true);
                    context.startActivity(homeIntent);
                }
            }
        });
    }
}
