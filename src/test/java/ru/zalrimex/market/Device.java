/*
 * Helpers shared by the Robolectric tests: setting up the app, keystore and server, waiting while
 * the main looper runs, finding and clicking views, faking a network or a calling game, and
 * signing in. Views are searched in the shown dialogs, newest first, and then in the activity's
 * window, so a dialog's controls are found before anything under it. click and type wait for their
 * target before acting, and waitFor keeps Robolectric's main looper and clock moving while
 * background threads work. Peer signs every HTTP request with its own EC key, as another device
 * would.
 */
package ru.zalrimex.market;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.time.Duration;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import standin.DeviceKeyStore;
import standin.MarketServer;

/** What the tests share: the device's keystore and server stand-ins, waiting, views and a second player. */
final class Device {
    private Device() {}

    /**
     * Order matters: the keystore is installed and the providers are created before the server is
     * started, and a failure to start fails the test.
     */
    static MarketServer server() {
        DeviceKeyStore.install();
        startProviders();
        try { return MarketServer.start(); } catch (Exception error) { throw new AssertionError(error); }
    }

    /**
     * Creates the manifest's content providers, as Android does when the process starts (Robolectric
     * creates them only when first asked), so that WorkManager and Firebase initialize.
     */
    static void startProviders() {
        try {
            // Each provider listed in the app's own package info is acquired once and its client
            // closed at once; acquiring it is what creates it.
            for (ProviderInfo provider : context().getPackageManager().getPackageInfo(context().getPackageName(), PackageManager.GET_PROVIDERS).providers)
                context().getContentResolver().acquireContentProviderClient(provider.authority).close();
        } catch (PackageManager.NameNotFoundException error) {
            // The app's own package is always expected to be known, so a missing package fails the
            // test.
            throw new AssertionError(error);
        }
    }

    static Context context() { return RuntimeEnvironment.getApplication(); }

