/*
 * Device-side half of QR login: it asks the server for a pairing, draws it as a QR code with a
 * pair code and countdown, and polls until the phone approves or rejects it. Two handler runnables
 * share the pairing fields: ticker redraws the countdown every second, and poller calls poll while
 * a request id exists and the deadline lies ahead. onResume starts or resumes pairing, and onPause
 * stops both runnables. The pairing survives recreation through the saved state. After approval,
 * the session is saved and the activity finishes with RESULT_OK.
 */
package ru.zalrimex.market;

import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import org.json.JSONObject;

/** QR содержит только версию, request id и QR-токен; pollToken остаётся на устройстве. */
public final class QrLoginActivity extends AuthScreen {
    /**
     * Empty strings mean no pairing; an empty requestId stops the poller.
     */
    private String requestId = "", pollToken = "", qrToken = "", pairCode = "";
    /**
     * deadline is an elapsedRealtime value, and 0 means no QR yet. started keeps onResume from
     * requesting a second pairing. finished stops both runnables after login.
     */
    private long deadline; private boolean active, started, finished;
    private ImageView image; private TextView description, countdown;

    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            if (!active || finished) return;
            // Rounds the remaining time up. With 4,001 ms left, (4001+999)/1000 = 5 seconds; with
            // 0 ms left it gives 0, so the expired text appears only once the deadline is reached.
            long seconds = Math.max(0, (deadline - SystemClock.elapsedRealtime() + 999) / 1000);
            // A deadline of 0 means no pairing has been received yet, so the line stays blank.
            countdown.setText(deadline == 0 ? "" : seconds > 0
                    ? "QR действует ещё " + seconds + " сек."
                    : "QR-код истёк. Нажмите «Новый QR-код».");
            handler.postDelayed(this, 1000);
        }
    };
    private final Runnable poller = new Runnable() {
        @Override public void run() {
            if (!active || finished || requestId.isEmpty() || SystemClock.elapsedRealtime() >= deadline) return;
            // While busy is set, the poller checks again after one second instead of starting an
            // overlapping request.
            if (busy) schedulePoll(1000); else poll();
        }
    };

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // An already signed-in account returns RESULT_OK at once, without building the screen.
        if (client.loggedIn()) { setResult(RESULT_OK); finish(); return; }
        base("Войти по QR-коду");
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(tv ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        page.addView(content);
        image = new ImageView(this); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setBackgroundColor(0xFFFFFFFF); image.setPadding(dp(10), dp(10), dp(10), dp(10));
        image.setContentDescription("QR-код входа. Отсканируйте в Маркете на телефоне.");
        content.addView(image, new LinearLayout.LayoutParams(dp(tv ? 260 : 240), dp(tv ? 260 : 240)));
        LinearLayout text = new LinearLayout(this); text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(tv ? dp(24) : 0, 0, 0, 0);
        content.addView(text, new LinearLayout.LayoutParams(tv ? 0 : ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, tv ? 1 : 0));
        text.addView(label("Откройте аккаунт в ZALRIMEX Маркете на телефоне → «Сканировать QR» → подтвердите вход. Повторный код на почту не нужен.",
                        tv ? 20 : 17, 0xFFF3F6EC));
        text.addView(description = label("", 26, 0xFFFFB547));
        text.addView(countdown = label("", 16, 0xFFBDCDD4));
        buttonInto(text, "Новый QR-код", this::startPairing);
        buttonInto(text, "Войти по коду из письма", () -> finish());
        buttonInto(text, "Назад", () -> finish());
        // Restores a pairing only if it has not expired; otherwise started stays false and
        // onResume requests a new one.
        if (state != null) {
            requestId = state.getString("qrId", ""); pollToken = state.getString("qrPoll", "");
            qrToken = state.getString("qrToken", ""); pairCode = state.getString("qrCode", "");
            deadline = state.getLong("qrDeadline");
            if (!requestId.isEmpty() && deadline > SystemClock.elapsedRealtime()) {
                started = true; showQr();
            }
        }
    }

    @Override public void onResume() {
        // Removing the ticker before posting it keeps a single ticker chain even when onResume
        // runs repeatedly.
        super.onResume(); active = true; handler.removeCallbacks(ticker); handler.post(ticker);
        if (!started) startPairing(); else schedulePoll(0);
    }
    @Override public void onPause() { active = false; handler.removeCallbacks(ticker); handler.removeCallbacks(poller); super.onPause(); }

    private void startPairing() {
        if (busy) return;
        // Clears requestId and deadline first, so the poller and countdown stop using the old
        // pairing while the new one loads.
        handler.removeCallbacks(poller); requestId = ""; deadline = 0; started = true; image.setImageDrawable(null);
        description.setText("");
        request(() -> client.call("POST", "/auth/qr/start", client.devicePayload(), false), object -> {
            requestId = object.getString("requestId"); pollToken = object.getString("pollToken");
            qrToken = object.getString("qrToken"); pairCode = object.getString("pairCode");
            deadline = SystemClock.elapsedRealtime() + object.getInt("expiresIn") * 1000L;
            showQr(); schedulePoll(0);
        }, error -> { status.setText(error.getMessage()); started = false; });
    }
    private void showQr() {
        try {
            // Builds the link shape that QrApprovalActivity accepts: scheme, host "login", and
            // only v, r and t. pollToken is kept out of the code.
            String payload = new Uri.Builder().scheme("itptimarket").authority("login")
                    .appendQueryParameter("v", "1").appendQueryParameter("r", requestId)
                    .appendQueryParameter("t", qrToken).build().toString();
            // If encoding fails, the image stays empty and the status asks for a new code.
            image.setImageBitmap(new BarcodeEncoder().encodeBitmap(payload, BarcodeFormat.QR_CODE, 720, 720));
            description.setText("Контрольный номер: " + pairCode);
            status.setText("Ожидаем подтверждения на телефоне");
        } catch (Exception ignored) {
            status.setText("Не удалось создать QR-код. Запросите новый.");
        }
    }

    private JSONObject payload() throws Exception {
        return new JSONObject().put("requestId", requestId).put("pollToken", pollToken);
    }

    /**
     * Removes any queued poller first so only one is pending; nothing is posted after pause or
     * after login.
     */
    private void schedulePoll(long delay) {
        handler.removeCallbacks(poller); if (active && !finished) handler.postDelayed(poller, delay);
    }
    private void poll() {
        request(() -> {
            JSONObject object = client.call("POST", "/auth/qr/poll", payload(), false);
            // The session is saved inside the background request before the ack call, so a failed
            // ack is ignored without losing the login.
            if ("approved".equals(object.optString("status")) && object.has("session")) {
                client.save(object.getJSONObject("session"));
                try { client.call("POST", "/auth/qr/ack", payload(), false); } catch (Exception ignored) {}
            }
            return object;
        }, object -> {
            // Success is judged by loggedIn rather than the status string, so any response after
            // which a session is stored closes the screen.
            if (client.loggedIn()) { finished = true; setResult(RESULT_OK); finish(); return; }
            if ("rejected".equals(object.optString("status"))) {
                // Setting the deadline to now stops the poller and makes the countdown show the
                // expired text.
                deadline = SystemClock.elapsedRealtime();
                status.setText("Вход отклонён на телефоне. Получите новый QR-код.");
                return;
            }
            status.setText("Ожидаем подтверждения на телефоне");
            schedulePoll(5000);
        }, error -> {
            status.setText(error.getMessage());
            // Expired or invalid QR errors end polling the same way a rejection does; any other
            // error, such as a network failure, polls again after five seconds.
            if (error instanceof AccountClient.ApiError && ("qr_expired".equals(((AccountClient.ApiError) error).code) ||
                    "qr_invalid".equals(((AccountClient.ApiError) error).code))) deadline = SystemClock.elapsedRealtime();
            else schedulePoll(5000);
        });
    }
    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // The pollToken is saved too, so a recreated screen keeps polling the same request.
        state.putString("qrId", requestId); state.putString("qrPoll", pollToken);
        state.putString("qrToken", qrToken); state.putString("qrCode", pairCode); state.putLong("qrDeadline", deadline);
    }
}
