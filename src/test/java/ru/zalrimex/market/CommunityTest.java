/*
 * Robolectric tests for the community features: friends, invite links, the lobby board, presence,
 * room invitations, and the licence provider's "status" call. Each test signs this device in and
 * uses Device.Peer objects as other players, who act through the same signed HTTP API while the
 * screens are driven by label or tag. Results are checked on screen and in the accounts held by
 * the MarketServer. The lobby needs the press helper because the board is busy while a request is
 * in flight.
 */
package ru.zalrimex.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import standin.MarketServer;

@RunWith(RobolectricTestRunner.class)
public class CommunityTest {
    /**
     * The Robolectric application, used here for the clipboard, package resolution, the content
     * resolver and CommunityEvents.owner.
     */
    private final Context context = Device.context();
    private MarketServer server;

    @Before public void standIns() { server = Device.server(); }

    /** The board drops an action that comes while its request is in flight, so it waits for a quiet moment. */
    private static void press(LobbyActivity activity, String label) {
        // The label check and the busy check are made together in one wait, so the click follows a
        // moment when both held.
        Device.waitFor(() -> !activity.busy && Device.text(activity, label) != null);
        Device.click(activity, label);
    }

    @Test public void friendsAddAcceptRemoveAndInviteByLink() throws Exception {
        AccountClient client = Device.signIn("friends@example.com");
        // This device's friend code is what the first peer sends its request to.
        String myCode = client.call("GET", "/friends", null, true).getString("friendCode");
        Device.Peer first = new Device.Peer("first@example.com"), second = new Device.Peer("second@example.com");
        first.call("POST", "/friends/request", new JSONObject().put("friendCode", myCode));
        FriendsActivity activity = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        Device.waitFor(() -> Device.text(activity, myCode) != null);
        // Friend rows are found by tags built from the friend's account id and an action, such as
        // "friend:<id>:accept".
        Device.clickTag(activity, "friend:" + first.accountId + ":accept");
        Device.clickTag(activity, "friend:" + first.accountId + ":remove");
        Device.click(activity, "Удалить");
        // The remove tag disappears once the row is gone, and the server's friend list is then
        // empty.
        Device.waitFor(() -> activity.getWindow().getDecorView().findViewWithTag("friend:" + first.accountId + ":remove") == null);
        assertTrue(server.account("friends@example.com").friends.isEmpty());

        // The field is found by its hint, which shows the code's format; the code typed is the
        // second peer's.
        Device.type(activity, "ZALRIMEX-XXXX-XXXX-XXXX", second.call("GET", "/friends", null).getString("friendCode"));
        Device.click(activity, "Отправить заявку");
        // After an outgoing request is sent, the row offers to cancel it, under the tag ending in
        // ":cancel".
        Device.waitFor(() -> activity.getWindow().getDecorView().findViewWithTag("friend:" + second.accountId + ":cancel") != null);
        // The second peer accepts through the API; the screen is not needed for the check that
        // follows.
        second.call("POST", "/friends/action", new JSONObject().put("accountId", server.account("friends@example.com").id).put("action", "accept"));
        assertTrue(server.account("friends@example.com").friends.contains(second.accountId));

        Device.click(activity, "Пригласить по ссылке");
        Device.waitFor(() -> Device.text(activity, "https://orbit-games.example/friend.html#invite=") != null);
        Device.click(activity, "Скопировать ссылку");
        // The copy button puts the link as the clipboard's first item.
        String link = context.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        // The invite link must end with exactly 64 lower-case hex digits after "#invite=".
        assertTrue(link.matches("https://orbit-games.example/friend.html#invite=[0-9a-f]{64}"));
    }

