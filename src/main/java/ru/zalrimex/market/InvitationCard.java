/*
 * Builds and shows a modal invitation card from a JSON invite: a hero image from the app assets,
 * the inviter's avatar, nickname and online state, the game title, a hint and two buttons. All
 * views are created in code inside a vertical panel wrapped in a ScrollView. The join button
 * dismisses the dialog and then runs the caller's callback, while the later button only dismisses
 * it. The dialog is returned already shown, so the caller can dismiss it itself.
 */
package ru.zalrimex.market;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;

import org.json.JSONObject;

final class InvitationCard {
    /**
     * The invite must not be null, since its fields are read directly, but any field in it may be
     * missing.
     */
    static Dialog show(Activity activity, JSONObject invite, String primaryText, Runnable open) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackground(GameSkin.panel(activity));
        int p = GameSkin.dp(activity, 22); box.setPadding(p, p, p, p);
        ImageView hero = new ImageView(activity); hero.setScaleType(ImageView.ScaleType.CENTER_CROP); hero.setContentDescription("Сетевая игра");
        // If the asset is missing or cannot be decoded, the error is swallowed and the hero view
        // stays blank while still taking its 112 dp height.
        try (InputStream s = activity.getAssets().open("netplay-hero-v2.webp")) { hero.setImageBitmap(BitmapFactory.decodeStream(s)); } catch (Exception ignored) {}
        box.addView(hero, new LinearLayout.LayoutParams(-1, GameSkin.dp(activity, 112)));
        box.addView(label(activity, "ПРИГЛАШЕНИЕ В КОМНАТУ", 14, 0xFF83CBD1));
        // A missing or non-object "peer" becomes an empty object, so the reads below fall back to
        // the "preset:0" avatar and to not online.
        JSONObject peer = invite.optJSONObject("peer"); if (peer == null) peer = new JSONObject();
        LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(0, p / 2, 0, p / 2);
        ImageView av = new ImageView(activity); Retro.avatar(activity, av, peer.optString("avatar", "preset:0"));
        row.addView(av, new LinearLayout.LayoutParams(GameSkin.dp(activity, 64), GameSkin.dp(activity, 64)));
        LinearLayout col = new LinearLayout(activity); col.setOrientation(LinearLayout.VERTICAL); col.setPadding(p / 2, 0, 0, 0);
        col.addView(label(activity, invite.optString("inviterNickname", "Друг"), 23, 0xFFFFD58B));
        // Without an "online" key the generic invitation line is shown, and the colour below then
        // falls to grey because optBoolean returns false for a missing key.
        String state = peer.has("online") ? (peer.optBoolean("online") ? "● В сети" : "● Не в сети") : "Приглашает вас в игру";
        col.addView(label(activity, state, 15, peer.optBoolean("online") ? 0xFF80E5B2 : 0xFFC5D5E0));
        row.addView(col, new LinearLayout.LayoutParams(0, -2, 1));
        box.addView(row);
        // optString with no default gives "" for a missing title, which selects the fallback text.
        String game = invite.optString("gameTitle"); box.addView(label(activity, game.isEmpty() ? "Приглашение в Sega / Dendy" : game, 22, 0xFFF5F3DF));
        TextView hint = label(activity, "Присоединяйтесь к другу — комната откроется в эмуляторе.", 16, 0xFFC5D5E0); hint.setPadding(0, GameSkin.dp(activity, 8), 0, GameSkin.dp(activity, 12)); box.addView(hint);
        Button join = new Button(activity); join.setText(primaryText); GameSkin.style(join, true); join.setTag("invite:open"); box.addView(join, new LinearLayout.LayoutParams(-1, GameSkin.dp(activity, 58)));
        // The dialog is dismissed before the callback runs, so it is already closing when the room
        // is opened.
        join.setOnClickListener(v -> { dialog.dismiss(); open.run(); });
        Button later = new Button(activity); later.setText("Позже"); GameSkin.style(later, false); later.setTag("invite:later"); box.addView(later, new LinearLayout.LayoutParams(-1, GameSkin.dp(activity, 54)));
        later.setOnClickListener(v -> dialog.dismiss());
        ScrollView scroll = new ScrollView(activity); scroll.addView(box); dialog.setContentView(scroll); dialog.show();
        // Width is the smaller of 540 dp and 94% of the screen, e.g. a 1080 px screen at density 3
        // gives min(1620, 1015) = 1015 px, and height wraps the content. The transparent window
        // background lets the panel drawable's own shape show.
        if (dialog.getWindow() != null) { dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); dialog.getWindow().setLayout(Math.min(GameSkin.dp(activity, 540), (int)(activity.getResources().getDisplayMetrics().widthPixels * 0.94f)), -2); }
        // Keyboard or D-pad focus starts on the join button.
        join.requestFocus();
        return dialog;
    }

    /**
     * Text size is given in sp, and the colour is an ARGB int.
     */
    private static TextView label(Activity a, String t, int sp, int c) { TextView w = new TextView(a); w.setText(t); w.setTextSize(sp); w.setTextColor(c); return w; }
}
