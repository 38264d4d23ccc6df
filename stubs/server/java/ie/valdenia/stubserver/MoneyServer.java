// Part of the stand-in for the app's backend server (not the real one): entry point, routing,
// authentication and the small static API that tests use.
//
// Usage:
//   javac -cp gson-2.8.6.jar -d out $(find stubs/server/java -name '*.java')
//   java -cp out:gson-2.8.6.jar ie.valdenia.stubserver.MoneyServer [port] [seed.json]
//   Port: arg 1, else -Dstubserver.port, else 18080 (0 = any free port); binds 127.0.0.1 only.
//   Seed: arg 2, else -Dstubserver.seed, else stubs/server/seed.json (relative to the working dir).
//   SMS that cannot be sent are printed: "[sms] +95 9770000001 activation code 123456".
//   GET /_stub/codes lists the latest codes; unauthenticated hooks play the other parties:
//   POST /_stub/cashin/complete?pin=&agent= (also cashin/deny, cashout/complete, cashout/deny),
//   /_stub/invoice?distributor=&countryCode=&mobile=&invoice=&amount=, /_stub/cashtransfer?agent=&...,
//   /_stub/clock?advanceSeconds=.  Tests: MoneyServer s = MoneyServer.start(0); s.port(); s.stop().
package ie.valdenia.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import ie.valdenia.stubserver.Http.ApiError;
import ie.valdenia.stubserver.Http.Reply;
import ie.valdenia.stubserver.Http.Req;
import ie.valdenia.stubserver.Model.Token;
import ie.valdenia.stubserver.Model.User;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static ie.valdenia.stubserver.Http.obj;

public final class MoneyServer {

    /** Who may call a route. */
    enum Auth {
        NONE,
        /** "Authorization: Basic <appKey>" exactly as in the seed (the token endpoints). */
        BASIC,
        /** The Basic app key, or any live bearer token (client or user). */
        CLIENT,
        /** A live user token from a verified device, for the user named in the path. */
        USER,
        /**
         * Like USER, but the device may still be unverified (device activation, mobile
         * confirmation, reading the account).
         */
        USER_ANY_DEVICE
    }

    interface Handler { Object handle(Req r); }

    private record Route(String method, String[] segs, Auth auth, Handler handler) {}

    /** Path variables that name the calling user and must match the token's user. */
    private static final List<String> SELF_VARS = List.of("userId", "consumerUserId", "consumerMerchantUserId");

    private final List<Route> routes = new ArrayList<>();
    final Store store;
    private final HttpServer http;
    private final ExecutorService pool;
    private final WalletApi wallet;
    private final MerchantApi merchant;
    private final TrackingApi tracking;

    private MoneyServer(int port, Store store) throws IOException {
        this.store = store;
        new AuthUserApi(store).register(this);
        wallet = new WalletApi(store);
        wallet.register(this);
        new BillPayApi(store).register(this);
        merchant = new MerchantApi(store);
        merchant.register(this);
        tracking = new TrackingApi(store);
        tracking.register(this);
        new PlacesApi(store).register(this);
        registerStubRoutes();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newFixedThreadPool(8);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    // ---------------------------------------------------------------- static API

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stubserver.port", 18080);
        Path seed = args.length > 1 ? Paths.get(args[1]) : defaultSeed();
        MoneyServer s = start(port, seed);
        System.out.println("[stubserver] listening on " + s.baseUrl() + " with seed " + seed.toAbsolutePath());
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
    }

    public static MoneyServer start(int port) throws IOException { return start(port, defaultSeed()); }

    public static MoneyServer start(int port, Path seedFile) throws IOException {
        try (Reader in = Files.newBufferedReader(seedFile, StandardCharsets.UTF_8)) {
            return new MoneyServer(port, new Store(Http.GSON.fromJson(in, Model.Seed.class)));
        }
    }

    static Path defaultSeed() { return Paths.get(System.getProperty("stubserver.seed", "stubs/server/seed.json")); }

    public int port() { return http.getAddress().getPort(); }
    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The last activation code sent for a device UUID, or null. */
    public String lastDeviceCode(String deviceUuid) { synchronized (store) { return store.lastCodes.get("device:" + deviceUuid); } }

    /** The last code of a kind ("mobile", "email", "reset") sent to a user, or null. */
    public String lastCode(String kind, String countryCode, String mobile) {
        synchronized (store) { return store.lastCodes.get(kind + ":" + userId(countryCode, mobile)); }
    }

    public String userId(String countryCode, String mobile) {
        synchronized (store) { User u = store.findByMobile(countryCode, mobile); return u == null ? null : u.id; }
    }

    public BigDecimal balance(String countryCode, String mobile) {
        synchronized (store) { User u = store.findByMobile(countryCode, mobile); return u == null ? null : u.balance; }
    }

    public BigDecimal balanceOf(String userId) {
        synchronized (store) { User u = store.users.get(userId); return u == null ? null : u.balance; }
    }

