/*
 * Lists error kinds, each paired with a fixed text that toString returns in place of the constant
 * name. The name and the text are separate lookups. ErrorResponse.getErrorMessageForType matches
 * on name(), while toString gives the stored text. Enum.valueOf and name() still work only with
 * the constant name.
 */
package ie.valdenia.moneysdk.model;

public enum Error {

    /**
     * Some texts are readable messages, and many simply repeat the constant name, so the text
     * cannot be relied on to differ from name().
     */
    ACCOUNT_DISABLED("User is disabled"),
    ACCOUNT_LOCKED("User account is locked"),
    ACCOUNT_NUMBER_NOT_FOUND("Account number not found"),
    ACTION_NOT_SUPPORTED("action not supported"),
    ATTEMPTS_EXCEEDED("ATTEMPTS_EXCEEDED"),
    BAD_REQUEST("BAD_REQUEST"),
    BAD_DATE("BAD_DATE"),
    BILL_NOT_FOUND("BILL_NOT_FOUND"),
    CANNOT_BE_EMPTY("CANNOT_BE_EMPTY"),
    CONFLICT("CONFLICT"),
    CONVERSION("conversion failed"),
    CUSTOMER_NOT_FOUND("CUSTOMER_NOT_FOUND"),
    DATA_NOT_FOUND("data not found"),
    DEVICE_NOT_VERIFIED("DEVICE_NOT_VERIFIED"),
    DUPLICATE("DUPLICATE"),
    ENTITY_NOT_FOUND("ENTITY_NOT_FOUND"),
    ENTITY_EXPIRED("ENTITY_EXPIRED"),
    ENTITY_INVALID_TYPE("ENTITY_INVALID_TYPE"),
    FORBIDDEN("FORBIDDEN"),
    INCOMPLETE_PROFILE("INCOMPLETE_PROFILE"),
    ILLEGAL_OPERATION("ILLEGAL_OPERATION"),
    ILLEGAL_OPERATION_PURCHASE_OPTION("ILLEGAL_OPERATION_PURCHASE_OPTION"),
    ILLEGAL_OPERATION_RENT_BACK("ILLEGAL_OPERATION_RENT_BACK"),
    INSUFFICIENT_FUNDS("insufficient funds"),
    INVALID_ACCESS_TOKEN("invalid access token"),
    INVALID_APP_CONTEXT("invalid app context, you cannot perform this action"),
    INVALID_CLIENT_KEY("invalid client key, please upgrade"),
    INVALID_CLIENT_TOKEN("invalid client token"),
    INVALID_CREDENTIALS("username or password is wrong"),
    INVALID_ENTITY_TYPE("INVALID_ENTITY_TYPE"),
    INVALID_NUMBER("invalid number"),
    INVALID_FORMAT("invalid format"),
    INVALID_SESSION_STATE("session state is invalid for this action"),
    INVALID_SYNTAX("invalid syntax"),
    INVALID_USER_TOKEN("invalid user token"),
    MAX_AMOUNT_PER_DAY_THRESHOLD("MAX_AMOUNT_PER_DAY_THRESHOLD"),
    MAX_AMOUNT_THRESHOLD("MAX_AMOUNT_THRESHOLD"),
    MAX_TRANSACTIONS_THRESHOLD("MAX_TRANSACTIONS_THRESHOLD"),
    MIN_AMOUNT_THRESHOLD("MIN_AMOUNT_THRESHOLD"),
    MOCK("MOCK"),
    NONE("none"),
    NOT_MATCH("NOT_MATCH"),
    NO_UPDATE_POSSIBLE("NO_UPDATE_POSSIBLE"),
    NO_UPDATE_POSSIBLE_SUCCESS("NO_UPDATE_POSSIBLE_SUCCESS"),
    NO_UPDATE_POSSIBLE_FAILED("NO_UPDATE_POSSIBLE_FAILED"),
    SERVICE_NOT_AVAILABLE("Service not available"),
    SERVICE_UNAVAILABLE("SERVICE_UNAVAILABLE"),
    SESSION_TIMEOUT("session timeout"),
    SYSTEM_EXCEPTION("SYSTEM_EXCEPTION"),
    UNAUTHORIZED("UNAUTHORIZED"),
    UNAVAILABLE("UNAVAILABLE"),
    UNEXPECTED("unexpected error"),
    VERIFICATION_FAILED("verification failed");

    private final String text;

    Error(String text) {
        this.text = text;
    }

    /**
     * Returns the stored text instead of the constant name, so INVALID_CREDENTIALS prints as
     * "username or password is wrong". Code that needs the identifier must call name().
     */
    @Override
    public String toString() {
        return text;
    }
}
