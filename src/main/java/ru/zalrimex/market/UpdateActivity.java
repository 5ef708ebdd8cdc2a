/*
 * Runs the update or reinstall screen for one catalog app. It confirms the signed-in account on a
 * background thread, then starts or resumes the download and polls its progress every 500 ms while
 * the screen is visible. Once the download finishes it checks the APK's hash, package, version and
 * signer, then hands the file to the Android installer. Control moves from authorize to enqueue or
 * refresh, then to verify and install. The installed-package state is checked first, so a finished
 * or ongoing install is shown instead. Flags such as checking, verified, installOpened,
 * uninstallOpened and awaitingPermission are shared by main-thread callbacks and gate each step.
 * Every background result is posted back to the main looper and dropped if the activity is
 * finishing or destroyed.
 */
package ru.zalrimex.market;

import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateActivity extends ControllerActivity {
    /**
     * Main-looper handler that receives every background result and drives the poll loop and the
     * uninstall retries.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so account checks and APK hashing run one at a time, never in
     * parallel.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    private Catalog.App app;
    private AccountClient account;
    private ApkTransfers downloads;
    private ProgressBar progress;
    private TextView percent, status;
    private Button primary;
    /**
     * -1 means no download is known for this app version; any other value is the DownloadManager
     * id stored under key.
     */
    private long downloadId = -1;
    /**
     * autoInstallPending lets a verification that finishes while the screen is paused start the
     * install from onResume instead.
     */
    private boolean verified, resumed, autoInstallPending;
    private boolean installOpened;
    private boolean awaitingPermission;
    private boolean checking;
    private boolean uninstallOpened;
    private boolean reinstall;
    /**
     * Set while this screen is following a package-installer session on Android 12+, so
     * installationProgress reports a failed session only in that case.
     */
    private boolean sessionInstall;
    private String uninstallPackage;
    private String accountId;
    /**
     * Preference key that includes both the app id and the version code, so each version keeps its
     * own download id, its "_error" entry and its "fallback_entry_" marker.
     */
    private String key;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        account = new AccountClient(this);
        downloads = new ApkTransfers(this);
        try {
            // Wraps the single app JSON from the intent in a schemaVersion 1 catalog document, so
            // Catalog.parse validates it like a full catalog. A missing or invalid extra closes
            // the screen.
            app = Catalog.parse(new JSONObject().put("schemaVersion", 1)
                    .put("apps", new JSONArray().put(new JSONObject(getIntent().getStringExtra("app")))).toString()).get(0);
        } catch (Exception error) {
            finish();
            return;
        }
        // A reinstall request is ignored when GameVersionPolicy.isMarket reports the package, so
        // that package always follows the normal update rules.
        reinstall = getIntent().getBooleanExtra("reinstall", false) && !GameVersionPolicy.isMarket(app.packageName);
        key = "download_" + app.id + "_" + app.versionCode;
        // Restores a download started on an earlier visit to this screen for the same version.
        downloadId = getSharedPreferences("market", MODE_PRIVATE).getLong(key, -1);
        // Only these four flags survive recreation. verified and accountId start empty again, so
        // the account and APK are checked anew.
        if (state != null) {
            installOpened = state.getBoolean("installOpened");
            awaitingPermission = state.getBoolean("awaitingPermission");
            uninstallOpened = state.getBoolean("uninstallOpened");
            uninstallPackage = state.getString("uninstallPackage");
        }
        // A non-empty stored session state marks this as a session install, which lets
        // installationProgress report a failed session left over from before.
        if (Build.VERSION.SDK_INT >= 31) {
            sessionInstall = !SessionInstaller.state(this, app.packageName).isEmpty();
        }
        build();
        // When the app is already installed or an installer session is active, the screen shows
        // that state and skips the account check.
        if (Build.VERSION.SDK_INT < 31 || !installationProgress()) authorize();
    }

    @SuppressWarnings("deprecation")
    private void build() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackground(GameSkin.panel(this)); int p = GameSkin.dp(this, 28); root.setPadding(p, p, p, p);
        TextView title = label((reinstall ? "Переустановка · " : "Обновление · ") + app.name, 28, Color.rgb(255, 210, 139)); title.setTypeface(null, Typeface.BOLD); root.addView(title);
        root.addView(label("Новая версия " + app.versionName, 18, Color.rgb(220, 231, 236)));
        percent = label("0%", 46, Color.rgb(255, 210, 139)); percent.setPadding(0, p, 0, 0); root.addView(percent);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setMax(100);
        progress.setProgressTintList(android.content.res.ColorStateList.valueOf(0xff64d8c4));
        progress.setProgressBackgroundTintList(android.content.res.ColorStateList.valueOf(0xff172639));
        root.addView(progress, new LinearLayout.LayoutParams(-1, GameSkin.dp(this, 18)));
        status = label("Проверяем аккаунт…", 17, Color.rgb(220, 231, 236)); status.setPadding(0, p, 0, p); root.addView(status);
        // Stays disabled until the account check decides whether this button means login, retry or
        // install.
        primary = button("Подождите…", true, () -> { if (verified) install(); else authorize(); }); primary.setEnabled(false);
        root.addView(primary, new LinearLayout.LayoutParams(-1, GameSkin.dp(this, 60)));
        Button cont = button("Продолжить загрузку в фоне", false, UpdateActivity.this::finish);
        root.addView(cont, new LinearLayout.LayoutParams(-1, GameSkin.dp(this, 60)));
        // Cancelling is refused once an installer or uninstaller is open. Otherwise it removes the
        // download and forgets its id, so the next visit downloads again.
        root.addView(button("Отменить обновление", false, () -> {
            if (installOpened || uninstallOpened || SessionInstaller.active(this, app.packageName)) {
                status.setText("Установка уже передана Android. Дождитесь завершения."); return;
            }
            if (downloadId != -1) downloads.remove(downloadId);
            getSharedPreferences("market", MODE_PRIVATE).edit().remove(key).apply(); finish();
        }), new LinearLayout.LayoutParams(-1, GameSkin.dp(this, 60)));
        ScrollView scroll = new ScrollView(this); scroll.setBackground(Retro.background(this)); scroll.addView(root); setContentView(scroll);
        // The background-download button takes initial focus, so a key press does not go first to
        // install or cancel.
        cont.requestFocus();
    }
    private TextView label(String text, int sp, int color) { TextView view = new TextView(this); view.setText(text); view.setTextSize(sp); view.setTextColor(color); view.setGravity(Gravity.CENTER); return view; }
    private Button button(String text, boolean primary, Runnable action) { Button button = new Button(this); button.setText(text); GameSkin.style(button, primary); button.setOnClickListener(view -> action.run()); return button; }
    private File file() { return DownloadFallback.file(this, app); }

    /**
     * The version policy runs before the checking guard, so a blocked release or incompatible
     * installed copy shows its error even while a check is pending.
     */
    private void authorize() {
        try {
            GameVersionPolicy.requireRelease(app.packageName, app.versionName);
            if (!reinstall) GameVersionPolicy.requireCompatible(app.packageName, GameVersionPolicy.installed(getPackageManager(), app.packageName));
        } catch (Exception blocked) { fail(blocked.getMessage()); return; }
        // Blocks a second profile request while one is already running; the posted result always
        // clears the flag.
        if (checking) return;
        if (!account.loggedIn()) { loginRequired(); return; }
        checking = true;
        primary.setOnClickListener(action -> { if (verified) install(); else authorize(); });
        primary.setEnabled(false);
        status.setText("Проверяем аккаунт…");
        io.execute(() -> {
            try {
                String id = account.getProfile().getString("accountId");
                main.post(() -> { checking = false; if (isDestroyed() || isFinishing()) return;
                    // The profile's account id must equal the id saved for the logged-in account;
                    // a mismatch means the session changed, so login is required again.
                    if (!sameAccount(id)) { loginRequired(); return; }
                    // A first visit starts the download; a known download id only needs its state
                    // read.
                    accountId = id; if (downloadId == -1) enqueue(); else refresh(); });
            } catch (Exception error) {
                main.post(() -> { checking = false; if (isDestroyed() || isFinishing()) return;
                    // Only an "unauthorized" API error clears the stored session. Any other
                    // failure is treated as a network problem and can be retried.
                    if (error instanceof AccountClient.ApiError && "unauthorized".equals(((AccountClient.ApiError) error).code)) {
                        account.clear(); loginRequired();
                    } else fail("Не удалось проверить аккаунт. Проверьте интернет и повторите.");
                });
            }
        });
    }

    /**
     * True only when an account is logged in and the given id equals the one saved in the
     * "account" preferences.
     */
    private boolean sameAccount(String id) { return account.loggedIn() && id != null && id.equals(getSharedPreferences("account", MODE_PRIVATE).getString("accountId", "")); }

    private void loginRequired() {
        status.setText("Для обновления войдите в аккаунт Acme.");
        primary.setText("Войти в аккаунт");
        primary.setEnabled(true);
        primary.setOnClickListener(action -> startActivity(new Intent(this, AccountActivity.class)));
    }

    /**
     * Repeats the account and policy checks and requires an HTTPS APK URL through Catalog.https.
     * The device SDK must reach minSdk, so minSdk 30 on an SDK 29 device fails with a message.
     */
    private void enqueue() {
        try {
            if (!sameAccount(accountId)) { loginRequired(); return; }
            GameVersionPolicy.requireRelease(app.packageName, app.versionName);
            if (!reinstall) GameVersionPolicy.requireCompatible(app.packageName, GameVersionPolicy.installed(getPackageManager(), app.packageName));
            Catalog.https(app.apkUrl); if (app.minSdk > Build.VERSION.SDK_INT) throw new IOException("Для обновления требуется более новая версия Android");
            // Refresh runs right away, so progress or an error from DownloadFallback appears
            // without waiting for the next poll.
            downloadId = DownloadFallback.enqueue(this, app); refresh();
        } catch (Exception error) { fail(error.getMessage()); }
    }

    /**
     * Runs from the poll about every 500 ms and after enqueue. It is the only place that moves a
     * finished download on to verification.
     */
    private void refresh() {
        if (app == null) return;
        if (Build.VERSION.SDK_INT >= 31 && installationProgress()) return;
        // Does nothing until the account is confirmed, and stops once an installer is open or the
        // APK is verified, so verify is never started twice.
        if (accountId == null || checking || installOpened || uninstallOpened || verified) return;
        if (!sameAccount(accountId)) { loginRequired(); return; }
        // DownloadFallback.track may switch the stored download id, so the id is read back from
        // preferences instead of trusting the field.
        DownloadFallback.track(this, app);
        downloadId = getSharedPreferences("market", MODE_PRIVATE).getLong(key, -1);
        // No download id: a stored error for this key is shown; with none, the screen just waits
        // for the next poll.
        if (downloadId == -1) { String error = getSharedPreferences("market", MODE_PRIVATE).getString(key + "_error", ""); if (!error.isEmpty()) fail(error); return; }
        try (Cursor cursor = downloads.query(downloadId)) {
            if (cursor == null || !cursor.moveToFirst()) { downloadId = -1; fail("Загрузка отсутствует. Повторите попытку."); return; }
            int state = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            long total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            long loaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            // Progress is computed in long arithmetic and capped at 100. For example, 3 MB of 12
            // MB gives 300/12 = 25%. An unknown total shows "…" with an indeterminate bar.
            int value = total > 0 ? (int) Math.min(100, loaded * 100 / total) : 0; percent.setText(total > 0 ? value + "%" : "…"); progress.setIndeterminate(total <= 0); progress.setProgress(value);
            // verify sets checking, so later polls return early instead of verifying the same file
            // again.
            if (state == DownloadManager.STATUS_SUCCESSFUL) { percent.setText("100%"); progress.setIndeterminate(false); progress.setProgress(100); verify(); }
            else if (state == DownloadManager.STATUS_FAILED) {
                // A failed download with a fallback entry recorded is left in place while the
                // backup source takes over, and the failure is not reported.
                if (getSharedPreferences("market", MODE_PRIVATE).contains("fallback_entry_" + key)) { status.setText("Основной источник недоступен. Подключаем резервный…"); return; }
                // Otherwise the failed download and its key are dropped, so Retry goes through
                // authorize and enqueue again.
                downloads.remove(downloadId); getSharedPreferences("market", MODE_PRIVATE).edit().remove(key).apply(); downloadId = -1;
                fail(DownloadFallback.explanation(state, cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))));
            }
            else { status.setText(DownloadFallback.label(this, app, state, cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON)), loaded, total)); primary.setText("Загружаем…"); primary.setEnabled(false); }
        } catch (Exception error) { fail("Не удалось прочитать состояние загрузки"); }
    }

    /**
     * Runs the account, hash, package and signer checks on the worker thread. Success and failure
     * are both posted back to the main thread, where checking is cleared.
     */
    private void verify() {
        checking = true; status.setText("Проверяем целостность и версию APK…");
        io.execute(() -> {
            try {
                // Fetches the profile again and re-checks the account; a logout or switch during
                // the download aborts the install.
                account.getProfile(); if (!sameAccount(accountId)) throw new IOException("Аккаунт изменился. Повторите вход.");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                // Hashes the file in 64 KB chunks, so the whole APK is never held in memory.
                try (java.io.InputStream input = new java.io.FileInputStream(file())) { byte[] buffer = new byte[65536]; for (int count; (count = input.read(buffer)) != -1;) digest.update(buffer, 0, count); }
                // Builds two lowercase hex digits per byte; the match is an exact string compare,
                // so the catalog sha256 must be lowercase hex too.
                StringBuilder actual = new StringBuilder(); for (byte value : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
                if (!app.sha256.equals(actual.toString())) throw new IOException("Контрольная сумма не совпала. Скачайте обновление заново.");
                int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
                PackageInfo archive = getPackageManager().getPackageArchiveInfo(file().getAbsolutePath(), flags);
                PackageInfo installed = GameVersionPolicy.installed(getPackageManager(), app.packageName);
                // Package name and version code must match the catalog exactly. For an update the
                // app must be installed and older: installed 41 with catalog 42 passes, installed
                // 42 fails.
                if (archive == null || !app.packageName.equals(archive.packageName) || version(archive) != app.versionCode
                        || (!reinstall && (installed == null || version(installed) >= app.versionCode)))
                    throw new IOException("Обновление не соответствует установленному приложению или уже установлено.");
                GameVersionPolicy.verifyArchive(app, archive, reinstall ? null : installed);
                // Only reinstalls check the signer against the fixed fingerprint list; updates get
                // their checks from GameVersionPolicy.verifyArchive with the installed copy.
                if (reinstall) verifyGameSigner(archive);
                main.post(() -> {
                    checking = false; if (isDestroyed() || isFinishing()) return;
                    verified = true;
                    status.setText(reinstall ? "APK проверен. Подтвердите удаление старой версии и установку новой в Android."
                            : "Обновление проверено. Начинаем установку…");
                    primary.setText(installLabel());
                    primary.setEnabled(true);
                    // Starts the install now if the screen is in front; otherwise onResume picks
                    // up the pending flag.
                    autoInstallPending = true;
                    if (resumed) { autoInstallPending = false; install(); }
                });
            } catch (Exception error) {
                main.post(() -> { checking = false; if (isDestroyed() || isFinishing()) return;
                    // Any verification failure discards the download and its key, so the next
                    // attempt downloads a fresh copy.
                    if (downloadId != -1) downloads.remove(downloadId);
                    getSharedPreferences("market", MODE_PRIVATE).edit().remove(key).apply(); downloadId = -1;
                    fail(error.getMessage()); });
            }
        });
    }

    private String installLabel() {
        return reinstall ? "Продолжить переустановку" : "Установить обновление";
    }

    /**
     * Requires exactly one signer and compares the SHA-256 of its certificate, in lowercase hex,
     * with the accepted fingerprints.
     */
    private void verifyGameSigner(PackageInfo archive) throws Exception {
        android.content.pm.Signature[] signatures = Build.VERSION.SDK_INT >= 28
                ? (archive.signingInfo == null ? null : archive.signingInfo.getApkContentsSigners())
                : archive.signatures;
        if (signatures == null || signatures.length != 1) throw new IOException("Не удалось проверить подпись игры");
        StringBuilder actual = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray()))
            actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        // The expected value is lowercased, stripped of colons and split on commas, so it may list
        // several fingerprints in either hex case.
        String expected = BuildConfig.TRUSTED_GAME_CERTIFICATES.toLowerCase(Locale.ROOT).replace(":", "");
        if (!Arrays.asList(expected.split(",")).contains(actual.toString()))
            throw new IOException("Подпись APK не соответствует версии Маркета");
    }

    @SuppressWarnings("deprecation")
    private long version(PackageInfo info) { return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode; }

    /**
     * Every path first re-checks compatibility and the account, because install can be reached
     * from onResume and the button long after verification.
     */
    private void install() {
        if (installOpened || uninstallOpened || awaitingPermission) return;
        if (!verified) { authorize(); return; }
        try { if (!reinstall) GameVersionPolicy.requireCompatible(app.packageName, GameVersionPolicy.installed(getPackageManager(), app.packageName)); }
        catch (Exception blocked) { fail(blocked.getMessage()); return; }
        if (!sameAccount(accountId)) { loginRequired(); return; }
        // On reinstall, an installed copy that is incompatible or under a different package name
        // must be removed first. The uninstall screen returns through request 702.
        if (reinstall) {
            PackageInfo installed = GameVersionPolicy.installed(getPackageManager(), app.packageName);
            if (installed != null && (GameVersionPolicy.incompatible(app.packageName, installed)
                    || !app.packageName.equals(installed.packageName))) {
                if (uninstallOpened) return;
                try {
                    uninstallOpened = true;
                    uninstallPackage = installed.packageName;
                    primary.setEnabled(false);
                    status.setText("Подтвердите удаление старой версии в Android.");
                    startActivityForResult(new Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.parse("package:" + installed.packageName))
                            .putExtra(Intent.EXTRA_RETURN_RESULT, true), 702);
                } catch (Exception error) {
                    uninstallOpened = false;
                    uninstallPackage = null;
                    fail("Не удалось открыть удаление. Откройте настройки Android → Приложения и удалите старую версию вручную. "
                            + "Затем вернитесь в Маркет: скачанный APK сохранён.");
                }
                return;
            }
        }
        // Without the unknown-sources permission a dialog sends the user to settings;
        // awaitingPermission makes onResume retry the install when they return.
        if (!getPackageManager().canRequestPackageInstalls()) {
            new GameDialog.Builder(this).setTitle("Разрешите установку обновлений")
                    .setMessage("В следующем окне Android разрешите Acme Маркету устанавливать приложения.")
                    .setNegativeButton("Позже", null)
                    .setPositiveButton("Открыть настройки", (dialog, button) -> { try { awaitingPermission = true; startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()))); }
                        catch (Exception error) { awaitingPermission = false; fail("Откройте разрешение установки в настройках Android."); } }).show();
            return;
        }
        // On Android 12+ SessionInstaller owns the install. Its progress is read back through
        // installationProgress on each poll, not through an activity result.
        if (Build.VERSION.SDK_INT >= 31) {
            sessionInstall = true;
            installOpened = true;
            primary.setEnabled(false);
            status.setText("Устанавливаем…");
            SessionInstaller.start(this, file(), app.packageName, app.versionCode);
            return;
        }
        try {
            // Older releases open the system installer with a content URI and a read grant; the
            // URI is set in ClipData too so the grant covers it. The result returns as request
            // 701.
            Uri apk = Uri.parse("content://ru.zalrimex.market.apk/" + file().getName()); Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE).putExtra(Intent.EXTRA_RETURN_RESULT, true).setData(apk).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); intent.setClipData(ClipData.newRawUri("APK", apk)); installOpened = true; primary.setText("Установка начата…"); primary.setEnabled(false); status.setText("Установка начата. Дождитесь завершения в Android."); startActivityForResult(intent, 701);
        } catch (Exception error) { installOpened = false; fail("Не удалось открыть установщик Android."); }
    }

    /**
     * Returns true when the screen now shows a finished or ongoing install, which stops refresh
     * and authorize from running.
     */
    private boolean installationProgress() {
        PackageInfo installed = GameVersionPolicy.installed(getPackageManager(), app.packageName);
        // Counts as finished when the installed version is at least the catalog version and
        // GameVersionPolicy does not flag it as incompatible.
        if (installed != null && app.packageName.equals(installed.packageName) && version(installed) >= app.versionCode
                && !GameVersionPolicy.incompatible(app.packageName, installed)) {
            installOpened = false; verified = true; percent.setText("100%"); progress.setIndeterminate(false); progress.setProgress(100);
            status.setText("Установка завершена!"); primary.setEnabled(true);
            primary.setText(GameVersionPolicy.isMarket(app.packageName) ? "Продолжить" : "Играть");
            // The market's own package just closes the screen. Games use the launcher intent, with
            // the leanback intent as a fallback for TV-only apps.
            primary.setOnClickListener(action -> { if (GameVersionPolicy.isMarket(app.packageName)) { finish(); return; }
                Intent launch = getPackageManager().getLaunchIntentForPackage(app.packageName);
                if (launch == null) launch = getPackageManager().getLeanbackLaunchIntentForPackage(app.packageName);
                if (launch != null) { startActivity(launch); finish(); } else fail("Не удалось открыть игру"); });
            return true;
        }
        // Lets SessionInstaller reconcile its stored session before the state is read.
        SessionInstaller.recover(this, app.packageName);
        String state = SessionInstaller.state(this, app.packageName);
        if (SessionInstaller.active(this, app.packageName)) {
            sessionInstall = true; installOpened = true; status.setText(SessionInstaller.message(this, app.packageName));
            // Only the "confirmation" state enables the button, which restarts the session so the
            // user can confirm again.
            primary.setText(state.equals("confirmation") ? "Подтвердить установку" : "Устанавливаем…");
            primary.setEnabled(state.equals("confirmation"));
            primary.setOnClickListener(action -> SessionInstaller.start(this, file(), app.packageName, app.versionCode));
            return true;
        }
        // A failed session is reported only while this screen tracked it. Clearing sessionInstall
        // makes the failure show once rather than on every poll.
        if (sessionInstall && state.equals("failed")) {
            sessionInstall = false; installOpened = false; fail(SessionInstaller.message(this, app.packageName)); return true;
        }
        return false;
    }

    /**
     * Always re-enables the primary button. It routes to install once verified and to a new
     * account check otherwise.
     */
    private void fail(String message) {
        status.setText(message == null ? "Не удалось обновить приложение" : message); primary.setText(verified ? installLabel() : "Повторить");
        primary.setEnabled(true); primary.setOnClickListener(action -> { if (verified) install(); else authorize(); });
    }

    @Override protected void onActivityResult(int requestCode, int result, Intent data) {
        super.onActivityResult(requestCode, result, data);
        // The uninstall result is not trusted; presence of the package is polled instead.
        if (requestCode == 702) {
            status.setText("Проверяем завершение удаления…");
            reconcileUninstall(0);
            return;
        }
        // The install counts as done when the installed version has reached the catalog version.
        // Otherwise InstallMessages turns the returned intent into the error.
        if (requestCode == 701) { installOpened = false; try { PackageInfo installed = getPackageManager().getPackageInfo(app.packageName, 0); if (version(installed) >= app.versionCode) { finish(); return; } } catch (Exception ignored) {} fail(InstallMessages.failure(data)); }
    }

    /**
     * Checks up to 11 times at 250 ms intervals, about 2.5 s, for the old package to disappear,
     * then resumes the install or reports that it remains.
     */
    private void reconcileUninstall(int attempt) {
        if (isFinishing() || isDestroyed()) return;
        boolean present;
        // With a remembered package name, presence means that package still exists. Without one,
        // the reinstall conflict rule from install is evaluated again.
        if (uninstallPackage != null) {
            try {
                getPackageManager().getPackageInfo(uninstallPackage, 0);
                present = true;
            } catch (PackageManager.NameNotFoundException ignored) {
                present = false;
            }
        } else {
            PackageInfo installed = GameVersionPolicy.installed(getPackageManager(), app.packageName);
            present = installed != null && (GameVersionPolicy.incompatible(app.packageName, installed)
                    || !app.packageName.equals(installed.packageName));
        }
        if (present && attempt < 10) {
            main.postDelayed(() -> reconcileUninstall(attempt + 1), 250L);
            return;
        }
        uninstallOpened = false;
        uninstallPackage = null;
        if (present) {
            fail("Удаление отменено или не завершено. Старая версия остаётся на устройстве. "
                    + "Подтвердите удаление в окне Android или удалите приложение через настройки. "
                    + "Скачанный APK сохранён.");
        } else if (verified) install();
        else authorize();
    }

    /**
     * Keeps the installer, uninstaller and permission state, so a recreated screen does not open
     * them a second time.
     */
    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putString("uninstallPackage", uninstallPackage);
        out.putBoolean("uninstallOpened", uninstallOpened);
        out.putBoolean("installOpened", installOpened);
        out.putBoolean("awaitingPermission", awaitingPermission);
    }

    /**
     * Old poll callbacks are removed before posting, so only one poll chain runs at a time.
     */
    @Override public void onResume() { super.onResume(); resumed = true; main.removeCallbacks(poll); main.post(poll);
        // Returning from the login screen with an account starts the check that was blocked
        // before, unless, as in onCreate, a finished or running install is shown instead.
        if (app != null && accountId == null && account.loggedIn() && (Build.VERSION.SDK_INT < 31 || !installationProgress())) authorize();
        if (autoInstallPending && verified && !installOpened && !uninstallOpened) { autoInstallPending = false; install(); }
        else if (awaitingPermission) {
            awaitingPermission = false;
            if (verified && getPackageManager().canRequestPackageInstalls()) install();
        } else if (verified && !installOpened && !uninstallOpened) primary.setText(installLabel());
    }
    /**
     * Stops polling while hidden; resumed=false also makes any already queued poll return without
     * work.
     */
    @Override public void onPause() { resumed = false; main.removeCallbacks(poll); super.onPause(); }
    /**
     * Drops pending main-thread callbacks and interrupts the worker, so no result arrives after
     * destruction.
     */
    @Override public void onDestroy() { main.removeCallbacksAndMessages(null); io.shutdownNow(); super.onDestroy(); }
    /**
     * Repeats every 500 ms only while resumed; onPause and onDestroy break the chain by removing
     * it.
     */
    private final Runnable poll = new Runnable() { @Override public void run() { if (!resumed) return; refresh(); main.postDelayed(this, 500); } };
}
