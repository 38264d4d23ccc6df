// Part of the stand-in for the app's backend server (not the real one): the consumer wallet -
// peer transfers, cash in/out at agents, airtime, operators, incentives, the linked bank (MOB)
// account, rewards, transaction history and polling, and cash agent locations.
package ie.valdenia.stubserver;

import ie.valdenia.stubserver.Http.ApiError;
import ie.valdenia.stubserver.Http.Reply;
import ie.valdenia.stubserver.Http.Req;
import ie.valdenia.stubserver.Model.*;

import java.math.BigDecimal;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static ie.valdenia.stubserver.Http.money;
import static ie.valdenia.stubserver.Http.obj;
import static ie.valdenia.stubserver.MoneyServer.Auth.*;
import static ie.valdenia.stubserver.Store.blank;
import static ie.valdenia.stubserver.Store.fullName;

/**
 * Serves the wallet routes of the stub against Store: each handler takes the signed-in user from
 * the request, checks the amount with Store's fee and limit rules, moves balances and records an
 * Activity. Routes ending in verify run the same checks and return the would-be result without
 * moving money, and the commit route repeats those checks. Cash-ins and cash-outs stay PENDING
 * under a six-digit PIN until agentFinish, cancel or Store.sweep ends them, and a cash-out's
 * amount and fee leave the balance as soon as it is created.
 */
final class WalletApi {
    private final Store st;

    WalletApi(Store st) { this.st = st; }

    void register(MoneyServer s) {
        s.route("POST", "/consumers/{userId}/peertransfers/verify", USER, r -> transfer(r, false));
        s.route("POST", "/consumers/{userId}/peertransfers", USER, r -> transfer(r, true));
        s.route("POST", "/consumers/{userId}/cashin", USER, this::createCashIn);
        s.route("GET", "/consumers/{userId}/cashin/pending", USER, r -> pending(r.user, "CASH_IN"));
        s.route("POST", "/consumers/{userId}/cashin/cancel", USER, r -> cancel(r.user, "CASH_IN"));
        s.route("POST", "/consumers/{userId}/cashout/verify", USER, r -> cashOut(r, false));
        s.route("POST", "/consumers/{userId}/cashout", USER, r -> cashOut(r, true));
        s.route("GET", "/consumers/{userId}/cashout/pending", USER, r -> pending(r.user, "CASH_OUT"));
        s.route("POST", "/consumers/{userId}/cashout/cancel", USER, r -> cancel(r.user, "CASH_OUT"));
        s.route("POST", "/consumers/{userId}/airtimetopup", USER, this::airtime);
        s.route("GET", "/consumers/{userId}/airtimetopup/pending", USER, r -> {
            // The app reads a reply as "a top-up is still being processed" and 404 as none.
            List<?> pending = (List<?>) pending(r.user, "AIR_TIME_TOPUP");
            if (pending.isEmpty()) throw Http.notFound("airtimeTopup", "No top-up is being processed");
            return pending;
        });
        s.route("GET", "/consumers/mno", CLIENT, r -> st.cfg.mnos.stream().map(Store::mnoJson).toList());
        s.route("PUT", "/consumers/{userId}/mno", USER, this::updateMno);
        s.route("GET", "/consumers/{userId}/incentive", USER, this::incentives);
        s.route("POST", "/consumers/{userId}/incentive/claim", USER, this::claimIncentive);
        s.route("GET", "/consumers/{consumerUserId}/mob/account", USER, r -> obj("mobAccountNumber", mob(r.user).mobAccountNumber,
                "balance", r.user.mobBalance));
        s.route("POST", "/consumers/{consumerUserId}/mob/transfer/verify", USER, r -> mobTransfer(r, false));
        s.route("POST", "/consumers/{consumerUserId}/mob/transfer", USER, r -> mobTransfer(r, true));
        s.route("POST", "/consumers/{consumerUserId}/mob/withdraw/verify", USER, r -> mobWithdraw(r, false));
        s.route("POST", "/consumers/{consumerUserId}/mob/withdraw", USER, r -> mobWithdraw(r, true));
        s.route("GET", "/consumers/{userId}/rewardv2", USER, this::rewards);
        s.route("GET", "/consumers/{userId}/rewardv2/{rewardId}", USER, this::rewardDetail);
        s.route("PUT", "/consumers/{userId}/reward/verify", USER, r -> redeem(r, false));
        s.route("POST", "/consumers/{userId}/reward/redeem", USER, r -> redeem(r, true));
        s.route("POST", "/users/{userId}/activities/all/search", USER, this::search);
        s.route("GET", "/users/{userId}/activities/poll", USER, this::poll);
        s.route("GET", "/users/cashagents/location", CLIENT, r -> {
            List<Map<String, Object>> agents = st.cfg.cashAgents.stream().map(this::geoJson).toList();
            return obj("agents", agents, "count", agents.size());
        });
        s.route("GET", "/consumers/cashagents/location", CLIENT, this::agentLocations);
    }

