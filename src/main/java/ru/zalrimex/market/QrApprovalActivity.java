/*
 * Phone-side screen that approves or rejects a login on a TV from a scanned QR link. onCreate
 * refuses on a TV or without a signed-in account, validates the link strictly and extracts the
 * request id and QR token. It then asks the server for a preview, which sets a local deadline and
 * shows the device name and pair code. decide sends approve or reject with the same payload until
 * that deadline passes.
 */
package ru.zalrimex.market;

import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;

/** Подтверждение только с уже активной телефонной сессии. */
public final class QrApprovalActivity extends AuthScreen {
    private String requestId, qrToken; private long deadline;

    /**
     * The preview and both decisions send the same two fields, taken from the validated link.
     */
    private JSONObject payload() throws Exception {
        return new JSONObject().put("requestId", requestId).put("qrToken", qrToken);
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        base("Вход на телевизоре");
        if (tv || !client.loggedIn()) {
            status.setText("Сначала войдите в аккаунт на телефоне");
            button("Закрыть", () -> finish()); return;
        }
        try {
            String raw = getIntent().getStringExtra("qr");
            // Caps the input length before parsing; every failed check below throws and lands in
            // the single "not a login QR" branch.
            if (raw == null || raw.length() > 512) throw new Exception();
            Uri uri = Uri.parse(raw);
            // Accepts only a bare scheme and host, with no port, user info, fragment or path, and
            // exactly the query names v, r and t.
            if (!"itptimarket".equals(uri.getScheme()) || !"login".equals(uri.getHost()) ||
                    uri.getPort() != -1 || uri.getUserInfo() != null || uri.getFragment() != null ||
                    (uri.getPath() != null && !uri.getPath().isEmpty()) ||
                    !uri.getQueryParameterNames().equals(new HashSet<>(Arrays.asList("v", "r", "t")))) throw new Exception();
            // Rejects repeated parameters such as r=a&r=b, which the name-set check alone would
            // let through.
            for (String name : uri.getQueryParameterNames()) if (uri.getQueryParameters(name).size() != 1) throw new Exception();
            requestId = uri.getQueryParameter("r"); qrToken = uri.getQueryParameter("t");
            // Version must be "1", the request id 32 lowercase hex characters, and the token 43
            // characters from the URL-safe Base64 alphabet.
            if (!"1".equals(uri.getQueryParameter("v")) || requestId == null || !requestId.matches("[0-9a-f]{32}") ||
                    qrToken == null || !qrToken.matches("[A-Za-z0-9_-]{43}")) throw new Exception();
        } catch (Exception ignored) {
            status.setText("Это не QR-код входа ZALRIMEX Маркета"); button("Закрыть", () -> finish()); return;
        }
        request(() -> client.call("POST", "/auth/qr/preview", payload(), true), object -> {
            // Based on elapsedRealtime, so wall-clock changes do not move it; an expiresIn of 120
            // puts the deadline 120,000 ms ahead.
            deadline = SystemClock.elapsedRealtime() + object.getInt("expiresIn") * 1000L;
            status.setText("Подтвердите только вход на вашем телевизоре");
            page.addView(label("Устройство: " + object.getString("deviceName"), 22, 0xFFF3F6EC));
            page.addView(label("Сверьте номер на TV: " + object.getString("pairCode"), 25, 0xFFFFB547));
            page.addView(label("Аккаунт: " + getSharedPreferences("account", MODE_PRIVATE).getString("email", "") +
                    "\nВход не занимает платное место игры. Токен телефона телевизору не передаётся.",
                    16, 0xFFBDCDD4));
            // decide(false) approves and decide(true) rejects.
            button("Разрешить вход на TV", () -> decide(false));
            button("Отклонить", () -> decide(true));
        }, error -> { status.setText(error.getMessage()); button("Закрыть", () -> finish()); });
    }

    private void decide(boolean reject) {
        // Expiry is checked locally before any request is sent; the buttons stay on screen, but
        // every later press shows the same message.
        if (SystemClock.elapsedRealtime() >= deadline) {
            status.setText("QR-код истёк. Получите новый на TV."); return;
        }
        request(() -> client.call("POST", reject ? "/auth/qr/reject" : "/auth/qr/approve", payload(), true),
                object -> new GameDialog.Builder(this).setTitle(reject ? "Вход отклонён" : "Вход подтверждён")
                        .setMessage(reject ? "Запрос входа на TV отклонён." : "Телевизор подключится автоматически.")
                        .setPositiveButton("Готово", (dialog, which) -> finish()).show());
    }
}
