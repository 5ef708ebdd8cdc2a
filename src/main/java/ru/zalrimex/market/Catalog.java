/*
 * Reads and checks the app catalog JSON, which lists installable apps and may hold an update for
 * this market app. fetchCatalog tries each address from DownloadSources.catalog in turn. It
 * downloads each one with fetch on a shared pool of three daemon threads, capped at 15 seconds per
 * source. It returns the raw bytes of the first response that passes both parse and marketUpdate.
 * parse turns each entry into an App, filling in defaults and rejecting the whole catalog on any
 * bad or duplicate entry. updateJson writes an App back out using the same field names.
 */
package ru.zalrimex.market;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class Catalog {
    /**
     * The pool is static and uses daemon threads, so up to three catalog downloads can run at once
     * and none of them keeps the process alive.
     */
    private static final ExecutorService catalogIo =
            Executors.newFixedThreadPool(3, runnable -> {
                Thread thread = new Thread(runnable, "catalog-source");
                thread.setDaemon(true);
                return thread;
            });

    /**
     * Lets the download step be replaced, for example by a fake in tests, while the source order
     * and validation stay in fetchCatalog.
     */
    interface CatalogFetcher { byte[] get(String address) throws Exception; }

    static final class App {
        String id, name, packageName, versionName, description, apkUrl, iconUrl, sha256, ageRating,
                productId;
        List<String> fallbackUrls = new ArrayList<>();
        long versionCode, sizeBytes, priceMinor;
        int trialMinutes, devicesPerPurchase, minSdk;
        boolean tv;
    }

    /**
     * One invalid entry throws for the whole catalog rather than being skipped, so a partly broken
     * catalog is never returned.
     */
    static List<App> parse(String json) throws Exception {
        JSONObject root = new JSONObject(json);
        if (root.getInt("schemaVersion") != 1) throw new IOException("Неизвестная версия каталога");
        JSONArray array = root.getJSONArray("apps");
        List<App> result = new ArrayList<>();
        Set<String> ids = new HashSet<>(), packages = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            App app = new App();
            app.id = item.getString("id");
            app.name = item.getString("name");
            app.packageName = item.getString("packageName");
            app.versionName = item.getString("versionName");
            app.versionCode = item.getLong("versionCode");
            GameVersionPolicy.requireRelease(app.packageName, app.versionName);
            app.description = item.optString("description", "");
            app.apkUrl = item.optString("apkUrl", "");
            app.iconUrl = item.optString("iconUrl", "");
            app.sha256 = item.optString("sha256", "").toLowerCase(Locale.ROOT);
            app.ageRating = item.optString("ageRating", "");
            // The defaults apply per entry: an item with only the required fields gets productId
            // equal to its id, 10 trial minutes, priceMinor 9900 and 2 devices per purchase.
            app.productId = item.optString("productId", app.id);
            app.trialMinutes = item.optInt("trialMinutes", 10);
            app.priceMinor = item.optLong("priceMinor", 9900);
            app.devicesPerPurchase = item.optInt("devicesPerPurchase", 2);
            // Zero trial minutes and a zero price pass; only negative values, or fewer than one
            // device, are rejected.
            if (app.trialMinutes < 0 || app.priceMinor < 0 || app.devicesPerPurchase < 1) {
                throw new IOException("Некорректные условия приложения");
            }
            app.sizeBytes = item.optLong("sizeBytes", 0);
            app.minSdk = item.optInt("minSdk", 26);
            app.tv = item.optBoolean("supportsTv", true);
            if (!app.id.matches("[a-zA-Z0-9_-]{1,80}")
                    || !app.packageName.matches("[a-zA-Z][a-zA-Z0-9_]*(\\.[a-zA-Z][a-zA-Z0-9_]*)+")
                    || app.versionCode < 1 || app.name.trim().isEmpty()) {
                throw new IOException("Некорректная запись каталога");
            }
            // Set.add returns false on a repeat, so a second entry with an id or package name
            // already seen fails the catalog.
            if (!ids.add(app.id) || !packages.add(app.packageName)) {
                throw new IOException("Повтор приложения в каталоге");
            }
            // An app without apkUrl needs no hash. An app with one must have a 64-character hex
            // SHA-256, which was lowercased above, so uppercase input is accepted.
            if (!app.apkUrl.isEmpty()) {
                https(app.apkUrl);
                if (!app.sha256.matches("[0-9a-f]{64}")) {
                    throw new IOException("Для APK требуется SHA-256: " + app.name);
                }
            }
            JSONArray fallbacks = item.optJSONArray("fallbackUrls");
            if (fallbacks != null) {
                // At most three fallback URLs are accepted, and each must pass the same HTTPS
                // check as the main URL.
                if (fallbacks.length() > 3) {
                    throw new IOException("Слишком много резервных источников");
                }
                for (int f = 0; f < fallbacks.length(); f++) {
                    String fallback = fallbacks.getString(f);
                    https(fallback);
                    app.fallbackUrls.add(fallback);
                }
            }
            if (!app.iconUrl.isEmpty()) https(app.iconUrl);
            result.add(app);
        }
        return result;
    }

    static App marketUpdate(String json) throws Exception {
        JSONObject self = new JSONObject(json).optJSONObject("marketUpdate");
        if (self == null) return null;
        // The single marketUpdate object is wrapped as a one-entry schemaVersion 1 catalog, so it
        // gets exactly the same validation as regular entries.
        App app = parse(new JSONObject().put("schemaVersion", 1).put("apps", new JSONArray().put(self)).toString()).get(0);
        // The update must name this app's own package and carry an APK URL; otherwise the catalog
        // holding it is refused.
        if (!BuildConfig.APPLICATION_ID.equals(app.packageName) || app.apkUrl.isEmpty()) {
            throw new IOException("Некорректное обновление Маркета");
        }
        return app;
    }

    static String updateJson(App app) throws Exception {
        return new JSONObject()
                .put("id", app.id)
                .put("name", app.name)
                .put("packageName", app.packageName)
                .put("versionName", app.versionName)
                .put("versionCode", app.versionCode)
                .put("apkUrl", app.apkUrl)
                .put("fallbackUrls", new JSONArray(app.fallbackUrls == null
                        ? Collections.emptyList() : app.fallbackUrls))
                .put("sha256", app.sha256)
                .put("sizeBytes", app.sizeBytes)
                .put("minSdk", app.minSdk)
                .put("supportsTv", app.tv)
                .toString();
    }

    static URL https(String value) throws Exception {
        URL url = new URL(value);
        // The URL is rejected when the scheme is not https, the host is empty, or user info is
        // embedded before the host.
        if (!"https".equals(url.getProtocol()) || url.getHost().isEmpty() || url.getUserInfo() != null) {
            throw new IOException("Нужна HTTPS-ссылка");
        }
        return url;
    }

    static byte[] fetchCatalog(String configuredUrl) throws Exception {
        return fetchCatalog(configuredUrl, source -> {
            Future<byte[]> future = catalogIo.submit(
                    () -> fetch(source, 2 * 1024 * 1024, DownloadSources.WAIT_MS));
            try {
                // After 15 seconds get throws TimeoutException. The finally block then cancels
                // with interrupt, and the interrupt checks in fetch stop the worker thread.
                return future.get(15, TimeUnit.SECONDS);
            } finally {
                future.cancel(true);
            }
        });
    }

    static byte[] fetchCatalog(String configuredUrl, CatalogFetcher fetcher) throws Exception {
        Exception last = null;
        // Sources are tried in order. Any exception, whether a download error, a timeout or a
        // failed validation, moves on to the next source and is kept as the cause.
        for (String source : DownloadSources.catalog(configuredUrl)) {
            try {
                byte[] bytes = fetcher.get(source);
                String json = new String(bytes, StandardCharsets.UTF_8);
                parse(json);
                // The bytes are returned only if both the app list and any market update are
                // valid, so the caller can parse them again without errors.
                marketUpdate(json);
                return bytes;
            } catch (Exception e) {
                last = e;
            }
        }
        // If the source list is empty, this is thrown with a null cause.
        throw new IOException("Все источники каталога недоступны. Проверьте интернет и повторите.", last);
    }

    static byte[] fetch(String first, int maxBytes) throws Exception {
        return fetch(first, maxBytes, 20000);
    }

    private static byte[] fetch(String first, int maxBytes, int readTimeoutMs) throws Exception {
        URL url = https(first);
        // Redirects are followed by hand so every hop is checked to be HTTPS.
        for (int redirect = 0; redirect < 6; redirect++) {
            if (Thread.currentThread().isInterrupted()) {
                throw new IOException("Источник превысил время ожидания");
            }
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(readTimeoutMs);
            connection.setInstanceFollowRedirects(false);
            try {
                int code = connection.getResponseCode();
                if (Thread.currentThread().isInterrupted()) {
                    throw new IOException("Источник превысил время ожидания");
                }
                if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                    // A relative Location is resolved against the current URL before the HTTPS
                    // check.
                    url = https(new URL(url, connection.getHeaderField("Location")).toString());
                    continue;
                }
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Сервер ответил HTTP " + code);
                }
                try (InputStream input = connection.getInputStream();
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] chunk = new byte[8192];
                    int read;
                    while ((read = input.read(chunk)) != -1) {
                        if (Thread.currentThread().isInterrupted()) {
                            throw new IOException("Источник превысил время ожидания");
                        }
                        // The cap is checked before each write. With the 2 MiB limit (2,097,152
                        // bytes), a buffer at 2,090,000 plus an 8,192-byte chunk gives 2,098,192
                        // and fails.
                        if (output.size() + read > maxBytes) {
                            throw new IOException("Файл слишком большой");
                        }
                        output.write(chunk, 0, read);
                    }
                    return output.toByteArray();
                }
            } finally {
                // Disconnecting in finally also runs on redirects and errors, so each hop's
                // connection is closed before the next is opened.
                connection.disconnect();
            }
        }
        throw new IOException("Слишком много перенаправлений");
    }

}
