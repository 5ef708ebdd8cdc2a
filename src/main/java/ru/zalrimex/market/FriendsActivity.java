/*
 * Builds the account's friends screen: the user's friend code, a form for sending friend requests,
 * and a roster of friends plus incoming and outgoing requests loaded from the account server.
 * build() creates the whole view tree from scratch and records which account it was built for.
 * onResume rebuilds it when that account changed, then starts a poll that reloads every 15 seconds
 * while resumed. Network calls run on one background thread and post their results to the main
 * handler, sharing a busy flag so the screen starts only one request at a time. Every result is
 * checked against the current account, and a mismatch triggers a rebuild instead of a render.
 */
package ru.zalrimex.market;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account-wide friends hub shared by phones and Android TV.
 */
public final class FriendsActivity extends ControllerActivity {
    /**
     * Main-thread handler that runs the poll and receives every result posted from the io thread,
     * so all view and field updates happen on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so requests run one after another in submission order; onDestroy
     * shuts it down.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private AccountClient account;
    private ScrollView scroll;
    private LinearLayout page;
    private LinearLayout roster;
    private TextView code;
    private TextView status;
    private EditText input;
    private Button add;
    private Button refresh;
    /**
     * Last roster JSON received. The copy button reads the friend code from it, and a failed load
     * redraws it with unknown statuses.
     */
    private JSONObject snapshot;
    /**
     * Set on the main thread before work is submitted and cleared in each posted callback; load,
     * mutate and invite all refuse to start while it is true.
     */
    private boolean busy;
    private boolean resumed;
    private boolean tv;
    /**
     * True when the online flags in the roster came from a successful fetch; false makes friend
     * rows show an unknown status instead of online/offline.
     */
    private boolean known = true;
    /**
     * Account id captured by build(); background results are tied to this value and compared
     * against preferences to detect an account switch.
     */
    private String owner = "";
    /**
     * Snapshot text plus the known flag as last drawn; clearing it forces the next showRoster call
     * to redraw.
     */
    private String rendered = "";

