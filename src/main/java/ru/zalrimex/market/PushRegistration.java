/*
 * Keeps the current account's Firebase push token registered with the account server while the
 * "notifications" setting is on, and unregisters it when the setting is off. schedule enqueues one
 * unique WorkManager job, and RegisterWorker runs it once a network connection is available. The
 * worker stores the registered owner and time in the "market_push" preferences, and schedule reads
 * them back to skip re-registering within six hours. offer sets "consent_offered" before anything
 * else so its prompt is not shown again, then either schedules registration or opens
 * EventsActivity to enable push.
 */
package ru.zalrimex.market;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Регистрирует push-токен аккаунта с включёнными уведомлениями и однократно предлагает их включить. */
final class PushRegistration {
    /**
     * Works with the owner captured when the job was scheduled. Each exit either reports success
     * or returns retry, so WorkManager runs it again with backoff.
     */
    public static final class RegisterWorker extends Worker {
        public RegisterWorker(Context context, WorkerParameters parameters) { super(context, parameters); }

        @Override public Result doWork() {
            Context context = getApplicationContext();
            String owner = getInputData().getString("owner");
            // A job whose owner is missing or no longer passes CommunityEvents.same ends as
            // success, so it is not retried.
            if (owner == null || !CommunityEvents.same(context, owner)) return Result.success();
            try {
                SharedPreferences settings = context.getSharedPreferences("community_settings", Context.MODE_PRIVATE);
                // With notifications off, the token is unregistered and registered_owner is
                // removed, so the next schedule call cannot take the six-hour shortcut.
                if (!settings.getBoolean("notifications", false)) {
                    new AccountClient(context).callForAccount(owner, "POST", "/push/unregister", new JSONObject());
                    context.getSharedPreferences("market_push", Context.MODE_PRIVATE).edit().remove("registered_owner").apply();
                    return Result.success();
                }
                // Blocks the worker thread for up to 20 seconds; a timeout throws and falls into
                // the generic retry branch.
                String token = Tasks.await(FirebaseMessaging.getInstance().getToken(), 20, TimeUnit.SECONDS);
                // Re-checks the owner after the wait, because the account can change while the
                // token is fetched.
                if (!CommunityEvents.same(context, owner)) return Result.success();
                new AccountClient(context).callForAccount(owner, "POST", "/push/register", new JSONObject().put("token", token));
                // Records the registration only if the owner still passes the check after the
                // network call.
                if (CommunityEvents.same(context, owner)) {
                    context.getSharedPreferences("market_push", Context.MODE_PRIVATE).edit()
                            .putString("registered_owner", owner).putLong("registered_at", System.currentTimeMillis()).apply();
                }
                return Result.success();
            } catch (AccountClient.ApiError error) {
                // An "unauthorized" error ends the job, since retrying would fail the same way;
                // other API errors ask for a retry.
                return "unauthorized".equals(error.code) ? Result.success() : Result.retry();
            } catch (Exception ignored) { return Result.retry(); }
        }
    }

    /**
     * Push counts as available only when the Google Play services package is installed; any lookup
     * failure counts as unavailable.
     */
    static boolean available(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return true;
        } catch (Exception ignored) { return false; }
    }

    static void schedule(Context context) {
        String owner = CommunityEvents.owner(context);
        if (!CommunityEvents.same(context, owner) || !available(context)) return;
        SharedPreferences preferences = context.getSharedPreferences("market_push", Context.MODE_PRIVATE);
        // Skips the job when this owner was registered less than 6*60*60*1000 = 21,600,000 ms ago
        // and notifications are still on. For example, a registration 2 hours ago gives 7,200,000
        // < 21,600,000, so nothing is enqueued.
        if (owner.equals(preferences.getString("registered_owner", "")) &&
                System.currentTimeMillis() - preferences.getLong("registered_at", 0L) < 6L * 60L * 60L * 1000L &&
                context.getSharedPreferences("community_settings", Context.MODE_PRIVATE).getBoolean("notifications", false)) return;
        try {
            // Under one unique name, REPLACE lets a newer request cancel a pending one. The job
            // waits for a connection, and its retries back off exponentially from 30 seconds.
            WorkManager.getInstance(context).enqueueUniqueWork("market-push-registration",
                    ExistingWorkPolicy.REPLACE, new OneTimeWorkRequest.Builder(RegisterWorker.class)
                            .setInputData(new Data.Builder().putString("owner", owner).build())
                            .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS).build());
        } catch (Exception ignored) {}
    }

    /** Предлагает уведомления один раз и только вошедшему аккаунту. */
    static void offer(Activity activity) {
        if (!new AccountClient(activity).loggedIn() || !available(activity) ||
                activity.getSharedPreferences("market_push", Context.MODE_PRIVATE).getBoolean("consent_offered", false)) return;
        // If notifications are already on, no prompt is needed: the flag is still set and
        // registration is scheduled.
        if (activity.getSharedPreferences("community_settings", Context.MODE_PRIVATE).getBoolean("notifications", false)) {
            activity.getSharedPreferences("market_push", Context.MODE_PRIVATE).edit().putBoolean("consent_offered", true).apply();
            schedule(activity); return;
        }
        // The flag is written before the dialog appears, so choosing "later" or leaving the screen
        // does not bring the offer back.
        activity.getSharedPreferences("market_push", Context.MODE_PRIVATE).edit().putBoolean("consent_offered", true).apply();
        new GameDialog.Builder(activity).setTitle("Не пропустите приглашение!")
                .setMessage("Получайте приглашения в сетевую игру и отклики напарников, даже когда Маркет закрыт. Уведомления не будут открывать приложения или прерывать игру.")
                .setNegativeButton("Позже", null).setPositiveButton("Включить", (dialog, which) ->
                    activity.startActivity(new Intent(activity, EventsActivity.class).putExtra("enablePush", true))).show();
    }
}
