/*
 * Builds a scrollable screen with a back button, a heading and one focusable panel of fixed text.
 * On TV it uses wider padding and larger text, and it skips the system bar insets.
 */
package ru.zalrimex.market;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The «Розыгрыш» section of the menu: a title and one panel of text. It calls no server.
 */
public final class GiveawayActivity extends ControllerActivity {
    private boolean tv;

    /** Section icon; falls back to a built-in icon when the artwork cannot be loaded. */
    static Drawable menuIcon(Context context) {
        // The artwork is requested at 128; when it comes back null, Retro.icon with index 3 is
        // used instead.
        Bitmap bitmap = NetplayActivity.art(context, "giveaway-icon.png", 128);
        return bitmap == null ? Retro.icon(context, 3) : new BitmapDrawable(context.getResources(), bitmap);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tv = DeviceProfile.isTv(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(tv ? 32 : 16), dp(16), dp(tv ? 32 : 16), dp(24));
        root.setBackground(Retro.background(this));
        // Off TV, the padding is replaced by the same base plus the top and bottom system bar
        // insets, so the content clears the bars. TV keeps its fixed padding.
        if (!tv) root.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(dp(16), dp(16) + insets.getSystemWindowInsetTop(), dp(16),
                    dp(24) + insets.getSystemWindowInsetBottom()); return insets;
        });
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.addView(root);
        setContentView(scroll);
        Button back = new Button(this); back.setText("‹ Назад"); GameSkin.style(back, true);
        back.setMinHeight(dp(52)); back.setOnClickListener(v -> finish()); root.addView(back);
        root.addView(text("Розыгрыш", tv ? 30 : 25, 0xFFFFD58B));
        LinearLayout panel = new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackground(GameSkin.panel(this)); panel.setPadding(dp(18), dp(16), dp(18), dp(16));
        // The panel is focusable and carries its text as its description, so D-pad and
        // accessibility focus can land on the message.
        panel.setFocusable(true);
        String body = "Сейчас розыгрышей нет. Когда начнётся новый, его условия и итоги появятся в этом разделе.";
        panel.setContentDescription(body);
        panel.addView(text(body, tv ? 18 : 16, 0xFFE5EDF0));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(12); root.addView(panel, params);
        // Focus starts on the back button, which finishes this activity.
        back.requestFocus();
    }

    private TextView text(String value, int size, int color) {
        TextView t = new TextView(this); t.setText(value); t.setTextSize(size); t.setTextColor(color);
        // Adds 3 dp between lines so the panel's longer text wraps legibly.
        t.setPadding(0, dp(5), 0, dp(8)); t.setLineSpacing(dp(3), 1f); return t;
    }
    private int dp(int value) { return GameSkin.dp(this, value); }
}
