package ie.valdenia.moneysdk.format;

import java.math.BigDecimal;

/**
 * Interface used in formatting amount
 */
public interface AmountFormatter {

    /**
     * Formats amount to desire format
     *
     * @param amount amount to format
     *
     * @return Formated amount as {@link String}
     */
    String format(BigDecimal amount);

}
