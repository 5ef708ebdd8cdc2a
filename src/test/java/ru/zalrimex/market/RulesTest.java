/*
 * Unit tests, run under Robolectric for the Android types they touch, of the rule helpers under
 * the store: catalog parsing, validation and source fallback, APK mirror order, download stall
 * detection, card texts, game version policy, netplay gateway checks, install failure messages and
 * session results, friend invite links, the APK content provider, the preview timer, community
 * event snapshots, and TV detection and scaling. The game and catalog helpers build catalog JSON
 * that passes validation, and tests add one field at a time to break a single rule. Most checks
 * call the helpers directly; a few sign in through Device or register packages with
 * MainActivityTest.install.
 */
package ru.zalrimex.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the jobs rest on, a group per part. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Sixty-four lowercase hex characters, the length of a SHA-256 digest in hex; its uppercase
     * form checks both that the catalog lowercases hashes and that invite tokens refuse uppercase.
     */
    private static final String SHA = "ab".repeat(32);

    /**
     * Builds a minimal entry that passes catalog validation, with a dotted package name and a 9.9
     * version. JSONObject.put returns the same object, so tests chain extra fields onto it.
     */
    private static JSONObject game(String id, String packageName) throws Exception {
        return new JSONObject().put("id", id).put("name", "Игра " + id).put("packageName", packageName)
                .put("versionName", "9.9.1").put("versionCode", 991);
    }

    /**
     * schemaVersion 1 is the version the parser accepts; an empty apps array parses to an empty
     * list.
     */
    private static String catalog(JSONObject... apps) throws Exception {
        return new JSONObject().put("schemaVersion", 1).put("apps", new JSONArray(Arrays.asList(apps))).toString();
    }

    /**
     * Passes only if Catalog.parse throws with exactly this message. fail() throws an
     * AssertionError, which is an Error and not an Exception, so the catch does not swallow an
     * accepted catalog.
     */
    private static void rejects(String json, String message) {
        try {
            Catalog.parse(json);
            fail("accepted: " + json);
        } catch (Exception error) {
            assertEquals(message, error.getMessage());
        }
    }

    @Test public void catalogParsesWithDefaultsAndRejectsBadEntriesWhole() throws Exception {
        // With price, devices per purchase and productId left unset, the parser fills in 9900
        // minor units, 2 devices and the entry id, and it stores the hash in lowercase.
        Catalog.App app = Catalog.parse(catalog(game("snes", "com.nintendoitpti").put("apkUrl", "https://s3.regru.cloud/example-market/a.apk")
                .put("sha256", SHA.toUpperCase()))).get(0);
        assertEquals("snes", app.productId);
        assertEquals(9900, app.priceMinor);
        assertEquals(2, app.devicesPerPurchase);
        assertEquals(SHA, app.sha256);
        assertTrue(Catalog.parse(catalog()).isEmpty());
        // Each call below breaks one rule, and the whole catalog is refused with that rule's
        // message: unknown schema, repeated id, package name without a dot, APK without a hash,
        // negative trial, more than three fallback URLs (four here), a plain HTTP link, and a game
        // version outside 9.9.
        rejects(new JSONObject().put("schemaVersion", 2).put("apps", new JSONArray()).toString(), "Неизвестная версия каталога");
        rejects(catalog(game("a", "com.one.game"), game("a", "com.two.game")), "Повтор приложения в каталоге");
        rejects(catalog(game("a", "singleword")), "Некорректная запись каталога");
        rejects(catalog(game("a", "com.one.game").put("apkUrl", "https://s3.regru.cloud/a.apk")), "Для APK требуется SHA-256: Игра a");
        rejects(catalog(game("a", "com.one.game").put("trialMinutes", -1)), "Некорректные условия приложения");
        rejects(catalog(game("a", "com.one.game").put("fallbackUrls", new JSONArray(Arrays.asList("https://a/1", "https://a/2", "https://a/3", "https://a/4")))),
                "Слишком много резервных источников");
        rejects(catalog(game("a", "com.one.game").put("iconUrl", "http://example.com/a.png")), "Нужна HTTPS-ссылка");
        rejects(catalog(game("a", "com.one.game").put("versionName", "1.0")), "Для игр разрешены только версии 9.9.… из ZALRIMEX Маркета");
    }

    @Test public void catalogMarketUpdateHttpsAndUpdateJson() throws Exception {
        // marketUpdate reads the optional "marketUpdate" entry: when present it gives the parsed
        // app, when absent it gives null, and an entry for a package other than the store's own is
        // refused.
        String json = new JSONObject(catalog()).put("marketUpdate", game("market", "ru.zalrimex.market").put("versionName", "0.4.40")
                .put("apkUrl", "https://s3.regru.cloud/m.apk").put("sha256", SHA)).toString();
        assertEquals("0.4.40", Catalog.marketUpdate(json).versionName);
        assertNull(Catalog.marketUpdate(catalog()));
        try {
            Catalog.marketUpdate(new JSONObject(catalog()).put("marketUpdate", game("m", "com.other.app")).toString());
            fail();
        } catch (Exception error) {
            assertEquals("Некорректное обновление Маркета", error.getMessage());
        }
        // https() refuses a plain HTTP link, a link with user info before the host, and any other
        // scheme.
        for (String bad : new String[]{"http://host/a", "https://user@host/a", "ftp://host/a"})
            try { Catalog.https(bad); fail(bad); } catch (Exception expected) { }
        // In a round trip through updateJson, the 100 price set in the entry comes back as the
        // 9900 default, while supportsTv=false survives as tv=false.
        Catalog.App app = Catalog.parse(catalog(game("a", "com.one.game").put("priceMinor", 100).put("supportsTv", false))).get(0);
        Catalog.App back = Catalog.parse(catalog(new JSONObject(Catalog.updateJson(app)))).get(0);
        assertEquals(9900, back.priceMinor);
        assertFalse(back.tv);
    }

    @Test public void catalogFetchFallsThroughToTheFirstValidSource() throws Exception {
        List<String> tried = new ArrayList<>();
        String good = catalog(game("a", "com.one.game"));
        // The fetcher records each source it is asked for. The first throws, and PROXY returns a
        // schemaVersion 3 catalog that fails validation and is skipped. SITE returns a valid one,
        // so the result is SITE's bytes, and all three sources are tried in that order.
        byte[] bytes = Catalog.fetchCatalog("https://first/catalog.json", source -> {
            tried.add(source);
            if (source.startsWith("https://first")) throw new Exception("down");
            if (source.startsWith(DownloadSources.PROXY)) return "{\"schemaVersion\":3}".getBytes(StandardCharsets.UTF_8);
            return good.getBytes(StandardCharsets.UTF_8);
        });
        assertEquals(good, new String(bytes, StandardCharsets.UTF_8));
        assertEquals(Arrays.asList("https://first/catalog.json", DownloadSources.PROXY + "catalog.json", DownloadSources.SITE + "catalog.json"), tried);
        try {
            // When every source fails, the thrown exception wraps the fetcher's own error as its
            // cause.
            Catalog.fetchCatalog("https://first/catalog.json", source -> { throw new Exception("down"); });
            fail();
        } catch (Exception error) {
            assertEquals("down", error.getCause().getMessage());
        }
    }

    @Test public void downloadSourcesOrderTheApkCandidates() throws Exception {
        // The catalog lists a mirror before the PROXY copy, but apk() puts the S3 URL first, then
        // the PROXY copy, then the other fallbacks, then a SITE mirror named after the hash.
        Catalog.App app = Catalog.parse(catalog(game("a", "com.one.game").put("apkUrl", DownloadSources.S3 + "apk/a.apk").put("sha256", SHA)
                .put("fallbackUrls", new JSONArray(Arrays.asList("https://mirror/a.apk", DownloadSources.PROXY + "apk/a.apk"))))).get(0);
        assertEquals(Arrays.asList(DownloadSources.S3 + "apk/a.apk", DownloadSources.PROXY + "apk/a.apk", "https://mirror/a.apk",
                DownloadSources.SITE + "mirror/" + SHA + ".apk"), DownloadSources.apk(app));
        // For an apkUrl outside S3 only that URL is returned, with no PROXY or SITE copies added.
        Catalog.App other = Catalog.parse(catalog(game("b", "com.two.game").put("apkUrl", "https://elsewhere/b.apk").put("sha256", SHA))).get(0);
        assertEquals(Arrays.asList("https://elsewhere/b.apk"), DownloadSources.apk(other));
        // An HTTP fallback added after parsing makes apk() throw, so the HTTPS rule is checked
        // again on each call, not only by the parser.
        other.fallbackUrls.add("http://insecure/b.apk");
        try { DownloadSources.apk(other); fail(); } catch (Exception expected) { }
    }

    @Test public void downloadFallbackStallsAndExplains() {
        // A failure for an HTTP data error counts as stalled; a failure for insufficient space
        // does not.
        assertTrue(DownloadFallback.stalled(DownloadManager.STATUS_FAILED, DownloadManager.ERROR_HTTP_DATA_ERROR, 0, false));
        assertFalse(DownloadFallback.stalled(DownloadManager.STATUS_FAILED, DownloadManager.ERROR_INSUFFICIENT_SPACE, 0, true));
        // For a running download the third argument is compared with STALL_MS inclusively: exactly
        // STALL_MS is stalled and one millisecond less is not; a paused download is not stalled
        // even at STALL_MS.
        assertTrue(DownloadFallback.stalled(DownloadManager.STATUS_RUNNING, 0, DownloadFallback.STALL_MS, true));
        assertFalse(DownloadFallback.stalled(DownloadManager.STATUS_RUNNING, 0, DownloadFallback.STALL_MS - 1, true));
        assertFalse(DownloadFallback.stalled(DownloadManager.STATUS_PAUSED, 0, DownloadFallback.STALL_MS, false));
        // The queued-for-Wi-Fi reason yields its own explanation only when the status is paused;
        // with a running status the same reason gives the generic loading text.
        assertEquals("Ожидаем Wi‑Fi. Мобильную загрузку можно разрешить в настройках Маркета.",
                DownloadFallback.explanation(DownloadManager.STATUS_PAUSED, DownloadManager.PAUSED_QUEUED_FOR_WIFI));
        assertEquals("Загружаем…", DownloadFallback.explanation(DownloadManager.STATUS_RUNNING, DownloadManager.PAUSED_QUEUED_FOR_WIFI));
    }

    @Test public void appPresentationPicksTheButtonLicenceLineAndDescription() {
        // primary() maps three flags to a button label: with the first flag false it shows the
        // download label; with the first flag true, the second flag alone turns Play into Update,
        // and adding the third flag brings Play back.
        assertEquals("Играть", AppPresentation.primary(true, false, false));
        assertEquals("Обновить", AppPresentation.primary(true, true, false));
        assertEquals("Играть", AppPresentation.primary(true, true, true));
        assertEquals("Скачать", AppPresentation.primary(false, false, true));
        // license() for the four inputs shown: first flag false gives the trial line; first true
        // and second false gives the purchase-status-unavailable line; both true with 0 and 0
        // gives the purchase-needed-after-trial line; both true with 2 and 1 gives the bought line
        // with 1 of 2 devices.
        assertTrue(AppPresentation.license(false, true, 2, 1).startsWith("10 минут бесплатно"));
        assertEquals("Статус покупки недоступен · обновите данные аккаунта", AppPresentation.license(true, false, 2, 1));
        assertEquals("Для продолжения после пробных 10 минут требуется покупка", AppPresentation.license(true, true, 0, 0));
        assertEquals("Куплено · привязано устройств: 1 из 2", AppPresentation.license(true, true, 2, 1));
        // With false, description() drops the paragraphs on the trial period and on the device
        // count, and collapses the whitespace-only paragraph, leaving one blank line between the
        // rest; true returns the text unchanged, and null gives an empty string.
        String text = "Игры для двоих.\n \nПробный период 10 минут.\n\nДо 3 устройств.\n\nСохранения.";
        assertEquals("Игры для двоих.\n\nСохранения.", AppPresentation.description(text, false));
        assertEquals(text, AppPresentation.description(text, true));
        assertEquals("", AppPresentation.description(null, false));
    }

    /**
     * Builds a PackageInfo in memory, not registered with the package manager, for policy checks
     * that take one as an argument.
     */
    private static PackageInfo installed(String packageName, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        return info;
    }

    @Test public void gameVersionPolicyAllowsOnlyMarketReleases() throws Exception {
        // Versions must begin with 9.9: extra parts after it are accepted, while 9.10.1 is
        // refused; the store's own package passes requireRelease and incompatible with versions
        // outside 9.9.
        assertTrue(GameVersionPolicy.supported("9.9.12.1"));
        assertFalse(GameVersionPolicy.supported("9.10.1"));
        GameVersionPolicy.requireRelease("ru.zalrimex.market", "0.4.38");
        // incompatible() is true for an installed version outside 9.9 and false when nothing is
        // installed.
        assertTrue(GameVersionPolicy.incompatible("com.one.game", installed("com.one.game", "1.2")));
        assertFalse(GameVersionPolicy.incompatible("com.one.game", null));
        assertFalse(GameVersionPolicy.incompatible("ru.zalrimex.market", installed("ru.zalrimex.market", "1.2")));
        try {
            // A suffixed product id with only the base package installed at 9.9.1 is refused with
            // WARNING, so requireCompatible rejects that pairing even at an allowed version.
            GameVersionPolicy.requireCompatible("ru.zalrimex.psp.yookassa", installed("ru.zalrimex.psp", "9.9.1"));
            fail();
        } catch (Exception error) {
            assertEquals(GameVersionPolicy.WARNING, error.getMessage());
        }
        MainActivityTest.install("ru.zalrimex.psp", "9.9.1", 991, false);
        // installed() finds the base package for a suffixed product id when only the base is
        // installed, and returns null for a package that is not installed.
        assertEquals("ru.zalrimex.psp", GameVersionPolicy.installed(Device.context().getPackageManager(), "ru.zalrimex.psp.yookassa").packageName);
        assertNull(GameVersionPolicy.installed(Device.context().getPackageManager(), "com.absent.game"));
        Catalog.App app = Catalog.parse(catalog(game("a", "com.one.game"))).get(0);
        try {
            // verifyArchive compares the version inside the APK with the catalog entry: 9.9.2
            // against the catalog's 9.9.1 is refused, and an exact match passes.
            GameVersionPolicy.verifyArchive(app, installed("com.one.game", "9.9.2"), null);
            fail();
        } catch (Exception error) {
            assertEquals("Версия внутри APK не совпадает с каталогом", error.getMessage());
        }
        GameVersionPolicy.verifyArchive(app, installed("com.one.game", "9.9.1"), null);
    }

    /**
     * Runs NetplayGateway.call with a recording request function that logs each request as "method
     * path body". Every call gets the same reply: two rooms, of which only the second carries a
     * productId.
     */
    private static JSONObject gateway(String product, String operation, Bundle extras, List<String> calls) throws Exception {
        return NetplayGateway.call(product, operation, extras, (method, path, body) -> {
            calls.add(method + " " + path + " " + body);
            return new JSONObject().put("rooms", new JSONArray().put(new JSONObject().put("roomId", "1"))
                    .put(new JSONObject().put("roomId", "2").put("productId", NetplayApps.SNES)));
        });
    }

    /**
     * fail() sits inside the try, but its AssertionError is not an Exception, so the test fails if
     * the gateway accepts the operation.
     */
    private static void refused(String product, String operation, Bundle extras) {
        try { gateway(product, operation, extras, new ArrayList<>()); fail(operation); } catch (Exception expected) { }
    }

    @Test public void netplayGatewayChecksEveryOperationBeforeItsCall() throws Exception {
        List<String> calls = new ArrayList<>();
        // Only one of the two rooms in the reply is returned for this product, so the gateway
        // filters the list before handing it back.
        assertEquals(1, gateway(NetplayApps.SNES, "netplay-list", null, calls).getJSONArray("rooms").length());
        Bundle presence = new Bundle();
        presence.putBoolean("active", true);
        gateway(NetplayApps.DENDY, "netplay-presence", presence, calls);
        Bundle room = new Bundle();
        room.putString("roomId", "0123abcd-0123-4567-89ab-0123456789ab");
        room.putString("profile", "{}");
        gateway(NetplayApps.N64, "netplay-join", room, calls);
        // The log shows list as a GET with no body, presence as a POST whose body gains the
        // product's gateway id, and join as a POST where the profile string has become a JSON
        // object next to the UUID roomId.
        assertEquals(Arrays.asList("GET /netplay/rooms null",
                "POST /friends/game-presence {\"active\":true,\"productId\":\"dendy-sega-yookassa\"}",
                "POST /netplay/join {\"productId\":\"nintendo64-yookassa\",\"roomId\":\"0123abcd-0123-4567-89ab-0123456789ab\",\"profile\":{}}"), calls);
        // Each case below is refused: an unknown product, active given as a string instead of a
        // boolean, a malformed matchId, a roomId that is not a UUID, create with no fields, and an
        // unknown operation name.
        refused("psp-yookassa", "netplay-list", null);
        Bundle text = new Bundle();
        text.putString("active", "true");
        refused(NetplayApps.DENDY, "netplay-presence", text);
        Bundle match = new Bundle();
        match.putString("matchId", "ABC");
        refused(NetplayApps.DENDY, "netplay-quickplay", match);
        Bundle badRoom = new Bundle();
        badRoom.putString("roomId", "room-1");
        refused(NetplayApps.DENDY, "netplay-close", badRoom);
        refused(NetplayApps.DENDY, "netplay-create", new Bundle());
        refused(NetplayApps.DENDY, "netplay-unknown", room);
    }

    @Test public void installMessagesAndSessionFailureMessages() {
        // failure() maps the INSTALL_RESULT extra: -4 to the not-enough-space text, -7 to the
        // signature text, -12 to the unsupported-Android text, and a null intent to the cancelled
        // text.
        assertTrue(InstallMessages.failure(new Intent().putExtra("android.intent.extra.INSTALL_RESULT", -4)).startsWith("Недостаточно свободного места"));
        assertTrue(InstallMessages.failure(new Intent().putExtra("android.intent.extra.INSTALL_RESULT", -7)).startsWith("Подпись установленного"));
        assertEquals("Версия Android не поддерживает этот APK.", InstallMessages.failure(new Intent().putExtra("android.intent.extra.INSTALL_RESULT", -12)));
        assertTrue(InstallMessages.failure(null).startsWith("Установка отменена"));
        // For a conflict, the installer's status message picks the text:
        // INSTALL_FAILED_UPDATE_INCOMPATIBLE gives the signature message, and no message gives the
        // generic conflict one.
        assertTrue(SessionInstaller.failureMessage(PackageInstaller.STATUS_FAILURE_CONFLICT,
                new Intent().putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_UPDATE_INCOMPATIBLE")).startsWith("Подпись установленной версии"));
        assertTrue(SessionInstaller.failureMessage(PackageInstaller.STATUS_FAILURE_CONFLICT, new Intent()).startsWith("Установленная версия конфликтует"));
        assertTrue(SessionInstaller.failureMessage(PackageInstaller.STATUS_FAILURE_STORAGE, new Intent()).startsWith("Недостаточно свободного места"));
        assertTrue(SessionInstaller.failureMessage(PackageInstaller.STATUS_FAILURE_ABORTED, new Intent()).startsWith("Установка отменена"));
        // mayRequestSilent allows 31 with the second flag false and refuses 30 even with both
        // other flags true.
        assertTrue(SessionInstaller.mayRequestSilent(31, false, true));
        assertFalse(SessionInstaller.mayRequestSilent(30, true, true));
    }

    @Test public void sessionInstallerReceiveIgnoresStaleResults() {
        // Session state is kept per package under <package>.token, .id and .state; the result URI
        // ends with the package and the token that the result belongs to.
        android.content.SharedPreferences sessions = Device.context().getSharedPreferences("install_sessions", 0);
        sessions.edit().putString("com.one.game.token", "t1").putInt("com.one.game.id", 7).putString("com.one.game.state", "installing").commit();
        Intent stale = new Intent().setData(Uri.parse("zalrimex-install://result/com.one.game/t0"))
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, 7).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
        // A result with an old token and a result with the right token but another session id are
        // both ignored, so the session stays active.
        SessionInstaller.receive(Device.context(), stale);
        SessionInstaller.receive(Device.context(), new Intent(stale).setData(Uri.parse("zalrimex-install://result/com.one.game/t1"))
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, 8));
        assertTrue(SessionInstaller.active(Device.context(), "com.one.game"));
        // A pending-user-action result that matches both token and session id ends the session in
        // the "failed" state.
        SessionInstaller.receive(Device.context(), new Intent(stale).setData(Uri.parse("zalrimex-install://result/com.one.game/t1"))
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION));
        assertEquals("failed", SessionInstaller.state(Device.context(), "com.one.game"));
    }

    @Test public void friendInviteLinksCarryAValidToken() {
        // url() places the token in the page fragment after "#invite=".
        assertEquals("https://orbit-games.example/friend.html#invite=" + SHA, FriendInvites.url(SHA));
        // token() reads the invite query parameter of a friend link in the app's own scheme.
        assertEquals(SHA, FriendInvites.token(Uri.parse("itptimarket://friend?invite=" + SHA)));
        // Refused cases: an uppercase token, another host, another scheme, and a token shorter
        // than 64 hex characters; each throws IllegalArgumentException.
        for (String bad : new String[]{"itptimarket://friend?invite=" + SHA.toUpperCase(), "itptimarket://login?invite=" + SHA,
                "https://friend?invite=" + SHA, "itptimarket://friend?invite=abc"})
            try { FriendInvites.token(Uri.parse(bad)); fail(bad); } catch (IllegalArgumentException expected) { }
    }

    @Test public void apkProviderServesOnlyReadableApkNames() throws Exception {
        // The provider serves files from the app's external "apks" directory; this file is three
        // bytes long.
        java.io.File apk = new java.io.File(Device.context().getExternalFilesDir("apks"), "game_1-42.apk");
        java.nio.file.Files.write(apk.toPath(), new byte[]{1, 2, 3});
        Uri uri = Uri.parse("content://ru.zalrimex.market.apk/game_1-42.apk");
        android.database.Cursor cursor = Device.context().getContentResolver().query(uri, null, null, null, null);
        // The query cursor gives the file name in column 0 and its size, 3 bytes, in column 1.
        assertTrue(cursor.moveToFirst());
        assertEquals("game_1-42.apk", cursor.getString(0));
        assertEquals(3, cursor.getLong(1));
        assertNotNull(Device.context().getContentResolver().openFileDescriptor(uri, "r"));
        // Each case throws FileNotFoundException: write mode on the valid file, a name without the
        // -number part, a name with an encoded ../, and a name with another prefix.
        for (String[] bad : new String[][]{{"game_1-42.apk", "rw"}, {"game.apk", "r"}, {"..%2Fgame-1.apk", "r"}, {"other-1.apk", "r"}})
            try {
                Device.context().getContentResolver().openFileDescriptor(Uri.parse("content://ru.zalrimex.market.apk/" + bad[0]), bad[1]);
                fail(bad[0] + " " + bad[1]);
            } catch (java.io.FileNotFoundException expected) { }
        // A query for a name the provider does not accept returns null rather than an empty
        // cursor.
        assertNull(Device.context().getContentResolver().query(Uri.parse("content://ru.zalrimex.market.apk/game.apk"), null, null, null, null));
    }

    @Test public void marketPreviewCountsForegroundTimePerOwnerAndRemembersPurchases() throws Exception {
        // The activity is only built, not started; the test drives MarketPreview by hand through
        // resume, pause and observe.
        android.app.Activity activity = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).get();
        android.content.SharedPreferences account = Device.context().getSharedPreferences("account", 0);
        assertFalse(MarketPreview.visible(activity));
        MarketPreview.resume(activity);
        // Foreground time is measured on the system clock from resume onward: LIMIT_MS - 1 ms
        // keeps the preview hidden, and one more millisecond reaches LIMIT_MS and shows it.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(MarketPreview.LIMIT_MS - 1));
        assertFalse(MarketPreview.visible(activity));
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(1));
        assertTrue(MarketPreview.visible(activity));
        MarketPreview.pause(activity);
        // Once an accountId is stored the preview is hidden again, so the counted time belongs to
        // the previous owner.
        account.edit().putString("accountId", "a1").commit();
        assertFalse(MarketPreview.visible(activity));
        // A product list reported for another account changes nothing; the same list for a1, with
        // a product of capacity 2, makes the preview visible.
        MarketPreview.observe(activity, new JSONObject().put("accountId", "other").put("products", new JSONArray().put(new JSONObject().put("capacity", 2))));
        assertFalse(MarketPreview.visible(activity));
        MarketPreview.observe(activity, new JSONObject().put("accountId", "a1").put("products", new JSONArray().put(new JSONObject().put("capacity", 2))));
        assertTrue(MarketPreview.visible(activity));
    }

    /**
     * expiresAt is in epoch seconds, matching the now value the test computes.
     */
    private static JSONObject event(String id, long expiresAt, boolean read) throws Exception {
        return new JSONObject().put("id", id).put("kind", "invitation").put("read", read).put("expiresAt", expiresAt);
    }

    @Test public void communityEventsKeepLiveEventsAndNotifyEachOnce() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        JSONObject snapshot = new JSONObject().put("events", new JSONArray().put(event("old", now - 5, false)).put(event("read", now + 60, true))
                .put(event("new", now + 60, false)).put(event("match", now + 60, false).put("data", new JSONObject().put("matchExpiresAt", now - 1))));
        // Of the four events, "old" expired 5 s ago and "match" has a matchExpiresAt 1 s in the
        // past, so two events stay; only "new" is unread among them, giving unread 1.
        JSONObject live = CommunityEvents.liveSnapshot(snapshot);
        assertEquals(2, live.getJSONArray("events").length());
        assertEquals(1, live.getInt("unread"));
        // The server's clock counts, moved on by the time since the snapshot arrived.
        JSONObject stamped = new JSONObject(snapshot.toString()).put("serverTime", now - 100).put("_receivedElapsed", android.os.SystemClock.elapsedRealtime());
        assertEquals(4, CommunityEvents.liveSnapshot(stamped).getJSONArray("events").length());

        // Storing for owner a1 before anyone has signed in yields no events to notify.
        assertTrue(CommunityEvents.store(Device.context(), "a1", snapshot, false).isEmpty());
        AccountClient client = Device.signIn("store@example.com");
        String me = CommunityEvents.owner(Device.context());
        // The first store for the signed-in owner returns the one live unread event to notify;
        // storing the same snapshot again returns none, so each event is notified once, and the
        // saved unread count is 1.
        assertEquals(1, CommunityEvents.store(Device.context(), me, new JSONObject(snapshot.toString()), false).size());
        assertTrue(CommunityEvents.store(Device.context(), me, new JSONObject(snapshot.toString()), false).isEmpty());
        assertEquals(1, Device.context().getSharedPreferences("community_events", 0).getInt("unread:" + me, -1));
        // title() picks its text by kind; detail() falls back to a default player label when data
        // is empty.
        assertEquals("Напарник найден!", CommunityEvents.title(new JSONObject().put("kind", "matched")));
        assertEquals("Игрок · Sega / Dendy", CommunityEvents.detail(new JSONObject().put("data", new JSONObject())));
    }

    @Test public void devicePolicyAndTvScale() {
        // Each step adds one signal and flips the result: the build string alone marks a TV, touch
        // cancels it, a D-pad brings it back, telephony cancels it, the official TV flag restores
        // it, and another form factor overrides all of these.
        DevicePolicy.Signals box = new DevicePolicy.Signals();
        box.build = "MiBOX4 tvbox";
        assertTrue(DevicePolicy.isTv(box));
        box.touch = true;
        assertFalse(DevicePolicy.isTv(box));
        box.dpad = true;
        assertTrue(DevicePolicy.isTv(box));
        box.telephony = true;
        assertFalse(DevicePolicy.isTv(box));
        box.officialTv = true;
        assertTrue(DevicePolicy.isTv(box));
        box.otherFormFactor = true;
        assertFalse(DevicePolicy.isTv(box));
        DevicePolicy.Signals phone = new DevicePolicy.Signals();
        phone.build = "batvx";
        phone.touch = true;
        assertFalse(DevicePolicy.isTv(phone));
        // Without the leanback feature the Robolectric device is not a TV; declaring
        // FEATURE_LEANBACK makes DeviceProfile report one.
        assertFalse(DeviceProfile.isTv(Device.context()));
        org.robolectric.Shadows.shadowOf(Device.context().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK, true);
        assertTrue(DeviceProfile.isTv(Device.context()));
        // On a TV, 1920x1080 at 320 becomes 240 and 1024x600 at 213 becomes 160, each three
        // quarters of the input, rounded (213 x 0.75 = 159.75); 3840x2160 keeps 320, as do a
        // non-TV screen and a portrait 1080x1920 screen.
        assertEquals(240, TvScale.density(true, 1920, 1080, 320));
        assertEquals(320, TvScale.density(true, 3840, 2160, 320));
        assertEquals(160, TvScale.density(true, 1024, 600, 213));
        assertEquals(320, TvScale.density(false, 1920, 1080, 320));
        assertEquals(320, TvScale.density(true, 1080, 1920, 320));
    }
}
