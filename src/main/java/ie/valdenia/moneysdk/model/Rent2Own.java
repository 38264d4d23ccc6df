package ie.valdenia.moneysdk.model;

/**
 * Groups two enums with identical constants. Because they are separate types, one cannot be passed
 * where the other is expected.
 */
public class Rent2Own {

    public enum PaymentType {
        R2O_INSTALLMENT,
        R2O_PURCHASE
    }

    public enum VerifyType {
        R2O_INSTALLMENT,
        R2O_PURCHASE
    }
}
