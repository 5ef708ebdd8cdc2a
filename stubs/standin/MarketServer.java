/*
 * Stand-in for the market's server and file hosts, which can't be reached here. It answers the
 * account, friends, netplay room, community, push, payment and licence API under
 * https://license.market.example/market-api and serves catalog.json, the APKs and the icons under
 * the S3 (https://s3.regru.cloud/example-market/), proxy (https://download.market.example:9443/s3/)
 * and site (https://license.market.example/downloads/) paths. It listens on 127.0.0.1:443 and
 * :9443; the JVM that plays the device maps the hosts to 127.0.0.1 (-Djdk.net.hosts.file) and
 * trusts its certificate (-Djavax.net.ssl.trustStore), so the app's URLs stay as written.
 * State lives in memory. Sign-in codes and captcha answers are random and written to the log
 * instead of being mailed. Billing answers unpaid and licences always refuse.
 */
package standin;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MarketServer {
    public static final String API = "/market-api";
    public static final String S3 = "/example-market/", PROXY = "/s3/", SITE = "/downloads/";
    private static MarketServer running;
    private final SecureRandom random = new SecureRandom();
    /** What the stand-in would have mailed or shown, one line per event. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    /** Paths that answer 503, so that a test or a run can take a source away. */
    public final Set<String> failing = Collections.synchronizedSet(new LinkedHashSet<>());
    /** Paths whose body trickles out in 16 KiB pieces, 100 ms apart. */
    public final Set<String> slow = Collections.synchronizedSet(new LinkedHashSet<>());
    public final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, JSONObject> challenges = new HashMap<>(), captchas = new HashMap<>(), qr = new HashMap<>();
    private final Map<String, String> invites = new HashMap<>();
    private final List<JSONObject> offers = new ArrayList<>(), matches = new ArrayList<>(), rooms = new ArrayList<>();
    /** The served files by name under the S3, proxy and site paths. */
    public final Map<String, byte[]> files = new HashMap<>();
    public final Map<String, String> pushTokens = new HashMap<>();

    public static final class Account {
        public final String id, email, friendCode;
        public String nickname = "Игрок", avatar = "preset:0";
        public boolean active;
        public final Set<String> friends = new LinkedHashSet<>(), requests = new LinkedHashSet<>();
        /** Products by id: {id, packageName, name, capacity, devices: [{id, name, active}]}. */
        public final Map<String, JSONObject> products = new LinkedHashMap<>();
        public final List<JSONObject> events = new ArrayList<>();
        Account(String id, String email, String friendCode) { this.id = id; this.email = email; this.friendCode = friendCode; }
    }

    private static final class Session {
        final Account account; final String deviceId, deviceName, publicKey;
        Session(Account account, String deviceId, String deviceName, String publicKey) {
            this.account = account; this.deviceId = deviceId; this.deviceName = deviceName; this.publicKey = publicKey;
        }
    }

    static final class Failure extends Exception {
        final int status; final String code;
        Failure(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }

    /** Starts the stand-in once for this JVM, or returns the running one. */
    public static synchronized MarketServer start() throws Exception {
        if (running == null) running = new MarketServer().listen();
        return running;
    }

    private MarketServer listen() throws Exception {
        files();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("standin.keystore", "target/standin-server.p12"))) {
            store.load(input, "standin".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "standin".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        for (int port : new int[]{443, 9443}) {
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 64);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "market-standin");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
        }
        return this;
    }

    public void log(String line) {
        log.add(line);
        System.out.println("[stand-in] " + line);
    }

    /** The last logged value after the given prefix, such as "code " + email + ": ". */
    public String last(String prefix) {
        synchronized (log) {
            for (int i = log.size() - 1; i >= 0; i--) if (log.get(i).startsWith(prefix)) return log.get(i).substring(prefix.length());
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        byte[] answer;
        String type = "application/json";
        try {
            if (failing.contains(path)) throw new Failure(503, "unavailable", "Источник недоступен");
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.startsWith(API + "/")) {
                JSONObject result;
                synchronized (this) { result = api(exchange, path.substring(API.length()), body); }
                answer = result.toString().getBytes(StandardCharsets.UTF_8);
            } else {
                String name = path.startsWith(S3) ? path.substring(S3.length())
                        : path.startsWith(PROXY) && exchange.getLocalAddress().getPort() == 9443 ? path.substring(PROXY.length())
                        : path.startsWith(SITE) ? path.substring(SITE.length()) : null;
                answer = name == null ? null : files.get(name);
                if (answer == null) throw new Failure(404, "not_found", "Нет такого файла");
                type = name.endsWith(".json") ? "application/json" : name.endsWith(".png") ? "image/png"
                        : "application/vnd.android.package-archive";
            }
        } catch (Failure failure) {
            status = failure.status;
            answer = error(failure.code, failure.getMessage());
        } catch (Exception error) {
            status = 400;
            answer = error("bad_request", String.valueOf(error.getMessage()));
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream output = exchange.getResponseBody()) {
            for (int at = 0; at < answer.length; at += 16384) {
                output.write(answer, at, Math.min(16384, answer.length - at));
                if (slow.contains(path)) {
                    output.flush();
                    try { Thread.sleep(100); } catch (InterruptedException stop) { return; }
                }
            }
        }
    }

    private static byte[] error(String code, String message) {
        return ("{\"error\":" + JSONObject.quote(code) + ",\"message\":" + JSONObject.quote(message) + "}").getBytes(StandardCharsets.UTF_8);
    }

    private JSONObject api(HttpExchange exchange, String path, byte[] raw) throws Exception {
        String method = exchange.getRequestMethod();
        JSONObject body = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
        String route = method + " " + path;
        switch (route) {
            case "POST /auth/captcha": return captcha(body);
            case "POST /auth/request": return requestCode(body);
            case "POST /auth/verify": return verify(body);
            case "POST /auth/qr/start": return qrStart(body);
            case "POST /auth/qr/poll": return qrPoll(body, false);
            case "POST /auth/qr/ack": return qrPoll(body, true);
            case "POST /friends/invite/preview": {
                Account inviter = byId(invites.get(body.optString("inviteToken")));
                if (inviter == null) throw new Failure(404, "invite_invalid", "Приглашение недействительно");
                return new JSONObject().put("nickname", inviter.nickname).put("avatar", inviter.avatar).put("friendCode", inviter.friendCode);
            }
            default:
        }
        Session session = session(exchange, method, path, raw);
        Account me = session.account;
        switch (route) {
            case "GET /me": return me(session);
            case "POST /profile": {
                String nickname = body.optString("nickname").trim();
                if (nickname.length() < 2 || nickname.length() > 24) throw new Failure(400, "invalid_nickname", "Никнейм: 2–24 символа");
                me.nickname = nickname;
                me.avatar = body.optString("avatar", me.avatar);
                return me(session);
            }
            case "POST /auth/logout":
                sessions.values().remove(session);
                return ok();
            case "POST /devices/detach": {
                JSONObject device = device(product(me, body.optString("productId")), body.optString("deviceId"));
                if (device == null) throw new Failure(404, "device_not_found", "Устройство не найдено");
                device.put("active", 0);
                return ok();
            }
            case "POST /activations":
            case "POST /licenses/refresh":
                throw new Failure(403, "license_refused", "Лицензия не выдана: покупка не подтверждена");
            case "POST /payments/check":
            case "POST /payments/sdk-create":
                return new JSONObject().put("orderId", body.optString("orderId")).put("status", "pending");
            case "POST /payments/sdk-config":
                return new JSONObject().put("productId", body.optString("productId")).put("paid", false);
            case "POST /push/register":
                pushTokens.put(me.id, body.getString("token"));
                return ok();
            case "POST /push/unregister":
                pushTokens.remove(me.id);
                return ok();
            case "POST /auth/qr/preview":
            case "POST /auth/qr/approve":
            case "POST /auth/qr/reject": return qrDecide(path, body, me);
            case "GET /friends": return friends(me);
            case "POST /friends/invite": {
                String token = hex(32);
                invites.put(token, me.id);
                return new JSONObject().put("inviteToken", token).put("nickname", me.nickname);
            }
            case "POST /friends/request": {
                Account target = null;
                for (Account account : accounts.values()) if (account.friendCode.equalsIgnoreCase(body.optString("friendCode").trim())) target = account;
                if (target == null || target == me) throw new Failure(404, "friend_not_found", "Игрок с таким кодом не найден");
                request(me, target);
                return ok();
            }
            case "POST /friends/action": return friendAction(me, body);
            case "POST /friends/presence":
                me.active = body.getBoolean("active");
                return ok();
            case "POST /friends/game-presence": return ok();
            case "GET /netplay/rooms": return roomList(me);
            case "POST /netplay/rooms": return createRoom(me, body);
            case "POST /netplay/ticket":
            case "POST /netplay/join":
            case "POST /netplay/close": return room(path, me, body);
            case "GET /community/catalog": return catalog();
            case "GET /community/board": return board(me);
            case "POST /community/offers": return offer(me, body);
            case "POST /community/respond": return respond(me, body);
            case "POST /community/action": {
                JSONObject offer = find(offers, "offerId", body.optString("offerId"));
                if (offer == null || !offer.getString("owner").equals(me.id)) throw new Failure(404, "offer_not_found", "Предложение не найдено");
                offer.put("state", "cancelled");
                return ok();
            }
            case "POST /community/cancel-match": {
                mine(me, body.optString("matchId")).put("state", "cancelled");
                return ok();
            }
            case "POST /community/friend": {
                JSONObject match = mine(me, body.optString("matchId"));
                request(me, byId(peer(match, me)));
                return ok();
            }
            case "POST /community/prepare": {
                JSONObject match = mine(me, body.optString("matchId"));
                return new JSONObject().put("matchId", match.getString("matchId")).put("ticket", hex(16));
            }
            case "GET /community/events": return events(me);
            default: throw new Failure(404, "not_found", "Неизвестный запрос " + route);
        }
    }

    private static JSONObject ok() throws Exception { return new JSONObject().put("ok", true); }

    private String hex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        StringBuilder out = new StringBuilder();
        for (byte value : data) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return out.toString();
    }

    private static long now() { return System.currentTimeMillis() / 1000; }

    // ---- sign-in

    private JSONObject captcha(JSONObject body) throws Exception {
        String answer = "";
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        for (int i = 0; i < 6; i++) answer += letters.charAt(random.nextInt(letters.length()));
        String id = hex(16);
        captchas.put(id, new JSONObject().put("answer", answer).put("email", body.optString("email")).put("expires", now() + 180));
        log("captcha " + id + ": " + answer);
        BitMatrix matrix = new QRCodeWriter().encode(answer, BarcodeFormat.QR_CODE, 180, 180);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < matrix.getWidth(); x++)
            for (int y = 0; y < matrix.getHeight(); y++) image.setRGB(x, y, matrix.get(x, y) ? 0x1c2945 : 0xffffff);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new JSONObject().put("captchaId", id).put("imageBase64", Base64.getEncoder().encodeToString(png.toByteArray()));
    }

    private JSONObject requestCode(JSONObject body) throws Exception {
        String email = body.getString("email").trim().toLowerCase(Locale.ROOT);
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Failure(400, "invalid_email", "Проверьте почту");
        // A TV asks without a captcha; every other client solves one first, once.
        if (!"tv".equals(body.optString("clientType"))) {
            JSONObject captcha = captchas.remove(body.optString("captchaId"));
            if (captcha == null || captcha.getLong("expires") < now() || !email.equalsIgnoreCase(captcha.getString("email"))
                    || !captcha.getString("answer").equalsIgnoreCase(body.optString("captchaAnswer").trim()))
                throw new Failure(400, "captcha_required", "Неверные символы с картинки. Введите новые.");
        }
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
        String id = hex(16);
        challenges.put(id, new JSONObject().put("email", email).put("code", code).put("expires", now() + 600)
                .put("deviceId", body.getString("deviceId")).put("deviceName", body.optString("deviceName"))
                .put("publicKey", body.getString("publicKey")));
        log("code " + email + ": " + code);
        return new JSONObject().put("challengeId", id).put("resendAfter", 60);
    }

    private JSONObject verify(JSONObject body) throws Exception {
        JSONObject challenge = challenges.get(body.optString("challengeId"));
        if (challenge == null || challenge.getLong("expires") < now()) throw new Failure(400, "code_expired", "Код устарел. Запросите новый.");
        if (!challenge.getString("code").equals(body.optString("code"))) throw new Failure(400, "code_invalid", "Неверный код");
        challenges.remove(body.optString("challengeId"));
        return signIn(account(challenge.getString("email")), challenge);
    }

    /** The account of this e-mail, made on its first sign-in. */
    public synchronized Account account(String email) {
        Account account = accounts.get(email);
        if (account == null) {
            String code = hex(6).toUpperCase(Locale.ROOT);
            account = new Account(hex(8), email, "ZALRIMEX-" + code.substring(0, 4) + "-" + code.substring(4, 8) + "-" + code.substring(8));
            accounts.put(email, account);
        }
        return account;
    }

    private JSONObject signIn(Account account, JSONObject device) throws Exception {
        String token = hex(32);
        sessions.put(token, new Session(account, device.getString("deviceId"), device.optString("deviceName"), device.getString("publicKey")));
        return new JSONObject().put("accessToken", token).put("email", account.email).put("accountId", account.id);
    }

    private Session session(HttpExchange exchange, String method, String path, byte[] body) throws Exception {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Session session = header == null || !header.startsWith("Bearer ") ? null : sessions.get(header.substring(7));
        if (session == null) throw new Failure(401, "unauthorized", "Войдите в аккаунт заново.");
        // The request must be signed by the device key of the sign-in.
        String signed = method + "\n" + path + "\n" + exchange.getRequestHeaders().getFirst("X-Market-Time") + "\n"
                + exchange.getRequestHeaders().getFirst("X-Market-Nonce") + "\n" + hex(MessageDigest.getInstance("SHA-256").digest(body));
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(session.publicKey))));
        signature.update(signed.getBytes(StandardCharsets.UTF_8));
        String value = exchange.getRequestHeaders().getFirst("X-Market-Signature");
        if (value == null || !signature.verify(Base64.getDecoder().decode(value))) throw new Failure(401, "unauthorized", "Подпись устройства не совпала");
        return session;
    }

    private static String hex(byte[] data) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte value : data) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return out.toString();
    }

    private JSONObject me(Session session) throws Exception {
        Account me = session.account;
        JSONArray products = new JSONArray();
        for (JSONObject product : me.products.values()) {
            int used = 0;
            JSONArray devices = product.optJSONArray("devices");
            for (int i = 0; devices != null && i < devices.length(); i++) used += devices.getJSONObject(i).optInt("active");
            products.put(new JSONObject(product.toString()).put("used", used));
        }
        return new JSONObject().put("accountId", me.id).put("email", me.email).put("nickname", me.nickname)
                .put("avatar", me.avatar).put("deviceId", session.deviceId).put("products", products);
    }

    private static JSONObject product(Account account, String id) throws Exception {
        JSONObject product = account.products.get(id);
        if (product == null) throw new Failure(404, "product_not_found", "Покупка не найдена");
        return product;
    }

    private static JSONObject device(JSONObject product, String id) throws Exception {
        JSONArray devices = product.optJSONArray("devices");
        for (int i = 0; devices != null && i < devices.length(); i++)
            if (id.equals(devices.getJSONObject(i).optString("id"))) return devices.getJSONObject(i);
        return null;
    }

    // ---- sign-in by QR

    private JSONObject qrStart(JSONObject body) throws Exception {
        String id = hex(16);
        byte[] token = new byte[32];
        random.nextBytes(token);
        JSONObject request = new JSONObject().put("requestId", id).put("pollToken", hex(32))
                .put("qrToken", Base64.getUrlEncoder().withoutPadding().encodeToString(token))
                .put("pairCode", String.format(Locale.ROOT, "%03d-%03d", random.nextInt(1000), random.nextInt(1000)))
                .put("expires", now() + 180).put("status", "pending")
                .put("deviceId", body.getString("deviceId")).put("deviceName", body.optString("deviceName"))
                .put("publicKey", body.getString("publicKey"));
        qr.put(id, request);
        return new JSONObject(request.toString()).put("expiresIn", 180);
    }

    private JSONObject qrRequest(JSONObject body, String tokenField) throws Exception {
        JSONObject request = qr.get(body.optString("requestId"));
        if (request == null || !request.getString(tokenField).equals(body.optString(tokenField)))
            throw new Failure(404, "qr_invalid", "QR-код недействителен. Получите новый на TV.");
        if (request.getLong("expires") < now()) throw new Failure(410, "qr_expired", "QR-код истёк. Получите новый на TV.");
        return request;
    }

    private JSONObject qrDecide(String path, JSONObject body, Account me) throws Exception {
        JSONObject request = qrRequest(body, "qrToken");
        if (!"pending".equals(request.getString("status"))) throw new Failure(409, "qr_used", "Вход уже подтверждён или отклонён");
        if (path.endsWith("/preview"))
            return new JSONObject().put("expiresIn", request.getLong("expires") - now())
                    .put("deviceName", request.getString("deviceName")).put("pairCode", request.getString("pairCode"));
        request.put("status", path.endsWith("/approve") ? "approved" : "rejected").put("email", me.email);
        return ok();
    }

    private JSONObject qrPoll(JSONObject body, boolean ack) throws Exception {
        JSONObject request = qrRequest(body, "pollToken");
        String status = request.getString("status");
        if (ack) {
            qr.remove(request.getString("requestId"));
            return ok();
        }
        JSONObject result = new JSONObject().put("status", status);
        if ("approved".equals(status) && !request.has("session"))
            request.put("session", signIn(accounts.get(request.getString("email")), request));
        if ("approved".equals(status)) result.put("session", request.getJSONObject("session"));
        return result;
    }

    // ---- friends

    private JSONObject person(Account account) throws Exception {
        return new JSONObject().put("accountId", account.id).put("nickname", account.nickname)
                .put("avatar", account.avatar).put("online", account.active);
    }

    private Account byId(String id) throws Exception {
        for (Account account : accounts.values()) if (account.id.equals(id)) return account;
        return null;
    }

    private void request(Account from, Account to) throws Exception {
        if (to == null || to == from) throw new Failure(404, "friend_not_found", "Игрок не найден");
        if (from.friends.contains(to.id)) throw new Failure(409, "already_friends", "Вы уже друзья");
        // Two requests that meet make the two accounts friends.
        if (from.requests.remove(to.id)) { from.friends.add(to.id); to.friends.add(from.id); return; }
        to.requests.add(from.id);
    }

    private JSONObject friends(Account me) throws Exception {
        JSONArray friends = new JSONArray(), incoming = new JSONArray(), outgoing = new JSONArray();
        for (String id : me.friends) friends.put(person(byId(id)));
        for (String id : me.requests) incoming.put(person(byId(id)));
        for (Account other : accounts.values()) if (other.requests.contains(me.id)) outgoing.put(person(other));
        return new JSONObject().put("friendCode", me.friendCode).put("friends", friends).put("incoming", incoming).put("outgoing", outgoing);
    }

    private JSONObject friendAction(Account me, JSONObject body) throws Exception {
        Account other = byId(body.optString("accountId"));
        if (other == null) throw new Failure(404, "friend_not_found", "Игрок не найден");
        switch (body.optString("action")) {
            case "accept":
                if (!me.requests.remove(other.id)) throw new Failure(404, "request_not_found", "Заявка не найдена");
                me.friends.add(other.id);
                other.friends.add(me.id);
                break;
            case "decline": me.requests.remove(other.id); break;
            case "cancel": other.requests.remove(me.id); break;
            case "remove": me.friends.remove(other.id); other.friends.remove(me.id); break;
            default: throw new Failure(400, "bad_action", "Неизвестное действие");
        }
        return ok();
    }

    // ---- netplay rooms

    private JSONObject roomView(JSONObject room, Account me) throws Exception {
        boolean owner = room.getString("owner").equals(me.id);
        Account inviter = byId(room.getString("owner"));
        return new JSONObject(room.toString()).put("role", owner ? 0 : 1).put("inviterNickname", inviter.nickname)
                .put("peer", person(byId(room.getString(owner ? "guest" : "owner")))).put("quickMatchId", "");
    }

    private JSONObject roomList(Account me) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject room : rooms)
            if (!"closed".equals(room.getString("state")) && (room.getString("owner").equals(me.id) || room.getString("guest").equals(me.id)))
                list.put(roomView(room, me));
        return new JSONObject().put("rooms", list);
    }

    private JSONObject createRoom(Account me, JSONObject body) throws Exception {
        Account friend = byId(body.optString("friendAccountId"));
        if (friend == null || !me.friends.contains(friend.id)) throw new Failure(403, "not_friends", "Пригласить можно только друга");
        JSONObject room = new JSONObject().put("roomId", UUID.randomUUID().toString()).put("productId", body.getString("productId"))
                .put("gameId", body.optString("gameId")).put("gameTitle", body.optString("gameTitle"))
                .put("owner", me.id).put("guest", friend.id).put("state", "waiting");
        rooms.add(room);
        event(friend, "invitation", new JSONObject().put("room", roomView(room, friend)));
        return new JSONObject().put("room", roomView(room, me));
    }

    private JSONObject room(String path, Account me, JSONObject body) throws Exception {
        JSONObject room = find(rooms, "roomId", body.optString("roomId"));
        if (room == null || !(room.getString("owner").equals(me.id) || room.getString("guest").equals(me.id)))
            throw new Failure(404, "room_not_found", "Комната не найдена");
        if (path.endsWith("/close")) room.put("state", "closed");
        else if (path.endsWith("/join")) room.put("state", "joined");
        else return new JSONObject().put("roomId", room.getString("roomId")).put("ticket", hex(16)).put("expiresIn", 60);
        return new JSONObject().put("room", roomView(room, me));
    }

    private static JSONObject find(List<JSONObject> list, String key, String value) throws Exception {
        for (JSONObject item : list) if (item.getString(key).equals(value)) return item;
        return null;
    }

    // ---- community board and events

    private static final String[][] APPS = {
            {"dendy-sega-yookassa", "Sega / Dendy", "SEGA:Битва роботов", "SEGA:Уличный бой 2", "NES_DENDY:Танковый бой", "NES_DENDY:Двойные драконы"},
            {"super-nintendo-yookassa", "Super Nintendo / NES", "SUPER_NINTENDO:Гонки на картах", "SUPER_NINTENDO:Братья-пилоты"},
            {"nintendo64-yookassa", "Nintendo 64", "N64:Теннис вчетвером", "N64:Гонки по радуге"}};

    private JSONObject catalog() throws Exception {
        JSONArray applications = new JSONArray();
        for (String[] app : APPS) {
            JSONArray games = new JSONArray();
            for (int i = 2; i < app.length; i++) {
                String[] game = app[i].split(":");
                games.put(new JSONObject().put("id", app[0].split("-")[0] + "-" + (i - 1)).put("title", game[1]).put("system", game[0]));
            }
            applications.put(new JSONObject().put("id", app[0]).put("name", app[1]).put("games", games));
        }
        return new JSONObject().put("applications", applications);
    }

    private JSONObject game(String productId, String gameId) throws Exception {
        JSONArray applications = catalog().getJSONArray("applications");
        for (int a = 0; a < applications.length(); a++) {
            JSONObject app = applications.getJSONObject(a);
            if (!app.getString("id").equals(productId)) continue;
            JSONArray games = app.getJSONArray("games");
            for (int g = 0; g < games.length(); g++)
                if (games.getJSONObject(g).getString("id").equals(gameId))
                    return new JSONObject(games.getJSONObject(g).toString()).put("productId", productId).put("productName", app.getString("name"));
        }
        throw new Failure(404, "game_not_found", "Игра не найдена");
    }

    private JSONObject offer(Account me, JSONObject body) throws Exception {
        JSONObject game = game(body.optString("productId"), body.optString("gameId"));
        int open = 0;
        for (JSONObject offer : offers) if (offer.getString("owner").equals(me.id) && live(offer)) open++;
        if (open >= 5) throw new Failure(409, "offer_limit", "Можно создать до 5 предложений");
        offers.add(new JSONObject().put("offerId", hex(16)).put("owner", me.id).put("game", game)
                .put("state", "open").put("expiresAt", now() + 1800));
        return ok();
    }

    private static boolean live(JSONObject offer) throws Exception {
        return "open".equals(offer.getString("state")) && offer.getLong("expiresAt") > now();
    }

    private JSONObject respond(Account me, JSONObject body) throws Exception {
        JSONObject offer = find(offers, "offerId", body.optString("offerId"));
        if (offer == null || !live(offer) || offer.getString("owner").equals(me.id)) throw new Failure(404, "offer_not_found", "Предложение уже неактуально");
        Account owner = byId(offer.getString("owner"));
        offer.put("state", "matched");
        JSONObject match = new JSONObject().put("matchId", hex(16)).put("game", offer.getJSONObject("game"))
                .put("productId", offer.getJSONObject("game").getString("productId"))
                .put("a", owner.id).put("b", me.id).put("state", "matched").put("createdAt", now());
        matches.add(match);
        event(owner, "response", new JSONObject().put("offerId", offer.getString("offerId")).put("peer", person(me)).put("game", match.getJSONObject("game")));
        event(owner, "matched", matchView(match, owner));
        event(me, "matched", matchView(match, me));
        return ok();
    }

    private static String peer(JSONObject match, Account me) throws Exception {
        return match.getString("a").equals(me.id) ? match.getString("b") : match.getString("a");
    }

    private JSONObject matchView(JSONObject match, Account me) throws Exception {
        return new JSONObject().put("matchId", match.getString("matchId")).put("productId", match.getString("productId"))
                .put("game", match.getJSONObject("game")).put("peer", person(byId(peer(match, me))))
                .put("matchExpiresAt", match.getLong("createdAt") + 1800);
    }

    private JSONObject mine(Account me, String matchId) throws Exception {
        JSONObject match = find(matches, "matchId", matchId);
        if (match == null || !(match.getString("a").equals(me.id) || match.getString("b").equals(me.id)))
            throw new Failure(404, "match_not_found", "Соединение не найдено");
        return match;
    }

    private JSONObject board(Account me) throws Exception {
        JSONObject current = null;
        JSONArray list = new JSONArray(), recent = new JSONArray();
        for (JSONObject match : matches) {
            if (!match.getString("a").equals(me.id) && !match.getString("b").equals(me.id)) continue;
            if ("matched".equals(match.getString("state")) && match.getLong("createdAt") + 1800 > now()) current = matchView(match, me);
            else recent.put(new JSONObject().put("matchId", match.getString("matchId"))
                    .put("peer", person(byId(peer(match, me)))).put("expiresAt", match.getLong("createdAt") + 86400));
        }
        for (JSONObject offer : offers) {
            if (!live(offer)) continue;
            boolean mine = offer.getString("owner").equals(me.id);
            list.put(new JSONObject().put("offerId", offer.getString("offerId")).put("state", "open").put("mine", mine)
                    .put("owner", person(byId(offer.getString("owner")))).put("game", offer.getJSONObject("game")));
        }
        JSONObject result = new JSONObject().put("serverTime", now()).put("offers", list).put("recent", recent);
        if (current != null) result.put("match", current);
        return result;
    }

    private void event(Account account, String kind, JSONObject data) throws Exception {
        account.events.add(new JSONObject().put("id", hex(12)).put("kind", kind).put("read", false)
                .put("expiresAt", now() + 1800).put("data", data));
    }

    private JSONObject events(Account me) throws Exception {
        JSONArray list = new JSONArray();
        int unread = 0;
        for (JSONObject event : me.events) {
            if (event.getLong("expiresAt") <= now()) continue;
            list.put(event);
            if (!event.getBoolean("read")) unread++;
        }
        return new JSONObject().put("serverTime", now()).put("events", list).put("unread", unread);
    }

    // ---- files

    private static final String[][] GAMES = {
            {"dendy-sega", "Sega / Dendy", "com.example.dendysegaemu", "dendy-sega-yookassa", "3"},
            {"super-nintendo", "Super Nintendo / NES", "com.nintendoitpti", "super-nintendo-yookassa", "5"},
            {"nintendo64", "Nintendo 64", "ru.zalrimex.nintendo64.yookassa", "nintendo64-yookassa", "2"}};

    /** Makes catalog.json, a small real APK per app (aapt) and an icon per app. */
    private void files() throws Exception {
        JSONArray apps = new JSONArray();
        int color = 0;
        for (String[] game : GAMES) {
            JSONObject app = app(game[0], game[1], game[2], "9.9." + game[4], 990 + Integer.parseInt(game[4]))
                    .put("productId", game[3]).put("ageRating", "6+")
                    .put("description", game[1] + ": игры для двоих по сети и на одном экране.\n\n"
                            + "10 минут бесплатно, затем покупка: 99 ₽ за 2 устройства.\n\nСохранения и геймпады.");
            icon(game[0], new int[]{0xffb547, 0x64d8c4, 0xe55050}[color++]);
            apps.put(app.put("iconUrl", "https://s3.regru.cloud" + S3 + "icons/" + game[0] + ".png"));
        }
        JSONObject market = app("market", "ZALRIMEX Маркет", "ru.zalrimex.market", "0.4.39", 46);
        files.put("catalog.json", new JSONObject().put("schemaVersion", 1).put("apps", apps)
                .put("marketUpdate", market).toString(2).getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject app(String id, String name, String packageName, String versionName, int versionCode) throws Exception {
        File directory = Files.createTempDirectory("standin-apk").toFile();
        File manifest = new File(directory, "AndroidManifest.xml"), apk = new File(directory, "app.apk");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + packageName + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\"" + versionName
                + "\"><uses-sdk android:minSdkVersion=\"26\"/><application android:label=\"" + name + "\"/></manifest>")
                .getBytes(StandardCharsets.UTF_8));
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IOException("aapt failed for " + packageName);
        // Signed with the stand-in's own key, which is not the publisher's trusted certificate.
        Process sign = new ProcessBuilder("apksigner", "sign", "--ks", System.getProperty("standin.keystore", "target/standin-server.p12"),
                "--ks-pass", "pass:standin", apk.getPath()).inheritIO().start();
        if (sign.waitFor() != 0) throw new IOException("apksigner failed for " + packageName);
        byte[] bytes = Files.readAllBytes(apk.toPath());
        String file = "apk/" + id + "-" + versionCode + ".apk", sha = hex(MessageDigest.getInstance("SHA-256").digest(bytes));
        files.put(file, bytes);
        files.put("mirror/" + sha + ".apk", bytes);
        return new JSONObject().put("id", id).put("name", name).put("packageName", packageName)
                .put("versionName", versionName).put("versionCode", versionCode).put("sha256", sha)
                .put("sizeBytes", bytes.length).put("apkUrl", "https://s3.regru.cloud" + S3 + file);
    }

    private void icon(String id, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 96; x++) for (int y = 0; y < 96; y++) image.setRGB(x, y, x > 12 && x < 84 && y > 12 && y < 84 ? rgb : 0x172639);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        files.put("icons/" + id + ".png", png.toByteArray());
    }
}