    // ---------------------------------------------------------------- peer transfer

    private Object transfer(Req r, boolean commit) {
        User u = r.user;
        BigDecimal amount = r.amount("amount");
        User to;
        if (!blank(r.str("recipientMerchantId"))) to = st.findByMerchantId(r.str("recipientMerchantId"));
        else if (!blank(r.str("recipientMobile"))) to = st.findByMobile(r.str("recipientMobileCountryCode"), r.str("recipientMobile"));
        else if (!blank(r.str("recipientEmail"))) to = st.findByEmail(r.str("recipientEmail"));
        else if (!blank(r.str("contact"))) to = st.findAny(r.str("contact"));
        else throw Http.empty("recipientMobile");
        if (to == null) throw Http.notFound("recipient", "No account is registered for this recipient");
        if (to == u || to.disabled)
            throw ApiError.of(400, "INVALID_ENTITY_TYPE", "recipient", to == u ? "You cannot send money to yourself" : "This account cannot receive money");
        BigDecimal fee = st.fee("PEER_TRANSFER", amount, null);
        st.checkDebit(u, "PEER_TRANSFER", amount, fee, fullName(to), null);
        if (!commit)
            return obj("recipientFormattedName", fullName(to), "contact", Store.phone(to), "amount", amount, "fee", fee,
                    "newBalance", money(u.balance.subtract(amount).subtract(fee)));
        st.debit(u, amount.add(fee));
        st.credit(to, amount);
        Activity a = st.newActivity("PEER_TRANSFER", "SUCCESSFUL_TRANSFER", amount, u, st.party(to));
        a.recipientUserId = to.id;
        a.debitUserId = u.id;
        a.fee = fee;
        a.requesterBalance = u.balance;
        a.recipientBalance = to.balance;
        a.description = "Transfer from " + fullName(u) + " to " + fullName(to)
                + (blank(r.str("reason")) ? "" : " (" + r.str("reason") + ")");
        st.completed(u, "PEER_TRANSFER");
        System.out.println("[notify] " + Store.phone(to) + " received " + amount + " from " + fullName(u));
        return obj("amount", amount, "contact", Store.phone(to), "fee", fee, "newBalance", u.balance,
                "recipientFormattedName", fullName(to), "transactionId", a.tgn);
    }

    // ---------------------------------------------------------------- cash in / cash out

    private String uniquePin() {
        while (true) {
            String pin = st.code6();
            boolean used = false;
            // A PIN is drawn again while any pending activity holds it, since agentFinish finds an
            // activity by its type and PIN alone.
            for (Activity a : st.activities) used |= pin.equals(a.pin) && a.status.startsWith("PENDING");
            if (!used) return pin;
        }
    }

    private Activity currentPending(User u, String type) {
        for (int i = st.activities.size() - 1; i >= 0; i--) {
            Activity a = st.activities.get(i);
            if (a.type.equals(type) && u.id.equals(a.requesterUserId) && a.status.startsWith("PENDING")) return a;
        }
        return null;
    }