    /** Reloads the roster every 15 seconds while the activity is resumed. */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            // Returning without reposting ends the chain once paused; onPause also removes any
            // queued run.
            if (!resumed) return;
            load(false);
            main.postDelayed(this, 15_000L);
        }
    };

    /**
     * Uses the bundled friends-icon.png art at 128 when it loads and otherwise falls back to
     * Retro.icon(context, 2); static so other screens can build menu entries without this
     * activity.
     */
    static Drawable menuIcon(Context context) {
        Bitmap bitmap = NetplayActivity.art(context, "friends-icon.png", 128);
        return bitmap == null ? Retro.icon(context, 2) : new BitmapDrawable(context.getResources(), bitmap);
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        account = new AccountClient(this);
        tv = DeviceProfile.isTv(this);
        build();
    }

    /**
     * Clears snapshot, rendered and roster first so data from a previous account is never shown.
     * When logged out, roster stays null, which turns load into a no-op and tells onResume to
     * rebuild after sign-in.
     */
    private void build() {
        owner = getSharedPreferences("account", MODE_PRIVATE).getString("accountId", "");
        snapshot = null;
        rendered = "";
        roster = null;
        page = column();
        page.setPadding(dp(tv ? 32 : 16), dp(16), dp(tv ? 32 : 16), dp(20));
        page.setBackground(Retro.background(this));
        // On phones the padding is replaced to clear the system bars; on TV the padding set above
        // is kept.
        page.setOnApplyWindowInsetsListener((view, insets) -> {
            if (!tv) {
                view.setPadding(dp(16), dp(12) + insets.getSystemWindowInsetTop(), dp(16),
                        dp(16) + insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
        scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.addView(page);
        setContentView(scroll);

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        Button back = button("‹ Назад", this::finish);
        header.addView(back, new LinearLayout.LayoutParams(dp(120), dp(52)));
        TextView title = label("Друзья", tv ? 30 : 25, 0xffeac17a);
        title.setTypeface(null, Typeface.BOLD);
        title.setPadding(dp(14), 0, 0, 0);
        header.addView(title);
        page.addView(header);

        status = label("", 16, 0xffbccdd5);
        page.addView(status);

        // The logged-out branch returns before code, input, add, refresh and roster exist; the
        // methods that use them are reachable only from views built after this point or are
        // guarded by roster being null.
        if (!account.loggedIn()) {
            status.setText("Войдите в аккаунт ZALRIMEX, чтобы добавлять друзей и видеть их статус.");
            page.addView(button("Войти в аккаунт", () -> startActivity(new Intent(this, AccountActivity.class))));
            back.requestFocus();
            return;
        }

        // On TV the two panels sit side by side in a row that equalises their heights; on phones
        // they stack vertically.
        LinearLayout forms = tv ? new EqualHeightForms(this) : new LinearLayout(this);
        forms.setOrientation(tv ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        forms.setBaselineAligned(false);
        page.addView(forms);

        LinearLayout codePanel = panel();
        codePanel.addView(label("Ваш код друга", tv ? 21 : 19, 0xffeac17a));
        code = label("Загружаем…", tv ? 25 : 21, 0xfff3f6ec);
        code.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        codePanel.addView(code);
        codePanel.addView(label("Поделитесь кодом с другом. Почта и данные покупок "
                + "другим игрокам не показываются.", tv ? 17 : 15, 0xffbccdd5));
        codePanel.addView(button("Пригласить по ссылке", this::invite));
        // A weight-1 spacer pushes the remaining button to the bottom of the stretched TV panel,
        // so the buttons of both panels line up.
        if (tv) codePanel.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1f));
        codePanel.addView(button("Скопировать код", () -> {
            // The friend code comes from the roster response, so copying does nothing until the
            // first load succeeds.
            if (snapshot == null) return;
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("Код друга ZALRIMEX", snapshot.optString("friendCode")));
            status.setText("Код скопирован");
        }));
        forms.addView(codePanel, toolLayout(false));

        LinearLayout addPanel = panel();
        addPanel.addView(label("Добавить друга", tv ? 22 : 20, 0xffeac17a));
        input = new EditText(this);
        input.setHint("ZALRIMEX-XXXX-XXXX-XXXX");
        input.setSingleLine(true);
        input.setTextColor(0xfff3f6ec);
        input.setHintTextColor(0xffbccdd5);
        input.setTextSize(18f);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        input.setBackground(GameSkin.menu(this, false));
        input.setPadding(dp(16), 0, dp(16), 0);
        addPanel.addView(input, new LinearLayout.LayoutParams(-1, dp(56)));
        if (tv) addPanel.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1f));
        add = button("Отправить заявку", () -> {
            // Trimmed input that is empty shows a field error; anything else is sent as the friend
            // code without local format checks.
            String value = input.getText().toString().trim();
            if (value.isEmpty()) {
                input.setError("Введите код друга");
                return;
            }
            try { mutate("/friends/request", new JSONObject().put("friendCode", value)); }
            catch (JSONException ignored) {}
        });
        addPanel.addView(add);
        forms.addView(addPanel, toolLayout(true));

        refresh = button("Обновить список", () -> load(true));
        page.addView(refresh, margin());
        roster = column();
        page.addView(roster);
        back.requestFocus();
    }

    @Override public void onResume() {
        super.onResume();
        resumed = true;
        String id = getSharedPreferences("account", MODE_PRIVATE).getString("accountId", "");
        // Rebuilds when the stored account id differs from the one the screen was built for, or
        // when it was built logged-out and the user has since signed in, for example after
        // returning from the account screen.
        if (!owner.equals(id) || (roster == null && account.loggedIn())) build();
        // Removing before posting keeps a single poll chain even if onResume runs twice without a
        // pause between.
        main.removeCallbacks(poll);
        main.post(poll);
    }

    @Override public void onPause() {
        resumed = false;
        main.removeCallbacks(poll);
        super.onPause();
    }

    @Override public void onDestroy() {
        // Drops the queued poll and any results already posted; shutdownNow also interrupts a
        // request in progress.
        main.removeCallbacksAndMessages(null);
        io.shutdownNow();
        super.onDestroy();
    }

    /**
     * True only while the activity is alive, still logged in and the stored account id equals
     * accountId, so results fetched for another account are discarded.
     */
    private boolean same(String accountId) {
        return !isDestroyed() && account.loggedIn()
                && accountId.equals(getSharedPreferences("account", MODE_PRIVATE)
                        .getString("accountId", ""));
    }

    /**
     * A refresh-button call shows the loading text every time; a background poll shows it only
     * before the first snapshot, so periodic reloads do not flicker the status line.
     */
    private void load(boolean foreground) {
        if (!account.loggedIn() || roster == null || busy) return;
        busy = true;
        if (foreground || snapshot == null) status.setText("Загружаем друзей…");
        // Captured before the thread hop so the request and its result check both use the account
        // that was active when loading started.
        String who = owner;
        io.execute(() -> {
            try {
                JSONObject result = account.callForAccount(who, "GET", "/friends", null);
                main.post(() -> {
                    busy = false;
                    if (!same(who)) { if (!isDestroyed()) build(); return; }
                    known = true;
                    showRoster(result);
                    status.setText("Статус обновляется автоматически · онлайн в Маркете или игровом приложении");
                });
            } catch (Exception error) {
                main.post(() -> {
                    busy = false;
                    if (isDestroyed()) return;
                    if (!same(who)) { build(); return; }
                    // Example: a snapshot exists and a poll fails, so known becomes false and
                    // rendered is cleared. The cached roster then redraws with every friend marked
                    // unknown. The next successful poll appends true instead of false to the
                    // render key, so it redraws again.
                    known = false;
                    rendered = "";
                    if (snapshot != null) showRoster(snapshot);
                    status.setText(error.getMessage() == null
                            ? "Нет связи. Статусы друзей пока неизвестны." : error.getMessage());
                });
            }
        });
    }

    /**
     * Posts the change and then fetches /friends on the same worker run, so the redrawn roster
     * already reflects it. Add and refresh stay disabled until the result arrives; on an account
     * switch build() replaces those buttons instead of re-enabling them.
     */
    private void mutate(String endpoint, JSONObject body) {
        // Requests made while another call is in flight are dropped with a toast rather than
        // queued.
        if (busy) { Toast.makeText(this, "Список ещё обновляется. Повторите через секунду.", Toast.LENGTH_SHORT).show(); return; }
        busy = true;
        add.setEnabled(false);
        refresh.setEnabled(false);
        status.setText("Сохраняем…");
        String who = owner;
        io.execute(() -> {
            try {
                account.callForAccount(who, "POST", endpoint, body);
                JSONObject result = account.callForAccount(who, "GET", "/friends", null);
                main.post(() -> {
                    busy = false;
                    if (!same(who)) { if (!isDestroyed()) build(); return; }
                    add.setEnabled(true);
                    refresh.setEnabled(true);
                    known = true;
                    showRoster(result);
                    status.setText(endpoint.endsWith("request")
                            ? "Заявка обработана. Проверьте входящие и исходящие заявки."
                            : "Список друзей обновлён");
                });
            } catch (Exception error) {
                main.post(() -> {
                    busy = false;
                    if (isDestroyed()) return;
                    if (!same(who)) { build(); return; }
                    add.setEnabled(true);
                    refresh.setEnabled(true);
                    status.setText(error.getMessage() == null
                            ? "Не удалось сохранить. Повторите позже." : error.getMessage());
                });
            }
        });
    }

    /**
     * The render key is the JSON text plus the known flag. A poll that returns identical data with
     * known still true produces the same key and returns here, so the views are not rebuilt and
     * focus is not disturbed.
     */
    void showRoster(JSONObject value) {
        snapshot = value;
        String next = value.toString() + known;
        if (next.equals(rendered)) return;
        rendered = next;
        code.setText(value.optString("friendCode"));
        // Focus is remembered by view tag, because the old views are about to be discarded.
        View keepFocus = getWindow().getDecorView().findFocus();
        Object keepTag = keepFocus == null ? null : keepFocus.getTag();
        int keepY = scroll.getScrollY();
        roster.removeAllViews();
        group("Друзья", value.optJSONArray("friends"), "friends");
        group("Входящие заявки", value.optJSONArray("incoming"), "incoming");
        group("Отправленные заявки", value.optJSONArray("outgoing"), "outgoing");
        // Posted so focus and scroll are restored after the new rows are laid out. A focused
        // tagged button whose row vanished, for example an accepted request, hands focus to
        // refresh; an untagged focused view is left alone.
        roster.post(() -> {
            if (isDestroyed()) return;
            if (keepTag != null) {
                View restored = roster.findViewWithTag(keepTag);
                if (restored != null) restored.requestFocus();
                else refresh.requestFocus();
            }
            scroll.scrollTo(0, keepY);
        });
    }

    /**
     * Unlike mutate, this leaves the buttons enabled and silently drops the result if the account
     * changed meanwhile.
     */
    private void invite() {
        if (busy) {
            status.setText("Подождите, завершаем обновление…");
            return;
        }
        if (!account.loggedIn()) {
            startActivity(new Intent(this, AccountActivity.class));
            return;
        }
        busy = true;
        String who = owner;
        status.setText("Готовим приглашение…");
        io.execute(() -> {
            try {
                JSONObject result = account.callForAccount(who, "POST", "/friends/invite", new JSONObject());
                main.post(() -> {
                    busy = false;
                    if (!same(who)) return;
                    // Errors while displaying the returned invite are caught here and shown as a
                    // status message.
                    try {
                        FriendInvites.show(this, result);
                        status.setText("Ссылку можно отправить другу. На странице будет "
                                + "показан ваш никнейм.");
                    } catch (Exception error) {
                        status.setText("Не удалось подготовить приглашение");
                    }
                });
            } catch (Exception error) {
                main.post(() -> {
                    busy = false;
                    if (same(who)) status.setText(error.getMessage() == null
                            ? "Не удалось создать ссылку. Повторите позже." : error.getMessage());
                });
            }
        });
    }

    /**
     * Writes a section header with the item count, where a missing array counts as zero, followed
     * by either a placeholder or one card per row. Entries that are not JSON objects are skipped,
     * although they still count toward the header number.
     */
    private void group(String title, JSONArray rows, String kind) {
        int count = rows == null ? 0 : rows.length();
        TextView section = label(title + " · " + count, tv ? 25 : 22, 0xffeac17a);
        section.setTypeface(null, Typeface.BOLD);
        section.setPadding(0, dp(20), 0, dp(8));
        roster.addView(section);
        if (count == 0) {
            roster.addView(label(kind.equals("friends") ? "Пока нет друзей. Обменяйтесь кодами и отправьте заявку."
                    : "Заявок нет", 16, 0xffbccdd5));
            return;
        }
        for (int index = 0; index < count; index++) {
            JSONObject row = rows.optJSONObject(index);
            if (row == null) continue;
            String friend = row.optString("accountId");
            LinearLayout card = panel();
            LinearLayout line = new LinearLayout(this);
            line.setGravity(Gravity.CENTER_VERTICAL);
            ImageView avatar = new ImageView(this);
            // Rows without an avatar fall back to the preset:0 value.
            Retro.avatar(this, avatar, row.optString("avatar", "preset:0"));
            avatar.setContentDescription("Аватар: " + row.optString("nickname", "Игрок"));
            line.addView(avatar, new LinearLayout.LayoutParams(dp(64), dp(64)));
            LinearLayout text = column();
            text.setPadding(dp(14), 0, 0, 0);
            TextView name = label(row.optString("nickname", "Игрок"), tv ? 24 : 21, 0xfff3f6ec);
            name.setTypeface(null, Typeface.BOLD);
            text.addView(name);
            if (kind.equals("friends")) {
                // The online/offline colours apply only when known is true; otherwise the grey
                // unknown label is shown.
                boolean online = row.optBoolean("online");
                text.addView(label(known ? (online ? "● Онлайн" : "● Офлайн") : "● Статус неизвестен",
                        tv ? 18 : 16,
                        known ? (online ? 0xff6be6a6 : 0xffed8f91) : 0xffbccdd5));
            } else {
                text.addView(label(kind.equals("incoming") ? "Хочет добавить вас в друзья" : "Ожидаем подтверждения",
                        16, 0xffbccdd5));
            }
            line.addView(text, new LinearLayout.LayoutParams(0, -2, 1f));
            card.addView(line);
            if (kind.equals("incoming")) {
                action(card, "Принять", friend, "accept");
                action(card, "Отклонить", friend, "decline");
            } else if (kind.equals("outgoing")) action(card, "Отменить заявку", friend, "cancel");
            else {
                Button remove = button("Удалить из друзей", () -> new GameDialog.Builder(this)
                        .setTitle("Удалить друга?")
                        .setMessage("Игрок исчезнет из списка друзей у обоих аккаунтов.")
                        .setPositiveButton("Удалить", (unused, which) -> act(friend, "remove"))
                        .setNegativeButton("Отмена", null).show());
                // Uses the same friend:<id>:<command> tag format as action() so showRoster can put
                // focus back on this button after a redraw.
                remove.setTag("friend:" + friend + ":remove");
                card.addView(remove);
            }
            roster.addView(card, margin());
        }
    }

    /**
     * Tags each button with the friend id and command, which keeps it findable by showRoster after
     * the roster is rebuilt.
     */
    private void action(LinearLayout parent, String label, String friend, String command) {
        Button button = button(label, () -> act(friend, command));
        button.setTag("friend:" + friend + ":" + command);
        parent.addView(button);
    }
    /**
     * Every roster command goes through mutate as an accountId plus action body to
     * /friends/action.
     */
    private void act(String friend, String command) {
        try { mutate("/friends/action", new JSONObject().put("accountId", friend).put("action", command)); }
        catch (JSONException ignored) {}
    }

    private LinearLayout column() {
        LinearLayout value = new LinearLayout(this);
        value.setOrientation(LinearLayout.VERTICAL);
        return value;
    }

    private LinearLayout panel() {
        LinearLayout value = column();
        value.setBackground(GameSkin.panel(this));
        value.setPadding(dp(18), dp(14), dp(18), dp(16));
        return value;
    }

    /**
     * On TV each panel takes half the row width through weight 1, and its match-parent height lets
     * EqualHeightForms stretch it; the right panel adds a gap. On phones each panel is full width
     * and wraps its content.
     */
    private LinearLayout.LayoutParams toolLayout(boolean right) {
        LinearLayout.LayoutParams value = new LinearLayout.LayoutParams(tv ? 0 : -1,
                tv ? -1 : -2, tv ? 1f : 0f);
        value.topMargin = dp(12);
        if (tv && right) value.leftMargin = dp(16);
        return value;
    }

    private LinearLayout.LayoutParams margin() {
        LinearLayout.LayoutParams value = new LinearLayout.LayoutParams(-1, -2);
        value.topMargin = dp(12);
        return value;
    }

    /**
     * setTextSize with a plain number is in scaled pixels, so size follows the user's font scale.
     */
    private TextView label(String text, int size, int color) {
        TextView value = new TextView(this);
        value.setText(text);
        value.setTextSize(size);
        value.setTextColor(color);
        value.setPadding(0, dp(4), 0, dp(4));
        return value;
    }

    private Button button(String text, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextSize(tv ? 18 : 16);
        button.setMinHeight(dp(54));
        GameSkin.style(button, false);
        // Wraps the Runnable so each factory caller can pass a method reference or lambda.
        button.setOnClickListener(view -> action.run());
        return button;
    }

    private int dp(int value) { return GameSkin.dp(this, value); }

    /** Row that measures its content unconstrained, then fixes every child to that common height. */
    private static final class EqualHeightForms extends LinearLayout {
        EqualHeightForms(Context context) { super(context); }

        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            // The first pass, with unspecified height, lets each panel report its natural height
            // and leaves the row at the tallest of them.
            super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // The second pass fixes the row to that height, so match-parent children are
            // remeasured to the same value.
            super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(
                    getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
    }
}
