/*
 * Robolectric tests that drive several screens as a user would: they click views found by visible
 * text or by tag, send D-pad and gamepad keys and joystick motion, and then check the intents
 * started, toasts, dialogs, focus and whether the activity is finishing. Each test builds its
 * activity through Robolectric's full setup lifecycle after the @Before method has prepared
 * Device.server(). The key helper drains the main looper after each press, so focus moves and
 * finish calls have already happened when the asserts read them.
 */
package ru.zalrimex.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.test.platform.app.InstrumentationRegistry;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The screens that need no new code: netplay, what's new, PC edition, agreement, giveaway, gamepad. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Context context = Device.context();

    /**
     * Runs before every test, so each screen meets a prepared server; the returned server is not
     * kept here.
     */
    @Before public void standIns() { Device.server(); }

    /**
     * Returns the view holding focus anywhere in the window, or null if none has it; callers that
     * read getTag on the result fail with a NullPointerException when nothing is focused.
     */
    private static View focus(android.app.Activity activity) { return activity.getWindow().getDecorView().findFocus(); }

    /**
     * Sends a full press, down then up, so a handler that acts on either edge sees it.
     */
    private static void key(android.app.Activity activity, int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        // Runs everything posted to the main thread, such as focus changes and finish calls,
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void netplayPanelsOpenTheirGamesLobbyAndBellAndMoveByRows() {
        NetplayActivity activity = Robolectric.buildActivity(NetplayActivity.class).setup().get();
        for (String panel : new String[]{"netplay:available-game", "netplay:snes-game", "netplay:n64-game", "netplay:panel:3", "netplay:panel:4"})
            assertNotNull(panel, Device.tagged(activity, panel));
        // The toast text asks the user to install the SNES/NES emulator from the market, so the
        // rooms button leads to MainActivity instead of a room list.
        Device.clickTag(activity, "netplay:snes-rooms");
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Установите Super Nintendo / NES из Маркета", ShadowToast.getTextOfLatestToast());
        Device.clickTag(activity, "netplay:lobby");
        assertEquals(LobbyActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Rows: back, three games, lobby with bell, "how to start", the guide, the steps, two panels, overview.
        Device.tagged(activity, "netplay:back").requestFocus();
        // Counted against the rows above: back is row 0 and the games are rows 1 to 3, so four
        // presses land on the lobby row.
        for (int i = 0; i < 4; i++) key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("netplay:lobby", focus(activity).getTag());
        // Two steps right inside the lobby row reach the bell, tagged netplay:events.
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("netplay:events", focus(activity).getTag());
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("netplay:more", focus(activity).getTag());
        // Up from the next row returns to the bell rather than to the lobby at the start of its
        // row.
        key(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("netplay:events", focus(activity).getTag());
        // Only five rows lie below "how to start", so the 20 presses overrun and focus must stay
        // on the last row, overview, without wrapping.
        for (int i = 0; i < 20; i++) key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("netplay:overview", focus(activity).getTag());
    }

    @Test public void whatsNewShowsOnceAndOnlyContinueClosesIt() {
        GiveawayActivity activity = Robolectric.buildActivity(GiveawayActivity.class).setup().get();
        Dialog dialog = NetplayWelcome.showIfNeeded(activity);
        assertTrue(dialog.isShowing());
        // The back key must not dismiss it: only the continue button may close it.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        // The PC edition link starts its screen while leaving the dialog open over the host
        // activity.
        Device.click(activity, "Подробнее о версии для ПК");
        assertEquals(WindowsEditionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(dialog.isShowing());
        Device.click(activity, "Отлично, продолжить!");
        assertFalse(dialog.isShowing());
        assertNull(NetplayWelcome.showIfNeeded(activity));
    }

    @Test public void pcEditionOpensTheWebsiteOrShowsItsQr() {
        WindowsEditionActivity activity = Robolectric.buildActivity(WindowsEditionActivity.class).setup().get();
        Device.click(activity, "Открыть страницу ПК-версии");
        // Robolectric does not check by default whether any activity resolves an intent, so this
        // first ACTION_VIEW is simply recorded as started.
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(WindowsEditionActivity.WEBSITE, site.getDataString());
        // From now on startActivity throws ActivityNotFoundException when nothing resolves the
        // intent; with no browser registered, the second click takes the fallback path and shows
        // the site's address and QR code in a dialog.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Device.click(activity, "Открыть страницу ПК-версии");
        assertNotNull(Device.text(activity, "Откройте на компьютере: market.example"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Builds a minimal main-frame GET request for shouldOverrideUrlLoading; only the URL varies
     * between calls, and the headers are null.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test public void agreementLoadsOnlyItsOwnPage() {
        LegalActivity activity = Robolectric.buildActivity(LegalActivity.class).setup().get();
        WebView web = null;
        // Scans every view under the decor view and keeps the last WebView found; if none exists,
        // web stays null and the shadowOf calls below fail.
        for (View view : Device.all(activity.getWindow().getDecorView())) if (view instanceof WebView) web = (WebView) view;
        assertEquals(LegalActivity.URL, shadowOf(web).getLastLoadedUrl());
        assertFalse(web.getSettings().getJavaScriptEnabled());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // False lets the WebView load the agreement page itself; true for any other URL means the
        // client blocks that navigation.
        assertFalse(client.shouldOverrideUrlLoading(web, request(LegalActivity.URL)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://games.example/other.html")));
    }

    @Test public void giveawayOpensFromTheAccountMenuWithItsIcon() {
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        Device.click(account, "☰ Разделы Маркета");
        android.widget.Button entry = (android.widget.Button) Device.text(account, "Розыгрыш");
        // Index 0 of getCompoundDrawables is the left drawable, where the menu entry's icon sits.
        assertNotNull(entry.getCompoundDrawables()[0]);
        entry.performClick();
        Intent next = shadowOf(account).getNextStartedActivity();
        assertEquals(GiveawayActivity.class.getName(), next.getComponent().getClassName());
        // Builds the giveaway screen from the exact intent the account screen fired, so any extras
        // it set reach the new activity.
        GiveawayActivity giveaway = Robolectric.buildActivity(GiveawayActivity.class, next).setup().get();
        assertNotNull(Device.text(giveaway, "Сейчас розыгрышей нет"));
        Device.click(giveaway, "‹ Назад");
        assertTrue(giveaway.isFinishing());
    }

    @Test public void gamepadButtonsActAsCenterAndBack() {
        // Out of touch mode, buttons take focus as they do under a gamepad; in touch mode
        // requestFocus can refuse a view that is not focusable in touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        WindowsEditionActivity activity = Robolectric.buildActivity(WindowsEditionActivity.class).setup().get();
        View back = Device.text(activity, "‹ Назад");
        assertTrue(back.requestFocus());
        assertSame(back, focus(activity));
        Device.click(activity, "Открыть страницу ПК-версии");
        // Consumes the intent the click started, so the queue of started activities is empty
        // before the gamepad checks.
        shadowOf(activity).getNextStartedActivity();
        // BUTTON_X maps to neither center nor back, so the activity keeps running.
        key(activity, KeyEvent.KEYCODE_BUTTON_X);
        assertFalse(activity.isFinishing());
        // With Back focused, BUTTON_A acts as center and clicks it, which finishes the activity.
        key(activity, KeyEvent.KEYCODE_BUTTON_A);
        assertTrue(activity.isFinishing());
        GiveawayActivity other = Robolectric.buildActivity(GiveawayActivity.class).setup().get();
        // Focus is put on the content root, not on a button, so BUTTON_B finishes the screen as a
        // back key and not through a click.
        other.findViewById(android.R.id.content).requestFocus();
        key(other, KeyEvent.KEYCODE_BUTTON_B);
        assertTrue(other.isFinishing());
        GiveawayActivity third = Robolectric.buildActivity(GiveawayActivity.class).setup().get();
        assertTrue(Device.text(third, "‹ Назад").requestFocus());
        // SELECT on the focused Back button also finishes the screen.
        key(third, KeyEvent.KEYCODE_BUTTON_SELECT);
        assertTrue(third.isFinishing());
    }

    /**
     * Builds a one-pointer ACTION_MOVE event from a joystick source, which reaches the activity
     * through dispatchGenericMotionEvent; a positive y pushes the stick down.
     */
    private static MotionEvent stick(float x, float y) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_X, x);
        coords.setAxisValue(MotionEvent.AXIS_Y, y);
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, properties, new MotionEvent.PointerCoords[]{coords},
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }

    @Test public void stickMovesFocusWithKeyLikeRepeat() {
        NetplayActivity activity = Robolectric.buildActivity(NetplayActivity.class).setup().get();
        Device.tagged(activity, "netplay:back").requestFocus();
        // A 0.9 push down moves focus one row, from back to the first game's rooms button.
        activity.dispatchGenericMotionEvent(stick(0, 0.9f));
        assertEquals("netplay:rooms", focus(activity).getTag());
        // The stick is still held down and the x of 0.3 does not count as a sideways move, so
        // focus stays put: repeats need time to pass.
        activity.dispatchGenericMotionEvent(stick(0.3f, 0.9f));
        assertEquals("netplay:rooms", focus(activity).getTag());
        // After 400 ms of main-looper time with the stick still held, the next event moves focus
        // one more row, like a held key repeating.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        activity.dispatchGenericMotionEvent(stick(0, 0.9f));
        assertEquals("netplay:snes-rooms", focus(activity).getTag());
        // Centering releases the stick, so the push up right after it moves focus at once, back to
        // the rooms button.
        activity.dispatchGenericMotionEvent(stick(0, 0));
        activity.dispatchGenericMotionEvent(stick(0, -0.9f));
        assertEquals("netplay:rooms", focus(activity).getTag());
    }
}
