/*
 * Holds the input layout a service provider asks for, as mapped by Gson. It has an account-number
 * label and input type, plus a list of extra Field entries, each with two language labels, a
 * length, required and enabled flags and an index. Label getters choose the language by comparing
 * MoneySdk.getLanguage2 with "my". Missing account-number values get defaults on read.
 */
package ie.valdenia.moneysdk.model;

import com.google.gson.annotations.SerializedName;

import ie.valdenia.moneysdk.MoneySdk;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ServiceProviderFields {

    @SerializedName("accountNumberLabel")
    private String accountNumberLabel;

    @SerializedName("accountNumberType")
    private Field.Type accountNumberType;

    @SerializedName("fields")
    private List<Field> fields;

    public static class Field {

        public enum Type { NUMERIC, STRING }

        @SerializedName("id")
        private String id;

        @SerializedName("englishLabel")
        private String englishLabel;

        @SerializedName("burmeseLabel")
        private String burmeseLabel;

        @SerializedName("type")
        private Type   type;

        @SerializedName("fieldLength")
        private int fieldLength;

        @SerializedName("required")
        private boolean required;

        @SerializedName("enabled")
        private boolean enabled;

        /**
         * Kept as sent; nothing in this class sorts fields by it.
         */
        @SerializedName("index")
        private int index;

        public String getBurmeseLabel() {
            return burmeseLabel;
        }

        public String getEnglishLabel() {
            return englishLabel;
        }

        public int getFieldLength() {
            return fieldLength;
        }

        public String getId() {
            return id;
        }

        public int getIndex() {
            return index;
        }

        /**
         * Only the exact code "my" selects the Burmese label; every other value gives the English
         * one.
         */
        public String getLabel() {
            String language2 = MoneySdk.getLanguage2();
            return language2.equals("my") ? getBurmeseLabel() : getEnglishLabel();
        }

        public Type getType() {
            return type;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isRequired() {
            return required;
        }

    }

    public String getAccountNumberLabel() {
        // When the label is null or StringUtils.isEmpty matches it, a fallback for the current language is
        // stored into the field. Later calls keep that text even after the language changes.
        if(accountNumberLabel==null || StringUtils.isEmpty(accountNumberLabel))
            accountNumberLabel = MoneySdk.getLanguage2().equals("my")
                    ? "\u1021\u1031\u1000\u102c\u1004\u1039\u1037 \u1014\u1036\u1015\u102b\u1010\u1039"
                    : "Account Number";
        return accountNumberLabel;
    }

    /**
     * When the JSON omits accountNumberType, reads fall back to NUMERIC without storing it.
     */
    public Field.Type getAccountNumberType() {
        return accountNumberType == null ? Field.Type.NUMERIC : accountNumberType;
    }

    public List<Field> getFields() {
        return fields;
    }

}
