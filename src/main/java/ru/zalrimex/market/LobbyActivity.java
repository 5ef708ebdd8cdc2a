/*
 * Builds the lobby screen from a server snapshot: a controls card for proposing a game, a card for
 * a found match, the open offers, and recent partners whose rows disappear when they expire.
 * Offering a game is a chain of steps. chooseGame fetches the catalog on the io executor.
 * showGames lets the user pick an application when there is more than one. showGameList lets them
 * search for a game and pick it, which posts an offer. Server actions go through the inherited
 * request helper with bodies from body. The opened set persists across snapshots, so afterSnapshot
 * opens each new match automatically only once.
 */
package ru.zalrimex.market;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LobbyActivity extends CommunityScreen {
    /**
     * Match ids this instance has already opened automatically. The set is kept across snapshots,
     * so a match that repeats in later snapshots is not opened again.
     */
    private final Set<String> opened = new HashSet<>();

    @Override String endpoint() { return "/community/board"; }
    @Override String title() { return "Гостевая"; }

    @Override
    void afterSnapshot(JSONObject snapshot) {
        JSONObject match = snapshot.optJSONObject("match");
        // Set.add returns false for an id already present, so a match opens automatically at most
        // once per instance, and only while resumed. A match that arrives while paused is not
        // recorded, because the add is skipped, so it can still open on a later snapshot after
        // resuming.
        if (resumed && match != null && opened.add(match.optString("matchId"))) CommunityEvents.openMatch(this, match);
    }

    @Override
    void render(JSONObject snapshot) {
        status.setText("Выберите игру и ждите напарника. В чужом предложении нажмите «Играть» — соединение начнётся автоматически. Дружба не обязательна.");
        // Screens at least 700dp wide place the controls and the activity column side by side;
        // narrower screens stack them.
        boolean wide = getResources().getConfiguration().screenWidthDp >= 700;
        rows.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        rows.setBaselineAligned(false);
        LinearLayout controls = card();
        controls.addView(label("Выберите приложение", 23, 0xFFFFD58B));
        controls.addView(label("Sega / Dendy и Super Nintendo / NES. Для сетевой игры нужны покупка и активация выбранного приложения.", 16, 0xFFC5D5E0));
        Button button = button("＋ Предложить игру", true, this::chooseGame);
        button.setTag("lobby:create");
        controls.addView(button);
        controls.addView(button("События →", false,
                () -> startActivity(new Intent(this, EventsActivity.class))));
        if (wide) {
            // A zero width with weights 1 and 1.65 splits the row so that the activity column gets
            // about 62% of it (1.65 / 2.65).
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            params.topMargin = dp(12);
            params.rightMargin = dp(12);
            rows.addView(controls, params);
        } else rows.addView(controls);
        LinearLayout activity = column();
        if (wide) rows.addView(activity, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.65f));
        else rows.addView(activity);
        JSONObject match = snapshot.optJSONObject("match");
        // A match card offers play, befriending the partner and cancelling; the product falls back
        // to DENDY when the match has no productId.
        if (match != null) {
            JSONObject game = match.optJSONObject("game");
            LinearLayout card = card();
            card.addView(label("Напарник найден · " + (game == null ? "Sega / Dendy" : game.optString("title")), 23, 0xFFFFD58B));
            Button play = button("Играть", true, () -> CommunityEvents.openMatch(this, match));
            play.setTag("lobby:play-match");
            card.addView(play);
            Button friend = button("Добавить напарника в друзья", false, () -> request("/community/friend",
                    body("matchId", match.optString("matchId"), "productId",
                            match.optString("productId", NetplayApps.DENDY))));
            friend.setTag("lobby:friend");
            card.addView(friend);
            card.addView(button("Отменить соединение", false, () -> request("/community/cancel-match",
                    body("matchId", match.optString("matchId"), "productId",
                            match.optString("productId", NetplayApps.DENDY)))));
            activity.addView(card);
        }
        // Only offers in state "open" that carry a game object are shown and counted in active;
        // all others are skipped silently.
        JSONArray offers = snapshot.optJSONArray("offers");
        int active = 0;
        if (offers != null) {
            for (int i = 0; i < offers.length(); i++) {
                JSONObject offer = offers.optJSONObject(i);
                if (offer == null || !"open".equals(offer.optString("state"))) continue;
                JSONObject game = offer.optJSONObject("game");
                if (game == null) continue;
                active++;
                String offerId = offer.optString("offerId");
                boolean own = offer.optBoolean("mine");
                LinearLayout card = card();
                identity(card, offer.optJSONObject("owner"));
                card.addView(label(game.optString("title"), 23, 0xFFF5F3DF));
                card.addView(label(game.optString("productName", NetplayApps.name(
                        game.optString("productId", NetplayApps.DENDY))), 15, 0xFF83CBD1));
                card.addView(label(own ? "Ждём напарника · предложение действует 30 минут" :
                        "Предлагает сыграть вместе", 16, 0xFF83CBD1));
                // On the viewer's own offer the button sends a cancel action to /community/action;
                // on someone else's offer it sends a respond request that carries only the
                // offerId.
                Button offerButton = button(own ? "Отменить предложение" : "Играть", !own,
                        () -> request(own ? "/community/action" : "/community/respond",
                                own ? body("offerId", offerId, "action", "cancel") :
                                        body("offerId", offerId)));
                offerButton.setTag((own ? "lobby:cancel:" : "lobby:respond:") + offerId);
                // While a match exists, responding to other offers is disabled, but the viewer's
                // own offers can still be cancelled.
                offerButton.setEnabled(match == null || own);
                card.addView(offerButton);
                activity.addView(card);
            }
        }
        JSONArray recent = snapshot.optJSONArray("recent");
        if (recent != null && recent.length() > 0) {
            LinearLayout card = card();
            card.addView(label("Недавние напарники", 21, 0xFFFFD58B));
            // serverTime and expiresAt are compared in seconds; without serverTime the device
            // clock, converted to seconds, is used.
            long serverNow = snapshot.optLong("serverTime", System.currentTimeMillis() / 1000L);
            for (int i = 0; i < recent.length(); i++) {
                JSONObject item = recent.optJSONObject(i);
                if (item == null) continue;
                // An entry without expiresAt gets Long.MAX_VALUE, so it is never filtered and gets
                // no removal timer; entries already past expiry are skipped.
                long expires = item.optLong("expiresAt", Long.MAX_VALUE);
                // Example: expiresAt 1000 with serverNow 940 shows the row and schedules its
                // removal 60 s later, that is 60000 ms.
                if (expires <= serverNow) continue;
                LinearLayout row = column();
                identity(row, item.optJSONObject("peer"));
                Button friend = button("Добавить в друзья", false, () -> request("/community/friend",
                        body("matchId", item.optString("matchId"))));
                friend.setTag("lobby:recent:" + item.optString("matchId"));
                row.addView(friend);
                card.addView(row);
                // Drop the entry once it expires; drop the whole card when only its title is left.
                if (expires != Long.MAX_VALUE) main.postDelayed(() -> {
                    card.removeView(row);
                    if (card.getChildCount() == 1) activity.removeView(card);
                }, Math.max(0L, expires - serverNow) * 1000L);
            }
            // Child 0 is the title label, so the card is added only if at least one unexpired row
            // survived.
            if (card.getChildCount() > 1) activity.addView(card);
        }
        // The empty-state hint appears only when there is neither an open offer nor a match;
        // recent partners alone do not suppress it.
        if (active == 0 && match == null) activity.addView(label(
                "Пока нет предложений. Выберите игру и пригласите напарника из гостевой!", 18, 0xFFC5D5E0));
    }

    /**
     * busy blocks repeated taps until the catalog request finishes or fails. id captures the
     * owner, so a result arriving after an account switch is dropped. busy is still cleared.
     */
    private void chooseGame() {
        if (busy) return;
        busy = true;
        String id = owner;
        status.setText("Загружаем список игр…");
        io.execute(() -> {
            try {
                // The catalog is requested for the captured id, not for whoever owns the screen
                // when the response arrives.
                JSONObject catalog = client.callForAccount(id, "GET",
                        "/community/catalog", null);
                // Results are posted to the main thread because the dialogs and the status view
                // must be touched there.
                main.post(() -> { busy = false; if (same(id)) showGames(catalog); });
            } catch (Exception failure) {
                // On failure, the exception message replaces the loading text in the status line.
                main.post(() -> { busy = false; if (same(id)) status.setText(failure.getMessage()); });
            }
        });
    }

    void showGames(JSONObject catalog) {
        JSONArray apps = catalog.optJSONArray("applications");
        // A missing or empty application list opens no dialog.
        if (apps == null || apps.length() == 0) return;
        // With a single application the chooser is skipped and that application's game list opens
        // directly.
        if (apps.length() == 1) { showGameList(apps.optJSONObject(0)); return; }
        Dialog chooser = new Dialog(this);
        chooser.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout box = card();
        box.addView(label("В каком приложении играем?", 23, 0xFFFFD58B));
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.optJSONObject(i);
            if (app == null) continue;
            // Each button dismisses the chooser before opening the chosen application's game list,
            // so only one dialog is on screen.
            Button button = button(app.optString("name"), true, () -> {
                chooser.dismiss(); showGameList(app);
            });
            button.setTag("lobby:app:" + app.optString("id"));
            box.addView(button);
        }
        box.addView(button("Отмена", false, chooser::dismiss));
        chooser.setContentView(box);
        chooser.show();
        if (chooser.getWindow() != null) {
            chooser.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The width is 94% of the screen, capped at 600dp. For example, on a 1080px screen 94%
            // is 1015px, and the dp(600) value wins if it is smaller.
            chooser.getWindow().setLayout(Math.min(dp(600), (int)(getResources()
                    .getDisplayMetrics().widthPixels * .94)), WindowManager.LayoutParams.WRAP_CONTENT);
        }
        // Child 0 is the question label, so focus goes to the first application button, or to
        // Отмена if every entry was null.
        if (box.getChildCount() > 1) box.getChildAt(1).requestFocus();
    }

    void showGameList(JSONObject app) {
        // showGames passes null here when its only entry is not an object; that case reports the
        // list as unavailable, while a missing games array simply opens nothing.
        if (app == null) { status.setText("Список игр временно недоступен"); return; }
        JSONArray games = app.optJSONArray("games");
        if (games == null) return;
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout box = card();
        box.addView(label(app.optString("name", "Sega / Dendy") + " · выберите игру", 22, 0xFFFFD58B));
        box.addView(label("Список игр для двух игроков: совместные, соревновательные и по очереди. Внутри игры выберите режим 2 Players. Можно создать до 5 предложений.", 15, 0xFFC5D5E0));
        EditText search = new EditText(this);
        search.setTag("lobby:game-search");
        search.setSingleLine(true);
        search.setHint("Поиск игры");
        search.setTextColor(0xFFF5F3DF);
        search.setHintTextColor(0xFFC5D5E0);
        search.setBackground(GameSkin.menu(this, false));
        box.addView(search, new LinearLayout.LayoutParams(-1, dp(54)));
        LinearLayout list = column();
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        // A zero height with weight 1 lets the scroll area take whatever room is left between the
        // search field and the Отмена button in the fixed-height dialog.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(-1, 0, 1f);
        box.addView(scroll, scrollParams);
        // Single-element arrays give the lambdas mutable state: shown holds the paging limit, and
        // render holds the runnable so that the "show more" button it creates can run it again.
        final int[] shown = {50};
        final Runnable[] render = new Runnable[1];
        render[0] = () -> {
            list.removeAllViews();
            // Matching is a case-insensitive substring test on the trimmed query. Locale.ROOT
            // keeps the lowercasing the same on every device locale. A blank query lists every
            // game, since every title contains the empty string.
            String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
            int matched = 0;
            for (int i = 0; i < games.length(); i++) {
                JSONObject game = games.optJSONObject(i);
                if (game == null || !game.optString("title").toLowerCase(Locale.ROOT)
                        .contains(query)) continue;
                matched++;
                // Only the first shown[0] matches get a button; the rest are counted for paging.
                if (matched > shown[0]) continue;
                Button row = button(game.optString("title") + " · "
                        + ("NES_DENDY".equals(game.optString("system")) ? "NES"
                        : "SUPER_NINTENDO".equals(game.optString("system")) ? "SNES" : "Sega"), false,
                        () -> {
                            dialog.dismiss();
                            // Picking a game closes the dialog and posts an offer carrying the
                            // application id as productId together with the game id.
                            request("/community/offers", body("productId", app.optString("id"), "gameId", game.optString("id")));
                        });
                row.setTag("lobby:game:" + game.optString("id"));
                list.addView(row);
            }
            // Example: with 120 matches, the first pass shows 50 buttons plus this button. One tap
            // raises the limit to 100, and a second raises it to 150. After that all 120 games are
            // listed and the button is gone.
            if (matched > shown[0]) list.addView(button("Показать ещё игры", false, () -> {
                // Rebuilding the list loses the scroll offset. The offset is therefore saved first
                // and restored in a post, after the new rows have been laid out.
                int y = scroll.getScrollY();
                shown[0] += 50;
                render[0].run();
                scroll.post(() -> scroll.scrollTo(0, y));
            }));
            if (matched == 0) list.addView(label("Ничего не найдено", 17, 0xFFC5D5E0));
        };
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Each text change resets the limit to 50 and rebuilds the list from the first match.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { shown[0] = 50; render[0].run(); }
            @Override public void afterTextChanged(Editable s) {}
        });
        // The first render runs before show, so the list is already filled when the dialog
        // appears.
        render[0].run();
        box.addView(button("Отмена", false, dialog::dismiss));
        dialog.setContentView(box);
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The height is fixed at 86% of the screen so that the weighted scroll area has a
            // definite space to fill.
            dialog.getWindow().setLayout(
                    Math.min(dp(660), (int) (getResources().getDisplayMetrics().widthPixels * .95)),
                    (int) (getResources().getDisplayMetrics().heightPixels * .86));
            // The keyboard stays hidden when the dialog opens, so the game list is visible until
            // the user taps the search field.
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        // Focus goes to the first list entry, which is normally the first game button.
        if (list.getChildCount() > 0) list.getChildAt(0).requestFocus();
    }
}
