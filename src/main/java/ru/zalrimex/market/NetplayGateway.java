/*
 * Validates a netplay request described by a product id, an operation name and a Bundle of extras,
 * then forwards it through the caller's Request callback and returns that callback's JSON reply.
 * The product check runs first. The friend list and room list need no extras, and the room list is
 * filtered down to the caller's product. Every other operation requires extras. Each one builds a
 * JSON body carrying productId, plus ids that must match a strict format, before a single POST. An
 * unrecognised operation throws SecurityException.
 */
package ru.zalrimex.market;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

final class NetplayGateway {
    /**
     * Transport supplied by the caller: it takes an HTTP method, a path and a body (null for the
     * GETs here) and returns the parsed reply; any exception it throws propagates out of call
     * unchanged.
     */
    interface Request {
        JSONObject call(String method, String path, JSONObject body) throws Exception;
    }

    static JSONObject call(String product, String operation, Bundle extras, Request calls)
            throws Exception {
        // This check comes before any operation is read, so an unsupported product never reaches
        // the transport.
        if (!NetplayApps.supported(product))
            throw new SecurityException("Netplay product unsupported");
        // Friends and list return before the extras null check below, so they work with null
        // extras.
        if ("netplay-friends".equals(operation)) return calls.call("GET", "/friends", null);
        if ("netplay-list".equals(operation)) {
            JSONObject result = calls.call("GET", "/netplay/rooms", null);
            // A missing "rooms" array leaves filtered empty, so the reply always carries a "rooms"
            // array.
            JSONArray source = result.optJSONArray("rooms"), filtered = new JSONArray();
            if (source != null) for (int i = 0; i < source.length(); i++) {
                JSONObject room = source.optJSONObject(i);
                // A room without productId counts as NetplayApps.DENDY, so it is kept only when
                // product equals that constant; entries that are not objects are dropped.
                if (room != null && product.equals(
                        room.optString("productId", NetplayApps.DENDY)))
                    filtered.put(room);
            }
            // put mutates and returns the same object, so every other field of the server reply
            // passes through unchanged.
            return result.put("rooms", filtered);
        }
        if (extras == null) throw new IllegalArgumentException("Missing room parameters");
        if ("netplay-presence".equals(operation)) {
            // Requires an actual Boolean: a missing key or the string "true" is rejected instead
            // of getBoolean quietly returning false.
            if (!(extras.get("active") instanceof Boolean))
                throw new IllegalArgumentException("Invalid presence");
            return calls.call("POST", "/friends/game-presence",
                    new JSONObject().put("active", extras.getBoolean("active"))
                            .put("productId", product));
        }
        if ("netplay-quickplay".equals(operation)
                || "netplay-quickplay-cancel".equals(operation)) {
            String matchId = extras.getString("matchId", "");
            // Exactly 32 lowercase hex characters; the "" default for a missing key and any
            // uppercase letter both fail.
            if (!matchId.matches("[0-9a-f]{32}"))
                throw new IllegalArgumentException("Invalid match");
            JSONObject body = new JSONObject().put("productId", product)
                    .put("matchId", matchId);
            if ("netplay-quickplay".equals(operation)) {
                String profile = extras.getString("profile", "");
                // The length is checked before parsing; a missing profile defaults to "" and new
                // JSONObject("") throws JSONException, so a profile is effectively required.
                if (profile.length() > 2048)
                    throw new IllegalArgumentException("Profile too large");
                body.put("profile", new JSONObject(profile));
            }
            String path = "netplay-quickplay".equals(operation) ? "/community/prepare"
                    : "/community/cancel-match";
            return calls.call("POST", path, body);
        }
        String path;
        JSONObject body = new JSONObject().put("productId", product);
        // A null operation passes the earlier equals checks and makes this string switch throw
        // NullPointerException.
        switch (operation) {
            case "netplay-create":
                String friend = extras.getString("friendAccountId", "");
                // The friend id must be 1 to 128 characters; gameId and gameTitle are not
                // validated and default to "".
                if (friend.isEmpty() || friend.length() > 128)
                    throw new IllegalArgumentException("Invalid friend");
                path = "/netplay/rooms";
                body.put("friendAccountId", friend)
                        .put("gameId", extras.getString("gameId", ""))
                        .put("gameTitle", extras.getString("gameTitle", ""));
                break;
            case "netplay-ticket":
                path = "/netplay/ticket";
                break;
            case "netplay-join":
                path = "/netplay/join";
                break;
            case "netplay-close":
                path = "/netplay/close";
                break;
            default:
                throw new SecurityException("Unknown room method");
        }
        // Every room operation except create needs roomId in lowercase 8-4-4-4-12 hex form, so
        // ticket and close send just productId and roomId.
        if (!"netplay-create".equals(operation)) {
            String room = extras.getString("roomId", "");
            if (!room.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"))
                throw new IllegalArgumentException("Invalid room");
            body.put("roomId", room);
        }
        // Create and join attach a profile under the same 2048-character limit and parsing rule as
        // quickplay.
        if ("netplay-create".equals(operation) || "netplay-join".equals(operation)) {
            String profile = extras.getString("profile", "");
            if (profile.length() > 2048)
                throw new IllegalArgumentException("Profile too large");
            body.put("profile", new JSONObject(profile));
        }
        return calls.call("POST", path, body);
    }
}
