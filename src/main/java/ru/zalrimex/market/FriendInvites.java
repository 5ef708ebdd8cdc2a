/*
 * Builds and parses friend invite links and shows the dialog a player uses to hand one out. A
 * token is accepted only as 64 lowercase hex characters. url turns it into a web link with the
 * token in the fragment, while token pulls it out of an app link and reuses url as the format
 * check. show takes the server's join object, turns its token into that web link, and offers it as
 * a QR code, a share chooser, a clipboard copy and selectable text.
 */
package ru.zalrimex.market;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import org.json.JSONObject;

final class FriendInvites {
    private FriendInvites() {}

    /**
     * Null, uppercase letters, or any length other than 64 fail the pattern and throw
     * IllegalArgumentException before a link is built.
     */
    static String url(String token) {
        if (token == null || !token.matches("[0-9a-f]{64}")) throw new IllegalArgumentException("Некорректное приглашение");
        return "https://orbit-games.example/friend.html#invite=" + token;
    }

    static String token(Uri uri) {
        // Only links with this scheme and the friend host are accepted; anything else, including a
        // null Uri, throws.
        if (uri == null || !"itptimarket".equals(uri.getScheme()) || !"friend".equals(uri.getHost())) throw new IllegalArgumentException("Некорректная ссылка приглашения");
        // A link without the invite parameter yields null here, which the check below rejects.
        String token = uri.getQueryParameter("invite");
        // Validates the token format; throws on a malformed invite.
        url(token); return token;
    }

    /**
     * Throws to the caller when inviteToken is missing or malformed or the QR code cannot be
     * encoded; the dialog is shown only after all of these pass.
     */
    static void show(Activity activity, JSONObject join) throws Exception {
        String link = url(join.getString("inviteToken"));
        // The nickname only fills the explanatory text and the share message; a missing one falls
        // back to a default.
        String inviter = join.optString("nickname", "Игрок");
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL);
        int pad = GameSkin.dp(activity, 20); root.setPadding(pad, pad, pad, pad); root.setBackground(GameSkin.panel(activity));
        TextView title = new TextView(activity); title.setText("Пригласить друга"); title.setTextColor(0xFFFFD28B); title.setTextSize(25); root.addView(title);
        TextView text = new TextView(activity); text.setText("На странице приглашения будет показан ваш никнейм: "
                + inviter + ". Друг сможет скачать Orbit Маркет, войти в аккаунт и отправить вам заявку."); text.setTextColor(0xFFEEF2EF); text.setTextSize(17); text.setPadding(0, pad, 0, pad); root.addView(text);
        ImageView qr = new ImageView(activity); qr.setContentDescription("QR-код приглашения друга");
        // The 640x640 bitmap is scaled into the 220dp square below; the white background and 10px
        // padding frame the code against the panel background.
        qr.setImageBitmap(new BarcodeEncoder().encodeBitmap(link, BarcodeFormat.QR_CODE, 640, 640)); qr.setBackgroundColor(0xFFFFFFFF); qr.setPadding(10,10,10,10);
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(GameSkin.dp(activity,220),GameSkin.dp(activity,220)); p.gravity=Gravity.CENTER_HORIZONTAL; root.addView(qr,p);
        TextView url = new TextView(activity); url.setText(link); url.setTextIsSelectable(true); url.setTextSize(12); url.setTextColor(0xFFBCCDD5); root.addView(url);
        // Share opens a chooser for plain-text senders; if none can be started, the exception is
        // caught and a notice points to the copy and QR options.
        Button share = button(activity, "Поделиться приглашением", true, () -> {
            try { Intent i=new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, inviter + " приглашает вас в друзья в Orbit Маркете: " + link);
                activity.startActivity(Intent.createChooser(i,"Пригласить друга")); }
            catch(Exception e){ GameDialog.notice(activity,"На устройстве нет приложения для отправки. Скопируйте ссылку или отсканируйте QR-код."); }
        }); root.addView(share);
        // Copies the same web link to the clipboard and confirms with a short toast.
        root.addView(button(activity, "Скопировать ссылку", false, () -> { ClipboardManager cm=(ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("Приглашение Orbit Маркет", link)); Toast.makeText(activity,"Ссылка скопирована",Toast.LENGTH_SHORT).show(); }));
        root.addView(button(activity, "Закрыть", false, dialog::dismiss));
        ScrollView sv=new ScrollView(activity); sv.addView(root); dialog.setContentView(sv); dialog.show();
        // The size is set after show: width is 560dp capped at 94% of the screen, height is 90%.
        // For example, a 1080px-wide screen at density 3 gives min(1680, 1015) = 1015px.
        Window w=dialog.getWindow(); if(w!=null) w.setLayout(Math.min(GameSkin.dp(activity,560), (int)(activity.getResources().getDisplayMetrics().widthPixels*.94f)), (int)(activity.getResources().getDisplayMetrics().heightPixels*.9f));
        // Initial focus goes to the share button, the primary action.
        share.requestFocus();
    }
    /**
     * Shared factory for the dialog buttons: it applies the game style and a 54dp minimum height,
     * and runs the given action on click.
     */
    private static Button button(Activity a,String s,boolean primary,Runnable r){Button b=new Button(a);b.setText(s);GameSkin.style(b,primary);b.setMinHeight(GameSkin.dp(a,54));b.setOnClickListener(v->r.run());return b;}
}
