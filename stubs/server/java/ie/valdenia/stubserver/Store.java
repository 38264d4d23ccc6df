// Part of the stand-in for the app's backend server (not the real one): all in-memory state,
// seed loading, and the shared rules (fees, limits, balances, history, codes).
package ie.valdenia.stubserver;

import ie.valdenia.stubserver.Http.ApiError;
import ie.valdenia.stubserver.Model.*;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import static ie.valdenia.stubserver.Http.money;
import static ie.valdenia.stubserver.Http.obj;

/**
 * Holds every account, token, activity, bill and reward of the stub in memory, built once from the
 * seed, and supplies the rules the API classes share: fees, per-transaction and daily limits,
 * balance moves, history entries and their JSON views. Nothing is written out, so a new Store
 * starts again from the seed. The constructor normalises seeded country codes, mobiles and amounts
 * before any lookup, since findByMobile compares normalised digits. Time comes from now(), which
 * adds clockOffsetMillis, so expiries, the daily-limit window and reward dates all follow the
 * shifted clock.
 */
final class Store {
    final Seed cfg;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Token> tokens = new HashMap<>();
    final List<Activity> activities = new ArrayList<>();
    final Map<String, Provider> providers = new LinkedHashMap<>();
    final List<Link> links;
    final Map<String, Bill> bills = new HashMap<>();
    final Map<String, Distributor> distributors = new LinkedHashMap<>();
    final Map<String, EMerchant> eMerchants = new LinkedHashMap<>();
    final Map<String, RewardDef> rewards = new LinkedHashMap<>();
    /** Last code of each kind, for tests and the /_stub/codes page: "device:<uuid>", "mobile:<userId>", ... */
    final Map<String, String> lastCodes = new LinkedHashMap<>();
    final SecureRandom random = new SecureRandom();
    /**
     * Added to the system clock by now(); changing it moves every expiry, the daily-limit window
     * and reward expiration dates together.
     */
    long clockOffsetMillis;
    private long seq = 1000;

    Store(Seed seed) {
        this.cfg = seed;
        for (User u : seed.users) {
            u.countryCode = normCc(u.countryCode);
            u.mobile = normMobile(u.mobile);
            if (u.id == null) u.id = UUID.randomUUID().toString();
            if (u.username == null) u.username = u.countryCode.substring(1) + u.mobile;
            u.balance = money(u.balance);
            u.mobBalance = money(u.mobBalance);
            for (String uuid : u.verifiedDevices) device(u, uuid).verified = true;
            users.put(u.id, u);
        }
        for (Provider p : seed.providers) { p.balance = money(p.balance); providers.put(p.id, p); }
        links = new ArrayList<>(seed.linkedAccounts);
        for (Link l : links) if (l.id == null) l.id = UUID.randomUUID().toString();
        for (Distributor d : seed.distributors) distributors.put(d.id, d);
        for (EMerchant m : seed.eMerchants) eMerchants.put(m.merchantId, m);
        for (RewardDef r : seed.rewards) rewards.put(r.id, r);
        for (UserReward r : seed.userRewards) {
            if (r.userRewardId == null) r.userRewardId = UUID.randomUUID().toString();
            if (r.expiresInDays != null) r.expiration = iso(now() + r.expiresInDays * 86_400_000L);
            if (r.pin == null && !"OFFERED".equals(r.status)) r.pin = code6();
        }
        for (UserIncentive i : seed.userIncentives) {
            if (i.userIncentiveId == null) i.userIncentiveId = UUID.randomUUID().toString();
            if (i.created == null) i.created = isoMillis(now());
        }
        for (Invoice inv : seed.invoices) newInvoice(inv);
    }

    long now() { return System.currentTimeMillis() + clockOffsetMillis; }

    String nextTgn() { return "TX" + (++seq); }

    String code6() { return String.format("%06d", random.nextInt(1_000_000)); }

    // ---------------------------------------------------------------- users and identities

    static String normCc(String cc) {
        if (cc == null) return null;
        String d = cc.replaceAll("\\D", "");
        return d.isEmpty() ? null : "+" + d;
    }

