/*
 * Takes over D-pad navigation once both menu and section are set: a key press is turned into a
 * focus direction, and focusSearch resolves it. Focus moves stay inside whichever group holds
 * focus. LEFT at the section's edge goes to menuSelection, and RIGHT from the menu goes to the
 * last focused content or the first focusable view in the section.
 */
package ru.zalrimex.market;

import android.content.Context;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

// Routes directional focus between the menu and the section panel.
final class SectionLayout extends LinearLayout {
    ViewGroup menu, section; View lastContent, menuSelection;
    SectionLayout(Context context) { super(context); }
    /**
     * Walks up the parent chain and stops at a parent that is not a View, such as the view root.
     */
    static boolean inside(View view, ViewGroup root) { while (view != null) { if (view == root) return true; view = view.getParent() instanceof View ? (View) view.getParent() : null; } return false; }
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // D-pad keys are handled here so that focus moves through this layout's focusSearch.
        int direction = 0;
        switch (event.getKeyCode()) { case KeyEvent.KEYCODE_DPAD_DOWN: direction = FOCUS_DOWN; break; case KeyEvent.KEYCODE_DPAD_UP: direction = FOCUS_UP; break; case KeyEvent.KEYCODE_DPAD_RIGHT: direction = FOCUS_RIGHT; break; case KeyEvent.KEYCODE_DPAD_LEFT: direction = FOCUS_LEFT; break; }
        // Other keys, or keys arriving before both groups are set, go through normal dispatch.
        View focused = findFocus(); if (menu == null || section == null || direction == 0 || focused == null) return super.dispatchKeyEvent(event);
        // Only ACTION_DOWN moves focus, but other actions on these keys are also consumed so they
        // do not reach children.
        if (event.getAction() == KeyEvent.ACTION_DOWN) { View target = focusSearch(focused, direction); if (target != null) target.requestFocus(direction); }
        return true;
    }
    @Override public View focusSearch(View focused, int direction) {
        if (menu == null || section == null) return super.focusSearch(focused, direction);
        // lastContent is updated on every search from inside the section. When no target is found,
        // the focused view is returned so that focus stays where it is.
        if (inside(focused, section)) { lastContent = focused; View target = FocusFinder.getInstance().findNextFocus(section, focused, direction); if (target == null && direction == FOCUS_LEFT && menuSelection != null) target = menuSelection; return target != null ? target : focused; }
        // The remembered view is reused only if it is still inside the section, shown, focusable
        // and enabled. Otherwise the first focusable view found downward from the section's top is
        // used.
        if (inside(focused, menu)) { if (direction == FOCUS_RIGHT) { if (lastContent != null && inside(lastContent, section) && lastContent.isShown() && lastContent.isFocusable() && lastContent.isEnabled()) return lastContent; View first = FocusFinder.getInstance().findNextFocus(section, null, FOCUS_DOWN); return first != null ? first : focused; } View target = FocusFinder.getInstance().findNextFocus(menu, focused, direction); return target != null ? target : focused; }
        return super.focusSearch(focused, direction);
    }
}
