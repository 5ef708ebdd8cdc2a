/*
 * Sends ordinary links to DownloadManager and other hosts to JSON records in "apk_transfers"
 * preferences, keyed by the id as a string. A record holds url, file, name, metered and owner,
 * plus DownloadManager-style status, reason, done and total. change updates those fields, and
 * query presents one record with DownloadManager column names, so callers read both kinds the same
 * way. own picks the path for an id. All record writes share the class lock.
 */
package ru.zalrimex.market;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * Download facade. The system DownloadManager handles ordinary APK links;
 * negative identifiers denote S3 transfers kept in preferences and run by
 * ApkDownloadService.
 */
final class ApkTransfers {
    /**
     * Seeded with wall-clock milliseconds, so a new process numbers from the current time rather
     * than zero; ids are the negated increments, e.g. -(t+1).
     */
    private static final AtomicLong sequence = new AtomicLong(System.currentTimeMillis());
    private final DownloadManager system;
    private final Context context;

    ApkTransfers(Context context) {
        this.context = context.getApplicationContext();
        system = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    static boolean s3(String value) {
        // A value without a host parses to null here, compares false and takes the DownloadManager
        // path.
        return "s3.regru.cloud".equalsIgnoreCase(Uri.parse(value).getHost());
    }

    static SharedPreferences store(Context context) {
        return context.getSharedPreferences("apk_transfers", Context.MODE_PRIVATE);
    }

    static JSONObject read(Context context, long id) {
        try {
            // A missing key yields "{}" and corrupt JSON is also caught, so both give an object
            // without "status", which the callers treat as no record.
            return new JSONObject(store(context).getString(Long.toString(id), "{}"));
        } catch (Exception error) {
            return new JSONObject();
        }
    }

    static synchronized void save(Context context, long id, JSONObject transfer) {
        store(context).edit().putString(Long.toString(id), transfer.toString()).commit();
    }

    /**
     * Read-modify-write under the same class lock that remove takes. A record deleted meanwhile
     * returns false and is not recreated.
     */
    static synchronized boolean change(Context context, long id, int status,
                                       int reason, long done, long total) {
        JSONObject transfer = read(context, id);
        if (!transfer.has("status")) {
            return false;
        }
        try {
            transfer.put("status", status).put("reason", reason)
                    .put("done", done).put("total", total);
            save(context, id, transfer);
            return true;
        } catch (Exception error) {
            return false;
        }
    }

    long enqueue(String url, File destination, String title, String description,
                 boolean metered) throws Exception {
        if (!s3(url)) {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                    .setTitle(title)
                    .setDescription("Nova Маркет · " + description)
                    .setMimeType("application/vnd.android.package-archive")
                    .setDestinationUri(Uri.fromFile(destination))
                    .setNotificationVisibility(
                            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The one metered flag also decides roaming.
            request.setAllowedOverMetered(metered);
            request.setAllowedOverRoaming(metered);
            return system.enqueue(request);
        }

        // Runs before anything is stored, so if it throws, no record is written.
        Catalog.https(url);
        long id = -sequence.incrementAndGet();
        // owner is the signed-in accountId, or "" when signed out; total -1 means the size is not
        // yet known.
        JSONObject transfer = new JSONObject()
                .put("url", url)
                .put("file", destination.getName())
                .put("name", title)
                .put("metered", metered)
                .put("owner", context.getSharedPreferences("account", Context.MODE_PRIVATE)
                        .getString("accountId", ""))
                .put("status", DownloadManager.STATUS_PENDING).put("reason", 0)
                .put("done", 0).put("total", -1);
        save(context, id, transfer);
        try {
            wake(context);
            return id;
        } catch (Exception error) {
            // If starting the service fails, the record is removed so that recover will not
            // restart it later.
            store(context).edit().remove(Long.toString(id)).commit();
            throw error;
        }
    }

    static void wake(Context context) {
        context.startForegroundService(new Intent(context, ApkDownloadService.class));
    }

    static void recover(Context context) {
        // One wake is enough, so the loop returns at the first active record; keys that are not
        // numbers are skipped through the catch.
        for (String key : store(context).getAll().keySet()) {
            try {
                int status = read(context, Long.parseLong(key)).optInt("status");
                if (status == DownloadManager.STATUS_PENDING
                        || status == DownloadManager.STATUS_RUNNING
                        || status == DownloadManager.STATUS_PAUSED) {
                    wake(context);
                    return;
                }
            } catch (Exception ignored) {
            }
        }
    }

    Cursor query(long id) {
        if (!own(id)) {
            return system.query(new DownloadManager.Query().setFilterById(id));
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{
                DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
                DownloadManager.COLUMN_TOTAL_SIZE_BYTES});
        JSONObject transfer = read(context, id);
        // A missing record gives a cursor with no rows rather than null.
        if (transfer.has("status")) {
            cursor.addRow(new Object[]{id, transfer.optInt("status"),
                    transfer.optInt("reason"), transfer.optLong("done"),
                    transfer.optLong("total", -1)});
        }
        return cursor;
    }

    void remove(long id) {
        if (!own(id)) {
            system.remove(id);
            return;
        }
        JSONObject transfer;
        // Read and deletion share one lock, so change cannot write the record back between them.
        synchronized (ApkTransfers.class) {
            transfer = read(context, id);
            store(context).edit().remove(Long.toString(id)).commit();
        }
        ApkDownloadService.cancel(id);
        String name = transfer.optString("file");
        // The name must pass the same pattern ApkProvider serves; a record without a file name
        // gives "" and nothing is deleted.
        if (name.matches("[a-zA-Z0-9_-]+-[0-9]+\\.apk")) {
            new File(context.getExternalFilesDir("apks"), name).delete();
        }
    }

    static boolean own(long id) {
        // -1, 0 and positive ids belong to DownloadManager.
        return id < -1;
    }
}
