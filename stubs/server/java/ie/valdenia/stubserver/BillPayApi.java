// Part of the stand-in for the app's backend server (not the real one): bill-pay service
// providers, their custom fields and plans, a user's linked accounts, account lookup, and the
// verify-then-pay bill payment (generic bills, the pay-TV renew/modify flow, rent-to-own).
package ie.valdenia.stubserver;

import ie.valdenia.stubserver.Http.ApiError;
import ie.valdenia.stubserver.Http.Reply;
import ie.valdenia.stubserver.Http.Req;
import ie.valdenia.stubserver.Model.*;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static ie.valdenia.stubserver.Http.money;
import static ie.valdenia.stubserver.Http.obj;
import static ie.valdenia.stubserver.MoneyServer.Auth.*;
import static ie.valdenia.stubserver.Store.blank;

final class BillPayApi {
    private final Store st;

    BillPayApi(Store st) { this.st = st; }

    void register(MoneyServer s) {
        s.route("GET", "/consumers/serviceProviders", CLIENT, r -> st.providers.values().stream().map(this::providerJson).toList());
        s.route("GET", "/consumers/billPayProviders/{providerId}/fields", CLIENT, r -> {
            Provider p = provider(r.var("providerId"));
            return obj("accountNumberLabel", label(p), "accountNumberType", p.accountNumberType, "fields", fieldsJson(p.fields));
        });
        s.route("GET", "/consumers/billPayProviders/{providerId}/billPayment/fields", CLIENT,
                r -> fieldsJson(provider(r.var("providerId")).billPaymentFields));
        s.route("GET", "/consumers/{userId}/serviceProviders/v2", USER, this::linkedAccounts);
        s.route("POST", "/consumers/{userId}/serviceProviders/verify", USER, this::lookup);
        s.route("POST", "/consumers/{userId}/serviceProviders", USER, this::addLink);
        s.route("PUT", "/consumers/{userId}/serviceProviders/{linkId}", USER, this::updateLink);
        s.route("DELETE", "/consumers/{userId}/serviceProviders", USER, this::deleteLink);
        s.route("POST", "/consumers/{userId}/billPayment/plans", USER, this::plans);
        s.route("POST", "/consumers/{userId}/billPayment/verify", USER, r -> verify(r).confirm);
        s.route("POST", "/consumers/{userId}/billPayment", USER, this::pay);
    }

    // ---------------------------------------------------------------- providers and accounts

    private Provider provider(String id) {
        Provider p = id == null ? null : st.providers.get(id);
        if (p == null) throw Http.notFound("serviceProvider", "Unknown service provider");
        return p;
    }

    private static String label(Provider p) {
        return p.billPaymentAccountNumberLabel == null ? "Account Number" : p.billPaymentAccountNumberLabel;
    }

    private Map<String, Object> providerJson(Provider p) {
        return obj("id", p.id, "businessName", p.businessName, "logoUrl", p.logoUrl,
                "billPaymentAccountNumberLabel", p.billPaymentAccountNumberLabel, "billPayProviderType", p.billPayProviderType);
    }

    private static List<Object> fieldsJson(List<Field> fields) {
        List<Object> out = new ArrayList<>();
        for (Field f : fields)
            out.add(obj("id", f.id, "englishLabel", f.englishLabel, "burmeseLabel", f.burmeseLabel, "type", f.type,
                    "fieldLength", f.fieldLength, "required", f.required, "enabled", f.enabled, "index", f.index));
        return out;
    }

    /**
     * Checks the account number's format and asks the provider's records for it. Providers marked
     * openAccounts accept any well-formed number (a record is made up for it).
     */
    private ProviderAccount account(Provider p, String number) {
        if (blank(number)) throw Http.empty("accountNumber");
        number = number.trim();
        if (p.accountNumberPrefix != null && !number.startsWith(p.accountNumberPrefix)) number = p.accountNumberPrefix + number;
        if (p.accountNumberPattern != null && !number.matches(p.accountNumberPattern))
            throw Http.badFormat("accountNumber", p.formatMessage == null ? "The account number has the wrong format" : p.formatMessage);
        for (ProviderAccount a : p.accounts) if (a.accountNumber.equals(number)) return a;
        if (!p.openAccounts) throw Http.notFound("accountNumber", "The provider has no account with this number");
        ProviderAccount a = new ProviderAccount();
        a.accountNumber = number;
        a.name = p.businessName + " customer";
        p.accounts.add(a);
        return a;
    }

