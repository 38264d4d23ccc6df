/*
 * Holds the regular expressions used to recognise scanned codes and app links, four builders for
 * outgoing links, and the Action kinds a recognised link can map to. It also holds the static
 * PendingData slots where a link's kind and captured values can wait until a screen handles them.
 * PendingData is process-wide and unsynchronized, so a reader sees whatever was written last.
 */
package ie.valdenia.money.support;

import java.math.BigDecimal;
import java.util.regex.Pattern;

/**
 * Patterns for scanned codes and deep links. The valdenia builders below produce text that the
 * matching patterns parse back.
 */
public class QRCodes {

    /**
     * Group 1 is five hyphen-separated word runs, shaped like a UUID, and group 2 is the token.
     */
    public static final Pattern RESET_PASSWORD_PATTERN = Pattern.compile("http://money-app.example/app/reset\\?u=(\\w+-\\w+-\\w+-\\w+-\\w+)&p=(\\w+)");
    public static final Pattern VERIFY_PATTERN = Pattern.compile("ronoc://verify\\?u=([\\w-]+)&p=(\\w+)");
    /**
     * Accepts either scheme; merchantLink writes only the valdenia form.
     */
    public static final Pattern MERCHANT_PATTERN = Pattern.compile("(?:ronoc|valdenia)://merchant\\?id=(\\d+)");
    /**
     * The greedy (.*) takes everything after id=, including any further parameters.
     */
    public static final Pattern AGENT_PATTERN = Pattern.compile("ronoc://agent\\?id=(.*)");
    /**
     * Group 1 is the PIN and group 2 the whole-number amount, as cashoutLink writes them.
     */
    public static final Pattern CASHOUT_PATTERN = Pattern.compile("ronoc://cashout\\?p=(\\d+)&a=(\\d+)");
    public static final Pattern CODE_PATTERN = Pattern.compile("ronoc://code\\?c=(\\+\\d+)&m=(\\d+)");
    public static final Pattern REWARD_GRANT_PATTERN = Pattern.compile("ronoc://reward\\?p=(\\d+)&id=(\\d+)");

    public static final Pattern TOPUP_PATTERN = Pattern.compile("ongo://topup");
    public static final Pattern TOPUP_AMOUNT_PATTERN = Pattern.compile("ongo://topup\\?a=(\\d+)");
    public static final Pattern INFO_PATTERN = Pattern.compile("ongo://info");
    public static final Pattern MAP_PATTERN = Pattern.compile("ongo://map");
    /**
     * Both coordinates need digits, a dot and digits, with no sign; for example, lat=53.3&lon=6.2
     * puts the numbers in groups 1 and 3 and their fractions in groups 2 and 4.
     */
    public static final Pattern MAP_LOCATION_PATTERN = Pattern.compile("ongo://map\\?lat=([0-9]+(\\.[0-9]+))&lon=([0-9]+(\\.[0-9]+))");
    public static final Pattern PEER_PATTERN = Pattern.compile("ongo://peer");
    public static final Pattern PEER_DETAIL_PATTERN = Pattern.compile("ongo://peer\\?c=(\\+\\d+)&m=(\\d+)&a=(\\d+)");
    public static final Pattern BILL_PATTERN = Pattern.compile("ongo://bill");
    public static final Pattern BILL_DETAIL_PATTERN = Pattern.compile("ongo://bill\\?v=(\\w+)");
    public static final Pattern TRANS_PATTERN = Pattern.compile("ongo://trans");
    public static final Pattern TRANS_DETAIL_PATTERN = Pattern.compile("ongo://trans\\?q=(\\w+)");
    public static final Pattern CASHIN_PATTERN = Pattern.compile("ongo://cashin");
    public static final Pattern CASHIN_DETAIL_PATTERN = Pattern.compile("ongo://cashin\\?a=(\\d+)");
    /**
     * A PAY_DIRECT link also matches this pattern, because the greedy time group absorbs
     * &directcallback=..., so test PAY_DIRECT_PATTERN first to tell them apart.
     */
    public static final Pattern PAY_PATTERN = Pattern.compile("ongo://pay\\?a=(.*)&mid=(.*)&tid=(.*)&cbk=(.*)&sig=(.*)&time=(.*)");
    public static final Pattern PAY_DIRECT_PATTERN = Pattern.compile("ongo://pay\\?a=(.*)&mid=(.*)&tid=(.*)&cbk=(.*)&sig=(.*)&time=(.*)&directcallback=(.*)");
    public static final Pattern REWARD_PATTERN = Pattern.compile("ongo://reward");
    public static final Pattern RENT_TO_OWN_PATTERN = Pattern.compile("ongo://rent2own\\?n=(\\d+)");

    public static String merchantLink(String merchantId){

        // String.format writes the text "null" for a null id.
        return String.format("valdenia://merchant?id=%s",merchantId);
    }

    public static String codeLink(String country, String mobile){

        return String.format("ronoc://code?c=%s&m=%s",country,mobile);
    }

    public static String cashoutLink(String merchantPin, BigDecimal amount){

        return String.format("ronoc://cashout?p=%s&a=%s",merchantPin,amount.setScale(0).toPlainString());
    }

    public static String rewardLink(String phoneNumber, String rewardOfferId){

        return String.format("ronoc://reward?p=%s&id=%s", phoneNumber, rewardOfferId);
    }

    public enum Action {NONE, MERCHANT_ID, AGENT_ID, VERIFICATION,CASHOUT,TRANSFER,PAYMENT, TOPUP, TOPUP_DETAIL, PERSONAL_INFO, MAP, MAP_DETAIL, PEER,
        PEER_DETAIL, BILL, BILL_DETAIL, TRANS, TRANS_DETAIL, CASHIN, CASHIN_DETAIL, MERCHANT_PAYMENT, REWARD}

    public static class PendingData {

        /**
         * Starts as NONE with every value empty; these are plain statics with no locking.
         */
        public static QRCodes.Action action = Action.NONE;
        public static String pendingValue1 = "";
        public static String pendingValue2 = "";
        public static String pendingValue3 = "";
        public static String pendingValue4 = "";
        public static String pendingValue5 = "";
        public static String pendingValue6 = "";
        public static String pendingValue7 = "";
        public static String pendingValue8 = "";
        public static String pendingValue9 = "";
        public static String pendingValue10 = "";
        public static String pendingValue11 = "";
        public static String pendingValue12 = "";
        public static String pendingValue13 = "";
        public static String pendingValue14 = "";
        public static String pendingValue15 = "";
        public static String pendingValue16 = "";
    }

}
