// Part of the stand-in for the app's backend server (not the real one): OAuth tokens, sign-up,
// uniqueness checks, PIN rules and reset, profile, mobile/email confirmation and device activation.
package ie.valdenia.stubserver;

import ie.valdenia.stubserver.Http.ApiError;
import ie.valdenia.stubserver.Http.Reply;
import ie.valdenia.stubserver.Http.Req;
import ie.valdenia.stubserver.Model.Code;
import ie.valdenia.stubserver.Model.Device;
import ie.valdenia.stubserver.Model.Mno;
import ie.valdenia.stubserver.Model.Token;
import ie.valdenia.stubserver.Model.User;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static ie.valdenia.stubserver.Http.obj;
import static ie.valdenia.stubserver.MoneyServer.Auth.*;
import static ie.valdenia.stubserver.Store.blank;

final class AuthUserApi {
    private final Store st;

    AuthUserApi(Store st) { this.st = st; }

    void register(MoneyServer s) {
        s.route("POST", "/oauth/token", BASIC, this::token);
        s.route("POST", "/oauth/token/revoke", BASIC, this::revoke);
        s.route("POST", "/users", CLIENT, this::createUser);
        s.route("GET", "/users/countrycodes", CLIENT, r -> st.cfg.countryCodes);
        s.route("GET", "/users/securityquestions", CLIENT, r -> obj("securityQuestions", st.cfg.securityQuestions));
        s.route("GET", "/users/uniquemobile", CLIENT, this::uniqueMobile);
        s.route("GET", "/users/unique", CLIENT, this::unique);
        s.route("GET", "/users/uniquenationalid", CLIENT, this::unique);
        s.route("GET", "/users/pincomplexity", CLIENT, r -> { Store.checkPinComplexity(r.q("pin")); return obj("valid", true); });
        s.route("PUT", "/users/verifycontact", CLIENT, this::securityQuestion);
        s.route("POST", "/users/passwordreset", CLIENT, this::passwordReset);
        s.route("POST", "/users/{userKey}/recover", CLIENT, this::recover);
        s.route("GET", "/users/{userId}", USER_ANY_DEVICE, r -> st.userJson(r.user));
        s.route("PUT", "/users/{userId}", USER, this::updateUser);
        s.route("PUT", "/users/{userId}/pin", USER, this::updatePin);
        s.route("POST", "/users/{userId}/verify/mobile", USER_ANY_DEVICE, this::sendMobileCode);
        s.route("POST", "/users/{userId}/mobileconfirm", USER_ANY_DEVICE, r -> confirmCode(r, "mobile", "mobileConfirmationCode"));
        s.route("POST", "/users/{userId}/emailconfirm", USER, r -> confirmCode(r, "email", "emailConfirmationCode"));
        s.route("POST", "/users/{userId}/device", USER_ANY_DEVICE, this::registerDevice);
        s.route("POST", "/users/{userId}/device/verify", USER_ANY_DEVICE, this::resendDeviceCode);
        s.route("POST", "/users/{userId}/device/confirm", USER_ANY_DEVICE, this::confirmDevice);
        s.route("GET", "/users/accounts/consumer_emoney/{userId}", USER, r -> obj("balance", r.user.balance,
                "accountNumber", r.user.username, "accountOpen", true, "allowNegativeBalance", false,
                "name", "consumer_emoney", "formattedUsername", Store.phone(r.user)));
    }

    // ---------------------------------------------------------------- tokens

    private Token issue(String kind, String userId, String device, long lifetimeSeconds) {
        Token t = new Token();
        t.value = UUID.randomUUID().toString();
        t.kind = kind;
        t.userId = userId;
        t.deviceUuid = device;
        t.expiresAt = st.now() + lifetimeSeconds * 1000;
        st.tokens.put(t.value, t);
        return t;
    }