    /** Required custom fields by index ("1".."4"), and fixed lengths. */
    private static void checkFields(List<Field> fields, Map<String, String> given) {
        for (Field f : fields) {
            if (!f.enabled) continue;
            String v = given.get(String.valueOf(f.index));
            if (blank(v)) {
                if (f.required) throw Http.empty(f.englishLabel);
                continue;
            }
            if (f.fieldLength > 0 && v.length() != f.fieldLength)
                throw Http.badFormat(f.englishLabel, f.englishLabel + " must be " + f.fieldLength + " characters");
            if ("NUMERIC".equals(f.type) && !v.matches("\\d+")) throw Http.badFormat(f.englishLabel, f.englishLabel + " must be digits");
        }
    }

    private Map<String, Object> linkJson(Link l) {
        Provider p = st.providers.get(l.serviceProviderId);
        Map<String, Object> m = obj("id", l.id, "consumerAccountNumber", l.accountNumber,
                "consumerSubscriberNumber", l.subscriberNumber == null ? "" : l.subscriberNumber,
                "serviceProviderUser", p == null ? null : providerJson(p));
        for (int i = 1; i <= 4; i++) {
            String v = l.customFields.get(String.valueOf(i));
            m.put("customField" + i, v == null ? "" : v);
            Field f = null;
            if (p != null) for (Field x : p.fields) if (x.index == i) f = x;
            m.put("customField" + i + "EnglishLabel", f == null ? "" : f.englishLabel);
            m.put("customField" + i + "BurmeseLabel", f == null ? "" : f.burmeseLabel);
        }
        return m;
    }

    private Object linkedAccounts(Req r) {
        List<Object> out = new ArrayList<>();
        for (Link l : st.links) if (r.user.id.equals(l.userId)) out.add(linkJson(l));
        return obj("accounts", out);
    }

    private Link findLink(User u, String providerId, String number) {
        for (Link l : st.links)
            if (u.id.equals(l.userId) && l.serviceProviderId.equals(providerId) && l.accountNumber.equals(number)) return l;
        return null;
    }

    private Map<String, Object> detailsJson(Provider p, ProviderAccount a) {
        Map<String, Object> m = obj("accountNumber", a.accountNumber, "name", a.name, "subscriberNumber", a.subscriberNumber,
                "contractNumber", a.contractNumber);
        if (p.kind.equals("PAY_TV")) {
            Plan plan = plan(p, a.currentPlan);
            Duration d = duration(p, a.planDuration);
            m.put("currentPlan", plan.label);
            m.put("planPrice", plan.monthlyPrice.multiply(BigDecimal.valueOf(d.months)).toPlainString());
            m.put("planDuration", d.label);
            m.put("endDate", a.endDate);
        }
        return m;
    }

    /** Account lookup before linking (payment=false, refuses an already linked account) or paying. */
    private Object lookup(Req r) {
        Provider p = provider(r.str("serviceProviderId"));
        ProviderAccount a = account(p, r.str("accountNumber"));
        if (!r.bool("payment") && findLink(r.user, p.id, a.accountNumber) != null)
            throw Http.duplicate("accountNumber", "This account is already linked");
        return detailsJson(p, a);
    }

    private Object addLink(Req r) {
        Provider p = provider(r.str("serviceProviderId"));
        ProviderAccount a = account(p, r.str("accountNumber"));
        Map<String, String> fields = r.fields("customFields");
        checkFields(p.fields, fields);
        if (findLink(r.user, p.id, a.accountNumber) != null) throw Http.duplicate("accountNumber", "This account is already linked");
        Link l = new Link();
        l.id = UUID.randomUUID().toString();
        l.userId = r.user.id;
        l.serviceProviderId = p.id;
        l.accountNumber = a.accountNumber;
        l.subscriberNumber = blank(r.str("subscriberNumber")) ? a.subscriberNumber : r.str("subscriberNumber");
        l.customFields.putAll(fields);
        st.links.add(l);
        return new Reply(201, linkJson(l));
    }

    private Object updateLink(Req r) {
        Link l = st.links.stream().filter(x -> x.id.equals(r.var("linkId")) && x.userId.equals(r.user.id)).findFirst()
                .orElseThrow(() -> Http.notFound("linkedAccount", "No such linked account"));
        Provider p = provider(l.serviceProviderId);
        String number = r.str("accountNumber");
        if (!blank(number) && !number.trim().equals(l.accountNumber)) {
            ProviderAccount a = account(p, number);
            if (findLink(r.user, p.id, a.accountNumber) != null) throw Http.duplicate("accountNumber", "This account is already linked");
            l.accountNumber = a.accountNumber;
        }
        if (r.json().has("customFields")) {
            Map<String, String> fields = r.fields("customFields");
            checkFields(p.fields, fields);
            l.customFields.clear();
            l.customFields.putAll(fields);
        }
        return linkJson(l);
    }

