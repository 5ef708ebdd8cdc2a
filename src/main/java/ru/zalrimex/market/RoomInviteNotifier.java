/*
 * While an activity is resumed, a main-thread runnable requests the signed-in account's netplay
 * rooms every four seconds on a single background thread and passes the result back to the main
 * thread. show looks for a room in the "waiting" state with role 1 that is not a quick match and
 * has not been seen for this account. It records the room as seen and opens an invitation card,
 * whose button launches the installed game app with the room's game id. Polling starts with resume
 * and stops when pause is called with the same activity, which also dismisses any card.
 */
package ru.zalrimex.market;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Polls the account's netplay rooms while an activity is resumed and shows an invitation for newly waiting rooms.
 */
final class RoomInviteNotifier {
    /**
     * The activity is held weakly. dialog and dialogRoomId track the card on screen and the room
     * it stands for.
     */
    private final Context app; private final Handler main = new Handler(Looper.getMainLooper()); private final ExecutorService io = Executors.newSingleThreadExecutor(); private WeakReference<Activity> current = new WeakReference<>(null); private Dialog dialog; private String dialogRoomId = "";

    /**
     * The runnable reschedules itself only while an activity is held, so clearing current ends the
     * chain.
     */
    private final Runnable poll = new Runnable() { @Override public void run() { if (current.get() != null) { load(); main.postDelayed(this, 4000); } } };
    private boolean busy;
    RoomInviteNotifier(Context app) { this.app = app; }
    /**
     * Removing pending runs before posting keeps a single polling chain when resume is called
     * twice.
     */
    void resume(Activity activity) { current = new WeakReference<>(activity); main.removeCallbacks(poll); main.post(poll); }
    /**
     * A late pause from an earlier activity, arriving after the next one resumed, is ignored and
     * leaves polling running.
     */
    void pause(Activity activity) { if (current.get() == activity) { current.clear(); main.removeCallbacks(poll); if (dialog != null) dialog.dismiss(); } }
    private void load() {
        // Results are dropped if the signed-in account changed while the request was running.
        AccountClient client = new AccountClient(app);
        // The busy flag limits requests to one at a time; a tick that comes while a request is
        // running is skipped.
        if (busy || !client.loggedIn()) return;
        String owner = app.getSharedPreferences("account",Context.MODE_PRIVATE).getString("accountId","");
        busy = true;
        // A failed call leaves result null. busy is cleared before any check so that the next tick
        // can poll again. The result is dropped if the activity is gone, finishing or destroyed,
        // or if the response is null.
        io.execute(() -> { JSONObject response = null; try { response = client.callForAccount(owner,"GET","/netplay/rooms",null); } catch (Exception ignored) {} final JSONObject result = response; main.post(() -> { busy = false; Activity activity = current.get(); if (activity == null || activity.isFinishing() || activity.isDestroyed() || !owner.equals(app.getSharedPreferences("account",Context.MODE_PRIVATE).getString("accountId","")) || result == null) return; show(activity, owner, result.optJSONArray("rooms")); }); });
    }
    void show(Activity activity, String owner, JSONArray rooms) {
        if (rooms == null) return;
        // A card that is already showing is kept while its room is still waiting with role 1.
        // Otherwise it is dismissed and the search goes on.
        if (dialog != null && dialog.isShowing()) {
            boolean waiting = false;
            for (int index = 0; index < rooms.length(); index++) { JSONObject item = rooms.optJSONObject(index); if (item != null && dialogRoomId.equals(item.optString("roomId")) && item.optInt("role") == 1 && "waiting".equals(item.optString("state"))) waiting = true; }
            if (waiting) return;
            dialog.dismiss(); dialogRoomId = "";
        }
        SharedPreferences preferences = app.getSharedPreferences("room_notices", Context.MODE_PRIVATE);
        // The stored ids are copied into a LinkedHashSet, which keeps insertion order for trimming
        // and avoids changing the stored set in place.
        String key = "seen:" + owner; Set<String> seen = new LinkedHashSet<>(preferences.getStringSet(key, Collections.emptySet()));
        for (int index=0; index<rooms.length(); index++) {
            JSONObject room = rooms.optJSONObject(index); if (room == null || !room.optString("quickMatchId").isEmpty() || room.optInt("role") != 1 || !"waiting".equals(room.optString("state"))) continue;
            String roomId = room.optString("roomId"); if (roomId.isEmpty() || seen.contains(roomId)) continue;
            // Iteration follows insertion order, so the oldest id is removed first, keeping at
            // most 128 ids.
            seen.add(roomId); while (seen.size() > 128) seen.remove(seen.iterator().next());
            // The room is recorded before its card shows, so it is offered only once per account
            // even if the card is dismissed.
            preferences.edit().putStringSet(key, seen).apply();
            dialogRoomId = roomId;
            dialog = InvitationCard.show(activity, room, "Открыть игру", () -> {
                // The account is checked again at tap time, and the product defaults to
                // NetplayApps.DENDY.
                if (!owner.equals(app.getSharedPreferences("account",Context.MODE_PRIVATE).getString("accountId",""))) return;
                String productId = room.optString("productId", NetplayApps.DENDY);
                if (!NetplayApps.supported(productId)) return;
                String targetPackage = NetplayApps.packageFor(productId); Intent launch = activity.getPackageManager().getLaunchIntentForPackage(targetPackage);
                // The leanback launch intent covers apps that have only a TV launcher entry.
                if (launch == null) launch = activity.getPackageManager().getLeanbackLaunchIntentForPackage(targetPackage);
                if (launch == null) { Toast.makeText(activity, "Установите выбранную игру из Маркета", Toast.LENGTH_LONG).show(); return; }
                launch.putExtra("netplayGameId", room.optString("gameId"));
                activity.startActivity(launch);
            });
            // At most one new card is opened per poll.
            return;
        }
    }

}
