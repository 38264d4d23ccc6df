package ie.valdenia.money.view;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputLayout;

import ie.valdenia.moneysdk.MoneySdk;
import mm.technomation.mmtext.MyanmarFontConverter;

public class MoneyTextInputLayout extends TextInputLayout {
    public MoneyTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setError(CharSequence error) {
        // Only when the SDK language is not "en" is the message passed through MyanmarFontConverter.convert. A null error
        // always clears the error unchanged.
        if (!MoneySdk.getLanguage2().equals("en")) {
            if (error != null) {
                super.setError(MyanmarFontConverter.convert(error.toString(), 0, true, true));
            } else {
                super.setError(error);
            }
        } else {
            super.setError(error);
        }
    }
}
