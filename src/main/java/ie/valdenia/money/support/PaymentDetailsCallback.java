/*
 * Receives a bill's payment details: currency, distributor name and id, payee reference, and the
 * minimum, maximum and due amounts.
 */
package ie.valdenia.money.support;

import java.math.BigDecimal;

public interface PaymentDetailsCallback {

    void onPaymentDetails(String currency ,String distributorName, String distributorId, String payeeReference, BigDecimal minAmount, BigDecimal maxAmount, BigDecimal dueAmount);
}
