package ie.valdenia.moneysdk.model;

/**
 * Enum class used to distinct transaction's {@link ie.valdenia.moneysdk.model.Activity} status.
 */
public enum ActivityStatus {

    /**
     * Renaming or reordering constants changes what name() and ordinal() return for stored values.
     */
    CANCELLED ,
    DEFAULT,
    DENIED_INSUFFICIENT_FUNDS,
    DENIED_MANUAL,
    EXPIRED,
    PENDING,
    PENDING_VIEWED,
    PIN_AGENT_VERIFIED,
    REFUNDED,
    REVERSE_DENIED_INSUFFICIENT_FUNDS,
    REVERSED,
    SUCCESSFUL_TRANSFER

}
