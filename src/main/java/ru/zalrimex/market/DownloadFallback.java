/*
 * Supervises APK downloads handed to ApkTransfers and moves a download to the next candidate URL
 * when it fails or stops making progress. All state lives in the "market" preferences under the
 * per-app key: the transfer id, the target file name, a JSON entry holding the app, source index,
 * owner and progress, an error text and a reserve flag. enqueue or track writes the entry and
 * calls start, whose main-thread loop runs tick every second; label turns the stored state into UI
 * text.
 */
package ru.zalrimex.market;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class DownloadFallback {
    /**
     * A transfer that is unfinished and has gained no bytes for this long while the network is
     * usable counts as stalled.
     */
    static final long    STALL_MS  = 15_000L;
    /**
     * Preferences holding this prefix plus a download key carry the JSON state; tick supervises
     * only keys that have one.
     */
    private static final String  ENTRY = "fallback_entry_";
    /**
     * Process-wide guard so start schedules at most one polling loop.
     */
    private static       boolean started;

    private DownloadFallback() {}

    /**
     * For id "notes" and versionCode 3 this gives "download_notes_3"; the suffixes "_file",
     * "_error" and "_reserve" hang off the same key.
     */
    static String key(Catalog.App app) { return "download_" + app.id + "_" + app.versionCode; }

    /**
     * These reasons come from local storage, so switching to another URL would not help; stalled
     * and explanation both rely on this.
     */
    static boolean localFailure(int reason) {
        return reason == DownloadManager.ERROR_INSUFFICIENT_SPACE
                || reason == DownloadManager.ERROR_DEVICE_NOT_FOUND
                || reason == DownloadManager.ERROR_FILE_ERROR
                || reason == DownloadManager.ERROR_FILE_ALREADY_EXISTS;
    }

    /**
     * Resolves the file name that submit recorded, falling back to "<id>-<versionCode>.apk" when
     * none is stored.
     */
    static File file(Context c, Catalog.App a) {
        String stored = c.getSharedPreferences("market", Context.MODE_PRIVATE)
                .getString(key(a) + "_file", a.id + "-" + a.versionCode + ".apk");
        // A stored name that fails the pattern is replaced by the default, so only names ending in
        // "-<digits>.apk" are used under the apks directory.
        String name   = stored.matches("[a-zA-Z0-9_-]+-[0-9]+\\.apk")
                ? stored : a.id + "-" + a.versionCode + ".apk";
        return new File(c.getExternalFilesDir("apks"), name);
    }

    /**
     * Starts supervising a download recorded under the key but not yet tracked, as long as it has
     * no error and the account is logged in.
     */
    static void track(Context context, Catalog.App app) {
        SharedPreferences p = context.getSharedPreferences("market", Context.MODE_PRIVATE);
        String k = key(app); long dm = p.getLong(k, -1);
        if (dm == -1 || p.contains(ENTRY + k) || p.contains(k + "_error")
                || !new AccountClient(context).loggedIn()) return;
        try (Cursor cur = new ApkTransfers(context).query(dm)) {
            if (cur == null || !cur.moveToFirst()) return;
            int status = cur.getInt(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            // Finished downloads need no source switching, so no entry is written.
            if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) return;
            p.edit().putString(ENTRY + k, new JSONObject()
                    .put("app", new JSONObject(Catalog.updateJson(app))).put("source", 0)
                    .put("owner", context.getSharedPreferences("account",
                            Context.MODE_PRIVATE).getString("accountId", ""))
                    .put("lastAt", SystemClock.elapsedRealtime()).put("bytes", 0).toString())
                    .apply();
            // Entry begins at source 0 with zero bytes and the current elapsed time as the
            // progress baseline.
            start(context);
        } catch (Exception ignored) {}
    }

    /**
     * The source index kept in the JSON state indexes this list, so its order must stay stable
     * between calls.
     */
    static List<String> sources(Catalog.App app) throws Exception {
        return DownloadSources.apk(app);
    }

    static void start(Context c) {
        if (started) return; started = true;
        Context app = c.getApplicationContext();
        Handler h = new Handler(Looper.getMainLooper());
        // The runnable reposts itself after each tick, so polling continues for the life of the
        // process once started.
        h.post(new Runnable() { public void run() { tick(app); h.postDelayed(this, 1000); } });
    }

    /**
     * Any earlier transfer under the same key is removed first, then the first source is submitted
     * and its id becomes the tracked one.
     */
    static long enqueue(Context c, Catalog.App app) throws Exception {
        c = c.getApplicationContext();
        SharedPreferences p = c.getSharedPreferences("market", Context.MODE_PRIVATE);
        String key = key(app); long old = p.getLong(key, -1);
        ApkTransfers downloads = new ApkTransfers(c);
        if (old != -1) downloads.remove(old);
        JSONObject state = new JSONObject().put("app", new JSONObject(Catalog.updateJson(app)))
                .put("source", 0).put("owner", c.getSharedPreferences("account",
                        Context.MODE_PRIVATE).getString("accountId", ""))
                .put("lastAt", SystemClock.elapsedRealtime()).put("bytes", 0);
        // If sources or submit throws, nothing is written to preferences and the exception reaches
        // the caller.
        long download = submit(c, app, sources(app).get(0));
        // Clearing "_error" and resetting "_reserve" makes label show plain progress again for the
        // new attempt.
        p.edit().putLong(key, download).putString(ENTRY + key, state.toString())
                .remove(key + "_error").putBoolean(key + "_reserve", false).apply();
        start(c);
        return download;
    }

    private static long submit(Context c, Catalog.App a, String url) throws Exception {
        // The target is "<id>-transfer<32 hex digits>-<versionCode>.apk", so each attempt writes
        // to a new file.
        Catalog.https(url); File target = new File(c.getExternalFilesDir("apks"),
                a.id + "-transfer" + UUID.randomUUID().toString()
                        .replace("-", "") + "-" + a.versionCode + ".apk");
        SharedPreferences prefs = c.getSharedPreferences("market", Context.MODE_PRIVATE);
        // wifi_only defaults to true, so mobile data is allowed only after the user switches it
        // off.
        boolean mobile = !prefs.getBoolean("wifi_only", true);
        long id = new ApkTransfers(c).enqueue(url, target,
                a.name, a.versionName, mobile);
        // file() later reads this name to find the finished APK.
        prefs.edit().putString(key(a) + "_file", target.getName()).apply();
        return id;
    }

    static boolean networkAllowed(Context c) {
        ConnectivityManager cm = (ConnectivityManager)
                c.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        // True only when the active network has internet and, under the default wifi_only setting,
        // is not metered.
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && (!c.getSharedPreferences("market", Context.MODE_PRIVATE)
                .getBoolean("wifi_only", true) || !cm.isActiveNetworkMetered());
    }

    // A failed transfer, or an unfinished one without progress while the network is usable, moves to the next source.
    static boolean stalled(int status, int reason, long since, boolean network) {
        // Checked before the failed status, so a storage failure never triggers a switch and tick
        // reports it as an error instead.
        if (localFailure(reason)) return false;
        if (status == DownloadManager.STATUS_FAILED) return true;
        // With since at 15000 ms and a usable network, a pending, running or paused transfer is
        // stalled; at 14999 ms it is not.
        return network && since >= STALL_MS
                && (status == DownloadManager.STATUS_PENDING
                || status == DownloadManager.STATUS_RUNNING
                || status == DownloadManager.STATUS_PAUSED);
    }

    /**
     * Storage reasons are checked first; the pause reasons are matched only together with
     * STATUS_PAUSED because COLUMN_REASON means different things for each status.
     */
    static String explanation(int status, int reason) {
        if (reason == DownloadManager.ERROR_INSUFFICIENT_SPACE)
            return "Недостаточно свободной памяти. Освободите место и повторите.";
        if (reason == DownloadManager.ERROR_DEVICE_NOT_FOUND)
            return "Память для загрузки недоступна.";
        if (localFailure(reason))
            return "Не удалось сохранить APK. Проверьте свободное место и повторите.";
        if (status == DownloadManager.STATUS_PAUSED
                && reason == DownloadManager.PAUSED_QUEUED_FOR_WIFI)
            return "Ожидаем Wi‑Fi. Мобильную загрузку можно разрешить в настройках Маркета.";
        if (status == DownloadManager.STATUS_PAUSED
                && reason == DownloadManager.PAUSED_WAITING_FOR_NETWORK)
            return "Ожидаем подключение к интернету…";
        if (status == DownloadManager.STATUS_FAILED)
            return "Источник недоступен. Повторите загрузку после проверки интернета.";
        if (status == DownloadManager.STATUS_PENDING) return "Ожидаем начало загрузки…";
        return "Загружаем…";
    }

    /**
     * A stored error text wins over live status; otherwise a reserve prefix is added once tick has
     * switched sources.
     */
    static String label(Context c, Catalog.App app, int status,
                        int reason, long downloaded, long total) {
        SharedPreferences p = c.getSharedPreferences("market", Context.MODE_PRIVATE);
        String key = key(app), error = p.getString(key + "_error", "");
        if (!error.isEmpty()) return error;
        String source = "";
        // Source index 1 is labelled as the VPS and any higher index as the server; unreadable
        // JSON keeps the generic prefix.
        if (p.getBoolean(key + "_reserve", false)) {
            source = "Резервный источник · ";
            try { if (new JSONObject(p.getString(ENTRY + key, "{}"))
                    .optInt("source") == 1) source = "Резервный VPS · ";
            else source = "Резервный сервер · "; } catch (Exception ignored) {}
        }
        // For 5242880 of 10485760 bytes this gives "50% · 5.0 МБ / 10.0 МБ", with the decimal
        // separator from the default locale; without a total only the megabytes appear.
        if (status == DownloadManager.STATUS_RUNNING && downloaded > 0)
            return source + (total > 0 ? (downloaded * 100 / total) + "% · " : "")
                    + String.format(Locale.getDefault(), "%.1f МБ",
                    downloaded / 1_048_576.0)
                    + (total > 0 ? String.format(Locale.getDefault(), " / %.1f МБ",
                    total / 1_048_576.0) : "");
        return source + explanation(status, reason);
    }

    /**
     * Runs once a second over every tracked entry, dropping finished or vanished ones, refreshing
     * progress, and either recording an error or submitting the next source.
     */
    static void tick(Context c) {
        SharedPreferences p = c.getSharedPreferences("market", Context.MODE_PRIVATE);
        ApkTransfers downloads = new ApkTransfers(c);
        for (Map.Entry<String, ?> e : p.getAll().entrySet()) {
            if (!e.getKey().startsWith(ENTRY)) continue;
            String key = e.getKey().substring(ENTRY.length());
            long dm = p.getLong(key, -1);
            try {
                // Without a transfer id the entry cannot be polled, so it is discarded.
                if (dm == -1) { p.edit().remove(e.getKey()).apply(); continue; }
                JSONObject state = new JSONObject((String) e.getValue());
                String owner = c.getSharedPreferences("account",
                        Context.MODE_PRIVATE).getString("accountId", "");
                // A download started under another account is cancelled and forgotten once the
                // signed-in account changes.
                if (!state.optString("owner").equals(owner)) {
                    downloads.remove(dm);
                    p.edit().remove(key).remove(e.getKey()).apply();
                    continue;
                }
                try (Cursor cur = downloads.query(dm)) {
                    // The transfer no longer exists in ApkTransfers, so supervision stops without
                    // setting an error.
                    if (cur == null || !cur.moveToFirst()) {
                        p.edit().remove(e.getKey()).apply(); continue;
                    }
                    int status = cur.getInt(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                    int reason = cur.getInt(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        p.edit().remove(e.getKey()).apply(); continue;
                    }
                    long bytes = Math.max(0, cur.getLong(
                            cur.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)));
                    long now = SystemClock.elapsedRealtime(), last = state.optLong("lastAt", now);
                    boolean network = networkAllowed(c);
                    // New bytes, an elapsed clock lower than the stored one, or an unusable
                    // network all reset the stall timer, so waiting for a network never counts as
                    // stalling.
                    if (bytes > state.optLong("bytes") || now < last || !network)
                        { last = now; state.put("bytes", bytes).put("lastAt", last);
                            p.edit().putString(e.getKey(), state.toString()).apply(); }
                    // A failure that is not stalled is a storage failure; its explanation is kept
                    // as the error and supervision ends.
                    if (!stalled(status, reason, now - last, network)) {
                        if (status == DownloadManager.STATUS_FAILED)
                            p.edit().remove(e.getKey()).putString(key + "_error",
                                    explanation(status, reason)).apply();
                        continue;
                    }
                    // The stored app JSON is wrapped in a one-app catalog so Catalog.parse can
                    // rebuild the Catalog.App.
                    Catalog.App app = Catalog.parse(new JSONObject()
                            .put("schemaVersion", 1).put("apps",
                                    new JSONArray().put(state.getJSONObject("app"))).toString()).get(0);
                    int next = state.getInt("source") + 1; List<String> urls = sources(app);
                    // After the last source, the transfer and its id are dropped and a final error
                    // is left for label.
                    if (next >= urls.size()) {
                        downloads.remove(dm);
                        p.edit().remove(key).remove(e.getKey()).putString(key + "_error",
                                "Источники недоступны. Проверьте интернет и нажмите «Скачать» ещё раз.").apply();
                        continue;
                    }
                    // The stalled transfer is removed before the replacement is submitted, and the
                    // key then points at the new id.
                    downloads.remove(dm);
                    long replacement = submit(c, app, urls.get(next));
                    state.put("source", next).put("lastAt", now).put("bytes", 0);
                    p.edit().putLong(key, replacement).putString(e.getKey(), state.toString())
                            .putBoolean(key + "_reserve", true).apply();
                }
            } catch (Exception ignored) {
                // Any exception, including a failed submit or unreadable state, ends supervision
                // with a retry message.
                p.edit().remove(e.getKey()).putString(key + "_error",
                        "Не удалось переключить источник. Повторите загрузку.").apply();
            }
        }
    }
}