    private Object token(Req r) {
        Map<String, String> f = r.form();
        String grant = f.get("grant_type");
        if (blank(grant)) throw ApiError.oauth(400, "invalid_request", "Missing grant type");
        String device = !blank(f.get("x-deviceuuid")) ? f.get("x-deviceuuid") : r.header("X-deviceuuid");
        switch (grant) {
            case "client_credentials": {
                Token t = issue("client", null, device, st.cfg.clientTokenLifetimeSeconds);
                return obj("access_token", t.value, "token_type", "bearer", "expires_in", st.cfg.clientTokenLifetimeSeconds,
                        "scope", "read write");
            }
            case "pin_mobile_application": {
                User u = st.findByMobile(f.get("countrycode"), f.get("mobile"));
                if (u == null) throw ApiError.oauth(401, "unauthorized", "User was not found using provided credentials");
                return login(u, f.get("pin"), f.get("application"), device);
            }
            case "password": {
                User u = st.findAny(f.get("username"));
                if (u == null) throw ApiError.oauth(401, "unauthorized", "User was not found using provided credentials");
                return login(u, f.get("password"), f.get("application"), device);
            }
            case "refresh_token": {
                Token old = st.tokens.get(String.valueOf(f.get("refresh_token")));
                if (old == null || !"refresh".equals(old.kind) || old.revoked || old.expiresAt <= st.now())
                    throw ApiError.oauth(400, "invalid_grant", "Invalid refresh token");
                User u = st.users.get(old.userId);
                if (u.disabled) throw ApiError.oauth(400, "invalid_grant", "User is disabled");
                old.revoked = true;
                Token previous = st.tokens.get(old.pairedWith);
                if (previous != null) previous.revoked = true;
                return userToken(u, old.deviceUuid);
            }
            default:
                throw ApiError.oauth(400, "unsupported_grant_type", "Unsupported grant type: " + grant);
        }
    }

    /** PIN check with the lockout rule: the configured number of consecutive misses locks the account. */
    private Object login(User u, String pin, String application, String device) {
        if (u.disabled) throw ApiError.oauth(400, "invalid_grant", "User is disabled");
        if (u.lockedUntil != 0 && st.now() >= u.lockedUntil) { u.lockedUntil = 0; u.failedPins = 0; }
        if (u.lockedUntil != 0) throw ApiError.oauth(400, "invalid_grant", "User account is locked");
        if (application != null && !application.equals("consumer_mobile"))
            throw ApiError.oauth(400, "invalid_grant", "Bad credentials");
        if (pin == null || !pin.equals(u.pin)) {
            u.failedPins++;
            if (u.failedPins >= st.cfg.maxPinAttempts) {
                u.lockedUntil = st.cfg.lockMinutes > 0 ? st.now() + st.cfg.lockMinutes * 60_000 : Long.MAX_VALUE;
                System.out.println("[auth] " + Store.phone(u) + " locked after " + u.failedPins + " wrong PINs");
                throw ApiError.oauth(400, "invalid_grant", "User account is locked");
            }
            throw ApiError.oauth(400, "invalid_grant", "Bad credentials");
        }
        u.failedPins = 0;
        return userToken(u, device);
    }

    private Object userToken(User u, String device) {
        Token access = issue("user", u.id, device, st.cfg.tokenLifetimeSeconds);
        Token refresh = issue("refresh", u.id, device, st.cfg.refreshTokenLifetimeSeconds);
        access.pairedWith = refresh.value;
        refresh.pairedWith = access.value;
        Device d = device == null ? null : u.devices.get(device);
        return obj("access_token", access.value, "token_type", "bearer", "refresh_token", refresh.value,
                "expires_in", st.cfg.tokenLifetimeSeconds, "scope", "read write", "userId", u.id,
                "logoUrl", u.logoUrl, "deviceVerified", d != null && d.verified,
                "authorities", List.of(obj("authority", u.role)));
    }

    private Object revoke(Req r) {
        String value = r.form().get("token");
        if (value != null) {
            value = value.trim().replaceFirst("(?i)^bearer\\s+", "");
            Token t = st.tokens.get(value);
            if (t != null) {
                t.revoked = true;
                Token pair = st.tokens.get(t.pairedWith);
                if (pair != null) pair.revoked = true;
            }
        }
        return obj("revoked", true);
    }

    // ---------------------------------------------------------------- sign-up and checks