    /** Cancels a pending cash-in/out; a cash-out's held money goes back to the wallet. */
    private void cancelActivity(Activity a) {
        a.status = "CANCELLED";
        if (a.type.equals("CASH_OUT")) st.credit(st.users.get(a.debitUserId), a.amount.add(a.fee));
    }

    private Object createCashIn(Req r) {
        User u = r.user;
        BigDecimal amount = r.amount("amount");
        st.checkBounds("CASH_IN", amount, null);
        Activity old = currentPending(u, "CASH_IN");
        if (old != null) cancelActivity(old);
        Activity a = st.newActivity("CASH_IN", "PENDING", amount, u, null);
        a.pin = uniquePin();
        a.expires = st.now() + st.cfg.cashInTtlHours * 3_600_000L;
        a.description = "Cash in at an agent";
        return obj("amount", amount, "expiration", st.cfg.cashInTtlHours, "newBalance", u.balance, "pin", a.pin);
    }

    private Object cashOut(Req r, boolean commit) {
        User u = r.user;
        BigDecimal amount = r.amount("amount");
        Activity old = commit ? currentPending(u, "CASH_OUT") : null;
        if (old != null) cancelActivity(old);       // its held money returns before the new check
        BigDecimal fee = st.fee("CASH_OUT", amount, null);
        try {
            st.checkDebit(u, "CASH_OUT", amount, fee, null, null);
        } catch (ApiError e) {
            if (old != null) {                      // refused: the earlier cash-out stays as it was
                st.debit(u, old.amount.add(old.fee));
                old.status = "PENDING";
            }
            throw e;
        }
        if (!commit) return obj("amount", amount, "fee", fee, "newBalance", money(u.balance.subtract(amount).subtract(fee)));
        st.debit(u, amount.add(fee));               // held until an agent pays out, or returned on cancel/expiry
        Activity a = st.newActivity("CASH_OUT", "PENDING", amount, u, null);
        a.fee = fee;
        a.debitUserId = u.id;
        a.requesterBalance = u.balance;
        a.pin = uniquePin();
        a.expires = st.now() + st.cfg.cashOutTtlHours * 3_600_000L;
        a.description = "Cash out at an agent";
        return obj("amount", amount, "expiration", st.cfg.cashOutTtlHours, "fee", fee, "newBalance", u.balance, "pin", a.pin);
    }

    private Object pending(User u, String type) {
        List<Object> out = new ArrayList<>();
        for (Activity a : st.activities)
            if (a.type.equals(type) && u.id.equals(a.requesterUserId) && a.status.startsWith("PENDING"))
                out.add(obj("id", a.tgn, "transactionGroupNumber", a.tgn, "amount", a.amount, "fee", a.fee, "pin", a.pin,
                        "status", a.status, "requesterUserId", u.id, "expiration", Store.iso(a.expires),
                        "cashAgentId", a.extra.get("cashAgentId"), "cashAgentUserId", a.recipient == null ? null : a.recipient.id));
        return out;
    }

    private Object cancel(User u, String type) {
        Activity a = currentPending(u, type);
        if (a == null) throw Http.noUpdate(null, "There is nothing pending to cancel");
        cancelActivity(a);
        return obj("transactionGroupNumber", a.tgn, "status", a.status, "newBalance", u.balance);
    }

