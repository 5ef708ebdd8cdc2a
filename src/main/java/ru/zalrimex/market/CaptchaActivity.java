/*
 * Shows an image challenge before a sign-in code is emailed, and returns the resulting challenge
 * to the caller. The email comes from the intent extra, and the screen closes at once on TV or
 * when the email is missing or malformed. reload fetches a new image and its captchaId from the
 * server. submit sends the typed answer with that id through client.requestCode. On success, the
 * activity finishes with RESULT_OK and extras holding challengeId, resendAfter and the email.
 */
package ru.zalrimex.market;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

public final class CaptchaActivity extends AuthScreen {
    /**
     * captchaId stays empty until an image has decoded, and an empty value makes submit load a new
     * image instead of sending.
     */
    private String email, captchaId = "";
    private ImageView image;
    private EditText answer;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        email = getIntent().getStringExtra("email");
        if (tv || email == null || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            finish(); return;
        }
        base("Проверка перед отправкой кода");
        page.addView(label("Введите 6 символов с картинки. После проверки отправим код на "
                + email + ". Регистр букв не важен.", 16, 0xfff3f6ec));
        image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setContentDescription("Картинка с проверочными символами");
        page.addView(image, new LinearLayout.LayoutParams(-1, dp(130)));
        answer = new EditText(this);
        answer.setSingleLine(true);
        answer.setTextColor(0xfff3f6ec);
        answer.setHintTextColor(0xffbdcdd4);
        answer.setHint("Символы с картинки");
        answer.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // The six-character limit matches the length check in submit, so a full entry always
        // passes that check.
        answer.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        answer.setBackground(GameSkin.menu(this, false));
        answer.setPadding(dp(18), 0, dp(18), 0);
        page.addView(answer, new LinearLayout.LayoutParams(-1, dp(60)));
        button("Отправить код на почту", this::submit);
        button("Другая картинка", this::reload);
        button("Назад", this::finish);
        // The first image is requested as soon as the layout is built.
        reload();
    }

    private void reload() {
        request(() -> client.call("POST", "/auth/captcha",
                client.devicePayload().put("email", email), false), response -> {
            // If the image does not decode, the exception goes to the default failure. The old
            // captchaId and the text already typed are then left as they were.
            byte[] bytes = Base64.decode(response.getString("imageBase64"), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null) throw new Exception("Не удалось прочитать картинку");
            // captchaId is taken only after the bitmap decoded, so the id always matches the image
            // on screen.
            captchaId = response.getString("captchaId");
            image.setImageBitmap(bitmap);
            answer.setText("");
            status.setText("Картинка действует 3 минуты");
        });
    }

    private void submit() {
        String text = answer.getText().toString().trim();
        // The answer is trimmed before counting, so "ab12cd " passes as six characters while
        // "ab12c" is rejected locally without a request.
        if (text.length() != 6) { answer.setError("Введите 6 символов"); return; }
        if (captchaId.isEmpty()) { reload(); return; }
        request(() -> client.requestCode(email, captchaId, text), response -> {
            // The caller reads challengeId and resendAfter from this result; the email is echoed
            // back so it stays paired with the challenge.
            setResult(RESULT_OK, new Intent()
                    .putExtra("challengeId", response.getString("challengeId"))
                    .putExtra("resendAfter", response.getInt("resendAfter"))
                    .putExtra("email", email));
            finish();
        }, error -> {
            status.setText(error.getMessage());
            // A captcha_required error clears the id, so the next press of submit fetches a fresh
            // image instead of resending a rejected one.
            if (error instanceof AccountClient.ApiError
                    && "captcha_required".equals(((AccountClient.ApiError) error).code)) {
                captchaId = "";
            }
        });
    }
}