    static String normMobile(String mobile) {
        if (mobile == null) return null;
        String d = mobile.replaceAll("\\D", "").replaceFirst("^0+", "");
        return d.isEmpty() ? null : d;
    }

    User findByMobile(String cc, String mobile) {
        String c = normCc(cc), m = normMobile(mobile);
        if (m == null) return null;
        for (User u : users.values())
            if (u.mobile.equals(m) && (c == null || c.equals(u.countryCode))) return u;
        return null;
    }

    User findByUsername(String username) {
        if (username == null) return null;
        for (User u : users.values()) if (username.equalsIgnoreCase(u.username)) return u;
        return null;
    }

    User findByEmail(String email) {
        if (email == null || email.isBlank()) return null;
        for (User u : users.values()) if (email.equalsIgnoreCase(u.email)) return u;
        return null;
    }

    User findByMerchantId(String merchantId) {
        if (merchantId == null) return null;
        for (User u : users.values()) if (merchantId.equalsIgnoreCase(u.merchantId)) return u;
        return null;
    }

    /** A user id, username, or "+cc mobile" string. */
    User findAny(String key) {
        if (key == null) return null;
        User u = users.get(key);
        if (u == null) u = findByUsername(key);
        if (u == null) u = findByEmail(key);
        if (u == null) u = findByMobile(null, key);
        return u;
    }

    Device device(User u, String uuid) {
        return u.devices.computeIfAbsent(uuid, k -> { Device d = new Device(); d.uuid = k; return d; });
    }

    static String fullName(User u) {
        StringBuilder b = new StringBuilder();
        for (String s : new String[]{u.firstName, u.middleName, u.lastName})
            if (s != null && !s.isBlank()) b.append(b.length() > 0 ? " " : "").append(s.trim());
        return b.toString();
    }

    static String phone(User u) { return u.countryCode + " " + u.mobile; }

    static boolean blank(String s) { return s == null || s.isBlank(); }

    /** The SDK's own completeness test: birth date, national id, street, postal code, city, occupation. */
    static boolean profileComplete(User u) {
        return !blank(u.dob) && !blank(u.nationalId) && !blank(u.street) && !blank(u.postalCode)
                && !blank(u.city) && !blank(u.occupation);
    }

    void requireCompleteProfile(User u, String activityType) {
        if (cfg.completeProfileRequiredFor.contains(activityType) && !profileComplete(u))
            throw ApiError.of(403, "INCOMPLETE_PROFILE", "profile", "Complete your profile to use this service");
    }

    /** Six digits, not all the same digit, not a straight rising or falling run. */
    static void checkPinComplexity(String pin) {
        if (pin == null || !pin.matches("\\d{6}")) throw Http.badFormat("pin", "The PIN must be exactly 6 digits");
        if (pin.chars().distinct().count() == 1) throw Http.badFormat("pin", "The PIN must not repeat one digit");
        boolean up = true, down = true;
        for (int i = 1; i < pin.length(); i++) {
            int step = pin.charAt(i) - pin.charAt(i - 1);
            up &= step == 1;
            down &= step == -1;
        }
        if (up || down) throw Http.badFormat("pin", "The PIN must not be a straight sequence");
    }

    /** Logs what would be sent by SMS, since no gateway is available. */
    void sms(User u, String what, String value) {
        System.out.println("[sms] " + phone(u) + " " + what + " " + value);
    }

    Party party(User u) {
        Party p = new Party();
        p.id = u.id;
        p.firstName = u.firstName == null ? "" : u.firstName;
        p.lastName = u.lastName == null ? "" : u.lastName;
        p.username = u.username;
        p.businessName = u.merchantId != null ? fullName(u) : null;
        return p;
    }

    static Party business(String id, String name) {
        Party p = new Party();
        p.id = id;
        p.businessName = name;
        p.firstName = "";
        p.lastName = name;
        p.username = id;
        return p;
    }

    // ---------------------------------------------------------------- fees, limits and money

