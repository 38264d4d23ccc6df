// Part of the stand-in for the app's backend server (not the real one): paying businesses -
// online shop (e-merchant) checkout, consumer-merchant payment requests and ids, distributor
// invoices, cash-agent cash-transfer requests, and the request details the app opens.
package ie.valdenia.stubserver;

import ie.valdenia.stubserver.Http.ApiError;
import ie.valdenia.stubserver.Http.Reply;
import ie.valdenia.stubserver.Http.Req;
import ie.valdenia.stubserver.Model.*;

import java.math.BigDecimal;
import java.util.Map;

import static ie.valdenia.stubserver.Http.money;
import static ie.valdenia.stubserver.Http.obj;
import static ie.valdenia.stubserver.MoneyServer.Auth.*;
import static ie.valdenia.stubserver.Store.blank;
import static ie.valdenia.stubserver.Store.fullName;

final class MerchantApi {
    private final Store st;

    MerchantApi(Store st) { this.st = st; }

    void register(MoneyServer s) {
        s.route("POST", "/consumers/{userId}/merchantid", USER, this::merchantId);
        s.route("POST", "/consumers/{userId}/emerchantpayment", USER, this::createEPayment);
        s.route("POST", "/consumers/{userId}/emerchantpayment/transfer", USER, r -> finishEPayment(r, true));
        s.route("POST", "/consumers/{userId}/emerchantpayment/deny", USER, r -> finishEPayment(r, false));
        s.route("POST", "/consumers/{userId}/merchantPayments", USER, this::requestMerchantPayment);
        s.route("POST", "/consumers/{consumerMerchantUserId}/merchantPayments/accept", USER, r -> answerMerchantPayment(r, true));
        s.route("POST", "/consumers/{consumerMerchantUserId}/merchantPayments/deny", USER, r -> answerMerchantPayment(r, false));
        s.route("PUT", "/consumers/{consumerMerchantUserId}/distributorPayments/view", USER, r -> invoice(r, "view"));
        s.route("POST", "/consumers/{consumerMerchantUserId}/distributorPayments/pay", USER, r -> invoice(r, "pay"));
        s.route("POST", "/consumers/{consumerMerchantUserId}/distributorPayments/deny", USER, r -> invoice(r, "deny"));
        s.route("GET", "/users/{userId}/activities/distributorPayment/{tgn}", USER, r -> invoiceDetails(incoming(r, "DISTRIBUTOR_PAYMENT")));
        s.route("GET", "/users/{userId}/activities/merchantPayment/{tgn}", USER, r -> {
            Activity a = incoming(r, "MERCHANT_PAYMENT");
            return obj("consumerUserId", a.requesterUserId, "consumerName", fullName(st.users.get(a.requesterUserId)),
                    "amount", a.amount, "transactionGroupNumber", a.tgn);
        });
        s.route("GET", "/users/{userId}/activities/cashAgentCashTransfer/{tgn}", USER, r -> {
            Activity a = incoming(r, "CASH_AGENT_CASH_TRANSFER");
            return obj("amount", a.amount, "requesterAgentId", a.extra.get("cashAgentId"),
                    "requesterFormattedName", a.requester.businessName, "requesterUserId", a.requester.id, "transactionGroupNumber", a.tgn);
        });
    }

    /** Gives the user a merchant id (once) so customers can pay them; the role becomes consumer-merchant. */
    private Object merchantId(Req r) {
        User u = r.user;
        if (u.merchantId == null) {
            String id;
            do id = st.code6(); while (st.findByMerchantId(id) != null);
            u.merchantId = id;
            u.role = "ROLE_CONSUMER_MERCHANT";
        }
        return obj("merchantId", u.merchantId);
    }

    // ---------------------------------------------------------------- online shop checkout

