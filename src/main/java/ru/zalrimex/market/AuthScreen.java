/*
 * Builds the shared layout and background-request plumbing for the sign-in screens. A subclass
 * calls base to start a scrolling page with a title and a status line, then adds widgets to page,
 * and adds buttons through button or buttonInto so they are tracked in controls. request runs a
 * network call on one worker thread while every tracked button is disabled. It then posts the
 * outcome back to the main thread, where either the success or the failure callback runs. onCreate
 * must run before base or request, because it sets client and tv.
 */
package ru.zalrimex.market;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

abstract class AuthScreen extends ControllerActivity {
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Single worker thread, so requests run one at a time in the order they are submitted; it is
     * shut down in onDestroy.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Holds every button made by buttonInto since the last base call; request disables and
     * re-enables exactly these.
     */
    final List<Button> controls = new ArrayList<>();
    AccountClient client;
    LinearLayout page;
    TextView status;
    /**
     * busy is true from the start of a request until its result is posted back; tv selects the
     * larger padding and text sizes.
     */
    boolean busy, tv;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        client = new AccountClient(this);
        tv = DeviceProfile.isTv(this);
    }

    interface Request { JSONObject run() throws Exception; }
    interface Success { void done(JSONObject response) throws Exception; }
    interface Failure { void failed(Exception error); }

    int dp(int value) { return GameSkin.dp(this, value); }

    void base(String title) {
        // Clearing controls first keeps buttons from a replaced page out of the later enable and
        // disable sweeps.
        controls.clear();
        ScrollView scroll = new ScrollView(this);
        scroll.setBackground(Retro.background(this));
        page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackground(GameSkin.panel(this));
        page.setPadding(dp(tv ? 36 : 22), dp(24), dp(tv ? 36 : 22), dp(24));
        scroll.addView(page);
        setContentView(scroll);
        // The padding is rebuilt from the same base values plus the system window top and bottom
        // insets, so system bars do not cover the header or the last button.
        page.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(dp(tv ? 36 : 22), dp(24) + insets.getSystemWindowInsetTop(),
                    dp(tv ? 36 : 22), dp(24) + insets.getSystemWindowInsetBottom());
            return insets;
        });
        TextView header = label(title, tv ? 28 : 25, 0xffffb547);
        header.setTypeface(null, Typeface.BOLD);
        page.addView(header);
        status = label("", 16, 0xffbdcdd4);
        page.addView(status);
    }

    TextView label(String text, int sp, int color) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setPadding(0, dp(6), 0, dp(6));
        return view;
    }

    Button button(String text, Runnable command) {
        return buttonInto(page, text, command);
    }

    Button buttonInto(LinearLayout parent, String text, Runnable command) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextSize(tv ? 18 : 16);
        button.setMinHeight(dp(56));
        GameSkin.style(button, false);
        // Clicks that arrive while a request is running are dropped, in addition to the buttons
        // being disabled.
        button.setOnClickListener(view -> { if (!busy) command.run(); });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(8);
        parent.addView(button, lp);
        controls.add(button);
        return button;
    }

    void request(Request request, Success success) {
        // The default failure shows the exception message, or a generic connection message when
        // the message is null.
        request(request, success, error -> status.setText(error.getMessage() == null
                ? "Не удалось связаться с сервером" : error.getMessage()));
    }

    void request(Request request, Success success, Failure failure) {
        // A second request while one is in flight is ignored silently, and its callbacks never
        // run.
        if (busy) return;
        busy = true;
        for (Button button : controls) button.setEnabled(false);
        status.setText("Подождите…");
        io.execute(() -> {
            JSONObject response = null;
            Exception error = null;
            try { response = request.run(); } catch (Exception e) { error = e; }
            JSONObject finalResponse = response;
            Exception finalError = error;
            // The outcome is carried back to the main thread, and it is discarded if the activity
            // was destroyed in the meantime.
            handler.post(() -> {
                if (isDestroyed()) return;
                busy = false;
                for (Button button : controls) button.setEnabled(true);
                // An exception thrown inside success, such as a missing JSON key, reaches the same
                // failure handler as a network error.
                try {
                    if (finalError == null) success.done(finalResponse);
                    else failure.failed(finalError);
                } catch (Exception e) {
                    failure.failed(e);
                }
            });
        });
    }

    @Override public void onDestroy() {
        // Removing pending callbacks and interrupting the worker keeps a late result from touching
        // views of a dead activity.
        handler.removeCallbacksAndMessages(null);
        io.shutdownNow();
        super.onDestroy();
    }
}