    /** An agent completes or denies a pending cash-in/out identified by its PIN. */
    String agentFinish(String type, String pin, boolean complete, String agentId) {
        Activity a = null;
        // When a PIN matches more than one pending activity, the last one in the list is taken.
        for (Activity x : st.activities)
            if (x.type.equals(type) && x.status.startsWith("PENDING") && x.pin != null && x.pin.equals(pin)) a = x;
        if (a == null) throw Http.notFound("pin", "No pending " + type + " with this PIN");
        // With no agentId the first seeded agent is used.
        Agent agent = st.cfg.cashAgents.stream().filter(g -> agentId == null || agentId.equals(g.cashAgentId)).findFirst()
                .orElseThrow(() -> Http.notFound("agent", "Unknown cash agent"));
        User u = st.users.get(a.requesterUserId);
        a.recipient = Store.business(agent.userId, agent.name);
        a.extra.put("cashAgentId", agent.cashAgentId);
        if (!complete) {
            if (type.equals("CASH_OUT")) st.credit(u, a.amount.add(a.fee));
            a.status = "DENIED_MANUAL";
        } else {
            if (type.equals("CASH_IN")) {
                st.credit(u, a.amount);
                // This runs before the status is set below, so the cash-in being completed is not
                // yet counted and the user's first successful cash-in gets the incentive.
                boolean first = st.activities.stream().noneMatch(x -> x.type.equals("CASH_IN")
                        && u.id.equals(x.requesterUserId) && x.status.equals("SUCCESSFUL_TRANSFER"));
                if (first) st.grantIncentive(u, "FIRST_CASH_IN");
            }
            a.status = "SUCCESSFUL_TRANSFER";
            st.completed(u, type);
        }
        a.requesterBalance = u.balance;
        a.description = (type.equals("CASH_IN") ? "Cash in" : "Cash out") + " at " + agent.name;
        System.out.println("[notify] " + Store.phone(u) + " " + type + " " + a.status + " " + a.amount + " at " + agent.name);
        return a.tgn;
    }

    // ---------------------------------------------------------------- airtime and operators

    private Object airtime(Req r) {
        User u = r.user;
        String cc = blank(r.str("recipientCountryCode")) ? u.countryCode : Store.normCc(r.str("recipientCountryCode"));
        String mobile = blank(r.str("recipientMobile")) ? u.mobile : Store.normMobile(r.str("recipientMobile"));
        // Only +95 numbers are matched to an operator; any other country code fails with
        // INVALID_NUMBER.
        Mno mno = cc.equals("+95") ? st.mnoForMobile(mobile) : null;
        if (mno == null || mobile.length() < 7) throw ApiError.of(400, "INVALID_NUMBER", "recipientMobile", "No operator serves this number");
        BigDecimal amount = r.amount("amount");
        List<Integer> allowed = st.cfg.airtime.amounts;
        // intValue drops the decimals, so an amount of 1000.50 passes when 1000 is an allowed
        // amount.
        if (!allowed.isEmpty() && !allowed.contains(amount.intValue()))
            throw Http.badFormat("amount", "Top-up amounts are " + allowed);
        long dayAgo = st.now() - 86_400_000L;
        long recent = st.activities.stream().filter(a -> a.type.equals("AIR_TIME_TOPUP") && u.id.equals(a.requesterUserId)
                && (cc + mobile).equals(a.extra.get("recipientMobile")) && a.created > dayAgo).count();
        if (recent >= st.cfg.airtime.maxPerRecipientPerDay)
            throw ApiError.of(400, "ATTEMPTS_EXCEEDED", "recipientMobile", "Too many top-ups to this number today");
        String name = blank(r.str("recipientName")) ? Store.phone(u) : r.str("recipientName");
        BigDecimal fee = st.fee("AIR_TIME_TOPUP", amount, null);
        st.checkDebit(u, "AIR_TIME_TOPUP", amount, fee, name, null);
        st.debit(u, amount.add(fee));
        Model.Party p = Store.business(mno.id, name);
        p.username = cc + " " + mobile;
        // An operator with confirmSeconds confirms the top-up that long after it is sent (Store.sweep).
        Activity a = st.newActivity("AIR_TIME_TOPUP", mno.confirmSeconds > 0 ? "PENDING" : "SUCCESSFUL_TRANSFER", amount, u, p);
        if (mno.confirmSeconds > 0) a.extra.put("confirmAt", st.now() + mno.confirmSeconds * 1000L);
        a.fee = fee;
        a.debitUserId = u.id;
        a.mnoId = mno.id;
        a.requesterBalance = u.balance;
        a.extra.put("recipientMobile", cc + mobile);
        a.description = "Airtime for " + name + " (" + cc + " " + mobile + ", " + mno.name + ")";
        st.completed(u, "AIR_TIME_TOPUP");
        System.out.println("[mno] " + mno.name + " credited " + amount.intValue() + " airtime to " + cc + " " + mobile);
        return obj("topupAmount", amount.intValue(), "recipientName", name, "countryCode", cc, "mobile", mobile,
                "logoUrl", mno.logoUrl);
    }

