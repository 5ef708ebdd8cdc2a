/*
 * The state is static and synchronized on the class, so it is shared by every activity. resume and
 * pause both call checkpoint. checkpoint credits the time since the previous checkpoint to the
 * previous owner when any activity was active, then rebinds to the current owner. visible
 * checkpoints the same way before reading, and observe records a purchase from a server snapshot.
 */
package ru.zalrimex.market;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

// Tracks how long market activities have been in the foreground per owner,
// capped at LIMIT_MS, and whether the owner's account has purchased a product.

final class MarketPreview {
    static final long LIMIT_MS = 10 * 60 * 1_000L;
    private static String owner;
    private static long since;
    /**
     * The set compares activities by reference, not by equals.
     */
    private static final Set<Activity> active =
            Collections.newSetFromMap(new IdentityHashMap<>());
    private MarketPreview() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("market_preview", Context.MODE_PRIVATE);
    }
    private static String owner(Context context) {
        String accountId = context.getSharedPreferences("account", Context.MODE_PRIVATE)
                .getString("accountId", "");
        // Time is kept per owner: the key is "guest" when no account id is stored, otherwise
        // "account:" plus the id.
        return accountId.isEmpty() ? "guest" : "account:" + accountId;
    }
    private static void checkpoint(Context context) {
        long now = SystemClock.elapsedRealtime();
        if (owner != null && !active.isEmpty()) {
            SharedPreferences preferences = prefs(context);
            String key = "elapsed:" + owner;
            // Example: with 100000 ms stored, since 5000 and now 65000, the new value is 160000.
            // The stored total never exceeds 600000, and Math.max keeps a negative interval from
            // reducing it.
            long used = preferences.getLong(key, 0L) + Math.max(0L, now - since);
            preferences.edit().putLong(key, Math.min(LIMIT_MS, used)).apply();
        }
        // The owner and start time are reset even when nothing was active. Idle time before the
        // next resume is therefore never counted, and after an account switch the time is charged
        // to the new owner.
        owner = owner(context);
        since = now;
    }
    static synchronized void resume(Activity activity) {
        // The checkpoint runs before the add, so time before this resume is not credited.
        checkpoint(activity);
        active.add(activity);
    }
    static synchronized void pause(Activity activity) {
        // The checkpoint runs before the removal, so the foreground interval ending now is still
        // credited.
        checkpoint(activity);
        active.remove(activity);
    }
    static synchronized boolean visible(Context context) {
        checkpoint(context);
        SharedPreferences preferences = prefs(context);
        String key = owner(context);
        // The result is true once the owner has a purchase flag or has used up LIMIT_MS.
        return preferences.getBoolean("purchased:" + key, false)
                || preferences.getLong("elapsed:" + key, 0L) >= LIMIT_MS;
    }
    static synchronized void observe(Context context, JSONObject snapshot) {
        checkpoint(context);
        String id = context.getSharedPreferences("account", Context.MODE_PRIVATE)
                .getString("accountId", "");
        // Only a snapshot for the currently stored account counts. One product with capacity above
        // zero is enough, and the flag is only ever set, never cleared.
        if (id.isEmpty() || snapshot == null || !id.equals(snapshot.optString("accountId"))) return;
        JSONArray products = snapshot.optJSONArray("products");
        if (products != null) for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.optJSONObject(i);
            if (product != null && product.optInt("capacity") > 0) {
                prefs(context).edit().putBoolean("purchased:account:" + id, true).apply();
                return;
            }
        }
    }
}
