/*
 * Robolectric tests that drive the account screens through the Device helpers, finding views by
 * their label or hint, and then check both the text on screen and the account that MarketServer
 * holds. They cover phone sign-in, where the captcha screen is started for a result and that
 * result is handed back by hand, and TV sign-in, where the leanback feature is set and no captcha
 * is asked for. They also cover profile editing, detaching a device from a purchase, checking an
 * order created through the licence provider, logging out, and QR sign-in in both directions.
 * Captcha answers and mailed codes are read from the server's log with server.last.
 */
package ru.zalrimex.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.MarketServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The Robolectric application context, used for the package manager, the content resolver and
     * CommunityEvents.owner.
     */
    private final Context context = Device.context();
    private MarketServer server;

    /**
     * Runs before each test, so the keystore, the manifest's providers and the server are in place
     * before any activity is built.
     */
    @Before public void standIns() { server = Device.server(); }

    /**
     * Tests call this before building an activity, so anything the activity checks while starting
     * up already sees a leanback device.
     */
    private void tv() { shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true); }

    /** The code page: the notice names the address, then the code from the letter signs in. */
    private void enterCode(AccountActivity activity, String email) {
        // The notice about where to look for the letter opens first, and its "Понятно" button is
        // pressed before the code is typed.
        Device.waitFor(() -> Device.text(activity, "Где искать письмо") != null);
        assertNotNull(Device.text(activity, "Код отправлен на " + email));
        assertNotNull(Device.text(activity, "«Спам»"));
        Device.click(activity, "Понятно");
        // The code is the text after the prefix "code <email>: " in the newest matching line of
        // the server's log.
        Device.type(activity, "Шесть цифр", server.last("code " + email + ": "));
        Device.click(activity, "Войти");
        // The purchases heading only appears once verification has succeeded; the address shown
        // under it confirms which account signed in.
        Device.waitFor(() -> Device.text(activity, "Купленные приложения") != null);
        assertNotNull(Device.text(activity, email));
    }

    @Test public void phoneSignsInWithTheCaptchaAndTheCodeFromTheLetter() {
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        Device.type(activity, "Электронная почта", "phone@example.com");
        Device.click(activity, "Получить код");
        // Robolectric records a started activity instead of launching it, so the captcha screen is
        // built by hand from the recorded intent.
        Intent captchaIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        CaptchaActivity captcha = Robolectric.buildActivity(CaptchaActivity.class, captchaIntent).setup().get();
        Device.waitFor(() -> Device.text(captcha, "Картинка действует 3 минуты") != null);
        // A wrong answer is sent first, so the test sees the error and then a fresh picture before
        // it sends the real answer.
        Device.type(captcha, "Символы с картинки", "WRONG1");
        Device.click(captcha, "Отправить код на почту");
        Device.waitFor(() -> Device.text(captcha, "Неверные символы") != null);
        Device.click(captcha, "Отправить код на почту");
        // A second press after the error brings the picture text back; the answer is read only
        // after this wait, so it belongs to the new picture.
        Device.waitFor(() -> Device.text(captcha, "Картинка действует 3 минуты") != null);
        // With the prefix "captcha " alone, the log line still holds the id before ": ", so
        // element 1 of the split is the answer itself.
        Device.type(captcha, "Символы с картинки", server.last("captcha ").split(": ")[1].toLowerCase());
        Device.click(captcha, "Отправить код на почту");
        // The captcha screen finishes once the server accepts the answer; its result intent is
        // then read from the shadow.
        Device.waitFor(captcha::isFinishing);
        // Robolectric does not deliver results by itself, so the captcha result is passed to
        // AccountActivity's result handling with the intent that started it.
        shadowOf(activity).receiveResult(captchaIntent, Activity.RESULT_OK, shadowOf(captcha).getResultIntent());
        enterCode(activity, "phone@example.com");
    }

    @Test public void tvSignsInWithoutACaptcha() {
        // With the leanback feature set, pressing "Получить код" leads straight to the code page,
        // with no captcha activity in between.
        tv();
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        Device.type(activity, "Электронная почта", "tv@example.com");
        Device.click(activity, "Получить код");
        enterCode(activity, "tv@example.com");
    }

    @Test public void profileSavesNicknameAndAvatar() throws Exception {
        // signIn leaves a session on this device, so the account screen opens already signed in.
        Device.signIn("profile@example.com");
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        Device.click(activity, "Изменить никнейм и аватар");
        Device.type(activity, "Никнейм · 2–24 символа", "Лис");
        // Every view with this content description gets a click; the walk covers the whole window,
        // nested groups included.
        for (View view : Device.all(activity.getWindow().getDecorView()))
            if ("Игровой аватар 5".equals(view.getContentDescription())) view.performClick();
        Device.click(activity, "Сохранить профиль");
        Device.waitFor(() -> Device.text(activity, "Купленные приложения") != null);
        assertNotNull(Device.text(activity, "Лис"));
        assertEquals("Лис", server.account("profile@example.com").nickname);
        // The fifth avatar in the row is stored as "preset:4", so the stored index counts from
        // zero while the label counts from one.
        assertEquals("preset:4", server.account("profile@example.com").avatar);
    }

    @Test public void grantedPurchaseShowsItsDeviceWhichCanBeDetached() throws Exception {
        // The device id from this client is put into the purchase's device list below, which is
        // why the screen marks "Телефон" as this device.
        AccountClient client = Device.signIn("buyer@example.com");
        // Billing answers unpaid: the purchase is granted here, by the test, for this device.
        server.account("buyer@example.com").products.put("dendy-sega-yookassa", new JSONObject().put("id", "dendy-sega-yookassa")
                .put("packageName", "com.example.dendysegaemu").put("name", "Sega / Dendy").put("capacity", 2)
                .put("devices", new JSONArray().put(new JSONObject().put("id", client.deviceId()).put("name", "Телефон").put("active", 1))));
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        Device.waitFor(() -> Device.text(activity, "Телефон · это устройство") != null);
        // The first click opens the confirmation for "Телефон", and the second one presses its
        // "Отвязать" button. Device.click prefers a button whose label equals the text, so the
        // dialog's button wins over the row's longer label.
        Device.click(activity, "Отвязать «Телефон»");
        Device.click(activity, "Отвязать");
        Device.waitFor(() -> Device.text(activity, "Отвязано") != null);
        assertNotNull(Device.text(activity, "Это устройство ещё не привязано к приложению"));
        // Detaching leaves the device in the list and sets its active flag to 0 on the server.
        assertEquals(0, server.account("buyer@example.com").products.get("dendy-sega-yookassa").getJSONArray("devices").getJSONObject(0).getInt("active"));
        // Licences always refuse, so activation shows the refusal.
        Device.click(activity, "Активировать на этом устройстве");
        Device.waitFor(() -> Device.text(activity, "Лицензия не выдана") != null);
    }

    @Test public void addingDevicesAsksForTheGameAndTheGamesOrderIsCheckedFromTheAccount() throws Exception {
        Device.signIn("payer@example.com");
        // The purchase has a capacity of 2 and no device list, so this device is not attached to
        // it.
        server.account("payer@example.com").products.put("super-nintendo-yookassa", new JSONObject().put("id", "super-nintendo-yookassa")
                .put("packageName", "com.nintendoitpti").put("name", "Super Nintendo / NES").put("capacity", 2));
        // The controller is kept so the activity can be paused and resumed later in the test.
        ActivityController<AccountActivity> controller = Robolectric.buildActivity(AccountActivity.class).setup();
        AccountActivity activity = controller.get();
        Device.waitFor(() -> Device.text(activity, "Купленные приложения") != null);
        // The game is not installed.
        Device.click(activity, "Добавить 2 устройства за 99 ₽");
        // The game's package is not installed here, so adding devices stops at this notice.
        assertNotNull(Device.text(activity, "Сначала установите приложение"));
        Device.click(activity, "Понятно");
        // Another game creates its payment through the broker; the account screen comes back to the front.
        Device.debugGame("com.example.dendysegaemu", 10_322);
        Bundle order = new Bundle();
        order.putString("orderId", "order-1");
        order.putString("paymentToken", "token-1");
        // "sdk-create" takes the order id and payment token in the extras Bundle and answers with
        // a Bundle holding a "json" key.
        assertTrue(context.getContentResolver().call(Uri.parse("content://ru.zalrimex.market.license"), "sdk-create", null, order).containsKey("json"));
        // The pause and resume run the activity's resume code again, after the order has been
        // created.
        controller.pause().resume();
        // Billing answers unpaid.
        Device.click(activity, "Проверить оплату");
        // The server reports the order as unpaid, so the status line shows "pending".
        Device.waitFor(() -> Device.text(activity, "Статус платежа: pending") != null);
    }

    @Test public void logOutEndsTheSession() throws Exception {
        AccountClient client = Device.signIn("leave@example.com");
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        Device.click(activity, "Выйти из аккаунта");
        // The screen falls back to the signed-out title after logging out.
        Device.waitFor(() -> Device.text(activity, "Аккаунт ZALRIMEX") != null);
        // The client made by signIn sees the logout done by the activity.
        assertFalse(client.loggedIn());
    }

    @Test public void tvShowsItsQrAndSignsInOnceAPhoneApproves() throws Exception {
        tv();
        QrLoginActivity activity = Robolectric.buildActivity(QrLoginActivity.class).setup().get();
        // Waiting for the pair-code label means the QR image has already been set.
        Device.waitFor(() -> Device.text(activity, "Контрольный номер") != null);
        ImageView image = null;
        // The QR view is found by its content description; the last match in the walk wins.
        for (View view : Device.all(activity.getWindow().getDecorView()))
            if ("QR-код входа. Отсканируйте в Маркете на телефоне.".equals(view.getContentDescription())) image = (ImageView) view;
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // The bitmap's ARGB pixels are copied row by row, with the stride equal to the width, for
        // ZXing's luminance source.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // HybridBinarizer turns the luminance into black and white, and QRCodeReader decodes the
        // code to its text, a URI.
        String payload = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        android.net.Uri uri = android.net.Uri.parse(payload);
        Device.Peer phone = new Device.Peer("owner@example.com");
        // The URI's "r" and "t" query parameters carry the request id and the QR token that the
        // phone sends back.
        JSONObject request = new JSONObject().put("requestId", uri.getQueryParameter("r")).put("qrToken", uri.getQueryParameter("t"));
        // The pair code that the server gives the phone must be the end of the number shown on the
        // TV, so both devices show the same code.
        assertTrue(Device.text(activity, "Контрольный номер").getText().toString().endsWith(phone.call("POST", "/auth/qr/preview", request).getString("pairCode")));
        phone.call("POST", "/auth/qr/approve", request);
        // Approval from the phone makes the TV screen finish.
        Device.waitFor(activity::isFinishing);
        // The account that approved is now recorded as this device's owner.
        assertEquals(phone.accountId, CommunityEvents.owner(context));
    }

    @Test public void phoneScansATvQrAndApprovesIt() throws Exception {
        // Here this device is the phone: it is signed in and scans a code for another device.
        Device.signIn("scanner@example.com");
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        Device.click(activity, "Сканировать QR для входа на TV");
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Scanning starts QrCaptureActivity for a result; its answer is faked below.
        assertEquals(QrCaptureActivity.class.getName(), scan.getComponent().getClassName());
        // The TV is another device: it asks for a QR through the same API.
        Device.Peer tv = new Device.Peer("unused-tv@example.com");
        // The peer signed in while being constructed; clearing the token makes its next calls go
        // without an Authorization header, like a TV that is not signed in.
        tv.token = null;
        JSONObject start = tv.call("POST", "/auth/qr/start", new JSONObject().put("deviceId", "tv-device").put("deviceName", "Гостиная ТВ")
                .put("publicKey", java.util.Base64.getEncoder().encodeToString(tv.key.getPublic().getEncoded())));
        // The QR text is built in the same form the TV screen encodes, with "r" and "t"
        // parameters.
        String qr = "itptimarket://login?v=1&r=" + start.getString("requestId") + "&t=" + start.getString("qrToken");
        // The result uses the SCAN_RESULT and SCAN_RESULT_FORMAT extras that the account screen
        // reads from the scanner.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", qr).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        // The approval screen is started as a plain activity, not for a result, so it is taken
        // from the next started activity.
        Intent approve = shadowOf(activity).getNextStartedActivity();
        QrApprovalActivity approval = Robolectric.buildActivity(QrApprovalActivity.class, approve).setup().get();
        Device.waitFor(() -> Device.text(approval, "Устройство: Гостиная ТВ") != null);
        // The pair code from the TV's start call must be shown on the phone, so the two screens
        // can be compared.
        assertNotNull(Device.text(approval, start.getString("pairCode")));
        Device.click(approval, "Разрешить вход на TV");
        Device.waitFor(() -> Device.text(approval, "Вход подтверждён") != null);
        // The TV polls with the poll token from its start call, without an access token.
        JSONObject poll = tv.call("POST", "/auth/qr/poll", new JSONObject().put("requestId", start.getString("requestId")).put("pollToken", start.getString("pollToken")));
        assertEquals("approved", poll.getString("status"));
        // The session handed to the TV belongs to the phone's account.
        assertEquals(server.account("scanner@example.com").id, poll.getJSONObject("session").getString("accountId"));
    }
}