    /** A user reward's status (OFFERED, UNCLAIMED, CLAIMED, EXPIRED), or null. */
    public String rewardStatus(String userRewardId) {
        synchronized (store) {
            return store.cfg.userRewards.stream().filter(r -> r.userRewardId.equals(userRewardId))
                    .map(store::rewardStatus).findFirst().orElse(null);
        }
    }

    /** The push id registered for a user's device, or null. */
    public String pushId(String countryCode, String mobile, String deviceUuid) {
        synchronized (store) {
            User u = store.findByMobile(countryCode, mobile);
            Model.Device d = u == null ? null : u.devices.get(deviceUuid);
            return d == null ? null : d.pushId;
        }
    }

    /** The location tracking and analytics collectors: what the app reported to them. */
    public TrackingApi tracking() { return tracking; }

    /** Moves the server clock forward, e.g. to expire tokens, codes or pending cash-ins. */
    public void advanceClock(long seconds) { synchronized (store) { store.clockOffsetMillis += seconds * 1000; } }

    /** Publishes an app version, e.g. ("consumer.android.min", 64), as the accounts report it. */
    public void setAppVersion(String key, int version) { synchronized (store) { store.cfg.appVersions.put(key, version); } }

    /** What a cash agent does when the customer shows the PIN: completes (or denies) the cash-in/out. */
    public String agentCashIn(String pin, boolean complete, String agentId) {
        synchronized (store) { return wallet.agentFinish("CASH_IN", pin, complete, agentId); }
    }

    public String agentCashOut(String pin, boolean complete, String agentId) {
        synchronized (store) { return wallet.agentFinish("CASH_OUT", pin, complete, agentId); }
    }

    /** A distributor sends an invoice to a user; returns its transaction group number. */
    public String sendInvoice(String distributorId, String countryCode, String mobile, String invoiceNumber, BigDecimal amount) {
        synchronized (store) { return merchant.sendInvoice(distributorId, countryCode, mobile, invoiceNumber, amount); }
    }

    /** A cash agent sends a cash-transfer request to a user; returns its transaction group number. */
    public String requestCashTransfer(String agentId, String countryCode, String mobile, BigDecimal amount) {
        synchronized (store) { return merchant.requestCashTransfer(agentId, countryCode, mobile, amount); }
    }

    // ---------------------------------------------------------------- routing

    void route(String method, String path, Auth auth, Handler handler) {
        routes.add(new Route(method, path.substring(1).split("/"), auth, handler));
    }

    private void registerStubRoutes() {
        route("GET", "/_stub/codes", Auth.NONE, r -> store.lastCodes);
        route("POST", "/_stub/cashin/complete", Auth.NONE, r -> obj("transactionGroupNumber", wallet.agentFinish("CASH_IN", r.q("pin"), true, r.q("agent"))));
        route("POST", "/_stub/cashin/deny", Auth.NONE, r -> obj("transactionGroupNumber", wallet.agentFinish("CASH_IN", r.q("pin"), false, r.q("agent"))));
        route("POST", "/_stub/cashout/complete", Auth.NONE, r -> obj("transactionGroupNumber", wallet.agentFinish("CASH_OUT", r.q("pin"), true, r.q("agent"))));
        route("POST", "/_stub/cashout/deny", Auth.NONE, r -> obj("transactionGroupNumber", wallet.agentFinish("CASH_OUT", r.q("pin"), false, r.q("agent"))));
        route("POST", "/_stub/invoice", Auth.NONE, r -> obj("transactionGroupNumber", merchant.sendInvoice(r.q("distributor"),
                r.q("countryCode"), r.q("mobile"), r.q("invoice"), new BigDecimal(r.q("amount")))));
        route("POST", "/_stub/cashtransfer", Auth.NONE, r -> obj("transactionGroupNumber", merchant.requestCashTransfer(r.q("agent"),
                r.q("countryCode"), r.q("mobile"), new BigDecimal(r.q("amount")))));
        route("POST", "/_stub/clock", Auth.NONE, r -> {
            store.clockOffsetMillis += Long.parseLong(r.q("advanceSeconds")) * 1000;
            return obj("offsetSeconds", store.clockOffsetMillis / 1000);
        });
        route("GET", "/app/upgrade", Auth.NONE, r -> Reply.text(200, "Local stand-in server: the app upgrade page would be here.\n"));
        route("GET", "/app/message", Auth.NONE, r -> Reply.text(200, "Local stand-in server: the contact page would be here.\n"));
        route("GET", "/emerchant/pay", Auth.NONE, r -> Reply.text(200, "Local stand-in server: open this payment in the app.\n"));
    }

