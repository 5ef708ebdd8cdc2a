/*
 * Shows a friend invite opened from a link. The token is read from the launching intent, and a
 * preview of the inviter is fetched on a background thread. The user can then send a friend
 * request, or is sent to sign in first. Network work runs on the single-thread executor, and each
 * result is posted back to the main thread, where busy and preview are read and written. A request
 * is tied to the account that was active when the button was pressed.
 */
package ru.zalrimex.market;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class FriendInviteActivity extends ControllerActivity {
    /**
     * Single worker thread, so the preview and request calls never overlap; onDestroy interrupts
     * it with shutdownNow.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Posts network results back to the UI thread; onDestroy clears anything still queued.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private AccountClient client;
    private String token;
    /**
     * Server answer for the invite; it stays null until the preview call succeeds, and render and
     * accept do nothing while it is null.
     */
    private JSONObject preview;
    private TextView message, status;
    private Button primary;
    /**
     * True while a network call is in flight; it blocks accept and keeps the main button disabled
     * through render.
     */
    private boolean busy;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        client = new AccountClient(this);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); int p=GameSkin.dp(this,24); root.setPadding(p,p,p,p); root.setBackground(Retro.background(this));
        TextView t=new TextView(this); t.setText("Приглашение в друзья"); t.setTextSize(27); t.setTextColor(0xFFFFD28B); root.addView(t);
        message=new TextView(this); message.setTextSize(20); message.setTextColor(0xFFF3F6EC); message.setPadding(0,p,0,p); root.addView(message);
        status=new TextView(this); status.setTextColor(0xFFBCCDD5); root.addView(status);
        // The button stays disabled with its loading label until a preview arrives, so a rejected
        // link or a failed preview leaves it unusable.
        primary=new Button(this); GameSkin.style(primary, true); primary.setText("Загружаем…"); primary.setEnabled(false);
        primary.setOnClickListener(v -> accept()); root.addView(primary);
        Button friends=new Button(this); GameSkin.style(friends, false); friends.setText("Открыть раздел Друзья");
        friends.setOnClickListener(v -> { startActivity(new Intent(this, FriendsActivity.class)); finish(); }); root.addView(friends);
        Button close=new Button(this); GameSkin.style(close,false); close.setText("Закрыть"); close.setOnClickListener(v -> finish()); root.addView(close);
        ScrollView sv=new ScrollView(this); sv.addView(root); setContentView(sv);
        // If FriendInvites.token rejects the link, load never runs and only the invalid-invite
        // message is shown.
        try { token=FriendInvites.token(getIntent().getData()); load(); }
        catch (Exception e){ message.setText("Приглашение недействительно. Попросите друга прислать ссылку заново."); }
    }

    private void load(){
        busy=true;
        io.execute(() -> { try {
            JSONObject body=new JSONObject().put("inviteToken", token);
            JSONObject result=client.call("POST", "/friends/invite/preview", body, false);
            // The result is dropped when the screen is gone or closing; the nickname falls back to
            // a default when the server omits it.
            main.post(() -> { if(isDestroyed()||isFinishing()) return; busy=false; preview=result; message.setText(result.optString("nickname", "Игрок") + " приглашает вас в друзья в Orbit Маркете."); render(); });
        } catch(Exception e){ main.post(() -> { if(isDestroyed()) return; busy=false; status.setText(e.getMessage()==null?"Не удалось загрузить приглашение":e.getMessage()); }); } });
    }

    private void render(){
        if(preview==null) return;
        // The button is enabled only when no call is running; its label and the hint switch on
        // whether an account is signed in.
        primary.setEnabled(!busy);
        primary.setText(client.loggedIn() ? "Отправить заявку в друзья" : "Войти в аккаунт");
        status.setText(client.loggedIn() ? "Заявка будет отправлена после нажатия кнопки. Друг должен её подтвердить." : "Войдите в свой аккаунт, затем вернитесь к приглашению. Код входа отправлять другу не нужно.");
    }

    private void accept(){
        // Ignores taps during a call and before the preview has loaded.
        if(busy||preview==null) return;
        // Sign-in happens in AccountActivity; on return, onResume calls render, which changes the
        // label to the send action.
        if(!client.loggedIn()){ startActivity(new Intent(this, AccountActivity.class)); return; }
        busy=true; primary.setEnabled(false);
        // The account id is captured before the call, so the request is made for that account and
        // the result can be compared with whichever account is current when it finishes; an absent
        // id reads as an empty string.
        String accountIdAtStart=getSharedPreferences("account",MODE_PRIVATE).getString("accountId","");
        // Read on the main thread before handing off, since preview is only touched there; a
        // missing field gives an empty string.
        String friendCode=preview.optString("friendCode");
        io.execute(() -> { try {
            JSONObject body=new JSONObject().put("friendCode", friendCode);
            client.callForAccount(accountIdAtStart,"POST","/friends/request",body);
            // On success the screen moves to the friends list and closes; on failure the catch
            // below clears busy, re-renders and shows the exception message.
            main.post(() -> { if(isDestroyed()||isFinishing()) return; busy=false;
                // The account was switched while the request was running: stay here and refresh the view.
                if(!accountIdAtStart.equals(getSharedPreferences("account",MODE_PRIVATE).getString("accountId","")))
                { render(); return; } startActivity(new Intent(this, FriendsActivity.class)); finish(); });
        } catch(Exception e){ main.post(() -> { if(isDestroyed()) return; busy=false; render(); status.setText(e.getMessage()==null?"Не удалось отправить заявку":e.getMessage()); }); } });
    }

    /**
     * Re-renders after returning from sign-in; it is skipped during a call, so the status line is
     * not overwritten mid-request.
     */
    @Override public void onResume(){ super.onResume(); if(preview!=null&&!busy) render(); }
    /**
     * shutdownNow interrupts a running call and removing callbacks drops queued UI updates;
     * anything posted later is stopped by the isDestroyed checks.
     */
    @Override public void onDestroy(){ io.shutdownNow(); main.removeCallbacksAndMessages(null); super.onDestroy(); }
}
