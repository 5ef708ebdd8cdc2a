/*
 * Downloads queued APK transfers in a foreground service on a single worker thread. onStartCommand
 * shows the ongoing notification and starts the work loop unless it is already going. Each pass of
 * the loop rereads the active transfers from ApkTransfers and hands each one to download. download
 * checks the network, streams the body into the app's external apks folder and reports every state
 * through ApkTransfers.change. The static running id and connection let cancel disconnect the
 * transfer in flight, and the loop stops the service once nothing is pending, running or paused.
 */
package ru.zalrimex.market;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.IBinder;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Runs the S3 transfers that ApkTransfers keeps in its preferences, one at a time, and reports
 * them through ApkTransfers.change with DownloadManager's statuses and reasons. It stops itself
 * when no pending, running or paused transfer is left.
 */
public final class ApkDownloadService extends Service {
    private static final String CHANNEL = "apk-downloads";
    /** The transfer being downloaded, and its connection, so that cancel can stop it. */
    private static volatile long running;
    private static volatile HttpURLConnection connection;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** Touched only under the class lock: whether the worker loop is queued or running. */
    private boolean working;

    /**
     * Reads the volatile connection once into a local, so a transfer that finishes between the
     * check and the call cannot leave a null to disconnect. The disconnect makes the worker's
     * blocked connect or read throw, which ends up in download's catch.
     */
    static void cancel(long id) {
        HttpURLConnection current = connection;
        if (running == id && current != null) current.disconnect();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Загрузка приложений",
                NotificationManager.IMPORTANCE_LOW));
        startForeground(1, new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("ZALRIMEX Маркет")
                .setContentText("Загружаем приложения…").setOngoing(true).build());
        // This check and the loop's final emptiness check hold the same lock on this service, so a
        // start command either finds the loop still working or starts a fresh one after it has
        // ended.
        synchronized (this) {
            if (!working) { working = true; worker.execute(this::work); }
        }
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() { worker.shutdownNow(); super.onDestroy(); }

    /** Passes over the stored transfers until none is left to run, waiting while all are paused. */
    private void work() {
        while (!Thread.currentThread().isInterrupted()) {
            // Paused transfers stay in the list and are retried on every pass. paused stays true
            // only if each download returned false, meaning every transfer waited for a network.
            List<Long> active = active();
            boolean paused = true;
            for (long id : active) paused &= !download(id);
            synchronized (this) {
                if (active().isEmpty()) {
                    working = false;
                    stopForeground(STOP_FOREGROUND_REMOVE);
                    stopSelf();
                    return;
                }
            }
            try {
                // When every transfer is waiting, the loop sleeps two seconds before checking the
                // network again; otherwise it passes again at once. An interrupt from shutdownNow
                // ends it.
                if (paused) Thread.sleep(2000);
            } catch (InterruptedException stopped) {
                return;
            }
        }
    }

    private List<Long> active() {
        List<Long> ids = new ArrayList<>();
        for (String key : ApkTransfers.store(this).getAll().keySet()) {
            try {
                long id = Long.parseLong(key);
                // A missing status reads as 0, which matches none of DownloadManager's status
                // constants, so that transfer is left out; keys that are not numbers are skipped
                // by the catch.
                int status = ApkTransfers.read(this, id).optInt("status");
                if (status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_RUNNING
                        || status == DownloadManager.STATUS_PAUSED) ids.add(id);
            } catch (NumberFormatException ignored) {
            }
        }
        return ids;
    }

    /** Returns false when the transfer had to wait for a network. */
    private boolean download(long id) {
        JSONObject transfer = ApkTransfers.read(this, id);
        ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
        NetworkCapabilities network = connectivity == null ? null
                : connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
        // With no active network, or one without internet, the transfer is stored as paused with
        // its last known total, and the pass counts it as waiting.
        if (network == null || !network.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            ApkTransfers.change(this, id, DownloadManager.STATUS_PAUSED,
                    DownloadManager.PAUSED_WAITING_FOR_NETWORK, 0, transfer.optLong("total", -1));
            return false;
        }
        if (!transfer.optBoolean("metered") && connectivity.isActiveNetworkMetered()) {
            ApkTransfers.change(this, id, DownloadManager.STATUS_PAUSED,
                    DownloadManager.PAUSED_QUEUED_FOR_WIFI, 0, transfer.optLong("total", -1));
            return false;
        }
        File file = new File(getExternalFilesDir("apks"), transfer.optString("file"));
        long done = 0, total = -1;
        // reason records the stage a failure happens in: an unexpected response code, creating the
        // output file, or reading and writing the body. The catch reports it when an IOException
        // arrives.
        int reason = DownloadManager.ERROR_HTTP_DATA_ERROR;
        running = id;
        try {
            HttpURLConnection http = (HttpURLConnection) Catalog.https(transfer.getString("url")).openConnection();
            connection = http;
            http.setConnectTimeout(15000);
            http.setReadTimeout(20000);
            try {
                // A false answer means the transfer is gone, so the worker returns without marking
                // it failed; the inner finally still disconnects.
                if (!ApkTransfers.change(this, id, DownloadManager.STATUS_RUNNING, 0, 0, -1)) return true;
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    reason = DownloadManager.ERROR_UNHANDLED_HTTP_CODE;
                    throw new IOException("HTTP " + http.getResponseCode());
                }
                total = http.getContentLengthLong();
                InputStream body = http.getInputStream();
                reason = DownloadManager.ERROR_FILE_ERROR;
                try (InputStream input = body; OutputStream output = new FileOutputStream(file)) {
                    reason = DownloadManager.ERROR_HTTP_DATA_ERROR;
                    byte[] buffer = new byte[64 * 1024];
                    long reported = 0;
                    for (int count; (count = input.read(buffer)) != -1; ) {
                        output.write(buffer, 0, count);
                        done += count;
                        // Progress is stored at most every quarter second; a removed transfer
                        // answers false and ends here.
                        if (SystemClock.elapsedRealtime() - reported >= 250) {
                            reported = SystemClock.elapsedRealtime();
                            if (!ApkTransfers.change(this, id, DownloadManager.STATUS_RUNNING, 0, done, total)) {
                                // The stream is closed before the delete so the file is not open
                                // while it is removed; the try-with-resources close that follows
                                // has nothing left to do.
                                output.close();
                                file.delete();
                                return true;
                            }
                        }
                    }
                }
            } finally {
                // Cleared before disconnecting, so cancel no longer reaches this connection once
                // the body is read or the read has failed.
                connection = null;
                http.disconnect();
            }
            // done serves as both progress and total, so a body of 3000000 bytes is stored as
            // 3000000 of 3000000. If the transfer was removed meanwhile, the finished file is
            // deleted.
            if (!ApkTransfers.change(this, id, DownloadManager.STATUS_SUCCESSFUL, 0, done, done)) file.delete();
        } catch (Exception error) {
            file.delete();
            ApkTransfers.change(this, id, DownloadManager.STATUS_FAILED,
                    error instanceof IOException ? reason : DownloadManager.ERROR_UNKNOWN, done, total);
        } finally {
            running = 0;
        }
        return true;
    }
}
