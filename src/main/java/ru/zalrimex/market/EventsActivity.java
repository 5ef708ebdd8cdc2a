/*
 * Shows the signed-in account's community events as cards, above a card of notification and sound
 * switches. title, endpoint, render and afterSnapshot are the hooks this screen gives
 * CommunityScreen. render turns a snapshot into one card per event, and afterSnapshot hands the
 * same snapshot to CommunityEvents.store. The static setting and notificationsChanged helpers also
 * build MainActivity's settings, so both screens read and write the same preference keys.
 */
package ru.zalrimex.market;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * «События»: the live invitations, responses and found partners of the signed-in account, with
 * the notification and sound settings.
 */
public final class EventsActivity extends CommunityScreen {
    @Override String title() { return "События"; }
    @Override String endpoint() { return "/community/events"; }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout settings = card();
        // Notifications default to off and sound to on. Calling setChecked(true) from the extra
        // below fires the listener only when the switch was off; the listener then stores the
        // value and runs notificationsChanged.
        Switch notifications = setting(this, settings, "Уведомления о приглашениях и откликах",
                "community_settings", "notifications", false, () -> notificationsChanged(this));
        setting(this, settings, "Звук событий", "community_settings", "sound", true, null);
        page.addView(settings);
        // The consent offer opens this screen to turn notifications on.
        if (getIntent().getBooleanExtra("enablePush", false)) notifications.setChecked(true);
    }

    /**
     * A switch bound to a boolean preference; changed runs after the new value is stored.
     */
    static Switch setting(Activity activity, LinearLayout parent, String text, String prefs,
                          String key, boolean initial, Runnable changed) {
        SharedPreferences preferences = activity.getSharedPreferences(prefs, Context.MODE_PRIVATE);
        Switch toggle = new Switch(activity);
        toggle.setText(text);
        toggle.setTextSize(17);
        toggle.setTextColor(0xFFF5F3DF);
        toggle.setMinHeight(GameSkin.dp(activity, 56));
        toggle.setFocusable(true);
        // Set before the listener is attached, so loading the stored value writes nothing and does
        // not run changed.
        toggle.setChecked(preferences.getBoolean(key, initial));
        toggle.setOnCheckedChangeListener((view, checked) -> {
            // commit writes synchronously, so changed already sees the new value;
            // notificationsChanged reads it back.
            preferences.edit().putBoolean(key, checked).commit();
            if (changed != null) changed.run();
        });
        parent.addView(toggle, new LinearLayout.LayoutParams(-1, -2));
        return toggle;
    }

    /** Starts or stops the background poll and the push registration to follow the setting. */
    static void notificationsChanged(Activity activity) {
        // Permission is asked only on API 33 and above, and only when the setting is now on. Both
        // schedulers run either way, so turning the switch off reaches them too.
        if (Build.VERSION.SDK_INT >= 33 && activity.getSharedPreferences("community_settings",
                Context.MODE_PRIVATE).getBoolean("notifications", false))
            activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0x301);
        CommunityJob.schedule(activity);
        PushRegistration.schedule(activity);
    }

    @Override void render(JSONObject snapshot) {
        JSONObject live = CommunityEvents.liveSnapshot(snapshot);
        JSONArray events = live.optJSONArray("events");
        status.setText("Приглашения, отклики на ваши заявки и найденные напарники.");
        // A missing or empty events array shows one hint line instead of cards.
        if (events == null || events.length() == 0) {
            rows.addView(label("Событий пока нет. Предложите игру в гостевой — отклики появятся здесь.", 17, 0xFFC5D5E0));
            return;
        }
        // The event named by a notification gets the focus, once, if it is this account's.
        String focus = owner.equals(getIntent().getStringExtra("eventOwner"))
                ? getIntent().getStringExtra("eventId") : null;
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            if (event == null) continue;
            JSONObject data = event.optJSONObject("data");
            JSONObject room = data == null ? null : data.optJSONObject("room");
            LinearLayout card = card();
            card.addView(label(CommunityEvents.title(event), 21, 0xFFFFD58B));
            card.addView(label(CommunityEvents.detail(event), 16, event.optBoolean("read") ? 0xFFC5D5E0 : 0xFFF5F3DF));
            Button action;
            // A matched event opens the match with its data, or with an empty object when it has
            // none. An event with a room opens that game, using DENDY when the room names no
            // product. Any other event opens the lobby.
            if ("matched".equals(event.optString("kind")))
                action = button("Играть", true, () -> CommunityEvents.openMatch(this, data == null ? new JSONObject() : data));
            else if (room != null)
                action = button("Открыть игру", true, () -> CommunityEvents.openGame(this,
                        room.optString("gameId"), room.optString("productId", NetplayApps.DENDY)));
            else action = button("Открыть гостевую", true, () -> startActivity(new Intent(this, LobbyActivity.class)));
            action.setTag("event:" + event.optString("id"));
            card.addView(action);
            rows.addView(card);
            if (event.optString("id").equals(focus)) {
                // With the id removed, later renders find no focus target, so focus is requested
                // only on the first render after the notification.
                getIntent().removeExtra("eventId");
                action.requestFocus();
            }
        }
    }

    @Override void afterSnapshot(JSONObject snapshot) {
        CommunityEvents.store(this, owner, snapshot, false);
    }
}
