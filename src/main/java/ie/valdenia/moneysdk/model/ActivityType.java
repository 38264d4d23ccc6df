/*
 * Lists the kinds of activity a transaction can carry. These constants have no SerializedName, so
 * Gson matches incoming type strings to the exact constant names. PENDING_VIEWED and DEFAULT also
 * appear in ActivityStatus.
 */
package ie.valdenia.moneysdk.model;

/**
 * Enum class used to distinct transaction's {@link ie.valdenia.moneysdk.model.Activity} type.
 */
public enum ActivityType {

    BANK_CASH_TRANSFER,
    CASH_AGENT_CASH_TRANSFER,
    CASH_CREDIT,
    CASH_IN,
    CASH_OUT,
    CASH_RECONCILE,
    DEFAULT,
    EMONEY_CREDIT,
    DISTRIBUTOR_PAYMENT,
    PENDING_VIEWED,
    MERCHANT_PAYMENT,
    PEER_TRANSFER,
    SERVICE_PROVIDER_PAYMENT,
    AIR_TIME_TOPUP,
    DISTRIBUTOR_PAYROLL_PAYMENT,
    E_MERCHANT_PAYMENT,
    CONSUMER_TRANSFER,
    CASH_MERCHANT_PEER_TRANSFER,
    DISTRIBUTOR_BUSINESS_PAYMENT,
    CONSUMER_BANK_TRANSFER,
    SERVICE_PROVIDER_TRANSFER,
    CASH_AGENT_COMMISSION_CASH_OUT,
    _EMPTY_


}
