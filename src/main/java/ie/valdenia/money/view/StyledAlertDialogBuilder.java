/*
 * Styles dialogs at the moment they are shown: the base builder first creates and displays the
 * dialog, then, when the app language code is "my", the Myanmar font converter runs over the whole
 * content view, and finally whichever of the three buttons exist are recoloured. The styling has
 * to follow super.show because the dialog's content view and buttons are only available after it
 * has been shown.
 */
package ie.valdenia.money.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import ie.valdenia.money.consumer.R;
import ie.valdenia.moneysdk.MoneySdk;

import mm.technomation.mmtext.MyanmarFontConverter;

/**
 * An {@link AlertDialog.Builder} which applies the required colours and fonts to the dialog it builds.
 */
public class StyledAlertDialogBuilder extends AlertDialog.Builder {

    public StyledAlertDialogBuilder(Context context) {
        super(context);
    }

    @Override
    public AlertDialog show() {
        AlertDialog dialog = super.show();

        // If the selected language is Burmese, ensure that the message is rendered correctly.
        String appLanguage = MoneySdk.getLanguage2();
        // The content view is converted only when it is a ViewGroup, since applyToViewGroup takes
        // one.
        if (appLanguage.length() > 0 && appLanguage.equals("my")) {
            // Apply the Myanmar font to the whole content view.
            final View decorView = dialog.findViewById(android.R.id.content);
            if (decorView instanceof ViewGroup) {
                MyanmarFontConverter.applyToViewGroup(getContext(), (ViewGroup) decorView, 0, true, true);
            }
        }
        // getButton returns null for a button the builder was not given, hence the null checks
        // below.
        Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button neutral = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

        if (positive != null) {
            // Padding is read first and set again after the colour change, because replacing the
            // background can alter it.
            int paddingLeftPx = positive.getPaddingLeft();
            int paddingTopPx = positive.getPaddingTop();
            int paddingRightPx = positive.getPaddingRight();
            int paddingBottomPx = positive.getPaddingBottom();

            positive.setBackgroundColor(getContext().getResources().getColor(R.color.ongo_primary_bright_green));
            positive.setTextColor(getContext().getResources().getColor(R.color.ongo_secondary_black));

            positive.setPadding(paddingLeftPx, paddingTopPx, paddingRightPx, paddingBottomPx);
        }
        if (neutral != null) {
            int paddingLeftPx = neutral.getPaddingLeft();
            int paddingTopPx = neutral.getPaddingTop();
            int paddingRightPx = neutral.getPaddingRight();
            int paddingBottomPx = neutral.getPaddingBottom();

            neutral.setBackgroundColor(getContext().getResources().getColor(R.color.ongo_primary_green));
            neutral.setTextColor(getContext().getResources().getColor(R.color.ongo_secondary_light));

            neutral.setPadding(paddingLeftPx, paddingTopPx, paddingRightPx, paddingBottomPx);
        }
        // Only the text colour changes here, so the negative button keeps its default background
        // and padding.
        if (negative != null) {
            negative.setTextColor(getContext().getResources().getColor(R.color.ongo_destructive));
        }

        return dialog;
    }
}
