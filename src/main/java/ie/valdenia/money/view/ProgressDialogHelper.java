package ie.valdenia.money.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;

import ie.valdenia.moneysdk.MoneySdk;

import mm.technomation.mmtext.MyanmarFontConverter;

public class ProgressDialogHelper {

    /**
     * Display a {@link ProgressDialog}, ensure that its message is rendered properly if needed
     *
     * @param context the context to show the dialog in
     * @param title a {@link CharSequence} title
     * @param message a {@link CharSequence} message
     * @param indeterminate whether the progress is indeterminate
     * @return {@link ProgressDialog} embedding the inserted title and message.
     */
    public static ProgressDialog showProgress(Context context, CharSequence title, CharSequence message, boolean indeterminate) {
        // ProgressDialog.show returns a dialog that is already showing, so the font is applied to
        // a visible dialog.
        ProgressDialog dialog = ProgressDialog.show(context, title, message, indeterminate);

        // If the selected language is Burmese, ensure that any message is rendered correctly.
        String appLanguage = MoneySdk.getLanguage2();
        // Only the language code "my" triggers the conversion.
        if (appLanguage.length() > 0 && appLanguage.equals("my")) {
            // Only the message view is converted; the title keeps its default rendering.
            final View decorView = dialog.findViewById(android.R.id.message);
            MyanmarFontConverter.applyToView(context, decorView, 0, true, true);
        }

        return dialog;
    }
}