    private Object updateMno(Req r) {
        String id = r.req("mno");
        if (st.mno(id) == null) throw Http.notFound("mno", "Unknown mobile network operator");
        r.user.mnoId = id;
        return null;   // 204: the SDK reads this reply as Void
    }

    // ---------------------------------------------------------------- incentives

    private Object incentives(Req r) {
        List<Object> out = new ArrayList<>();
        for (UserIncentive i : st.cfg.userIncentives)
            if (r.user.id.equals(i.userId) && !i.claimed)
                out.add(obj("incentiveType", i.incentiveType, "userIncentiveId", i.userIncentiveId, "incentiveId", i.incentiveId,
                        "incentiveAmount", money(i.incentiveAmount), "userIncentiveCreationTime", i.created));
        return out;
    }

    private Object claimIncentive(Req r) {
        User u = r.user;
        String id = r.req("userIncentiveId");
        UserIncentive inc = st.cfg.userIncentives.stream().filter(i -> u.id.equals(i.userId) && id.equals(i.userIncentiveId))
                .findFirst().orElseThrow(() -> Http.notFound("incentive", "No such incentive"));
        if (inc.claimed) throw ApiError.of(400, "ATTEMPTS_EXCEEDED", "incentive", "This bonus was already claimed");
        Mno mno = st.mno(u.mnoId);
        if (mno == null) throw ApiError.of(400, "INCOMPLETE_PROFILE", "mno", "No mobile network operator is set for this account");
        inc.claimed = true;
        BigDecimal amount = money(inc.incentiveAmount);
        Activity a;
        if (st.cfg.incentiveCreditsWallet) {
            st.credit(u, amount);
            a = st.newActivity("EMONEY_CREDIT", "SUCCESSFUL_TRANSFER", amount, null, st.party(u));
            a.requester = Store.business("incentives", "Bonus programme");
            a.recipientUserId = u.id;
            a.recipientBalance = u.balance;
        } else {
            a = st.newActivity("AIR_TIME_TOPUP", "SUCCESSFUL_TRANSFER", amount, null, st.party(u));
            a.requester = Store.business("incentives", "Bonus programme");
            a.recipientUserId = u.id;
            a.mnoId = mno.id;
            System.out.println("[mno] " + mno.name + " credited " + amount + " bonus airtime to " + Store.phone(u));
        }
        a.description = inc.incentiveType + " bonus";
        return obj("status", 200, "userIncentiveId", inc.userIncentiveId);
    }

    // ---------------------------------------------------------------- bank (MOB) account

    private User mob(User u) {
        if (u.mobAccountNumber == null) throw Http.notFound("mobAccount", "No bank account is linked to this wallet");
        if (u.mobBalance == null) u.mobBalance = money(BigDecimal.ZERO);
        return u;
    }

    private Object mobTransfer(Req r, boolean commit) {
        User u = mob(r.user);
        BigDecimal amount = r.amount("amount");
        BigDecimal fee = st.fee("MOB_TRANSFER", amount, null);
        try {
            st.checkDebit(u, "MOB_TRANSFER", amount, fee, "Bank account " + u.mobAccountNumber, null);
        } catch (ApiError e) {
            // The bank transfer screen reads debitAmount as the amount before the fee.
            @SuppressWarnings("unchecked")
            Map<String, Object> info = (Map<String, Object>) e.body.get("additionalInfo");
            if (info != null) info.put("debitAmount", money(amount));
            throw e;
        }
        if (!commit) return obj("amount", amount, "fee", fee, "totalAmount", amount.add(fee));
        st.debit(u, amount.add(fee));
        u.mobBalance = money(u.mobBalance.add(amount));
        Activity a = st.newActivity("CONSUMER_BANK_TRANSFER", "SUCCESSFUL_TRANSFER", amount, u,
                Store.business("mob:" + u.mobAccountNumber, "Bank account " + u.mobAccountNumber));
        a.fee = fee;
        a.debitUserId = u.id;
        a.requesterBalance = u.balance;
        a.description = "Transfer to bank account " + u.mobAccountNumber;
        return obj("amount", amount, "fee", fee, "totalAmount", amount.add(fee), "mobBalance", u.mobBalance,
                "ongoBalance", u.balance, "transactionId", a.tgn);
    }

