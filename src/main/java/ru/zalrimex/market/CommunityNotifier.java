/*
 * Polls events while an activity is in the foreground. A main-thread tick runs every 500 ms: each
 * tick prunes the cached events, and every 6 s it fetches on a background thread. Results go
 * through CommunityEvents.store without system notifications, and new events play the chime and
 * show a top banner. current, nextFetch, busy and banner are touched only on the main thread; the
 * io thread only fetches. Activities call resume and pause in pairs, and pause acts only for the
 * current activity, so a late pause from the previous screen does not stop polling.
 */
package ru.zalrimex.market;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class CommunityNotifier {
    private final Context app;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Weak reference so the notifier does not keep a finished activity alive.
     */
    private WeakReference<Activity> current = new WeakReference<>(null);
    private PopupWindow banner;
    /**
     * elapsedRealtime deadline in ms; 0 forces a fetch on the next tick.
     */
    private long nextFetch;
    /**
     * Prevents overlapping fetches; cleared on the main thread when the result arrives.
     */
    private boolean busy;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            Activity a = current.get();
            // Returns without reposting, so the loop ends once the activity is gone.
            if (a == null) return;
            pruneCached();
            long now = SystemClock.elapsedRealtime();
            if (now >= nextFetch) {
                // A fetch at 10000 ms sets the next to 16000; ticks in between only prune.
                nextFetch = now + 6000;
                load();
            }
            main.postDelayed(this, 500);
        }
    };

    CommunityNotifier(Context c) {
        app = c;
    }

    void resume(Activity a) {
        current = new WeakReference<>(a);
        nextFetch = 0;
        // Removing first keeps repeated resume calls from starting a second tick loop.
        main.removeCallbacks(tick);
        main.post(tick);
    }

    /**
     * While a fetch is in flight, busy still makes this load a no-op.
     */
    void refreshNow() {
        nextFetch = 0;
        main.post(() -> {
            if (current.get() != null) load();
        });
    }

    void pause(Activity a) {
        if (current.get() != a) return;
        current.clear();
        main.removeCallbacks(tick);
        if (banner != null) banner.dismiss();
    }

    /**
     * Re-stores only when pruning changed the text, so an unchanged cache is not rewritten every
     * tick. A store call still cancels notifications of expired events.
     */
    private void pruneCached() {
        String id = CommunityEvents.owner(app);
        if (!CommunityEvents.same(app, id)) return;
        try {
            SharedPreferences sp = app.getSharedPreferences("community_events", Context.MODE_PRIVATE);
            String raw = sp.getString("cache:" + id, "");
            if (raw.isEmpty()) return;
            JSONObject pruned = CommunityEvents.liveSnapshot(new JSONObject(raw));
            if (!pruned.toString().equals(raw)) CommunityEvents.store(app, id, pruned, false);
        } catch (Exception ignored) {}
    }

    private void load() {
        String id = CommunityEvents.owner(app);
        if (busy || !CommunityEvents.same(app, id)) return;
        busy = true;
        io.execute(() -> {
            JSONObject payload = null;
            try {
                // A failure leaves payload null; the result is discarded and the next tick retries
                // on schedule.
                payload = CommunityEvents.fetch(app, id);
            } catch (Exception ignored) {
            }
            JSONObject result = payload;
            main.post(() -> {
                busy = false;
                // The account is checked again because it may change during the fetch.
                if (result == null || !CommunityEvents.same(app, id)) return;
                Activity a = current.get();
                boolean background = a == null || a.isDestroyed() || a.isFinishing();
                // Stored even in the background, so the cache and the delivered set stay current
                // without a banner.
                List<JSONObject> fresh = CommunityEvents.store(app, id, result, false);
                if (!background && !fresh.isEmpty()) {
                    CommunityEvents.sound(app);
                    // Only the first fresh event gets a banner, even when several arrive.
                    JSONObject event = fresh.get(0);
                    // Invitations get no banner here.
                    if (!"invitation".equals(event.optString("kind"))) show(a, event);
                }
            });
        });
    }

    private void show(Activity a, JSONObject event) {
        // No banner over the events screen itself.
        if (a instanceof EventsActivity) return;
        if (banner != null) banner.dismiss();
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackground(GameSkin.panel(a));
        int pad = GameSkin.dp(a, 16);
        box.setPadding(pad, pad, pad, pad);
        TextView t = new TextView(a);
        t.setText(CommunityEvents.title(event));
        t.setTextColor(0xffffd58b);
        t.setTextSize(20);
        box.addView(t);
        TextView d = new TextView(a);
        d.setText(CommunityEvents.detail(event));
        d.setTextSize(16);
        d.setTextColor(0xffdce9eb);
        box.addView(d);
        Button open = new Button(a);
        open.setText("matched".equals(event.optString("kind")) ? "Играть" : "Открыть события");
        GameSkin.style(open, true);
        box.addView(open);
        // Width is 480 dp or the screen width minus 24 dp, whichever is smaller; the popup takes
        // no focus.
        banner = new PopupWindow(box, Math.min(GameSkin.dp(a, 480),
                a.getResources().getDisplayMetrics().widthPixels - GameSkin.dp(a, 24)),
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        open.setOnClickListener(v -> {
            banner.dismiss();
            // A matched event with data starts the game; anything else opens the events screen.
            if ("matched".equals(event.optString("kind")) &&
                    event.optJSONObject("data") != null)
                CommunityEvents.openMatch(a, event.optJSONObject("data"));
            else a.startActivity(new Intent(a, EventsActivity.class));
        });
        try {
            // If showing throws, for example before the window is attached, no dismiss timer is
            // scheduled.
            banner.showAtLocation(a.getWindow().getDecorView(), Gravity.TOP | Gravity.END,
                    GameSkin.dp(a, 12), GameSkin.dp(a, 32));
            // The timer closes this banner, not a newer one shown in the meantime.
            PopupWindow shown = banner;
            main.postDelayed(shown::dismiss, 6500);
        } catch (Exception ignored) {
        }
    }
}
