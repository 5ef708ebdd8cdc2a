/*
 * A small status view with two dots and a label that show whether the default network has
 * validated internet access. While attached to a window it registers a default-network callback.
 * Each callback event collapses into a single posted refresh on the main thread. refresh reads the
 * current active network each time instead of using the callback's arguments, so it always
 * reflects the latest state.
 */
package ru.zalrimex.market;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

final class ConnectionIndicator extends LinearLayout {
    private final ConnectivityManager connectivity;
    private final View green;
    private final View red;
    private final TextView status;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean listening;
    /**
     * Skips the refresh if the view was detached before the posted update ran.
     */
    private final Runnable update = () -> { if (isAttachedToWindow()) refresh(); };
    private final ConnectivityManager.NetworkCallback callback =
            new ConnectivityManager.NetworkCallback() {
        @Override public void onAvailable(Network network) { schedule(); }
        @Override public void onLost(Network network) { schedule(); }
        @Override public void onCapabilitiesChanged(
                Network network, NetworkCapabilities capabilities) { schedule(); }
        @Override public void onUnavailable() { schedule(); }
        private void schedule() {
            // Removing the pending update before posting means a burst of network events leads to
            // only one refresh.
            main.removeCallbacks(update);
            main.post(update);
        }
    };

    ConnectionIndicator(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // The view and its children are kept out of focus, so D-pad navigation passes over the
        // indicator.
        setFocusable(false);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        connectivity = (ConnectivityManager)
                context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        green = new View(context);
        red = new View(context);
        addView(green, new LayoutParams(dp(10), dp(10)));
        LayoutParams redParams = new LayoutParams(dp(10), dp(10));
        redParams.leftMargin = dp(5);
        addView(red, redParams);
        status = new TextView(context);
        status.setTextSize(12);
        status.setPadding(dp(6), 0, 0, 0);
        addView(status);
        // Only the container is exposed to accessibility and is read through the description set
        // in refresh; the dots and label are hidden so it is announced once.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        green.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        red.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        status.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Sets an initial state right away, before the view is attached and the callback is
        // registered.
        refresh();
    }
    private int dp(int value) { return GameSkin.dp(getContext(), value); }
    private void light(View view, int fill, boolean active) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(fill);
        // An active dot gets a lighter 1dp outline than an inactive one.
        drawable.setStroke(dp(1), active ? 0xffd6e7df : 0xff687587);
        view.setBackground(drawable);
    }
    private void refresh() {
        NetworkCapabilities capabilities = null;
        try {
            if (connectivity != null) {
                Network network = connectivity.getActiveNetwork();
                if (network != null)
                    capabilities = connectivity.getNetworkCapabilities(network);
            }
        } catch (SecurityException ignored) {}
        // Both INTERNET and VALIDATED are required, so a connected network that has not been
        // validated still shows offline.
        boolean online = capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Online lights the green dot brightly and dims the red one; offline does the reverse, and
        // the text and description switch to match.
        light(green, online ? 0xff6be6a0 : 0xff254b3a, online);
        light(red, online ? 0xff563239 : 0xffff7373, !online);
        status.setText(online ? "Онлайн" : "Офлайн");
        status.setTextColor(online ? 0xff91e0b8 : 0xffff9898);
        setContentDescription(online
                ? "Интернет доступен · онлайн"
                : "Интернет недоступен · офлайн");
    }
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // listening prevents a second registration; it stays false if registration throws, so the
        // next attach tries again.
        if (connectivity != null && !listening) {
            try {
                connectivity.registerDefaultNetworkCallback(callback);
                listening = true;
            } catch (SecurityException ignored) {}
        }
        // Refreshes on every attach to pick up changes that happened while the view was detached.
        refresh();
    }
    @Override protected void onDetachedFromWindow() {
        listening = false;
        main.removeCallbacks(update);
        if (connectivity != null) {
            // Unregistration is tried even when registration failed; the IllegalArgumentException
            // thrown for a callback that was never registered is ignored.
            try { connectivity.unregisterNetworkCallback(callback); }
            catch (IllegalArgumentException | SecurityException ignored) {}
        }
        super.onDetachedFromWindow();
    }
}