    private Object deleteLink(Req r) {
        String providerId = r.req("serviceProviderId"), number = r.req("accountNumber");
        Link l = findLink(r.user, providerId, number.trim());
        if (l == null) throw Http.notFound("linkedAccount", "No such linked account");
        st.links.remove(l);
        return obj("deleted", l.id);
    }

    // ---------------------------------------------------------------- plans (pay TV)

    private static Plan plan(Provider p, String code) {
        for (Plan x : p.plans) if (x.code.equals(code)) return x;
        throw Http.notFound("renewalPlanCode", "Unknown plan " + code);
    }

    private static Duration duration(Provider p, String code) {
        for (Duration x : p.durations) if (x.code.equals(code)) return x;
        throw Http.notFound("planDurationCode", "Unknown plan duration " + code);
    }

    private Object plans(Req r) {
        Provider p = provider(r.str("serviceProviderId"));
        if (!p.kind.equals("PAY_TV")) throw Http.illegal("serviceProvider", "This provider has no plans");
        ProviderAccount a = account(p, r.str("accountNumber"));
        List<Object> offers = new ArrayList<>();
        for (Plan plan : p.plans) {
            List<Object> durations = new ArrayList<>();
            for (Duration d : p.durations)
                durations.add(obj("code", d.code, "label", d.label + " - " + plan.monthlyPrice.multiply(BigDecimal.valueOf(d.months)).toPlainString()));
            offers.add(obj("offerPlan", obj("code", plan.code, "label", plan.label + " (" + plan.monthlyPrice.toPlainString() + " a month)"),
                    "planDurations", durations));
        }
        return obj("contractNumber", a.contractNumber, "idBase", a.idBase, "subscriberNumber", a.subscriberNumber,
                "tokenId", a.tokenId, "offers", offers);
    }

    // ---------------------------------------------------------------- verify and pay

    /** Works out what is owed, checks funds and keeps the bill for the pay call. */
    private Bill verify(Req r) {
        User u = r.user;
        Provider p = provider(r.str("serviceProviderId"));
        ProviderAccount a = account(p, r.str("accountNumber"));
        Map<String, String> fields = r.fields("customFields");
        checkFields(p.billPaymentFields, fields);
        String type = !blank(r.str("verifyType")) ? r.str("verifyType") : r.str("paymentType");
        BigDecimal amount;
        String planCode = null, durationCode = null, planLabel = null, durationLabel = null;
        switch (p.kind) {
            case "PAY_TV" -> {
                boolean modify = "MODIFY".equals(type) || !blank(r.str("renewalPlanCode"));
                type = modify ? "MODIFY" : "RENEW";
                planCode = modify ? r.req("renewalPlanCode") : a.currentPlan;
                durationCode = modify ? r.req("planDurationCode") : a.planDuration;
                Plan plan = plan(p, planCode);
                Duration d = duration(p, durationCode);
                amount = plan.monthlyPrice.multiply(BigDecimal.valueOf(d.months));
                planLabel = plan.label;
                durationLabel = d.label;
            }
            case "RENT_TO_OWN" -> {
                type = blank(type) ? "R2O_INSTALLMENT" : type;
                if (type.equals("R2O_PURCHASE")) {
                    if (!a.purchaseAllowed || a.purchaseAmount == null)
                        throw Http.illegal("purchaseOption", "The purchase option is not available for this account");
                    amount = a.purchaseAmount;
                } else if (type.equals("R2O_INSTALLMENT")) {
                    if (a.installmentAmount == null || a.installmentAmount.signum() <= 0)
                        throw Http.illegal("rentBack", "Nothing is due on this account");
                    amount = a.installmentAmount;
                } else throw Http.badFormat("verifyType", "Unknown verify type " + type);
            }
            default -> {
                BigDecimal given = r.dec("amount");
                if (given != null && given.signum() > 0) amount = given;
                else if (a.billAmount != null && a.billAmount.signum() > 0) amount = a.billAmount;
                else throw Http.notFound("bill", "There is no open bill; enter an amount");
            }
        }
        amount = money(amount);
        if (p.minAmount != null && amount.compareTo(p.minAmount) < 0)
            throw ApiError.of(400, "MIN_AMOUNT_THRESHOLD", "amount", "The minimum payment is " + p.minAmount.toPlainString());
        if (p.maxAmount != null && amount.compareTo(p.maxAmount) > 0)
            throw ApiError.of(400, "MAX_AMOUNT_THRESHOLD", "amount", "The maximum payment is " + p.maxAmount.toPlainString());
        BigDecimal fee = st.fee("SERVICE_PROVIDER_PAYMENT", amount, p.fee);
        st.checkDebit(u, "SERVICE_PROVIDER_PAYMENT", amount, fee, a.name, p.fee);
        Bill b = new Bill();
        b.billId = "BILL" + st.nextTgn().substring(2);
        b.userId = u.id;
        b.providerId = p.id;
        b.accountNumber = a.accountNumber;
        b.verifyType = type;
        b.planCode = planCode;
        b.durationCode = durationCode;
        b.amount = amount;
        b.fee = fee;
        b.expiresAt = st.now() + st.cfg.paymentTtlMinutes * 60_000L;
        b.confirm = obj("amount", amount, "billId", b.billId, "accountNumber", a.accountNumber, "accountNumberLabel", label(p),
                "recipientFormattedName", a.name, "requesterBalanceAfterTransaction", money(u.balance.subtract(amount).subtract(fee)),
                "contractNumber", a.contractNumber, "idBase", a.idBase, "subscriberNumber", a.subscriberNumber, "tokenId", a.tokenId,
                "verifyType", type, "fee", fee, "planDuration", durationLabel, "renewalPlan", planLabel,
                "customFields", new LinkedHashMap<>(fields));
        st.bills.put(b.billId, b);
        return b;
    }

