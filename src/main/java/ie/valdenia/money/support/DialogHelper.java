/*
 * Builds the app's alert dialogs from StyledAlertDialogBuilder and inflated layouts that hold a
 * title view and a message view. When a layout carries its own buttons, the dialog is shown first
 * and the buttons are wired afterwards, because each listener needs the AlertDialog that show()
 * returns in order to dismiss it. The other dialogs use the builder's positive button, which
 * closes the dialog by itself. Some flows report screens and taps to Analytics, and
 * showUpdateReminder hands its dialog back to the caller.
 */
package ie.valdenia.money.support;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.view.StyledAlertDialogBuilder;

public class DialogHelper {
    /**
     * Error dialog with a call action. That button closes the dialog and opens the dialer
     * prefilled with the support number from resources; ACTION_DIAL does not place the call.
     */
    public static void showContactError(Context context, String title, String message) {
        StyledAlertDialogBuilder dialogBuilder = new StyledAlertDialogBuilder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View appDialog = inflater.inflate(R.layout.dialog_generic_error_with_buttons, null);
        ((TextView) appDialog.findViewById(R.id.dialog_generic_title)).setText(title);
        ((TextView) appDialog.findViewById(R.id.dialog_generic_text)).setText(message);
        dialogBuilder.setView(appDialog);

        AlertDialog dialog = dialogBuilder.show();
        appDialog.findViewById(R.id.btn_contact_us).setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + context.getString(R.string.app_contact_us_phone)));
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                }
            }
        });
        appDialog.findViewById(R.id.btn_dismiss).setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * One-button error dialog; the button dismisses it, as an AlertDialog button would do anyway.
     */
    public static void showError(Context context, String title, String message) {
        StyledAlertDialogBuilder dialogBuilder = new StyledAlertDialogBuilder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View appDialog = inflater.inflate(R.layout.dialog_generic_error, null);
        ((TextView) appDialog.findViewById(R.id.dialog_generic_title)).setText(title);
        ((TextView) appDialog.findViewById(R.id.dialog_generic_text)).setText(message);
        dialogBuilder.setView(appDialog);
        dialogBuilder.setPositiveButton(R.string.app_dismiss, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        dialogBuilder.show();
    }

    /**
     * Works like showError but uses the success layout. The empty listener is enough because
     * AlertDialog buttons close the dialog on their own.
     */
    public static void showSuccess(Context context, String title, String message) {
        StyledAlertDialogBuilder dialogBuilder = new StyledAlertDialogBuilder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View appDialog = inflater.inflate(R.layout.dialog_generic_success, null);
        ((TextView) appDialog.findViewById(R.id.dialog_generic_title)).setText(title);
        ((TextView) appDialog.findViewById(R.id.dialog_generic_text)).setText(message);
        dialogBuilder.setView(appDialog);
        dialogBuilder.setPositiveButton(R.string.app_dismiss, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // no-ops
            }
        });
        dialogBuilder.show();
    }

    /**
     * Reuses the success layout. The title view is hidden whenever StringUtils.isEmpty(title) is
     * true.
     */
    public static void showMessage(Context context, String title, String message, boolean cancellable) {
        StyledAlertDialogBuilder dialogBuilder = new StyledAlertDialogBuilder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View appDialog = inflater.inflate(R.layout.dialog_generic_success, null);

        if (org.apache.commons.lang3.StringUtils.isEmpty(title)) {
            ((TextView) appDialog.findViewById(R.id.dialog_generic_title)).setVisibility(View.GONE);
        } else {
            ((TextView) appDialog.findViewById(R.id.dialog_generic_title)).setText(title);
        }

        ((TextView) appDialog.findViewById(R.id.dialog_generic_text)).setText(message);
        ((TextView) appDialog.findViewById(R.id.dialog_generic_text)).setLineSpacing(10, 1);
        dialogBuilder.setView(appDialog);
        // cancellable decides whether back or an outside tap can close the dialog; the OK button
        // always closes it.
        dialogBuilder.setCancelable(cancellable);
        dialogBuilder.setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // no-ops
            }
        });
        dialogBuilder.show();
    }

    /**
     * Success dialog whose dismiss button is part of the layout, so it is bound after show()
     * returns the dialog.
     */
    public static void showSuccessWithDismiss(Context context, String title, String message) {
        StyledAlertDialogBuilder dialogBuilder = new StyledAlertDialogBuilder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View appDialog = inflater.inflate(R.layout.dialog_generic_success_with_dismiss, null);
        ((TextView) appDialog.findViewById(R.id.dialog_generic_title)).setText(title);
        ((TextView) appDialog.findViewById(R.id.dialog_generic_text)).setText(message);
        dialogBuilder.setView(appDialog);

        AlertDialog dialog = dialogBuilder.show();
        appDialog.findViewById(R.id.btn_dismiss).setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * callback.onDismiss runs only from the Dismiss button. When cancellable is true and the user
     * backs out, the dialog closes without calling it.
     */
    public static void showErrorWithCallback(Context context, String title, String message, boolean cancellable, final DismissCallback callback) {
        StyledAlertDialogBuilder dialogBuilder = new StyledAlertDialogBuilder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View appDialog = inflater.inflate(R.layout.dialog_generic_error, null);
        ((TextView) appDialog.findViewById(R.id.dialog_generic_title)).setText(title);
        ((TextView) appDialog.findViewById(R.id.dialog_generic_text)).setText(message);
        dialogBuilder.setView(appDialog);
        dialogBuilder.setCancelable(cancellable);

        dialogBuilder.setPositiveButton(R.string.app_dismiss, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // Dismissal is requested first and the callback runs after it.
                callback.onDismiss();
            }
        });
        dialogBuilder.show();
    }

    /**
     * Shows an upgrade prompt and returns it so the caller can keep or close it. With required
     * true, it shows the first description, keeps the dismiss button and lets back close it. With
     * false, it shows the second description, hides the dismiss button and cannot be cancelled,
     * leaving only the action button.
     */
    public static AlertDialog showUpdateReminder(Context context, boolean required) {
        Analytics.with(context).screen("Admin", "Update Reminder");
        StyledAlertDialogBuilder dialogBuilder = new StyledAlertDialogBuilder(context);
        LayoutInflater inflater = LayoutInflater.from(context);

        View appDialog = inflater.inflate(R.layout.dialog_generic_success_with_buttons, null);
        ((TextView) appDialog.findViewById(R.id.dialog_generic_title)).setText(R.string.app_upgrade_ongo_title);
        if (required)
            ((TextView) appDialog.findViewById(R.id.dialog_generic_text)).setText(R.string.app_upgrade_ongo_desc);
        else {
            ((TextView) appDialog.findViewById(R.id.dialog_generic_text)).setText(R.string.app_upgrade_ongo_desc2);
            appDialog.findViewById(R.id.btn_dismiss).setVisibility(View.GONE);
        }
        ((Button) appDialog.findViewById(R.id.btn_action)).setText(R.string.app_upgrade_ongo);
        dialogBuilder.setView(appDialog);
        dialogBuilder.setCancelable(required);

        final AlertDialog dialog = dialogBuilder.show();
        appDialog.findViewById(R.id.btn_action).setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.with(context).track("Tapped to Update Screen", new Properties().putValue("category", "Navigation"));
                // The dialog is closed on tap only when required is true; otherwise it stays up
                // while the landing page opens.
                if (required)
                    dialog.dismiss();
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.app_upgrade_landing_url))));
                } catch (android.content.ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                }
            }
        });
        appDialog.findViewById(R.id.btn_dismiss).setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.with(context).track("Canceled Update Reminder", new Properties().putValue("category", "Navigation"));
                dialog.dismiss();
            }
        });
        return dialog;
    }

    /**
     * Notified after the error dialog's button has been tapped and dismissal requested.
     */
    public interface DismissCallback {
        void onDismiss();
    }
}
