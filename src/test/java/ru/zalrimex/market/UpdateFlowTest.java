/*
 * Robolectric tests of the update path: fetching the catalog, downloading APKs through
 * ApkDownloadService, signature and hash checks, the session installer's result broadcast, and the
 * fallback to a reserve source. The @Before method prepares the MarketServer and reports an
 * unmetered network. Robolectric does not run services that the app starts, so each test drains
 * the queued start intents through runStartedServices, often inside Device.waitFor so that
 * transfers queued later also get a service. archiveAt registers what the package manager reports
 * for a downloaded path, and it must run before the service that checks that file.
 */
package ru.zalrimex.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.MarketServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest {
    private MarketServer server;
    private final Context context = Device.context();

    @Before public void standIns() {
        server = Device.server();
        Device.network(false);
    }

    /**
     * Downloads catalog.json from the S3 base, parses it and returns the entry whose id matches;
     * an unknown id fails the test with an AssertionError naming the id.
     */
    static Catalog.App app(String id) throws Exception {
        for (Catalog.App app : Catalog.parse(new String(Catalog.fetchCatalog(DownloadSources.S3 + "catalog.json"), StandardCharsets.UTF_8)))
            if (app.id.equals(id)) return app;
        throw new AssertionError(id);
    }

    /** Starts the services that the app asked Android to start, as the system would. */
    static ServiceController<ApkDownloadService> runStartedServices() {
        Intent started;
        ServiceController<ApkDownloadService> last = null;
        // Drains every queued start intent and builds a service for each, with flags 0 and start
        // id 1; it returns the controller of the last one built, or null when none was queued.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            last = Robolectric.buildService(ApkDownloadService.class, started).create().startCommand(0, 1);
        return last;
    }

    /**
     * The transfer's stored JSON record for this download id, as ApkTransfers keeps it.
     */
    private JSONObject transfer(long id) { return ApkTransfers.read(context, id); }

    /**
     * Robolectric can't read an APK's signers (its parser needs Android's native code), so the
     * device reports what the downloaded archive holds: its manifest as parsed, signed by the
     * stand-in's own certificate.
     */
    private void archiveAt(File download, String name) throws Exception {
        // The package manager parses the archive from a temporary copy of the server's file,
        // because the download path may not hold the bytes yet.
        File copy = File.createTempFile("archive", ".apk");
        Files.write(copy.toPath(), server.files.get(name));
        PackageInfo archive = context.getPackageManager().getPackageArchiveInfo(copy.getPath(), 0);
        SigningInfo signing = new SigningInfo();
        // The certificate is read from a path relative to the working directory, so the tests must
        // run from the project root.
        shadowOf(signing).setSignatures(new Signature[]{new Signature(Files.readAllBytes(new File("target/standin.crt").toPath()))});
        archive.signingInfo = signing;
        // Registered under the download's absolute path, so the app's lookup of that exact path
        // receives this parsed manifest with the added signer.
        shadowOf(context.getPackageManager()).setPackageArchiveInfo(download.getAbsolutePath(), archive);
    }

    @Test public void updateDownloadsChecksAndRefusesAnApkThePublisherDidNotSign() throws Exception {
        Device.signIn("update@example.com");
        // Installs version 9.9.1, code 991, so the catalog's build 993 counts as an update.
        MainActivityTest.install("com.example.dendysegaemu", "9.9.1", 991, true);
        Catalog.App app = app("dendy-sega");
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class,
                new Intent(context, UpdateActivity.class).putExtra("app", Catalog.updateJson(app))).setup().get();
        SharedPreferences market = context.getSharedPreferences("market", Context.MODE_PRIVATE);
        // The fallback writes the download's file name under the key plus "_file" once it has
        // queued the transfer; only then is the path known for archiveAt.
        Device.waitFor(() -> market.contains(DownloadFallback.key(app) + "_file"));
        archiveAt(DownloadFallback.file(context, app), "apk/dendy-sega-993.apk");
        // Services keep being started until the retry button appears, which marks the end of the
        // check, whatever its outcome.
        Device.waitFor(() -> { runStartedServices(); return Device.text(activity, "Повторить") != null; });
        // The download came whole from S3, passed its SHA-256 and the version checks.
        assertEquals("100%", Device.text(activity, "%").getText().toString());
        assertNotNull(Device.text(activity, "Подпись APK не соответствует издателю ZALRIMEX Маркета."));
        // The default of -1 is returned only if the fallback dropped its stored download id after
        // the refusal.
        assertEquals(-1, market.getLong(DownloadFallback.key(app), -1));
        assertFalse(DownloadFallback.file(context, app).exists());
    }

    @Test public void sessionInstallerResultComesBackThroughInstallStatusReceiver() throws Exception {
        File apk = new File(context.getExternalFilesDir("apks"), "dendy-sega-993.apk");
        Files.write(apk.toPath(), server.files.get("apk/dendy-sega-993.apk"));
        SharedPreferences sessions = context.getSharedPreferences("install_sessions", Context.MODE_PRIVATE);
        // A confirmation that an earlier process waited for lost its intent with it: asking again opens a new session.
        sessions.edit().putString("com.example.dendysegaemu.state", "confirmation").commit();
        SessionInstaller.start(context, apk, "com.example.dendysegaemu", 993);
        Device.waitFor(() -> "installing".equals(SessionInstaller.state(context, "com.example.dendysegaemu")));
        int session = sessions.getInt("com.example.dendysegaemu.id", -1);
        // The installer answers through the committed PendingIntent, filling in the session and status.
        PendingIntent result = PendingIntent.getBroadcast(context, session, new Intent(context, InstallStatusReceiver.class)
                .setData(Uri.parse("zalrimex-install://result/com.example.dendysegaemu/" + sessions.getString("com.example.dendysegaemu.token", ""))),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        // FLAG_MUTABLE lets this fill-in intent add the session id and status to the broadcast, as
        // the platform installer does.
        result.send(context, 0, new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        Device.waitFor(() -> "success".equals(SessionInstaller.state(context, "com.example.dendysegaemu")));
        assertEquals("Установка завершена", SessionInstaller.message(context, "com.example.dendysegaemu"));
    }

    @Test public void downloadServiceDropsATransferRemovedWhileRunning() throws Exception {
        // Two megabytes from a slow path keep the transfer running long enough to be removed in
        // mid-download.
        server.files.put("apk/big-1.apk", new byte[2 * 1024 * 1024]);
        server.slow.add(MarketServer.S3 + "apk/big-1.apk");
        ApkTransfers transfers = new ApkTransfers(context);
        File target = new File(context.getExternalFilesDir("apks"), "big-1.apk");
        long id = transfers.enqueue(DownloadSources.S3 + "apk/big-1.apk", target, "Big", "1", true);
        ServiceController<ApkDownloadService> service = runStartedServices();
        Device.waitFor(() -> transfer(id).optLong("done") > 0);
        transfers.remove(id);
        // Removing a running transfer deletes the partial file, and its record then has no status
        // at all instead of a failure.
        Device.waitFor(() -> !target.exists());
        assertFalse(transfer(id).has("status"));
        // The service must notice the removed transfer and stop itself; started intents keep being
        // drained meanwhile.
        Device.waitFor(() -> { runStartedServices(); return shadowOf(service.get()).isStoppedBySelf(); });
    }

    @Test public void downloadServiceReportsAnHttpErrorAsFailed() throws Exception {
        long id = new ApkTransfers(context).enqueue(DownloadSources.S3 + "apk/missing-1.apk",
                new File(context.getExternalFilesDir("apks"), "missing-1.apk"), "Missing", "1", true);
        runStartedServices();
        // The missing file makes the server answer with an HTTP error, which the service records
        // with DownloadManager's status and reason codes.
        Device.waitFor(() -> transfer(id).optInt("status") == DownloadManager.STATUS_FAILED);
        assertEquals(DownloadManager.ERROR_UNHANDLED_HTTP_CODE, transfer(id).optInt("reason"));
    }

    @Test public void downloadServiceWaitsForWifiOnAMeteredNetwork() throws Exception {
        // True reports a metered network, and this transfer is queued with its last argument
        // false, unlike the other tests.
        Device.network(true);
        long id = new ApkTransfers(context).enqueue(DownloadSources.S3 + "apk/dendy-sega-993.apk",
                new File(context.getExternalFilesDir("apks"), "dendy-sega-993.apk"), "Sega / Dendy", "9.9.3", false);
        ServiceController<ApkDownloadService> service = runStartedServices();
        Device.waitFor(() -> transfer(id).optInt("status") == DownloadManager.STATUS_PAUSED);
        assertEquals(DownloadManager.PAUSED_QUEUED_FOR_WIFI, transfer(id).optInt("reason"));
        // The paused service would keep waiting for Wi-Fi, so the test destroys it.
        service.destroy();
    }

    @Test public void fallbackMovesAFailedDownloadToTheNextSource() throws Exception {
        Device.signIn("fallback@example.com");
        Catalog.App app = app("super-nintendo");
        server.failing.add(MarketServer.S3 + "apk/super-nintendo-995.apk");
        try {
            long first = DownloadFallback.enqueue(context, app);
            runStartedServices();
            SharedPreferences market = context.getSharedPreferences("market", Context.MODE_PRIVATE);
            // Each tick lets the fallback react to the failed S3 transfer; the loop ends once the
            // stored download id differs from the first one.
            Device.waitFor(() -> { DownloadFallback.tick(context); return market.getLong(DownloadFallback.key(app), -1) != first; });
            assertTrue(market.getBoolean(DownloadFallback.key(app) + "_reserve", false));
            // The proxy copy is not an S3 link, so the system DownloadManager takes it.
            DownloadManager.Request request = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE))
                    .getRequest(market.getLong(DownloadFallback.key(app), -1));
            assertEquals(DownloadSources.PROXY + "apk/super-nintendo-995.apk", shadowOf(request).getUri().toString());
            // Argument values as passed: status pending, then 0, 0 and -1; the label names the
            // reserve source first.
            assertTrue(DownloadFallback.label(context, app, DownloadManager.STATUS_PENDING, 0, 0, -1).startsWith("Резервный VPS · "));
        } finally {
            // Clears the failing list even when an assertion above throws.
            server.failing.clear();
        }
    }
}