    private Object mobWithdraw(Req r, boolean commit) {
        User u = mob(r.user);
        BigDecimal amount = r.amount("amount");
        st.checkBounds("MOB_WITHDRAW", amount, null);
        if (u.mobBalance.compareTo(amount) < 0)
            throw ApiError.of(400, "INSUFFICIENT_FUNDS", "mobBalance", "Not enough money in the bank account")
                    .info(obj("debitAmount", amount, "fee", money(BigDecimal.ZERO), "balance", u.mobBalance,
                            "accountNumber", u.mobAccountNumber, "recipientFormattedName", fullName(u)));
        if (!commit) return obj("amount", amount);
        u.mobBalance = money(u.mobBalance.subtract(amount));
        st.credit(u, amount);
        Activity a = st.newActivity("BANK_CASH_TRANSFER", "SUCCESSFUL_TRANSFER", amount, null, st.party(u));
        a.requester = Store.business("mob:" + u.mobAccountNumber, "Bank account " + u.mobAccountNumber);
        a.recipientUserId = u.id;
        a.recipientBalance = u.balance;
        a.description = "Withdrawal from bank account " + u.mobAccountNumber;
        return obj("amount", amount, "mobBalance", u.mobBalance, "ongoBalance", u.balance, "transactionId", a.tgn);
    }

    // ---------------------------------------------------------------- rewards

    private Map<String, Object> rewardJson(UserReward ur, boolean detail) {
        RewardDef d = st.rewards.get(ur.rewardId);
        String status = st.rewardStatus(ur);
        Map<String, Object> m = obj(detail ? "rewardId" : "userRewardId", detail ? d.id : ur.userRewardId,
                "businessName", d.businessName, "englishGoal", d.englishGoal, "englishSummary", d.englishSummary,
                "burmeseGoal", d.burmeseGoal, "burmeseSummary", d.burmeseSummary, "logoUrl", d.logoUrl,
                "transactionType", d.transactionType, "status", status, "rewardType", d.rewardType, "expiration", ur.expiration);
        if (detail) {
            m.put("userRewardId", ur.userRewardId);
            m.put("englishEarnedAnnouncement", d.englishEarnedAnnouncement);
            m.put("englishHowToRedeem", d.englishHowToRedeem);
            m.put("englishTermsAndConditions", d.englishTermsAndConditions);
            m.put("burmeseEarnedAnnouncement", d.burmeseEarnedAnnouncement);
            m.put("burmeseHowToRedeem", d.burmeseHowToRedeem);
            m.put("burmeseTermsAndConditions", d.burmeseTermsAndConditions);
            m.put("merchantLocations", d.merchantLocations);
            m.put("backgroundUrl", d.backgroundUrl);
            m.put("businessUrl", d.businessUrl);
            m.put("pin", "UNCLAIMED".equals(status) ? ur.pin : null);
        }
        return m;
    }

