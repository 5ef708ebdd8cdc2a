/*
 * Counts started activities and, while at least one is started, reports the account as online
 * every 25 seconds; once none has been started for 1.5 seconds it reports offline. Presence is
 * posted through AccountClient on one background thread, with at most one request in flight. A
 * state requested meanwhile is kept and sent afterwards, only the newest one. The fields are
 * touched only on the main thread, from lifecycle callbacks and main-handler posts. The class also
 * creates the notifiers and forwards each activity's pause and resume to several helpers.
 */
package ru.zalrimex.market;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class PresenceApplication extends Application implements Application.ActivityLifecycleCallbacks {
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread sends presence posts in order and never runs two at once.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private RoomInviteNotifier invitations;
    private CommunityNotifier community;
    private int started;
    private boolean sending;
    /**
     * Latest state requested while a send was in flight, or null; newer requests overwrite older
     * ones.
     */
    private Boolean pending;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Returning without reposting ends the repeat once the started count has dropped to
            // zero.
            if (started == 0) return;
            send(true);
            main.postDelayed(this, 25000L);
        }
    };
    private final Runnable offline = () -> {
        // Rechecking the count means an activity started during the delay suppresses the offline
        // post.
        if (started == 0) send(false);
    };

    @Override
    public void onCreate() {
        super.onCreate();
        invitations = new RoomInviteNotifier(this);
        community = new CommunityNotifier(this);
        CommunityJob.schedule(this);
        registerActivityLifecycleCallbacks(this);
        DownloadFallback.start(this);
        ApkTransfers.recover(this);
    }

    boolean pushRefresh() {
        // Returns false while no activity is started; otherwise the refresh runs on the main
        // thread and the call returns true.
        if (started == 0) return false;
        main.post(() -> community.refreshNow());
        return true;
    }

    private void send(boolean active) {
        AccountClient client = new AccountClient(this);
        // When logged out, nothing is sent and nothing is queued.
        if (!client.loggedIn()) return;
        if (sending) {
            // Example: true is in flight, then false and true are requested; pending ends as true,
            // so only one more post goes out.
            pending = active;
            return;
        }
        String owner = getSharedPreferences("account", MODE_PRIVATE).getString("accountId", "");
        sending = true;
        io.execute(() -> {
            try {
                // The account id is captured on the main thread and compared again here, so no
                // post is made for an account that logged out or changed meanwhile.
                if (client.loggedIn() && owner.equals(getSharedPreferences("account", MODE_PRIVATE).getString("accountId", "")))
                    client.callForAccount(owner, "POST", "/friends/presence",
                            new JSONObject().put("active", active));
            } catch (Exception ignored) {
                // Failed updates are dropped.
            } finally {
                // Resetting on the main thread keeps sending and pending single-threaded, and
                // replaying through send rechecks the login.
                main.post(() -> {
                    sending = false;
                    Boolean next = pending;
                    pending = null;
                    if (next != null) send(next);
                });
            }
        });
    }

    @Override public void onActivityStarted(Activity activity) {
        started++;
        main.removeCallbacks(offline);
        if (started == 1) {
            // Removing before posting guarantees that only one tick loop runs when the first
            // activity starts.
            main.removeCallbacks(tick);
            main.post(tick);
        }
    }

    @Override public void onActivityStopped(Activity activity) {
        // Clamping at zero keeps a stop with no matching start from driving the count negative.
        started = Math.max(0, started - 1);
        if (started == 0) {
            main.removeCallbacks(tick);
            main.postDelayed(offline, 1500);
        }
    }

    @Override public void onActivityPaused(Activity activity) {
        MarketPreview.pause(activity);
        SessionInstaller.pause(activity);
        invitations.pause(activity);
        community.pause(activity);
    }

    @Override public void onActivityResumed(Activity activity) {
        MarketPreview.resume(activity);
        SessionInstaller.resume(activity);
        PushRegistration.schedule(activity);
        invitations.resume(activity);
        community.resume(activity);
    }

    @Override public void onActivityCreated(Activity activity, Bundle state) {}
    @Override public void onActivityDestroyed(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
}
