/*
 * Base class for screens that repeatedly fetch a JSON snapshot for the signed-in account and
 * rebuild a list of rows from it. onResume starts a loop on the main handler. Each tick calls load
 * and then request, which runs an optional POST and then a GET on a single background thread and
 * posts the result back to the main thread. The busy flag keeps requests from overlapping, owner
 * holds the account the screen shows, and rendered holds the last drawn snapshot so identical
 * polls are skipped. Subclasses supply title, endpoint and render, and may override afterSnapshot
 * and pollInterval.
 */
package ru.zalrimex.market;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

abstract class CommunityScreen extends ControllerActivity {
    /**
     * All view changes and all writes to busy and rendered happen on this main-thread handler;
     * background results are posted through it.
     */
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so network calls run one at a time in the order they were submitted;
     * onDestroy shuts it down.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    ScrollView scroll;
    LinearLayout page, rows;
    TextView status;
    AccountClient client;
    /**
     * rendered holds the normalized text of the last drawn snapshot; the empty string forces the
     * next snapshot to be drawn.
     */
    String owner = "", rendered = "";
    /**
     * busy is true from submitting a request until its result is posted back; resumed gates both
     * polling and drawing.
     */
    boolean busy, resumed;
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        client = new AccountClient(this);
        owner = getSharedPreferences("account", MODE_PRIVATE).getString("accountId", "");
        page = column();
        page.setBackground(Retro.background(this));
        page.setPadding(dp(18), dp(16), dp(18), dp(24));
        // Outside TV mode the padding is rebuilt from the system-bar insets, so the top and bottom
        // padding become 12dp and 20dp plus the bar heights.
        if (!DeviceProfile.isTv(this)) page.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(dp(18), dp(12) + insets.getSystemWindowInsetTop(), dp(18), dp(20) + insets.getSystemWindowInsetBottom());
            return insets;
        });
        scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.addView(page);
        setContentView(scroll);
        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        Button back = button("‹ Назад", false, this::finish);
        head.addView(back, new LinearLayout.LayoutParams(dp(115), dp(52)));
        TextView heading = label(title(), 25, 0xffffd58b);
        heading.setPadding(dp(12), 0, 0, 0);
        head.addView(heading, new LinearLayout.LayoutParams(0, -2, 1));
        page.addView(head);
        status = label("Загружаем…", 15, 0xffc5d5e0);
        status.setPadding(0, dp(10), 0, dp(10));
        page.addView(status);
        rows = column();
        page.addView(rows);
        back.requestFocus();
    }
    @Override public void onResume() {
        super.onResume();
        resumed = true;
        String current = getSharedPreferences("account", MODE_PRIVATE).getString("accountId", "");
        // If the stored account changed while the screen was paused, the old rows are dropped and
        // rendered is cleared, so the new account's first snapshot is drawn instead of being
        // compared with the old account's text.
        if (!owner.equals(current)) {
            owner = current;
            rendered = "";
            rows.removeAllViews();
        }
        // The call is posted, so the first load runs after onResume returns; poll then reschedules
        // itself.
        main.post(poll);
    }
    @Override public void onPause() {
        resumed = false;
        // Stops the loop; a request already in flight still posts back, but its result is dropped
        // because resumed is false.
        main.removeCallbacks(poll);
        super.onPause();
    }
    @Override public void onDestroy() {
        // The null token removes every pending callback, including poll and any result posts still
        // queued.
        main.removeCallbacksAndMessages(null);
        io.shutdownNow();
        super.onDestroy();
    }
    abstract String title();
    abstract String endpoint();
    abstract void render(JSONObject snapshot);
    void afterSnapshot(JSONObject snapshot) {}
    long pollInterval() { return 8_000L; }
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            // Loads, then schedules the next tick only while resumed. With the default interval,
            // polls run about every 8 seconds until onPause.
            if (resumed) { load(); main.postDelayed(this, pollInterval()); }
        }
    };
    /**
     * Used to drop results fetched for an account that is no longer the stored one, or that arrive
     * after logout or destruction.
     */
    boolean same(String expected) {
        return !isDestroyed() && client.loggedIn()
                && expected.equals(getSharedPreferences("account", MODE_PRIVATE)
                    .getString("accountId", ""));
    }
    void load() { request(null, null); }
    /**
     * A null path means a plain refresh. Otherwise body is POSTed to path and the endpoint is then
     * fetched again, so the screen shows the action's effect. Any call made while busy is ignored,
     * so a button press during a poll is lost.
     */
    void request(String path, JSONObject body) {
        if (busy) return;
        // For a guest, the rows are replaced with a sign-in button and no request is made; busy is
        // left unchanged.
        if (!client.loggedIn()) {
            rows.removeAllViews();
            rows.addView(button("Войти в аккаунт", true, () ->
                    startActivity(new Intent(this, AccountActivity.class))));
            status.setText("Гостевая и события доступны после входа в аккаунт.");
            return;
        }
        busy = true;
        // The account id is captured so the call and the later same() check both use the account
        // the request was made for, even if owner changes meanwhile.
        String id = owner;
        io.execute(() -> {
            try {
                // If the POST throws, the GET is skipped and the catch block reports the error.
                if (path != null) client.callForAccount(id, "POST", path, body);
                JSONObject snapshot = client.callForAccount(id, "GET", endpoint(), null);
                main.post(() -> {
                    busy = false;
                    // busy is cleared before the checks, so later requests can run even when this
                    // result is discarded.
                    if (!same(id) || !resumed) return;
                    showSnapshot(snapshot);
                    if ("/community/friend".equals(path))
                        Toast.makeText(this, "Запрос в друзья отправлен. Ответ появится в разделе «Друзья».", Toast.LENGTH_LONG).show();
                    afterSnapshot(snapshot);
                });
            } catch (Exception error) {
                main.post(() -> {
                    busy = false;
                    if (same(id)) {
                        // rendered is cleared so the next successful snapshot is redrawn even if
                        // it equals the last one drawn. A null exception message falls back to the
                        // generic text.
                        rendered = "";
                        status.setText(error.getMessage() == null ? "Нет связи. Повторите позже." : error.getMessage());
                    }
                });
            }
        });
    }
    void showSnapshot(JSONObject snapshot) {
        // If the copy cannot be parsed, the raw text is compared instead.
        String comparable = snapshot.toString();
        try {
            JSONObject copy = new JSONObject(comparable);
            // These keys are left out of the comparison. For example, two polls with identical
            // data but a new serverTime compare equal, so the method returns early and focus and
            // scroll stay untouched.
            copy.remove("serverTime");
            copy.remove("_receivedElapsed");
            comparable = copy.toString();
        } catch (Exception ignored) {}
        if (comparable.equals(rendered)) return;
        rendered = comparable;
        // Focus is tracked by view tag and scroll position is saved before the rows are removed;
        // render must give matching views the same tags for focus to come back.
        View previous = getWindow().getDecorView().findFocus();
        Object focusTag = previous == null ? null : previous.getTag();
        int scrollY = scroll.getScrollY();
        rows.removeAllViews();
        render(snapshot);
        // Posted so it runs after the new rows are laid out. If the tagged view is gone, the first
        // usable control in rows gets focus. If the old focus had no tag, focus is left alone.
        // Either way the old scroll offset is reapplied.
        rows.post(() -> {
            if (isDestroyed()) return;
            if (focusTag != null) {
                View restored = rows.findViewWithTag(focusTag);
                if (restored == null) {
                    restored = firstControl(rows);
                    if (restored != null) restored.requestFocus();
                } else restored.requestFocus();
            }
            scroll.scrollTo(0, scrollY);
        });
    }
    /**
     * Depth-first, in child order: returns the view itself if it is focusable, clickable and
     * enabled, otherwise the first such descendant, or null.
     */
    private View firstControl(View parent) {
        if (parent.isFocusable() && parent.isClickable() && parent.isEnabled()) return parent;
        if (parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = firstControl(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
    LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }
    /**
     * A full-width, wrap-height panel with 18dp padding and a 12dp top margin, ready to add to
     * rows.
     */
    LinearLayout card() {
        LinearLayout card = column();
        card.setBackground(GameSkin.panel(this));
        int pad = dp(18);
        card.setPadding(pad, pad, pad, pad);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(12);
        card.setLayoutParams(params);
        return card;
    }
    TextView label(String text, int sp, int color) {
        TextView view = new TextView(this);
        view.setText(text); view.setTextSize(sp); view.setTextColor(color);
        return view;
    }
    Button button(String text, boolean primary, Runnable action) {
        Button button = new Button(this);
        // Not focusable in touch mode, so a tap clicks at once instead of first taking focus; the
        // button is still reachable by D-pad.
        button.setText(text); button.setAllCaps(false); button.setFocusable(true); button.setFocusableInTouchMode(false);
        GameSkin.style(button, primary); button.setMinHeight(dp(52));
        button.setOnClickListener(view -> action.run());
        return button;
    }
    /**
     * Does nothing for a null profile; a missing avatar becomes "preset:0" and a missing nickname
     * gets the default name.
     */
    void identity(LinearLayout parent, JSONObject profile) {
        if (profile == null) return;
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        ImageView avatar = new ImageView(this);
        Retro.avatar(this, avatar, profile.optString("avatar", "preset:0"));
        row.addView(avatar, new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView name = label(profile.optString("nickname", "Игрок"), 20, 0xffffd58b);
        name.setPadding(dp(12), 0, 0, 0);
        row.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
        parent.addView(row);
    }
    /**
     * Arguments are alternating keys and values. With an odd count, the out-of-range read is
     * caught and the earlier pairs are kept: body("a","1","b") gives {"a":"1"}.
     */
    JSONObject body(String... pairs) {
        JSONObject body = new JSONObject();
        try { for (int i = 0; i < pairs.length; i += 2) body.put(pairs[i], pairs[i + 1]); }
        catch (Exception ignored) {}
        return body;
    }
    int dp(int value) { return GameSkin.dp(this, value); }
}