    private Object createUser(Req r) {
        String cc = Store.normCc(r.req("countryCode"));
        String mobile = Store.normMobile(r.req("mobile"));
        String pin = r.req("pin");
        Store.checkPinComplexity(pin);
        if (st.findByMobile(cc, mobile) != null) throw Http.duplicate("mobile", "This mobile number is already registered");
        String email = r.str("email"), username = r.str("username"), nationalId = r.str("nationalId");
        if (st.findByEmail(email) != null) throw Http.duplicate("email", "This email is already registered");
        if (!blank(username) && st.findByUsername(username) != null) throw Http.duplicate("username", "This username is taken");
        if (!blank(nationalId) && byNationalId(nationalId) != null) throw Http.duplicate("nationalId", "This national id is registered");
        User u = new User();
        u.id = UUID.randomUUID().toString();
        u.countryCode = cc;
        u.mobile = mobile;
        u.pin = pin;
        u.username = blank(username) ? cc.substring(1) + mobile : username;
        u.firstName = r.str("firstName");
        u.middleName = r.str("middleName");
        u.lastName = r.str("lastName");
        u.email = blank(email) ? null : email;
        u.language = blank(r.str("language")) ? "en" : r.str("language");
        u.dob = checkDate("dob", r.str("dob"));
        u.nationalId = blank(nationalId) ? null : nationalId;
        u.street = r.str("street");
        u.city = r.str("city");
        u.postalCode = r.str("postalCode");
        u.country = r.str("country");
        u.securityQuestion = r.str("securityQuestion");
        u.securityAnswer = r.str("securityAnswer");
        u.balance = Http.money(java.math.BigDecimal.ZERO);
        st.users.put(u.id, u);
        System.out.println("[user] created " + Store.phone(u) + " (" + u.id + ")");
        sendMobileCode(u);
        if (u.email != null) sendEmailCode(u);
        return new Reply(201, st.userJson(u));
    }

    private User byNationalId(String id) {
        for (User u : st.users.values()) if (id.equalsIgnoreCase(u.nationalId)) return u;
        return null;
    }

    private Object uniqueMobile(Req r) {
        if (blank(r.q("mobileNumber"))) throw Http.empty("mobileNumber");
        if (st.findByMobile(r.q("countryCode"), r.q("mobileNumber")) != null)
            throw Http.duplicate("mobile", "This mobile number is already registered");
        return obj("mobileUnique", true);
    }

    /** /users/unique?email= or ?username=, and /users/uniquenationalid?nationalid=; taken answers 409. */
    private Object unique(Req r) {
        boolean email = r.q("email") == null || st.findByEmail(r.q("email")) == null;
        boolean username = r.q("username") == null || st.findByUsername(r.q("username")) == null;
        boolean nid = r.q("nationalid") == null || byNationalId(r.q("nationalid")) == null;
        Map<String, Object> body = obj("emailUnique", email, "usernameUnique", username, "nationalIdUnique", nid);
        return email && username && nid ? body : new Reply(409, body);
    }

    private static String checkDate(String attr, String value) {
        if (blank(value)) return null;
        try {
            return LocalDate.parse(value.trim()).toString();
        } catch (RuntimeException e) {
            throw ApiError.of(400, "BAD_DATE", attr, attr + " must be a date like 1990-04-17");
        }
    }

    // ---------------------------------------------------------------- PIN reset

    /** Finds the account a reset or security-question request names, by username, mobile, email or contact. */
    private User resetUser(Req r) {
        User u = st.findByUsername(r.str("username"));
        if (u == null && !blank(r.str("userMobile"))) u = st.findByMobile(r.str("userMobileCountryCode"), r.str("userMobile"));
        if (u == null) u = st.findByEmail(r.str("userEmail"));
        String contact = r.str("userContact");
        if (u == null && !blank(contact))
            u = contact.contains("@") ? st.findByEmail(contact) : st.findByMobile(r.str("userMobileCountryCode"), contact);
        if (u == null) throw Http.notFound("user", "No account matches these details");
        return u;
    }

    private Object securityQuestion(Req r) {
        User u = resetUser(r);
        return obj("securityQuestion", u.securityQuestion == null ? "" : u.securityQuestion);
    }

