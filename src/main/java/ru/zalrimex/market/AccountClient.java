/*
 * Keeps a per-device signing identity and an encrypted session token for a JSON account API, and
 * signs every request it sends. On first use an EC P-256 key pair is created in Android Keystore.
 * The SHA-256 of its public key is the device id, and its private key signs each request. Login
 * runs requestCode, then verify, then save. save encrypts the access token with a Keystore AES-GCM
 * key and stores it with the email and accountId. Authenticated calls decrypt that token for the
 * Bearer header, and getProfile and callForAccount also compare accountIds to detect an account
 * switch. Every request goes through callInternal.
 */
package ru.zalrimex.market;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class AccountClient {
    static final String BASE = "https://license.market.example/market-api";
    /**
     * Keystore alias of the EC signing key pair; deviceId and every request signature depend on
     * it.
     */
    private static final String SIGN_KEY = "market_device_v1";
    /**
     * Keystore alias of the AES key that encrypts the stored access token.
     */
    private static final String TOKEN_KEY = "market_token_v1";
    private final Context context;
    /**
     * The "account" file holding token, email and accountId; ApkTransfers also reads accountId
     * from it as a download owner.
     */
    private final SharedPreferences prefs;

    AccountClient(Context context) {
        this.context = context.getApplicationContext();
        prefs = context.getSharedPreferences("account", Context.MODE_PRIVATE);
    }

    /**
     * Returns a freshly loaded AndroidKeyStore on each call; load(null) is required before aliases
     * can be queried.
     */
    private KeyStore keys() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        return store;
    }

    /**
     * Generates the key pair only when the alias is absent, so later calls reuse the same
     * identity; the entry is always read back from the keystore instead of using the generated
     * pair.
     */
    private KeyStore.PrivateKeyEntry identity() throws Exception {
        if (!keys().containsAlias(SIGN_KEY)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(
                    SIGN_KEY,
                    KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256).build());
            generator.generateKeyPair();
        }
        return (KeyStore.PrivateKeyEntry) keys().getEntry(SIGN_KEY, null);
    }

    /**
     * Hex of SHA-256 over the encoded public key, always 64 lowercase characters; it stays the
     * same until the key alias is lost.
     */
    String deviceId() throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        return hex(digest.digest(identity().getCertificate().getPublicKey().getEncoded()));
    }

    private String publicKey() throws Exception {
        return Base64.encodeToString(identity().getCertificate().getPublicKey().getEncoded(), Base64.NO_WRAP);
    }

    /**
     * Created once like identity(); the keystore generates the GCM IV itself, so save reads it
     * from the cipher after init.
     */
    private SecretKey tokenKey() throws Exception {
        if (!keys().containsAlias(TOKEN_KEY)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(
                    TOKEN_KEY,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
            generator.generateKey();
        }
        return (SecretKey) keys().getKey(TOKEN_KEY, null);
    }

    /**
     * Only checks that a token is stored, not that it decrypts or that the server still accepts
     * it.
     */
    boolean loggedIn() {
        return prefs.contains("token");
    }

    /**
     * Keystore keys are left untouched, so deviceId stays the same across logout and a later
     * login.
     */
    void clear() {
        CommunityEvents.clearNotifications(context);
        prefs.edit().clear().apply();
        context.getSharedPreferences("licenses", Context.MODE_PRIVATE).edit().clear().apply();
        context.getSharedPreferences("broker_licenses", Context.MODE_PRIVATE).edit().clear().apply();
        context.getSharedPreferences("account_orders", Context.MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * The account JSON must hold accessToken, email and accountId; a missing one throws before
     * commit, so nothing is stored.
     */
    void save(JSONObject account) throws Exception {
        CommunityEvents.clearNotifications(context);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, tokenKey());
        // Stored as base64(IV) + ":" + base64(ciphertext with tag); the colon never occurs in
        // base64, which lets token() split on it.
        String protectedToken = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
                + ":" + Base64.encodeToString(
                cipher.doFinal(account.getString("accessToken").getBytes(StandardCharsets.UTF_8)),
                Base64.NO_WRAP);
        // commit is used instead of apply so that a failed write surfaces as an IOException before
        // push registration is scheduled.
        if (!prefs.edit()
                .putString("token", protectedToken)
                .putString("email", account.getString("email"))
                .putString("accountId", account.getString("accountId"))
                .commit()) {
            throw new IOException("Не удалось сохранить вход на устройстве");
        }
        // Drops any owner recorded by an earlier push registration before
        // PushRegistration.schedule runs.
        context.getSharedPreferences("market_push", Context.MODE_PRIVATE)
                .edit().remove("registered_owner").apply();
        PushRegistration.schedule(context);
    }

    private String token() throws Exception {
        // With no token the default "" splits into one part and yields "unauthorized"; limit -1
        // keeps an empty trailing part, so "abc:" still gives two parts.
        String[] parts = prefs.getString("token", "").split(":", -1);
        if (parts.length != 2) {
            throw new ApiError("unauthorized", "Войдите в аккаунт.");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag length must match the one used when encrypting; if the AES key was
        // regenerated, doFinal throws instead of returning a token.
        cipher.init(Cipher.DECRYPT_MODE, tokenKey(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
        return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    JSONObject devicePayload() throws Exception {
        return new JSONObject()
                .put("deviceId", deviceId())
                .put("deviceName", Build.MANUFACTURER + " " + Build.MODEL)
                .put("publicKey", publicKey());
    }

    JSONObject requestCode(String email) throws Exception {
        // Empty captcha values mean no captcha fields are sent.
        return requestCode(email, "", "");
    }

    JSONObject requestCode(String email, String captchaId, String captchaAnswer) throws Exception {
        JSONObject payload = devicePayload().put("email", email)
                .put("clientType", DeviceProfile.isTv(context) ? "tv" : "phone");
        // The answer is sent only together with a non-empty id; a null captchaId throws here.
        if (!captchaId.isEmpty()) {
            payload.put("captchaId", captchaId).put("captchaAnswer", captchaAnswer);
        }
        return call("POST", "/auth/request", payload, false);
    }

    void verify(String challengeId, String code) throws Exception {
        // The server response goes straight to save, so it must carry accessToken, email and
        // accountId.
        save(call("POST", "/auth/verify", new JSONObject()
                .put("challengeId", challengeId).put("code", code), false));
    }

    JSONObject getProfile() throws Exception {
        // Read before the network call. After it, the stored id and the response id must both
        // still equal this value, so a logout or login during the request is reported as
        // session_changed.
        String account = prefs.getString("accountId", "");
        JSONObject profile = call("GET", "/me", null, true);
        if (!loggedIn() || !account.equals(prefs.getString("accountId", ""))
                || !account.equals(profile.getString("accountId"))) {
            throw new ApiError("session_changed", "Аккаунт изменился. Обновите данные.");
        }
        return profile;
    }

    JSONObject call(String method, String path, JSONObject body, boolean auth) throws Exception {
        // With auth the token is decrypted before any network traffic, so a missing token fails
        // early; without auth the request is still signed.
        return callInternal(method, path, body, auth ? token() : null);
    }

    JSONObject callForAccount(String expectedAccount, String method, String path, JSONObject body)
            throws Exception {
        // The token is decrypted first, so a logged-out state fails as unauthorized; an empty
        // expectedAccount is always rejected.
        String bearer = token();
        if (!loggedIn() || expectedAccount.isEmpty()
                || !expectedAccount.equals(prefs.getString("accountId", ""))) {
            throw new ApiError("session_changed", "Аккаунт изменился. Обновите данные.");
        }
        return callInternal(method, path, body, bearer);
    }

    private JSONObject callInternal(String method, String path, JSONObject body, String bearer) throws Exception {
        // A null body signs the hash of zero bytes and writes no output.
        byte[] payload = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        // Redirects are not followed. A 3xx reply therefore takes the code < 400 branch, must
        // parse as JSON and then fails as ApiError because it is not 200.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");
        if (bearer != null) {
            connection.setRequestProperty("Authorization", "Bearer " + bearer);
        }
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        byte[] nonceBytes = new byte[16];
        new SecureRandom().nextBytes(nonceBytes);
        // 16 random bytes give a 32-character hex nonce.
        String nonce = hex(nonceBytes);
        // Signed text is method, path without BASE, Unix seconds, nonce and hex body hash, joined
        // by newlines, e.g. "GET\n/me\n" then time, nonce and hash; changing any field or their
        // order changes the signature.
        String request = method + "\n" + path + "\n" + time + "\n" + nonce + "\n"
                + hex(MessageDigest.getInstance("SHA-256").digest(payload));
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(identity().getPrivateKey());
        signature.update(request.getBytes(StandardCharsets.UTF_8));
        connection.setRequestProperty("X-Market-Time", time);
        connection.setRequestProperty("X-Market-Nonce", nonce);
        connection.setRequestProperty("X-Market-Signature", Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
        try {
            if (body != null) {
                connection.setDoOutput(true);
                // The length is the UTF-8 byte count, which matches the hashed bytes exactly.
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(payload);
                }
            }
            int code = connection.getResponseCode();
            // Codes below 400 read the normal stream and others the error stream, which can be
            // null.
            InputStream stream = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (stream == null) {
                throw new IOException("Сервер недоступен: HTTP " + code);
            }
            String text;
            try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] data = new byte[4096];
                int read;
                while ((read = input.read(data)) != -1) {
                    // Checked before writing, so the buffer never exceeds 1048576 bytes (1 MiB):
                    // with 1048000 buffered, a further 4096-byte read throws.
                    if (output.size() + read > 1048576) {
                        throw new IOException("Ответ слишком большой");
                    }
                    output.write(data, 0, read);
                }
                text = new String(output.toByteArray(), StandardCharsets.UTF_8);
            }
            JSONObject result;
            try {
                // A non-JSON body becomes an IOException even for error status codes.
                result = new JSONObject(text);
            } catch (Exception error) {
                throw new IOException("Неверный ответ центра аккаунтов");
            }
            // Only exactly 200 succeeds; 201 or 204 also become ApiError, with "server" when no
            // error field is present.
            if (code != 200) {
                throw new ApiError(result.optString("error", "server"),
                        result.optString("message", "Ошибка сервера"));
            }
            return result;
        } finally {
            connection.disconnect();
        }
    }

    private static String hex(byte[] data) {
        StringBuilder result = new StringBuilder();
        for (byte value : data) {
            // Masking with 0xff prevents sign extension: byte -1 becomes "ff", not "ffffffff".
            result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return result.toString();
    }

    /**
     * code is a short identifier such as "unauthorized", "session_changed" or the server's error
     * field; the message is text for the user.
     */
    static class ApiError extends Exception {
        final String code;

        ApiError(String code, String message) {
            super(message);
            this.code = code;
        }
    }
}
