package ru.zalrimex.market;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;

/**
 * The events control of the lobby row: shows the signed-in account's unread count, which
 * CommunityEvents.store writes, keeps it current while attached and opens EventsActivity.
 */
final class EventBell extends Button {
    private final SharedPreferences events;
    // Held in a field: SharedPreferences keeps its listeners only weakly.
    private final SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) -> refresh();

    EventBell(Context context) {
        super(context);
        events = context.getSharedPreferences("community_events", Context.MODE_PRIVATE);
        GameSkin.style(this, false);
        setTextSize(15);
        setMinimumWidth(0);
        setFocusable(true);
        setOnClickListener(view -> context.startActivity(new Intent(context, EventsActivity.class)));
        refresh();
    }

    int unread() {
        String owner = CommunityEvents.owner(getContext());
        return owner.isEmpty() ? 0 : events.getInt("unread:" + owner, 0);
    }

    private void refresh() {
        int count = unread();
        setText(count > 0 ? "🔔 Новых: " + count : "🔔 События");
        setContentDescription(count > 0 ? "События, непрочитанных: " + count : "События");
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        events.registerOnSharedPreferenceChangeListener(listener);
        refresh();
    }

    @Override protected void onDetachedFromWindow() {
        events.unregisterOnSharedPreferenceChangeListener(listener);
        super.onDetachedFromWindow();
    }
}