    /** Fee for an activity type, or for a provider when it has its own rule. */
    BigDecimal fee(String type, BigDecimal amount, Fee override) {
        Fee f = override != null ? override : cfg.fees.get(type);
        if (f == null) return money(BigDecimal.ZERO);
        BigDecimal fee = f.fixed == null ? BigDecimal.ZERO : f.fixed;
        // The percent part is rounded half-up to whole units before the min and max clamp: an
        // amount of 1250 at percent 1.5 gives 18.75, which becomes 19 and is then added to the
        // fixed part.
        if (f.percent != null) fee = fee.add(amount.multiply(f.percent).divide(BigDecimal.valueOf(100), 0, RoundingMode.HALF_UP));
        if (f.min != null && fee.compareTo(f.min) < 0) fee = f.min;
        if (f.max != null && fee.compareTo(f.max) > 0) fee = f.max;
        return money(fee);
    }

    /**
     * Checks amount bounds, daily limits and funds for a debit of amount + fee. The insufficient
     * funds error carries the additionalInfo block the app reads (balance, fee, debit amount, name).
     */
    void checkDebit(User u, String type, BigDecimal amount, BigDecimal fee, String recipientName, Fee override) {
        checkBounds(type, amount, override);
        // The window starts at real UTC midnight plus clockOffsetMillis, which is midnight of the
        // shifted day only when the offset is a whole number of days.
        long dayStart = LocalDate.now(ZoneOffset.UTC).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli() + clockOffsetMillis;
        BigDecimal today = BigDecimal.ZERO;
        int count = 0;
        for (Activity a : activities)
            if (u.id.equals(a.debitUserId) && a.created >= dayStart && !isFailed(a.status)) {
                today = today.add(a.amount);
                count++;
            }
        // Only the amounts are summed, not the fees, and activities with a failed status are left
        // out of both the total and the count.
        if (cfg.limits.maxAmountPerDay != null && today.add(amount).compareTo(cfg.limits.maxAmountPerDay) > 0)
            throw ApiError.of(400, "MAX_AMOUNT_PER_DAY_THRESHOLD", "amount", "The daily limit would be exceeded");
        if (cfg.limits.maxTransactionsPerDay != null && count >= cfg.limits.maxTransactionsPerDay)
            throw ApiError.of(400, "MAX_TRANSACTIONS_THRESHOLD", "amount", "Too many transactions today");
        BigDecimal debit = amount.add(fee);
        if (u.balance.compareTo(debit) < 0)
            throw ApiError.of(400, "INSUFFICIENT_FUNDS", "balance", "Insufficient funds")
                    .info(obj("debitAmount", money(debit), "fee", money(fee), "balance", u.balance,
                            "recipientFormattedName", recipientName == null ? "" : recipientName,
                            "accountNumber", u.username));
    }

    /** Per-transaction minimum and maximum (the fee rule's own bounds win over the global limits). */
    void checkBounds(String type, BigDecimal amount, Fee override) {
        Fee f = override != null ? override : cfg.fees.get(type);
        BigDecimal min = f != null && f.minAmount != null ? f.minAmount : cfg.limits.minAmount;
        BigDecimal max = f != null && f.maxAmount != null ? f.maxAmount : cfg.limits.maxAmount;
        if (min != null && amount.compareTo(min) < 0)
            throw ApiError.of(400, "MIN_AMOUNT_THRESHOLD", "amount", "The amount is below the minimum of " + min.toPlainString());
        if (max != null && amount.compareTo(max) > 0)
            throw ApiError.of(400, "MAX_AMOUNT_THRESHOLD", "amount", "The amount is above the maximum of " + max.toPlainString());
    }

    static boolean isFailed(String status) {
        return status.startsWith("DENIED") || status.equals("CANCELLED") || status.equals("EXPIRED")
                || status.equals("REVERSED") || status.equals("REFUNDED");
    }

    void debit(User u, BigDecimal v) { u.balance = money(u.balance.subtract(v)); }
    void credit(User u, BigDecimal v) { u.balance = money(u.balance.add(v)); }

    // ---------------------------------------------------------------- history

    Activity newActivity(String type, String status, BigDecimal amount, User requester, Party recipient) {
        Activity a = new Activity();
        a.tgn = nextTgn();
        a.type = type;
        a.status = status;
        a.amount = money(amount);
        a.fee = money(BigDecimal.ZERO);
        a.created = now();
        if (requester != null) { a.requesterUserId = requester.id; a.requester = party(requester); }
        a.recipient = recipient;
        activities.add(a);
        return a;
    }

