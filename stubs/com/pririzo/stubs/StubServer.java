/*
 * Stand-in back ends: the game's login service, tracker and payment service, which can't be had
 * here. One small in-process HTTP server on this machine (127.0.0.1, a free port) with its state in
 * memory. The system property yh.server points the SDK at it (see loginlib.HTTPTools.post): the
 * request for https://HOST/PATH comes here as /HOST/PATH. Every answer is Result JSON
 * {"code", "msg", "data"}, code 0 for success.
 */
package com.pririzo.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Each request is split into a host (the first path segment) and the rest of the path, its JSON
 * body is parsed (any non-object body counts as empty), and route then checks the SHA-1 signature
 * for the paths in SIGNED, records the body, and passes it to the login, track or payment handler
 * by host suffix. A body whose app is not this appId gets an empty expected sign, so it fails with
 * 401. Unknown hosts or paths get HTTP 404 with no body, and a RuntimeException gets a code 500
 * answer sent with HTTP 200. route and the public accessors are synchronized, so the account,
 * token, code and payment state is all guarded by the server's own lock.
 */
public class StubServer {
    /** The fields each signed request is signed with, as the SDK's requests name them. */
    private static final Map<String, String[]> SIGNED = new HashMap<>();

    static {
        SIGNED.put("/api/game/v1/account/create", new String[]{"app", "os", "imei", "aid", "mac", "timestamp"});
        SIGNED.put("/api/game/v1/token/validate", new String[]{"app", "token", "timestamp"});
        SIGNED.put("/api/game/v1/smscode/send", new String[]{"app", "phoneNumber", "uuid", "timestamp"});
        SIGNED.put("/api/game/v1/account/smsLogin", new String[]{"app", "phoneNumber", "smsCode", "timestamp"});
        SIGNED.put("/api/game/v1/account/bindPhone", new String[]{"app", "timestamp", "phoneNumber", "smsCode"});
        SIGNED.put("/api/game/v1/config/realName", new String[]{"app", "timestamp"});
        SIGNED.put("/api/game/v1/payment/payConfig", new String[]{"app", "timestamp"});
        SIGNED.put("/api/game/v1/payment/order/create", new String[]{"app", "channelId", "extra", "payload", "productId", "timestamp"});
    }

    /** An account as the SDK's YHLoginResponse reads it. */
    static class Account {
        String userId;
        String token;
        long expire;
        boolean bind;
        String phone;
        boolean adult;
        boolean verified;
    }

    private final String appId;
    private final String appKey;
    private final Gson gson = new Gson();
    private final Random random = new Random();
    private HttpServer server;

    private final Map<String, Account> deviceAccounts = new HashMap<>();
    private final Map<String, Account> phoneAccounts = new HashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, List<JsonObject>> received = new HashMap<>();
    private JsonObject realNameConfig = new JsonObject();
    private JsonObject payments = new JsonObject();
    private boolean userIdForced;
    private String forcedUserId;
    private int orderCount;
    private int accountCount;

    public StubServer(String appId, String appKey) {
        this.appId = appId;
        this.appKey = appKey;
        setRealNameConfig(true, false, 60, allowAll(), allowAll());
    }