    /**
     * The app sends the payment page URL with terminalId, amount, merchantId, pin, returnUrl and
     * transId query values. The app fills amount and merchantId the other way round, so when the
     * merchantId value is not a known merchant the two are tried swapped.
     */
    private Object createEPayment(Req r) {
        User u = r.user;
        String url = r.req("url");
        int start = url.indexOf('?'), end = url.indexOf('#');
        Map<String, String> q;
        try {
            q = Http.parseUrlEncoded(start < 0 ? "" : url.substring(start + 1, end > start ? end : url.length()));
        } catch (IllegalArgumentException e) {
            throw Http.badFormat("url", "The payment link is not valid");
        }
        String merchantValue = q.get("merchantId"), amountValue = q.get("amount");
        if (!st.eMerchants.containsKey(merchantValue) && st.eMerchants.containsKey(amountValue)) {
            merchantValue = q.get("amount");
            amountValue = q.get("merchantId");
        }
        EMerchant m = merchantValue == null ? null : st.eMerchants.get(merchantValue);
        if (m == null) throw Http.notFound("merchant", "Unknown merchant");
        BigDecimal amount;
        try {
            amount = money(new BigDecimal(amountValue));
        } catch (RuntimeException e) {
            throw Http.badFormat("amount", "The payment amount is not valid");
        }
        if (amount.signum() <= 0) throw Http.badFormat("amount", "The payment amount is not valid");
        st.requireCompleteProfile(u, "E_MERCHANT_PAYMENT");
        String merchantTx = blank(q.get("transId")) ? null : q.get("transId");
        if (merchantTx != null)
            for (Activity a : st.activities)
                if (a.type.equals("E_MERCHANT_PAYMENT") && m.merchantId.equals(a.extra.get("merchantId"))
                        && merchantTx.equals(a.extra.get("merchantTransactionNumber"))) {
                    if (a.status.equals("SUCCESSFUL_TRANSFER")) throw Http.noUpdate("successful", "This payment is already complete");
                    if (a.status.equals("EXPIRED")) throw Http.expired("transaction", "This payment has expired");
                    if (Store.isFailed(a.status)) throw Http.noUpdate("failed", "This payment was denied");
                    if (!u.id.equals(a.requesterUserId)) throw Http.illegal("transaction", "This payment belongs to someone else");
                    return ePaymentJson(m, a, u);
                }
        BigDecimal fee = st.fee("E_MERCHANT_PAYMENT", amount, null);
        st.checkDebit(u, "E_MERCHANT_PAYMENT", amount, fee, m.displayName, null);
        Activity a = st.newActivity("E_MERCHANT_PAYMENT", "PENDING", amount, u, Store.business(m.merchantId, m.displayName));
        a.fee = fee;
        a.expires = st.now() + st.cfg.paymentTtlMinutes * 60_000L;
        a.extra.put("merchantId", m.merchantId);
        a.extra.put("merchantTransactionNumber", merchantTx == null ? a.tgn : merchantTx);
        a.extra.put("terminalId", q.get("terminalId"));
        a.description = "Online payment to " + m.displayName;
        return ePaymentJson(m, a, u);
    }

    private static Map<String, Object> ePaymentJson(EMerchant m, Activity a, User u) {
        return obj("merchantDisplayName", m.displayName, "merchantLogo", m.logoUrl, "merchantId", m.merchantId,
                "amount", a.amount, "balance", u.balance, "merchantTransactionNumber", a.extra.get("merchantTransactionNumber"),
                "transactionNumber", a.tgn);
    }

    private Object finishEPayment(Req r, boolean pay) {
        User u = r.user;
        Activity a = st.activity(String.valueOf(r.str("transactionNumber")));
        if (a == null || !a.type.equals("E_MERCHANT_PAYMENT") || !u.id.equals(a.requesterUserId))
            throw Http.notFound("transaction", "No such payment");
        if (a.status.equals("EXPIRED")) throw Http.expired("transaction", "This payment has expired");
        if (a.status.equals("SUCCESSFUL_TRANSFER")) throw Http.noUpdate("successful", "This payment is already complete");
        if (Store.isFailed(a.status)) throw Http.noUpdate("failed", "This payment was denied");
        BigDecimal given = r.dec("amount");
        if (given != null && money(given).compareTo(a.amount) != 0) throw Http.notMatch("amount", "The amount differs from the payment");
        EMerchant m = st.eMerchants.get((String) a.extra.get("merchantId"));
        if (!pay) {
            a.status = "DENIED_MANUAL";
            return obj("transactionNumber", a.tgn, "status", a.status);
        }
        st.checkDebit(u, "E_MERCHANT_PAYMENT", a.amount, a.fee, m.displayName, null);
        st.debit(u, a.amount.add(a.fee));
        m.balance = money(m.balance.add(a.amount));
        a.status = "SUCCESSFUL_TRANSFER";
        a.debitUserId = u.id;
        a.requesterBalance = u.balance;
        a.created = st.now();
        st.completed(u, "E_MERCHANT_PAYMENT");
        System.out.println("[merchant] " + m.displayName + " paid " + a.amount + " for " + a.extra.get("merchantTransactionNumber"));
        return obj("transactionNumber", a.tgn, "status", a.status, "balance", u.balance);
    }