    Activity activity(String tgn) {
        for (Activity a : activities) if (a.tgn.equals(tgn)) return a;
        return null;
    }

    /** Marks successful activities for reward progress: offers for this transaction type become earned. */
    void completed(User u, String type) {
        for (UserReward r : cfg.userRewards) {
            RewardDef def = rewards.get(r.rewardId);
            if (u.id.equals(r.userId) && "OFFERED".equals(r.status) && def != null && type.equals(def.transactionType)) {
                r.status = "UNCLAIMED";
                r.pin = code6();
                r.expiration = iso(now() + def.validDays * 86_400_000L);
                System.out.println("[reward] " + phone(u) + " earned " + def.englishSummary + " (pin " + r.pin + ")");
            }
        }
    }

    /** Grants a one-off incentive (first cash-in, first/second distributor payment) when configured. */
    void grantIncentive(User u, String type) {
        BigDecimal amount = cfg.incentives.get(type);
        if (amount == null) return;
        for (UserIncentive i : cfg.userIncentives) if (u.id.equals(i.userId) && type.equals(i.incentiveType)) return;
        UserIncentive i = new UserIncentive();
        i.userIncentiveId = UUID.randomUUID().toString();
        i.incentiveId = type;
        i.userId = u.id;
        i.incentiveType = type;
        i.incentiveAmount = money(amount);
        i.created = isoMillis(now());
        cfg.userIncentives.add(i);
    }

    /** Expires pending cash-ins, cash-outs (refunding the held money) and unconfirmed payments. */
    void sweep() {
        long t = now();
        // A top-up with a confirmAt time turns successful only when sweep runs at or after that
        // time on the shifted clock.
        for (Activity a : activities)
            if (a.extra.get("confirmAt") instanceof Long at && t >= at && a.status.equals("PENDING")) a.status = "SUCCESSFUL_TRANSFER";
        for (Activity a : activities) {
            if (a.expires == 0 || t < a.expires || !(a.status.equals("PENDING") || a.status.equals("PENDING_VIEWED"))) continue;
            a.status = "EXPIRED";
            // Only a cash-out had its amount and fee taken at creation, so only it is refunded on
            // expiry.
            if (a.type.equals("CASH_OUT") && a.debitUserId != null) credit(users.get(a.debitUserId), a.amount.add(a.fee));
        }
        bills.values().removeIf(b -> t > b.expiresAt);
    }

    Activity newInvoice(Invoice inv) {
        Distributor d = distributors.get(inv.distributorId);
        User u = users.get(inv.userId);
        if (d == null || u == null) throw Http.notFound("distributor", "Unknown distributor or user");
        Activity a = newActivity("DISTRIBUTOR_PAYMENT", "PENDING", inv.amount, null, party(u));
        a.requester = business(d.id, d.businessName);
        a.requesterEmployee = business(d.employeeUserId, d.employeeName == null ? d.businessName : d.employeeName);
        a.recipientUserId = u.id;
        a.description = "Invoice " + inv.invoiceNumber + " from " + d.businessName;
        a.extra.put("distributorId", d.id);
        a.extra.put("invoiceNumber", inv.invoiceNumber);
        a.extra.put("customField1", inv.customField1);
        return a;
    }

    // ---------------------------------------------------------------- dates