    private Object pay(Req r) {
        User u = r.user;
        Bill b;
        if (blank(r.str("billId"))) b = verify(r);        // no verify step was made: verify now
        else {
            b = st.bills.get(r.str("billId"));
            if (b == null || !b.userId.equals(u.id)) throw Http.notFound("bill", "The bill was not found or has expired; verify again");
            BigDecimal given = r.dec("amount");
            if (given != null && money(given).compareTo(b.amount) != 0) throw Http.notMatch("amount", "The amount differs from the verified bill");
        }
        Provider p = provider(b.providerId);
        ProviderAccount a = account(p, b.accountNumber);
        st.checkDebit(u, "SERVICE_PROVIDER_PAYMENT", b.amount, b.fee, a.name, p.fee);
        st.bills.remove(b.billId);
        st.debit(u, b.amount.add(b.fee));
        p.balance = money(p.balance.add(b.amount));
        String invoice = "INV" + b.billId.substring(4);
        switch (p.kind) {
            case "PAY_TV" -> {
                LocalDate from = a.endDate == null || LocalDate.parse(a.endDate).isBefore(LocalDate.now()) ? LocalDate.now() : LocalDate.parse(a.endDate);
                a.currentPlan = b.planCode;
                a.planDuration = b.durationCode;
                a.endDate = from.plusMonths(duration(p, b.durationCode).months).toString();
            }
            case "RENT_TO_OWN" -> {
                if ("R2O_PURCHASE".equals(b.verifyType)) { a.installmentAmount = BigDecimal.ZERO; a.purchaseAllowed = false; }
            }
            default -> { if (a.billAmount != null && b.amount.compareTo(a.billAmount) >= 0) a.billAmount = BigDecimal.ZERO; }
        }
        Activity act = st.newActivity("SERVICE_PROVIDER_PAYMENT", "SUCCESSFUL_TRANSFER", b.amount, u, Store.business(p.id, p.businessName));
        act.fee = b.fee;
        act.debitUserId = u.id;
        act.requesterBalance = u.balance;
        act.description = p.businessName + " " + label(p) + " " + a.accountNumber + " (" + invoice + ")";
        st.completed(u, "SERVICE_PROVIDER_PAYMENT");
        return obj("accountNumber", a.accountNumber, "amount", b.amount, "billId", b.billId, "fee", b.fee,
                "transactionGroupNumber", act.tgn, "accountNumberLabel", label(p), "invoiceNumber", invoice,
                "recipientFormattedName", a.name, "requesterBalanceAfterTransaction", u.balance,
                "renewalPlan", b.confirm.get("renewalPlan"), "planDuration", b.confirm.get("planDuration"),
                "subscriberNumber", a.subscriberNumber);
    }
}