    private Object rewards(Req r) {
        long soon = st.now() + 7 * 86_400_000L;
        long earned = 0, toUnlock = 0, expiring = 0;
        List<Object> list = new ArrayList<>();
        for (UserReward ur : st.cfg.userRewards) {
            if (!r.user.id.equals(ur.userId) || !st.rewards.containsKey(ur.rewardId)) continue;
            String status = st.rewardStatus(ur);
            if (status.equals("UNCLAIMED")) {
                earned++;
                if (ur.expiration != null && Store.parseIso(ur.expiration) < soon) expiring++;
            }
            if (status.equals("OFFERED")) toUnlock++;
            list.add(rewardJson(ur, false));
        }
        return obj("earnedCount", earned, "toUnlockCount", toUnlock, "expiringSoonCount", expiring, "rewards", list);
    }

    private Object rewardDetail(Req r) {
        String id = r.var("rewardId");
        UserReward ur = st.cfg.userRewards.stream().filter(x -> r.user.id.equals(x.userId)
                && (id.equals(x.userRewardId) || id.equals(x.rewardId))).findFirst().orElse(null);
        if (ur == null || "EXPIRED".equals(st.rewardStatus(ur))) throw Http.notFound("reward", "This reward does not exist or has expired");
        return rewardJson(ur, true);
    }

    /** A business checks (verify) and then takes (redeem) a customer's earned reward by its PIN. */
    private Object redeem(Req r, boolean commit) {
        String pin = r.req("pin"), id = r.req("rewardId");
        UserReward ur = st.cfg.userRewards.stream().filter(x -> pin.equals(x.pin)
                && (id.equals(x.userRewardId) || id.equals(x.rewardId))).findFirst()
                .orElseThrow(() -> Http.notFound("reward", "No reward matches this PIN and id"));
        RewardDef d = st.rewards.get(ur.rewardId);
        String status = st.rewardStatus(ur);
        if (status.equals("EXPIRED")) throw Http.expired("reward", "This reward has expired");
        if (status.equals("CLAIMED")) throw Http.noUpdate("successful", "This reward was already redeemed");
        if (!status.equals("UNCLAIMED")) throw Http.noUpdate("reward", "This reward has not been earned yet");
        if (ur.userId.equals(r.user.id)) throw Http.illegal("reward", "You cannot redeem your own reward");
        if (d.merchantUserId != null && !d.merchantUserId.equals(r.user.id))
            throw Http.illegal("merchant", "This reward is redeemed by " + d.businessName + " only");
        if (commit) {
            ur.status = "CLAIMED";
            System.out.println("[reward] " + d.englishSummary + " redeemed by " + fullName(r.user));
        }
        return obj("englishSummary", d.englishSummary, "burmeseSummary", d.burmeseSummary, "logoUrl", d.logoUrl);
    }

    // ---------------------------------------------------------------- history and polling

    private static boolean involves(Activity a, String userId) {
        return userId.equals(a.requesterUserId) || userId.equals(a.recipientUserId);
    }

    private Object search(Req r) {
        String uid = r.user.id;
        long from = fromDate(r.str("dateFrom"));
        int page = Math.max(0, r.dec("page") == null ? 0 : r.dec("page").intValue());
        int size = st.cfg.pageSize;
        List<Activity> mine = st.activities.stream().filter(a -> involves(a, uid) && a.created >= from)
                .sorted(Comparator.comparingLong((Activity a) -> a.created).reversed()).toList();
        // pages rounds up: 21 activities at a page size of 10 give 3 pages; with no activities
        // pages is 0, and page 0 still reports last as true.
        int total = mine.size(), pages = (total + size - 1) / size;
        List<Object> content = new ArrayList<>();
        for (int i = page * size; i < Math.min(total, (page + 1) * size); i++) content.add(st.activityJson(mine.get(i), uid));
        return obj("content", content, "first", page == 0, "last", page >= pages - 1, "number", page,
                "numberOfElements", content.size(), "size", size, "totalElements", total, "totalPages", pages);
    }