    static String iso(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    /** The history's creationTime format: milliseconds, no zone, UTC. */
    static String isoMillis(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    static long parseIso(String s) {
        if (s == null || s.isBlank()) return 0;
        String t = s.trim();
        // A bare date counts as UTC midnight, and a date-time with no zone or offset is read as
        // UTC by appending Z.
        if (t.matches("\\d{4}-\\d{2}-\\d{2}")) return LocalDate.parse(t).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli();
        if (!t.endsWith("Z") && !t.matches(".*[+-]\\d{2}:\\d{2}$")) t = t + "Z";
        return Instant.parse(t).toEpochMilli();
    }

    // ---------------------------------------------------------------- JSON views

    Map<String, Object> userJson(User u) {
        Mno mno = mno(u.mnoId);
        long earned = cfg.userRewards.stream().filter(r -> u.id.equals(r.userId) && "UNCLAIMED".equals(rewardStatus(r))).count();
        boolean received = cfg.userRewards.stream().anyMatch(r -> u.id.equals(r.userId) && !"OFFERED".equals(r.status));
        return obj("appVersions", cfg.appVersions, "id", u.id, "username", u.username,
                "firstName", s(u.firstName), "middleName", s(u.middleName), "lastName", s(u.lastName),
                "language", s(u.language), "countryCode", u.countryCode, "mobile", u.mobile,
                "mobileVerified", u.mobileVerified, "mobileConfirmedDate", u.mobileConfirmedDate,
                "nationalId", s(u.nationalId), "street", s(u.street), "city", s(u.city), "postalCode", s(u.postalCode),
                "country", s(u.country), "email", s(u.email), "emailConfirmedDate", u.emailConfirmedDate,
                "emailStartDate", u.emailStartDate, "role", u.role, "dob", s(u.dob), "fatherName", u.fatherName,
                "logoUrl", u.logoUrl, "occupation", u.occupation, "passportExpiration", u.passportExpiration,
                "merchantId", u.merchantId, "nationality", u.nationality, "verified", profileComplete(u),
                "hasReceivedRewardv2", received, "rewardCountv2", earned,
                "mobileNetworkOperator", mno == null ? null : mnoJson(mno));
    }

    private static String s(String v) { return v == null ? "" : v; }

    Mno mno(String id) {
        for (Mno m : cfg.mnos) if (m.id.equals(id)) return m;
        return null;
    }

    /** The operator whose prefix matches the start of a mobile number (without country code). */
    Mno mnoForMobile(String mobile) {
        String m = normMobile(mobile);
        if (m == null) return null;
        Mno best = null;
        int bestLen = 0;
        for (Mno o : cfg.mnos)
            for (String p : o.prefixes)
                if (m.startsWith(p) && p.length() > bestLen) { best = o; bestLen = p.length(); }
        return best;
    }

    static Map<String, Object> mnoJson(Mno m) {
        return obj("id", m.id, "name", m.name, "logoUrl", m.logoUrl, "topUpUssd", m.topUpUssd);
    }

    static Map<String, Object> partyJson(Party p) {
        return p == null ? null : obj("id", p.id, "firstName", p.firstName, "lastName", p.lastName,
                "businessName", p.businessName, "username", p.username);
    }

    /** One TransactionPage.Transaction as seen by the given user; money the user pays is negative. */
    Map<String, Object> activityJson(Activity a, String userId) {
        BigDecimal own = userId.equals(a.requesterUserId) ? a.requesterBalance : a.recipientBalance;
        // The requester pays, except in a cash-in (the requester is paid) and in requests to pay.
        boolean requesterPays = !List.of("CASH_IN", "DISTRIBUTOR_PAYMENT", "MERCHANT_PAYMENT", "CASH_AGENT_CASH_TRANSFER").contains(a.type);
        // In a CASH_IN requesterPays is false, so the requester, who is the user paid, sees
        // +amount while any other user sees -amount.
        BigDecimal amount = userId.equals(a.requesterUserId) == requesterPays ? a.amount.negate() : a.amount;
        return obj("activityType", a.type, "amount", money(amount), "creationTime", isoMillis(a.created),
                "description", a.description, "fee", money(a.fee),
                "mobileNetworkOperator", a.mnoId == null ? null : obj("id", a.mnoId),
                "pin", userId.equals(a.requesterUserId) ? a.pin : null,
                "requesterUser", partyJson(a.requester), "requesterEmployeeUser", partyJson(a.requesterEmployee),
                "recipientUser", partyJson(a.recipient), "recipientEmployeeUser", partyJson(a.recipientEmployee),
                "searchUserBalance", own, "status", a.status, "transactionGroupNumber", a.tgn,
                "requesterBalanceAfterTransaction", a.requesterBalance,
                "recipientBalanceAfterTransaction", a.recipientBalance);
    }

    String rewardStatus(UserReward r) {
        if (!"CLAIMED".equals(r.status) && r.expiration != null && parseIso(r.expiration) < now()) return "EXPIRED";
        return r.status;
    }
}
