/*
 * Formats amounts as whole numbers with comma grouping and the "Ks" symbol. It works through one
 * lazily created shared instance, which also serves as the SDK's AmountFormatter. symbolFirst
 * starts false, so output reads like "1,234 Ks"; formatDecimal adds no symbol.
 */
package ie.valdenia.money.support;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import ie.valdenia.moneysdk.format.AmountFormatter;

public class CurrencyFormatter implements AmountFormatter {

    private DecimalFormat formatter;
    private String symbol;
    private boolean symbolFirst = false;
    private static CurrencyFormatter instance;

    private CurrencyFormatter() {
        this.symbol = "Ks";
        // The pattern has no fraction digits, so formatDecimal rounds: 1234567.6 prints as
        // "1,234,568".
        formatter = new DecimalFormat("###,###,###,##0");
        DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();

        symbols.setGroupingSeparator(',');
        symbols.setDecimalSeparator('.');
        formatter.setDecimalFormatSymbols(symbols);
    }

    public static CurrencyFormatter getInstance() {
        if(instance == null) {
            instance = new CurrencyFormatter();
        }
        return instance;
    }

    public String formatDecimal(double v) {
        return formatter.format(v);
    }

    public String formatInteger(int v) {
        String formattedString = formatter.format(v);
        if(symbolFirst) return symbol + " " + formattedString;
        else return formattedString + " " + symbol;
    }

    @Override
    public String format(BigDecimal bigDecimal) {
        // Rounds half-even before formatting, so 2.5 becomes "2 Ks" and 3.5 becomes "4 Ks".
        BigDecimal rounded = bigDecimal.setScale(0, RoundingMode.HALF_EVEN);
        String formattedString = formatter.format(rounded);
        if (symbolFirst) {
            return String.format("%s %s", symbol, formattedString);
        } else {
            return formattedString + " " + symbol;
        }
    }

    public String getSymbol() {
        return symbol;
    }

    public String formatExact(BigDecimal amount) {
        // Uses the double's toString, so there is no grouping and a decimal point always shows:
        // 1500 gives "1500.0 Ks", and 15000000 gives "1.5E7 Ks".
        String formattedString = String.valueOf(amount.doubleValue());
        if(symbolFirst) return String.format("%s %s", symbol, formattedString);
        else return formattedString + " " + symbol;
    }

    public boolean isSymbolFirst() {
        return symbolFirst;
    }
}
