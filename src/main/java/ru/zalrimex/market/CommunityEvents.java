/*
 * Keeps a per-account cache of community events in shared preferences, drops expired ones and
 * posts system notifications for events not yet announced. A fetched payload goes through store:
 * it stamps the receive time, prunes with liveSnapshot, records delivered ids, cancels
 * notifications for events no longer unread, and writes the cache and unread count. receivePush
 * handles one event pushed on its own. Both methods are synchronized on the class and share the
 * "delivered:" id set, so an id recorded by one path is skipped by the other while it stays in the
 * set. Every write and notification is gated by same. The open helpers launch the matching game
 * app.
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
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class CommunityEvents {
    /**
     * Notification channel id; cancelRemoved and clearNotifications use it to touch only
     * notifications posted from here.
     */
    static final String CHANNEL = "zalrimex-community-v1";

    /**
     * Returns an empty string when no account is saved, which same then rejects.
     */
    static String owner(Context c) {
        return c.getSharedPreferences("account", Context.MODE_PRIVATE).getString("accountId", "");
    }

    /**
     * True only for a non-empty id that equals the saved account and a logged-in client, so a
     * result fetched for one account is dropped if the account changed or logged out meanwhile.
     */
    static boolean same(Context c, String id) {
        return !id.isEmpty() && id.equals(owner(c)) && new AccountClient(c).loggedIn();
    }

    /**
     * Exceptions propagate: the job treats them as a retry, the in-app poller ignores them.
     */
    static JSONObject fetch(Context c, String id) throws Exception {
        return new AccountClient(c).callForAccount(id, "GET", "/community/events", null);
    }

    /**
     * Any kind other than "response" or "matched", including a missing one, gets the invitation
     * text.
     */
    static String title(JSONObject e) {
        String kind = e.optString("kind");
        switch (kind) {
            case "response":
                return "Есть отклик на вашу заявку";
            case "matched":
                return "Напарник найден!";
            default:
                return "Вас приглашают поиграть";
        }
    }

    /**
     * A room object wins over peer and game; with no room, no peer and no game the text is "Игрок
     * · Sega / Dendy".
     */
    static String detail(JSONObject e) {
        JSONObject d = e.optJSONObject("data");
        if (d == null) return "Откройте события Маркета";
        JSONObject room = d.optJSONObject("room");
        if (room != null) return room.optString("inviterNickname", "Друг") + " · " + room.optString("gameTitle", "Sega / Dendy");
        JSONObject peer = d.optJSONObject("peer");
        JSONObject game = d.optJSONObject("game");
        return (peer != null ? peer.optString("nickname", "Игрок") : "Игрок") + " · " +
                (game != null ? game.optString("title") : "Sega / Dendy");
    }

    /**
     * Works on a deep copy made by a string round-trip, so the source is left as is; any JSON
     * failure returns the source unchanged.
     */
    static JSONObject liveSnapshot(JSONObject source) {
        try {
            JSONObject copy = new JSONObject(source.toString());
            long now = SystemClock.elapsedRealtime();
            long received = copy.optLong("_receivedElapsed", -1);
            // Estimates server time as serverTime plus seconds elapsed since receipt: serverTime
            // 1000, received at 50000 ms, now 62500 ms gives 1000 + 12 = 1012. Falls back to the
            // device clock when the stamp is missing or now is below it, as after a reboot resets
            // elapsedRealtime.
            long serverNow = received < 0 || now < received
                    ? System.currentTimeMillis() / 1000
                    : copy.optLong("serverTime", System.currentTimeMillis() / 1000) + (now - received) / 1000;
            JSONArray events = copy.optJSONArray("events");
            JSONArray live = new JSONArray();
            int unread = 0;
            if (events != null) for (int i = 0; i < events.length(); i++) {
                JSONObject e = events.optJSONObject(i);
                // An event without expiresAt defaults to Long.MAX_VALUE and never expires here.
                if (e != null && e.optLong("expiresAt", Long.MAX_VALUE) > serverNow) {
                    JSONObject data = e.optJSONObject("data");
                    // matchExpiresAt is checked only when data carries it.
                    if (data == null || !data.has("matchExpiresAt") ||
                            data.optLong("matchExpiresAt") > serverNow) {
                        live.put(e);
                        if (!e.optBoolean("read")) unread++;
                    }
                }
            }
            // Only events and unread are replaced; other payload fields are kept.
            copy.put("events", live).put("unread", unread);
            return copy;
        } catch (Exception e) {
            return source;
        }
    }

    /**
     * Returns the unread, unexpired events whose id was not yet delivered, or an empty list when
     * the account does not match.
     */
    static synchronized List<JSONObject> store(Context c, String id,
                                               JSONObject payload, boolean notify) {
        List<JSONObject> fresh = new ArrayList<>();
        if (!same(c, id)) return fresh;
        try {
            // Stamped only once, so re-storing a cached payload keeps the original receipt time
            // instead of restarting the server-time estimate.
            if (!payload.has("_receivedElapsed")) {
                payload.put("_receivedElapsed", SystemClock.elapsedRealtime());
            }
        } catch (Exception ignored) {}
        payload = liveSnapshot(payload);
        SharedPreferences sp = c.getSharedPreferences("community_events", Context.MODE_PRIVATE);
        // Copied because the set returned by getStringSet must not be modified in place.
        Set<String> delivered = new LinkedHashSet<>(sp.getStringSet("delivered:" + id,
                Collections.emptySet()));
        JSONArray events = payload.optJSONArray("events");
        if (events == null) events = new JSONArray();
        long now = System.currentTimeMillis() / 1000;
        // Walks from the last index down, so fresh lists later array entries first and
        // fresh.get(0) is the last qualifying event.
        for (int i = events.length() - 1; i >= 0; i--) {
            JSONObject e = events.optJSONObject(i);
            // Events without an id are neither announced nor recorded.
            if (e == null || e.optString("id").isEmpty()) continue;
            // add runs first, so read or expired events are still recorded as delivered and never
            // announced later. A missing expiresAt defaults to now + 1, which counts as live.
            if (delivered.add(e.optString("id")) &&
                    !e.optBoolean("read") && e.optLong("expiresAt", now + 1) > now) {
                fresh.add(e);
                if (notify) notify(c, id, e);
            }
        }
        // Caps the set at 256 ids by dropping from the front of its iteration order; evicted ids
        // could be announced again.
        while (delivered.size() > 256) {
            delivered.remove(delivered.iterator().next());
        }
        // Uses the pruned list, so notifications for expired or read events are cancelled.
        cancelRemoved(c, id, events);
        // apply writes asynchronously; the cache keeps the pruned payload with its
        // _receivedElapsed stamp.
        sp.edit()
                .putString("cache:" + id, payload.toString())
                .putInt("unread:" + id, payload.optInt("unread"))
                .putStringSet("delivered:" + id, delivered).apply();
        return fresh;
    }

    /**
     * Requires the notifications setting, which defaults to off, a non-empty id and an expiresAt
     * in the future. A missing expiresAt defaults to 0 and is rejected, unlike in store. Cache and
     * unread count are not touched.
     */
    static synchronized void receivePush(Context c, String id, JSONObject e) {
        if (!same(c, id) ||
                !c.getSharedPreferences("community_settings", Context.MODE_PRIVATE)
                        .getBoolean("notifications", false) || e.optString("id").isEmpty() ||
                e.optLong("expiresAt", 0) <= System.currentTimeMillis() / 1000) return;
        SharedPreferences sp = c.getSharedPreferences("community_events", Context.MODE_PRIVATE);
        Set<String> delivered = new LinkedHashSet<>(
                sp.getStringSet("delivered:" + id, Collections.emptySet()));
        // A duplicate id returns before any notification.
        if (!delivered.add(e.optString("id"))) return;
        while (delivered.size() > 256) delivered.remove(delivered.iterator().next());
        notify(c, id, e);
        // commit writes synchronously before returning.
        sp.edit().putStringSet("delivered:" + id, delivered).commit();
    }

    /**
     * Notification ids are the hash of account id plus event id, the formula notify uses. Any
     * notification on this channel whose id is not in the unread set is cancelled, including ones
     * posted for another account.
     */
    private static void cancelRemoved(Context c, String id, JSONArray events) {
        Set<Integer> active = new HashSet<>();
        for (int i = 0; i < events.length(); i++) {
            JSONObject item = events.optJSONObject(i);
            if (item == null || item.optBoolean("read")) continue;
            active.add((id + item.optString("id")).hashCode());
        }
        NotificationManager m = c.getSystemService(NotificationManager.class);
        if (m == null) return;
        for (StatusBarNotification old : m.getActiveNotifications()) {
            if (CHANNEL.equals(old.getNotification().getChannelId()) &&
                    !active.contains(old.getId())) m.cancel(old.getId());
        }
    }

    /**
     * Called before every notify. Once a channel exists, its importance and sound stay fixed on
     * later calls.
     */
    static void channel(Context c) {
        NotificationManager m = c.getSystemService(NotificationManager.class);
        if (m == null) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL,
                "Сетевые приглашения и отклики", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Приглашения в игру, отклики и найденные напарники");
        ch.setSound(Uri.parse("android.resource://" + c.getPackageName() + "/raw/netplay_chime"),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        m.createNotificationChannel(ch);
    }

    /**
     * Repeats the account and settings checks because store and receivePush can call it. A matched
     * event opens LobbyActivity, any other kind EventsActivity.
     */
    static void notify(Context c, String id, JSONObject e) {
        if (!same(c, id) ||
                !c.getSharedPreferences("community_settings", Context.MODE_PRIVATE)
                        .getBoolean("notifications", false)) return;
        NotificationManager m = c.getSystemService(NotificationManager.class);
        if (m == null || !m.areNotificationsEnabled()) return;
        channel(c);
        Intent open = new Intent(c, "matched".equals(e.optString("kind")) ?
                LobbyActivity.class : EventsActivity.class)
                .putExtra("eventOwner", id).putExtra("eventId", e.optString("id"));
        // The hash serves as both request code and notification id, so announcing the same event
        // again replaces its notification, and FLAG_UPDATE_CURRENT refreshes the extras.
        int requestCode = (id + e.optString("id")).hashCode();
        PendingIntent pi = PendingIntent.getActivity(c, requestCode, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Timeout is the milliseconds left until expiresAt, at least 1000. An event expiring in 30
        // s gets about 30000; a missing expiresAt gives one hour.
        Notification n = new Notification.Builder(c, CHANNEL)
                .setSmallIcon(R.drawable.ic_event_game).setColor(0xffffc44d)
                .setContentTitle(title(e))
                .setContentText(detail(e))
                .setStyle(new Notification.BigTextStyle().bigText(detail(e)))
                .setAutoCancel(true).setOnlyAlertOnce(true)
                .setContentIntent(pi)
                .setTimeoutAfter(Math.max(1000, e.optLong("expiresAt",
                        System.currentTimeMillis() / 1000 + 3600) * 1000 -
                        System.currentTimeMillis()))
                .build();
        // A SecurityException from posting is ignored so callers continue.
        try { m.notify(requestCode, n); } catch (SecurityException ignored) {}
    }

    /**
     * Plays the chime in the app unless the "sound" setting is false (default true). The player
     * releases itself on completion or error.
     */
    static void sound(Context c) {
        if (!c.getSharedPreferences("community_settings", Context.MODE_PRIVATE)
                .getBoolean("sound", true)) return;
        try {
            MediaPlayer p = MediaPlayer.create(c, R.raw.netplay_chime,
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build(), 0);
            if (p != null) {
                p.setOnCompletionListener(MediaPlayer::release);
                p.setOnErrorListener((mp, what, extra) -> {
                    mp.release(); return true;
                });
                p.start();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * productId comes from the match, then the game, then DENDY. Returns silently without a game
     * or for an unsupported product, and shows a toast when the app is not installed.
     */
    static void openMatch(Activity a, JSONObject match) {
        JSONObject game = match.optJSONObject("game");
        if (game == null) return;
        String product = match.optString("productId",
                game.optString("productId", NetplayApps.DENDY));
        if (!NetplayApps.supported(product)) return;
        String pkg = NetplayApps.packageFor(product);
        Intent i = a.getPackageManager().getLaunchIntentForPackage(pkg);
        // Falls back to the leanback launcher intent for apps that only have a TV entry point.
        if (i == null) i = a.getPackageManager().getLeanbackLaunchIntentForPackage(pkg);
        if (i == null) {
            Toast.makeText(a, "Установите выбранное приложение из Маркета", Toast.LENGTH_LONG).show();
            return;
        }
        i.putExtra("netplayGameId", game.optString("id"))
                .putExtra("quickMatchId", match.optString("matchId"));
        a.startActivity(i);
    }

    /**
     * Uses DENDY as the product.
     */
    static void openGame(Activity a, String gameId) {
        openGame(a, gameId, NetplayApps.DENDY);
    }

    /**
     * Sends a logged-out user to AccountActivity first. If the app is missing, it opens
     * MainActivity and shows a toast.
     */
    static void openGame(Activity a, String gameId, String product) {
        if (!new AccountClient(a).loggedIn()) {
            a.startActivity(new Intent(a, AccountActivity.class));
            return;
        }
        if (!NetplayApps.supported(product)) return;
        String pkg = NetplayApps.packageFor(product);
        Intent i = a.getPackageManager().getLaunchIntentForPackage(pkg);
        if (i == null) i = a.getPackageManager().getLeanbackLaunchIntentForPackage(pkg);
        if (i == null) {
            a.startActivity(new Intent(a, MainActivity.class));
            Toast.makeText(a, "Установите выбранное приложение из Маркета", Toast.LENGTH_LONG).show();
            return;
        }
        i.putExtra("netplayGameId", gameId);
        a.startActivity(i);
    }
    /**
     * Cancels every notification on this channel, whatever account it belongs to.
     */
    static void clearNotifications(Context c) {
        NotificationManager m = c.getSystemService(NotificationManager.class);
        if (m == null) return;
        for (StatusBarNotification n : m.getActiveNotifications()) {
            if (CHANNEL.equals(n.getNotification().getChannelId())) m.cancel(n.getId());
        }
    }
}