    // ---------------------------------------------------------------- consumer-merchant payments

    /** A customer asks to pay a consumer-merchant; the merchant accepts (money moves) or denies. */
    private Object requestMerchantPayment(Req r) {
        User u = r.user;
        BigDecimal amount = r.amount("amount");
        User merchant = !blank(r.str("merchantId")) ? st.findByMerchantId(r.str("merchantId"))
                : st.findByMobile(r.str("countryCode"), r.str("mobile"));
        if (merchant == null) throw Http.notFound("merchant", "No merchant has this id or number");
        if (merchant.merchantId == null || merchant == u)
            throw ApiError.of(400, "INVALID_ENTITY_TYPE", "merchant", "This account cannot take merchant payments");
        BigDecimal fee = st.fee("MERCHANT_PAYMENT", amount, null);
        st.checkDebit(u, "MERCHANT_PAYMENT", amount, fee, fullName(merchant), null);
        Activity a = st.newActivity("MERCHANT_PAYMENT", "PENDING", amount, u, st.party(merchant));
        a.recipientUserId = merchant.id;
        a.fee = fee;
        a.description = "Payment from " + fullName(u) + " to " + fullName(merchant) + " (" + merchant.merchantId + ")";
        return new Reply(201, obj("transactionGroupNumber", a.tgn, "status", a.status));
    }

    private Activity incoming(Req r, String type) {
        String tgn = r.var("tgn") != null ? r.var("tgn") : r.str("transactionGroupNumber");
        Activity a = tgn == null ? null : st.activity(tgn);
        if (a == null && type.equals("DISTRIBUTOR_PAYMENT") && r.str("invoiceNumber") != null)
            for (Activity x : st.activities)
                if (x.type.equals(type) && r.str("invoiceNumber").equals(x.extra.get("invoiceNumber")) && r.user.id.equals(x.recipientUserId)) a = x;
        if (a == null || !a.type.equals(type) || !(r.user.id.equals(a.recipientUserId) || r.user.id.equals(a.requesterUserId)))
            throw Http.notFound("transaction", "No such request");
        return a;
    }

    private static void requirePending(Activity a) {
        if (a.status.equals("SUCCESSFUL_TRANSFER")) throw Http.noUpdate("successful", "This request was already paid");
        if (!a.status.startsWith("PENDING")) throw Http.noUpdate("failed", "This request was already closed (" + a.status + ")");
    }

    private Object answerMerchantPayment(Req r, boolean accept) {
        Activity a = incoming(r, "MERCHANT_PAYMENT");
        if (!r.user.id.equals(a.recipientUserId)) throw Http.illegal("transaction", "Only the merchant can answer this request");
        requirePending(a);
        User payer = st.users.get(a.requesterUserId), merchant = r.user;
        if (!accept) {
            a.status = "DENIED_MANUAL";
            System.out.println("[notify] " + Store.phone(payer) + " merchant payment denied by " + fullName(merchant));
            return obj("transactionGroupNumber", a.tgn, "status", a.status);
        }
        try {
            st.checkDebit(payer, "MERCHANT_PAYMENT", a.amount, a.fee, fullName(merchant), null);
        } catch (ApiError e) {
            a.status = "DENIED_INSUFFICIENT_FUNDS";
            throw e;
        }
        st.debit(payer, a.amount.add(a.fee));
        st.credit(merchant, a.amount);
        a.status = "SUCCESSFUL_TRANSFER";
        a.debitUserId = payer.id;
        a.requesterBalance = payer.balance;
        a.recipientBalance = merchant.balance;
        System.out.println("[notify] " + Store.phone(payer) + " paid " + a.amount + " to " + fullName(merchant));
        return obj("transactionGroupNumber", a.tgn, "status", a.status, "newBalance", merchant.balance);
    }