    private void handle(HttpExchange ex) {
        Reply reply;
        String path = ex.getRequestURI().getPath();
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Req r = new Req(ex.getRequestMethod().toUpperCase(), path, ex.getRequestURI().getRawQuery(), ex.getRequestHeaders(), body);
            Object result;
            synchronized (store) {
                store.sweep();
                result = dispatch(r);
            }
            reply = result instanceof Reply ? (Reply) result : result == null ? new Reply(204, null) : new Reply(200, result);
        } catch (ApiError e) {
            reply = new Reply(e.status, e.body);
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            reply = new Reply(500, obj("errors", List.of(obj("errorType", "SYSTEM_EXCEPTION", "message", String.valueOf(e)))));
        }
        System.out.println("[http] " + ex.getRequestMethod() + " " + path + " -> " + reply.status);
        try (ex) {
            write(ex, reply);
        } catch (IOException e) {
            System.out.println("[http] could not write reply: " + e);
        }
    }

    private static void write(HttpExchange ex, Reply reply) throws IOException {
        reply.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        if (reply.body == null) {
            ex.sendResponseHeaders(reply.status, -1);
            return;
        }
        byte[] bytes = (reply.body instanceof String s ? s : Http.GSON.toJson(reply.body)).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Picks the route with the most literal segments among those matching method and path. */
    private Object dispatch(Req r) {
        String[] segs = r.path.length() > 1 ? r.path.substring(1).split("/") : new String[]{""};
        Route best = null;
        int bestScore = -1;
        boolean pathKnown = false;
        for (Route rt : routes) {
            if (rt.segs.length != segs.length) continue;
            int score = 0;
            boolean ok = true;
            for (int i = 0; i < segs.length && ok; i++) {
                if (rt.segs[i].startsWith("{")) continue;
                if (rt.segs[i].equals(segs[i])) score++;
                else ok = false;
            }
            if (!ok) continue;
            pathKnown = true;
            if (rt.method.equals(r.method) && score > bestScore) { best = rt; bestScore = score; }
        }
        if (best == null)
            throw ApiError.oauth(pathKnown ? 405 : 404, pathKnown ? "method_not_allowed" : "not_found",
                    "No handler for " + r.method + " " + r.path);
        for (int i = 0; i < segs.length; i++)
            if (best.segs[i].startsWith("{")) r.vars.put(best.segs[i].substring(1, best.segs[i].length() - 1), segs[i]);
        authorize(best, r);
        return best.handler.handle(r);
    }

    // ---------------------------------------------------------------- authentication

    private boolean basicOk(String header) {
        return header != null && header.trim().regionMatches(true, 0, "Basic ", 0, 6)
                && header.trim().substring(6).trim().equals(store.cfg.appKey);
    }

    private Token bearer(String header) {
        if (header == null || !header.trim().regionMatches(true, 0, "Bearer ", 0, 7)) return null;
        Token t = store.tokens.get(header.trim().substring(7).trim());
        if (t == null) {
            t = new Token();                 // unknown value: treated like an expired token
            t.kind = "unknown";
        }
        return t;
    }

    private boolean live(Token t) { return t.value != null && !t.revoked && t.expiresAt > store.now(); }

    private void authorize(Route rt, Req r) {
        String h = r.header("Authorization");
        if (rt.auth == Auth.NONE) return;
        if (rt.auth == Auth.BASIC) {
            if (!basicOk(h)) throw ApiError.oauth(401, "unauthorized", "Bad client credentials");
            return;
        }
        Token t = bearer(h);
        if (rt.auth == Auth.CLIENT) {
            if (basicOk(h)) return;
            if (t == null) throw ApiError.oauth(401, "unauthorized", "Full authentication is required to access this resource");
            if (!live(t) || "refresh".equals(t.kind))
                throw ApiError.oauth(401, "invalid_token", "Client not valid: the access token is unknown, revoked or expired");
            r.token = t;
            r.user = t.userId == null ? null : store.users.get(t.userId);
            return;
        }
        if (t == null) throw ApiError.oauth(401, "unauthorized", "Full authentication is required to access this resource");
        if (!live(t)) throw ApiError.oauth(401, "invalid_token",
                t.value == null ? "Invalid access token" : "Access token expired: " + t.value);
        if (!"user".equals(t.kind)) throw ApiError.oauth(403, "access_denied", "A user token is required");
        User u = store.users.get(t.userId);
        if (u == null || u.disabled) throw ApiError.oauth(401, "invalid_token", "Invalid access token: user is not active");
        for (String v : SELF_VARS)
            if (r.vars.containsKey(v) && !r.vars.get(v).equals(u.id) && !r.vars.get(v).equals(u.username))
                throw ApiError.oauth(403, "access_denied", "Access is denied");
        if (rt.auth == Auth.USER) {
            Model.Device d = t.deviceUuid == null ? null : u.devices.get(t.deviceUuid);
            if (d == null || !d.verified) throw ApiError.of(403, "UNVERIFIED", "device", "This device is not verified yet");
        }
        r.token = t;
        r.user = u;
    }
}
