// Part of the stand-in for the app's backend server (not the real one): the in-memory records.
// Non-transient fields are read from seed.json by Gson; transient fields are runtime state only.
package ie.valdenia.stubserver;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Model {
    private Model() {}

    /** The whole seed file. */
    static final class Seed {
        String appKey;
        long tokenLifetimeSeconds = 3600, clientTokenLifetimeSeconds = 3600, refreshTokenLifetimeSeconds = 86400;
        int maxPinAttempts = 3;
        long lockMinutes = 0;                 // 0 = locked until the PIN is reset
        long codeLifetimeSeconds = 600, resetTokenLifetimeSeconds = 3600;
        int maxCodeAttempts = 5, pageSize = 20, cashInTtlHours = 24, cashOutTtlHours = 24, paymentTtlMinutes = 15;
        String resetLinkBase = "http://money-app.example/app/reset";
        boolean incentiveCreditsWallet = true;
        Map<String, Integer> appVersions = new LinkedHashMap<>();
        List<Map<String, String>> countryCodes = new ArrayList<>();
        List<String> securityQuestions = new ArrayList<>();
        Limits limits = new Limits();
        Map<String, Fee> fees = new HashMap<>();
        Airtime airtime = new Airtime();
        Map<String, BigDecimal> incentives = new HashMap<>();
        List<String> completeProfileRequiredFor = new ArrayList<>();
        List<Mno> mnos = new ArrayList<>();
        List<User> users = new ArrayList<>();
        List<Agent> cashAgents = new ArrayList<>();
        List<Provider> providers = new ArrayList<>();
        List<Link> linkedAccounts = new ArrayList<>();
        List<Distributor> distributors = new ArrayList<>();
        List<Invoice> invoices = new ArrayList<>();
        List<EMerchant> eMerchants = new ArrayList<>();
        List<RewardDef> rewards = new ArrayList<>();
        List<UserReward> userRewards = new ArrayList<>();
        List<UserIncentive> userIncentives = new ArrayList<>();
        List<Place> places = new ArrayList<>();
    }

    static final class Limits {
        BigDecimal minAmount, maxAmount, maxAmountPerDay;
        Integer maxTransactionsPerDay;
    }

    /** Fee rule: fixed + percent of the amount, clamped to [min, max]; optional amount bounds. */
    static final class Fee {
        BigDecimal fixed, percent, min, max, minAmount, maxAmount;
    }

    static final class Airtime {
        List<Integer> amounts = new ArrayList<>();
        int maxPerRecipientPerDay = 5;
    }

    static final class Mno {
        String id, name, logoUrl, topUpUssd;
        /** Seconds the operator takes to confirm a top-up; 0 = at once. */
        int confirmSeconds;
        List<String> prefixes = new ArrayList<>();
    }

    static final class User {
        String id, username, countryCode, mobile, pin, firstName, middleName, lastName, email, language;
        String dob, nationalId, street, city, postalCode, country, fatherName, occupation, nationality;
        String passportExpiration, logoUrl, role = "ROLE_CONSUMER", merchantId, mnoId;
        String securityQuestion, securityAnswer, mobAccountNumber;
        String mobileConfirmedDate, emailConfirmedDate, emailStartDate;
        BigDecimal balance = BigDecimal.ZERO, mobBalance;
        boolean disabled, mobileVerified;
        List<String> verifiedDevices = new ArrayList<>();
        transient int failedPins;
        transient long lockedUntil;           // 0 = not locked, Long.MAX_VALUE = until reset
        transient Map<String, Device> devices = new LinkedHashMap<>();
        transient Code mobileCode, emailCode, resetToken;
        transient int distributorPayments;
    }

    static final class Device {
        String uuid, pushId, model, os, appVersion, phoneType;
        boolean verified;
        Code code;
    }

    /** A one-time code or token with an expiry and a wrong-attempt count. */
    static final class Code {
        String value;
        long expiresAt;
        int attempts;
        Code(String value, long expiresAt) { this.value = value; this.expiresAt = expiresAt; }
    }

    static final class Token {
        String value, kind, userId, deviceUuid, pairedWith;   // kind: client | user | refresh
        long expiresAt;
        boolean revoked;
    }

    /** Someone on either side of a transaction: a user or an outside business, agent or provider. */
    static final class Party {
        String id, firstName, lastName, businessName, username;
    }

    /** One entry of the transaction history; pending requests are activities too. */
    static final class Activity {
        String tgn, type, status, description, pin, mnoId;
        String requesterUserId, recipientUserId, debitUserId;
        Party requester, recipient, requesterEmployee, recipientEmployee;
        BigDecimal amount, fee = BigDecimal.ZERO, requesterBalance, recipientBalance;
        long created, expires;
        Map<String, Object> extra = new LinkedHashMap<>();
        Set<String> polledBy = new HashSet<>();
    }

    static final class Agent {
        String cashAgentId, userId, name, mobile, countryCode, street, city, agentType, emoneyStatus, cashStatus, updated;
        double latitude, longitude;
        Map<String, String> hours = new LinkedHashMap<>();
    }

    static final class Provider {
        String id, businessName, logoUrl, billPaymentAccountNumberLabel, billPayProviderType = "INTERNAL";
        String kind = "GENERIC";              // GENERIC | PAY_TV | RENT_TO_OWN
        String accountNumberType = "NUMERIC", accountNumberPattern, formatMessage;
        String accountNumberPrefix;           // put in front of a number sent without it
        boolean openAccounts;                 // true = any well-formed account number exists
        BigDecimal minAmount, maxAmount, balance = BigDecimal.ZERO;
        Fee fee;
        List<Field> fields = new ArrayList<>(), billPaymentFields = new ArrayList<>();
        List<ProviderAccount> accounts = new ArrayList<>();
        List<Plan> plans = new ArrayList<>();
        List<Duration> durations = new ArrayList<>();
    }

    static final class Field {
        String id, englishLabel, burmeseLabel, type = "STRING";
        int index, fieldLength;
        boolean required, enabled = true;
    }

    /** An account as the provider's own system knows it. */
    static final class ProviderAccount {
        String accountNumber, name, subscriberNumber, contractNumber, idBase, tokenId, currentPlan, planDuration, endDate;
        BigDecimal billAmount, installmentAmount, purchaseAmount;
        boolean purchaseAllowed = true;
    }

    static final class Plan { String code, label; BigDecimal monthlyPrice; }
    static final class Duration { String code, label; int months; }

    /** A user's link to an account at a provider. */
    static final class Link {
        String id, userId, serviceProviderId, accountNumber, subscriberNumber;
        Map<String, String> customFields = new LinkedHashMap<>();
    }

    /** A bill checked by .../billPayment/verify and waiting for .../billPayment. */
    static final class Bill {
        String billId, userId, providerId, accountNumber, verifyType, planCode, durationCode;
        BigDecimal amount, fee;
        long expiresAt;
        Map<String, Object> confirm;
    }

    static final class Distributor {
        String id, businessName, logoUrl, employeeUserId, employeeName, customField1Label, customField1LabelMm;
        int branding;
        BigDecimal balance = BigDecimal.ZERO;
    }

    static final class Invoice {
        String distributorId, userId, invoiceNumber, customField1;
        BigDecimal amount;
    }

    static final class EMerchant {
        String merchantId, displayName, logoUrl;
        BigDecimal balance = BigDecimal.ZERO;
    }

    static final class RewardDef {
        String id, businessName, merchantUserId, transactionType, rewardType = "QR_CODE";
        String englishGoal, englishSummary, englishEarnedAnnouncement, englishHowToRedeem, englishTermsAndConditions;
        String burmeseGoal, burmeseSummary, burmeseEarnedAnnouncement, burmeseHowToRedeem, burmeseTermsAndConditions;
        String logoUrl, backgroundUrl, businessUrl;
        int validDays = 30;
        List<Map<String, Object>> merchantLocations = new ArrayList<>();
    }

    static final class UserReward {
        String userRewardId, rewardId, userId, status, pin, expiration;
        Integer expiresInDays;
    }

    /** A place the map screens' place search finds; country is an ISO code such as "MM". */
    static final class Place {
        String id, name, address, country;
        double latitude, longitude;
    }

    static final class UserIncentive {
        String userIncentiveId, incentiveId, userId, incentiveType, created;
        BigDecimal incentiveAmount;
        boolean claimed;
    }
}