    // ---------------------------------------------------------------- distributor invoices

    String sendInvoice(String distributorId, String cc, String mobile, String invoiceNumber, BigDecimal amount) {
        User u = st.findByMobile(cc, mobile);
        if (u == null) throw Http.notFound("user", "No such user");
        Invoice inv = new Invoice();
        inv.distributorId = distributorId != null ? distributorId : st.distributors.keySet().iterator().next();
        inv.userId = u.id;
        inv.invoiceNumber = invoiceNumber != null ? invoiceNumber : "INV-" + st.code6();
        inv.amount = amount;
        return st.newInvoice(inv).tgn;
    }

    private Map<String, Object> invoiceDetails(Activity a) {
        Distributor d = st.distributors.get((String) a.extra.get("distributorId"));
        return obj("distributorEmployeeUserId", d.employeeUserId, "distributorUserId", d.id, "distributorName", d.businessName,
                "invoiceNumber", a.extra.get("invoiceNumber"), "amount", a.amount, "branding", d.branding, "logoUrl", d.logoUrl,
                "transactionGroupNumber", a.tgn, "customField1Label", d.customField1Label,
                "customField1LabelMm", d.customField1LabelMm, "customField1", a.extra.get("customField1"));
    }

    private Object invoice(Req r, String action) {
        Activity a = incoming(r, "DISTRIBUTOR_PAYMENT");
        User u = r.user;
        Distributor d = st.distributors.get((String) a.extra.get("distributorId"));
        if (action.equals("view")) {
            if (a.status.equals("PENDING")) a.status = "PENDING_VIEWED";
            return obj("transactionGroupNumber", a.tgn, "status", a.status);
        }
        requirePending(a);
        BigDecimal given = r.dec("invoiceAmount");
        if (given != null && money(given).compareTo(a.amount) != 0) throw Http.notMatch("invoiceAmount", "The amount differs from the invoice");
        if (action.equals("deny")) a.status = "DENIED_MANUAL";
        else {
            BigDecimal fee = st.fee("DISTRIBUTOR_PAYMENT", a.amount, null);
            st.checkDebit(u, "DISTRIBUTOR_PAYMENT", a.amount, fee, d.businessName, null);
            st.debit(u, a.amount.add(fee));
            d.balance = money(d.balance.add(a.amount));
            a.fee = fee;
            a.status = "SUCCESSFUL_TRANSFER";
            a.debitUserId = u.id;
            a.recipientBalance = u.balance;
            u.distributorPayments++;
            if (u.distributorPayments == 1) st.grantIncentive(u, "FIRST_DISTRIBUTOR_PAYMENT");
            if (u.distributorPayments == 2) st.grantIncentive(u, "SECOND_DISTRIBUTOR_PAYMENT");
            st.completed(u, "DISTRIBUTOR_PAYMENT");
        }
        System.out.println("[distributor] " + d.businessName + " invoice " + a.extra.get("invoiceNumber") + " " + a.status);
        Map<String, Object> m = obj("customField1Label", d.customField1Label, "customField1LabelMm", d.customField1LabelMm,
                "customField1", a.extra.get("customField1"), "distributorName", d.businessName,
                "invoiceNumber", a.extra.get("invoiceNumber"), "amount", a.amount, "transactionGroupNumber", a.tgn,
                "newBalance", u.balance);
        return m;
    }

    // ---------------------------------------------------------------- cash agent cash transfers

    String requestCashTransfer(String agentId, String cc, String mobile, BigDecimal amount) {
        User u = st.findByMobile(cc, mobile);
        if (u == null) throw Http.notFound("user", "No such user");
        Agent g = st.cfg.cashAgents.stream().filter(x -> agentId == null || agentId.equals(x.cashAgentId)).findFirst()
                .orElseThrow(() -> Http.notFound("agent", "Unknown cash agent"));
        Activity a = st.newActivity("CASH_AGENT_CASH_TRANSFER", "PENDING", amount, null, st.party(u));
        a.requester = Store.business(g.userId, g.name);
        a.recipientUserId = u.id;
        a.extra.put("cashAgentId", g.cashAgentId);
        a.description = "Cash transfer request from " + g.name;
        return a.tgn;
    }
}