    /** Starts on a free port of 127.0.0.1 and returns the value for yh.server. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return url();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** What the server received at HOST/PATH, oldest first. */
    public synchronized List<JsonObject> received(String hostAndPath) {
        List<JsonObject> list = received.get(hostAndPath);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /** The last code sent to the phone, as its log shows it. */
    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    public synchronized void setRealNameConfig(boolean open, boolean force, int heart, String notAdult, String notVerified) {
        realNameConfig = new JsonObject();
        realNameConfig.addProperty("open", open);
        realNameConfig.addProperty("force", force);
        realNameConfig.addProperty("heart", heart);
        realNameConfig.addProperty("notAdult", notAdult);
        realNameConfig.addProperty("notVerified", notVerified);
    }

    /** Adds a product to a payment (made at its first product); payments keep their order. */
    public synchronized void putProduct(String payment, String productId, String name, String price) {
        if (!payments.has(payment)) {
            JsonObject entry = new JsonObject();
            entry.add("products", new JsonObject());
            payments.add(payment, entry);
        }
        JsonObject product = new JsonObject();
        product.addProperty("name", name);
        product.addProperty("price", price);
        payments.getAsJsonObject(payment).getAsJsonObject("products").add(productId, product);
    }

    /** From now on the tracker answers every event with this user id, null included. */
    public synchronized void answerUserId(String userId) {
        userIdForced = true;
        forcedUserId = userId;
    }

    /** A week of play-time slots that all allow play. */
    public static String allowAll() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 7 * 48; i++) {
            sb.append('1');
        }
        return sb.toString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        int status = 200;
        try {
            String uri = exchange.getRequestURI().getPath();
            int slash = uri.indexOf('/', 1);
            String host = slash < 0 ? uri.substring(1) : uri.substring(1, slash);
            String path = slash < 0 ? "/" : uri.substring(slash);
            JsonElement parsed = JsonParser.parseString(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            JsonObject body = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
            String token = exchange.getRequestHeaders().getFirst("token");
            JsonObject result = route(host, path, body, token);
            if (result == null) {
                status = 404;
                answer = "";
            } else {
                answer = gson.toJson(result);
            }
        } catch (RuntimeException e) {
            answer = gson.toJson(fail(500, "bad request: " + e.getMessage()));
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JsonObject route(String host, String path, JsonObject body, String token) {
        String[] signed = SIGNED.get(path);
        if (signed != null && !sign(body, signed).equals(string(body, "sign"))) {
            return fail(401, "sign error");
        }
        received.computeIfAbsent(host + path, k -> new ArrayList<>()).add(body);
        if (host.endsWith("login-service.example")) {
            return login(path, body, token);
        } else if (host.endsWith("track.example")) {
            return track(host, path, body);
        } else if (host.endsWith("paysdk.example") || host.endsWith("payments.example")) {
            return payment(path, body);
        }
        return null;
    }

    private JsonObject login(String path, JsonObject body, String token) {
        switch (path) {
            case "/api/game/v1/account/create": {
                String device = string(body, "imei") + "|" + string(body, "aid");
                Account account = deviceAccounts.get(device);
                if (account == null) {
                    account = newAccount();
                    deviceAccounts.put(device, account);
                }
                return ok(gson.toJsonTree(account));
            }
            case "/api/game/v1/token/validate": {
                Account account = tokens.get(string(body, "token"));
                return account == null ? fail(1001, "token invalid") : ok(gson.toJsonTree(account));
            }
            case "/api/game/v1/smscode/send": {
                String phone = string(body, "phoneNumber");
                if (phone == null || !phone.matches("\\d{11}")) {
                    return fail(1002, "手机号格式错误");
                }
                String code = String.format("%06d", random.nextInt(1000000));
                smsCodes.put(phone, code);
                System.out.println("[stub login service] sms code for " + phone + ": " + code);
                return ok(new JsonObject());
            }
            case "/api/game/v1/account/smsLogin": {
                String phone = string(body, "phoneNumber");
                if (!codeMatches(phone, string(body, "smsCode"))) {
                    return fail(1003, "验证码错误");
                }
                Account account = phoneAccounts.get(phone);
                if (account == null) {
                    account = newAccount();
                    account.bind = true;
                    account.phone = phone;
                    phoneAccounts.put(phone, account);
                }
                return ok(gson.toJsonTree(account));
            }
            case "/api/game/v1/account/bindPhone": {
                Account account = tokens.get(token);
                if (account == null) {
                    return fail(1001, "token invalid");
                }
                String phone = string(body, "phoneNumber");
                if (!codeMatches(phone, string(body, "smsCode"))) {
                    return fail(1003, "验证码错误");
                }
                account.bind = true;
                account.phone = phone;
                phoneAccounts.put(phone, account);
                return ok(null);
            }
            case "/api/game/v1/account/realNameVerify": {
                Account account = tokens.get(token);
                if (account == null) {
                    return fail(1001, "token invalid");
                }
                String name = string(body, "realName");
                String id = string(body, "idNumber");
                Calendar birth = birthDate(id);
                if (name == null || name.isEmpty() || birth == null) {
                    return fail(1004, "身份信息无效");
                }
                birth.add(Calendar.YEAR, 18);
                account.verified = true;
                account.adult = !birth.after(Calendar.getInstance());
                return ok(gson.toJsonTree(account));
            }
            case "/api/game/v1/config/realName":
                return ok(realNameConfig);
            default:
                return null;
        }
    }

    private JsonObject track(String host, String path, JsonObject body) {
        if (!path.equals("/api/sdk/v1/event")) {
            return null;
        }
        if (host.startsWith("pubapi.")) {
            JsonObject answer = new JsonObject();
            answer.addProperty("code", 0);
            return answer;
        }
        JsonObject data = new JsonObject();
        String userId = string(body, "user_id");
        data.addProperty("userId", userIdForced ? forcedUserId
                : userId != null ? userId : UUID.randomUUID().toString().replace("-", ""));
        return ok(data);
    }

    private JsonObject payment(String path, JsonObject body) {
        switch (path) {
            case "/api/game/v1/payment/payConfig": {
                JsonObject config = new JsonObject();
                config.addProperty("version", "1");
                config.add("payments", payments.deepCopy());
                return ok(config);
            }
            case "/api/game/v1/payment/order/create": {
                String channel = string(body, "channelId");
                String productId = string(body, "productId");
                JsonObject payment = payments.getAsJsonObject(channel);
                JsonObject product = payment == null ? null
                        : payment.getAsJsonObject("products").getAsJsonObject(productId);
                if (product == null) {
                    return fail(2001, "product not found");
                }
                String orderId = String.format("YH%08d", ++orderCount);
                JsonObject extra = new JsonObject();
                if (channel.equals("wechat")) {
                    extra.addProperty("appId", "wx-stub");
                    extra.addProperty("partnerId", "stub-partner");
                    extra.addProperty("prepayId", "prepay-" + orderId);
                    extra.addProperty("packageSign", "Sign=WXPay");
                    extra.addProperty("nonceStr", UUID.randomUUID().toString().replace("-", ""));
                    extra.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
                    extra.addProperty("sign", orderId);
                } else {
                    extra.addProperty("sdk_data", "out_trade_no=" + orderId + "&total_amount="
                            + string(product, "price") + "&subject=" + string(product, "name"));
                }
                JsonObject order = new JsonObject();
                order.addProperty("orderId", orderId);
                order.add("extra", extra);
                return ok(order);
            }
            default:
                return null;
        }
    }

    private Account newAccount() {
        Account account = new Account();
        account.userId = String.valueOf(100000 + ++accountCount);
        account.token = UUID.randomUUID().toString().replace("-", "");
        account.expire = System.currentTimeMillis() / 1000 + 30L * 24 * 3600;
        tokens.put(account.token, account);
        return account;
    }

    private boolean codeMatches(String phone, String code) {
        return phone != null && code != null && code.equals(smsCodes.get(phone));
    }

    /** The birth date in characters 7 to 14 (yyyyMMdd) of an 18-character ID number. */
    private static Calendar birthDate(String id) {
        if (id == null || id.length() != 18) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        format.setLenient(false);
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(format.parse(id.substring(6, 14)));
            return calendar;
        } catch (ParseException e) {
            return null;
        }
    }

    /** SHA-1 of the sorted fields' values followed by the app key. */
    private String sign(JsonObject body, String[] fields) {
        String[] sorted = fields.clone();
        Arrays.sort(sorted);
        StringBuilder sb = new StringBuilder();
        for (String field : sorted) {
            if (body.has(field) && !body.get(field).isJsonNull()) {
                sb.append(body.get(field).getAsString());
            }
        }
        sb.append(appKey);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(sb.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return appId.equals(string(body, "app")) ? hex.toString() : "";
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String string(JsonObject body, String key) {
        JsonElement element = body.get(key);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject result = new JsonObject();
        result.addProperty("code", 0);
        result.addProperty("msg", "success");
        if (data != null) {
            result.add("data", data);
        }
        return result;
    }

    private static JsonObject fail(int code, String msg) {
        JsonObject result = new JsonObject();
        result.addProperty("code", code);
        result.addProperty("msg", msg);
        return result;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
