/*
 * Handles push-service callbacks. When the token changes, the stored registration owner is cleared
 * and registration is scheduled again. Incoming events are filtered by scope, current owner and
 * expiry before they are handed on. A deleted-messages notice schedules CommunityJob.
 */
package ru.zalrimex.market;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

public final class MarketMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        // registered_owner is cleared before registration is scheduled, so the record of which
        // owner the old token belonged to is dropped.
        getSharedPreferences("market_push", MODE_PRIVATE).edit()
                .remove("registered_owner").apply();
        PushRegistration.schedule(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        if (!"zalrimex-market-events-v1".equals(data.get("scope"))) return;
        String owner = data.get("owner");
        if (owner == null || !CommunityEvents.same(this, owner)) return;
        try {
            JSONObject event = new JSONObject(data.get("event"));
            // expiresAt is in seconds; an event without it defaults to 0 and is dropped.
            if (event.optLong("expiresAt", 0L)
                    <= System.currentTimeMillis() / 1000L) return;
            // The event goes to CommunityEvents.receivePush unless the application is a
            // PresenceApplication whose pushRefresh returns true.
            if (!(getApplication() instanceof PresenceApplication)
                    || !((PresenceApplication) getApplication()).pushRefresh()) {
                CommunityEvents.receivePush(this, owner, event);
            }
        } catch (Exception invalid) {
            // Malformed push data is ignored.
        }
    }

    @Override
    public void onDeletedMessages() {
        CommunityJob.schedule(this);
    }
}