    /** dateFrom as a date, a date-time, epoch milliseconds, or a number of days back; empty = all. */
    private long fromDate(String s) {
        if (blank(s)) return 0;
        try {
            // Up to four digits means days back and ten or more means epoch milliseconds; five to
            // nine digits go to parseIso, fail there and come back as BAD_DATE.
            if (s.matches("\\d{1,4}")) return st.now() - Long.parseLong(s) * 86_400_000L;
            if (s.matches("\\d{10,}")) return Long.parseLong(s);
            return Store.parseIso(s);
        } catch (RuntimeException e) {
            throw ApiError.of(400, "BAD_DATE", "dateFrom", "dateFrom is not a date");
        }
    }

    /** Incoming requests (invoices, merchant payment requests, cash transfers) not yet returned by a poll. */
    private Object poll(Req r) {
        String uid = r.user.id;
        List<Object> out = new ArrayList<>();
        for (Activity a : st.activities) {
            // polledBy.add is false for a user who already got this activity, so each request is
            // returned once per user; the default branch removes the mark again so that other
            // types are not consumed.
            if (!uid.equals(a.recipientUserId) || !a.status.startsWith("PENDING") || !a.polledBy.add(uid)) continue;
            switch (a.type) {
                case "DISTRIBUTOR_PAYMENT" -> {
                    Distributor d = st.distributors.get((String) a.extra.get("distributorId"));
                    out.add(obj("activityType", a.type, "amount", a.amount, "distributorName", d.businessName,
                            "distributorEmployeeUserId", d.employeeUserId, "invoiceNumber", a.extra.get("invoiceNumber"),
                            "logoUrl", d.logoUrl, "transactionGroupNumber", a.tgn, "customField1", a.extra.get("customField1"),
                            "customField1Label", d.customField1Label, "customField1LabelMm", d.customField1LabelMm));
                }
                case "MERCHANT_PAYMENT" -> out.add(obj("activityType", a.type, "amount", a.amount,
                        "consumerName", fullName(st.users.get(a.requesterUserId)), "consumerUserId", a.requesterUserId,
                        "transactionGroupNumber", a.tgn));
                case "CASH_AGENT_CASH_TRANSFER" -> out.add(obj("activityType", a.type, "amount", a.amount,
                        "requesterAgentId", a.extra.get("cashAgentId"), "requesterFormattedName", a.requester.businessName,
                        "requesterUserId", a.requester.id, "transactionGroupNumber", a.tgn));
                default -> a.polledBy.remove(uid);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- cash agent locations

    private Map<String, Object> geoJson(Agent g) {
        return obj("mobile", g.mobile, "cashAgentId", g.cashAgentId, "cashAgentName", g.name, "street", g.street,
                "city", g.city, "emoneyStatus", g.emoneyStatus, "countryCode", g.countryCode, "latitude", g.latitude,
                "longitude", g.longitude, "cashStatus", g.cashStatus, "agentType", g.agentType);
    }

    /** Agent list for the offline map; honours If-Modified-Since with 304 when nothing changed. */
    private Object agentLocations(Req r) {
        long since = 0;
        String ims = r.header("If-Modified-Since");
        if (!blank(ims)) {
            try {
                since = ZonedDateTime.parse(ims.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
            } catch (RuntimeException ignored) {
                since = 0;
            }
        }
        // The newest agent update time is compared with If-Modified-Since in whole seconds, since
        // that header carries no finer part.
        long newest = 0;
        List<Object> out = new ArrayList<>();
        for (Agent g : st.cfg.cashAgents) {
            newest = Math.max(newest, Store.parseIso(g.updated));
            Map<String, Object> m = obj("name", g.name, "mobile", g.mobile, "countryCode", g.countryCode, "street", g.street,
                    "city", g.city, "latitude", g.latitude, "longitude", g.longitude);
            m.putAll(g.hours);
            out.add(m);
        }
        // The app replaces its whole agent table with the reply, so it gets the full list or 304.
        Reply reply = since > 0 && newest / 1000 <= since / 1000 ? new Reply(304, null) : new Reply(200, out);
        reply.headers.put("Last-Modified", DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", java.util.Locale.ENGLISH)
                .format(java.time.Instant.ofEpochMilli(newest).atZone(java.time.ZoneOffset.UTC)));
        return reply;
    }
}
