/*
 * Keeps an EditText showing a currency-formatted amount and reports the parsed number to an
 * optional listener after every edit. `attach` must run before any text changes, since
 * `afterTextChanged` writes back into that field. Each edit is stripped to digits and parsed, then
 * rebuilt with the symbol placed before or after it as `CurrencyFormatter` says, and the cursor is
 * moved next to the number. `lastText` holds the text this watcher last wrote, so an unchanged
 * edit is not reformatted.
 */
package ie.valdenia.money.support;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class AmountTextWatcher implements TextWatcher {

    public interface OnAmountChangedListener {
        void onAmountChanged(double amount);
    }

    private EditText amountField;
    private String lastText = "";
    private double amount = 0;
    private OnAmountChangedListener listener;

    public void attach(EditText amountField) {
        this.amountField = amountField;
        this.amountField.addTextChangedListener(this);
    }

    public void setListener(OnAmountChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {  }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {  }

    @Override
    public void afterTextChanged(Editable editable) {
        // Text equal to what was last written is left alone, but the listener below still receives
        // the current amount.
        if (!editable.toString().equals(lastText)) {
            // Detached while calling `setText` so its own edit does not re-enter this method; it
            // is re-attached after the if/else.
            amountField.removeTextChangedListener(this);

            if (editable.length() > 0) {
                // Strip the currency symbol and separators, then parse
                String pattern = String.format("[%s,. ]", CurrencyFormatter.getInstance().getSymbol());
                // Commas, dots and spaces all go, so "$ 1,250" becomes "1250" and parses to
                // 1250.0.
                String value = editable.toString().replaceAll(pattern, "");
                try {
                    if (value.length() > 0) {
                        amount = Double.parseDouble(value);
                        amount /= 1;
                    } else
                        amount = 0;
                } catch (NumberFormatException nfe) {
                    // Any leftover non-numeric character lands here and the amount falls back to
                    // 0.
                    nfe.printStackTrace();
                    amount = 0;
                }

                // Currency format and display
                String formatted = CurrencyFormatter.getInstance().formatDecimal(amount);
                if (CurrencyFormatter.getInstance().isSymbolFirst()) {
                    value = String.format("%s %s", CurrencyFormatter.getInstance().getSymbol(), formatted);
                } else {
                    value = String.format("%s %s", formatted, CurrencyFormatter.getInstance().getSymbol());
                }

                lastText = value;
                amountField.setText(value);
                // Place the cursor right after the number
                if (CurrencyFormatter.getInstance().isSymbolFirst()) {
                    amountField.setSelection(value.length());
                } else {
                    // With the symbol last the text is "number symbol", so the cursor sits just
                    // before the space.
                    amountField.setSelection(formatted.length());
                }
            } else {
                // Reset
                amountField.setText("");
                amount = 0;
                lastText = "";
            }

            amountField.addTextChangedListener(this);
        }
        // Runs on every call, including ignored ones, so the listener may see the same amount
        // repeatedly.
        if (listener != null)
            listener.onAmountChanged(amount);
    }
}
