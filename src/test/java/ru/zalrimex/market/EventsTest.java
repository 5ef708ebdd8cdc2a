/*
 * Robolectric tests for the community events feature as seen from one signed-in device: the events
 * screen, the unread bell, incoming push messages, the periodic job, the push-registration worker
 * and the in-app banner. Most tests first build real server state through eventsFromAFriend, where
 * a second account acts until this device's owner has three events. They then check the result
 * through screens, through the "community_events", "community_settings" and "market_push"
 * preferences, and through the shadow NotificationManager. The context and the MarketServer come
 * from Device, and the server is fetched again before each test so its token table and accounts
 * can be inspected directly.
 */
package ru.zalrimex.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.Button;

import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestWorkerBuilder;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.MarketServer;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    /**
     * All preference, notification and WorkManager checks go through this one application context,
     * so the screens, services and assertions all read the same stored state.
     */
    private final Context context = Device.context();
    private MarketServer server;

    /**
     * Runs before every test; the push-registration test reads server.pushTokens and
     * server.account(...) to see what the worker did on the server side.
     */
    @Before public void standIns() { server = Device.server(); }

    /** Signs this device in, befriends a second player and lets the player make three events for it. */
    private String eventsFromAFriend(String email) throws Exception {
        // The device signs in first, so CommunityEvents.owner on the next line returns the owner
        // id that the friend's invitation must target.
        AccountClient client = Device.signIn(email);
        String me = CommunityEvents.owner(context);
        Device.Peer friend = new Device.Peer("friend-of-" + email);
        // The friend request uses this account's own friendCode, read from GET /friends, and the
        // accept that follows only works once that request exists.
        friend.call("POST", "/friends/request", new JSONObject().put("friendCode", client.call("GET", "/friends", null, true).getString("friendCode")));
        client.call("POST", "/friends/action", new JSONObject().put("accountId", friend.accountId).put("action", "accept"), true);
        // The room invitation names this device's owner as friendAccountId, which makes it an
        // event here; its gameTitle is the text the events screen shows later.
        friend.call("POST", "/netplay/rooms", new JSONObject().put("productId", NetplayApps.DENDY).put("friendAccountId", me)
                .put("gameId", "dendy-1").put("gameTitle", "Битва роботов").put("profile", new JSONObject()));
        // This device posts an offer, then the friend reads the board and responds to its first
        // offer; after these calls the owner has the three events whose unread count the tests
        // wait for.
        client.call("POST", "/community/offers", new JSONObject().put("productId", NetplayApps.DENDY).put("gameId", "dendy-2"), true);
        JSONArray offers = friend.call("GET", "/community/board", null).getJSONArray("offers");
        friend.call("POST", "/community/respond", new JSONObject().put("offerId", offers.getJSONObject(0).getString("offerId")));
        return me;
    }

    private void notificationsOn() {
        // commit() writes synchronously, so the flag is already stored when the service, job or
        // worker reads it in the next step.
        context.getSharedPreferences("community_settings", Context.MODE_PRIVATE).edit().putBoolean("notifications", true).commit();
    }

    private StatusBarNotification[] posted() {
        // The tests count these active notifications from the shadow NotificationManager to see
        // how many events were actually posted.
        return context.getSystemService(NotificationManager.class).getActiveNotifications();
    }

    @Test public void eventsListTheirActionsAndFocusTheNotifiedOne() throws Exception {
        String me = eventsFromAFriend("events@example.com");
        // Reads the same event list the screen loads; the test addresses events by position: index
        // 2 is the notified one, index 1 opens the lobby and index 0 opens the main screen.
        JSONArray events = new AccountClient(context).call("GET", "/community/events", null, true).getJSONArray("events");
        String matched = events.getJSONObject(2).getString("id");
        // eventOwner and eventId name the event a notification pointed at, and enablePush asks the
        // screen to turn notifications on, which is why the notifications preference is true and a
        // permission request is started below.
        EventsActivity activity = Robolectric.buildActivity(EventsActivity.class, new Intent(context, EventsActivity.class)
                .putExtra("eventOwner", me).putExtra("eventId", matched).putExtra("enablePush", true)).setup().get();
        // The list loads in the background, so the test waits for the matched event's title before
        // it checks the other rows.
        Device.waitFor(() -> Device.text(activity, "Напарник найден!") != null);
        assertNotNull(Device.text(activity, "Вас приглашают поиграть"));
        assertNotNull(Device.text(activity, "Битва роботов"));
        // The row tagged "event:" plus the id from the intent must hold focus, so a D-pad user
        // lands on the notified event.
        assertSame(activity.getWindow().getDecorView().findViewWithTag("event:" + matched), activity.getWindow().getDecorView().findFocus());
        // Opening the screen stores the unread count per owner under "unread:<owner>"; 3 is one
        // for each event the helper created.
        assertEquals(3, context.getSharedPreferences("community_events", Context.MODE_PRIVATE).getInt("unread:" + me, -1));
        assertTrue(context.getSharedPreferences("community_settings", Context.MODE_PRIVATE).getBoolean("notifications", false));
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());

        View page = activity.getWindow().getDecorView();
        page.findViewWithTag("event:" + events.getJSONObject(1).getString("id")).performClick();
        assertEquals(LobbyActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        page.findViewWithTag("event:" + events.getJSONObject(0).getString("id")).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Installing a launchable 9.9.3 copy only at this point lets the matched event's click
        // resolve to that package's launcher, carrying the event's matchId as quickMatchId.
        MainActivityTest.install("com.example.dendysegaemu", "9.9.3", 993, true);
        page.findViewWithTag("event:" + matched).performClick();
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.dendysegaemu", game.getComponent().getPackageName());
        assertEquals(events.getJSONObject(2).getJSONObject("data").getString("matchId"), game.getStringExtra("quickMatchId"));
    }

    @Test public void bellShowsTheUnreadCountAndOpensEvents() throws Exception {
        Device.signIn("bell@example.com");
        String me = CommunityEvents.owner(context);
        NetplayActivity activity = Robolectric.buildActivity(NetplayActivity.class).setup().get();
        // The bell is found by its "netplay:events" tag; with nothing unread it shows the plain
        // label.
        Button bell = activity.getWindow().getDecorView().findViewWithTag("netplay:events");
        assertEquals("🔔 События", bell.getText().toString());
        // Writing the unread count straight into the preferences, with no other call, changes the
        // bell text to the count, so the button follows that stored value live.
        context.getSharedPreferences("community_events", Context.MODE_PRIVATE).edit().putInt("unread:" + me, 2).commit();
        assertEquals("🔔 Новых: 2", bell.getText().toString());
        bell.performClick();
        assertEquals(EventsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void pushOfTheMarketsScopePostsANotification() throws Exception {
        Device.signIn("push@example.com");
        notificationsOn();
        JSONObject event = new JSONObject().put("id", "push-1").put("kind", "response").put("read", false)
                .put("expiresAt", System.currentTimeMillis() / 1000 + 600);
        MarketMessagingService service = Robolectric.buildService(MarketMessagingService.class).create().get();
        // A message whose scope is not the market's is dropped even though owner and event are
        // valid, so nothing is posted.
        service.onMessageReceived(new RemoteMessage.Builder("market@push").addData("scope", "other").addData("owner", CommunityEvents.owner(context))
                .addData("event", event.toString()).build());
        assertEquals(0, posted().length);
        // The same event under the market's own scope posts exactly one notification, titled from
        // its "response" kind; expiresAt is in epoch seconds, ten minutes ahead, so the event
        // still counts as live.
        service.onMessageReceived(new RemoteMessage.Builder("market@push").addData("scope", "zalrimex-market-events-v1")
                .addData("owner", CommunityEvents.owner(context)).addData("event", event.toString()).build());
        assertEquals(1, posted().length);
        assertEquals("Есть отклик на вашу заявку", posted()[0].getNotification().extras.getString("android.title"));
    }

    @Test public void jobStoresTheEventsAndNotifiesTheNewOnes() throws Exception {
        String me = eventsFromAFriend("job@example.com");
        notificationsOn();
        // The job is scheduled and then started by hand with null parameters; true from onStartJob
        // means the work goes on in the background, hence the wait on the stored unread count.
        CommunityJob.schedule(context);
        CommunityJob job = Robolectric.buildService(CommunityJob.class).create().get();
        assertTrue(job.onStartJob(null));
        Device.waitFor(() -> context.getSharedPreferences("community_events", Context.MODE_PRIVATE).getInt("unread:" + me, -1) == 3);
        // One notification per new event: all three events from the helper are unread and new to
        // this device.
        assertEquals(3, posted().length);
    }

    @Test public void registrationIsEnqueuedAndTheWorkerUnregistersWhenNotificationsAreOffAndRetriesWithoutAToken() throws Exception {
        AccountClient client = Device.signIn("worker@example.com");
        String me = CommunityEvents.owner(context);
        MainActivityTest.install("com.google.android.gms", "1", 1, false);
        PushRegistration.schedule(context);
        // schedule enqueues unique work under the name "market-push-registration", and exactly one
        // entry exists for that name.
        List<WorkInfo> work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("market-push-registration").get();
        assertEquals(1, work.size());
        // The token is registered on the server and the owner is marked as registered locally, so
        // the worker has something to undo.
        client.call("POST", "/push/register", new JSONObject().put("token", "device-token"), true);
        context.getSharedPreferences("market_push", Context.MODE_PRIVATE).edit().putString("registered_owner", me).commit();
        PushRegistration.RegisterWorker worker = TestWorkerBuilder.from(context, PushRegistration.RegisterWorker.class, Executors.newSingleThreadExecutor())
                .setInputData(new androidx.work.Data.Builder().putString("owner", me).build()).build();
        // Notifications are off at this point, so the worker unregisters: it succeeds, the server
        // holds no token for the account and the local registered_owner key is removed.
        assertTrue(worker.doWork() instanceof ListenableWorker.Result.Success);
        assertFalse(server.pushTokens.containsKey(server.account("worker@example.com").id));
        assertFalse(context.getSharedPreferences("market_push", Context.MODE_PRIVATE).contains("registered_owner"));
        // With notifications on, the worker (on its own thread) asks Firebase for a token, which it can't get here: it retries.
        notificationsOn();
        assertTrue(worker.startWork().get() instanceof ListenableWorker.Result.Retry);
    }

    @Test public void newEventWhileAScreenIsOpenShowsTheBanner() throws Exception {
        eventsFromAFriend("banner@example.com");
        WindowsEditionActivity activity = Robolectric.buildActivity(WindowsEditionActivity.class).setup().get();
        // The banner is a popup window shown over whatever screen is open once new events arrive,
        // so the test polls for the latest popup.
        Device.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        View banner = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertNotNull(Device.text(banner, "Напарник найден!"));
        // No game is installed in this test, so the banner's play button only shows a toast asking
        // the user to install the chosen app from the store.
        Device.text(banner, "Играть").performClick();
        assertEquals("Установите выбранное приложение из Маркета", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
