/*
 * Renders an amount with BigDecimal.toPlainString, so it never uses exponent notation.
 */
package ie.valdenia.moneysdk.format;

import java.math.BigDecimal;

/**
 * Plain amount formatter
 */
public class PlainAmountFormatter implements AmountFormatter {

    @Override
    public String format(BigDecimal amount) {
        return amount.toPlainString();
    }
}