    private Object passwordReset(Req r) {
        User u = resetUser(r);
        String answer = r.str("securityAnswer");
        if (!blank(answer) && !blank(u.securityAnswer) && !answer.trim().equalsIgnoreCase(u.securityAnswer.trim()))
            throw Http.notMatch("securityAnswer", "The security answer does not match");
        String token = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        u.resetToken = new Code(token, st.now() + st.cfg.resetTokenLifetimeSeconds * 1000);
        st.lastCodes.put("reset:" + u.id, token);
        String link = st.cfg.resetLinkBase + "?u=" + u.id + "&p=" + token;
        boolean byEmail = !blank(r.str("userEmail")) || (r.str("userContact") != null && r.str("userContact").contains("@"));
        if (byEmail && u.email != null) System.out.println("[email] " + u.email + " PIN reset link " + link);
        else st.sms(u, "PIN reset link", link);
        return obj("userContactMethod", byEmail && u.email != null ? "EMAIL" : "MOBILE");
    }

    private Object recover(Req r) {
        User u = st.findAny(r.var("userKey"));
        if (u == null) u = st.findByUsername(r.str("username"));
        if (u == null) throw Http.notFound("user", "No such user");
        String temp = r.str("tempPassword");
        if (u.resetToken == null || st.now() > u.resetToken.expiresAt || !u.resetToken.value.equals(temp))
            throw Http.notFound("token", "The reset link is invalid or has expired");
        String pin = r.req("newPin");
        Store.checkPinComplexity(pin);
        u.pin = pin;
        u.resetToken = null;
        u.failedPins = 0;
        u.lockedUntil = 0;
        System.out.println("[auth] " + Store.phone(u) + " PIN reset");
        return obj("reset", true);
    }

    // ---------------------------------------------------------------- profile

    private Object updateUser(Req r) {
        User u = r.user;
        String email = r.str("email");
        if (email != null && !email.equalsIgnoreCase(String.valueOf(u.email))) {
            User other = st.findByEmail(email);
            if (other != null && other != u) throw Http.duplicate("email", "This email is already registered");
            u.email = blank(email) ? null : email.trim();
            u.emailConfirmedDate = null;
            u.emailStartDate = Store.iso(st.now());
            if (u.email != null) sendEmailCode(u);
        }
        String cc = r.str("countryCode"), mobile = r.str("mobile");
        if (!blank(mobile)) {
            String ncc = blank(cc) ? u.countryCode : Store.normCc(cc), nm = Store.normMobile(mobile);
            if (!(ncc.equals(u.countryCode) && nm.equals(u.mobile))) {
                if (st.findByMobile(ncc, nm) != null) throw Http.duplicate("mobile", "This mobile number is already registered");
                u.countryCode = ncc;
                u.mobile = nm;
                u.mobileVerified = false;
                u.mobileConfirmedDate = null;
            }
        }
        String nid = r.str("nationalId");
        if (!blank(nid)) {
            User other = byNationalId(nid);
            if (other != null && other != u) throw Http.duplicate("nationalId", "This national id is registered");
            u.nationalId = nid.trim();
        }
        if (r.str("dob") != null) u.dob = checkDate("dob", r.str("dob"));
        if (r.str("passportExpiration") != null) u.passportExpiration = checkDate("passportExpiration", r.str("passportExpiration"));
        if (r.str("street") != null) u.street = r.str("street");
        else if (r.str("address") != null) u.street = r.str("address");
        if (r.str("city") != null) u.city = r.str("city");
        if (r.str("country") != null) u.country = r.str("country");
        if (r.str("postalCode") != null) u.postalCode = r.str("postalCode");
        if (r.str("fatherName") != null) u.fatherName = r.str("fatherName");
        if (r.str("language") != null) u.language = r.str("language");
        if (r.str("nationality") != null) u.nationality = r.str("nationality");
        if (r.str("occupation") != null) u.occupation = r.str("occupation");
        if (r.str("firstName") != null) u.firstName = r.str("firstName");
        if (r.str("lastName") != null) u.lastName = r.str("lastName");
        return st.userJson(u);
    }

    private Object updatePin(Req r) {
        if (!r.req("currentPin").equals(r.user.pin)) throw Http.notMatch("currentPin", "The current PIN is wrong");
        String pin = r.req("newPin");
        Store.checkPinComplexity(pin);
        r.user.pin = pin;
        return obj("updated", true);
    }

    private Object sendMobileCode(Req r) {
        sendMobileCode(r.user);
        return obj("sent", true);
    }