    @Test public void inviteLinkShowsThePreviewAndSendsTheRequest() throws Exception {
        Device.signIn("invited@example.com");
        Device.Peer inviter = new Device.Peer("inviter@example.com");
        String token = inviter.call("POST", "/friends/invite", new JSONObject()).getString("inviteToken");
        // The link uses the app's own scheme with the token in the "invite" query parameter.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("itptimarket://friend?invite=" + token));
        // Resolving the intent through the package manager checks that the manifest routes this
        // link to FriendInviteActivity.
        assertEquals(FriendInviteActivity.class.getName(), context.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        FriendInviteActivity activity = Robolectric.buildActivity(FriendInviteActivity.class, link).setup().get();
        Device.waitFor(() -> Device.text(activity, "Отправить заявку в друзья") != null);
        Device.click(activity, "Отправить заявку в друзья");
        // Sending the request finishes the invite screen.
        Device.waitFor(activity::isFinishing);
        // The request shows up in the inviter's incoming requests, under the invited account's id.
        assertTrue(server.account("inviter@example.com").requests.contains(server.account("invited@example.com").id));
    }

    @Test public void lobbyOfferIsAnsweredAndBecomesAMatch() throws Exception {
        Device.signIn("lobby@example.com");
        Device.Peer partner = new Device.Peer("partner@example.com");
        LobbyActivity activity = Robolectric.buildActivity(LobbyActivity.class).setup().get();
        // The offer is made by choosing the emulator app by its tag, then the game by its title.
        Device.click(activity, "＋ Предложить игру");
        Device.clickTag(activity, "lobby:app:" + NetplayApps.DENDY);
        Device.click(activity, "Битва роботов · Sega");
        Device.waitFor(() -> Device.text(activity, "Отменить предложение") != null);
        // The partner reads the board and takes the first offer, which is the one just made on
        // this device.
        String offer = partner.call("GET", "/community/board", null).getJSONArray("offers").getJSONObject(0).getString("offerId");
        partner.call("POST", "/community/respond", new JSONObject().put("offerId", offer));
        Device.waitFor(() -> Device.text(activity, "Напарник найден · Битва роботов") != null);
        // press is used from here on because the match screen may still be busy with its previous
        // request.
        press(activity, "Добавить напарника в друзья");
        // Adding the partner as a friend sends a request that lands in the partner's incoming
        // list.
        Device.waitFor(() -> server.account("partner@example.com").requests.contains(server.account("lobby@example.com").id));
        // Ending the connection returns to the board, which now lists recent partners.
        press(activity, "Отменить соединение");
        Device.waitFor(() -> Device.text(activity, "Недавние напарники") != null);

        partner.call("POST", "/community/offers", new JSONObject().put("productId", NetplayApps.SNES).put("gameId", "super-1"));
        String theirs = partner.call("GET", "/community/board", null).getJSONArray("offers").getJSONObject(0).getString("offerId");
        // clickTag does not wait for the board to be idle, so the idle check is made here first.
        Device.waitFor(() -> !activity.busy && Device.tagged(activity, "lobby:respond:" + theirs) != null);
        Device.clickTag(activity, "lobby:respond:" + theirs);
        // Answering the partner's offer makes a match for the partner's game.
        Device.waitFor(() -> Device.text(activity, "Напарник найден · Гонки на картах") != null);
    }

    @Test public void presenceReportsActiveWhileAnActivityIsStarted() throws Exception {
        Device.signIn("present@example.com");
        ActivityController<WindowsEditionActivity> controller = Robolectric.buildActivity(WindowsEditionActivity.class).setup();
        // A started activity is enough for the server to see this account as active.
        Device.waitFor(() -> server.account("present@example.com").active);
        controller.pause().stop();
        // Moving the main looper's clock two seconds forward lets work posted with a delay after
        // stop run.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        Device.waitFor(() -> !server.account("present@example.com").active);
    }

    @Test public void roomInvitationCardOpensForAFriendsRoom() throws Exception {
        AccountClient client = Device.signIn("guest@example.com");
        Device.Peer host = new Device.Peer("host@example.com");
        // The host sends a request to this device's friend code, and this device accepts it, so
        // the two are friends before the room is made.
        host.call("POST", "/friends/request", new JSONObject().put("friendCode", client.call("GET", "/friends", null, true).getString("friendCode")));
        client.call("POST", "/friends/action", new JSONObject().put("accountId", host.accountId).put("action", "accept"), true);
        // The room is addressed to this device's owner account, which is the guest signed in
        // above.
        host.call("POST", "/netplay/rooms", new JSONObject().put("productId", NetplayApps.SNES).put("friendAccountId", CommunityEvents.owner(context))
                .put("gameId", "super-2").put("gameTitle", "Братья-пилоты").put("profile", new JSONObject()));
        // The game's package has to be installed for the card to open the game.
        MainActivityTest.install("com.nintendoitpti", "9.9.5", 995, true);
        WindowsEditionActivity activity = Robolectric.buildActivity(WindowsEditionActivity.class).setup().get();
        Device.waitFor(() -> Device.text(activity, "Братья-пилоты") != null);
        Device.click(activity, "Открыть игру");
        // Opening the game starts an activity in the game's package, and the room's game id is
        // passed as the "netplayGameId" extra.
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.nintendoitpti", game.getComponent().getPackageName());
        assertEquals("super-2", game.getStringExtra("netplayGameId"));
    }

    @Test public void gamesStatusCallIsRefusedByTheLicenceServer() throws Exception {
        Device.signIn("licence@example.com");
        // The provider call below comes from uid 10_321, mapped to the debuggable game.
        Device.debugGame("com.example.dendysegaemu", 10_321);
        Bundle answer = context.getContentResolver().call(Uri.parse("content://ru.zalrimex.market.license"), "status", null, null);
        // A refused licence comes back as an "error" value with no "json" key.
        assertEquals("license_refused", answer.getString("error"));
        assertFalse(answer.containsKey("json"));
    }
}