    /** Runs the main looper until the condition holds, while background threads work. */
    static void waitFor(BooleanSupplier condition) {
        // The limit is 30,000 ms of real time, not of Robolectric's clock.
        long end = System.currentTimeMillis() + 30_000;
        // Work already posted runs before the first check, so a condition met by that work passes
        // at once.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns right after a check, so that the caller acts on what was checked.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Posted work runs, and the clock moves on so that delayed polls come round too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The short real sleep gives background threads time to make progress between checks.
            try { Thread.sleep(20); } catch (InterruptedException error) { throw new AssertionError(error); }
        }
    }

    /** A connected network with internet: Wi-Fi, or metered mobile data. */
    static void network(boolean metered) {
        // Both the older NetworkInfo and NetworkCapabilities are set, so either way of asking sees
        // the same connected network.
        ConnectivityManager connectivity = context().getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                metered ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // INTERNET and VALIDATED together describe a network that is known to reach the internet.
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(capabilities).addTransportType(metered ? NetworkCapabilities.TRANSPORT_CELLULAR : NetworkCapabilities.TRANSPORT_WIFI);
        // The capabilities are attached to the network that is now active.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /**
     * Walks the tree depth-first with the root first, so the order of the list decides which match
     * the finders return first.
     */
    static List<View> all(View root) {
        List<View> views = new ArrayList<>();
        views.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) views.addAll(all(((ViewGroup) root).getChildAt(i)));
        return views;
    }

    /** The first shown text view whose text contains the given part, or null. */
    static TextView text(View root, String part) {
        for (View view : all(root))
            if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(part)) return (TextView) view;
        return null;
    }

    /** Searches the shown dialogs first, newest first, then the activity's own window. */
    static TextView text(Activity activity, String part) { return find(activity, part, false); }

    /**
     * Only dialogs still showing are used; those shown later come first, because the list is
     * walked from its end.
     */
    private static List<View> roots(Activity activity) {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) if (dialogs.get(i).isShowing()) roots.add(dialogs.get(i).getWindow().getDecorView());
        roots.add(activity.getWindow().getDecorView());
        return roots;
    }

    /** The view with this tag in the shown dialogs or the activity's window, or null. */
    static View tagged(Activity activity, Object tag) {
        // Each root is searched on its own, so a tag in a dialog wins over the same tag in the
        // activity's window.
        for (View root : roots(activity)) if (root.findViewWithTag(tag) != null) return root.findViewWithTag(tag);
        return null;
    }

    static void clickTag(Activity activity, Object tag) {
        // Waits for the tag before clicking, but not for any busy state of the screen.
        waitFor(() -> tagged(activity, tag) != null);
        tagged(activity, tag).performClick();
    }

    /**
     * With exactButton set, only a Button whose whole label equals the text matches; otherwise any
     * shown TextView whose text contains it matches.
     */
    private static TextView find(Activity activity, String part, boolean exactButton) {
        for (View root : roots(activity))
            for (View view : all(root))
                if (view instanceof TextView && view.isShown() && (exactButton ? view instanceof Button && ((TextView) view).getText().toString().equals(part)
                        : ((TextView) view).getText().toString().contains(part))) return (TextView) view;
        return null;
    }

    /** Types into the shown field with this hint. */
    static void type(Activity activity, String hint, String value) {
        waitFor(() -> field(activity, hint) != null);
        // Searching again after the wait returns the field the wait saw; setText replaces whatever
        // text was there.
        field(activity, hint).setText(value);
    }

    private static EditText field(Activity activity, String hint) {
        // Only the activity's own window is searched, not dialogs, and the hint must match
        // exactly. String.valueOf turns a missing hint into "null", which matches no real hint.
        for (View view : all(activity.getWindow().getDecorView()))
            if (view instanceof EditText && view.isShown() && hint.equals(String.valueOf(((EditText) view).getHint()))) return (EditText) view;
        return null;
    }

    static void click(Activity activity, String part) {
        // The wait only needs some text containing the label. If that text appears before an exact
        // button does, the containing text is what gets clicked.
        waitFor(() -> text(activity, part) != null);
        // A button with exactly this label wins over any text that contains it.
        TextView target = find(activity, part, true);
        (target != null ? target : text(activity, part)).performClick();
        // Idling after the click runs the work the click posted, so a dialog it opens is showing
        // for the next call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A debuggable game, signed with the Market's own (debug) certificate, becomes the broker's caller. */
    static void debugGame(String packageName, int uid) throws Exception {
        // The game and the Market get the same SigningInfo below, so their signatures match.
        SigningInfo signing = new SigningInfo();
        shadowOf(signing).setSignatures(new android.content.pm.Signature[]{new android.content.pm.Signature(new byte[]{1, 2, 3, 4})});
        PackageInfo market = context().getPackageManager().getPackageInfo(context().getPackageName(), 0);
        market.signingInfo = signing;
        // The Market is made debuggable both in its PackageInfo and in the context's own
        // ApplicationInfo, so a check through either one sees it.
        market.applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        context().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        shadowOf(context().getPackageManager()).installPackage(market);
        PackageInfo game = new PackageInfo();
        game.packageName = packageName;
        game.signingInfo = signing;
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = packageName;
        game.applicationInfo.flags = ApplicationInfo.FLAG_DEBUGGABLE;
        shadowOf(context().getPackageManager()).installPackage(game);
        // Mapping the uid to the game and setting it as the binder's calling uid makes the game
        // the caller of provider calls; it stays so until it is changed again.
        shadowOf(context().getPackageManager()).setPackagesForUid(uid, packageName);
        ShadowBinder.setCallingUid(uid);
    }

    /** Signs this device in through AccountClient, solving the captcha from the stand-in's log. */
    static AccountClient signIn(String email) throws Exception {
        MarketServer server = server();
        AccountClient client = new AccountClient(context());
        // The captcha is requested with this device's payload plus the address; the fourth
        // argument is false here.
        JSONObject captcha = client.call("POST", "/auth/captcha", client.devicePayload().put("email", email), false);
        // The answer is read from the server's log line keyed by this captcha's id.
        String answer = server.last("captcha " + captcha.getString("captchaId") + ": ");
        JSONObject challenge = client.requestCode(email, captcha.getString("captchaId"), answer);
        // The code mailed for this address is read from the log and verified, which leaves a
        // session on this client.
        client.verify(challenge.getString("challengeId"), server.last("code " + email + ": "));
        return client;
    }

    /** Another player on another device, acting through the same HTTP API. */
    static final class Peer {
        /**
         * The peer's own EC key pair, which signs every request and gives the device id.
         */
        final KeyPair key;
        final String email;
        /**
         * The token starts as null, so the sign-in calls go without an Authorization header;
         * callers may set it back to null later.
         */
        String token, accountId;

        Peer(String email) throws Exception {
            this.email = email;
            // A 256-bit EC key is generated; SHA256withECDSA signs with it below.
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(256);
            key = generator.generateKeyPair();
            MarketServer server = server();
            // The device id is the hex SHA-256 of the encoded public key, so it is always 64 hex
            // digits and is fixed by the key.
            JSONObject device = new JSONObject().put("deviceId", hex(MessageDigest.getInstance("SHA-256").digest(key.getPublic().getEncoded())))
                    .put("deviceName", "Peer TV").put("publicKey", Base64.getEncoder().encodeToString(key.getPublic().getEncoded()))
                    .put("email", email).put("clientType", "tv");
            // Sign-in is the request call followed by verify with the code read from the server's
            // log; together they fill the token and account id.
            JSONObject challenge = call("POST", "/auth/request", device);
            JSONObject session = call("POST", "/auth/verify", new JSONObject()
                    .put("challengeId", challenge.getString("challengeId")).put("code", server.last("code " + email + ": ")));
            token = session.getString("accessToken");
            accountId = session.getString("accountId");
        }

        JSONObject call(String method, String path, JSONObject body) throws Exception {
            // A missing body is signed as zero bytes, so a GET still carries a body hash: the
            // SHA-256 of empty input.
            byte[] payload = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
            HttpsURLConnection connection = (HttpsURLConnection) new java.net.URL(AccountClient.BASE + path).openConnection();
            connection.setRequestMethod(method);
            // The time is in whole seconds, and the nonce is 16 random bytes written as 32 hex
            // digits.
            String time = String.valueOf(System.currentTimeMillis() / 1000), nonce = hex(new SecureRandom().generateSeed(16));
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(key.getPrivate());
            // The signed text is method, path, time, nonce and the body's hex SHA-256, joined by
            // newlines; the path must equal the one requested.
            signature.update((method + "\n" + path + "\n" + time + "\n" + nonce + "\n"
                    + hex(MessageDigest.getInstance("SHA-256").digest(payload))).getBytes(StandardCharsets.UTF_8));
            if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("X-Market-Time", time);
            connection.setRequestProperty("X-Market-Nonce", nonce);
            connection.setRequestProperty("X-Market-Signature", Base64.getEncoder().encodeToString(signature.sign()));
            if (body != null) {
                connection.setDoOutput(true);
                // The body is written only when there is one, which turns on output for the
                // connection.
                connection.getOutputStream().write(payload);
            }
            int code = connection.getResponseCode();
            // Codes below 400 read the input stream and the rest read the error stream.
            String text = new String((code < 400 ? connection.getInputStream() : connection.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
            // Any status other than 200 throws ApiError with the body's "error" value, or "" when
            // there is none; a 2xx other than 200 throws too.
            if (code != 200) throw new AccountClient.ApiError(new JSONObject(text).optString("error"), text);
            return new JSONObject(text);
        }
    }

    static String hex(byte[] data) {
        StringBuilder out = new StringBuilder();
        // Masking with 0xff keeps negative bytes positive, so -1 prints as "ff"; Locale.ROOT keeps
        // the digits ASCII.
        for (byte value : data) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return out.toString();
    }
}