    private void sendMobileCode(User u) {
        u.mobileCode = new Code(st.code6(), st.now() + st.cfg.codeLifetimeSeconds * 1000);
        st.lastCodes.put("mobile:" + u.id, u.mobileCode.value);
        st.sms(u, "mobile confirmation code", u.mobileCode.value);
    }

    private void sendEmailCode(User u) {
        u.emailCode = new Code(st.code6(), st.now() + 86_400_000L);
        st.lastCodes.put("email:" + u.id, u.emailCode.value);
        System.out.println("[email] " + u.email + " confirmation code " + u.emailCode.value);
    }

    private Object confirmCode(Req r, String kind, String field) {
        User u = r.user;
        Code c = kind.equals("mobile") ? u.mobileCode : u.emailCode;
        checkCode(c, r.req(field), field);
        if (kind.equals("mobile")) {
            u.mobileCode = null;
            u.mobileVerified = true;
            u.mobileConfirmedDate = Store.iso(st.now());
            // The code went by SMS to the number and was typed on this device, as an activation
            // code is: a new account's device is activated with it.
            if (r.token.deviceUuid != null) st.device(u, r.token.deviceUuid).verified = true;
        } else {
            u.emailCode = null;
            u.emailConfirmedDate = Store.iso(st.now());
        }
        return obj("confirmed", true);
    }

    /** Shared code rules: none pending, expired, too many wrong tries, or wrong. */
    private void checkCode(Code c, String given, String attr) {
        if (c == null) throw Http.notFound(attr, "No code is pending; request a new one");
        if (st.now() > c.expiresAt) throw Http.expired(attr, "The code has expired; request a new one");
        if (c.attempts >= st.cfg.maxCodeAttempts) throw ApiError.of(400, "ATTEMPTS_EXCEEDED", attr, "Too many wrong codes; request a new one");
        if (!c.value.equals(given == null ? null : given.trim())) {
            c.attempts++;
            throw Http.notMatch(attr, "The code is not correct");
        }
    }

    // ---------------------------------------------------------------- devices

    private String deviceUuid(Req r) {
        String uuid = r.str("deviceUuid");
        if (blank(uuid)) uuid = r.header("X-deviceuuid");
        if (blank(uuid)) uuid = r.token.deviceUuid;
        if (blank(uuid)) throw Http.empty("deviceUuid");
        return uuid.trim();
    }

    private void sendDeviceCode(User u, Device d) {
        d.code = new Code(st.code6(), st.now() + st.cfg.codeLifetimeSeconds * 1000);
        st.lastCodes.put("device:" + d.uuid, d.code.value);
        st.lastCodes.put("deviceOf:" + u.id, d.code.value);
        st.sms(u, "activation code", d.code.value);
    }

    private Object registerDevice(Req r) {
        User u = r.user;
        Device d = st.device(u, deviceUuid(r));
        if (r.str("pushId") != null) d.pushId = r.str("pushId");
        if (r.str("deviceModel") != null) d.model = r.str("deviceModel");
        if (r.str("osVersion") != null) d.os = r.str("osVersion");
        if (r.str("appVersion") != null) d.appVersion = r.str("appVersion");
        if (r.str("phoneType") != null) d.phoneType = r.str("phoneType");
        if (!d.verified) sendDeviceCode(u, d);
        return obj("deviceUuid", d.uuid, "verified", d.verified);
    }

    private Object resendDeviceCode(Req r) {
        Device d = st.device(r.user, deviceUuid(r));
        if (d.verified) throw Http.noUpdate("device", "This device is already verified");
        sendDeviceCode(r.user, d);
        return obj("deviceUuid", d.uuid, "verified", false);
    }

    private Object confirmDevice(Req r) {
        User u = r.user;
        Device d = st.device(u, deviceUuid(r));
        if (!d.verified || d.code != null) {
            checkCode(d.code, r.str("deviceConfirmationCode"), "deviceConfirmationCode");
            d.verified = true;
            d.code = null;
            System.out.println("[auth] " + Store.phone(u) + " verified device " + d.uuid);
        }
        if (u.mnoId == null) {
            Mno m = st.mnoForMobile(u.mobile);
            if (m != null) u.mnoId = m.id;
        }
        return obj("mnoAutoAssigned", u.mnoId != null);
    }
}
