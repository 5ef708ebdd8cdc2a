/*
 * Installs an APK through a PackageInstaller session and records each package's progress in a
 * private preferences file, under keys made of the package name plus a suffix such as .state,
 * .message, .token or .id. start() writes the file into a session on a background thread and
 * commits it with a broadcast PendingIntent whose URI carries the package name and a fresh token.
 * receive() checks that token and the session id before it updates the state. A confirmation
 * request is kept in memory and launched by confirm() on the activity registered through resume(),
 * or posted as a notification when none is visible.
 */
package ru.zalrimex.market;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Drives PackageInstaller sessions and tracks their state in preferences. */
final class SessionInstaller {
    /**
     * A single thread, so session writes run one at a time and never on the caller's thread.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Weakly held so a registered activity can still be garbage-collected; receive() reads it to
     * choose between launching the confirmation and posting a notification.
     */
    private static WeakReference<Activity> foreground = new WeakReference<>(null);
    /**
     * Confirmation intents keyed by package name, held only in memory, so after a process restart
     * the preferences can still say confirmation while this map is empty.
     */
    private static final Map<String, Intent> confirmations = new HashMap<>();

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("install_sessions", Context.MODE_PRIVATE);
    }

    static void resume(Activity activity) {
        // Replaces any earlier registration; receive() launches confirmations on the activity
        // registered here.
        foreground = new WeakReference<>(activity);
    }

    static void pause(Activity activity) {
        // Clears only when the pausing activity is the registered one, so a late pause of an old
        // activity cannot drop a newer activity's registration.
        if (foreground.get() == activity) foreground.clear();
    }

    static String state(Context c, String packageName) {
        // Returns an empty string when no install was ever started for the package.
        return prefs(c).getString(packageName + ".state", "");
    }

    static String message(Context c, String packageName) {
        return prefs(c).getString(packageName + ".message", "");
    }

    static boolean active(Context c, String packageName) {
        String state = state(c, packageName);
        // Covers writing the session, waiting for its result and waiting for the user; success,
        // failed and empty all count as idle.
        return state.equals("writing") || state.equals("installing")
                || state.equals("confirmation") || state.equals("confirming");
    }

    /** Whether the install of this package may be requested without user action. */
    static boolean eligible(Context c, String packageName) {
        boolean installedByThisApp = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // getInstallSourceInfo exists only from Android 11; on older versions, or when the
                // lookup throws (for example, the package is not installed), the flag stays false.
                installedByThisApp = c.getPackageName().equals(c.getPackageManager()
                        .getInstallSourceInfo(packageName).getInstallingPackageName());
            }
        } catch (Exception ignored) {
        }
        // Example: updating this app itself on Android 12 gives true even when the installer
        // lookup failed.
        return mayRequestSilent(Build.VERSION.SDK_INT, installedByThisApp, c.getPackageName().equals(packageName));
    }

    /**
     * Synchronized so two callers cannot both pass the active() check and open two sessions for
     * one package. A request made while a confirmation is pending relaunches that confirmation
     * instead, or, when its intent was lost with an earlier process, abandons that session and
     * opens a new one.
     */
    static synchronized void start(Context c, File apk, String packageName, long version) {
        // The application context is used so the queued task does not hold on to the caller.
        Context app = c.getApplicationContext();
        // State confirmation with no intent in memory means the process restarted after the
        // broadcast; the old session is abandoned by its stored id and a new one is opened below.
        if (state(app, packageName).equals("confirmation") && !confirmations.containsKey(packageName)) {
            try { app.getPackageManager().getPackageInstaller().abandonSession(prefs(app).getInt(packageName + ".id", -1)); } catch (Exception ignored) {}
        } else if (active(app, packageName)) {
            // Writing, installing and confirming just return; only the confirmation state
            // relaunches the kept intent.
            if (state(app, packageName).equals("confirmation")) confirm(c, packageName);
            return;
        }
        // A new token makes results from any earlier session for this package fail the token check
        // in receive().
        String token = UUID.randomUUID().toString();
        // Written synchronously, with id reset to -1 until the session exists, so a second call
        // sees this package as active.
        prefs(app).edit()
                .putString(packageName + ".token", token)
                .putString(packageName + ".state", "writing")
                .putString(packageName + ".message", "Подготавливаем установку…")
                .putLong(packageName + ".version", version)
                .putLong(packageName + ".started", System.currentTimeMillis())
                .putInt(packageName + ".id", -1).commit();
        IO.execute(() -> {
            PackageInstaller installer = app.getPackageManager().getPackageInstaller();
            int id = -1; boolean committed = false;
            try {
                PackageInstaller.SessionParams params =
                        new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                params.setAppPackageName(packageName);
                params.setSize(apk.length());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // setRequireUserAction exists only from Android 12. The result can still come
                    // back as pending user action, and receive() handles that case.
                    params.setRequireUserAction(eligible(app, packageName)
                            ? PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
                            : PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
                }
                id = installer.createSession(params);
                // Stored at once so receive() and recover() can match this session even if the
                // write below fails.
                prefs(app).edit().putInt(packageName + ".id", id).commit();
                try (PackageInstaller.Session session = installer.openSession(id)) {
                    try (InputStream in = new FileInputStream(apk);
                         OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                        // Copies the APK in 128 KiB chunks into one entry named base.apk, and
                        // fsync persists the bytes before the commit.
                        byte[] buffer = new byte[128 * 1024];
                        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                        session.fsync(out);
                    }
                    // From Android 12 a PendingIntent must declare its mutability; it must be
                    // mutable so the installer can add the status extras to the broadcast.
                    int mutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            ? PendingIntent.FLAG_MUTABLE : 0;
                    PendingIntent result = PendingIntent.getBroadcast(app, id,
                            new Intent(app, InstallStatusReceiver.class).setData(new Uri.Builder()
                                    .scheme("zalrimex-install").authority("result")
                                    .appendPath(packageName).appendPath(token).build()),
                            mutable | PendingIntent.FLAG_UPDATE_CURRENT);
                    // Set before commit so that this write cannot overwrite the state from a fast
                    // result broadcast.
                    prefs(app).edit().putString(packageName + ".state", "installing")
                            .putString(packageName + ".message", "Устанавливаем…").commit();
                    session.commit(result.getIntentSender());
                    // After commit the session belongs to the installer, so the catch block must
                    // not abandon it.
                    committed = true;
                }
            } catch (Exception error) {
                // Abandons only a created but uncommitted session; id -1 means createSession
                // itself failed.
                if (id >= 0 && !committed) try { installer.abandonSession(id); } catch (Exception ignored) {}
                prefs(app).edit().putString(packageName + ".state", "failed")
                        .putString(packageName + ".message", "Установка не завершена. Повторите попытку.").commit();
            }
        });
    }

    /** Handles the session status broadcast, ignoring results with a stale token or session id. */
    static void receive(Context c, Intent intent) {
        Uri uri = intent.getData();
        // Rejects any intent that does not match the URI built in start(): same scheme, host
        // result and exactly two path segments.
        if (uri == null || !"zalrimex-install".equals(uri.getScheme())
                || !"result".equals(uri.getHost()) || uri.getPathSegments().size() != 2) return;
        String packageName = uri.getPathSegments().get(0);
        String token = uri.getPathSegments().get(1);
        SharedPreferences p = prefs(c);
        // A token other than the stored one means a later start() has replaced this install.
        if (!token.equals(p.getString(packageName + ".token", ""))) return;
        // Default -2 so a missing stored id can never equal the extra's default of -1.
        int expectedId = p.getInt(packageName + ".id", -2);
        if (intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1) != expectedId) return;
        // A result without a status is treated as a failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The extra holds the system activity the user must confirm; without it the install
            // cannot go on.
            Intent action = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (action == null) { failed(c, packageName); return; }
            confirmations.put(packageName, action);
            p.edit().putString(packageName + ".state", "confirmation")
                    .putString(packageName + ".message", "Android запрашивает подтверждение установки.").commit();
            Activity visible = foreground.get();
            // A finishing or destroyed activity cannot host the confirmation, so the notification
            // path is used instead.
            if (visible != null && !visible.isFinishing() && !visible.isDestroyed()) confirm(visible, packageName);
            else notifyConfirmation(c, packageName, expectedId, action);
        } else {
            // Any final status drops the kept intent and cancels the notification posted under tag
            // install and the session id.
            confirmations.remove(packageName);
            ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).cancel("install", expectedId);
            p.edit().putString(packageName + ".state",
                            status == PackageInstaller.STATUS_SUCCESS ? "success" : "failed")
                    .putString(packageName + ".message", status == PackageInstaller.STATUS_SUCCESS
                            ? "Установка завершена" : failureMessage(status, intent))
                    .commit();
        }
    }

    /** Maps an install failure to a user-facing message; the platform message is only logged. */
    static String failureMessage(int status, Intent intent) {
        String platform = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        // The raw platform text is logged for diagnosis; only the fixed strings below reach the
        // user.
        Log.w("ZALRIMEXInstall",
                "Install result=" + status + " " + (platform == null ? "" : platform));
        // Checked before the status code, so a signature mismatch reported under any status,
        // STATUS_FAILURE_CONFLICT included, gets the reinstall message.
        if (platform != null && (platform.contains("signatures do not match")
                || platform.contains("UPDATE_INCOMPATIBLE"))) {
            return "Подпись установленной версии отличается от версии ZALRIMEX Маркета. "
                    + "Обновить её нельзя: требуется переустановка. Локальные сохранения могут быть потеряны.";
        }
        if (status == PackageInstaller.STATUS_FAILURE_STORAGE) {
            return "Недостаточно свободного места. Освободите память и повторите установку.";
        }
        if (status == PackageInstaller.STATUS_FAILURE_CONFLICT) {
            return "Установленная версия конфликтует с обновлением. Проверьте подпись приложения; "
                    + "может потребоваться переустановка.";
        }
        if (status == PackageInstaller.STATUS_FAILURE_INCOMPATIBLE) {
            return "Этот APK несовместим с устройством или версией Android.";
        }
        if (status == PackageInstaller.STATUS_FAILURE_INVALID) {
            return "Android отклонил APK. Скачайте приложение заново.";
        }
        // Covers STATUS_FAILURE, aborted, blocked and any other status.
        return "Установка отменена или не завершена. Можно повторить.";
    }

    /**
     * Leaves the token and id in place, so a late result for the same session still passes the
     * checks in receive().
     */
    private static void failed(Context c, String packageName) {
        prefs(c).edit().putString(packageName + ".state", "failed")
                .putString(packageName + ".message", "Повторите установку.").commit();
    }

    /** Launches the pending system confirmation; falls back to a notification if that fails. */
    static void confirm(Context c, String packageName) {
        Intent action = confirmations.get(packageName);
        // Confirmation intents live only in memory. After the process restarts, nothing is
        // launched here; start() opens a new session instead.
        if (action == null) return;
        try {
            // A copy, so the added flag does not change the stored intent, which can be launched
            // again.
            Intent launch = new Intent(action);
            // Starting an activity from a non-activity context requires a new task.
            if (!(c instanceof Activity)) launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Marked confirming before launch so start() does not relaunch while the dialog is
            // shown; reset to confirmation if the launch throws.
            prefs(c).edit().putString(packageName + ".state", "confirming").commit();
            c.startActivity(launch);
        } catch (Exception error) {
            prefs(c).edit().putString(packageName + ".state", "confirmation").commit();
            // The notification id is the session id, the same id that receive() cancels; 0 is used
            // only when no id is stored.
            notifyConfirmation(c, packageName, prefs(c).getInt(packageName + ".id", 0), action);
        }
    }

    private static void notifyConfirmation(Context c, String packageName, int id, Intent action) {
        try {
            NotificationManager manager =
                    (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel that already exists is harmless, so it is done before every
            // notification.
            manager.createNotificationChannel(new NotificationChannel(
                    "install-confirmation", "Установка приложений",
                    NotificationManager.IMPORTANCE_DEFAULT));
            Intent launch = new Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Immutable, since the confirmation intent needs no changes; the session id as request
            // code keeps separate installs apart.
            PendingIntent pending = PendingIntent.getActivity(c, id, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification notification = new Notification.Builder(c, "install-confirmation")
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle("ZALRIMEX Маркет · установка")
                    .setContentText("Нажмите, чтобы подтвердить установку в Android")
                    .setContentIntent(pending).setAutoCancel(true).build();
            // Failures here are swallowed; the state stays confirmation, so a later start() call
            // will relaunch it.
            manager.notify("install", id, notification);
        } catch (Exception ignored) {}
    }

    /** Marks a stale in-progress install as failed once its session no longer exists. */
    static void recover(Context c, String packageName) {
        if (!active(c, packageName)) return;
        int id = prefs(c).getInt(packageName + ".id", -1);
        // Installs started less than two minutes ago are left alone; with no stored start time, 0
        // makes the check pass at once.
        if (System.currentTimeMillis() - prefs(c).getLong(packageName + ".started", 0L) < 120_000L) return;
        try {
            PackageInstaller.SessionInfo session = id >= 0
                    ? c.getPackageManager().getPackageInstaller().getSessionInfo(id) : null;
            // Fails only a session the installer no longer knows or one never created (id -1); a
            // live session keeps running.
            if (id < 0 || session == null) failed(c, packageName);
        } catch (Exception ignored) {}
    }

    /**
     * A silent install can be requested on Android 12+ when this app installed the package
     * or the package is this app itself.
     */
    static boolean mayRequestSilent(int sdk, boolean installedByThisApp, boolean sameStoreVariant) {
        // Example: sdk 30 always gives false; sdk 31 with either flag true gives true.
        return sdk >= Build.VERSION_CODES.S && (installedByThisApp || sameStoreVariant);
    }
}
